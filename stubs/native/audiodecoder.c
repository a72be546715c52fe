/*
 * Stand-in for the native library "audiodecoder-jni" (the SDK's audio watermark and ultrasound
 * code decoder), which can't be had here. It implements, in plain C, the natives that the Java
 * code calls, each computing its result from its input by the simple rules below; a test signal
 * must be made for these rules. The other natives that Decoder declares are not called, and not
 * provided.
 *
 * Audio is taken as recorded by the SDK: 44100 samples a second (ConstantsDecoder.FC), scaled by
 * Decoder to [-1, 1).
 * - Watermark: each half-window carries one bit as a tone, BIT1_HZ for 1 and BIT0_HZ for 0.
 * - Ultrasound: a window holds n equal slots, each carrying one bit as the carrier on (1) or off
 *   (0); the carrier is measured against a reference at REFERENCE_RATIO times its frequency.
 * - Bits make a value most significant bit first.
 *
 * Built by: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *           -o libaudiodecoder-jni.so stubs/native/audiodecoder.c -lm
 */
#include <jni.h>
#include <math.h>

#define SAMPLE_RATE 44100.0
#define BIT0_HZ 2000.0
#define BIT1_HZ 3000.0
#define REFERENCE_RATIO 0.9

/* Amplitude of the tone at freq in x[0..n-1] (Goertzel): a sine of amplitude A gives about A. */
static double tone_amplitude(const float *x, int n, double freq)
{
	double c = 2.0 * cos(2.0 * M_PI * freq / SAMPLE_RATE);
	double s0, s1 = 0.0, s2 = 0.0, power;
	int i;

	for (i = 0; i < n; i++) {
		s0 = x[i] + c * s1 - s2;
		s2 = s1;
		s1 = s0;
	}
	power = s1 * s1 + s2 * s2 - c * s1 * s2;
	return power > 0.0 ? 2.0 * sqrt(power) / n : 0.0;
}

/*
 * One bit and its energy from a half-window of n samples. The bit is the stronger tone; the
 * energy is the level of that tone in dB of 16-bit sample units (20 log10 of its amplitude in
 * samples), positive for 1 and negative for 0, so that Decoder's integrals take the bit's sign.
 * When the tones differ by no more than factor times their sum, or the level is not above 0 dB,
 * the bit is -1 (not read) and the energy 0.
 */
static void read_bit(const float *x, int n, float factor, jshort *bit, jshort *energy)
{
	double a0 = tone_amplitude(x, n, BIT0_HZ);
	double a1 = tone_amplitude(x, n, BIT1_HZ);
	double level = 20.0 * log10((a1 > a0 ? a1 : a0) * 32768.0 + 1e-12);

	if (fabs(a1 - a0) <= factor * (a1 + a0) || level <= 0.0) {
		*bit = -1;
		*energy = 0;
	} else {
		*bit = a1 > a0 ? 1 : 0;
		*energy = (jshort) lround(a1 > a0 ? level : -level);
	}
}

/*
 * Decoder.fillBit: floatsignal1 and floatsignal2 are the two half-windows of a bit, j samples
 * each, read as channels 1 and 2. Returns { bit 1, energy 1, bit 2, energy 2 }.
 */
JNIEXPORT jshortArray JNICALL Java_eu_jalvirix_engage_proximity_hiengageintegrated_Decoder_fillBitNative12FloatInput
		(JNIEnv *env, jobject obj, jfloatArray floatsignal1, jfloatArray floatsignal2, jint j, jfloat factor)
{
	jshort s[4];
	jshortArray result;
	jfloat *x1 = (*env)->GetFloatArrayElements(env, floatsignal1, NULL);
	jfloat *x2 = (*env)->GetFloatArrayElements(env, floatsignal2, NULL);

	read_bit(x1, j, factor, &s[0], &s[1]);
	read_bit(x2, j, factor, &s[2], &s[3]);
	(*env)->ReleaseFloatArrayElements(env, floatsignal1, x1, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, floatsignal2, x2, JNI_ABORT);

	result = (*env)->NewShortArray(env, 4);
	(*env)->SetShortArrayRegion(env, result, 0, 4, s);
	return result;
}

/* Decoder.getValue: the NBIT bits of scode (0 or 1), most significant first, as a value. */
JNIEXPORT jint JNICALL Java_eu_jalvirix_engage_proximity_hiengageintegrated_Decoder_getValueNative
		(JNIEnv *env, jobject obj, jshortArray scode, jint nbit)
{
	jint value = 0;
	int i;
	jshort *bits = (*env)->GetShortArrayElements(env, scode, NULL);

	for (i = 0; i < nbit; i++)
		value = (value << 1) | (bits[i] & 1);
	(*env)->ReleaseShortArrayElements(env, scode, bits, JNI_ABORT);
	return value;
}

/*
 * Decoder.Decode, called with (NBIT2, Freq, US1, US2): the ultrasound window is signal's length
 * in samples of floatsignal, split into nbits slots with the carrier at freq Hz. A slot is 1 when
 * its carrier is at least soft2 times the reference, and 0 when it is zero or below soft1 times
 * the reference; in between the window is unreadable. Returns the code, or -1 when the window is
 * unreadable or no slot carries the carrier.
 */
JNIEXPORT jint JNICALL Java_eu_jalvirix_engage_proximity_hiengageintegrated_Decoder_decodeAudioFunction
		(JNIEnv *env, jobject obj, jshortArray signal, jfloatArray floatsignal, jint nbits, jint freq,
		jfloat soft1, jfloat soft2)
{
	jint value = 0, ones = 0;
	int i, slot = nbits > 0 ? (*env)->GetArrayLength(env, signal) / nbits : 0;
	jfloat *x = (*env)->GetFloatArrayElements(env, floatsignal, NULL);

	for (i = 0; i < nbits && slot > 0; i++) {
		double carrier = tone_amplitude(x + i * slot, slot, freq);
		double reference = tone_amplitude(x + i * slot, slot, freq * REFERENCE_RATIO);

		value <<= 1;
		if (carrier > 0.0 && carrier >= soft2 * reference) {
			value |= 1;
			ones++;
		} else if (carrier > 0.0 && carrier >= soft1 * reference) {
			break;	/* between the thresholds: unreadable */
		}
	}
	(*env)->ReleaseFloatArrayElements(env, floatsignal, x, JNI_ABORT);
	return i == nbits && ones > 0 ? value : -1;
}

/*
 * HiEngageBeaconListManager.findNearest: the nearest beacon counts only when the relative gap
 * between the two best accuracy averages, (farthest - nearer) / farthest, is above rap. Returns 1
 * when it is, 0 otherwise.
 */
JNIEXPORT jint JNICALL Java_eu_jalvirix_engage_proximity_hiengageintegrated_HiEngageBeaconListManager_isValidNearer
		(JNIEnv *env, jobject obj, jdouble nearer, jdouble farthest, jdouble rap)
{
	return farthest > 0.0 && (farthest - nearer) / farthest > rap ? 1 : 0;
}
