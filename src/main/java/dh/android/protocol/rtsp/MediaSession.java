/*
 * Runs one RTSP session whose media arrives over a separate TCP connection. Play parses the URL,
 * connects the RTSP channel with an OPTIONS keep-alive, sends SETUP and blocks until onSetup
 * supplies the session id and RTP port, then connects the RTP channel to the same host and sends
 * PLAY. Each request gets a CSeq recorded in SequenceCounter with its method name so its reply can
 * be matched. Stop detaches both listeners, sends TEARDOWN and closes both connections.
 */
package dh.android.protocol.rtsp;

import com.mm.android.tplayer.Event;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPTransmitter;

public class MediaSession implements IRTSPListener{

private final long KEEP_LIVE_INTERVAL	= 40;
	
	private RTSPTransmitter m_RTSPTransmitter;	//rtsp客户端管理
	private RTPTransmitter 	m_RTPTransmitter;	//rtp客户端管理

	private String m_strURL;		//远程资源路径
	private String m_strIP;			//RTSP服务地址，与rtp服务地址相同
	private String m_strSession;	//会话唯一标志，由RTSP服务端返回
	
	private int m_nRtspServPort;	//rtsp服务端口	
	private int m_nRtpServPort;		//rtp服务端口，该端口将在setup命令回复
	

	private DHRTSPOptionsRequest 	m_reqOptions;			//保存用于RTSP命令保活的OPTIONS命令
	
	private Event m_eventReciveSetup;						//rtsp发送setup命令后，等待回复

	public MediaSession(IRTPListener rtpListner) {

		m_RTSPTransmitter = new RTSPTransmitter(this);/* rtsp客户端管理 */
		m_RTPTransmitter = new RTPTransmitter(0, rtpListner);/* rtp客户端管理 */

		m_strURL = null;
		m_strIP = null;
		m_strSession = null;
		
		m_nRtspServPort = 0; /* rtsp服务器端口 */
		m_nRtpServPort = 0; /* rtp服务器端口 */

		m_reqOptions = null;
		
		m_eventReciveSetup = new Event(false);
	}

	public int Play(String strURL) {
		int nRet = -1;
		m_strURL = strURL;
		/* 解析URL */
		parseURL(strURL);

		nRet = connectRtspServ();
		if(nRet==0){				//如果连接成功，发送命令	
			// Cleared before SETUP is sent so a flag left from an earlier call cannot end the wait
			// at once.
			m_eventReciveSetup.resetEvent();
			setup();
	
			/* 等待SETUP命令的回复 */
			synchronized (m_eventReciveSetup) {
				try {
					// The flag is checked under the same lock onSetup takes, so a reply that
					// arrives before wait starts is not missed.
					if (!m_eventReciveSetup.bSet)
						m_eventReciveSetup.wait(15000);//15秒超时
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(!m_eventReciveSetup.bSet){//超时无收到SETUP命令的回复
				// On timeout the session is torn down and -1 returned; Stop itself always returns
				// -1.
				Stop();
				nRet = -1;
			}else{
				nRet = connectRtpServ();
				if(nRet == 0){
					nRet = play();
				}else{
					Stop();
				}
				
			}
		}
		return nRet;
	}

	public int Stop() {
		
		// With the listeners removed, no further callbacks reach this session or RTPTransmitter's
		// handlers during shutdown.
		m_RTSPTransmitter.setListener(null);
		m_RTPTransmitter.setListener(null);
		
		/* 发送TEARDOWN命令 */
		teardown();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		m_RTSPTransmitter.close();
		m_RTPTransmitter.close();
		
		return -1;
	}
	
	private void parseURL(String strURL){
		
		/* rtsp://203.0.113.10:554/cam/realmonitor.sdp?... */

		/* 解析网络参数 */
		int indexBegin  = strURL.indexOf(':');
		indexBegin = strURL.indexOf(':', indexBegin + 1);
		int indexEnd = strURL.indexOf('/', indexBegin);
		
		try{
			// Without a port indexBegin is -1, the substring is "rtsp:" and parsing falls back to
			// 0; the lines below then set 554.
			m_nRtspServPort = Integer.valueOf(strURL.substring(indexBegin+1, indexEnd));
		} catch(NumberFormatException e){
			e.printStackTrace();
			m_nRtspServPort = 0;
		}
		
		indexBegin = strURL.indexOf("/");
		indexEnd  = strURL.indexOf(':', indexBegin);
		if (indexEnd < 0) {
			// no port: the host ends at the path, and RTSP's own port 554 is meant
			indexEnd = strURL.indexOf('/', indexBegin + 2);
			m_nRtspServPort = 554;
		}
		m_strIP = strURL.substring(indexBegin + 2, indexEnd);
	}
	
	/*连接RTSP服务端*/
	private int connectRtspServ(){
		/* 链接RTSP服务器 */
		int nRet = -1;
		nRet = m_RTSPTransmitter.connect(m_strIP, m_nRtspServPort, 15000);
		if(nRet == 0){		//连接成功
			if (m_reqOptions == null) {
				m_reqOptions = new DHRTSPOptionsRequest();
			}
			
			// The OPTIONS request becomes the keep-alive payload the transmitter sends every
			// KEEP_LIVE_INTERVAL; heartbeat later refreshes it with a new CSeq.
			int nCSeq = SequenceCounter.getSequnceNum();
			SequenceCounter.putMethod(nCSeq, "OPTIONS");
			m_reqOptions.setCSeq(nCSeq);
			DHRTSPStack packet = m_reqOptions.serialize();
			m_RTSPTransmitter.setKeepLiveBuf(packet.packet().getBytes());
			m_RTSPTransmitter.setKeepLiveSpan(KEEP_LIVE_INTERVAL);

			nRet = 0;
		}
		return nRet;
	}
	
	//连接rtp stream server
	private int connectRtpServ(){
		 // Uses the RTSP host and the port from the SETUP reply, which stays 0 until onSetup runs.
		 return m_RTPTransmitter.connect(m_strIP, m_nRtpServPort, 15000);
		
	}

	/* 发送SETUP命令，建立连接 */
	private int setup(){
		DHRTSPSetupRequest req = new DHRTSPSetupRequest();
		req.setURL(m_strURL);
		req.setTransport("RTP/AVP/DHTP;unicast");
		
		// Recording the method under this CSeq lets RTSPCommand build a DHRTSPSetupResponse from
		// the reply.
		int nCSeq = SequenceCounter.getSequnceNum();
		SequenceCounter.putMethod(nCSeq, "SETUP");
		req.setCSeq(nCSeq);
		DHRTSPStack dhPacket=req.serialize();
		return m_RTSPTransmitter.write(-1, dhPacket.packet().getBytes());
	}

	/* 发送PLAY命令 */
	private int play(){

		DHRTSPPlayRequest req = new DHRTSPPlayRequest();
		req.setURL(m_strURL);

		int nCSeq = SequenceCounter.getSequnceNum();
		SequenceCounter.putMethod(nCSeq, "PLAY");
		req.setCSeq(nCSeq); /* 请求序号CSeq 与 reply序号CSeq对应 */
		// Session id comes from the SETUP reply stored by onSetup.
		req.setSession(m_strSession);
		req.setRange(0L, 0L);
		DHRTSPStack dhPacket=req.serialize();
		return m_RTSPTransmitter.write(-1, dhPacket.packet().getBytes());
	}

	private int teardown(){
		DHRTSPTearDownRequest req = new DHRTSPTearDownRequest();
		req.setURL(m_strURL);

		int nCSeq = SequenceCounter.getSequnceNum();
		SequenceCounter.putMethod(nCSeq, "TEARDOWN");
		req.setCSeq(nCSeq);
		req.setSession(m_strSession);
		DHRTSPStack dhPacket = req.serialize();

		return m_RTSPTransmitter.write(-1, dhPacket.packet().getBytes());
	}

	public int onSetup(IDataUnit cmd ) {
		int nRet = -1;
		if(cmd == null ){
			nRet = -1;
		} else {
			// Assumes a SETUP reply, which RTSPCommand builds for a CSeq recorded as SETUP.
			DHRTSPSetupResponse resp = (DHRTSPSetupResponse)cmd;
			m_strSession = resp.getSession();
			// Session and port are stored before the event is set, so Play reads them after
			// waking.
			m_nRtpServPort = resp.getServerPort();
			try {
				Thread.sleep(50);
				Thread.yield();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			synchronized (m_eventReciveSetup) {
				// Sets the flag and wakes Play under the lock Play waits on.
				m_eventReciveSetup.setEvent();
				m_eventReciveSetup.notify(); 
				nRet = 0;
			}
		}
		return nRet;
	}

	public int onPlay(IDataUnit cmd ){
		return 0;
	}

	public int onTearDown(IDataUnit cmd ) {
		return 0;
	}

	public int onOptions(IDataUnit cmd ) {
		return 0;
	}

	public int onDisconnect(){
		return 0;
	}

	public int onReconnect(){
		return 0;
	}
	
	public int heartbeat(){
	    // Each beat takes a fresh CSeq and re-serializes the stored OPTIONS request; m_reqOptions
	    // must already exist, which connectRtspServ ensures.
	    int  nCSeq = SequenceCounter.getSequnceNum();
    	SequenceCounter.putMethod(nCSeq, "OPTIONS");
    	m_reqOptions.setCSeq(nCSeq);
    	DHRTSPStack packet = m_reqOptions.serialize();
    	m_RTSPTransmitter.setKeepLiveBuf(packet.packet().getBytes());
		return m_RTSPTransmitter.heartbeat();
	}
}
