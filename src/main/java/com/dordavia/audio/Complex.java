/*
 * Mutable float real and imaginary parts, the FFT's input sample type.
 */
package com.dordavia.audio;

public class Complex {
    public float re;
    public float im;

    public Complex(float re, float im) {
        this.re = re;
        this.im = im;
    }
}
