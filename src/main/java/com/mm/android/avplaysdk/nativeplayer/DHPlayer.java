/*
 * Declares the JNI entry points of the SimplePlayer native library, which is loaded once when the
 * class is initialized, along with the constants passed to or returned by them. Players, index
 * builders, engines and windows are native handles carried as long values, and each call takes the
 * handle it acts on.
 */
package com.mm.android.avplaysdk.nativeplayer;

import com.mm.android.avplaysdk.indexer.IIndexListener;
import com.mm.android.avplaysdk.render.IRenderListener;

public class DHPlayer {
	// Parse modes for createPlayer.
	public static final int PARSE_MODE_STREAM = 0;
    public static final int PARSE_MODE_FILE = 1;    
    
    // Types of function of createIndexBuilder.
    public static final int INDEX_TYPE_PLAYBACK = 0;
    public static final int INDEX_TYPE_PLAYFILE = 1;    
    
    // Return values: error codes
    public static final int INIT_ERR_OK        = 0;
	public static final int INIT_ERR_DECODER   = -1;
	public static final int INIT_ERR_PLAYBACK  = -2;
    
	public static final int SEND_DATA_NO_ERROR = 0; // sendData OK
	public static final int SEND_DATA_NO_MORE_DATA = 1; // no more data to read, ignore left data	
	public static final int SEND_DATA_LIST_FULL = 2; // data list is full, wait for next call
    
	static {
		// If the library cannot be found, loading throws UnsatisfiedLinkError and the class cannot
		// be used.
		System.loadLibrary("SimplePlayer");
	}	
	
	// Initialization
	public static native int startup(String strPlayerPath);
	public static native boolean cleanup();
	
	// Player control
	public static native long createPlayer(int nType, int nParseMode, boolean bPlayAudio);
	public static native boolean play(long nHandle, long nWindow);
	public static native boolean stop(long nHandle);
	public static native boolean destroyPlayer(long nHandle);
	public static native int inputData(long nHandle, byte[] data, int nOffset, int nSize);
	public static native void surfaceCreated(long nWindow);
	public static native void surfaceChanged(long nWindow, int nWidth, int nHeight);
	
	// Index 
	public static native long createIndexBuilder(int nType, String strFilePath);
	public static native boolean getFileInfo(long nIndex, String strFilePath, int[] pnData);
	/**
	 * FileDataSource treats false as the builder not taking the data yet, and offers the same
	 * bytes again.
	 */
	public static native boolean inputStream(long nIndex, byte[] data, int nOffset, int nSize);
	public static native boolean destroyIndexBuilder(long nBuilder);
	
	// Render control
	public static native int resetPlayer(long nHandle);
	
	// Audio control
	public static native boolean playSound(long nHandle);
	public static native boolean stopSound(long nHandle);
	
	// PlayBackByTime
	public static native long createEngine(long nWindow);
	public static native boolean destroyEngine(long nHandle);
	
	// For PlayBackByTime
	public static native boolean renderOneFrame(long nHandle, boolean bDecodeFrame);
	public static native int decodeOneVideoFrame(long nHandle, byte[] pDecodedData, int[] pnParam, boolean bGetYData);
	public static native boolean setRenderListener(long nHandle, IRenderListener listener);
	/**
	 * Returns one of the SEND_DATA codes above. FileDataSource passes zero size and stamp, and
	 * counts only SEND_DATA_NO_ERROR as a picture sent.
	 */
	public static native int sendData(long nHandle, long nData, long nSize, long nStamp);
	public static native boolean clearPlayList(long nHandle);
	public static native int getFrameListSize(long nHandle);
	/**
	 * FileDataSource calls this with the playback indexer on every seek and stop, together with
	 * clearing its own time list.
	 */
	public static native boolean clearIndexList(long nHandle);	
	/**
	 * PlayFileIndex registers itself here, and the library then hands each new index entry to
	 * onAddOneIndex.
	 */
	public static native boolean setIndexListener(long nIndex, IIndexListener listener);	
}
