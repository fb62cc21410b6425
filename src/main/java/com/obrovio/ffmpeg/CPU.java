/*
 * Loads the native cpudetect library to report whether the CPU has NEON.
 */
package com.obrovio.ffmpeg;

public class CPU {
    static {
        System.loadLibrary("cpudetect");
    }

    native boolean isNeon();
}
