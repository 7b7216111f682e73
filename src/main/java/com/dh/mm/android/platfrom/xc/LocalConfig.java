/*
 * Shows and saves two entries of the dss_config preferences: a seek bar for the PTZ speed and a
 * text field for the port. The screen also registers with the DMS and CMS clients as their network
 * listener, so when the link drops it shows a dialog that unregisters it and closes the screen
 * with RESULT_CANCELED.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import java.nio.ByteBuffer;

/**
 * 本地设置：the PTZ speed ("ptz", int 1 to 10, default 5) and the port of the photo server
 * ("port2", default "80") in dss_config. OK saves them; Back leaves them as they were.
 */
public class LocalConfig extends Activity implements NetEventListener {
	/**
	 * The seek bar runs from 0 to MAX_PTZ - 1 and the stored speed is the progress plus one, so
	 * progress 4 saves speed 5.
	 */
	private static final int MAX_PTZ = 10;

	private Handler mHandler = new Handler();
	private SharedPreferences mSettings;
	private SeekBar mSeek;
	private TextView mProgress;
	private EditText mPort;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_config);
		// Both clients report to this screen while it is open; the disconnect dialog removes it
		// from both again.
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		mSettings = getSharedPreferences("dss_config", MODE_PRIVATE);

		findViewById(R.id.title_left).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_center)).setText(R.string.config);
		Button save = (Button) findViewById(R.id.title_right);
		save.setText(R.string.ok);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The port is saved as the trimmed text with no check that it is a number.
				mSettings.edit().putInt("ptz", mSeek.getProgress() + 1)
						.putString("port2", mPort.getText().toString().trim()).commit();
				setResult(RESULT_OK);
				finish();
			}
		});

		mProgress = (TextView) findViewById(R.id.progress);
		mSeek = (SeekBar) findViewById(R.id.seek);
		mSeek.setMax(MAX_PTZ - 1);
		mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mProgress.setText(String.valueOf(progress + 1));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The stored value is clamped into 1 to 10 before the minus one, so a stored 15 becomes
		// progress 9 and a stored 0 becomes progress 0.
		mSeek.setProgress(Math.max(1, Math.min(MAX_PTZ, mSettings.getInt("ptz", 5))) - 1);
		// Set directly because setProgress does not call the listener when the progress is
		// unchanged, for example a stored speed of 1 leaves the progress at 0.
		mProgress.setText(String.valueOf(mSeek.getProgress() + 1));
		mPort = (EditText) findViewById(R.id.port_config);
		mPort.setText(mSettings.getString("port2", "80"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK without writing anything; the superclass call then finishes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public int disconnect() {
		// A screen that is already closing shows no dialog.
		if (!this.isFinishing()) {
			// The dialog is built on the UI thread through mHandler.
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(LocalConfig.this).setMessage(R.string.breakout)
							.setTitle(R.string.dahua).setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
									DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
									setResult(RESULT_CANCELED, null);
									finish();
								}
							}).show();
				}
			});
		}
		return 0;
	}

	@Override
	public int reconnect() {
		// The screen reacts only to a dropped link, so reconnect and the device callbacks below do
		// nothing.
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {
	}

	@Override
	public void pictureData(String deviceID, int nChannelNum, ByteBuffer pictureData) {
	}

	@Override
	public void deviceGPS(String deviceID, long nTime, long lnGpsValue) {
	}
}
