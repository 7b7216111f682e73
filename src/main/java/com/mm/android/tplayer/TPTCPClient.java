package com.mm.android.tplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client with a receive thread of its own. Received bytes go to the listener's onData; the
 * bytes it reports as not consumed are kept in front of the next delivery. A lost link is reported
 * through onDisconnect, and with reconnect enabled the same address is connected again until it
 * works or close is called. The keep-alive buffer is sent by heartbeat once nothing was sent for
 * the keep-alive span (in seconds).
 */
public class TPTCPClient {
	private static final int RECV_BUF_SIZE = 64 * 1024;
	private static final long DEFAULT_KEEP_LIVE_SPAN = 30;
	private static int s_nNextConnId = 0;

	private final int m_nConnId;
	private final Object m_writeLock = new Object();
	private ITPListener m_listener = null;
	private Socket m_socket = null;
	private OutputStream m_out = null;
	private String m_strIp;
	private int m_nPort;
	private int m_nTimeout;
	private byte[] m_keepLiveBuf = null;
	private long m_lKeepLiveSpan = DEFAULT_KEEP_LIVE_SPAN;
	private long m_lLastSendTime = 0;
	private boolean m_bDetectDisconnect = true;
	private boolean m_bReconnectEnable = false;

	public TPTCPClient() {
		synchronized (TPTCPClient.class) {
			m_nConnId = s_nNextConnId++;
		}
	}

	public void setListener(ITPListener listener) {
		m_listener = listener;
	}

	public void setDetectDisconnect(boolean bDetect) {
		m_bDetectDisconnect = bDetect;
	}

	public void setReconnectEnable(boolean bEnable) {
		m_bReconnectEnable = bEnable;
	}

	public void setKeepLiveBuf(byte[] buf) {
		m_keepLiveBuf = buf;
	}

	public void setKeepLiveSpan(long lSeconds) {
		m_lKeepLiveSpan = lSeconds;
	}

	/**
	 * Blocks up to nTimeout ms. Returns 0 when connected, -1 otherwise. A client that is its own
	 * listener and was detached with setListener(null) listens again.
	 */
	public int connect(String strIp, int nPort, int nTimeout) {
		close();
		if (m_listener == null && this instanceof ITPListener) {
			m_listener = (ITPListener) this;
		}
		m_strIp = strIp;
		m_nPort = nPort;
		m_nTimeout = nTimeout;
		Socket socket = open(strIp);
		if (socket == null) {
			return -1;
		}
		startReceive(socket);
		return 0;
	}

	private Socket open(String strIp) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(strIp, m_nPort), m_nTimeout);
			socket.setTcpNoDelay(true);
			synchronized (m_writeLock) {
				m_socket = socket;
				m_out = socket.getOutputStream();
				m_lLastSendTime = System.currentTimeMillis();
			}
			return socket;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e1) {
			}
			return null;
		}
	}

	private void startReceive(final Socket socket) {
		Thread t = new Thread("TPTCPClient-" + m_nConnId) {
			public void run() {
				receive(socket);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void receive(Socket socket) {
		byte[] buf = new byte[RECV_BUF_SIZE];
		int nKept = 0;
		try {
			InputStream in = socket.getInputStream();
			while (true) {
				if (nKept == buf.length) {
					byte[] bigger = new byte[buf.length * 2];
					System.arraycopy(buf, 0, bigger, 0, nKept);
					buf = bigger;
				}
				int n = in.read(buf, nKept, buf.length - nKept);
				if (n < 0) {
					break;
				}
				int nLen = nKept + n;
				int nUnDeal = 0;
				ITPListener listener = m_listener;
				if (listener != null) {
					try {
						nUnDeal = listener.onData(m_nConnId, buf, nLen);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				if (nUnDeal < 0 || nUnDeal > nLen) {
					nUnDeal = 0;
				}
				System.arraycopy(buf, nLen - nUnDeal, buf, 0, nUnDeal);
				nKept = nUnDeal;
			}
		} catch (IOException e) {
		}
		lost(socket);
	}

	/**
	 * Runs on the receive thread of the socket that went down, unless close came first.
	 */
	private void lost(Socket socket) {
		synchronized (m_writeLock) {
			if (m_socket != socket) {
				return;
			}
			closeSocket();
		}
		ITPListener listener = m_listener;
		if (m_bDetectDisconnect && listener != null) {
			try {
				listener.onDisconnect(m_nConnId);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		String strIp;
		while (m_bReconnectEnable && (strIp = m_strIp) != null) {
			Socket again = open(strIp);
			if (again != null) {
				listener = m_listener;
				if (listener != null) {
					listener.onReconnect(m_nConnId);
				}
				receive(again);
				return;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Sends the whole buffer at once. Returns 0 when sent, -1 when not connected or on error.
	 */
	public int write(int nId, byte[] data) {
		synchronized (m_writeLock) {
			if (m_out == null || data == null) {
				return -1;
			}
			try {
				m_out.write(data);
				m_out.flush();
			} catch (IOException e) {
				return -1;
			}
			m_lLastSendTime = System.currentTimeMillis();
			return 0;
		}
	}

	/**
	 * Sends the keep-alive buffer when nothing was sent for the keep-alive span.
	 */
	public int heartbeat() {
		byte[] buf = m_keepLiveBuf;
		if (buf == null || System.currentTimeMillis() - m_lLastSendTime < m_lKeepLiveSpan * 1000) {
			return 0;
		}
		return write(-1, buf);
	}

	/**
	 * Safe when never connected and from the listener's own callbacks; stops reconnecting.
	 */
	public int close() {
		synchronized (m_writeLock) {
			m_strIp = null;
			m_keepLiveBuf = null;
			closeSocket();
		}
		return 0;
	}

	private void closeSocket() {
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}
		m_socket = null;
		m_out = null;
	}
}
