/*
 * Compares each command's advertisements with frames the test builds itself from Tool2 with the
 * same values. assertSent builds a shared argument map, overlays the command's own pairs and
 * checks the answer. It then waits for each of the two expected UUID lists in turn. Every test
 * starts a fresh app, and commands within a test reuse it. Since each wait matches a whole UUID
 * list, an earlier command still on air cannot satisfy a later check.
 */
package com.iot.smartlamp;

import static com.iot.smartlamp.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrovan.encodelib.Tool2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each command is answered and goes on air, in turns, as the 13 service UUIDs of bytes 5 to 30 of
 * the encoder's frame for its own arguments and as those of its encode() frame.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * Every frame in these tests is built with the LMP type.
     */
    private static final int TYPE = Tool2.TYPE_LMP;
    /**
     * A 5-byte MAC, too large for an int, so it reaches the plugin as a Long.
     */
    private static final long MAC = 0xA1B2C3D4E5L;
    private DartSide dart;

    @Before
    public void startApp() {
        dart = new DartSide(true);
    }

    /** The UUIDs that 26 bytes of a frame from the given one give, each byte pair swapped. */
    private static List<String> uuidsOf(byte[] frame, int from) {
        List<String> uuids = new ArrayList<>();
        // Thirteen pairs: from 5 the loop reads indices 5 to 30, so the frame needs at least 31
        // bytes; from 0 it reads 0 to 25, the 26 bytes of encode(). Bytes {0x34, 0x12} at i and
        // i+1 give "1234". Formatter prints a negative Byte with %X as unsigned, so (byte) 0xFE
        // prints as "FE".
        for (int i = from; i < from + 26; i += 2) {
            uuids.add(String.format("%02X%02X", frame[i + 1], frame[i]));
        }
        return uuids;
    }

    /** Sends the command with type, MAC, seq, its own arguments and the encode() ones. */
    private void assertSent(String method, int seq, byte[] frame, Object... own)
            throws InterruptedException {
        // count, opcode, uk2, address, groupIndex, the two payload lengths and src must match the
        // encode() call below, or the second expected list will not match what goes on air.
        Map<String, Object> arguments = args("type", TYPE, "var1", MAC, "var2", seq,
                "duration", 2000, "count", 3, "opcode", 0x82, "uk2", 1,
                "address", new byte[] {0x12, 0x34}, "groupIndex", 0,
                "payloadlength2", new byte[] {5, 6}, "payloadlength1", 2, "src", 1);
        // Put last so that the command's own pairs override the defaults, for example Common's
        // var1 of 0x7F replacing MAC.
        arguments.putAll(args(own));
        assertEquals(method, "success: null", dart.call(method, arguments));
        // The frame's list is waited for first and then the encode() list, so both sets of the
        // turn must appear on air within about 2 s each.
        for (List<String> expected : Arrays.asList(uuidsOf(frame, 5), uuidsOf(Tool2.encode(3, 0x82, 1,
                new byte[] {0x12, 0x34}, 0, new byte[] {5, 6}, 2, 1), 0))) {
            // On timeout awaitAdvertised returns the last data even if it does not match, so a
            // wrong frame shows up as a failed equality with both lists.
            assertEquals(method, expected, DartSide.uuids(
                    DartSide.awaitAdvertised(data -> DartSide.uuids(data).equals(expected))));
        }
    }

    @Test
    public void commonSendsItsOpCodeAndParameters() throws InterruptedException {
        // A small mac arrives as an Integer.
        assertSent("Common", 9, Tool2.common(TYPE, 0x7F, 9, 0x40, 1, 2, 3, 4, 5, 6, 0x1234),
                "var1", 0x7F, "opCode", 0x40, "p0", 1, "p1", 2, "p2", 3, "p3", 4, "p4", 5, "p5", 6,
                "p6", 0x1234);
    }

    @Test
    public void lampCommandsSendTheirFrames() throws InterruptedException {
        assertSent("LampOnOff", 1, Tool2.lampOnOff(TYPE, MAC, 1, true), "flag", true);
        assertSent("GenericOnOff", 2, Tool2.genericOnOff(TYPE, MAC, 2, false), "flag", false);
        assertSent("Dimming", 3, Tool2.dimming(TYPE, MAC, 3, 80, 40), "var3", 80, "var4", 40);
        assertSent("DimmingNight", 4, Tool2.dimmingNight(TYPE, MAC, 4));
        assertSent("RgbSwitch", 5, Tool2.rgbSwitch(TYPE, MAC, 5, 255, 60, 2),
                "var3", 255, "var4", 60, "var5", 2);
        assertSent("RgbAuto", 6, Tool2.rgbAuto(TYPE, MAC, 6, true), "flag", true);
        assertSent("TimingClose", 7, Tool2.timingClose(TYPE, MAC, 7, 30), "var3", 30);
    }

    @Test
    public void sceneCommandsSendTheirFrames() throws InterruptedException {
        assertSent("SceneOn", 1, Tool2.sceneOn(TYPE, MAC, 1));
        assertSent("SceneSet", 2, Tool2.sceneSet(TYPE, MAC, 2, 3), "var3", 3);
        // SceneCopy is expected to send the same frame that sceneSet builds, with its own var3.
        assertSent("SceneCopy", 3, Tool2.sceneSet(TYPE, MAC, 3, 4), "var3", 4);
        assertSent("SceneReset", 4, Tool2.sceneReset(TYPE, MAC, 4, 5), "var3", 5);
        assertSent("SceneSwitch", 5, Tool2.sceneSwitch(TYPE, MAC, 5, 6), "var3", 6);
    }

    @Test
    public void lockAndBindingCommandsSendTheirFrames() throws InterruptedException {
        // LockDevice and LockPairing are both expected to send lockOnOff frames, with flag true
        // and false.
        assertSent("LockDevice", 1, Tool2.lockOnOff(TYPE, MAC, 1, true), "flag", true);
        assertSent("LockPairing", 2, Tool2.lockOnOff(TYPE, MAC, 2, false), "flag", false);
        assertSent("bindLockOnOff", 3, Tool2.bindLockOnOff(TYPE, MAC, 3, true), "flag", true);
        assertSent("Binding", 4, Tool2.binding(TYPE, MAC, 4, true), "flag", true);
    }

    @Test
    public void fanCommandsSendTheirFrames() throws InterruptedException {
        assertSent("FanMode", 1, Tool2.fanMode(TYPE, MAC, 1, (short) 2), "var3", 2);
        // var4 arrives as the int -1, whose low 16 bits are 0xFFFF, the same bits as the short the
        // test passes to fanSpeed.
        assertSent("FanSpeed", 2, Tool2.fanSpeed(TYPE, MAC, 2, (short) 3, (short) 0xFFFF),
                "var3", 3, "var4", -1);
        assertSent("SwingOnOff", 3, Tool2.swingOnOff(TYPE, MAC, 3, true), "flag", true);
        assertSent("FanSwayOnOff", 4, Tool2.fanSwayOnOff(TYPE, MAC, 4, 1), "var3", 1);
        assertSent("WindDircOnOff", 5, Tool2.windDircOnOff(TYPE, MAC, 5, true), "flag", true);
        assertSent("Ventilation", 6, Tool2.ventilation(TYPE, MAC, 6, (short) 4), "var3", 4);
    }

    @Test
    public void heaterCommandsSendTheirFrames() throws InterruptedException {
        assertSent("Temperature", 1, Tool2.temperature(TYPE, MAC, 1, (short) 26, (short) 1),
                "var3", 26, "var4", 1);
        assertSent("WarmOnOff", 2, Tool2.warmOnOff(TYPE, MAC, 2, 3, true), "var3", 3, "flag", true);
        assertSent("AidOnOff", 3, Tool2.aidOnOff(TYPE, MAC, 3, false), "flag", false);
    }

    @Test
    public void secondCommandReplacesThePayloadAndStartsTheBurstAgain() throws InterruptedException {
        assertSent("LampOnOff", 1, Tool2.lampOnOff(TYPE, MAC, 1, true), "flag", true);
        // Waits so that the second command lands while the first burst is still partway through.
        Thread.sleep(3000);
        assertSent("LampOnOff", 2, Tool2.lampOnOff(TYPE, MAC, 2, false), "flag", false);
        // The first burst of 20 rounds of 200 ms would have ended by now.
        Thread.sleep(1500);
        // 3000 ms plus 1500 ms, on top of the second send, exceeds the first burst's 4000 ms, so
        // advertising still running shows that the second command started its own burst.
        assertTrue(DartSide.advertiser().getAdvertisementRequestCount() > 0);
    }

    @Test
    public void tool2NativesReturnFramesComputedFromTheirArguments() {
        // 31 bytes, exactly what uuidsOf needs when it reads from index 5 to 30.
        assertEquals(31, Tool2.rgbOnOff(TYPE, MAC, 1, 2).length);
        // Changing only the last argument must change the frame.
        assertFalse(Arrays.equals(Tool2.rgbOnOff(TYPE, MAC, 1, 2), Tool2.rgbOnOff(TYPE, MAC, 1, 3)));
        assertFalse(Arrays.equals(Tool2.bathOnOff(TYPE, MAC, 1, true), Tool2.dryOnOff(TYPE, MAC, 1, true)));
        byte[] encoded = Tool2.encode(1, 2, 3, new byte[] {4}, 5, new byte[] {6}, 7, 8);
        assertEquals(26, encoded.length);
        assertFalse(Arrays.equals(encoded, Tool2.encode(1, 2, 3, new byte[] {9}, 5, new byte[] {6}, 7, 8)));
    }
}
