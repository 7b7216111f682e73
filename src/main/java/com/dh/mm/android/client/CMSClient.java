/*
 * Logs in to a CMS server over a socket and then sends numbered requests on that session: user
 * groups, the organization tree, video URLs, device grants and bus data. Each request takes a new
 * sequence number and goes through Client.processAction. When a reply is awaited, the call blocks
 * until onOperation matches a reply with the same sequence, or until the wait times out. The
 * request methods need a prior successful login, because they check userID and reuse the stored
 * session, address and port. A successful grant connects the shared DMS client, and login
 * registers this client with DHClientManager for periodic heartbeats.
 */
package com.dh.mm.android.client;

import android.util.Log;
import android.view.SurfaceView;

import dh.android.protocol.dssprotocol.DHCFLDeviceGrantResponse;
import dh.android.protocol.dssprotocol.DHCFLGetBusInfoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;
import dh.android.protocol.dssprotocol.DHCFLGetUserGroupsResponse;
import dh.android.protocol.dssprotocol.DHCFLHeartBeatRequest;
import dh.android.protocol.dssprotocol.DHCFLLoginResponse;
import dh.android.protocol.dssprotocol.DHCFLRequestVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.dssprotocol.IPDU;
import dh.android.protocol.dssprotocol.Operation;
import dh.android.protocol.http.DHHttpStack;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class CMSClient extends Client {
	// CMS连接的SessionID
	private long sessionID;
	// CMS的客户ID
	private long userID;
	// 获取组织结构请求的Sequence
	private long mSequence;
	// 取消查询的标识
	private boolean isCancel;
	// CMS的地址和端口
	private String ip;
	private int port;

	/**
	 * Root of the organization tree. Callers set it through setMDepartments, getGrant walks it,
	 * and logout clears it.
	 */
	private DHCFLGetFileResponse.Department mDepartment;

	/**
	 * Client's constructor has already built a socket and a request list; init replaces both and
	 * marks the client as not logged in with -1 ids.
	 */
	public CMSClient() {
		init();
	}

	/**
	 * Also called at the end of logout, so the instance can log in again with a fresh socket, an
	 * empty request list and no session; the sequence counter inherited from Client is not reset
	 * here.
	 */
	private void init() {
		httpClient = new HttpSocket(this);
		httpClient.setDetectDisconnect(true);
		httpClient.setReconnectEnable(true);
		lstRequestItems = new LinkedList<RequestResponseItem>();
		lstRequestItemsLock = new byte[0];
		sessionID = -1;
		userID = -1;
		mSequence = 0;
		isCancel = false;
		mDepartment = null;
		m_organizationListener = null;
	}

	/**
	 * @return the userID
	 */
	public long getUserId() {
		return userID;
	}

	/**
	 * 登陆CMS，成功后设置心跳报文并加入心跳管理
	 * 
	 * @see com.dh.mm.android.client.CMSClient#logout(int)
	 * @return 1001：CMS连接失败;1002：CMS无应答;0：成功;其它：CMS错误码
	 */
	public int login(String ip, int port, final String username,
			final String password, int timeout) {
		// Any nonzero connect result is reported as 1001, before any request is sent.
		int ret = httpClient.connect(ip, port, timeout);
		if (ret != 0) { // 连接产生了错误
			return 1001;
		}

		long sequence = getNextSequence();
		Operation operation = PDUHelper.getLoginOperation(sequence, ip, port,
				username, password);
		// Login waits up to 10000 ms. A timeout or failed write closes the socket and gives 1002,
		// and a non-200 status closes it and returns that status unchanged.
		RequestResponseItem ri = processAction(operation, sequence, true, 10000);
		if (ri.ret != 0) {
			httpClient.close();
			return 1002;
		}
		ret = ((DHCFLResponse) ri.pdu).getStatusCode();
		if (ret != 200) {
			httpClient.close();
			return ret;
		}

		DHCFLLoginResponse loginResponse = (DHCFLLoginResponse) ri.pdu;
		// The session arrives as a string and is parsed to a long; it and userID go into every
		// later request.
		sessionID = Long.parseLong(loginResponse.getSession());
		userID = loginResponse.getUserId();
		this.ip = ip;
		this.port = port;

		// The shared DMS client gets the user id of this login.
		DHClientManager.getDMSClientSingleInstance().setUserID(userID);

		// 登录成功,设置心跳报文
		DHCFLHeartBeatRequest pdu = new DHCFLHeartBeatRequest();
		// 设置目地地址
		pdu.setDestIp(ip);
		pdu.setDestPort(port);
		// 设置发送序列
		pdu.setSequence("0");
		// 设置会话
		pdu.setSession(String.valueOf(sessionID));
		// 设置客户ID
		pdu.setId(String.valueOf(userID));

		// The heartbeat request is serialized once, here, with sequence "0", and the socket keeps
		// these bytes as its keep-alive buffer; the session and id inside it change only on a new
		// login.
		DHHttpStack httpStack = pdu.serialize();
		String strHeartBeat = httpStack.packet();
		byte[] keepLiveBuf = strHeartBeat.getBytes();
		httpClient.setKeepLiveBuf(keepLiveBuf);

		// Registration puts this client in the manager's heartbeat loop, which calls heartBeat
		// about every 2 seconds.
		DHClientManager.instance().addClient(this);

		return 0;
	}

	/**
	 * 退出登陆，nDelay为等待应答的时间，-1表示不等待应答
	 */
	public int logout(int nDelay) {
		// Without a login there is nothing to end, so 1101 is returned and no state changes.
		if (userID == -1) {
			return 1101;
		}

		long sequence = getNextSequence();
		Operation operation = PDUHelper.getLogoutOperation(ip, port, sessionID,
				sequence, userID);
		// An nDelay of -1 sends without registering for a reply, so the result is 1002 only if the
		// write fails; any other value waits that many milliseconds.
		RequestResponseItem ri = processAction(operation, sequence,
				(nDelay != -1), nDelay);

		DHClientManager.getDMSClientSingleInstance().disconnectDMS();

		// Removal from the manager runs on its own thread, so logout does not wait for the
		// manager's client-list lock, which the heartbeat loop holds while it calls each client.
		new Thread(new Runnable() {
			@Override
			public void run() {

				DHClientManager.instance().removeClient(CMSClient.this);
			}
		}).start();

		// 清除
		clearMDepartments();

		// Cleanup runs whether or not the logout reply arrived; the reply result only becomes the
		// return value at the end.
		httpClient.close();
		sessionID = -1;
		userID = -1;

		init();

		if (ri.ret != 0) {
			return 1002;
		}

		return 0;
	}

	/**
	 * 退出登陆，并断开与DMS服务器的连接
	 * 
	 * @return 0：成功;1002请求超时;1101没有登录用户异常
	 */
	public int logout() {
		final int waittime = 5000;
		return logout(waittime);

	}

	/**
	 * 获取用户组 成功后， Vector中存储用户组的id，用int存取
	 * 
	 * @return 0：成功;1002请求超时;1101获取失败用户异常;其它：ServerError
	 */
	public int getUserGroup(Vector<Integer> userGroup) {
		int nRet = 0;
		if (userID == -1) {
			return 1101;
		}

		long sequence = getNextSequence();
		Operation operation = PDUHelper.getUserGroupOperation(ip, port,
				sessionID, sequence, userID);
		// Waits up to 10000 ms; a missing reply gives 1002, and a non-200 status is returned
		// unchanged.
		RequestResponseItem ri = processAction(operation, sequence, true, 10000);
		if (ri.ret != 0) {
			return 1002;
		}

		nRet = ((DHCFLResponse) ri.pdu).getStatusCode();
		if (nRet == 200) {
			DHCFLGetUserGroupsResponse userGroupResponse = (DHCFLGetUserGroupsResponse) ri.pdu;

			// A null vector is accepted: nothing is stored, the log shows size 0 and 0 is still
			// returned.
			if (userGroupResponse.getGroupId() != null && userGroup != null) {
				userGroup.addAll(userGroupResponse.getGroupId());
			}
			Log.d("getUserGroup",
					"UserGroup size is:" + (userGroup != null ? userGroup.size() : 0));

			return 0;
		}

		return nRet;
	}

	private IGetOrganizationListener m_organizationListener;

	/**
	 * 获取组织架构树
	 * 
	 * @param groupID
	 *            用户组的id
	 * @param org
	 *            获取组织架构树
	 * @return 0：成功;1002请求超时;1101没有登录用户异常;1102已取消;其它：ServerError
	 */
	public int getOrganization(int groupID,
			DHCFLGetFileResponse.Organization[] org) {
		int nRet = 0;
		Log.d("getOrganization", "getOrganization");
		if (userID == -1) {
			return 1101;
		}

		long sequence = getNextSequence();
		// The sequence is kept so cancelGetOrganization can find this pending request in the list.
		mSequence = sequence;
		isCancel = false;
		Operation operation = PDUHelper.getOrganizationOperation(ip, port,
				sessionID, sequence, userID, groupID);

		// Waits up to 50000 ms, against 10000 ms for most other requests.
		final int waittime = 50000;
		RequestResponseItem ri = processAction(operation, sequence, true,
				waittime);

		// Checked before ri.ret. A cancel wakes the waiter without setting the event, so ri.ret is
		// 1002, and without this check a cancel would be reported as a timeout.
		if (isCancel) {
			return 1102;
		}

		if (ri.ret != 0) {
			return 1002;
		}

		nRet = ((DHCFLResponse) ri.pdu).getStatusCode();
		if (nRet == 200) {
			DHCFLGetFileResponse getFileResp = (DHCFLGetFileResponse) ri.pdu;
			DHCFLGetFileResponse.Organization orgSingle = getFileResp.getOrganization();
			// The caller supplies an array of length at least one; only index 0 receives the tree.
			org[0] = orgSingle;
			nRet = 0;
		}

		return nRet;
	}

	public void getGrant() {
		// The whole tree walk runs off the caller's thread, because each grant may wait up to
		// 10000 ms for the CMS, plus the DMS connection attempts.
		new Thread("departemnt Thread") {
			public void run() {
				getDepartmentGrant(mDepartment);
			}
		}.start();
	}

	/**
	 * 用RequestVideoOperation请求视频Http URL
	 * 
	 * @param deviceID
	 *            获取的设备列表中的设备的ID
	 * @param cameraNum
	 *            通道号
	 * @param type
	 *            请求类型
	 * @param streamType
	 *            码流类型
	 * @param url
	 *            要获取的URL地址
	 * @param urlSessionID
	 *            视频使用的sessionID
	 * @return 0：成功;1002请求超时;1101没有登录用户异常;其它：ServerError
	 */
	public int getVideoURL(String deviceID, int cameraNum, byte type,
			int streamType, StringBuffer url, int[] urlSessionID) {
		int nRet = 0;

		if (userID == -1) {
			return 1101;
		}

		long sequence = getNextSequence();
		Operation operation = PDUHelper.getRequestVideoOperation(ip, port,
				this.sessionID, sequence, userID, deviceID, cameraNum, type,
				streamType);

		final int waittime = 10000;
		RequestResponseItem ri = processAction(operation, sequence, true,
				waittime);
		if (ri.ret != 0) {
			return 1002;
		}

		nRet = ((DHCFLResponse) ri.pdu).getStatusCode();
		if (nRet == 200) {
			DHCFLRequestVideoResponse rvResponse = (DHCFLRequestVideoResponse) ri.pdu;
			// The URL is the RTSP address with the token appended as a query parameter, e.g.
			// address U and token T give U?token=T.
			url.append(rvResponse.getRtspUrl() + "?token="
					+ rvResponse.getToken());
			// urlSessionID must have at least one element; the video session id stored here is the
			// one stopURLRequest later takes.
			urlSessionID[0] = rvResponse.getSessionId();

			return 0;
		}

		return nRet;
	}

	/**
	 * 发送StopVideoOperation去停止视频http URL
	 * 
	 * @param sessionID
	 *            视频的sessionID
	 * @return 0：成功;1101没有登录用户异常
	 */
	public int stopURLRequest(int sessionID) {
		if (userID == -1) {
			return 1101;
		}

		long sequence = getNextSequence();
		// The parameter is the video session, while this.sessionID is the CMS login session; both
		// go into the stop request.
		Operation operation = PDUHelper.getRequestStopVideoOperation(ip, port,
				this.sessionID, sequence, userID, sessionID);
		// No reply is awaited, and 0 is returned even if the write fails.
		processAction(operation, sequence, false, 0);
		return 0;
	}

	/**
	 * 创建一个播放器
	 * 
	 * @param url
	 *            播放的URL地址
	 * @param glSurfaceView
	 *            用于播放视频的画面
	 * @param sessionID
	 *            视频的sessionID,在视频结束播放的时候释放资源
	 * @param highVersion
	 *            是否为高版本
	 * @return 返回的是创建的播放器
	 */
	public Player createPlayer(String url, SurfaceView glSurfaceView,
			int sessionID, boolean highVersion) {
		return new Player(url, glSurfaceView, sessionID, highVersion);
	}

	@Override
	public int disconnect() {
		// logout waits up to 5000 ms for the CMS reply before the listener hears of the
		// disconnect.
		logout();

		if (netEventListener != null) {
			netEventListener.disconnect();
		}
		Log.d("TPLAYER",
				"************Client disconnect***********************\n");
		return 0;
	}

	@Override
	public int reconnect() {
		// Only the listener is told; no new connection or login is made here.
		if (netEventListener != null) {
			netEventListener.disconnect();
		}

		return 0;
	}

	@Override
	public int onOperation(Operation operation) {
		IPDU response = operation.getPDU();
		int cmd = operation.getCommand();

		// The list lock is held while the event is signalled, the same order processAction uses,
		// so a waiter cannot remove its item between the match and the signal.
		synchronized (lstRequestItemsLock) {
			boolean fFindRequest = false;
			for (RequestResponseItem ri : lstRequestItems) {
				String strResponseSequence = response.getSequence();
				// 找到了请求序列
				if (String.valueOf(ri.sequence).equals(strResponseSequence)) {
					fFindRequest = true;

					ri.pdu = operation.getPDU();

					// setEvent marks the reply as arrived, so a waiter that has not yet called
					// wait sees bSet and skips waiting; notify wakes one that is already waiting.
					synchronized (ri.event) {
						ri.event.setEvent();
						ri.event.notify();
					}
				}
			}

			// 没找到请求，丢弃
			if (!fFindRequest) {
				// 如果是视频，释放
				if (cmd == 12) {
					DHCFLRequestVideoResponse requestVideoResp = (DHCFLRequestVideoResponse) response;
					int sessionID = requestVideoResp.getSessionId();
					stopURLRequest(sessionID);
				}
			}

			return 0;
		}
	}

	/**
	 * 获取CMS的IP地址
	 * 
	 * @return CMS的地址
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * 存储组织结构树的根结点
	 * 
	 * @param dep
	 *            树的根结点
	 */
	public void setMDepartments(DHCFLGetFileResponse.Department dep) {
		mDepartment = dep;
	}

	/**
	 * 获取组织结构树的根结点
	 * 
	 * @return 保存到对象中的树
	 */
	public DHCFLGetFileResponse.Department getMDepartments() {
		return mDepartment;
	}

	/**
	 * 清除保存的组织机构
	 */
	private void clearMDepartments() {
		mDepartment = null;
	}

	@Override
	public int heartBeat() {
		return httpClient.heartbeat();
	}

	/**
	 * 向所有能看到的设备发出请求
	 * 
	 * @param department
	 *            根结点
	 * @return 0
	 * */
	private int getDepartmentGrant(DHCFLGetFileResponse.Department department) {
		// Depth first: the devices of a department are granted before its child departments are
		// visited.
		Stack<DHCFLGetFileResponse.Device> devices = department.getDevice();
		for (DHCFLGetFileResponse.Device device : devices) {
			getDeviceController(device.getId(), device.getChannelCount());
		}

		Stack<DHCFLGetFileResponse.Department> departments = department.getDepartment();
		for (DHCFLGetFileResponse.Department dep : departments) {
			getDepartmentGrant(dep);
		}
		return 0;
	}

	/**
	 * 向设备发送显示控制指令（GrantRightOperation），得到转发服务器（DMS）的地址和端口。
	 * 
	 * @return 0:success;1002不在规定时间响应;-1与DMS连接失败;其它：CMS错误码
	 */
	private int getDeviceController(String deviceID, int channelCount) {
		Log.d("ctrl", "getDeviceController");
		if (channelCount == 0) { // 当显示这个设备的通道是0时，不用发送grantright命令，也不需要连接DMS
			return 0;
		}

		long sequence = getNextSequence();
		Operation operation = PDUHelper.getGrantRightOperation(ip, port,
				sessionID, sequence, userID, deviceID, channelCount);

		// 如果DMS已经连接，只发送授权请求，不需要等待应答
		if (DHClientManager.getDMSClientSingleInstance().isConnect()) {
			// 发送授权请求
			super.processAction(operation, sequence, false, 0);
			return 0;
		}

		String msg1 = String.format("Get grant start of device id=%1$s",
				deviceID);
		Log.d("ctrl", msg1);
		RequestResponseItem ri = super
				.processAction(operation, sequence, true, 10000);
		if (ri.ret != 0) {
			Log.d("ctrl", "Get grant timeout");
			return 1002;
		}

		int nRet = ((DHCFLResponse) ri.pdu).getStatusCode();
		if (nRet != 200) {
			Log.d("ctrl", "Get grant error");
			return nRet;
		}

		Log.d("ctrl", "Get grant ok");

		DHCFLDeviceGrantResponse grantResponse = (DHCFLDeviceGrantResponse) ri.pdu;

		String msg = String.format("Device ip=%1$s, port=%2$d",
				grantResponse.getDMSIP(), grantResponse.getDMSPort());

		Log.d("ctrl", msg);

		// 尝试与DMS建立连接，如果这里连接不成功，则尝试直接与DVR连接
		List<DHCFLDeviceGrantResponse.DMS_INFO> serverList = grantResponse.getDMSInfo();

		// 如果有两个以上DMS，则优先连接第二个
		if (serverList.size() > 1) {
			// Swaps the first two entries, e.g. [A, B, C] becomes [B, A, C], so B is tried first
			// and A second.
			DHCFLDeviceGrantResponse.DMS_INFO dmsTmp = serverList.get(0);
			serverList.set(0, serverList.get(1));
			serverList.set(1, dmsTmp);
		}

		boolean nIsConnect = false;
		for (DHCFLDeviceGrantResponse.DMS_INFO info : serverList) {
			// Once the shared DMS client is connected, no further server is tried.
			if (DHClientManager.getDMSClientSingleInstance().isConnect()) {
				nIsConnect = true;
				break;
			}

			String ip = info.strIP;
			int port = info.nPort;
			// 连接DMS
			int iRet = DHClientManager.getDMSClientSingleInstance()
					.connectToDMS(ip, port, userID, grantResponse.getToken(),
							10000);
			if (iRet == 0) {
				Log.d("ctrl", "Connect DMS End OK");
				nIsConnect = true;
				break;
			}
		}

		// When no listed server connects, including when the list is empty, the device's own
		// address and port are tried with the same token; only failure of that last try gives -1.
		if (!nIsConnect) {
			String ip = grantResponse.getDeviceIP();
			int port = grantResponse.getDevicePort();
			int iRet = DHClientManager.getDMSClientSingleInstance()
					.connectToDMS(ip, port, userID, grantResponse.getToken(),
							10000);
			if (iRet != 0) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * 获取司乘实时数据
	 * 
	 * @param deviceID
	 *            要获取司乘实时数据的设备ID
	 * @param nType
	 *            1.司机实时数据;2.乘务长实时数据;3.车辆实时数据
	 * @param lstBusInfo
	 *            返回的实时数据列表
	 * @return 0 成功;1101 没有登录用户异常;420 列表为null;1002 请求超时;其它：ServerError
	 */
	public int getBusInfo(String deviceID, int nType, List<Object> lstBusInfo) {
		int nRet = 0;
		if (userID == -1) {
			return 1101;
		}

		// 传进来的列表为null时返回错误
		if (lstBusInfo == null) {
			return 420;
		}

		long sequence = getNextSequence();
		Operation operation = PDUHelper.getRequestBusInfoOperation(ip, port,
				userID, sessionID, sequence, deviceID, nType);

		// This request waits only 5000 ms.
		final int waittime = 5000;
		RequestResponseItem ri = processAction(operation, sequence, true,
				waittime);
		if (ri.ret != 0) {
			return 1002;
		}

		nRet = ((DHCFLResponse) ri.pdu).getStatusCode();
		if (nRet == 200) {
			DHCFLGetBusInfoResponse resp = (DHCFLGetBusInfoResponse) ri.pdu;

			copyBusInfo(lstBusInfo, resp);

			nRet = 0;
		}

		return nRet;
	}

	/**
	 * 按实时数据类型把应答中的数据添加到列表中
	 * 
	 * @param lstBusInfo
	 *            要添加数据的列表
	 * @param resp
	 *            司乘实时数据应答
	 */
	public void copyBusInfo(List<Object> lstBusInfo,
			DHCFLGetBusInfoResponse resp) {
		// Type 1 adds driver items, type 2 trainman items and type 3 car items; any other type
		// adds nothing, and getBusInfo still returns 0.
		switch (resp.getBusInfoType()) {
		case 2:
			List<DHCFLGetBusInfoResponse.TrainmanItem> trainmans = resp.getTrainmanList();
			for (DHCFLGetBusInfoResponse.TrainmanItem item : trainmans) {
				lstBusInfo.add(item);
			}

			break;
		case 3:
			List<DHCFLGetBusInfoResponse.CarItem> caritems = resp.getCarList();
			for (DHCFLGetBusInfoResponse.CarItem item : caritems) {
				lstBusInfo.add(item);
			}
			break;
		case 1:
			List<DHCFLGetBusInfoResponse.DriverItem> drivers = resp.getDriverList();
			for (DHCFLGetBusInfoResponse.DriverItem item : drivers) {
				lstBusInfo.add(item);
			}
			break;
		}
	}

	/**
	 * 请求取消获取组织结构树
	 */
	public void cancelGetOrganization() {
		// Nothing happens if the request is no longer in the list, e.g. after it timed out or was
		// answered.
		synchronized (lstRequestItemsLock) {
			for (RequestResponseItem item : lstRequestItems) {
				if (item.sequence != mSequence) {
					continue;
				}

				synchronized (item.event) {
					// isCancel is set before the notify so the woken getOrganization sees it; the
					// event itself stays unset.
					isCancel = true;
					item.event.notify();
				}
				break;
			}

		}
	}

	public void setGetOrganizationListener(IGetOrganizationListener listener) {
		m_organizationListener = listener;
	}

	@Override
	public int onParseProgress(int nCurDataLen, int nTotalDataLen) {
		// Without a listener, progress is dropped.
		if (m_organizationListener != null) {
			m_organizationListener.onGetOrganizationProgress(nCurDataLen,
					nTotalDataLen);
		}
		return 0;
	}
}
