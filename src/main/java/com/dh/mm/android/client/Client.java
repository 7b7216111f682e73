/*
 * Holds the request and reply machinery shared by the server clients: a socket, a sequence counter
 * and a list of requests waiting for replies. processAction serializes an Operation and writes it
 * in GBK. When asked, it then waits on the request's Event until the subclass's onOperation
 * signals a reply with the matching sequence, or until the wait time ends. Subclasses supply the
 * heartbeat, reconnect and disconnect behaviour.
 */
package com.dh.mm.android.client;

import com.mm.android.tplayer.Event;

import dh.android.protocol.dssprotocol.IDHCFLProtocolListener;
import dh.android.protocol.dssprotocol.Operation;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public abstract class Client implements IDHCFLProtocolListener {

	protected List<RequestResponseItem> lstRequestItems;
	/**
	 * An empty array used only as the monitor guarding lstRequestItems.
	 */
	protected byte[] lstRequestItemsLock;

	protected long sequence;
	protected HttpSocket httpClient;
	protected NetEventListener netEventListener;

	public Client() {
		httpClient = new HttpSocket(this);
		httpClient.setDetectDisconnect(true);
		httpClient.setReconnectEnable(true);
		lstRequestItems = new LinkedList<RequestResponseItem>();
		lstRequestItemsLock = new byte[0];
		sequence = 1;
	}

	/**
	 * 发送心跳
	 */
	public abstract int heartBeat();

	/**
	 * 重新连接
	 */
	public abstract int reconnect();

	/**
	 * 断开连接
	 */
	public abstract int disconnect();

	/**
	 * 设置网络状态监听接口
	 */
	public void setNetEventListener(NetEventListener netEventListener) {
		this.netEventListener = netEventListener;
	}

	/**
	 * 发送buffer,并置相应的RequestResponseItem标志
	 */
	protected RequestResponseItem processAction(Operation operation,
			long nSequence, boolean bWaitResponse, int waittime) {
		RequestResponseItem ri = new RequestResponseItem(new Event(false),
				nSequence);
		if (bWaitResponse) {
			synchronized (lstRequestItemsLock) {
				// The item is listed before the write, so a reply that comes back at once can
				// still be matched.
				lstRequestItems.add(ri);
			}
		}

		String strToSend = operation.serialize().packet();
		byte[] byteToSend = null;
		try {
			byteToSend = strToSend.getBytes("gbk");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (httpClient.write(0, byteToSend) < 0) {
			// A failed write gives 1002 at once, without waiting.
			ri.ret = 1002;
		}

		else if (bWaitResponse) {
			synchronized (ri.event) {
				// 等待waittime; a reply that came before this point has set the event already
				try {
					if (!ri.event.bSet)
						ri.event.wait(waittime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The event is released first: the receiver takes the list lock, then the event.
			synchronized (lstRequestItemsLock) {
				lstRequestItems.remove(ri);
			}

			// bSet tells a reply from a timeout: wait also returns on timeout or on a cancel
			// notify, and both leave it false.
			if (ri.event.bSet) {
				ri.ret = 0;
			} else {
				ri.ret = 1002;
			}

		} else {
			ri.ret = 0;
		}

		return ri;
	}

	/**
	 * 获取序列号
	 */
	public synchronized long getNextSequence() {
		// Synchronized so concurrent requests never get the same sequence; the first value
		// returned is 1.
		return sequence++;
	}
}
