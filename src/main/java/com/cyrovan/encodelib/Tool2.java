/*
 * Declares a bridge to a native library named encode. Each static method passes a device type, a
 * mac value, a sequence number and command-specific arguments to native code and gets back a byte
 * array. No Java logic sits between the caller and the native code, so any argument checks and the
 * byte layout are handled entirely on the native side. The int constants at the end are distinct
 * single-bit values.
 */
package com.cyrovan.encodelib;

public class Tool2 {
    static {
        // Runs once, when the class is first initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and none of the native methods can be
        // called.
        System.loadLibrary("encode");
    }
    /**
     * The only method that returns a String rather than bytes and takes no arguments.
     */
    public static native String init();
    /**
     *
     * @param deviceType 设备类型
     * @param plug 0/1 000 关 001 开
     */
    public static native byte[] genericOnOff(int deviceType, long mac, int seq, boolean plug);

    public static native byte[] dimming(int deviceType, long mac, int seq, int level, int color);

    public static native byte[] dimmingNight(int deviceType, long mac, int seq);
    public static native byte[] rgbSwitch(int deviceType, long mac, int seq, int rgb_val, int rgb_light, int rgb);
    public static native byte[] warmOnOff(int deviceType, long mac, int seq, int val,boolean bright);
    public static native byte[] rgbOnOff(int deviceType, long mac, int seq, int mode);
    public static native byte[] rgbAuto(int deviceType, long mac, int seq, boolean auto);
    public static native byte[] lockOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] sceneOn(int deviceType, long mac, int seq);
    public static native byte[] sceneSwitch(int deviceType, long mac, int seq, int scene);
    public static native byte[] bindLockOnOff(int deviceType, long mac, int seq, boolean plug);
    /**
     * Takes a short, so callers holding an int need an explicit cast, and values outside
     * -32768..32767 wrap during that cast before reaching native code.
     */
    public static native byte[] fanMode(int deviceType, long mac, int seq, short mode);
    public static native byte[] swingOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] fanSwayOnOff(int deviceType, long mac, int seq, int mode);
    public static native byte[] fanSpeed(int deviceType, long mac, int seq, short speed, short fan_val);
    public static native byte[] ventilation(int deviceType, long mac, int seq, short ventilation);
    public static native byte[] aidOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] bathOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] temperature(int deviceType, long mac, int seq, short temp, short mode);
    public static native byte[] dryOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] windDircOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] lampOnOff(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] binding(int deviceType, long mac, int seq, boolean plug);
    public static native byte[] timingClose(int deviceType, long mac, int seq, int timing);
    public static native byte[] sceneReset(int deviceType, long mac, int seq, int scene);
    public static native byte[] sceneSet(int deviceType, long mac, int seq, int scene);
    /**
     * The only method here without mac or seq; it takes sqc, two byte arrays, a length, a flag and
     * a port instead.
     */
    public static native byte[] encode(int deviceType, int sqc, int device, byte[] build, int bl_flag, byte[] sign, int enc_len, int port);

    /**
     * Generic form: op_type selects the operation and seven int slots carry its parameters; which
     * slots are read is decided in native code.
     */
    public static native byte[] common(int deviceType, long mac, int seq,  int op_type,
                                         int param_1, int param_2, int param_3, int param_4,
                                         int param_5, int param_6, int param_7);
    /**
     * Each constant is one bit: 1<<8 is 256 (0x100), followed by 512, 1024 and 2048, so they never
     * overlap and can be ORed together or tested with a mask.
     */
    public static final int TYPE_LMP=0x1 <<8;
    public static final int TYPE_FAN=0x1 <<9;
    public static final int TYPE_FLP=0x1 <<10;
    public static final int TYPE_BTH=0x1 <<11;
}
