/*
 * Accumulates text that arrives in chunks, splits it into HTTP messages with one reused
 * DHHttpStack, and hands each complete message to the listener as a deserialized Operation. Text
 * not yet consumed stays in m_streamBuf between calls, so a message split across chunks is
 * finished on a later call.
 */
package dh.android.protocol.dssprotocol;

import android.util.Log;

import dh.android.protocol.http.DHHttpStack;

public class DHCFLProtocolParser { 
	
	private static final int MAX_STREAM_BUF_SIZE = 500*1024;
	private IDHCFLProtocolListener  m_listener= null;
	private StringBuffer 		    m_streamBuf= null;
	private DHHttpStack 			m_httpStack= null;
	private Operation               m_operation= null;
	private int                     m_nStartPos= 0;   // 本次解析中当前报文在缓冲区内的起始位置
	/**
	 * Set when a cuGetFile head is parsed before its body is complete, and cleared once that
	 * message is delivered; while set, short buffers only report progress and return -5.
	 */
	private boolean                 m_bGetFile= false;
	
	public DHCFLProtocolParser(IDHCFLProtocolListener listener){
		m_listener = listener;
		m_httpStack =new DHHttpStack();
		m_operation= new Operation();		
	}
	
	/**reset position before parse line**/
	public int parseStream(String strStream){        
		// Starting at zero is right because the previous call deleted the consumed text from the
		// front of the buffer.
		m_nStartPos= 0;
		if (m_streamBuf==null)
			m_streamBuf= new StringBuffer(strStream);
		else
			m_streamBuf.append(strStream);
	
		if(m_bGetFile){
			//不是完整的报文，同时不是最后一包
			if (m_streamBuf.length()<m_httpStack.getLength()){
				m_listener.onParseProgress(m_streamBuf.length(), m_httpStack.getLength());
				return -5;
			}
		}
			
		int iRet;
		do {
			long nHttpStartTime=System.currentTimeMillis();				
			    
			// Http Parse
			iRet = m_httpStack.parse(m_streamBuf.substring(m_nStartPos));
			
			long nHttpEndTime=System.currentTimeMillis();
			if(nHttpEndTime-nHttpStartTime>20)
			Log.d("DSS","httpParseTime======"+(nHttpEndTime-nHttpStartTime));
			// A nonzero result exits the loop without advancing m_nStartPos, so the same message
			// is parsed again from its start once more text arrives.
			if (iRet != 0) {
				if (m_httpStack.isIntactHead()) {
					String strOperation = m_operation.findOperation(m_httpStack.getHeadWithStr("CFL_Asynch"));
					if ("cuGetFile".equalsIgnoreCase(strOperation)) {
						    m_bGetFile= true;
							// 获取文件的报文，完整的Http报文，但是不完整的DSS报文
						    m_listener.onParseProgress(m_streamBuf.length()-m_nStartPos, m_httpStack.getLength());							
					}			
				}
				break;
			} else {
				if (!m_httpStack.isScrap()) {
					
					long nDssStartTime=System.currentTimeMillis();
					// m_operation is shared across messages, so the listener must use its PDU
					// before the next message replaces it.
					boolean bRet = m_operation.deserialize(m_httpStack);
					long nDssEndTime=System.currentTimeMillis();
					if(nDssEndTime-nDssStartTime>100)
					Log.d("DSS","DSSParseTime++++++, type["+m_operation.getCommand()+"]--->"+(nDssEndTime-nDssStartTime));
					
					if (bRet && m_listener !=null){
						long nOnOprStartTime=System.currentTimeMillis();
						m_listener.onOperation(m_operation);							
						long nOnOprEndTime=System.currentTimeMillis();
						if(nOnOprEndTime-nOnOprStartTime>20)
						Log.d("DSS","OnOperationTime******"+(nOnOprEndTime-nOnOprStartTime));
					}
				}
			    if (m_bGetFile){
					 m_listener.onParseProgress(m_streamBuf.length(), m_httpStack.getLength());
					 m_bGetFile = false;
				}
			}
					
			// Moves to where the next message begins; for example, start 0 and a message length of
			// 120 give 120.
			m_nStartPos += m_httpStack.getLength();
		} while (m_streamBuf.length()!=m_nStartPos && iRet==0);
		
		// When capacity exceeds 500 KB, the remainder is copied into a new buffer so the large
		// backing array is released; otherwise the consumed prefix is deleted in place.
		if (m_streamBuf.capacity()>MAX_STREAM_BUF_SIZE && m_nStartPos>0){
			StringBuffer streamBuf= new StringBuffer(m_streamBuf.substring(m_nStartPos));
			m_streamBuf= null;
			m_streamBuf= streamBuf;
		}
		else
		    m_streamBuf.delete(0, m_nStartPos);
		
		return iRet;
	}
}
