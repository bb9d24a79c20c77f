/*
 * Drives the plugin's non-command methods through DartSide, setting Robolectric's default adapter
 * on, off or absent to check each answer. Started activities are read back from the activity's
 * shadow. Advertising is watched through ShadowBluetoothLeAdvertiser's last data and request
 * count, polled by awaitAdvertised.
 */
package com.iot.smartlamp;

import static com.iot.smartlamp.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.List;

/** Bluetooth state, store pages, plain advertising and unknown methods. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Test
    public void stateAnswersWithBluetoothOnAndOff() {
        DartSide on = new DartSide(true);
        assertEquals("success: true", on.call("isAvailable", null));
        assertEquals("success: true", on.call("isOn", null));
        // The adapter still exists, so isAvailable stays true while isOn follows the enabled flag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("success: true", on.call("isAvailable", null));
        assertEquals("success: false", on.call("isOn", null));
    }

    @Test
    public void withoutAnAdapterOnlyIsAvailableAnswers() {
        // Must come before DartSide is built: getDefaultAdapter then gives null, and DartSide
        // skips setting the state. Every other method, even an unknown name, answers
        // bluetooth_unavailable, so the adapter check comes before the method is looked up.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DartSide dart = new DartSide(true);
        assertEquals("success: false", dart.call("isAvailable", null));
        for (String method : Arrays.asList("isOn", "open", "launch", "LampOnOff", "nothing")) {
            assertEquals(method, "error: bluetooth_unavailable", dart.call(method, args()));
        }
    }

    @Test
    public void openAsksToTurnBluetoothOn() {
        // Starts with Bluetooth off, the case in which turning it on is asked for.
        DartSide dart = new DartSide(false);
        // open answers at once with null. The enable request is started for a result with request
        // code 80, and the test reads that request back.
        assertEquals("success: null", dart.call("open", null));
        ShadowActivity.IntentForResult asked = shadowOf(dart.app.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(80, asked.requestCode);
    }

    @Test
    public void chinaStoreUpdateOpensEachBrandsMarket() {
        DartSide dart = new DartSide(true);
        String[][] brands = {
                {"honor", "com.hihonor.appmarket", "market://details?id=com.iot.smartlamp"},
                {"vivo", "com.bbk.appstore", "vivomarket://details?id=com.iot.smartlamp"},
                {"oppo", "com.heytap.market", "market://details?id=com.iot.smartlamp"},
                {"xiaomi", "com.xiaomi.market", "market://details?id=com.iot.smartlamp"}};
        for (String[] brand : brands) {
            assertEquals("success: null", dart.call("chinaStoreUpdate", args("brand", brand[0])));
            Intent opened = shadowOf(dart.app.get()).getNextStartedActivity();
            assertEquals(brand[0], brand[1], opened.getPackage());
            assertEquals(brand[0], brand[2], opened.getDataString());
        }
        // Huawei's store is opened by an action with the package name as an extra instead of a
        // data URI.
        dart.call("chinaStoreUpdate", args("brand", "huawei"));
        Intent huawei = shadowOf(dart.app.get()).getNextStartedActivity();
        assertEquals("com.huawei.appmarket.intent.action.AppDetail", huawei.getAction());
        assertEquals("com.huawei.appmarket", huawei.getPackage());
        assertEquals("com.iot.smartlamp", huawei.getStringExtra("APP_PACKAGENAME"));

        // An unknown brand still answers success but starts no activity.
        assertEquals("success: null", dart.call("chinaStoreUpdate", args("brand", "other")));
        assertNull(shadowOf(dart.app.get()).getNextStartedActivity());
    }

    @Test
    public void startAdvertisingSendsTheGivenUuidsAndStopEndsBothSets() throws InterruptedException {
        DartSide dart = new DartSide(true);
        List<String> given = Arrays.asList("12AB", "FFF0", "0001");
        // Three 16-bit UUIDs are given and expected back in the same order, uppercased by
        // DartSide.uuids.
        assertEquals("success: null", dart.call("startAdvertising", args("data", given, "duration", 1000)));
        assertEquals(given, DartSide.uuids(DartSide.awaitAdvertised(data -> true)));
        // Used only as a poll: the predicate ignores the data and waits until two advertisements
        // run at once. If that never happens within about 2 s, the next assert fails.
        DartSide.awaitAdvertised(data -> DartSide.advertiser().getAdvertisementRequestCount() == 2);
        assertEquals(2, DartSide.advertiser().getAdvertisementRequestCount());
        // With Bluetooth off the send thread parks after its round, so it starts nothing again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Thread.sleep(300);
        // stopAdvertising answers true and leaves no advertisement running, so the shadow's
        // request count drops from 2 to 0.
        assertEquals("success: true", dart.call("stopAdvertising", null));
        assertEquals(0, DartSide.advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void testOpenAdvertisesParaAsManufacturerData() throws InterruptedException {
        DartSide dart = new DartSide(true);
        // 0xFE is a negative byte in Java, so the check also covers that a byte with its high bit
        // set passes through unchanged.
        byte[] para = {1, 2, 3, (byte) 0xFE};
        assertEquals("success: null", dart.call("bleTLWTestOpen", args("para", para, "duration", 1000)));
        AdvertiseData data = DartSide.awaitAdvertised(sent -> true);
        // The bytes go out as manufacturer-specific data under ID 0xFFFF, not as service UUIDs.
        assertArrayEquals(para, data.getManufacturerSpecificData().get(0xFFFF));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method on a present adapter is notImplemented, whereas with no adapter it
        // answers bluetooth_unavailable.
        assertEquals("notImplemented", new DartSide(true).call("Unknown", args()));
    }
}
