package com.mm.android.avplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.audiorecord.IVoiceIntercomListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static byte[] frame(String strName) throws Exception {
		return Files.readAllBytes(new File("stubs/server/data/frames/" + strName + ".jpg").toPath());
	}

	/** Polls snapshots until one is taken; it must be the expected picture. */
	private static void assertNextPicture(IPlayHandle handle, byte[] expected) throws Exception {
		File snapshot = File.createTempFile("snap", ".jpg");
		for (int i = 0; i < 500 && !AVPlaySDK.snapPicture(handle, snapshot.getPath(), 100); i++) {
			Thread.sleep(10);
		}
		assertTrue(Arrays.equals(expected, Files.readAllBytes(snapshot.toPath())));
		snapshot.delete();
	}

	@Test
	public void recordedFileSeeksToThePictureAtItsTime() throws Exception {
		// a recording of 20 pictures: 15 of one channel, the picture at time 15, 4 of another
		ByteArrayOutputStream recording = new ByteArrayOutputStream();
		for (int i = 0; i < 20; i++) {
			recording.write(frame(i < 15 ? "B101_0" : i == 15 ? "B103_2" : "B101_1"));
		}
		File file = File.createTempFile("recording", ".dav");
		Files.write(file.toPath(), recording.toByteArray());
		final List<int[]> positions = new ArrayList<int[]>();
		IPlayListener listener = new IPlayListener() {
			public int onPlayPosition(IPlayHandle h, int nPlayTime, int nStartTime, int nEndTime) {
				synchronized (positions) {
					positions.add(new int[] { nPlayTime, nStartTime, nEndTime });
				}
				return 0;
			}

			public int onSolutionChanged(IPlayHandle h, int nWidth, int nHeight) {
				return 0;
			}

			public int onLostFrame(IPlayHandle h) {
				return 0;
			}

			public int onNotSupportStream(IPlayHandle h) {
				return 0;
			}
		};

		IPlayHandle handle = AVPlaySDK.openFile(file.getPath(), false);
		assertTrue(AVPlaySDK.pause(handle, true));
		assertTrue(AVPlaySDK.play(handle, null, listener));
		Thread.sleep(300);
		assertTrue(AVPlaySDK.setPlayPos(handle, 15));
		assertTrue(AVPlaySDK.pause(handle, false));
		assertNextPicture(handle, frame("B103_2"));
		assertTrue(AVPlaySDK.setPlaySpeed(handle, 1));
		for (int i = 0; i < 200 && positions.size() < 4; i++) {
			Thread.sleep(10);
		}
		AVPlaySDK.closeFile(handle);
		synchronized (positions) {
			assertEquals(15, positions.get(0)[0]);
			int[] last = positions.get(positions.size() - 1);
			assertEquals(18, last[0]);
			assertEquals(0, last[1]);
			assertEquals(19, last[2]);
		}
		file.delete();

		IPlayHandle missing = AVPlaySDK.openFile(file.getPath(), false);
		assertFalse(AVPlaySDK.play(missing, null, null));
		assertEquals(AVPlaySDK.AVPLAY_FILE_ERROR, AVPlaySDK.getLastError());
		AVPlaySDK.closeFile(missing);
	}

	@Test
	public void playBackStreamAsksForMoreData() throws Exception {
		final int[] asked = { 0 };
		IInputDataListener listener = new IInputDataListener() {
			public void notifyInputData() {
				synchronized (asked) {
					asked[0]++;
					asked.notify();
				}
			}
		};
		IPlayHandle handle = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_PLAY_BACK, false, listener);
		byte[] first = frame("B201_0");
		byte[] other = frame("B201_1");
		int nFed = 0;
		while (AVPlaySDK.inputData(handle, nFed == 0 ? first : other, 0, nFed == 0 ? first.length : other.length)) {
			nFed++;
			assertTrue(nFed < 20);
		}
		assertEquals(7, nFed);
		synchronized (asked) {
			assertTrue(AVPlaySDK.play(handle, null, null));
			asked.wait(2000);
		}
		assertTrue(asked[0] >= 1);
		assertNextPicture(handle, first);
		AVPlaySDK.stop(handle);
		AVPlaySDK.closeStream(handle);
	}

	@Test
	public void intercomDeliversG711BlocksOfTheRate() throws Exception {
		final List<byte[]> blocks = new ArrayList<byte[]>();
		IVoiceIntercomListener listener = new IVoiceIntercomListener() {
			public void onVoiceData(byte[] data, int nLen) {
				synchronized (blocks) {
					blocks.add(Arrays.copyOf(data, nLen));
				}
			}
		};
		assertTrue(AVPlaySDK.openAudioRecord(listener, AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000,
				AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16, AVPlaySDK.CHANNEL.CHANNEL_MONO, AVPlaySDK.AUDIO_ENC_TYPE.AET_G711A));
		for (int i = 0; i < 200 && blocks.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(AVPlaySDK.closeAudioRecord());
		byte[] block = blocks.get(0);
		assertEquals(320, block.length);
		assertEquals((byte) 0xd5, block[0]);
	}
}
