/*
 * Keeps process-wide state for the client layer: lazily created single instances of the manager,
 * the CMS client and the DMS client, plus startup and cleanup of the native player libraries. The
 * manager instance runs a background thread that sends heartbeats to each registered client and
 * player every 2 seconds. CMSClient registers itself on login and removes itself on logout.
 */
package com.dh.mm.android.client;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.tplayer.TPObject;

import java.util.LinkedList;
import java.util.List;

public class DHClientManager implements Runnable {
	private static DHClientManager _clientManager = null;
	private static CMSClient _CMSClient = null;
	private static DMSClient _DMSClient = null;

	private List<Client> lstAllClients;
	private List<Player> lstAllPlayer;

	/**
	 * Creating the manager also starts its heartbeat thread, so the first call here begins the
	 * heartbeats.
	 */
	public static synchronized DHClientManager instance() {
		if (_clientManager == null)
			_clientManager = new DHClientManager();
		return _clientManager;
	}
	
	/**
	 * 获取CMS类，所有CMS的信息都存储在这里
	 * @return CMS类
	 */
	public static CMSClient getCMSClientSingleInstance() {
		if (_CMSClient == null) {
			_CMSClient = new CMSClient();
		}
		return _CMSClient;
	}

	/**
	 * 获取DMS服务器类
	 * @return DMS服务器类
	 */
	public static DMSClient getDMSClientSingleInstance() {
		if (_DMSClient == null) {
			_DMSClient = new DMSClient();
		}
		return _DMSClient;
	}

	/**
	 * Returns -1 on a decoder startup failure, otherwise the result of TPObject.startup(1).
	 */
	public static int init(String path) {
		// 启动AVPLAYSDK
		boolean bRet = AVPlaySDK.startup(path);

		// Only a decoder init failure aborts. Other startup failures still go on to start TPLAYER.
		if ((!bRet) && (AVPlaySDK.getLastError() == AVPlaySDK.AVPLAY_DECODER_INIT_FAILED)) {
			return -1;
		}
		
		// 启动TPLAYER
		return TPObject.startup(1);
	}

	/**
	 * Cleanup runs DHPlayer first, then TPLAYER, and 0 is returned whatever they do.
	 */
	public static int clean() {
		// 清理DHPlayer
		DHPlayer.cleanup();

		// 清理TPLAYER
		TPObject.cleanup();

		return 0;
	}

	/**
	 * Returns a separate CMSClient, not the shared one; it joins the heartbeat loop only once it
	 * logs in.
	 */
	public static CMSClient createNewDevice() {
		return new CMSClient();
	}

	public DHClientManager() {
		lstAllClients = new LinkedList<Client>();
		lstAllPlayer = new LinkedList<Player>();

		// 启动心跳线程
		Thread t = new Thread(this);
		// The thread loops forever and nothing here stops it.
		t.start();
	}

	public void addPlayer(Player player) {
		synchronized (lstAllPlayer) {
			if (!lstAllPlayer.contains(player))
				lstAllPlayer.add(player);
		}
	}

	public void removePlayer(Player player) {
		synchronized (lstAllPlayer) {
			if (lstAllPlayer.contains(player)) {
				lstAllPlayer.remove(player);
			}
		}
	}

	public void addClient(Client client) {
		synchronized (lstAllClients) {
			// Duplicates are ignored, so a client that logs in twice still gets one heartbeat per
			// round.
			if (!lstAllClients.contains(client))
				lstAllClients.add(client);
		}
	}

	public void removeClient(Client client) {
		synchronized (lstAllClients) {
			if (lstAllClients.contains(client)) {
				lstAllClients.remove(client);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				// A 2000 ms pause per round; an interrupt is printed and the round still runs.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Thread.yield();

			// Each list is locked while its items are called, so add and remove calls wait until
			// that loop finishes.
			synchronized (lstAllClients) {
				for (Client client : lstAllClients) {
					client.heartBeat();
				}
			}

			synchronized (lstAllPlayer) {
				for (Player player : lstAllPlayer) {
					player.heartBeat();
				}
			}
		}
	}
}
