/*
 * Holds one RTP packet in a ByteBuffer and reads or writes its fixed header, CSRC list, one header
 * extension and payload in place at computed offsets. Two extension fields give the packet its
 * sizes: the extension word count feeds getHeaderSize, which adds 12 bytes, 4 per CSRC and
 * getExtensionSize, and a 4-byte length at the start of the extension data is read by getPacketLen
 * as the packet's total length. The buffer is either allocated by the sizing constructor or taken
 * from the caller by setRTPBuffer, and getRTPBuffer hands the array out and detaches it. The
 * nested holder objects are reused, so each getter call overwrites the previous result.
 */
package dh.android.protocol.rtp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RTPPacket {

	/**
	 * Capacity the sizing constructor uses when it is passed 0.
	 */
	public static final int MAX_RTP_SZIE = 1548;
	
	/**
	 * Backing array plus the number of valid packet bytes in it, as handed out by getRTPBuffer.
	 */
	public class RTPBuffer{
		public byte[]		buffer;
		public int			length;
	
		public RTPBuffer(){
			buffer = null;
			length = 0;
		}
	}

	/**
	 * Points at the first byte after the 4-byte extension header, where the total packet length is
	 * stored.
	 */
	public class ExtensionHead{
		public byte[]		packet;
		public int			offset;
		public ExtensionHead(){
			packet = null;
			offset = 0;
		}
	}

	/**
	 * Offset is an index into the backing array, not into the buffer view, so it already includes
	 * any arrayOffset.
	 */
	public class Payload{
		public byte[]		packet;
		public int			offset;
		public int			len;
		public Payload(){
			packet = null;
			offset = 0;
			len = 0;
		}
	}

	private ByteBuffer  m_data; 
	/**
	 * View every getter and setter works on; it starts as m_data and becomes the caller's buffer
	 * after a non-copying setRTPBuffer.
	 */
	private ByteBuffer 	m_packetBuf;
	/**
	 * Capacity limit checked by setPayloadData and by copying setRTPBuffer.
	 */
	private int			m_nBufLen;
	
	private int			m_nPacketLen;
	private Payload		m_payload;
	private RTPBuffer	m_rtpBuffer;
	private ExtensionHead m_extensionHead;
	
	public RTPPacket(int nPacketSize){
		m_data = ByteBuffer.allocate(nPacketSize==0?MAX_RTP_SZIE:nPacketSize);
		
		m_packetBuf 	= m_data;
		m_nBufLen		= m_data.capacity();
		
		// A fresh buffer has byte 0 at zero and these setters OR their bits in, so byte 0 ends up
		// as version 2 with no padding, extension or CSRCs.
		setVersion(2);
		setPadding(false);
		setExtension(false);
		setContribSrcCount(0);

		// With the extension bit clear and no CSRCs, getHeaderSize gives 12, so an empty packet is
		// just the fixed header.
		m_nPacketLen = getHeaderSize();
	}
	
	/**
	 * Leaves every buffer null, so setRTPBuffer without copying must supply one before any getter
	 * or setter is used.
	 */
	public RTPPacket(){
		m_data 			= null;
		m_packetBuf 	= null;
		m_nBufLen		= 0;
		
		m_nPacketLen	= 0;
		m_payload 		= null;
		m_rtpBuffer		= null;
		m_extensionHead	= null;
	}
	
	public int getVersion(){
		return ((m_packetBuf.get(0)>>6)&0x03);
	}

	public void setVersion(int nVersion){
		byte version = (byte)(m_packetBuf.get(0)|((nVersion << 6) & 0xc0));
		m_packetBuf.put(0, version);
	}
	
	public boolean getPadding(){
		
		return (m_packetBuf.get(0) & 0x20)!=0;
	}
	
	public void setPadding(boolean bPadding){		
		byte padding;
		if(bPadding){
			padding = (byte)(m_packetBuf.get(0)|0x20);
		}else{
			padding = (byte)(m_packetBuf.get(0)&0xdf);
		}
		m_packetBuf.put(0, padding);
	}
	
	public boolean getExtension(){
		return (m_packetBuf.get(0)&0x10)!=0;
	}
	
	public void setExtension(boolean bExtension){
		byte extension;
		if(bExtension){
			extension = (byte)(m_packetBuf.get(0)|0x10);
		}else{
			extension = (byte)(m_packetBuf.get(0)&0xef);
		}
		m_packetBuf.put(0, extension);
	}
	
	public int getContribSrcCount(){
		return m_packetBuf.get(0)&0x0f;
	}
	
	public void setContribSrcCount(int nCSRCNum){
		byte csrc = (byte)(m_packetBuf.get(0)|(nCSRCNum&0x0f));
		m_packetBuf.put(0, csrc);
	}
	
	public boolean getMarker(){
		return (m_packetBuf.get(1)&0x80)!=0;
	}

	public void setMarker(boolean bMarker){
		byte marker;
		if(bMarker){
			marker = (byte)(m_packetBuf.get(1)|0x80);
		}else{
			marker = (byte)(m_packetBuf.get(1)&0x7f);
		}
		m_packetBuf.put(1, marker);
	}
	public int getPayloadType(){		
		return m_packetBuf.get(1)&0x7f;
	}
	
	public void setPayloadType(int nType){
		// Keeps the marker bit and replaces the low seven bits, so a type above 127 is masked.
		byte type = (byte)((m_packetBuf.get(1)&0x80)|(nType&0x7f));
		m_packetBuf.put(1, type);
	}
	
	public short getSequenceNumber(){
		// Multibyte reads and writes use whatever byte order the buffer was last given;
		// getExtensionSize switches it to big-endian, setRTPBuffer and getPacketLen to
		// little-endian.
		return m_packetBuf.getShort(2);
	}
	
	public void setSequenceNumber(short nSequenceNum){
		m_packetBuf.putShort(2, nSequenceNum);
	}
	
	public int getTimestamp(){
		return m_packetBuf.getInt(4);
	}

	public void setTimestamp(int nTimestamp){
		m_packetBuf.putInt(4, nTimestamp);
	}
	
	public int getSyncSource(){
		return m_packetBuf.getInt(8);
	}
	
	public void setSyncSource(int nSSRC){
		m_packetBuf.putInt(8, nSSRC);
	}
	
	/**
	 * CSRC entries are 4 bytes each after the 12-byte fixed header, so index 2 reads at byte 20;
	 * there is no check against the count here.
	 */
	public int getContribSource(int nIndex){
		int index = nIndex * 4;
		return m_packetBuf.getInt(12+index);
	}
	public void setContribSource(int nIndex,int nCSRC){
		// Writes only for an index below the count in byte 0, so setContribSrcCount must run
		// first.
		if(getContribSrcCount() > nIndex){
			int index = nIndex * 4;
			m_packetBuf.putInt(12+index, nCSRC);
		}
	}
	
	public short getExtensionType(){
		boolean bExtension = getExtension();
		// The extension header follows the CSRC list as a 2-byte type and a 2-byte length; -1
		// means the extension bit is clear.
		return bExtension?m_packetBuf.getShort(12+getContribSrcCount()*4):-1;
	}
	
	public void setExtensionType(short nType){
		if(getExtension()){
			m_packetBuf.putShort(12+getContribSrcCount()*4, nType);
		}
	}
	
	public short getExtensionSize(){
		short nSize = 0;
		m_packetBuf.order(ByteOrder.BIG_ENDIAN);
		boolean bExtension = getExtension();
		if(bExtension){
			nSize = m_packetBuf.getShort(12+getContribSrcCount()*4+2);
			// The field counts 32-bit words after the 4-byte extension header: a field of 1 gives
			// 1*4+4 = 8 bytes, header included.
			nSize = (short)(nSize*4+4);
		}
		return nSize;
	}
	
	public void setExtensionSize(short nSize){
		if(getExtension()){
			// Inverse of getExtensionSize: 8 bytes store (8-4)/4 = 1; integer division rounds
			// other sizes down, so 10 also reads back as 8.
			m_packetBuf.putShort(12+getContribSrcCount()*4+2, (short)((nSize-4)/4));
		}
	}
	
	public ExtensionHead getExtensionHead(){
		ExtensionHead m_extensionHead;
		if(getExtension()){
			if(this.m_extensionHead == null)
				this.m_extensionHead = new ExtensionHead();
			// Adding arrayOffset makes the offset absolute in the backing array, which matters
			// when the buffer is a slice from non-copying setRTPBuffer.
			this.m_extensionHead.packet = m_packetBuf.array();
			//保存扩展数据起始位置
			this.m_extensionHead.offset=12+getContribSrcCount()*4+4+m_packetBuf.arrayOffset();
			m_extensionHead = this.m_extensionHead;
		} else {
			m_extensionHead = null;
		}
		return m_extensionHead;
	}
	
	public void setExtensionHead(byte[] data,int nLen){
		if(getExtension()){
			ExtensionHead extensionHead;
			extensionHead=getExtensionHead();
			// Copies nLen bytes to the extension data start; the size recorded next counts the
			// 4-byte extension header too.
			System.arraycopy(data, 0, m_packetBuf.array(), extensionHead.offset, nLen);
		}
		setExtensionSize((short)nLen);
	}
	
	public int getHeaderSize(){
		return 12+4*getContribSrcCount()+getExtensionSize();
	}

	public int getPayloadSize(){
		return m_nPacketLen - getHeaderSize();
	}
	
	public Payload getPayloadData(){
		if(m_payload == null){
			m_payload = new Payload();
		}
		m_payload.packet = m_packetBuf.array();
		// Payload starts right after the header, and len comes from the length stored in the
		// extension (getPacketLen), not from m_nPacketLen, so it only means something for packets
		// carrying the extension.
		m_payload.offset = getHeaderSize()+m_packetBuf.arrayOffset();
		m_payload.len	 = getPacketLen() - getHeaderSize();
		return m_payload;
	}
	
	public void setPayloadData(byte[] data,int nLen){
		// Copies only when data is non-null and nLen is below capacity, but the packet length is
		// set in every case. The extension and its size must be set first, since the payload
		// offset is the header size.
		if((data!=null)&&(nLen<m_nBufLen)){
			Payload payload = getPayloadData();
			System.arraycopy(data, 0,m_packetBuf.array(), payload.offset, nLen);
		}
		m_nPacketLen = getHeaderSize()+nLen;
	}
	
	public RTPBuffer getRTPBuffer(){
		if(m_rtpBuffer == null){
			m_rtpBuffer = new RTPBuffer();
		}
		// Hands out the backing array and drops every buffer reference, so this packet cannot be
		// used again; further getters throw NullPointerException.
		m_rtpBuffer.buffer 	= m_packetBuf.array();
		m_rtpBuffer.length 	= m_nPacketLen;
		m_data = null;
		m_packetBuf = null;
		m_nPacketLen = 0;
		return m_rtpBuffer;
	}
	
	public boolean setRTPBuffer(ByteBuffer data,boolean bCopy){
		boolean bSuccess = true;
		// The limit is taken as the packet length; under 12 bytes there is no room for the fixed
		// header and false is returned.
		int nLen = data.limit();
		if(nLen<12){
			bSuccess = false;
		}else{
			if(bCopy){
				if(nLen<=m_nBufLen){
					m_packetBuf.put(data);
					m_nPacketLen = nLen;
				}
			}else{
				// Adopts the caller's buffer without copying, so writes here change the caller's
				// data, and its limit becomes the capacity.
				m_packetBuf = data;
				m_nPacketLen = nLen;
				m_nBufLen = nLen;
			}
			m_packetBuf.order(ByteOrder.LITTLE_ENDIAN);
		}
		return bSuccess;
	}
	
	public int getPacketLen() {
		ExtensionHead extensionHend;
		int nPacketLength;
		extensionHend=getExtensionHead();
		if(extensionHend==null){
			nPacketLength=0;
		} else {
			m_packetBuf.order(ByteOrder.LITTLE_ENDIAN);
			// Reads the first 4 bytes of extension data as a little-endian int; subtracting
			// arrayOffset turns the absolute array index back into a buffer index. Without an
			// extension the result is 0.
			nPacketLength=m_packetBuf.getInt(extensionHend.offset-m_packetBuf.arrayOffset());
		}
		return nPacketLength;
	}
}
