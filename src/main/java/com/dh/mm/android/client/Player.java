/*
 * Plays a live video stream that arrives as RTP packets through a MediaSession, feeding each
 * payload into an AVPlaySDK real-time stream drawn on a surface view. play() starts the session on
 * the first working URL, opens and binds the decoder handle, flips the state to playing and
 * registers with DHClientManager. onRTPData passes packets on only while playing, under the same
 * lock that stop() holds while closing the handle. A static four-slot table lets players be stored
 * and fetched by index.
 */
package com.dh.mm.android.client;

import android.util.Log;
import android.view.SurfaceView;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.avplaysdk.render.BasicSurfaceView;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPPacket;
import dh.android.protocol.rtsp.MediaSession;

import java.io.File;
import java.io.FileOutputStream;

/**
  *
* Title: Player.java 
* Description: 通过MediaSession接收RTP码流并播放
 */
public class Player implements IRTPListener, IPlayListener
{
	public enum PlayerState
	{
		playing, stoped;
	}

	/**
	 * Fixed size of the static player table; slots 0 to 3 are usable.
	 */
	private static final int MAX_PLAYER_COUNT = 4;
	private static Player[] gPlayers = new Player[MAX_PLAYER_COUNT];

	/**
	 * An index of 4 or more is refused with false and nothing is stored; a valid index overwrites
	 * whatever player was in that slot.
	 */
	public static boolean setPlayer(Player player, int idx)
	{
		if (idx >= MAX_PLAYER_COUNT)
		{
			return false;
		}

		gPlayers[idx] = player;

		return true;
	}

	/**
	 * Returns null both for an index of 4 or more and for a slot never filled.
	 */
	static public Player getPlayer(int idx)
	{
		if (idx >= MAX_PLAYER_COUNT)
		{
			return null;
		}

		return gPlayers[idx];
	}

	private String mUrl;
	private PlayerState mPlayerState;
	/**
	 * Zero-length array used only as a monitor; it guards mPlayerState and the handle so packet
	 * delivery and stop() never overlap.
	 */
	private byte[] mPlayerStateLock;
	private IPlayHandle m_hPlayHandle = null;
	private SurfaceView mBasicGLSurfaceView = null;
	private MediaSession mMediaSession;
	/**
	 * Chooses which surface class the view is cast to in play(); a view of the other class fails
	 * there with ClassCastException.
	 */
	private boolean mHighVersion = false;
	private int mURLSessionID;
	/**
	 * Echoed back to mPlayerListener so the receiver can tell which player changed state.
	 */
	private int mFlg = 0;
	private PlayerListener mPlayerListener;
	public Player(String url, SurfaceView basicGLSurfaceView, int nURLSessionID, boolean highVersion)
	{
		mUrl = url;
		mBasicGLSurfaceView = basicGLSurfaceView;
		mHighVersion = highVersion;
		// The session is given this object as its RTP listener, so received packets come back
		// through onRTPData.
		mMediaSession = new MediaSession(this);
		mPlayerStateLock = new byte[0];
		synchronized (mPlayerStateLock)
		{
			mPlayerState = PlayerState.stoped;
		}
		mURLSessionID = nURLSessionID;
	}

	public void setPalyerListener(int flg, PlayerListener playerListener)
	{
		this.mPlayerListener = playerListener;
		mFlg = flg;
	}

	public int play()
	{
		int nRet = 0;

		String strApend = mUrl.split("\\?")[1];
		String[] strURLs = mUrl.split("\\|");
		for(int i=0; i<strURLs.length; i++)
		{
			if(!strURLs[i].contains("?"))
			{
				strURLs[i] += "?";
				strURLs[i] += strApend;
			}
			// URLs are tried in order and the first one for which Play returns 0 is kept; -2 means
			// every URL failed.
			nRet = mMediaSession.Play(strURLs[i]);
			if(nRet==0)
				break;
		}
		if (nRet != 0)
		{
			return -2;
		}

		if (mBasicGLSurfaceView != null)
		{
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_REAL_TIME, false, null);
			if (m_hPlayHandle == null)
			{
				return -3;
			}
			boolean bRetValue = false;
            if( mHighVersion )
            {
			    bRetValue = AVPlaySDK.play(m_hPlayHandle, (BasicGLSurfaceView) mBasicGLSurfaceView, this);
            }
            else
            {
            	bRetValue = AVPlaySDK.play(m_hPlayHandle, (BasicSurfaceView) mBasicGLSurfaceView, this);
            }
			// A handle that opened but could not bind to the view is closed so play() leaves no
			// open stream behind when it returns -3.
			if (!bRetValue)
			{
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				return -3;
			}

			// Playing is set only after the handle is bound, so packets arriving earlier are
			// dropped in onRTPData.
			synchronized (mPlayerStateLock)
			{
				mPlayerState = PlayerState.playing;
			}
			
			DHClientManager.instance().addPlayer(this);
			return 0;
		}
		else
		{
			return -3;
		}
	}

	public int stop()
	{
		Log.d("close", "start");
		// The URL request is ended on the CMS client by its session ID before the RTP session is
		// stopped.
		DHClientManager.getCMSClientSingleInstance().stopURLRequest(mURLSessionID);

		int nRet = mMediaSession.Stop();
		// Stopping and closing the handle under the lock means a concurrent onRTPData either
		// finishes first or sees the stopped state.
		synchronized (mPlayerStateLock)
		{
			AVPlaySDK.stop(m_hPlayHandle);
			AVPlaySDK.closeStream(m_hPlayHandle);
			m_hPlayHandle = null;
			mPlayerState = PlayerState.stoped;
		}
		DHClientManager.instance().removePlayer(this);
		return nRet;
	}

	/**
	 * Audio can be toggled only between a successful play() and stop(); without a handle both
	 * sound methods return false.
	 */
	public boolean playSound()
	{
		if (m_hPlayHandle != null)
		{
			return AVPlaySDK.openAudio(m_hPlayHandle);
		}

		return false;
	}

	public boolean stopSound()
	{
		if (m_hPlayHandle != null)
		{
			return AVPlaySDK.closeAudio(m_hPlayHandle);
		}

		return false;
	}

	/**
	 * mMediaSession is set in the constructor, so the zero branch is reached only if it is later
	 * cleared.
	 */
	public int heartBeat()
	{
		return mMediaSession == null ? 0 : mMediaSession.heartbeat();
	}

	File file;
	FileOutputStream fs;
	@Override
	public int onRTPData(RTPPacket.Payload payload)
	{
		// Payloads are handed to the decoder only while playing; otherwise they are discarded and
		// 0 is still returned.
		synchronized (mPlayerStateLock)
		{
			if ((mPlayerState == PlayerState.playing))
			{
				AVPlaySDK.inputData(m_hPlayHandle, payload.packet, payload.offset, payload.len);
			}
		}

		return 0;
	}

	@Override
	public int onDisconnect()
	{
		if (mPlayerListener != null)
		{
			// A lost connection is reported as stopped with code 2, the network-loss reason
			// PlayerListener documents.
			mPlayerListener.playStateChange(mFlg, PlayerState.stoped, 2);
		}
		return 0;
	}

	/**
	 * The remaining session and decoder callbacks do nothing and return 0.
	 */
	@Override
	public int onReconnect()
	{
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle arg0, int arg1, int arg2, int arg3)
	{
		return 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle arg0, int arg1, int arg2)
	{
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle arg0)
	{
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle arg0)
	{
		return 0;
	}
}
