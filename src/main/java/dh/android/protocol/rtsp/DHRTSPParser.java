/*
 * Accumulates incoming RTSP text and repeatedly has DHRTSPStack parse one message from its front;
 * each message that is not scrap becomes an RTSPCommand for the listener, and its characters are
 * then deleted. The loop stops when parsing returns nonzero or the buffer is empty and returns
 * that last result; one RTSPCommand object is reused for every message.
 */
package dh.android.protocol.rtsp;

public class DHRTSPParser {
	
	private IRTSPCommandListener 	m_listener	= null;
	private StringBuffer 			m_streamBuf	= null;
	private DHRTSPStack 			m_rtspStack = null;
	private RTSPCommand 			m_rtspCommond;
	
	public DHRTSPParser(IRTSPCommandListener listener){
		m_listener = listener;
		m_streamBuf = new StringBuffer();
		m_rtspStack = new DHRTSPStack();
		m_rtspCommond = new RTSPCommand();
	}
	
	public int parseStream(String strStream){		
		
		int iRet = 0;		
		m_streamBuf.append(strStream);
		while(true){
			iRet = m_rtspStack.parse(m_streamBuf.toString());
			if (iRet != 0) {
				break;
			}
			
			if (!m_rtspStack.isScrap()) {
				boolean bRet = m_rtspCommond.deserialize(m_rtspStack);
				if (bRet && m_listener!=null) {
					m_listener.onRtspCommand(m_rtspCommond);
				}
			}
			
			m_streamBuf.delete(0, m_rtspStack.getLength());
			
			if(!(m_streamBuf.length()!=0 && 0==iRet)){break;}
		}
		return iRet;
	}
}
