/*
 * Wraps one parsed RTSP reply: its CSeq selects the method name recorded when the request was
 * sent, that name selects the response class and command id, and the response then parses itself
 * from the packet.
 */
package dh.android.protocol.rtsp;

public class RTSPCommand{
	private int 		m_nCommand;		//命令ID
	private IDataUnit	m_dataUnit;		//命令对应的数据
	
	public RTSPCommand() {
		m_nCommand = 0;
		m_dataUnit = null;
	}
	
	public int getCommand() {
		return m_nCommand;
	}
	
	public void setCommand(int nCommand) {
		m_nCommand = nCommand;
	}
	
	public IDataUnit getDataUnit() {
		return m_dataUnit;
	}
	
	public void setData(IDataUnit dataUnit) {
		m_dataUnit = dataUnit;
	}
	
	public DHRTSPStack serialize(){
		return m_dataUnit  ==null?null:m_dataUnit.serialize();
	}
	
	public boolean deserialize(DHRTSPStack dhPacket){
		int  nCSeq = dhPacket.getHeadWithInt("CSeq");
		String strMethod = SequenceCounter.getMethod(nCSeq);
		// The entry is removed on lookup, so each CSeq is matched to one reply only.
		SequenceCounter.delMethod(nCSeq);

		m_dataUnit = createDataUnit(strMethod);
		return m_dataUnit==null?false:m_dataUnit.deserialize(dhPacket);
	}
	
	private IDataUnit createDataUnit(String strMethod){	
		
		IDataUnit dataUnit = null;
		
		// SETUP, PLAY and TEARDOWN map to ids 2, 3 and 4; any other method returns null, leaves
		// the id unchanged, and deserialize then returns false.
		if(strMethod.compareToIgnoreCase("SETUP") == 0){
			m_nCommand =	2;
			dataUnit = new DHRTSPSetupResponse();

	}else if(strMethod.compareToIgnoreCase("PLAY") == 0){
			m_nCommand =	3;
			dataUnit = new DHRTSPPlayResponse();
			
	}else if(strMethod.compareToIgnoreCase("TEARDOWN") == 0){
			m_nCommand =	4;
			dataUnit = new DHRTSPTearDownResponse();
	}

		return dataUnit;		
	}
}
