/*
 * Builds a POST request for cuRequestVideo, sent as application/octet-stream, naming a device's
 * camera, a request type and a stream type.
 */
package dh.android.protocol.dssprotocol;

public class DHCFLRequestVideoRequest extends DHCFLRequest{
    
	private byte   m_type = 0;
	private int    m_streamType =0;
	private int    m_cameraId = 0;
	private String m_strDevId= null; 
	
	public DHCFLRequestVideoRequest() {
		m_strMethod= "POST";
		m_strContentType= "application/octet-stream";
        m_mapCFLAsynch.put("operation", "cuRequestVideo");
        m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}
	
	public void setDevId(String strDevId){
		m_strDevId= strDevId;
	}
	
	public void setCameraId(int cameraId){
		m_cameraId= cameraId;
	}
	
	public void setType(byte type){
		m_type= type;
	}
	
	public void setStream(int streamType){
		m_streamType =  streamType;
	}
	
	@Override
	protected void parseBody(String strBody) {
	}

	@Override
	protected String formatBody(){
    	// The camera index is sent one lower than the value set and is joined to the device id by
    	// a literal $, so device "d1", camera 1, type 0 and stream 1 give
    	// cameraid=d1$0&type=0&streamtype=1&model=1.
    	return String.format("cameraid=%1$s$%2$d&type=%3$d&streamtype=%4$d&model=1",
    			              m_strDevId, m_cameraId-1, m_type, m_streamType);
	}

	@Override
	protected String formatUrl(){
	    return String.format("http://%1$s:%2$d/%3$s", m_strDestIp, m_nDestPort, "cuRequestVideo");
	}
}
