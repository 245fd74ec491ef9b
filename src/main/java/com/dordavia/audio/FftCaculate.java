package com.dordavia.audio;

public class FftCaculate {

    /**
     * Radix-2 FFT of the samples (their count a power of two).
     *
     * @return the magnitude of each frequency bin divided by the sample count, followed by the
     * sum of those magnitudes as the last element
     */
    public float[] fft(Complex[] data) {
        int n = data.length;
        float[] re = new float[n];
        float[] im = new float[n];
        // Copy in bit-reversed order: data[i] lands at the bit reversal of i. For n = 8 the slots
        // are 0,4,2,6,1,5,3,7. The input array is left unchanged.
        for (int i = 0, j = 0; i < n; i++) {
            re[j] = data[i].re;
            im[j] = data[i].im;
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
        }
        // Butterflies of size 2, 4, up to n, each with twiddle e^(-2πik/len).
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float wr = (float) Math.cos(angle * k);
                    float wi = (float) Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    float tr = re[b] * wr - im[b] * wi;
                    float ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        // For n = 0 the result is a single 0.
        float[] result = new float[n + 1];
        for (int i = 0; i < n; i++) {
            result[i] = (float) Math.sqrt(re[i] * re[i] + im[i] * im[i]) / n;
            result[n] += result[i];
        }
        return result;
    }
}
