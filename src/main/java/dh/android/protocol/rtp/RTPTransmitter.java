/*
 * Carries RTP over a TCP client connection: outgoing payloads are wrapped in a packet whose 8-byte
 * header extension holds the whole packet length, and incoming stream bytes are split into packets
 * by that same length. Received payloads and connection events are forwarded to the IRTPListener
 * given at construction.
 */
package dh.android.protocol.rtp;

import com.mm.android.tplayer.ITPListener;
import com.mm.android.tplayer.TPTCPClient;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RTPTransmitter extends TPTCPClient implements ITPListener{
	private RTPPacket	 m_RTPPacket;
	private IRTPListener m_rtpListener;
	public RTPTransmitter(int nEngineId, IRTPListener rtpListener) {
		// Registers itself so the client's data and connection callbacks reach the overrides
		// below; the one RTPPacket is reused to parse every incoming packet.
		setListener(this);
		m_RTPPacket = new RTPPacket();
		m_rtpListener = rtpListener;
	}
	
	public void onMediaData(RTPPacket.Payload payload){
		if(m_rtpListener!=null){
			m_rtpListener.onRTPData(payload);
		}
	}
	
	/**
	 * 发送音频数据
	 * */
	public int sendMediaData(byte[] data,int nLen){
		/*1. 设置RTP头*/
		RTPPacket	tmpRTPPacket = new RTPPacket(RTPPacket.MAX_RTP_SZIE);
		// The extension bit and its 8-byte size must be set before the payload, so the payload
		// lands after a 20-byte header: 12 fixed bytes, 4 extension header bytes and 4 for the
		// length.
		tmpRTPPacket.setExtension(true);
		tmpRTPPacket.setExtensionType((short)1);
		tmpRTPPacket.setExtensionSize((short)8);
		tmpRTPPacket.setPayloadData(data, nLen);
		
		/*2. 设置扩展头网络字节序*/
		RTPPacket.ExtensionHead extensionHead = tmpRTPPacket.getExtensionHead();
		// For a 100-byte payload this is 20+100 = 120, written big-endian into the 4 bytes after
		// the extension header.
		int nSize = tmpRTPPacket.getHeaderSize()+tmpRTPPacket.getPayloadSize();
		extensionHead.packet[extensionHead.offset] = (byte)((nSize>>24)&0xff);
		extensionHead.packet[extensionHead.offset+1] = (byte)((nSize>>16)&0xff);
		extensionHead.packet[extensionHead.offset+2] = (byte)((nSize>>8)&0xff);
		extensionHead.packet[extensionHead.offset+3] = (byte)(nSize&0xff);
		
		RTPPacket.RTPBuffer rtpBuffer = tmpRTPPacket.getRTPBuffer();
		// The copy trims the array to the packet length; the packet object is spent after
		// getRTPBuffer.
		return write(0,Arrays.copyOf(rtpBuffer.buffer, rtpBuffer.length));
	}

	
	@Override
	public int onData(int nConnId, byte[] buffer, int nLen) {
		int nUnDealLen = nLen;
		int nDealLen = 0;
		// The view is capped at the array length, so an nLen larger than the array cannot read
		// past it.
		ByteBuffer bufferW = ByteBuffer.wrap(buffer, 0, Math.min(Math.max(nLen, 0), buffer.length));

		// 20 bytes is the smallest frame that still holds a length: 12 fixed, 4 extension header
		// and 4 length. With 300 bytes holding two 120-byte packets and part of a third, two
		// payloads are delivered and 60 is returned as unconsumed.
		while((nUnDealLen >= 20) ) { 
			int nAvailLen = Math.min(nUnDealLen, bufferW.limit() - nDealLen);
			if (nAvailLen < 20) {
				break;
			}
			bufferW.position(nDealLen);
			// The slice starts at the current packet, so every offset the packet computes is
			// relative to it.
			if (!m_RTPPacket.setRTPBuffer(bufferW.slice(), false)) {
				break;
			}

			if (!m_RTPPacket.getExtension()) {
				break;
			}
			int nMinHeaderSize = 12 + 4 * m_RTPPacket.getContribSrcCount() + 8;
			if (nMinHeaderSize > nAvailLen) {
				break;
			}

			int nRTPPacketLen = m_RTPPacket.getPacketLen();
			
			if(nRTPPacketLen <= 0){
				break;
			}

			if(nAvailLen < nRTPPacketLen) {
				break;
			}

			int nHeaderSize = m_RTPPacket.getHeaderSize();
			if (nHeaderSize < nMinHeaderSize || nHeaderSize > nRTPPacketLen) {
				break;
			}
			
			onMediaData(m_RTPPacket.getPayloadData());
			nDealLen += nRTPPacketLen;
			nUnDealLen = nLen - nDealLen;
		}
		return nUnDealLen;
	}

	@Override
	public int onSendDataAck(int nConnId, int nId) {
		return 0;
	}

	@Override
	public int onDisconnect(int nConnId) {
		if(m_rtpListener!=null){
			m_rtpListener.onDisconnect();
		}
		return 0;
	}

	@Override
	public int onReconnect(int nConnId) {
		if(m_rtpListener!=null){
			m_rtpListener.onReconnect();
		}
		return 0;
	}
}
