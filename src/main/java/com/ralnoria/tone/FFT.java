/*
 * Computes an unscaled forward discrete Fourier transform in place on the real and imaginary
 * arrays, which must hold at least n values each. The constructor fills the tables of n/2 twiddle
 * angles, -2πi/n, once. Each fft call reads them, puts the samples in bit-reversed order, then
 * runs log2(n) butterfly passes of doubling size.
 */
package com.ralnoria.tone;

/**
 * In-place radix-2 forward FFT of a complex signal (real part in x, imaginary part in y),
 * without scaling. The size must be a power of two.
 */
class FFT {

    private final int n;
    private final double[] cos;
    private final double[] sin;

    public FFT(int n) {
        this.n = n;
        // Exactly one set bit means a power of two, so sizes such as 0 or 6 are refused.
        if (Integer.bitCount(n) != 1) {
            throw new IllegalArgumentException("FFT size must be a power of 2");
        }
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }
    }

    public void fft(double[] x, double[] y) {
        // Bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            // Steps j forward as a counter with its bits reversed: for n = 8 and i = 1, 2, 3, j
            // becomes 4, 2, 6, so i = 3 swaps with 6.
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
            if (i < j) {
                double t = x[i]; x[i] = x[j]; x[j] = t;
                t = y[i]; y[i] = y[j]; y[j] = t;
            }
        }

        // Butterflies
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2;
            // A pass of size s needs the angles -2πk/s, which sit at table index k·n/s: with n =
            // 256 and size 4, k = 1 reads index 64.
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    double c = cos[k * step];
                    double s = sin[k * step];
                    int a = start + k;
                    int b = a + half;
                    double tx = x[b] * c - y[b] * s;
                    double ty = x[b] * s + y[b] * c;
                    x[b] = x[a] - tx;
                    y[b] = y[a] - ty;
                    x[a] += tx;
                    y[a] += ty;
                }
            }
        }
    }
}
