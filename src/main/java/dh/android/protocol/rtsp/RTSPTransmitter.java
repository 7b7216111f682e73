/*
 * Connects the TCP client to one RTSP session. Received bytes are turned into text for the parser,
 * and link events go straight to the session listener. Each parsed reply is sent on by its command
 * number.
 */
package dh.android.protocol.rtsp;

import com.mm.android.tplayer.ITPListener;
import com.mm.android.tplayer.TPTCPClient;

import java.io.UnsupportedEncodingException;

/**
 * RTSP connection: the bytes it receives go to a DHRTSPParser, and each reply is handed to the
 * session's callback for the method it answers.
 */
public class RTSPTransmitter extends TPTCPClient implements ITPListener, IRTSPCommandListener {
	private IRTSPListener m_rtspListener;
	private DHRTSPParser m_parser;

	public RTSPTransmitter(IRTSPListener rtspListener) {
		m_rtspListener = rtspListener;
		// The parser calls back into onRtspCommand, because this object is also the command
		// listener.
		m_parser = new DHRTSPParser(this);
		// Sends the TCP client's data and link events back to this object's ITPListener methods.
		setListener(this);
	}

	@Override
	public int onData(int nConnId, byte[] buffer, int nLen) {
		try {
			// ISO-8859-1 maps each byte to one char, so the Content-Length that DHHttpStack counts
			// in chars matches the byte count on the wire.
			m_parser.parseStream(new String(buffer, 0, nLen, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int onSendDataAck(int nConnId, int nId) {
		return 0;
	}

	@Override
	public int onDisconnect(int nConnId) {
		return m_rtspListener.onDisconnect();
	}

	@Override
	public int onReconnect(int nConnId) {
		return m_rtspListener.onReconnect();
	}

	@Override
	public int onRtspCommand(RTSPCommand cmd) {
		// Command 2 goes to onSetup, 3 to onPlay and 4 to onTearDown; every other number, 0 and
		// unknown values included, goes to onOptions.
		switch (cmd.getCommand()) {
		case 2:
			return m_rtspListener.onSetup(cmd.getDataUnit());
		case 3:
			return m_rtspListener.onPlay(cmd.getDataUnit());
		case 4:
			return m_rtspListener.onTearDown(cmd.getDataUnit());
		default:
			return m_rtspListener.onOptions(cmd.getDataUnit());
		}
	}
}
