/*
 * Adapts the TCP client to the protocol parser: it registers itself as its own listener and passes
 * each received chunk, as text, to a DHCFLProtocolParser built for the owning client. Disconnect
 * and reconnect events are forwarded to that client.
 */
package com.dh.mm.android.client;

import com.mm.android.tplayer.ITPListener;
import com.mm.android.tplayer.TPTCPClient;

import dh.android.protocol.dssprotocol.DHCFLProtocolParser;

import java.io.UnsupportedEncodingException;

public class HttpSocket extends TPTCPClient implements ITPListener
{
	private Client client = null;
	private DHCFLProtocolParser procotolParser;
	
	public HttpSocket(Client _client)
	{
		this.client = _client;
		this.setListener(this);
		procotolParser = new DHCFLProtocolParser(_client);
	}

	@Override
	public int onData(int nConnId, byte[] buffer, int nLen) {
		String strContent = null;
		try {
			//内容不进行编码转换，否则抓取到的二进制数据转换为字符串后再进行编码不易
			strContent = new String(buffer,0, nLen, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support ISO-8859-1, so this catch is not expected to run.
			e.printStackTrace();
		}
		
		procotolParser.parseStream(strContent);
		return 0;
	}

	@Override
	public int onSendDataAck(int nConnId, int nId) {
		return 0;
	}

	@Override
	public int onDisconnect(int nConnId) {
		// Returns -1 when no client was given.
		return this.client != null ? this.client.disconnect() : -1;
	}

	@Override
	public int onReconnect(int nConnId) {
		return this.client != null ? this.client.reconnect() : -1;
	}
}
