/*
 * Tests the audio-code classes under Robolectric: the start-up state left by application creation,
 * both Decoder detection paths fed with sine signals from tone(), its energy integrals, and
 * StoreAudioOnFile's reader returning once recording ends. The ultrasound path takes one whole
 * window through setSignal and Decode; the watermark path needs, per reading, incReadings,
 * shiftReading, both half-signals and fillBit for each bit, then compareMatrix. A Decoder reports
 * a code only when the encoded value is in the list it was built with.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioCodeTest {

	/** The app's start (HiEngageApplication.onCreate) has run AudioCaptureManager.initializeObject. */
	@Test
	public void startUpReadsTheAppFilesKeepsTheDefaultsAndKeepsTheUserId() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("mtv", ConstantsDecoder.APP_NAME);
		// the shipped versions file was read
		assertEquals(Integer.valueOf(0), FileUpdateManager.fileNames.files.get("mtvlicense.txt"));
		// no ciphered file here: settings and code lists keep their defaults, ultrasound only
		assertEquals("content/", ConstantsNetwork.getUpdateURL());
		assertNull(CodeList.getCodeList());
		assertEquals(2, ConstantsDecoder.METHOD);
		String userId = ConstantsDecoder.getUSER_ID();
		// The user id is a lowercase a, three capital letters and six digits, and initializeObject
		// must keep it and store it under USER_ID.
		assertTrue(userId, userId.matches("a[A-Z]{3}[0-9]{6}"));

		AudioCaptureManager.initializeObject(app);
		assertEquals(userId, ConstantsDecoder.getUSER_ID());
		assertEquals(userId, app.getSharedPreferences("mtv", 0).getString("USER_ID", ""));
	}

	/** Signals made for the decoder stand-in (stubs/native/audiodecoder.c). */
	@Test
	public void theDecoderGivesACodeOnlyWhenItsValueIsInTheCodeList() {
		// ultrasound: NBIT2 slots of the window, the carrier on for a 1
		short[] window = new short[ConstantsDecoder.USWINDOW];
		// Splits the window into NBIT2 equal slots; bit i of 300, most significant first, switches
		// the carrier on in slot i, and samples past NBIT2 × slot stay silent.
		int slot = window.length / ConstantsDecoder.NBIT2;
		for (int i = 0; i < ConstantsDecoder.NBIT2; i++)
			if ((300 >> (ConstantsDecoder.NBIT2 - 1 - i) & 1) == 1)
				tone(window, i * slot, slot, ConstantsDecoder.Freq);
		// The same signal is decoded against a list holding 300 and one holding 301: only the
		// first gives a300 and sets found.
		for (int[] usCodes : new int[][] { { 21, 300 }, { 21, 301 } }) {
			Decoder decoder = new Decoder(new int[0], usCodes);
			decoder.setSignal(window);
			String code = decoder.Decode(ConstantsDecoder.NBIT2, ConstantsDecoder.Freq, ConstantsDecoder.US1, ConstantsDecoder.US2);
			boolean listed = usCodes[1] == 300;
			assertEquals(listed ? "a300" : "", code);
			assertEquals(listed, decoder.isFound());
		}

		// watermark: each half-window of a bit a 3000 Hz tone for 1, 2000 Hz for 0
		for (int[] codes : new int[][] { { 7, 41000 }, { 7, 41001 } }) {
			Decoder decoder = new Decoder(codes, new int[0]);
			// Up to three readings, stopping early once found; each fills every bit from two equal
			// half-signals and then compares the matrix against the codes.
			for (int reading = 0; reading < 3 && !decoder.isFound(); reading++) {
				decoder.incReadings();
				decoder.shiftReading();
				for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
					// Bit j of 41000, most significant first, picks the tone: 3000 Hz for 1, 2000
					// Hz for 0.
					short[] half = tone(new short[ConstantsDecoder.LARGFINAN], 0, ConstantsDecoder.LARGFINAN,
							(41000 >> (ConstantsDecoder.NBIT - 1 - j) & 1) == 1 ? 3000 : 2000);
					decoder.setFloatSignal1(half);
					decoder.setFloatSignal2(half);
					decoder.fillBit(j);
				}
				decoder.compareMatrix();
			}
			boolean listed = codes[1] == 41000;
			assertEquals(listed, decoder.isFound());
			assertEquals(listed ? "w41000" : "", decoder.getCodeValue());
		}
	}

	/** The watermark integrals sum each bit's energy over the whole integration window. */
	@Test
	public void theIntegralsSumTheLastIntegrationTimeReadings() {
		Decoder decoder = new Decoder(new int[0], new int[0]);
		short[] half = tone(new short[ConstantsDecoder.LARGFINAN], 0, ConstantsDecoder.LARGFINAN, 3000);
		// Two readings more than the integration window, all of the same tone, so each integral
		// must equal N_INTEGRAL_TIME times one reading's energy.
		for (int reading = 0; reading < decoder.N_INTEGRAL_TIME + 2; reading++) {
			decoder.incReadings();
			decoder.shiftReading();
			decoder.setFloatSignal1(half);
			decoder.setFloatSignal2(half);
			for (int j = 0; j < ConstantsDecoder.NBIT; j++)
				decoder.fillBit(j);
		}
		// Bit 0's energy in the last row of the energy matrix; every reading has the same energy,
		// so any row would do.
		int energy = decoder.getEnergy1()[decoder.ENERGY_MATRIX_ROW - 1][0];
		assertTrue(energy > 0);
		assertEquals(decoder.N_INTEGRAL_TIME * energy, decoder.getIntegral1()[0]);
		assertEquals(decoder.N_INTEGRAL_TIME * energy, decoder.getIntegral2()[0]);
	}

	/** Slow processor path: once the recording thread has ended, the cache reader stops waiting. */
	@Test
	public void theCachedAudioReaderReturnsOnceTheRecordingHasEnded() throws Exception {
		// the microphone gives nothing, as when another app has taken it
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				return 0;
			}
		});
		try {
			final StoreAudioOnFile store = new StoreAudioOnFile(RuntimeEnvironment.getApplication(),
					new AudioRecord(MediaRecorder.AudioSource.MIC, ConstantsDecoder.FC, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, ConstantsDecoder.LF));
			store.start();
			// Joins the recording thread, so it has ended before the reader starts.
			store.join();
			final int[] read = { 0 };
			// readFile runs on a daemon thread so a hang cannot keep the JVM alive; it gets 10
			// seconds and must return -1.
			Thread reader = new Thread() {
				@Override
				public void run() {
					read[0] = store.readFile(new short[ConstantsDecoder.LARGFINAN]);
				}
			};
			reader.setDaemon(true);
			reader.start();
			reader.join(10000);
			assertFalse(reader.isAlive());
			assertEquals(-1, read[0]);
		} finally {
			// Restores the default source for later tests.
			ShadowAudioRecord.clearSource();
		}
	}

	/**
	 * Writes a sine of amplitude 16384, half the 16-bit range, at hz sampled at FC into signal
	 * from index from for length samples, and returns the same array.
	 */
	private static short[] tone(short[] signal, int from, int length, double hz) {
		for (int k = from; k < from + length; k++)
			signal[k] = (short) (16384 * Math.sin(2 * Math.PI * hz * k / ConstantsDecoder.FC));
		return signal;
	}
}
