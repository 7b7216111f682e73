/*
 * Opens the favourites tree, adds a click handler, and turns a click on a channel row into a live
 * stream in the preview window. The stream URL is fetched and the player started on a worker
 * thread, and the result goes back to the UI thread through mHandler, which either shows an error
 * dialog or finishes with the channel's ids. Clicks on any other row go to the tree's own handler.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.client.CMSClient;
import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.Player;

/**
 * 通道列表：the device tree of the favourites screen, where picking a channel opens it in the
 * preview window that PreviewInstance holds. The new playing Player is left in PreviewInstance
 * and the result carries "deciveId", "channelId" and "num" (1-based); result 1 means the tree
 * is missing or the link dropped.
 */
public class ListTree extends FavoriteTree {
	private Handler mHandler = new Handler();
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The favourites tree marks saved channels, so their table must exist before it reads it.
		SQLiteDatabase db = openOrCreateDatabase("favorite.db", MODE_PRIVATE, null);
		db.execSQL(FavoriteList.sql);
		db.close();
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_center)).setText(R.string.channelList);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		ListView treeList = (ListView) findViewById(R.id.listTree);
		// The tree's own listener is kept so that clicks on rows that are not channels still open
		// and close branches.
		final OnItemClickListener expandListener = treeList.getOnItemClickListener();
		treeList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListElement l = deportmentsList.get(position);
				// A row with a parent and no children is a channel: its parent is the device id
				// and num is the channel number passed to getVideoURL.
				if (!l.isMhasChild() && l.isMhasParent()) {
					openChannel(l.getParent(), l.getId(), Integer.parseInt(l.getNum()));
				} else {
					expandListener.onItemClick(parent, view, position, id);
				}
			}
		});
	}

	private void openChannel(final String deviceId, final String channelId, final int num) {
		// The dialog cannot be cancelled, so the screen waits until the worker thread posts its
		// result and dismisses it.
		mProgress = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.opening), true, false);
		final boolean highVersion = getIntent().getBooleanExtra("highVersion", true);
		new Thread() {
			public void run() {
				CMSClient cms = DHClientManager.getCMSClientSingleInstance();
				StringBuffer url = new StringBuffer();
				int[] sessionID = new int[1];
				// The URL and session id come back through the StringBuffer and sessionID[0]; a
				// non-zero result is an error code that urlMessage turns into a message.
				int nRet = cms.getVideoURL(deviceId, num, (byte) 0, 0, url, sessionID);
				int nMessage = 0;
				if (nRet != 0) {
					nMessage = urlMessage(nRet);
				} else {
					PreviewInstance preview = PreviewInstance.getInstance();
					// The preview shows one channel at a time, so the player already there is
					// silenced and stopped before the new one is created on the same preview.
					Player old = preview.getTempPlayer();
					if (old != null) {
						old.stopSound();
						old.stop();
					}
					Player player = cms.createPlayer(url.toString(), preview.getTempPreview(), sessionID[0], highVersion);
					// A player that fails to start is stopped and not stored, and the user is
					// shown the generic failure message.
					if (player.play() != 0) {
						player.stop();
						nMessage = R.string.openChannelFailed;
					} else {
						preview.setTempPlayer(player);
					}
				}
				// The inner Runnable needs a final copy of the message id; 0 means success.
				final int message = nMessage;
				mHandler.post(new Runnable() {
					public void run() {
						mProgress.dismiss();
						// On an error the dialog is shown and the screen stays open, so the user
						// can pick another channel.
						if (message != 0) {
							new AlertDialog.Builder(ListTree.this).setMessage(message)
									.setPositiveButton(R.string.confirm, null).show();
							return;
						}
						Intent data = new Intent();
						data.putExtra("deciveId", deviceId);
						data.putExtra("channelId", channelId);
						data.putExtra("num", num);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}.start();
	}

	/**
	 * Maps the known getVideoURL error codes to their messages; any other code, e.g. 999, falls
	 * back to the generic open-failure text.
	 */
	private static int urlMessage(int nRet) {
		switch (nRet) {
		case 1101:
			return R.string.url_LOGIC_USER_NOT_LOGIN;
		case 1002:
			return R.string.url_NET_WAIT_TIMEOUT;
		case 400:
			return R.string.url_INVALID_CAMERA_ID;
		case 531:
			return R.string.url_NO_DEVICE;
		case 427:
			return R.string.url_SESSION_EXIST;
		default:
			return R.string.openChannelFailed;
		}
	}
}
