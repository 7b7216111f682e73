/*
 * Records microphone audio for talk-back through one shared instance: start opens an AudioRecord
 * and starts a thread that reads blocks and encodes each one, and stop ends that thread before it
 * releases the recorder. The encoder is chosen in start and used by run through encode, which
 * writes bytes in little-endian PCM16, offset PCM8 or G.711.
 */
package com.mm.android.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mm.android.avplaysdk.AVPlaySDK;

/**
 * Talk-back: records mono 16-bit PCM from the microphone on its own thread and hands each block
 * of 40 ms to the listener, as 8-bit or 16-bit PCM or as G.711 A-law or u-law.
 */
public class VoiceIntercom implements Runnable {
	private static final int BLOCK_MS = 40;
	/**
	 * Only the shared instance is used, so only one recording can run at a time.
	 */
	private static VoiceIntercom s_instance = null;

	private AudioRecord m_audioRecord = null;
	private Thread m_thread = null;
	private volatile boolean m_bStop = false;
	private IVoiceIntercomListener m_listener;
	private AVPlaySDK.AUDIO_ENC_TYPE m_encType;
	private int m_nBlockSamples;

	public static synchronized VoiceIntercom instance() {
		if (s_instance == null) {
			s_instance = new VoiceIntercom();
		}
		return s_instance;
	}

	/**
	 * The bits asked for apply to the PCM encodings; G.711 takes 16-bit samples in and gives one
	 * byte a sample. False when it runs already or the microphone can't be opened.
	 */
	public synchronized boolean start(IVoiceIntercomListener listener, AVPlaySDK.SAMPLE_PERSEC eSamplePerSec,
			AVPlaySDK.BIT_PERSAMPLE eBitPerSample, AVPlaySDK.CHANNEL eChannel, AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		if (m_thread != null) {
			return false;
		}
		// Only 16000 is taken from the request; every other rate records at 8000 Hz.
		int nRate = eSamplePerSec == AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_16000 ? 16000 : 8000;
		m_encType = eAudioEncType;
		if (m_encType == AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16 && eBitPerSample == AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_8) {
			m_encType = AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8;
		}
		// At 8000 Hz a block is 8000 * 40 / 1000 = 320 samples, and at 16000 Hz it is 640 samples.
		m_nBlockSamples = nRate * BLOCK_MS / 1000;
		int nBufSize = Math.max(AudioRecord.getMinBufferSize(nRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), m_nBlockSamples * 4);
		try {
			m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, nRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, nBufSize);
			m_audioRecord.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			m_audioRecord = null;
			return false;
		}
		m_listener = listener;
		m_bStop = false;
		m_thread = new Thread(this);
		m_thread.start();
		return true;
	}

	public synchronized boolean stop() {
		if (m_thread == null) {
			return false;
		}
		// The thread is joined before the recorder is stopped and released, so run never reads
		// from a released recorder.
		m_bStop = true;
		try {
			m_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_thread = null;
		m_audioRecord.stop();
		m_audioRecord.release();
		m_audioRecord = null;
		return true;
	}

	@Override
	public void run() {
		short[] samples = new short[m_nBlockSamples];
		while (!m_bStop) {
			int nRead = m_audioRecord.read(samples, 0, samples.length);
			// A read that returns zero or less sends nothing and the loop tries again.
			if (nRead > 0) {
				byte[] data = encode(samples, nRead);
				m_listener.onVoiceData(data, data.length);
			}
		}
	}

	private byte[] encode(short[] samples, int nCount) {
		boolean b16 = m_encType == AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16;
		// PCM16 takes two bytes a sample, so 320 samples give 640 bytes; every other encoding
		// takes one byte a sample.
		byte[] data = new byte[b16 ? nCount * 2 : nCount];
		for (int i = 0; i < nCount; i++) {
			short s = samples[i];
			switch (m_encType) {
			case AET_PCM16:
				data[2 * i] = (byte) s;
				data[2 * i + 1] = (byte) (s >> 8);
				break;
			case AET_PCM8:
				// Keeps the high byte and shifts it to unsigned, so -32768 gives 0 and 0 gives
				// 128.
				data[i] = (byte) ((s >> 8) + 128);
				break;
			case AET_G711A:
				data[i] = linearToALaw(s);
				break;
			default:
				data[i] = linearToULaw(s);
				break;
			}
		}
		return data;
	}

	/** G.711 A-law of a 16-bit sample. */
	static byte linearToALaw(short sample) {
		// Worked example: sample 1000 gives pcm 125, segment 2, mantissa (125 >> 2) & 0x0F = 15,
		// so aval 0x2F and result 0x2F ^ 0xD5 = 0xFA.
		int pcm = sample >> 3;
		int mask;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > (0x20 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	/** G.711 u-law of a 16-bit sample. */
	static byte linearToULaw(short sample) {
		int pcm = sample >> 2;
		int mask;
		if (pcm < 0) {
			pcm = -pcm;
			mask = 0x7F;
		} else {
			mask = 0xFF;
		}
		// Worked example: sample 1000 gives pcm 250 + 0x21 = 283, segment 3, mantissa (283 >> 4) &
		// 0x0F = 1, so 0x31 ^ 0xFF = 0xCE.
		pcm = Math.min(pcm, 8159) + 0x21;
		int seg = 0;
		while (seg < 8 && pcm > (0x40 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask);
	}
}
