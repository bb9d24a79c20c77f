/*
 * Runs as a JUnit test that asserts nothing and only prints each answer that DartSide.call
 * returns. The last two steps wait for advertisements, running the main looper between polls, and
 * print their service UUIDs.
 */
package com.iot.smartlamp;

import static com.iot.smartlamp.DartSide.args;

import com.cyrovan.encodelib.Tool2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start under Robolectric: launches MainActivity with Bluetooth on and, as the Dart UI
 * would, sends a few calls on "ble_plugin", printing each answer and what goes on air.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        DartSide dart = new DartSide(true);
        System.out.println("started: " + dart.app.get().getComponentName().flattenToShortString());
        System.out.println("isAvailable -> " + dart.call("isAvailable", null));
        System.out.println("isOn -> " + dart.call("isOn", null));
        System.out.println("launch -> " + dart.call("launch", args()));
        // var1 carries a 5-byte MAC as a long. The fields after count are the inputs of the
        // encoder's encode() frame, which goes on air in turns with the command's own frame.
        System.out.println("LampOnOff -> " + dart.call("LampOnOff", args("type", Tool2.TYPE_LMP,
                "var1", 0x1A2B3C4D5EL, "var2", 7, "flag", true, "duration", 2000, "count", 1,
                "opcode", 0x82, "uk2", 0, "address", new byte[] {1, 2}, "groupIndex", 0,
                "payloadlength2", new byte[] {3}, "payloadlength1", 1, "src", 1)));
        // Waits for the first advertisement that carries any service UUIDs at all.
        List<String> first = DartSide.uuids(
                DartSide.awaitAdvertised(data -> !data.getServiceUuids().isEmpty()));
        System.out.println("advertised: " + first);
        // Waits for a UUID list different from the first one, which is the other set of the turn.
        // If none comes within about 2 s, awaitAdvertised returns the last data anyway, so the
        // same list may print twice.
        System.out.println("in turn with: "
                + DartSide.uuids(DartSide.awaitAdvertised(data -> !DartSide.uuids(data).equals(first))));
    }
}
