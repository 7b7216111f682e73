package dh.android.protocol.dssprotocol;

/** 
 * \~chinese
 * @brief 远程控制摄像机云台
 * 
 * @note 
 * 远程控制摄像机云台 
 * 
 * \~english
 * @brief remote camera ptz control request
 * 
 * @note
 * remote camera ptz control
 * 
 */
public class DHCFLCameraOperationRequest extends DHCFLRequest
{
	/// 客户端id
	private int 	m_nClientID;
	/// 设备id
	private String 	m_strDeviceID; 	
	/// 客户端操作
	private byte 	m_clientOperation;
	/// 操作类型
	private byte	m_type;		
	/// 对应通道号
	private byte 	m_nChannelNum;	
	/// 摄像机id
	private String 	m_strCameraID; 	
	/// 操作步长
	private byte 	m_step;
	/// 是否停止
	private byte 	m_stop;		
	
    
    /** 
	 * \~chinese
	 * @brief 构造函数 
	 * 
	 * @note 
	 * 
	 * \~english
	 * @brief Constructor
	 * 
	 * @note
	 * 
	 */
    public DHCFLCameraOperationRequest()
    {
        // The request goes out as POST with a form-style body. The async map tags it with the
        // cuCameraOperation operation and the OP_CLIENT unit.
        m_strMethod = "POST";
        m_mapCFLAsynch.put("operation", "cuCameraOperation");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
    }
    
    /** 
	 * \~chinese
	 * @brief 设置客户端id
	 * 
	 * @param [in] nClientID 		客户端id
	 * @note 
	 * 
	 * \~english
	 * @brief Set client id
	 * 
	 * @param [in] nClientID 		client id
	 * @note
	 * 
	 */
    public void setClientID(int nClientID)
    {
    	m_nClientID = nClientID;
    }
    
    /** 
	 * \~chinese
	 * @brief 设置设备id
	 * 
	 * @param [in] strDeviceID 		设备id
	 * @note 
	 * 
	 * \~english
	 * @brief Set device id
	 * 
	 * @param [in] strDeviceID 		device id
	 * @note
	 * 
	 */
    public void setDeviceID(String strDeviceID)
    {
    	m_strDeviceID = strDeviceID;
    }
    
    /** 
	 * \~chinese
	 * @brief 设置客户端操作
	 * 
	 * @param [in] clientOperation 	客户端操作
	 * @note 
	 * 
	 * \~english
	 * @brief Set client operation
	 * 
	 * @param [in] clientOperation 	client operation
	 * @note
	 * 
	 */
    public void setClientOperation(byte clientOperation)
    {
    	m_clientOperation = clientOperation;
    }

    /** 
	 * \~chinese
	 * @brief 设置操作类型
	 * 
	 * @param [in] type 			操作类型
	 * @note 
	 * 
	 * \~english
	 * @brief Set operation type
	 * 
	 * @param [in] type 			operation type
	 * @note
	 * 
	 */
	public void setType(byte type)
	{
		m_type = type;
	}
	
	/** 
	 * \~chinese
	 * @brief 设置通道号
	 * 
	 * @param [in] nChannelNum 		通道号
	 * @note 
	 * 
	 * \~english
	 * @brief Set channel number
	 * 
	 * @param [in] nChannelNum 		channel number
	 * @note
	 * 
	 */
	public void setChannelNum(byte nChannelNum)
	{
		m_nChannelNum = nChannelNum;
	}
	
	/** 
	 * \~chinese
	 * @brief 设置摄像机id
	 * 
	 * @param [in] strCameraID 		摄像机id
	 * @note 
	 * 
	 * \~english
	 * @brief Set camera id
	 * 
	 * @param [in] strCameraID 		camera id
	 * @note
	 * 
	 */
	public void setCameraID(String strCameraID)
	{
		m_strCameraID = strCameraID;
	}
	
	/** 
	 * \~chinese
	 * @brief 设置操作步长
	 * 
	 * @param [in] step 			操作步长
	 * @note 
	 * 
	 * \~english
	 * @brief Set step
	 * 
	 * @param [in] step 			step
	 * @note
	 * 
	 */
	public void setStep(byte step)
	{
		m_step = step;
	}
	
	/** 
	 * \~chinese
	 * @brief 是否停止
	 * 
	 * @param [in] stop 			是否停止
	 * @note 
	 * 
	 * \~english
	 * @brief Set stop
	 * 
	 * @param [in] stop 			stop
	 * @note
	 * 
	 */
	public void setStop(byte stop)
	{
		m_stop = stop;
	}

	@Override
	protected String formatBody()
	{
		// When no camera id was set, one is built from the device id and the channel. For example,
		// device "D1" on channel 3 gives "D1$3". The result is stored in the field, so later
		// changes to the device or channel do not rebuild it.
		if(null == m_strCameraID)
		{
			m_strCameraID = String.format("%1$s$%2$d", m_strDeviceID, m_nChannelNum);
		}
		
		// The byte fields print as signed decimals, so a value above 127 appears negative (200
		// prints as -56). Every value is placed into the body as-is, in this fixed key order.
		return String.format(
			  "clientid=%1$d&operation=%2$d&id=%3$s&cameraid=%4$s&channelno=%5$d&type=%6$d&step=%7$d&stop=%8$d", 
			  m_nClientID,
			  m_clientOperation,
			  m_strDeviceID,
			  m_strCameraID,
			  m_nChannelNum,
			  m_type,
			  m_step,
			  m_stop
		);
	}
	
	@Override
	protected String formatUrl()
	{
        // The path is the same operation name the constructor puts in the async map.
        return String.format ("http://%1$s:%2$d/%3$s", m_strDestIp, m_nDestPort, "cuCameraOperation");
	}

	/**
	 * The reply body is not read, so this request yields no data to the caller.
	 */
	@Override
	protected void parseBody(String strBody) {

	}
}
