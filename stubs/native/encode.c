/*
 * Stand-in for the native encoder (library "encode") behind com.cyrovan.encodelib.Tool2, which
 * can't be had here. It encrypts nothing; it packs each call's arguments into a plain frame.
 *
 * A command's frame has 31 bytes:
 *   0..4   header: length of the rest (30), 0xFF, 0xFF, 0xFF, version 1
 *   5..6   device type, little-endian
 *   7..12  mac, low 6 bytes, little-endian
 *   13     seq, low byte
 *   14     the command's own code (common: its op_type)
 *   15..28 up to 7 parameters, 16 bits each, little-endian; unused ones are 0
 *   29..30 sum of bytes 5..28, little-endian
 *
 * encode() returns 26 bytes:
 *   0 deviceType, 1 sqc, 2 device, 3 bl_flag, 4 enc_len, 5..6 port, 7 length of build,
 *   8..15 build (first 8 bytes), 16 length of sign, 17..23 sign (first 7 bytes), 24..25 sum of 0..23
 */
#include <jni.h>
#include <string.h>

#define FRAME 31
#define ENCODED 26

static void put16(unsigned char *at, int value) {
    at[0] = value & 0xff;
    at[1] = (value >> 8) & 0xff;
}

static void putSum(unsigned char *frame, int from, int to) {
    int sum = 0;
    for (int i = from; i < to; i++) {
        sum += frame[i];
    }
    put16(frame + to, sum);
}

static jbyteArray toJava(JNIEnv *env, const unsigned char *bytes, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

static jbyteArray command(JNIEnv *env, jint type, jlong mac, jint seq, int code,
                          const int *params, int count) {
    unsigned char frame[FRAME] = {FRAME - 1, 0xFF, 0xFF, 0xFF, 1};
    put16(frame + 5, type);
    for (int i = 0; i < 6; i++) {
        frame[7 + i] = (mac >> (8 * i)) & 0xff;
    }
    frame[13] = seq & 0xff;
    frame[14] = code & 0xff;
    for (int i = 0; i < count && i < 7; i++) {
        put16(frame + 15 + 2 * i, params[i]);
    }
    putSum(frame, 5, 29);
    return toJava(env, frame, FRAME);
}

/* One native command: its name, its code, (its parameters after seq), and their values in order. */
#define PARAMETERS(...) __VA_ARGS__
#define COMMAND(name, code, declared, ...)                                                     \
    JNIEXPORT jbyteArray JNICALL Java_com_cyrovan_encodelib_Tool2_##name(                      \
            JNIEnv *env, jclass cls, jint type, jlong mac, jint seq PARAMETERS declared) {     \
        int params[] = {__VA_ARGS__};                                                          \
        return command(env, type, mac, seq, code, params, sizeof params / sizeof params[0]);   \
    }

COMMAND(genericOnOff, 0x01, (, jboolean plug), plug)
COMMAND(dimming, 0x02, (, jint level, jint color), level, color)
COMMAND(dimmingNight, 0x03, (), 0)
COMMAND(rgbSwitch, 0x04, (, jint rgb_val, jint rgb_light, jint rgb), rgb_val, rgb_light, rgb)
COMMAND(warmOnOff, 0x05, (, jint val, jboolean bright), val, bright)
COMMAND(rgbOnOff, 0x06, (, jint mode), mode)
COMMAND(rgbAuto, 0x07, (, jboolean autoOn), autoOn)
COMMAND(lockOnOff, 0x08, (, jboolean plug), plug)
COMMAND(sceneOn, 0x09, (), 0)
COMMAND(sceneSwitch, 0x0A, (, jint scene), scene)
COMMAND(bindLockOnOff, 0x0B, (, jboolean plug), plug)
COMMAND(fanMode, 0x0C, (, jshort mode), mode)
COMMAND(swingOnOff, 0x0D, (, jboolean plug), plug)
COMMAND(fanSwayOnOff, 0x0E, (, jint mode), mode)
COMMAND(fanSpeed, 0x0F, (, jshort speed, jshort fan_val), speed, fan_val)
COMMAND(ventilation, 0x10, (, jshort ventilation), ventilation)
COMMAND(aidOnOff, 0x11, (, jboolean plug), plug)
COMMAND(bathOnOff, 0x12, (, jboolean plug), plug)
COMMAND(temperature, 0x13, (, jshort temp, jshort mode), temp, mode)
COMMAND(dryOnOff, 0x14, (, jboolean plug), plug)
COMMAND(windDircOnOff, 0x15, (, jboolean plug), plug)
COMMAND(lampOnOff, 0x16, (, jboolean plug), plug)
COMMAND(binding, 0x17, (, jboolean plug), plug)
COMMAND(timingClose, 0x18, (, jint timing), timing)
COMMAND(sceneReset, 0x19, (, jint scene), scene)
COMMAND(sceneSet, 0x1A, (, jint scene), scene)

JNIEXPORT jbyteArray JNICALL Java_com_cyrovan_encodelib_Tool2_common(
        JNIEnv *env, jclass cls, jint type, jlong mac, jint seq, jint op_type, jint param_1,
        jint param_2, jint param_3, jint param_4, jint param_5, jint param_6, jint param_7) {
    int params[] = {param_1, param_2, param_3, param_4, param_5, param_6, param_7};
    return command(env, type, mac, seq, op_type, params, 7);
}

/* Copies up to max bytes of array to at, and returns the array's length (0 for null). */
static int copyBytes(JNIEnv *env, jbyteArray array, unsigned char *at, int max) {
    if (array == NULL) {
        return 0;
    }
    int length = (*env)->GetArrayLength(env, array);
    (*env)->GetByteArrayRegion(env, array, 0, length < max ? length : max, (jbyte *) at);
    return length;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyrovan_encodelib_Tool2_encode(
        JNIEnv *env, jclass cls, jint deviceType, jint sqc, jint device, jbyteArray build,
        jint bl_flag, jbyteArray sign, jint enc_len, jint port) {
    unsigned char out[ENCODED];
    memset(out, 0, sizeof out);
    out[0] = deviceType & 0xff;
    out[1] = sqc & 0xff;
    out[2] = device & 0xff;
    out[3] = bl_flag & 0xff;
    out[4] = enc_len & 0xff;
    put16(out + 5, port);
    out[7] = copyBytes(env, build, out + 8, 8) & 0xff;
    out[16] = copyBytes(env, sign, out + 17, 7) & 0xff;
    putSum(out, 0, 24);
    return toJava(env, out, ENCODED);
}

JNIEXPORT jstring JNICALL Java_com_cyrovan_encodelib_Tool2_init(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "encode stand-in 1: ready");
}
