/*
 * Builds a POST request for the cuPtz operation, which moves or stops a camera's pan-tilt head;
 * callers fill the fields through setters, and formatBody and formatUrl turn them into a
 * form-encoded body and a URL.
 */
package dh.android.protocol.dssprotocol;

public class DHCFLPtzRequest extends DHCFLRequest {

	/**
	 * Direction codes for setDirect: 1 up, 2 left, 3 down, 4 right, 5 left-up, 6 left-down, 7
	 * right-up, 8 right-down.
	 */
	public final static byte PTZ_DIRECT_DOWN  = 3;
	public final static byte PTZ_DIRECT_LEFT_DOWN  = 6;
	public final static byte PTZ_DIRECT_RIGHT_DWON = 8;
	public final static byte PTZ_DIRECT_RIGHT = 4;
	public final static byte PTZ_DIRECT_LEFT = 2;
	public final static byte PTZ_DIRECT_UP    = 1;
	public final static byte PTZ_DIRECT_LEFT_UP = 5;
	public final static byte PTZ_DIRECT_RIGHT_UP = 7;
	
	private String m_strDeviceId= null;
	private byte   m_channel   = 0;
	private int    m_clientId  = 0;
	private byte   m_direct    = 0;
	private byte   m_stepX     = 0;
	private byte   m_stepY     = 0;
	private byte   m_stop 	   = 0;
	
	public  DHCFLPtzRequest(){
		m_strMethod= "POST";
        m_mapCFLAsynch.put("operation", "cuPtz");
        m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}
    
	public void setStepY(byte stepY) {
		this.m_stepY = stepY;
	}

	public void setDeviceId(String strDeviceId) {
		m_strDeviceId = strDeviceId;
	}
   
	public void setChannel(byte channel) {
		this.m_channel = channel;
	}

	public void setClientId(int clientId) {
		this.m_clientId = clientId;
	}

	public void setDirect(byte direct) {
		this.m_direct = direct;
	}

	public void setStepX(byte stepX) {
		this.m_stepX = stepX;
	}
	public void setStop(byte stop) {
		this.m_stop = stop;
	}
	
	@Override
	protected void parseBody(String strBody) {
	}

	@Override
	protected String formatBody(){
    	// Positional arguments let stepY fill both stepY and step; for example, direct 1, stepX 4,
    	// stepY 2, client 7, channel 0, id "d1" and stop 0 give
    	// direct=1&stepX=4&stepY=2&step=2&clientid=7&channelno=0&id=d1&stop=0.
    	return String.format("direct=%1$d&stepX=%2$d&stepY=%3$d&step=%3$d&clientid=%4$d&channelno=%5$d&id=%6$s&stop=%7$d", 
    			this.m_direct, this.m_stepX, this.m_stepY, this.m_clientId,this.m_channel,this.m_strDeviceId,this.m_stop);
	}

	@Override
	protected String formatUrl(){
	    return String.format("http://%1$s:%2$d/%3$s", m_strDestIp, m_nDestPort, "cuPtz");
	}

}
