/*
 * Plays PCM audio through an Android AudioTrack in streaming mode. inputData gathers incoming
 * bytes in m_smoothBuf and, once at least 4096 bytes are held, queues them as one chunk in
 * m_lstAudioData. A worker thread started by playSound takes the queued chunks and writes them to
 * the track. The queue is shared by both threads and guarded by locking the list itself, and
 * stopSound joins the worker before stopping and releasing the track.
 */
package com.mm.android.avplaysdk.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioRender implements Runnable{
	private static final int MAX_SMOOTH_AUDIO_LEN = 1024 * 4;
	private static final int MAX_SMOOTH_BUF_LEN = 1024 * 5;
	
    private Thread m_audioPlayThread;
    private volatile boolean m_bStop = false;
    private byte[] m_smoothBuf = new byte[MAX_SMOOTH_BUF_LEN];
    private int m_nCurAudioLen = 0;
    private int m_nBufSize = 0;
    
    private AudioTrack m_audioTrack = null;
    private List<byte[]> m_lstAudioData = new ArrayList<byte[]>();
    
    public void clearBuffer() {
    	synchronized(m_lstAudioData) {
    		m_lstAudioData.clear();
    	}
    }
	
    public boolean playSound(int nChannels, int nBitsPerSample, int nSamplesPerSecond) {
        int nChannelConfig;
        if (nChannels == 1) {
        	nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        } else if (nChannels == 2) {
        	nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else {
        	return false;
        }
        
        int nAudioFormat;
        if (nBitsPerSample == 8) {
        	nAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
        } else if (nBitsPerSample == 16) {
        	nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
        	return false;
        }
        
        // Four times the platform minimum buffer for this rate, channel layout and sample size.
        m_nBufSize = AudioTrack.getMinBufferSize(nSamplesPerSecond, nChannelConfig, nAudioFormat)*4;
        
        m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				nSamplesPerSecond, nChannelConfig, nAudioFormat,
				m_nBufSize, 
				AudioTrack.MODE_STREAM);
		
        try {
			m_audioTrack.play();
			
			m_bStop = false;
        	m_lstAudioData.clear();
        	m_nCurAudioLen = 0;
        	
			// playSound needs a stopSound before it is called again, because a Thread can be
			// started only once; start on the same object throws, and that exception makes this
			// return false.
			if (m_audioPlayThread == null) {
				m_audioPlayThread = new Thread(this);
			}
			m_audioPlayThread.start();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
    }
	
	public boolean stopSound() {
		if (m_audioTrack == null) {
			return false;
		}
		
		if (m_audioPlayThread != null) {
			try {
				// The flag is set before join so that the worker leaves its loops, and the track
				// is stopped and released only after the worker has ended.
				m_bStop = true;
				m_audioPlayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_audioPlayThread = null;
		
		try{
			m_audioTrack.stop();
			m_audioTrack.release();
			m_audioTrack = null;
			m_lstAudioData.clear();
			m_nCurAudioLen = 0;
		} catch(Exception e) {
			e.printStackTrace();
			m_audioTrack = null;
			m_lstAudioData.clear();
			return false;
		}			
		
		return true;
	}
	
	/**
	 * Returns -1 before playSound or after stopSound, else 0. For example, with 4000 bytes held,
	 * adding 2000 exceeds the 5120-byte buffer, so it grows to 6000; since 6000 reaches 4096, all
	 * 6000 bytes are queued as one chunk and the count resets.
	 */
	public int inputData(byte[] audioData, int nOffset, int nDataLen) {
		if (m_audioTrack == null) {
			return -1; 
		}
		
		// Prevent frequent calls to the audio access interface
		if (m_nCurAudioLen + nDataLen > m_smoothBuf.length) {
			m_smoothBuf = Arrays.copyOf(m_smoothBuf, m_nCurAudioLen + nDataLen);
		}
		System.arraycopy(audioData, nOffset, m_smoothBuf, m_nCurAudioLen, nDataLen);
		m_nCurAudioLen += nDataLen;
		if(m_nCurAudioLen < MAX_SMOOTH_AUDIO_LEN) {
			return 0; // Data no enough
		}
		
		byte[] byAudioData = new byte[m_nCurAudioLen];
		System.arraycopy(m_smoothBuf, 0, byAudioData, 0, m_nCurAudioLen);
		
		synchronized(m_lstAudioData) {
			// Drop queued audio data when it piles up
			if (m_lstAudioData.size() > 5) {
				m_lstAudioData.clear();
			}
			m_lstAudioData.add(byAudioData);
			m_nCurAudioLen = 0;
		}
		
		return 0;
	}
	
	public short getVolume() {
		return 0;
	}
	
	public boolean setVolume(short nVolume) {
		return true;
	}
	
	@Override
	public void run() {
        List<byte[]> audioList = new ArrayList<byte[]>();
        boolean bNoData = false;
        while (true) {
        	if (m_bStop) {
        		break;
        	}
        	        	
        	// Moves every queued chunk to a local list and empties the queue under the lock, so
        	// the blocking writes run without holding it and inputData is not held up.
        	synchronized(m_lstAudioData) {
        		if (m_lstAudioData.size() == 0) {
        			bNoData = true;
        		} else {
        			bNoData = false;
        		}
        		audioList.clear();
        		for (byte[] audioData: m_lstAudioData) {
        			audioList.add(audioData);
        		}
        		m_lstAudioData.clear();
        	}
        	
        	if (bNoData) {
        		try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        	
        	while (0 != audioList.size()) {
        		byte[] audioData = audioList.get(0);
        		audioList.remove(0);
        		
        		if (m_bStop) {
        			break;
        		}
            	
        		int result = m_audioTrack.write(audioData, 0, audioData.length);
        		if (result == 640
        				&& result != AudioTrack.ERROR_INVALID_OPERATION
        				&& result != AudioTrack.ERROR_BAD_VALUE) {
        			continue;
        		}
            	int nMaxRetryTimes = 0;
            	nMaxRetryTimes++;
            }            
        }
	}
	
}
