/*
 * Covers the playback SDK under Robolectric: file playback through pause, seek, speed, stop and
 * replay; a file index over an empty file; the audio render; a play-back stream that fills and
 * then asks for more data; and voice intercom recording. In the file test, the listener decodes
 * the picture on screen at each reported position and stores it with the times, so every report
 * can be checked against what was shown. Waits are bounded polls or timed waits, so a player that
 * never reports makes an assertion fail instead of hanging the test.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avplaysdk.indexer.PlayFileIndex;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.AudioRender;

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
		// The path is relative, so it resolves against the working directory and the tests must
		// run from the project root.
		return Files.readAllBytes(new File("stubs/server/data/frames/" + strName + ".jpg").toPath());
	}

	/** Polls snapshots until one is taken; it must be the expected picture. */
	private static void assertNextPicture(IPlayHandle handle, byte[] expected) throws Exception {
		File snapshot = File.createTempFile("snap", ".jpg");
		// Tries up to 500 times, 10 ms apart, which is about 5 seconds; if no snapshot succeeds,
		// the temp file stays empty and the comparison below fails.
		for (int i = 0; i < 500 && !AVPlaySDK.snapPicture(handle, snapshot.getPath(), 100); i++) {
			Thread.sleep(10);
		}
		assertTrue(Arrays.equals(expected, Files.readAllBytes(snapshot.toPath())));
		snapshot.delete();
	}

	/** Waits until a position after the first nFrom is nTime; returns the count up to it. */
	private static int awaitPosition(List<int[]> positions, int nFrom, int nTime) throws Exception {
		synchronized (positions) {
			// The 50 ms wait timeout makes the scan repeat even when no notify arrives, until the
			// 5-second deadline; wait releases the lock so the listener can add entries meanwhile.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; positions.wait(50)) {
				for (int i = nFrom; i < positions.size(); i++) {
					if (positions.get(i)[0] == nTime) {
						// Returning the index plus one lets the next call pass it as nFrom and
						// skip this match.
						return i + 1;
					}
				}
			}
		}
		throw new AssertionError("no position " + nTime);
	}

	@Test
	public void recordedFileReportsThePictureShownAndSeeksUntilStopped() throws Exception {
		// a recording of 30 pictures, each holding its time, its number in the file
		ByteArrayOutputStream recording = new ByteArrayOutputStream();
		for (int i = 0; i < 30; i++) {
			// Each picture is SOI (ff d8), one byte holding its number i, then EOI (ff d9), so
			// picture i belongs at time i and the decoded byte 2 identifies it.
			recording.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) i, (byte) 0xff, (byte) 0xd9 });
		}
		File file = File.createTempFile("recording", ".dav");
		Files.write(file.toPath(), recording.toByteArray());
		final List<int[]> positions = new ArrayList<int[]>();
		IPlayListener listener = new IPlayListener() {
			public int onPlayPosition(IPlayHandle h, int nPlayTime, int nStartTime, int nEndTime) {
				byte[] shown = new byte[5];
				// The player's handle decodes the frame on screen into five bytes; shown[2] is its
				// number, stored as position[3].
				DHPlayer.decodeOneVideoFrame(((AVPlayer) h).m_hPlayer, shown, new int[2], false);
				synchronized (positions) {
					positions.add(new int[] { nPlayTime, nStartTime, nEndTime, shown[2] });
					// Wakes awaitPosition, which is waiting on the same list.
					positions.notify();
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
		// Pausing before play keeps positions from being reported before the seek, so the first
		// recorded time must be 15.
		assertTrue(AVPlaySDK.pause(handle, true));
		assertTrue(AVPlaySDK.play(handle, null, listener));
		Thread.sleep(300);
		assertTrue(AVPlaySDK.setPlayPos(handle, 15));
		assertTrue(AVPlaySDK.pause(handle, false));
		assertTrue(AVPlaySDK.setPlaySpeed(handle, 1));
		// Runs from 15 at normal speed until the last picture, 29, is reported; n counts the
		// reports so far.
		int n = awaitPosition(positions, 0, 29);
		assertEquals(15, positions.get(0)[0]);
		// the whole file is queued and shown: a seek still plays from its time
		Thread.sleep(300);
		// After the whole file has played, seeking back to 5 must make the very next report 5, at
		// index n.
		assertTrue(AVPlaySDK.setPlayPos(handle, 5));
		assertEquals(n + 1, awaitPosition(positions, n, 5));
		// A seek past the end, to 100, is still expected to end with picture 29 being reported.
		assertTrue(AVPlaySDK.setPlayPos(handle, 100));
		n = awaitPosition(positions, n + 1, 29);
		assertTrue(AVPlaySDK.stop(handle));
		assertTrue(AVPlaySDK.play(handle, null, listener));
		// After stop, play starts over, so the next report is time 0.
		assertEquals(n + 1, awaitPosition(positions, n, 0));
		AVPlaySDK.closeFile(handle);
		synchronized (positions) {
			for (int[] position : positions) {
				// Every report must show the picture of its time, with start 0 and end 29 for the
				// 30 pictures.
				assertEquals(position[3], position[0]);
				assertEquals(0, position[1]);
				assertEquals(29, position[2]);
			}
		}
		file.delete();

		// The file is deleted, so opening still yields a handle but play fails and sets
		// AVPLAY_FILE_ERROR.
		IPlayHandle missing = AVPlaySDK.openFile(file.getPath(), false);
		assertFalse(AVPlaySDK.play(missing, null, null));
		assertEquals(AVPlaySDK.AVPLAY_FILE_ERROR, AVPlaySDK.getLastError());
		AVPlaySDK.closeFile(missing);
	}

	@Test
	public void seekInAFileWithoutPicturesFindsNoSegment() throws Exception {
		File file = File.createTempFile("empty", ".dav");
		PlayFileIndex index = new PlayFileIndex(file.getPath());
		// In an empty file the seek itself succeeds, yet there is no index entry to return.
		assertTrue(index.setPlayPos(5));
		assertNull(index.getOneIndex());
		index.destroy();
		file.delete();
	}

	@Test
	public void soundTakesChunksThatPassItsStagingBuffer() {
		AudioRender render = new AudioRender();
		// Mono, 16-bit, 8000 Hz; both chunks below, of 4000 and then 1200 bytes, must be accepted
		// with 0.
		assertTrue(render.playSound(1, 16, 8000));
		assertEquals(0, render.inputData(new byte[4000], 0, 4000));
		assertEquals(0, render.inputData(new byte[1200], 0, 1200));
		assertTrue(render.stopSound());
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
		// Feeds the first frame once and the second frame after it until inputData refuses; the
		// bound of 20 stops a loop that is never refused, and exactly 8 must fit.
		while (AVPlaySDK.inputData(handle, nFed == 0 ? first : other, 0, nFed == 0 ? first.length : other.length)) {
			nFed++;
			assertTrue(nFed < 20);
		}
		assertEquals(8, nFed);
		synchronized (asked) {
			// Play is called while holding the lock, so a notify from the listener cannot come
			// before wait starts.
			assertTrue(AVPlaySDK.play(handle, null, null));
			asked.wait(2000);
		}
		assertTrue(asked[0] >= 1);
		// The first picture shown must be the first frame fed.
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
		// Polls up to 200 times at 10 ms, about 2 seconds, for the first block.
		for (int i = 0; i < 200 && blocks.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(AVPlaySDK.closeAudioRecord());
		byte[] block = blocks.get(0);
		// G.711 uses one byte per sample, so at 8000 Hz a 320-byte block holds 40 ms of sound.
		assertEquals(320, block.length);
		assertEquals((byte) 0xd5, block[0]);
	}
}
