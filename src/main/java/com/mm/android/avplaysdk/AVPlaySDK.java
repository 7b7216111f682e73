/*
 * Wraps the audio/video players behind static calls, most of which check their arguments and
 * forward to an AVPlayer. A handle comes from openStream, which builds a real-time or playback
 * player by mode, or from openFile, which builds a file player; each must open before it is
 * returned. Play, pause, seeking, snapshots and audio calls then cast the handle back and
 * delegate. Failures found here are recorded in AVErrorCenter for getLastError, while the call
 * itself returns false, null or -1. Voice intercom recording runs through the VoiceIntercom
 * singleton, apart from any handle.
 */
package com.mm.android.avplaysdk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.audiorecord.VoiceIntercom;

/**
 * 音视频播放库
 */
public class AVPlaySDK {
	
	public final static int AVPLAY_OK                        = 0;   // 执行成功
	public final static int AVPLAY_ERROR                     = -1;  // 执行错误
	public final static int AVPLAY_SYSTEM_ERROR            = -2;  // 系统调用错误
	public final static int AVPLAY_INVALID_HANDLE            = -3;  // 无效的声音、视频播放句柄
	public final static int AVPLAY_ILLEGAL_PARAM             = -4;  // 非法参数
	public final static int AVPLAY_RESOLUTION_UNSUPPORT      = -5;  // 视频分辨率不支持
	public final static int AVPLAY_STREAM_UNSUPPORT          = -6;  // 不支持的流
	public final static int AVPLAY_FILE_ERROR                = -7;  // 文件错误
	public final static int AVPLAY_NO_SDCARD                 = -8;  // 没有SD卡
	public final static int AVPLAY_SNAP_FAILED               = -9;  // 抓图失败
	public final static int AVPLAY_DECODER_INIT_FAILED       = -10; // 解码器初始化失败
	public final static int AVPLAY_PLAYBACK_INIT_FAILED      = -11; // 播放回放文件失败
	
	public final static int AV_STREAM_MODE_REAL_TIME         = 0; // 打开实时流模式
	public final static int AV_STREAM_MODE_PLAY_BACK         = 1; // 打开回放流模式
	
	private static final String m_strSDKVersion = "1.00.0"; 
	
	/**
	 * Delay handed to open by openFile, which has no delay parameter of its own.
	 */
	private final static int MAX_DELAY_TIME                  = 500;

	/**
	 * 初始化SDK
	 * @param strAppPath 应用程序所在路径
	 */
	public static final boolean startup(String strAppPath) {
		// The init result is recorded even on success, so getLastError reads AVPLAY_OK right after
		// a good startup.
		int nInitRetValue = AVPlayer.startup(strAppPath);
		AVErrorCenter.put(nInitRetValue);
		return (nInitRetValue == AVPLAY_OK);
	}
	
	/**
	 * 清理SDK
	 */
	public static final boolean cleanup() {
		return AVPlayer.cleanup();
	}
	
	/**
	 * 获取当前SDK版本号
	 */
	public static final String getSDKVersion() {
		return m_strSDKVersion; 
	}
	
	/**
	 * 获取最近一次的错误码
	 */
	public static final int getLastError() {		
		// Among the methods here, only startup records AVPLAY_OK; the others record a code only
		// for failures they detect themselves.
		return AVErrorCenter.get(); 
	}
	
	/**
	 * 打开音视频流
	 * @param fileHead 文件头
	 * @param nDelayTime 播放延迟时间
	 * @param nType AV_STREAM_MODE_REAL_TIME实时流（根据通道号）；AV_STREAM_MODE_PLAY_BACK回放流
	 * @param bPureAudio 音频API打开音频流时不会渲染视频数据
	 * @param inputDataListener 回放流数据回调，回放流模式下不能为空
	 */
	public static final IPlayHandle openStream(AV_FILE_HEADER fileHead
				                              ,int nDelayTime
				                              ,int nType
				                              ,boolean bPureAudio
				                              ,IInputDataListener inputDataListener) {
		
		AVPlayer avPlayer = null;
		// Playback mode needs the listener to supply data, so it is checked before any player is
		// built; real-time mode accepts a null listener.
		if (AV_STREAM_MODE_PLAY_BACK == nType && null == inputDataListener) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
		}
		else {
			avPlayer = getAVPlayer(fileHead, nType, inputDataListener);
			// getAVPlayer returns null for any nType other than the two modes (for example 2), and
			// that is reported as AVPLAY_SYSTEM_ERROR rather than as an illegal parameter.
			if (null == avPlayer) {
				AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
			}
			else {
				// A player that fails to open is dropped and null is returned, so this method
				// never hands out a handle that did not open.
				if (!avPlayer.open(nDelayTime, bPureAudio)) {
				    AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
				    avPlayer = null;
				}
			}
		}
		return avPlayer;
	}
	
	/**
	 * 关闭音视频流
	 * @param hPlayHandle
	 */
	public static final void closeStream(IPlayHandle hPlayHandle) {	    
		if (null != hPlayHandle) {
			// Handles are the AVPlayer objects returned by openStream or openFile; a handle of any
			// other class makes this cast throw ClassCastException. Every per-handle method below
			// uses the same cast.
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
		    avPlayer.close();
		}
	}
	
	/**
	 * 播放视频流
	 * @param hPlayHandle 音视频流句柄
	 * @param playView 渲染视频的View
	 * @param playListener 播放相关事件通知
	 */
	public static final boolean play(IPlayHandle hPlayHandle, IPlayView playView, IPlayListener playListener) {		
		boolean bRet = false;		
		if (null == hPlayHandle) {			
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer= (AVPlayer) hPlayHandle;
			bRet = avPlayer.play(playView, playListener);			
		}		
		return bRet;		
	}
	
	/**
	 * 停止播放视频流
	 * @param hPlayHandle 音视频流句柄
	 */
	public static final boolean stop(IPlayHandle hPlayHandle) {		
		boolean bRet = false;		
		if (null == hPlayHandle) {			
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.stop();
		}		
		return bRet;		
	}
	
	/**
	 * 向音视频解析器中输入流数据进行解析
	 * @param hPlayHandle 播放句柄
	 * @param streamData 音视频数据包
	 * @param nOffset 偏移量
	 * @param nDataLen 数据长度
	 */
    public static final boolean inputData(IPlayHandle hPlayHandle, byte[] streamData, int nOffset, int nDataLen) {
    	boolean bRet = false;
        // Only a length of exactly zero is rejected here; the offset and any other length go to
        // the player unchecked.
        if ( null == hPlayHandle || null == streamData || nDataLen == 0) { 
        	AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
        }
        else {        	
        	AVPlayer avPlayer = (AVPlayer) hPlayHandle;        	
        	bRet = avPlayer.inputData(streamData, nOffset, nDataLen);
        }
		return bRet;
    }
	
	/**
	 * 打开音视频文件
	 * @param strFileName 文件名
	 */
	public static final IPlayHandle openFile(String strFileName, boolean bPureAudio) {		
		AVPlayer avPlayer = null;		
		if ( null == strFileName) { 
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
		}
		else {			
			// File playback always uses AVFilePlayer with MAX_DELAY_TIME. If open fails,
			// AVPLAY_SYSTEM_ERROR is recorded and null is returned.
			avPlayer = new AVFilePlayer(strFileName);			
			if (!avPlayer.open(MAX_DELAY_TIME, bPureAudio)) {
				AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
				avPlayer = null;
			}			
		}		
		return avPlayer;
	}	
	
	/**
	 * 关闭音视频文件
	 * @param hPlayHandle 音视频流句柄
	 */
	public static final void closeFile(IPlayHandle hPlayHandle) {	    
		if (null != hPlayHandle) {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
		    avPlayer.close();
		}
	}
	
	/**
	 * 设置播放位置
	 * @param hPlayHandle 音视频流句柄
	 * @param nPlayTime 播放时间
	 */
	public static final boolean setPlayPos(IPlayHandle hPlayHandle, int nPlayTime) {		
		boolean bRet = false;		
		// Zero is a valid position; only negative times are rejected.
		if (null == hPlayHandle || nPlayTime < 0) {			
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.setPlayPos(nPlayTime);			
		}		
		return bRet;		
	} 
	
	/**
	 * 暂停/恢复播放
	 * @param hPlayHandle 音视频流句柄
	 * @param bPause ture为暂停播放 false为恢复播放
	 */
	public static final boolean pause(IPlayHandle hPlayHandle, boolean bPause) {		
		boolean bRet = false;		
		if (null == hPlayHandle) {			
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.pause(bPause);
		}		
		return bRet;		
	}
	
	/**
	 * 设置播放速度
	 * @param hPlayHandle 音视频流句柄
	 * @param nMultiSpeed 速度值 -1、0或1
	 */
	public static final boolean setPlaySpeed(IPlayHandle hPlayHandle, int nMultiSpeed) {
		boolean bRet = false;		
		// && binds tighter than ||, so this rejects a null handle or any speed outside -1, 0 and
		// 1. For example, 2 is rejected and 0 passes.
		if (null == hPlayHandle || -1 != nMultiSpeed && 0 != nMultiSpeed && 1 != nMultiSpeed) {			
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.setPlaySpeed(nMultiSpeed);			
		}		
		return bRet;		
	}

	/**
	 * 抓图
	 * @param hPlayHandle 音视频流句柄
	 * @param strFileName 文件位置
	 * @param nQuality 图片质量
	 */
	public static final boolean snapPicture(IPlayHandle hPlayHandle, String strFileName, int nQuality) {		
		boolean bRet = false;		
		// Quality 0 is accepted, and no upper bound is checked here.
		if ((null == hPlayHandle) || (null == strFileName)|| (nQuality < 0)) {				
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.snapPicture(strFileName, nQuality);
		}		
		return bRet;		
	} 

	/**
	 * 打开音频播放服务
	 * @param hPlayHandle 音视频流句柄
	 */
	public static final boolean openAudio(IPlayHandle hPlayHandle) {	
		boolean bRet = false;		
		if (null == hPlayHandle) {			
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;		
			bRet = avPlayer.openAudio();			
		}		
		return bRet;		
	}
	
	/**
	 * 关闭音频播放服务
	 * @param hPlayHandle 音视频流句柄
	 */
	public static final boolean closeAudio(IPlayHandle hPlayHandle) {	
		boolean bRet = false;		
		if (null == hPlayHandle) {			
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.closeAudio();			
		}		
		return bRet;		
	}
	
	/**
	 * 获取音频音量
	 * @param hPlayHandle 音视频流句柄
	 */
	public static final short getAudioVolume(IPlayHandle hPlayHandle) {				
		// -1 is returned for a null handle without asking any player.
		short ret = -1;
		if (null == hPlayHandle) {			
		    AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			ret = avPlayer.getAudioVolume();			
		}		
		return ret;		
	}
	
	/**
	 * 设置音频音量
	 * @param hPlayHandle 音视频流句柄
	 * @param nVolume 音量
	 */
	public static final  boolean setAudioVolume(IPlayHandle hPlayHandle, short nVolume) {					
		boolean bRet = false;		
		if (null == hPlayHandle) {			
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
		}
		else {
			AVPlayer avPlayer = (AVPlayer) hPlayHandle;
			bRet = avPlayer.setAudioVolume(nVolume);	
		}		
		return bRet;		
	}

	/**
	 * 是否渲染图像
	 * @param hPlayHandle 音视频流句柄
	 * @param bRender true渲染 false不渲染
	 */
	public static final void enableRender(IPlayHandle hPlayHandle, boolean bRender) {			
	    // A null handle is ignored without recording an error, as in closeStream and closeFile.
	    if (null != hPlayHandle) {
	    	AVPlayer avPlayer = (AVPlayer) hPlayHandle;
	    	avPlayer.enableRender(bRender);
	    }		
		return;		
	}
	
	/**
	 * 打开对讲
	 * @param voiceIntercomListner 对讲监听，不能为空
	 * @param eSamplePerSec 采样率
	 * @param eBitPerSample 采样位数
	 * @param eChannel 声道
	 * @param eAudioEncType 音频编码类型
	 */
	public static final boolean openAudioRecord(IVoiceIntercomListener voiceIntercomListner,
											    SAMPLE_PERSEC eSamplePerSec,
											    BIT_PERSAMPLE eBitPerSample,
											    CHANNEL eChannel,
											    AUDIO_ENC_TYPE eAudioEncType) {
		boolean bRet = false;		
		// Only the listener is checked. The four format choices go to the VoiceIntercom singleton
		// as given, and no play handle is involved.
		if (null == voiceIntercomListner) {			
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
		}
		else {
			bRet = VoiceIntercom.instance().start(voiceIntercomListner,
					                              eSamplePerSec, 
					                              eBitPerSample, 
					                              eChannel, 
					                              eAudioEncType);
		}		
		return bRet;
	}
	
	public static final boolean closeAudioRecord() {
		// Stops the VoiceIntercom singleton with no state check here.
		return VoiceIntercom.instance().stop();
	}
	
	private static final AVPlayer getAVPlayer(AV_FILE_HEADER fileHead, 
			                                  int nType, 
			                                  IInputDataListener inputDataListener) {
		AVPlayer avPlayer = null;
		// The file header goes to both constructors unchanged; only the playback player receives
		// the listener.
		switch (nType) {
		    case AV_STREAM_MODE_REAL_TIME: 
		    	avPlayer = new AVRealTimePlayer(fileHead);
			    break;
		    case AV_STREAM_MODE_PLAY_BACK:
		    	avPlayer = new AVPlayBackPlayer(fileHead, inputDataListener);
		    	break;
		    default:
			    break;
	    }		
		return avPlayer;
	}

	/**
	 * Non-static inner class, so it can only be created through an AVPlaySDK instance, e.g. new
	 * AVPlaySDK().new AV_FILE_HEADER().
	 */
	public class AV_FILE_HEADER {
		public byte[] fileHeadBuf = null;
		public int nOffset        = 0;
		public int nHeadLen       = 0;
	}

	/**
	 * Audio format choices for openAudioRecord, passed through to VoiceIntercom.start.
	 */
	public enum SAMPLE_PERSEC {
		
		SAMPLE_PERSEC_8000,
		SAMPLE_PERSEC_16000,
	}
	
	public enum BIT_PERSAMPLE {
		BIT_PERSAMPLE_8,
		BIT_PERSAMPLE_16,
	}
	
	public enum CHANNEL {
		CHANNEL_MONO,
	}
	
	public enum AUDIO_ENC_TYPE {
		AET_PCM8,
		AET_PCM16,
		AET_G711A,
		AET_G711U,
	}
}
