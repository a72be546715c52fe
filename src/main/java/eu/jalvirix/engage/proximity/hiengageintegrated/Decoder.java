/*
 * Turns successive audio frames into a numeric code by two routes. In the per-bit route, the
 * caller shifts the history with shiftReading and loads both channels through setFloatSignal1 and
 * setFloatSignal2. It then calls fillBit for each bit index, which stores a native bit reading and
 * energy per channel. Last, compareMatrix accepts a code when enough recent rows agree or when
 * every bit's energy integral is strong enough, and getValue checks that code against the codes
 * list. Decode is a separate one-shot route that passes the whole signal buffer to native code and
 * checks the result against uscodes.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.util.Log;

import java.util.Arrays;

/**
 * classe decoder
 */
class Decoder {

    /**
     * Accepted values for the per-bit route; getValue searches it with Arrays.binarySearch, so it
     * must be sorted ascending.
     */
    private int[] codes;
    /**
     * Accepted values for Decode, also searched with Arrays.binarySearch and so also needing
     * ascending order.
     */
    private int[] uscodes;

    private String codeValue;
    private boolean found;
    private boolean truevalue;

    /**
     * Count of readings taken, changed only through incReadings or setReadings; compareMatrix
     * ignores row agreement until it reaches NUMBER_OF_READINGS.
     */
    private int readings;

    private float[] floatsignal;
    private short[] signal;

    private byte[] code;
    private short[] scode;

    /**
     * Bit readings per channel, oldest row first; fillBit writes only the last row and
     * shiftReading moves rows toward index 0, with -1 marking a slot not yet filled.
     */
    private byte[][] reading1;
    private byte[][] reading2;

    /**
     * Bound that each bit's integral magnitude must strictly exceed in
     * checkIntegralForEnergyLevel.
     */
    private float energyLevel;
    /**
     * Per-bit running sums of the newest N_INTEGRAL_TIME energy rows, kept current by fillBit.
     */
    private int[] integral1;
    private int[] integral2;
    private short[][] energy1;
    private short[][] energy2;
    /**
     * Energy totals from the latest compareMatrix call; they pick the channel when both agree and
     * set its return value.
     */
    private int em1;
    private int em2;

    int N_TIME_CONSTANTS;
    int N_INTEGRAL_TIME;
    int ENERGY_MATRIX_ROW;

    private short[] signal1;
    private short[] signal2;

    private float[] floatsignal1;
    private float[] floatsignal2;

    byte[] code1;
    byte[] code2;

    private String method;

    boolean log1, log2;


    Decoder(int[] c, int[] u) {

        log1 = false;
        log2 = false;
        code = new byte[ConstantsDecoder.NBIT];
        method = "Singolo";
        reading1 = new byte[ConstantsDecoder.NUMBER_OF_READINGS][ConstantsDecoder.NBIT];
        reading2 = new byte[ConstantsDecoder.NUMBER_OF_READINGS][ConstantsDecoder.NBIT];
        integral1 = new int[ConstantsDecoder.NBIT];
        integral2 = new int[ConstantsDecoder.NBIT];
        energyLevel = ConstantsDecoder.FIRST_ENERGY_LEVEL;
        found = false;
        truevalue = false;
        codeValue = "";
        em1 = 0;
        em2 = 0;
        code1 = new byte[ConstantsDecoder.NBIT];
        code2 = new byte[ConstantsDecoder.NBIT];
        floatsignal = new float[ConstantsDecoder.LARGFINAN * 16];
        signal = new short[ConstantsDecoder.LARGFINAN * 8];
        signal1 = new short[ConstantsDecoder.LARGFINAN * 2];
        signal2 = new short[ConstantsDecoder.LARGFINAN * 2];
        floatsignal1 = new float[ConstantsDecoder.LARGFINAN * 2];
        floatsignal2 = new float[ConstantsDecoder.LARGFINAN * 2];
        scode = new short[ConstantsDecoder.NBIT];

        // Divisor that turns TIME_CONSTANT and INTEGRATION_TIME into row counts by rounding; for
        // example NBIT_ENERGY 0.5 and TIME_CONSTANT 2.0 give N_TIME_CONSTANTS 4.
        float NBIT_ENERGY = (float) ConstantsDecoder.LF * ConstantsDecoder.NBIT / ConstantsDecoder.FC;
        N_TIME_CONSTANTS = Math.round((ConstantsDecoder.TIME_CONSTANT) / NBIT_ENERGY);
        N_INTEGRAL_TIME = Math.round((ConstantsDecoder.INTEGRATION_TIME) / NBIT_ENERGY);
        System.out.println("N " + N_TIME_CONSTANTS + " " + N_INTEGRAL_TIME);
        // The energy matrices must hold enough rows for both the mean-energy window and the
        // integration window, because each reads back that many rows from the end; one row more
        // keeps the reading that leaves the integration window after shiftReading.
        ENERGY_MATRIX_ROW = Math.max(N_INTEGRAL_TIME + 1, N_TIME_CONSTANTS);
        energy1 = new short[ENERGY_MATRIX_ROW][ConstantsDecoder.NBIT];
        energy2 = new short[ENERGY_MATRIX_ROW][ConstantsDecoder.NBIT];

        this.codes = c;
        this.uscodes = u;
        energyLevel = ConstantsDecoder.FIRST_ENERGY_LEVEL;
        readings = 0;


        // Every reading starts as -1, which checkDifference and getValue treat as an unfilled
        // slot.
        for (int i = 0; i < ConstantsDecoder.NUMBER_OF_READINGS; i++) {
            for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
                reading1[i][j] = -1;
                reading2[i][j] = -1;
            }
        }

        for (int i = 0; i < N_TIME_CONSTANTS; i++) {
            for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
                energy1[i][j] = 0;
                energy2[i][j] = 0;
            }
        }

        for (int i = 0; i < ConstantsDecoder.NBIT; i++) {
            integral1[i] = 0;
            integral2[i] = 0;
        }

    }

    /**
     * Of these native methods, this class calls fillBitNative12FloatInput, decodeAudioFunction and
     * getValueNative.
     */
    native short fillBitNative(short[] signal, int j);

    native short[] fillBitNative12(short[] signal1, short[] signal2, int j, float factor);

    native short[] fillBitNative12withDelay(short[] signal1, short[] signal2, short[] signal1back, short[] signal2back, short delay, float factor, int size);

    native int decodeAudioFunction(short[] signal, float[] floatsignal, int n, int nbit, float soft1, float soft2);

    native short[] fillBitNative12FloatInput(float[] floatsignal1, float[] floatsignal2, int j, float factor);

    native int getValueNative(short[] scode, int NBIT);

    String getCodeValue() {
        return codeValue;
    }

    void setCodeValue(String codeValue) {
        this.codeValue = codeValue;
    }

    short[] getSignal1() {
        return signal1;
    }

    void setSignal1(short[] signal1) {
        this.signal1 = signal1;
    }

    short[] getSignal2() {
        return signal2;
    }

    void setSignal2(short[] signal2) {
        this.signal2 = signal2;
    }

    int getReadings() {
        return readings;
    }


    void setReadings(int readings) {
        this.readings = readings;
    }

    void incReadings() {
        readings++;
    }

    byte[] getCode() {
        return code;
    }


    void setCode(byte[] code) {
        this.code = code;
    }


    byte[][] getReading1() {
        return reading1;
    }


    void setReading1(byte[][] reading1) {
        this.reading1 = reading1;
    }


    byte[][] getReading2() {
        return reading2;
    }


    void setReading2(byte[][] reading2) {
        this.reading2 = reading2;
    }


    public int[] getIntegral1() {
        return integral1;
    }


    void setIntegral1(int[] integral1) {
        this.integral1 = integral1;
    }


    int[] getIntegral2() {
        return integral2;
    }


    void setIntegral2(int[] integral2) {
        this.integral2 = integral2;
    }


    short[][] getEnergy1() {
        return energy1;
    }


    void setEnergy1(short[][] energy1) {
        this.energy1 = energy1;
    }


    short[][] getEnergy2() {
        return energy2;
    }


    void setEnergy2(short[][] energy2) {
        this.energy2 = energy2;
    }


    boolean isFound() {
        return found;
    }


    void setFound(boolean found) {
        this.found = found;
    }


    String getMethod() {
        return method;
    }


    void setMethod(String method) {
        this.method = method;
    }


    short[] getSignal() {
        return signal;
    }

    void setSignal(short[] signal) {
        this.signal = signal;
    }


    /**
     * Copies each row onto the one before it, dropping row 0; the last row keeps its old values
     * until fillBit overwrites it, so this must run before each new set of fillBit calls.
     */
    void shiftReading() {

        for (int im = 0; im < ConstantsDecoder.NUMBER_OF_READINGS - 1; im++) {
            for (int ik = 0; ik < ConstantsDecoder.NBIT; ik++) {
                reading1[im][ik] = reading1[im + 1][ik];
                reading2[im][ik] = reading2[im + 1][ik];

            }

        }

        for (int im = 0; im < ENERGY_MATRIX_ROW - 1; im++) {
            for (int ik = 0; ik < ConstantsDecoder.NBIT; ik++) {
                energy1[im][ik] = energy1[im + 1][ik];
                energy2[im][ik] = energy2[im + 1][ik];
            }

        }

    }


    /**
     * Single-row agreement on either channel takes priority over the integral route; a candidate
     * code sets found and codeValue only if getValue accepts it, and the return value scales the
     * larger energy total whatever the outcome.
     */
    int compareMatrix() {

        found = false;
        //single su 1 e 2 delle matrici
        boolean maybeFoundSingle = false;
        boolean maybeFoundIntegral = false;
        boolean foundSingle1 = false;
        boolean foundSingle2 = false;

        boolean foundIntegral1 = checkIntegralForEnergyLevel(integral1);
        boolean foundIntegral2 = checkIntegralForEnergyLevel(integral2);
        em1 = meanEnergy(energy1);
        em2 = meanEnergy(energy2);


        //ciclo per modalità di riconoscimento con le matrici
        int ru1 = 0;
        int ru2 = 0;
        // Compares the newest row k with each older row k1, counting matches per channel; the loop
        // stops once either channel is found, so both are found only if they reach the count in
        // the same pass.
        for (int k = ConstantsDecoder.NUMBER_OF_READINGS
                - 1, k1 = k - 1; k1 >= 0
                && !foundSingle1 && !foundSingle2 && !ConstantsDecoder.ONLY_INTEGRAL; k1--) {
            //soglia per matrice 1
            int diff1 = checkDifference(reading1[k], reading1[k1]);
            if (diff1 < ConstantsDecoder.KR)
                ru1++;

            // The newest row plus N_OF_ROWS_SAME_VALUE - 1 matching older rows make a match; the
            // readings check keeps rows from construction out of this test.
            if (readings >= ConstantsDecoder.NUMBER_OF_READINGS && ru1 == ConstantsDecoder.N_OF_ROWS_SAME_VALUE - 1) {
                Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() ru1 " + ru1);
                foundSingle1 = true;
                // This refers to the last row itself, not a copy, so its contents change at the
                // next shiftReading; getValue below reads it before then.
                code1 = reading1[k];
            }
            //soglia per matrice 2
            int diff2 = checkDifference(reading2[k], reading2[k1]);
            if (diff2 < ConstantsDecoder.KR)
                ru2++;

            if (readings >= ConstantsDecoder.NUMBER_OF_READINGS && ru2 == ConstantsDecoder.N_OF_ROWS_SAME_VALUE - 1) {
                Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() ru2 " + ru2);
                foundSingle2 = true;
                code2 = reading2[k];
            }
        }

        //se trovo entrambi
        if (foundSingle1 && foundSingle2) {
            Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() found single1 e 2");
            maybeFoundSingle = true;
            // On equal energy totals, channel 2 wins.
            if (em1 > em2)
                code = code1;
            else
                code = code2;
            method = "SINGOLO";
        }
        //se trovo solo 1
        else if (foundSingle1) {
            Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() found single1");
            maybeFoundSingle = true;
            code = code1;
            method = "SINGOLO";
        }
        //se trovo solo 2
        else if (foundSingle2) {
            Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() found single2");
            maybeFoundSingle = true;
            code = code2;
            method = "SINGOLO";
        }
        //se sono integrali
        //se trovo integrale su 1 e 2
        else if (ConstantsDecoder.INTEGRAL && foundIntegral1 && foundIntegral2) {
            Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() metodo integrale 1 e 2");
            maybeFoundIntegral = true;
            // compareIntegral12 returns false on a tie, so channel 2 wins ties here too.
            if (compareIntegral12())
                code = getCodeFromIntegral(integral1);
            else
                code = getCodeFromIntegral(integral2);
            method = "INTEGRALE";
        }
        //se trovo solo integrale su 1
        else if (ConstantsDecoder.INTEGRAL && foundIntegral1) {
            Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() metodo integrale 1");
            maybeFoundIntegral = true;
            code = getCodeFromIntegral(integral1);
            method = "INTEGRALE";
        }
        //se trovo solo integrale su 2
        else if (ConstantsDecoder.INTEGRAL && foundIntegral2) {
            Log.d(ConstantsDecoder.LOGTAG, "Decoder.compareMatrix() metodo integrale 2");
            maybeFoundIntegral = true;
            code = getCodeFromIntegral(integral2);
            method = "INTEGRALE";
        }

        if (maybeFoundSingle || maybeFoundIntegral) {
            int value = getValue();

            if (value > 0) {
                found = true;
                // A value of 0 or -1 leaves found false and codeValue unchanged from earlier
                // calls.
                codeValue = "w" + Integer.toString(value);        //aggiorna solo se è stato trovato un codice valido
            }
        }

        // With N_TIME_CONSTANTS 4 and NBIT 16 the divisor is 6.4, so a larger total of 640 returns
        // 100.
        int max = em1 >= em2 ? em1 : em2;
        return Math.round(max / (0.1f * N_TIME_CONSTANTS * ConstantsDecoder.NBIT));
    }


    /**
     * Sums each bit's energy over the newest N_TIME_CONSTANTS rows, then adds the absolute values
     * of those per-bit sums, so signs cancel within a bit but not across bits.
     */
    private int meanEnergy(short[][] energy) {
        int em = 0;
        int[] e = new int[ConstantsDecoder.NBIT];

        for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
            e[j] = 0;
        }


        for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
            for (int i = ENERGY_MATRIX_ROW - 1; i >= ENERGY_MATRIX_ROW
                    - N_TIME_CONSTANTS; i--) {
                e[j] = e[j] + energy[i][j];
            }
        }

        for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
            if (e[j] < 0)
                em -= e[j];
            else
                em += e[j];
        }

        return em;
    }


    /**
     * True only when channel 1's sum of absolute integrals is strictly larger than channel 2's.
     */
    private boolean compareIntegral12() {

        int s1 = 0, s2 = 0;

        for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
            if (integral1[j] >= 0)
                s1 += integral1[j];
            else
                s1 += integral1[j] * (-1);
            if (integral2[j] >= 0)
                s2 += integral2[j];
            else
                s2 += integral2[j] * (-1);
        }

        return s1 > s2;

    }


    /**
     * Maps each non-negative integral to bit 1 and each negative one to 0; a zero never reaches
     * here because checkIntegralForEnergyLevel rejects it.
     */
    private byte[] getCodeFromIntegral(int[] integral) {

        byte[] c = new byte[ConstantsDecoder.NBIT];

        for (int j = 0; j < ConstantsDecoder.NBIT; j++) {
            c[j] = integral[j] >= 0 ? (byte) 1 : (byte) 0;
        }
        log("Decoder.getCodeFromIntegral  ", c);
        return c;
    }

    private int signum(int x) {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }


    /**
     * Counts bits whose integral lies strictly outside the band from -energyLevel to energyLevel;
     * with energyLevel 100, 150 and -120 count but 100 and 0 do not, and every bit must count.
     */
    private boolean checkIntegralForEnergyLevel(int[] integral) {
        int j = 0;
        for (int i = 0; i < ConstantsDecoder.NBIT; i++) {
            if (integral[i] > 0 && integral[i] > energyLevel)
                j++;
            if (integral[i] < 0 && integral[i] < -energyLevel)
                j++;
        }
        return j == ConstantsDecoder.NBIT;
    }


    /**
     * Returns the sum of squared per-bit differences, or Integer.MAX_VALUE as soon as either row
     * holds a negative entry, so an unfilled row gets the largest distance.
     */
    private int checkDifference(byte[] reading1, byte[] reading2) {
        int sum = 0;

        for (int i = 0; i < reading1.length; i++) {
            if (reading1[i] < 0 || reading2[i] < 0) {
                sum = Integer.MAX_VALUE;
                break;
            }

            int diff = reading1[i] - reading2[i];
            sum = sum + diff * diff;
        }

        return sum;
    }


    /**
     * Any bit other than 0 or 1, such as a -1 left from construction, gives -1 before native code
     * is called.
     */
    int getValue() {

        for (int i = 0; i < ConstantsDecoder.NBIT; i++) {
            if (code[i] == 1) {
                scode[i] = 1;
            } else if (code[i] == 0) {
                scode[i] = 0;
            } else {
                return -1;
            }
        }

        int x = getValueNative(scode, ConstantsDecoder.NBIT);

        // Returns the native result only if it appears in codes; otherwise -1.
        return Arrays.binarySearch(codes, x) >= 0 ? x : -1;
    }


    void log(String pre, byte[] v) {
    }

    void log(String pre, short[] v) {
        String s = "";
        for (int i = 0; i < v.length; i++)
            s += " " + v[i];
        Log.d(ConstantsDecoder.LOGTAG, pre + s);
    }

    void log(String pre, int[] v) {
        String s = "";
        for (int i = 0; i < v.length; i++)
            s += " " + v[i];
        Log.d(ConstantsDecoder.LOGTAG, pre + s);
    }


    /**
     * Fills bit j of the newest row for both channels from the float buffers last set through
     * setFloatSignal1 and setFloatSignal2.
     */
    void fillBit(int j) {

        short[] s;
        int ROWS = ConstantsDecoder.NUMBER_OF_READINGS;

        s = fillBitNative12FloatInput(floatsignal1, floatsignal2, ConstantsDecoder.LARGFINAN, ConstantsDecoder.KD);
        // s holds channel 1's bit reading and energy in s[0] and s[1], then channel 2's in s[2]
        // and s[3]; the bit reading is narrowed to a byte.
        reading1[ROWS - 1][j] = (byte) s[0];

        // Running sum over the last N_INTEGRAL_TIME energies. shiftReading must run before a new
        // reading, so the reading that leaves the window is the row just before its last
        // N_INTEGRAL_TIME rows.
        integral1[j] = integral1[j] + s[1] - energy1[ENERGY_MATRIX_ROW - N_INTEGRAL_TIME - 1][j];
        energy1[ENERGY_MATRIX_ROW - 1][j] = s[1];
        // log1 turns on once the last bit index has been filled, and log2 once a later fill of bit
        // 0 follows; neither is reset in this class.
        if (j == ConstantsDecoder.NBIT - 1)
            log1 = true;
        if (j == 0 && log1) {
            log2 = true;
        }
        reading2[ROWS - 1][j] = (byte) s[2];
        integral2[j] = integral2[j] + s[3] - energy2[ENERGY_MATRIX_ROW - N_INTEGRAL_TIME - 1][j];
        energy2[ENERGY_MATRIX_ROW - 1][j] = s[3];

    }

    /**
     * Scales the first LARGFINAN * 8 samples for native decoding and returns the result prefixed
     * with "a" when uscodes lists it, or "" otherwise; found is set on success but never cleared
     * here.
     */
    String Decode(int n, int nbit, float soft1, float soft2) {
        String ret = "";
        for (int i = 0; i < ConstantsDecoder.LARGFINAN * 8; i++) {
            // Divides by 32768 to map 16-bit samples into -1.0 up to just below 1.0; for example
            // -32768 gives -1.0 and 16384 gives 0.5.
            floatsignal[i] = (float) signal[i] / 32768.0f;
        }


        int retValInt = decodeAudioFunction(signal, floatsignal, n, nbit, soft1, soft2);


        if (retValInt >= 0) {
            if (Arrays.binarySearch(uscodes, retValInt) >= 0) {
                setFound(true);
                ret = "a" + Integer.toString(retValInt);
                truevalue = true;
            }
        }
        return ret;
    }


    /**
     * Converts only the first LARGFINAN samples, so s must hold at least that many, and the rest
     * of the buffer keeps its earlier contents.
     */
    public void setFloatSignal1(short[] s) {

        for (int i = 0; i < ConstantsDecoder.LARGFINAN; i++) {
            floatsignal1[i] = (float) s[i] / 32768.0f;
        }
    }


    public void setFloatSignal2(short[] s) {
        for (int i = 0; i < ConstantsDecoder.LARGFINAN; i++) {
            floatsignal2[i] = (float) s[i] / 32768.0f;
        }
    }

}
