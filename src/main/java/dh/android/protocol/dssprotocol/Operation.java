/*
 * Turns a parsed HTTP message into a command code plus a typed PDU. deserialize reads the
 * operation name from the CFL_Asynch header, createPDU maps that name to a number and a new PDU
 * object, and the PDU then parses the message itself. Each deserialize replaces both values, so
 * one instance can be reused across messages, and serialize delegates back to the held PDU.
 */
package dh.android.protocol.dssprotocol;

import dh.android.protocol.http.DHHttpStack;

//把查询包或响应包形成操作，用户从操作中获取CFL结构
public class Operation {
	
	/**
	 * Numeric code chosen by createPDU; it is 0 when the operation name is unknown.
	 */
	private int    m_nCommand;
	private IPDU   m_pdu;
	
	public Operation(){
		init();
	}
	
	private void init() {
     	m_nCommand = 0;
     	m_pdu = null;
    }
	
	public void setCommand(int nCommand) {
    	m_nCommand = nCommand;
	}

    public int getCommand(){	
    	return m_nCommand;
    }

    public void setPDU(IPDU pdu){
    	m_pdu = pdu;
    }
    
    public IPDU getPDU(){
    	return m_pdu;
    }
    
	public DHHttpStack serialize(){
		// Returns null when no PDU has been set or created.
		return (m_pdu==null)? null : m_pdu.serialize();
    }
    	
	public boolean deserialize(DHHttpStack packet){
    	String strOperation = findOperation(packet.getHeadWithStr("CFL_Asynch"));
    	boolean bRet = false;
    	// Fails when the header has no operation field, or when the name is unknown and createPDU
    	// returns null; in that case m_nCommand keeps whatever createPDU set.
    	if(strOperation == null){
    		bRet = false;
    	} else{
    		m_pdu = createPDU(strOperation);
    		bRet  = (m_pdu==null)? false : m_pdu.deserialize(packet);
    	}
    	
    	return bRet;
    }
    /**
     * Takes the text after the first "operation=" up to the next "&" or the end, so
     * "unit=OP_CLIENT&operation=cuPtz" yields "cuPtz", and a header without the field yields null.
     */
    public String findOperation(String strData)
    {
    	int indexOperation    = strData.indexOf("operation=");
    	if(-1 == indexOperation){ 
    		return null; 
    	}
    	
    	int indexSep  = strData.indexOf("&", indexOperation);
    	// operation是最后一个字段时取到结尾
    	if(-1 == indexSep){
    		indexSep = strData.length();
    	}
    	int indexStart = indexOperation + "operation=".length();
    	return strData.substring(indexStart, indexSep);
    }
       
    /**
     * Names match ignoring case. Each known name sets m_nCommand and creates a matching PDU, some
     * of them request classes; any other name leaves command 0 and no PDU.
     */
    private IPDU createPDU(String strData){
    	IPDU pdu = null;
    	if(strData.compareToIgnoreCase("cuLogin")==0){
			m_nCommand = 2;
			pdu = new DHCFLLoginResponse();
		} else if(strData.compareToIgnoreCase("cuLogout")==0){
			m_nCommand = 4;
			pdu = new DHCFLLogoutResponse();
		} else if(strData.compareToIgnoreCase("cuHeartbeat")==0){
		    m_nCommand = 6;
		    pdu = new DHCFLHeartBeatResponse();
		} else if(strData.compareToIgnoreCase("cuGetFile")==0){
		    m_nCommand = 10;
			pdu = new DHCFLGetFileResponse();
		} else if(strData.compareToIgnoreCase("cuGetUserGroups")==0) {
			m_nCommand = 8;
			pdu = new DHCFLGetUserGroupsResponse();
		} else if(strData.compareToIgnoreCase("cuPtz")==0){
			m_nCommand = 14;
			pdu = new DHCFLPtzResponse();
		} else if(strData.compareToIgnoreCase("cuRequestVideo")==0){
            m_nCommand = 12;
            pdu = new DHCFLRequestVideoResponse();
		} else if(strData.compareToIgnoreCase("cuDeviceGrant")==0){			
            m_nCommand = 16;
            pdu = new DHCFLDeviceGrantResponse();
		} else if(strData.compareToIgnoreCase("cuConnectToDMS")==0){			
			m_nCommand = 20;
			pdu = new DHCFLConnectToDMSResponse();
		} else if(strData.compareToIgnoreCase("cuDeviceStatus")==0){			
			m_nCommand = 21;
			pdu = new DHCFLDeviceStatusRequest();
		} else if(strData.compareToIgnoreCase("cuCameraOperation")==0){			
			m_nCommand = 24;
			pdu = new DHCFLCameraOperationResponse();
		} else if(strData.compareToIgnoreCase("cuStopVideo")==0){			
			m_nCommand = 26;
			pdu = new DHCFLStopVideoResponse();
		} else if(strData.compareToIgnoreCase("cuSnapPic")==0){			
			m_nCommand = 27;
			pdu = new DHCFLSnapPicResponse();
		} else if(strData.compareToIgnoreCase("cuSnapPicBak")==0){			
			m_nCommand = 29;
			pdu = new DHCFLSnapPicDataRequest();
		} else if(strData.compareToIgnoreCase("cuAlarm")==0){			
			m_nCommand = 30;
			pdu = new DHCFLDeviceAlarmRequest();
		} else if(strData.compareToIgnoreCase("cuGetBusInfo")==0){			
			m_nCommand = 32;
			pdu = new DHCFLGetBusInfoResponse();
		} else{
			m_nCommand = 0;
		}
    	return pdu;
    }
}
