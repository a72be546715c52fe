/*
 * Captures microphone audio on a worker thread and feeds it to a Decoder to find audio codes,
 * reporting level, progress and found codes to a ProgressableTask or, through a Messenger, to a
 * HiEngageMessageHandler. One of the static initializers, or initObject, loads properties, the
 * code lists and a stored user id, and calculateMethod picks the decoding path from configuration
 * flags and device features. run calls decodeIntegrated, which opens the recorder through
 * initAudio and reads pairs of half-windows until a code is found, cancellation is seen or
 * recording stops, then turns the result into a final progress state. The context, method and
 * cancelled fields are static, so an initializer must set the context before decoding, and every
 * instance shares the selected method and the cancel flag.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageLocationManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;
import eu.jalvirix.engage.proximity.hiengageintegrated.ui.HiEngageMessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * An instance is both the capture thread and, when built with a HiEngageMessageHandler, its own
 * ProgressableTask: decodeAudioTask then points at this, so progress and found codes leave through
 * mHandler as Message objects.
 */
public class AudioCaptureManager extends Thread implements
		ProgressableTask<Integer> {

	static {
		// Runs once when the class is loaded; if the native library cannot be found, loading the
		// class fails with UnsatisfiedLinkError.
		System.loadLibrary("audiodecoder-jni");
	}

	/**
	 * True only between a successful startRecording in initAudio and the next stopRecording; every
	 * decoding loop runs only while it holds.
	 */
	private boolean started;
	/**
	 * Stays -1 until initAudio computes the capture buffer size in bytes.
	 */
	private int bufferSize = -1;
	/**
	 * buffer holds USWINDOW samples and backs logBuffer; buffer1 and buffer2 each hold one
	 * LARGFINAN-sample half-window, read one after the other.
	 */
	private short[] buffer, buffer1, buffer2;
	private AudioRecord audioRecord;
	/**
	 * Result of the last run, handed to the handler and returned by getCode; an empty event until
	 * run finishes.
	 */
	private HiEngageEvent codeResult = new HiEngageEvent();
	/**
	 * Final state of run: set to 1 at start, then 2 when a code was decoded, 3 on any error and 4
	 * when stopped with no code; doProgress and sendFoundCode copy it into arg1.
	 */
	private byte progress;
	private boolean completed = false;
	/**
	 * Static, so cancelThread on any instance is seen by all; run resets it to false at its start,
	 * so only a cancel after that point ends the loop.
	 */
	private static boolean cancelled = false;
	/**
	 * Null unless a HiEngageMessageHandler constructor was used; run sends its final message only
	 * when it is set.
	 */
	private Messenger mHandler = null;

	/**
	 * Wraps buffer, so put writes straight into buffer and array returns that same buffer for
	 * Decode.
	 */
	private ShortBuffer logBuffer;
	/**
	 * Static selector of the decoding path, set by calculateMethod and setMethod; in
	 * decodeIntegrated 0 and 1 run per-bit filling, 1 and 2 run whole-window Decode.
	 */
	private static byte method;

	private static final int ATTEMPT = 3;
	private static final long SLEEP_TIME = 400L;

	/**
	 * Receives progress, cancel checks and found codes; null for the no-argument and Context-only
	 * constructors, in which case decodeIntegrated skips all reporting.
	 */
	ProgressableTask<Integer> decodeAudioTask = null;

	/**
	 * Static and set by each initializer; calculateMethod, LicenseManager and tracking all read
	 * it, so it must be set before run.
	 */
	private static Context context;

	// Sevice usage
	public AudioCaptureManager() {
		// No setup here: the static state must already come from initializeObject.
		this.decodeAudioTask = null;
	}

	public AudioCaptureManager(ProgressableTask<Integer> decodeAudioTask) {
		this.decodeAudioTask = decodeAudioTask;
	}

	public AudioCaptureManager(ProgressableTask<Integer> decodeAudioTask,
			Context appContext) {
		this.decodeAudioTask = decodeAudioTask;
		initObject(appContext);
	}

	// Activity usage
	public AudioCaptureManager(Context appContext) {
		// decodeAudioTask stays null, so decodeIntegrated reports nothing while decoding.
		initObject(appContext);
	}

	public AudioCaptureManager(HiEngageMessageHandler handler) {
		// The thread reports to itself, and its ProgressableTask methods forward each report to
		// mHandler.
		this.decodeAudioTask = this;
		mHandler = new Messenger(handler);
	}

	public AudioCaptureManager(HiEngageMessageHandler handler, Context appContext) {
		this.decodeAudioTask = this;
		// initObject runs before mHandler is set; it does not use the handler.
		initObject(appContext);
		mHandler = new Messenger(handler);
	}

	boolean isCompleted() {
		return completed;
	}

	void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public byte getProgress() {
		return progress;
	}

	void setProgress(byte progress) {
		this.progress = progress;
	}

	public HiEngageEvent getCode() {
		return codeResult;
	}

	void setCode(HiEngageEvent codeResult) {
		this.codeResult = codeResult;

	}

	/**
	 * Full static setup for service use: loads names and properties, starts file updates with the
	 * given handler and location updates, loads the code lists, builds the region list manager,
	 * then sets method and the user id. calculateMethod must follow both property loads and the
	 * context assignment, since it reads the loaded flags and the package manager.
	 */
	public static void initializeObject(FileUpdateMessageHandler handler,
			Context appContext) {
		// setThreadPriority(int) changes the calling thread, which is this capture thread only
		// when the call comes from within it.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		context = appContext;
		ConstantsDecoder.APP_NAME = ApplicationFileReader.readAppName(appContext);
		NetworkPropertiesLoader npl = new NetworkPropertiesLoader(appContext);
		npl.loadProperties();
		FileUpdateManager.updateFilesFromServer(appContext, handler);
		HiEngageLocationManager.startLocationUpdate(appContext);
		CodeList cl = new CodeList();
		cl.loadCodeList(appContext);
		PropertiesLoader pl = new PropertiesLoader(appContext);
		// Integer half of LF, used as the half-window length; for example LF 2048 gives 1024 and
		// LF 2049 also gives 1024.
		ConstantsDecoder.LARGFINAN = ConstantsDecoder.LF / 2;
		pl.loadProperties();
		new HiEngageRegionListManager(appContext);

		method = calculateMethod();
		String preference = ConstantsDecoder.APP_NAME;
		SharedPreferences data = appContext.getSharedPreferences(preference, 0);
		String userID = data.getString("USER_ID", "");
		Log.d("UPDATEINTENT", "DECODER userId " + userID);
		// matches("") holds only for the empty string, which getString returns when no id is
		// stored; the new id is "a" plus a generated code and commit writes it synchronously, so
		// later starts reuse it.
		if (userID.matches("")) {
			RandomCodeGenerator r = new RandomCodeGenerator();
			userID = "a" + r.nextPromoCode();
			SharedPreferences.Editor e = data.edit();
			e.putString("USER_ID", userID);
			e.commit();
			ConstantsDecoder.USER_ID = userID;
		} else
			ConstantsDecoder.USER_ID = userID;
	}

	/**
	 * Same setup as the handler overload, except file updates start with a null handler and no
	 * HiEngageRegionListManager is built.
	 */
	public static void initializeObject(Context appContext) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		context = appContext;
		ConstantsDecoder.APP_NAME = ApplicationFileReader
				.readAppName(appContext);
		NetworkPropertiesLoader npl = new NetworkPropertiesLoader(appContext);
		npl.loadProperties();
		FileUpdateManager.updateFilesFromServer(appContext, null);
		HiEngageLocationManager.startLocationUpdate(appContext);
		CodeList cl = new CodeList();
		cl.loadCodeList(appContext);
		PropertiesLoader pl = new PropertiesLoader(appContext);
		ConstantsDecoder.LARGFINAN = ConstantsDecoder.LF / 2;
		pl.loadProperties();
		method = calculateMethod();
		String preference = ConstantsDecoder.APP_NAME;
		SharedPreferences data = appContext
				.getSharedPreferences(preference, 0);
		String userID = data.getString("USER_ID", "");
		Log.d("UPDATEINTENT", "DECODER userId " + userID);
		if (userID.matches("")) {
			RandomCodeGenerator r = new RandomCodeGenerator();
			userID = "a" + r.nextPromoCode();
			SharedPreferences.Editor e = data.edit();
			e.putString("USER_ID", userID);
			e.commit();
			ConstantsDecoder.USER_ID = userID;
		} else
			ConstantsDecoder.USER_ID = userID;
	}

	/**
	 * Branches are tried in order and the first match wins, so POWER_SAVING_CONF overrides WM_ON:
	 * power saving with US_ON gives BOTH_METHODS even when WM_ON is false. Example: on API 18 or
	 * later with the BLE feature, BT_ON and NO_US_IF_BT clear US_ON permanently; then WM_ON true
	 * gives NEW_METHOD, while WM_ON false without power saving gives NO_AUDIO. The result is
	 * stored in ConstantsDecoder.METHOD and returned.
	 */
	private static byte calculateMethod() {
		boolean isRealTimeCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
		boolean isBLE_capable = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);

		if (isRealTimeCapable) {
			if (isBLE_capable && ConstantsDecoder.BT_ON
					&& ConstantsDecoder.NO_US_IF_BT) {
				// BLE replaces ultrasound codes
				ConstantsDecoder.US_ON = false;
			}
		}

		// Set Method
		if (ConstantsDecoder.POWER_SAVING_CONF && ConstantsDecoder.US_ON)
			ConstantsDecoder.METHOD = ConstantsDecoder.BOTH_METHODS; // watermark and US
		else if (!ConstantsDecoder.US_ON && ConstantsDecoder.POWER_SAVING_CONF)
			ConstantsDecoder.METHOD = ConstantsDecoder.NEW_METHOD; // watermark only
		else if (ConstantsDecoder.US_ON && ConstantsDecoder.WM_ON)
			ConstantsDecoder.METHOD = ConstantsDecoder.BOTH_METHODS; // watermark and US
		else if (ConstantsDecoder.US_ON && !ConstantsDecoder.WM_ON)
			ConstantsDecoder.METHOD = ConstantsDecoder.OLD_METHOD; // US Only
		else if (!ConstantsDecoder.US_ON && ConstantsDecoder.WM_ON)
			ConstantsDecoder.METHOD = ConstantsDecoder.NEW_METHOD; // watermark only
		else
			ConstantsDecoder.METHOD = ConstantsDecoder.NO_AUDIO; // no audio codes on

		Log.d(ConstantsDecoder.LOGTAG, "METOD= " + ConstantsDecoder.METHOD);

		return ConstantsDecoder.METHOD;
	}

	/**
	 * Per-instance variant of the setup: it resets started and skips the file updates, location
	 * updates and region list, and a newly generated user id gets no "a" prefix.
	 */
	private void initObject(Context appContext) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		context = appContext;
		ConstantsDecoder.APP_NAME = ApplicationFileReader
				.readAppName(appContext);
		NetworkPropertiesLoader npl = new NetworkPropertiesLoader(appContext);
		npl.loadProperties();
		started = false;
		CodeList cl = new CodeList();
		cl.loadCodeList(appContext);
		PropertiesLoader pl = new PropertiesLoader(appContext);
		ConstantsDecoder.LARGFINAN = ConstantsDecoder.LF / 2;
		pl.loadProperties();
		method = calculateMethod();
		String preference = ConstantsDecoder.APP_NAME;
		SharedPreferences data = appContext
				.getSharedPreferences(preference, 0);
		String userID = data.getString("USER_ID", "");
		Log.d("UPDATEINTENT", "DECODER userId " + userID);
		if (userID.matches("")) {
			RandomCodeGenerator r = new RandomCodeGenerator();
			userID = r.nextPromoCode();
			SharedPreferences.Editor e = data.edit();
			e.putString("USER_ID", userID);
			e.commit();
			ConstantsDecoder.USER_ID = userID;
		} else
			ConstantsDecoder.USER_ID = userID;
	}

	/******************************************
	 * Test Processor Speed
	 ****************************************/
	private boolean testProcessorSpeed() {
		System.out.println("PROCESSOR SPEED  TEST");

		long time = 0;

		// Budget of NBIT half-window durations in milliseconds; for example LF 2048 at FC 44100 is
		// about 46 ms per window, so NBIT 10 gives 460 ms.
		int maxTimeMS = ConstantsDecoder.NBIT
				* Math.round(ConstantsDecoder.LF * 1000 / ConstantsDecoder.FC);
		buffer1 = new short[ConstantsDecoder.LARGFINAN];
		buffer2 = new short[ConstantsDecoder.LARGFINAN];
		long startTime = 0;
		int samples = ConstantsDecoder.LARGFINAN;
		int k = 0;
		Decoder dec = new Decoder(CodeList.getCodeList(),
				CodeList.getUScodeList());
		// Only setFloatSignal and fillBit are timed, with the blocking reads left out, so time is
		// pure compute for NBIT pairs; these NBIT pairs of live audio are used up by the test and
		// not decoded.
		for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
			int readResult = audioRecord.read(buffer1, 0, samples);
			// read can return fewer samples than asked, so the loop reads into the rest of the
			// array until samples are filled or a read returns 0 or a negative error code.
			for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
				readResult = audioRecord.read(buffer1, k, samples - k);
			}
			readResult = audioRecord.read(buffer2, 0, samples);
			for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
				readResult = audioRecord.read(buffer2, k, samples - k);
			}

			startTime = SystemClock.uptimeMillis();
			dec.setFloatSignal1(buffer1);
			dec.setFloatSignal2(buffer2);
			dec.fillBit(j);
			time += SystemClock.uptimeMillis() - startTime;
		}
		Log.d(ConstantsDecoder.LOGTAG, "PROCESSOR SPEED " + time + " max "
				+ maxTimeMS);
		// Fast means compute time stays under the PERFORMANCE_PERC share of the budget; for
		// example 460 ms with 0.8 allows less than 368 ms.
		return time < maxTimeMS * ConstantsDecoder.PERFORMANCE_PERC;
	}

	/**
	 * Runs cat on /proc/cpuinfo and joins the output in 1024-byte chunks; returns the empty string
	 * if starting the process throws IOException.
	 */
	private String ReadCPUinfo() {
		String ret = "";
		try {
			Process p;
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			p = cmd.start();
			InputStream in = p.getInputStream();
			byte[] re = new byte[1024];
			while (in.read(re) != -1) {
				ret = ret + new String(re);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * The capture buffer holds at least TC half-windows. startRecording is tried up to ATTEMPT times with
	 * SLEEP_TIME between tries, so up to about 1.2 s in all.
	 */
	private void initAudio() {
		int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		started = false;

		// With NO_AUDIO no recorder is opened and started stays false, so the decode loops never
		// run.
		if (getMethod() != ConstantsDecoder.NO_AUDIO) {
			bufferSize = AudioRecord.getMinBufferSize(ConstantsDecoder.FC,
					channelConfiguration, audioEncoding);
			// getMinBufferSize gives the device minimum; the size is raised to at least TC times
			// LARGFINAN whenever the minimum is smaller.
			if (bufferSize < ConstantsDecoder.TC * ConstantsDecoder.LARGFINAN) {
				bufferSize = ConstantsDecoder.TC * ConstantsDecoder.LARGFINAN;
			}

			System.out.println(bufferSize);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					ConstantsDecoder.FC, channelConfiguration, audioEncoding,
					bufferSize);

			// Le righe di codice successive servono per assicurarsi che
			// l'AudioRecord sia stato inizializzato e iniziato
			// e che non ci siano altre istanze dello stesso AudioRecord
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED
					&& audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)

				for (int i = 0; i < ATTEMPT; i++) {
					Log.d(ConstantsDecoder.LOGTAG, "ATTEMPT " + i);
					audioRecord.startRecording();
					if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						started = true;
						break;
					}

					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			if (started) {

				// Sized to USWINDOW so decodeIntegrated can collect consecutive half-windows into
				// logBuffer for one whole-window Decode.
				buffer = new short[ConstantsDecoder.USWINDOW];
				logBuffer = ShortBuffer.wrap(buffer);

				// The speed test is skipped for OLD_METHOD, so FAST_PROC then keeps whatever value
				// it already had.
				if (ConstantsDecoder.METHOD != ConstantsDecoder.OLD_METHOD) {
					// test that proc is fast
					ConstantsDecoder.FAST_PROC = testProcessorSpeed();
					// Watermark-only on a slow processor without slow-processor support:
					// stopRecording clears started, so decodeIntegrated never enters its loop and
					// reports error 3.
					if (!ConstantsDecoder.FAST_PROC
							&& ConstantsDecoder.METHOD == ConstantsDecoder.NEW_METHOD
							&& !ConstantsDecoder.SUPPORT_SLOW_PROC) {
						// watermark only is not possible
						stopRecording();
					} else if (!ConstantsDecoder.FAST_PROC
							&& ConstantsDecoder.METHOD == ConstantsDecoder.BOTH_METHODS
							&& !ConstantsDecoder.SUPPORT_SLOW_PROC) {
						// switch to US
						ConstantsDecoder.METHOD = ConstantsDecoder.OLD_METHOD;
						// The static method and ConstantsDecoder.METHOD are both set to OLD_METHOD, because
						// decodeIntegrated tests the first to choose the decoders and the second
						// to choose the read path. Listeners get an event with SLOW_PROCESSOR_WARNING and an
						// empty code.
						setMethod(ConstantsDecoder.OLD_METHOD);
						HiEngageEvent code = new HiEngageEvent();
						code.code = "";
						code.error = HiEngageEvent.SLOW_PROCESSOR_WARNING;
						if (decodeAudioTask != null)
							decodeAudioTask.sendFoundCode(code);
						Log.d(ConstantsDecoder.LOGTAG,
								"METHOD" + ConstantsDecoder.METHOD);
					} else if (!ConstantsDecoder.FAST_PROC
							&& ConstantsDecoder.SUPPORT_SLOW_PROC) {
						// slow proc
						sof = new StoreAudioOnFile(context, audioRecord);
						sof.start();
						Log.d(ConstantsDecoder.LOGTAG, "init() SLOW PROC");
					}
				}
			}
		}
	}

	/**
	 * Open Audio and search to decode signal
	 */
	private HiEngageEvent decode() {
		// Per-bit decoding only, with a level in dB and the compareMatrix energy reported after
		// every pass; it opens the recorder itself and releases it before returning.
		String code = "";
		HiEngageEvent resultCode = new HiEngageEvent();

		LicenseManager lm = new LicenseManager(context);
		if (lm.checkValidity()) {

			System.out.println("ACQUISISCO1");
			// Used only as a divisor that scales each squared sample into the level average.
			int nPulsazioniRichieste = ConstantsDecoder.NBIT
					* ConstantsDecoder.LF;

			int nMedie = 3;
			long startTime, endTime, time;

			startTime = SystemClock.uptimeMillis();

			int samples = ConstantsDecoder.LARGFINAN;
			int n = 0, k = 0;
			buffer1 = new short[samples]; // vettore che conterrà il segnale
			buffer2 = new short[samples]; // vettore che conterrà il segnale

			initAudio();

			Decoder dec = new Decoder(CodeList.getCodeList(),
					CodeList.getUScodeList());

			double mediat;
			// Three-slot sliding window of per-pass energy sums; slot 0 collects the current pass,
			// the sum of all three gives the level, then the slots shift by one.
			float media[] = new float[nMedie];

			for (int lk = 0; lk < nMedie; lk++) {
				media[lk] = 0;
			}

			int energy;

			while (started && !dec.isFound()) {

				if (!cancelled && decodeAudioTask != null
						&& decodeAudioTask.checkCancelled()) {
					Log.d(ConstantsDecoder.LOGTAG, "decode() task Cancelled");
					break;
				}

				dec.incReadings();
				dec.shiftReading();

				for (int j = 0; j < ConstantsDecoder.NBIT; j++) {

					int readResult = audioRecord.read(buffer1, 0, samples);
					for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
						readResult = audioRecord
								.read(buffer1, k, samples - k);
					}
					n = n + k;

					readResult = audioRecord.read(buffer2, 0, samples);
					for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
						readResult = audioRecord
								.read(buffer2, k, samples - k);
					}
					dec.setSignal1(buffer1);
					dec.setSignal2(buffer2);
					dec.fillBit(j);
					n = n + k;

					for (int sk = 0; sk < samples; sk++) {
						// The squares are summed and divided in int arithmetic before the float
						// cast, so each step is truncated toward zero.
						media[0] = media[0]
								+ (float) ((buffer1[sk] * buffer1[sk] + buffer2[sk]
										* buffer2[sk]) / (nMedie * nPulsazioniRichieste));
					}

				}
				mediat = 0;
				int lk;
				for (lk = 0; lk < nMedie; lk++) {
					mediat = mediat + media[lk];
				}

				// Converts mean energy to dB of its RMS; for example a sum of 10000 gives sqrt 100
				// and 40 dB.
				mediat = 20 * Math.log10(Math.sqrt(mediat));

				for (lk = nMedie - 1; lk > 0; lk--) {
					media[lk] = media[lk - 1];
				}
				media[0] = 0;
				energy = dec.compareMatrix();
				Log.d(ConstantsDecoder.LOGTAG + " ENERGY", "Energy segnale "
						+ energy);
				if (energy > ConstantsDecoder.S3
						|| energy > ConstantsDecoder.S2
						|| energy > ConstantsDecoder.S1) {
				}

				Log.d(ConstantsDecoder.LOGTAG, "decode() level " + mediat);
				// Sends the level and energy to the task on every pass; this path is reached only
				// while decodeAudioTask is set.
				decodeAudioTask.doProgress(((int) mediat), energy);

			}

			if (dec.isFound())
				code = dec.getCodeValue();
			Log.d(ConstantsDecoder.LOGTAG, "decode() code found " + code);
			endTime = SystemClock.uptimeMillis();
			time = endTime - startTime;

			if (audioRecord != null) {
				if (started)
					audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
			resultCode.code = code;

			return resultCode;

		}
		resultCode.code = code;
		return resultCode;

	}

	/**
	 * Offline test: decodes a WAV file from external storage by stepping through it one
	 * half-window pair per bit and logs intermediate decoder values once at three sample-count
	 * thresholds.
	 */
	private HiEngageEvent readFileAudioSearchSignalAndDecode() {
		HiEngageEvent c = new HiEngageEvent();
		String[] fileName = { "test2apr13" };
		short[] bufferFinal = new short[ConstantsDecoder.LARGFINAN * 30];

		for (int i = 0; i < fileName.length; i++) {
			Log.d(ConstantsDecoder.LOGTAG, "FILE " + fileName[i]);
			boolean log1 = false, log2 = false, log3 = false;
			try {
				bufferFinal = LoadFile(Environment
						.getExternalStorageDirectory().getPath()
						+ "/"
						+ fileName[i]
						+ ".wav");
			} catch (IOException e) {
				e.printStackTrace();
			}
			String code = "";
			System.out.println("ACQUISISCO2");
			int samples = ConstantsDecoder.LARGFINAN;
			int n = 0;
			buffer1 = new short[samples]; // vettore che conterrà il segnale
			buffer2 = new short[samples]; // vettore che conterrà il segnale

			Decoder dec = new Decoder(CodeList.getCodeList(),
					CodeList.getUScodeList());

			long startTime, endTime, time;
			startTime = SystemClock.uptimeMillis();

			// Checked once per pass, before NBIT pairs are copied; each pair advances n by 2 times
			// samples.
			while ((!dec.isFound()) && n + buffer1.length + samples < bufferFinal.length) {
				dec.incReadings();
				dec.shiftReading();
				for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
					// riempio i vettori con due finestre consecutive
					for (int i1 = 0; i1 < buffer1.length; i1++) {
						buffer1[i1] = bufferFinal[n + i1];
						buffer2[i1] = bufferFinal[n + i1 + samples];
					}
					n = n + samples * 2;

					dec.setFloatSignal1(buffer1);
					dec.setFloatSignal2(buffer2);
					dec.fillBit(j);
				}
				int im = dec.compareMatrix();
				if (n + 1 > ConstantsDecoder.NBIT * 2 * ConstantsDecoder.LF
						&& !log1) {
					Log.d("TESTLOG", "log 1 buffer1 " + buffer1[0]);
					Log.d("TESTLOG", "log 1 buffer2 " + buffer2[0]);
					Log.d("TESTLOG",
							"log 4 integral1 "
									+ dec.getIntegral1()[ConstantsDecoder.NBIT - 1]);
					Log.d("TESTLOG",
							"log 5 integral2 "
									+ dec.getIntegral2()[ConstantsDecoder.NBIT - 1]);
					Log.d("TESTLOG",
							"log 6 energy1 "
									+ (int) dec.getEnergy1()[dec.N_TIME_CONSTANTS - 1][ConstantsDecoder.NBIT - 1]);
					Log.d("TESTLOG",
							"log 7 energy2 "
									+ (int) dec.getEnergy2()[dec.N_TIME_CONSTANTS - 1][ConstantsDecoder.NBIT - 1]);
					Log.d("TESTLOG", "log 20 indice " + n);
					log1 = true;
				}
				if (log1 && !log2 && n + 1 > ConstantsDecoder.NBIT * 3
						* ConstantsDecoder.LF) {
					Log.d("TESTLOG", "log 8 buffer1 " + buffer1[0]);
					Log.d("TESTLOG", "log 8 buffer2 " + buffer2[0]);
					Log.d("TESTLOG", "log 11 integral1 " + dec.getIntegral1()[0]);
					Log.d("TESTLOG", "log 12 integral2 " + dec.getIntegral2()[0]);
					Log.d("TESTLOG", "log 13 energy1 "
							+ (int) dec.getEnergy1()[dec.N_TIME_CONSTANTS - 1][0]);
					Log.d("TESTLOG", "log 14 energy2 "
							+ (int) dec.getEnergy2()[dec.N_TIME_CONSTANTS - 1][0]);
					Log.d("TESTLOG", "log 15 indice " + n);
					log2 = true;
				}
				// n / 44100 is the whole seconds of samples read at 44100 per second.
				if (log2 && n / 44100 >= ConstantsDecoder.TIME_CONSTANT
						&& !log3) {
					Log.d("TESTLOG", "log 16 im= " + im);
					Log.d("TESTLOG", "log 17 i= " + n);
					Log.d("TESTLOG", "log 18 integral1= "
							+ dec.getIntegral1()[ConstantsDecoder.NBIT - 1]);
					Log.d("TESTLOG", "log 19 integral2= "
							+ dec.getIntegral2()[ConstantsDecoder.NBIT - 1]);

					log3 = true;
				}

			}
			endTime = SystemClock.uptimeMillis();
			if (dec.isFound())
				code = dec.getCodeValue() + "Al tempo " + n / 44100
						+ dec.getMethod();
			Log.d(ConstantsDecoder.LOGTAG, "decode() code found " + code);
			time = endTime - startTime;

			// The result joins the code, its time in seconds and the decoder method with the
			// elapsed milliseconds.
			c.code = code + "In " + time;
			Log.d("TEST", "RESULT " + code);

		}
		return c;
	}

	/**
	 * Reads the whole file into memory and converts it to little-endian 16-bit samples, dropping
	 * the 44-byte header; returns null if the file is not found.
	 */
	private short[] LoadFile(String Path) throws IOException {
		File file;
		try {
			file = new File(Path);
			FileInputStream is = new FileInputStream(file);
			long length = file.length();
			// A byte array is indexed by int, so longer files are refused before allocation.
			if (length > Integer.MAX_VALUE) {
				throw new IOException("The file is too big");
			}
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// read returns -1 at end of file, which ends the loop early; the check below then
			// reports a short read.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				is.close();

				throw new IOException("The file was not completely read: "
						+ file.getName());
			}

			is.close();

			int len = bytes.length;

			short buffer[] = new short[len / 2];
			len = len / 2;

			// skip the 44-byte WAV header (22 samples)
			short[] retval = new short[buffer.length - 22];
			int index = 0;
			for (int i = 22; i < retval.length; i++) {

				ByteBuffer bb = ByteBuffer.wrap(bytes);
				bb.order(ByteOrder.LITTLE_ENDIAN);

				short myShort = bb.getShort(i * 2);

				retval[index] = myShort;
				index++;

			}
			return retval;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads a text file holding one sample per line; Short.parseShort throws NumberFormatException
	 * on any line that is not a number in range, and the first 44 entries are left at 0.
	 */
	private short[] LoadFile1(String Path) throws IOException {
		FileInputStream StreamR = new FileInputStream(Path);
		ArrayList<Short> l = new ArrayList<Short>();
		short[] bufferFinal;
		try {
			BufferedReader fr = new BufferedReader(new InputStreamReader(
					StreamR));
			String line = null;
			while ((line = fr.readLine()) != null) {
				l.add(Short.parseShort(line));
			}
			fr.close();
			bufferFinal = new short[l.size()];
			for (int i = 44; i < l.size(); i++) {
				bufferFinal[i] = l.get(i);
			}

			for (int i1 = 2047; i1 < 2037; i1--) {
				Log.d(ConstantsDecoder.LOGTAG, "LoadFile() signal "
						+ bufferFinal[i1]);
			}

			return bufferFinal;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Sets the static method, so the choice also applies to every other instance, then runs the
	 * integrated decode.
	 */
	protected HiEngageEvent decodeIntegrated(byte method) {
		setMethod(method);
		return decodeIntegrated();
	}

	StoreAudioOnFile sof;

	/**
	 * Combines the two paths selected by method: 0 and 1 fill the decoder bit by bit from each
	 * half-window pair and grade energy into progress 0 to 4, while 1 and 2 collect samples into
	 * logBuffer and run Decode on the whole window once per pass. Returns a code, or an error when
	 * recording stopped or the licence check failed.
	 */
	public HiEngageEvent decodeIntegrated() {

		String code = "";
		HiEngageEvent resultCode = new HiEngageEvent();

		LicenseManager lm = new LicenseManager(context);
		if (lm.checkValidity()) {


			long startTime, endTime, time;

			startTime = SystemClock.uptimeMillis();

			int samples = ConstantsDecoder.LARGFINAN;

			buffer1 = new short[samples]; // vettore che conterrà il segnale
			buffer2 = new short[samples]; // vettore che conterrà il segnale

			// Half-windows that fit in logBuffer; for example USWINDOW 8192 and LARGFINAN 1024
			// give 8, so logBuffer fills after 4 bits.
			int multiple = ConstantsDecoder.USWINDOW / samples;
			int n = 0, k = 0, progress = 0;

			initAudio();

			Decoder dec = new Decoder(CodeList.getCodeList(),
					CodeList.getUScodeList());
			boolean audio_buffer_full = false;

			if (decodeAudioTask != null)
				decodeAudioTask.doProgress(progress);
			boolean found = dec.isFound();
			while (started && !found) {

				if (decodeAudioTask != null && decodeAudioTask.checkCancelled()) {
					Log.d(ConstantsDecoder.LOGTAG, "decode() task Cancelled");
					break;
				}

				// Per pass the decoder advances its reading history before new bits are filled.
				if (method == 0 || method == 1) {

					dec.incReadings();
					dec.shiftReading();
				}

				for (int j = 0; j < ConstantsDecoder.NBIT; j++) {

					// Reads the recorder when the processor is fast or METHOD is 2, otherwise
					// reads from sof when slow-processor support is on; if neither holds, k keeps
					// its last value, which is 0 on the first pass.
					if (ConstantsDecoder.FAST_PROC
							|| ConstantsDecoder.METHOD == 2) {

						int readResult = audioRecord.read(buffer1, 0, samples);
						for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
							readResult = audioRecord.read(buffer1, k, samples
									- k);
						}
						// n grows by the buffer1 count here and by the buffer2 count below, so it
						// tracks the samples put into logBuffer.
						n = n + k;

						readResult = audioRecord.read(buffer2, 0, samples);
						for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
							readResult = audioRecord.read(buffer2, k, samples
									- k);
						}
					} else if (ConstantsDecoder.SUPPORT_SLOW_PROC) {
						k = sof.readFile(buffer1);
						n = n + k;
						k = sof.readFile(buffer2);
					}
					// A read that fails or gets nothing (for example the microphone taken by another
					// app, or the recording thread ended) stops the recording and ends decoding.
					if (k < samples) {
						stopRecording();
						break;
					}

					if (method == 0 || method == 1) {
						dec.setFloatSignal1(buffer1);
						dec.setFloatSignal2(buffer2);
						dec.fillBit(j);
					}
					if (method == 2 || method == 1) {
						if (!audio_buffer_full) {
							logBuffer.put(buffer1);
							logBuffer.put(buffer2);
						}
					}

					n = n + k;

					// Once logBuffer holds multiple half-windows, further puts are skipped until
					// Decode clears it at the end of the pass.
					if (n >= multiple * samples) {
						n = 0;
						audio_buffer_full = true;
					}
				}

				if (method == 2 || method == 1) {
					// Decode always gets the whole backing array; clear then moves the position
					// back to 0 so the next pass refills from the start.
					dec.setSignal(logBuffer.array());
					code = dec.Decode(ConstantsDecoder.NBIT2, ConstantsDecoder.Freq,
							ConstantsDecoder.US1, ConstantsDecoder.US2);
					logBuffer.clear();
					audio_buffer_full = false;
					// Without AUTORESTART the first find ends the loop; with it a non-empty code
					// is sent and a fresh decoder keeps listening.
					if (dec.isFound() && !ConstantsDecoder.AUTORESTART) {
						found = dec.isFound();
						break;
					} else if (dec.isFound() && !"".equals(code)) {

						resultCode.code = code;
						dec = new Decoder(CodeList.getCodeList(),
								CodeList.getUScodeList());
						if (decodeAudioTask != null)
							decodeAudioTask.sendFoundCode(resultCode);
						code = "";
					}
				}

				if (method == 0 || method == 1) {

					dec.log("decode() reading1  ", dec.getReading1()[ConstantsDecoder.NUMBER_OF_READINGS - 1]);
					dec.log("decode() reading2  ", dec.getReading2()[ConstantsDecoder.NUMBER_OF_READINGS - 1]);

					int energy = dec.compareMatrix();

					// Energy is graded against the rising thresholds S0 to S3; for example with S1
					// of 10 and S2 of 20, energy 15 gives progress 2.
					if (energy < ConstantsDecoder.S0)
						progress = 0;
					else if (energy >= ConstantsDecoder.S0
							&& energy < ConstantsDecoder.S1)
						progress = 1;
					else if (energy >= ConstantsDecoder.S1
							&& energy < ConstantsDecoder.S2)
						progress = 2;
					else if (energy >= ConstantsDecoder.S2
							&& energy < ConstantsDecoder.S3)
						progress = 3;
					else if (energy >= ConstantsDecoder.S3)
						progress = 4;

				}

				if (decodeAudioTask != null)
					decodeAudioTask.doProgress(progress);

				// Without auto-restart the loop ends once a code is found
				if (!ConstantsDecoder.AUTORESTART)
					found = dec.isFound();

				// With auto-restart the found code is sent and decoding
				// starts again with a new decoder
				else if (dec.isFound() && "".equals(code)) {
					code = dec.getCodeValue();
					resultCode.code = code;
					dec = new Decoder(CodeList.getCodeList(),
							CodeList.getUScodeList());
					if (decodeAudioTask != null)
						decodeAudioTask.sendFoundCode(resultCode);
					code = "";
				}
			}

			// Takes the per-bit decoder's code when one was found and no code is held yet.
			if (dec.isFound() && "".equals(code))
				code = dec.getCodeValue();

			endTime = SystemClock.uptimeMillis();
			time = endTime - startTime;

			// Error 1 means recording never started, or was stopped by the speed test or a failed
			// read, with audio codes enabled on a fast processor. Error 3 means the same on a slow
			// processor. Error 2 is an invalid licence and error 4 the switch notice sent from
			// initAudio. started only turns false in stopRecording, so a loop that ends normally
			// sets no error.
			if (!started && ConstantsDecoder.FAST_PROC && method != -1) {
				resultCode.error = 1;
			} else if (!started && !ConstantsDecoder.FAST_PROC) {
				resultCode.error = 3;
			}

			// After an earlier stop audioRecord is already null, so this call then only stops
			// location updates.
			stopRecording();

			resultCode.code = code;

			if (ConstantsDecoder.isPOWER_SAVING_CONF()) {
				// in power saving mode WM_ON is reset after each run
				ConstantsDecoder.setWM_ON(false);
			}

			return resultCode;

		}
		resultCode.code = code;
		resultCode.error = 2;
		return resultCode;

	}

	/**
	 * Whole-window Decode only, on blocks of 8 half-windows per read, until the decoder reports a
	 * find or cancellation; returns the code from the last Decode call.
	 */
	private HiEngageEvent decodeDeIntegrated() {

		String code = "";
		HiEngageEvent resultCode = new HiEngageEvent();

		System.out.println("ACQUISISCO4");

		LicenseManager lm = new LicenseManager(context);
		if (lm.checkValidity()) {

			long startTime, endTime, time;

			startTime = SystemClock.uptimeMillis();

			int samples = ConstantsDecoder.LARGFINAN;
			int k = 0;

			initAudio();

			buffer = new short[samples * 8];
			Decoder dec = new Decoder(CodeList.getCodeList(),
					CodeList.getUScodeList());

			while (started && !dec.isFound()) {

				if (!cancelled && decodeAudioTask != null
						&& decodeAudioTask.checkCancelled()) {
					Log.d(ConstantsDecoder.LOGTAG, "decode() task Cancelled");
					break;
				}

				int readResult = audioRecord.read(buffer, 0, samples * 8);
				for (k = readResult; k < samples && readResult > 0; k = k + readResult) {
					readResult = audioRecord.read(buffer, k, samples * 8 - k);
				}
				dec.setSignal(buffer);
				code = dec.Decode(ConstantsDecoder.NBIT2, ConstantsDecoder.Freq, ConstantsDecoder.US1, ConstantsDecoder.US2);

			}

			endTime = SystemClock.uptimeMillis();
			time = endTime - startTime;

			if (started)
				audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
			System.out.println("FATTO" + k);

			resultCode.code = code;

			return resultCode;
		}
		resultCode.code = code;
		return resultCode;

	}

	/**
	 * Clears started, which ends every decode loop, and always stops location updates, even when
	 * no recorder is open.
	 */
	private void stopRecording() {

		if (audioRecord != null) {

			if (started)
				audioRecord.stop();
			audioRecord.release();
			started = false;

		}

		audioRecord = null;

		HiEngageLocationManager.stopLocationUpdate();

	}

	byte getMethod() {
		return method;
	}

	void setMethod(byte method) {
		AudioCaptureManager.method = method;
	}

	/**
	 * Runs one decode session from start to end; for example an empty code with NO_ERROR leaves
	 * progress at 4 and tracks STOPPED.
	 */
	public void run() {
		completed = false;
		cancelled = false;
		progress = 1;
		startTracking(context);
		trackEvent("STARTED", context);

		codeResult = decodeIntegrated();

		// Checked in order, so an event that carries both a code and an error counts as failed
		// with progress 3.
		if (!"".equals(codeResult.code) && codeResult.error == HiEngageEvent.NO_ERROR) {
			progress = 2;
			trackEvent("DECODED " + codeResult.code, context);
		} else if (codeResult.error != HiEngageEvent.NO_ERROR) {
			progress = 3;
			trackEvent("FAILED " + codeResult.error, context);
		} else {
			progress = 4;
			trackEvent("STOPPED", context);
		}
		completed = true;

		stopTracking(context);

		// Service mode vs Standalone mode
		if (mHandler != null) {

			// arg1 carries the final state and obj the event, so the handler can tell this final
			// message from a found-code message by its arg1.
			Message msg = Message.obtain();
			msg.arg1 = progress;
			msg.obj = codeResult;

			try {
				mHandler.send(msg);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "Exception sending message", e);
			}

		}

	}

	/**
	 * Sets the shared static flag, so every running instance stops at its next cancel check.
	 */
	public void cancelThread() {
		cancelled = true;
	}

	/**
	 * Checks if the Thread has been requested to cancel or not.
	 * 
	 * @return Returns true if cancel has been requested and false otherwise.
	 */
	public boolean checkCancelled() {
		return cancelled;
	}

	/**
	 * Only the first value goes out, as arg2, while arg1 carries the progress field, which stays 1
	 * during a run; this relies on mHandler being set by a handler constructor.
	 */
	@Override
	public void doProgress(Integer... value) {

		Message msg = Message.obtain();
		msg.arg1 = progress;
		msg.arg2 = value[0];

		try {
			mHandler.send(msg);
		} catch (RemoteException e) {
			// Besides the log, the top stack frame of the failure is sent to the tracker.
			HiEngageTracker.trackEvent(e.getStackTrace()[0].toString(), context);
			Log.w(getClass().getName(), "Exception sending message", e);
		}
	}

	@Override
	public void trackEvent(String event, Context appContext) {
		HiEngageTracker.trackEvent(event, appContext);
	}

	/**
	 * Sends the code with the current progress in arg1, then tracks a DECODED event even when
	 * sending failed.
	 */
	@Override
	public void sendFoundCode(HiEngageEvent code) {

		Message msg = Message.obtain();
		msg.arg1 = progress;
		msg.obj = code;

		try {
			mHandler.send(msg);
		} catch (RemoteException e) {
			Log.w(getClass().getName(), "Exception sending message", e);
		}
		trackEvent("DECODED " + code.code, context);
	}

	/**
	 * run wraps each decode session between startTracking and stopTracking.
	 */
	@Override
	public void startTracking(Context appContext) {
		HiEngageTracker.startTracking(appContext);
	}

	@Override
	public void stopTracking(Context appContext) {
		HiEngageTracker.stopTracking(appContext);
	}

}
