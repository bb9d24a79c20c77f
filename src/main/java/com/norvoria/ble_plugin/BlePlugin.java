/*
 * Bridges a Flutter method channel to Android BLE advertising. Device-command calls turn their
 * arguments into byte frames through Tool2, pack each frame into a list of 16-bit service UUIDs
 * and pass two payloads to startAdv. One background SendThread then restarts advertising every 200
 * ms, alternating between the two payloads for 20 rounds, and waits on a shared lock until the
 * next command resets the round counter. The advertiser, its callbacks and the settings are
 * created lazily once the adapter is enabled, and each command carrying a duration replaces the
 * settings object. Other calls report adapter state, ask the user to enable Bluetooth, or open
 * store pages through the current activity, which the activity lifecycle callbacks keep current.
 */
package com.norvoria.ble_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.cyrovan.encodelib.Tool2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.List;

/**
 * One instance serves the channel. Its fields are read and written both by the thread that runs
 * onMethodCall and by the send thread, with lock guarding the round counter and the wait/notify
 * handshake.
 */
public class BlePlugin implements  MethodChannel.MethodCallHandler,FlutterPlugin, ActivityAware {
    private static final String TAG = "BlePlugin";
    private static final String CHANNEL = "ble_plugin";
    /**
     * Round counter for the send thread. Below 20 means a burst is running, and its parity picks
     * advertiseData[0] or [1]. Starting at 20 keeps a new thread idle until startAdv resets it to
     * 0.
     */
    private int sendCount=20;
    /**
     * Monitor shared by the sendCount updates and by the wait in threadLock and the notify in
     * threadNotify; both sides must use this same object.
     */
    private final Object lock =new Object();
    /**
     * Callback for the first start of each round. Its result handler starts a second advertisement
     * that reports to advertiseCallback2.
     */
    private BleAdvertiseCallback advertiseCallback;
    private BleAdvertiseCallback2 advertiseCallback2;
    /**
     * Settings used by every advertising start. initBleController sets a 2000 ms timeout, and
     * buildEncodeAdvertiseData or the startAdvertising case replaces it before the send thread
     * next reads it.
     */
    private AdvertiseSettings advertiseSettings;
    private MethodChannel methodChannel;
    private Activity activity;
    private SendThread sendThread ;
    /**
     * Two payload slots filled by startAdv. In the device-command cases slot 0 holds the
     * Tool2.encode frame and slot 1 the command frame.
     */
    private AdvertiseData[] advertiseData= new AdvertiseData[2];
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Null when getDefaultAdapter finds no Bluetooth hardware; onMethodCall then rejects every
     * call except isAvailable.
     */
    private BluetoothAdapter bluetoothAdapter ;
    /**
     * Request code attached to the enable-Bluetooth intent in the open case, so the activity can
     * tell that answer apart from other results.
     */
    private static final int BLE_REQUEST_CODE = 80;
    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 60;
    private static final String BLE_isOnOPEN_ERROR_CODE = "81";

    /**
     * Builds a fresh instance and wires it with the registrar's messenger and activity, so the
     * activity is known from the start on this path.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        BlePlugin blePlugin = new BlePlugin();
        blePlugin.onAttachedToEngine(registrar.messenger(),registrar.activity());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // isAvailable is let through so the Dart side can probe for hardware. Every other call
        // would dereference the adapter or the advertiser derived from it.
        if(bluetoothAdapter==null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }
        switch (call.method){
            // This case reads the full opCode and p0 to p6 argument set; the key here is opCode,
            // while buildEncodeAdvertiseData separately reads opcode.
            case "Common":
                initConfig(call, result);
                // Only bytes 5 to 30 of the encoded frame are used: 26 bytes, which
                // bytesToUuidFragments packs into 13 service UUIDs. The same slice is taken in
                // every command case below.
                AdvertiseData commonData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.common(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("opCode"),
                        (Integer) call.argument("p0"),
                        (Integer) call.argument("p1"),
                        (Integer) call.argument("p2"),
                        (Integer) call.argument("p3"),
                        (Integer) call.argument("p4"),
                        (Integer) call.argument("p5"),
                        (Integer) call.argument("p6")
                ), 5, 31));
                // The encode frame goes into the even slot and commonData into the odd slot, so
                // rounds 0, 2, 4 send the first and rounds 1, 3, 5 the second.
                // buildEncodeAdvertiseData also replaces advertiseSettings from the duration
                // argument.
                startAdv(buildEncodeAdvertiseData(call, commonData), commonData);
                result.success(null);
                break;
            case "bleTLWTestOpen":
                initConfig(call, result);
                // para is sent raw as manufacturer-specific data rather than being split into
                // service UUIDs.
                byte[] data = call.argument("para");
                AdvertiseData testOpenData = new AdvertiseData.Builder()
                        .addManufacturerData(0xFFFF, data)
                        .build();
                // The same payload fills both slots, so every round sends the same frame, using
                // whatever advertiseSettings already holds.
                startAdv(testOpenData, testOpenData);
                result.success(null);
                break;
            case "isAvailable":
                result.success(bluetoothAdapter!=null);
                break;
            case "isOn":
                // Reports the live enabled state, so it reflects changes made outside the app.
                result.success(bluetoothAdapter.isEnabled());
                break;
            case "open":
                Intent openIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null) {
                    // The user's choice comes back to the activity under BLE_REQUEST_CODE; success
                    // is returned immediately without waiting for it. With no activity attached,
                    // nothing is shown.
                    activity.startActivityForResult(openIntent, BLE_REQUEST_CODE);
                }
                Log.i(TAG, "onMethodCall: startActivityForResult下一行");
                result.success(null);
                break;
            case "launch": // 跳转
                // Falls back to this app's own package name when no android_id is passed, so with
                // no argument the store page shown is the app's own.
                String androidId = call.argument("android_id");
                if (androidId==null && activity!=null) {
                    androidId = activity.getPackageName();
                }
                if(this.activity!=null) {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + androidId)));
                }
                result.success(null);
                break;
            case "chinaStoreUpdate":
                String brand = call.argument("brand");
                String bundleId = activity != null ? activity.getPackageName() : null;
                Log.i(TAG, "当前品牌为"+brand+",包名为：" + bundleId);
                // Each known brand builds an intent pinned by setPackage to that brand's store
                // app, so no other handler resolves it. An unknown brand launches nothing and
                // still reports success.
                switch (brand) {
                    case "honor":
                        if (this.activity != null) {
                            //荣耀
                            String marketUrl = "market://details?id=" + bundleId;
                            Uri uri = Uri.parse(marketUrl);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,uri);
                            marketIntent.setPackage("com.hihonor.appmarket");
                            // FLAG_ACTIVITY_NEW_TASK lets the store open in its own task instead
                            // of on top of this app's task.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.activity.startActivity(marketIntent);
                        }
                        result.success(null);
                        break;
                    case "huawei":
                            //华为
                        if (this.activity != null) {
                            // Unlike the other brands, this one uses the store's own action with
                            // the package name as an extra instead of a details URI.
                            Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                            intent.setPackage("com.huawei.appmarket");
                            intent.putExtra("APP_PACKAGENAME", bundleId);
                            this.activity.startActivity(intent);
                        }
                        result.success(null);
                        break;
                    case "vivo":
                            // Same pattern as the honor branch but with this store's own URI
                            // scheme. The intent is built even without an activity and only
                            // launched when one is attached.
                            String vivoMarketUrl = "vivomarket://details?id=" + bundleId;
                            Uri vivoUri = Uri.parse(vivoMarketUrl);
                            Intent vivoIntent = new Intent(Intent.ACTION_VIEW, vivoUri);
                            vivoIntent.setPackage("com.bbk.appstore");
                        if (this.activity != null) {
                            vivoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.activity.startActivity(vivoIntent);
                        }
                        result.success(null);
                        break;
                    case "oppo":
                            //OPPO
                            String oppoMarketUrl = "market://details?id=" + bundleId;
                            Uri oppoUri = Uri.parse(oppoMarketUrl);
                            Intent oppoIntent = new Intent(Intent.ACTION_VIEW, oppoUri);
                            oppoIntent.setPackage("com.heytap.market");
                        if (this.activity != null) {
                            oppoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.activity.startActivity(oppoIntent);
                        }
                        result.success(null);
                        break;
                    case "xiaomi":
                            //小米
                            String xiaomiMarketUrl = "market://details?id=" + bundleId;
                            Uri xiaomiUri = Uri.parse(xiaomiMarketUrl);
                            Intent xiaomiIntent = new Intent(Intent.ACTION_VIEW, xiaomiUri);
                            xiaomiIntent.setPackage("com.xiaomi.market");
                        if (this.activity != null) {
                            xiaomiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.activity.startActivity(xiaomiIntent);
                        }
                        result.success(null);
                        break;
                    default:
                        result.success(null);
                        break;
                }
                break;
            case "startAdvertising":
                initConfig(call, result);
                // duration is a timeout in milliseconds; the builder accepts 0 to 180000, with 0
                // meaning no timeout. This case sets the settings inline instead of through
                // buildEncodeAdvertiseData.
                Integer time=call.argument("duration");
                advertiseSettings= new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTimeout(time)
                        .setConnectable(true)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .build();
                // The Dart side supplies ready-made UUID fragments that are sent as given; both
                // slots get the same data, so every round repeats it.
                AdvertiseData uuidData = getUuidAdvertiseData(call);
                startAdv(uuidData,uuidData);
                result.success(null);
                break;
            case "stopAdvertising":
                // Stops both advertisement sets but leaves sendCount alone, so if a burst is still
                // running, its next round starts advertising again.
                if(bluetoothLeAdvertiser!=null) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                }
                result.success(true);
                break;
            case "LampOnOff"://灯具开关
                initConfig(call, result);
                AdvertiseData lampOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.lampOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, lampOnOffData),lampOnOffData);
                result.success(null);
                break;
            case "SceneOn"://场景按键开
                initConfig(call, result);
                AdvertiseData sceneOnData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.sceneOn(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call,sceneOnData),sceneOnData);
                result.success(null);
                break;
            case "SceneSet"://场景设置
                initConfig(call, result);
                AdvertiseData sceneSetData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.sceneSet(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call,sceneSetData),sceneSetData);
                result.success(null);
                break;
            case "SceneReset"://场景重置
                initConfig(call, result);
                AdvertiseData sceneResetData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.sceneReset(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call,sceneResetData),sceneResetData);
                result.success(null);
                break;
            case "SceneCopy"://复制场景
                initConfig(call, result);
                AdvertiseData sceneCopyData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.sceneSet(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, sceneCopyData),sceneCopyData);
                result.success(null);
                break;
            case "LockDevice"://门锁开关
                Log.i(TAG, "start LockDevice:" + result);
                initConfig(call, result);
                AdvertiseData lockDeviceData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.lockOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, lockDeviceData),lockDeviceData);
                result.success(null);
                Log.i(TAG, "stop LockDevice:" + result);
                break;
            case "LockPairing"://门锁配对
                initConfig(call, result);
                AdvertiseData lockPairingData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.lockOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, lockPairingData),lockPairingData);
                result.success(null);
                break;
            case "Temperature"://温度
                initConfig(call, result);
                // var3 and var4 arrive as Integer. Masking with 0xffff and casting keeps the low
                // 16 bits: -5 becomes 0xFFFB, which is -5 again as a short, while 70000 (0x11170)
                // becomes 0x1170, that is 4464.
                AdvertiseData temperatureData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.temperature(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short)((Integer)call.argument("var3")&0xffff),
                        (short)((Integer)call.argument("var4")&0xffff)), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, temperatureData),temperatureData);
                result.success(null);
                break;
            case "FanMode"://风扇模式
                initConfig(call, result);
                AdvertiseData fanModeData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.fanMode(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short)((Integer)call.argument("var3")&0xffff)), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, fanModeData),fanModeData);
                result.success(null);
                break;
            case "FanSpeed"://风量
                initConfig(call, result);
                AdvertiseData fanSpeedData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.fanSpeed(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short)((Integer)call.argument("var3")&0xffff),
                        (short)((Integer)call.argument("var4")&0xffff)), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, fanSpeedData),fanSpeedData);
                result.success(null);
                break;
            case "SwingOnOff"://摇摆开关
                initConfig(call, result);
                AdvertiseData swingOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.swingOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, swingOnOffData),swingOnOffData);
                result.success(null);
                break;
            case "FanSwayOnOff"://摇头开关
                initConfig(call, result);
                AdvertiseData fanSwayOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.fanSwayOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, fanSwayOnOffData),fanSwayOnOffData);
                result.success(null);
                break;
            case "WindDircOnOff"://风向开关
                initConfig(call, result);
                AdvertiseData windDircOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.windDircOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, windDircOnOffData),windDircOnOffData);
                result.success(null);
                break;
            case "Ventilation"://新风
                initConfig(call, result);
                AdvertiseData ventilationData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.ventilation(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short)((Integer)call.argument("var3")&0xffff)), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, ventilationData),ventilationData);
                result.success(null);
                break;
            case "RgbSwitch"://RGB开关
                initConfig(call, result);
                AdvertiseData rgbSwitchData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.rgbSwitch(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3"),
                        (Integer) call.argument("var4"),
                        (Integer) call.argument("var5")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, rgbSwitchData),rgbSwitchData);
                result.success(null);
                break;
            case "RgbAuto"://RGB自动
                initConfig(call, result);
                AdvertiseData rgbAutoData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.rgbAuto(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, rgbAutoData),rgbAutoData);
                result.success(null);
                break;
            case "WarmOnOff"://取暖开关
                initConfig(call, result);
                AdvertiseData warmOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.warmOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, warmOnOffData),warmOnOffData);
                result.success(null);
                break;
            case "Dimming"://调光
                initConfig(call, result);
                AdvertiseData dimmingData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.dimming(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3"),
                        (Integer) call.argument("var4")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, dimmingData),dimmingData);
                result.success(null);
                break;
            case "DimmingNight"://夜灯调光
                initConfig(call, result);
                AdvertiseData dimmingNightData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.dimmingNight(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, dimmingNightData),dimmingNightData);
                result.success(null);
                break;
            case "GenericOnOff"://通用开关
                initConfig(call, result);
                AdvertiseData genericOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.genericOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, genericOnOffData),genericOnOffData);
                result.success(null);
                break;
            case "AidOnOff"://辅热开关
                initConfig(call, result);
                AdvertiseData aidOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.aidOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, aidOnOffData),aidOnOffData);
                result.success(null);
                break;
            case "bindLockOnOff"://锁体绑定开关
                initConfig(call, result);
                AdvertiseData bindLockOnOffData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.bindLockOnOff(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, bindLockOnOffData),bindLockOnOffData);
                result.success(null);
                break;
            case "TimingClose"://定时关闭
                initConfig(call, result);
                AdvertiseData timingCloseData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.timingClose(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, timingCloseData),timingCloseData);
                result.success(null);
                break;
            case "Binding"://绑定
                initConfig(call, result);
                AdvertiseData bindingData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.binding(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, bindingData),bindingData);
                result.success(null);
                break;
            case "SceneSwitch"://场景开关
                initConfig(call, result);
                AdvertiseData sceneSwitchData = getFrameAdvertiseData(Arrays.copyOfRange(Tool2.sceneSwitch(
                        (Integer) call.argument("type"),
                        ((Number) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")), 5, 31));
                startAdv(buildEncodeAdvertiseData(call, sceneSwitchData),sceneSwitchData);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Queues both payloads: the send thread alternates between them by sendCount % 2.
     */
    private void startAdv(AdvertiseData evenRoundData,AdvertiseData oddRoundData){
        // Both slots are written before the thread is woken, so the first round of the new burst
        // already reads the new payloads.
        this.advertiseData[0]=evenRoundData;
        this.advertiseData[1]=oddRoundData;
        // Creates the thread on the first command, and again whenever the previous thread has
        // ended after an interrupt.
        if(sendThread==null||!sendThread.isAlive()) {
            sendThread = new SendThread();
            sendThread.start();
        }
        // Resetting to 0 arms a new burst of 20 restarts. A burst already in progress starts over
        // from zero with the new data. The reset takes the lock so that the send thread's count
        // can't overwrite it.
        synchronized (lock) {
            sendCount=0;
        }
        // Wakes the send thread if it is parked in threadLock. If it is mid-burst, the notify has
        // no waiter and the loop simply carries on from round 0.
        threadNotify();
    }

    private AdvertiseData buildEncodeAdvertiseData(MethodCall call, AdvertiseData advertiseData) {

        // The duration becomes the timeout of the shared settings for every round of the coming
        // burst, including rounds started from the callbacks.
        Integer time=call.argument("duration");
        advertiseSettings= new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(time)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        Integer count = call.argument("count");
        // Lower-case opcode key, read separately from the opCode argument used in the Common case.
        Integer opCode= call.argument("opcode");
        Integer uk2 = call.argument("uk2");
        byte[] address = call.argument("address");
        Integer groupIndex = call.argument("groupIndex");
        byte[] payloadlength2 = call.argument("payloadlength2");
        Integer payloadlength1 = call.argument("payloadlength1");
        Integer src=call.argument("src");
        // The encoded length is passed straight to bytesToUuidFragments, so it must stay within
        // 26 bytes.
        return getFrameAdvertiseData(Tool2.encode(
                count,
                opCode,
                uk2,
                address,
                groupIndex,
                payloadlength2,
                payloadlength1,
                src
        ));
    }

    private void initConfig(MethodCall call, MethodChannel.Result result) {
        // The advertiser is only obtained while the adapter is on, so a command issued after
        // Bluetooth has been switched on repeats the setup here.
        if(bluetoothLeAdvertiser==null){
            initBleController();
        }
    }
    /**
     * Turns a 26-byte frame into an advertisement of 13 service UUIDs, each 16-bit fragment
     * expanded into the Bluetooth base UUID. UUIDs are added in the byte order of src.
     */
    private AdvertiseData getFrameAdvertiseData(byte[] src) {
        String[] fragments = bytesToUuidFragments(src);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for(String fragment: fragments){
            builder = builder.addServiceUuid(ParcelUuid.fromString("0000" + fragment + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    // 每两个字节按小端拼成一个16位UUID片段
    private String[] bytesToUuidFragments(byte[] src) {
        // src must hold exactly 26 bytes: a longer array throws ArrayIndexOutOfBoundsException
        // when writing into list.
        String[] dest = new String[13];
        String[] list = new String[26];
        for(int i = 0; i < src.length; i ++){
            // The mask turns a signed byte into 0 to 255 before splitting it into two digits:
            // (byte)0xAB is -85, masked it is 171, 171/16 = 10 gives A and 171%16 = 11 gives B, so
            // the pair is AB.
            list[i] = toHexDigit((src[i] & 0xff)/16) + toHexDigit((src[i] & 0xff)%16);
        }
        int j = 0;
        for(int i = 0; i < 26; i = i + 2){
            // For src[0] = 0x12 and src[1] = 0xAB the fragment is AB12, which
            // getFrameAdvertiseData turns into 0000AB12-0000-1000-8000-00805f9b34fb.
            dest[j] = list[i+1] + list[i];
            j ++;
        }
        return dest;
    }

    /**
     * Maps 0 to 15 to one upper-case hex digit, with 0 to 9 going through String.valueOf. Its only
     * caller passes the quotient and remainder of a masked byte divided by 16, so both stay within
     * 0 to 15.
     */
    private String toHexDigit(int i) {
        switch(i) {
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
            default:
                return String.valueOf(i);
        }
    }

    private AdvertiseData getUuidAdvertiseData(MethodCall call) {
        List<String> src= call.argument("data");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for(int i=0;i<src.size();i++)
            builder = builder.addServiceUuid(ParcelUuid.fromString("0000" + src.get(i) + "-0000-1000-8000-00805f9b34fb"));
        return builder.build();
    }

    /**
     * Whether the first start succeeded or failed, starts a second advertisement of the current
     * slot with advertiseCallback2, so each round tries to put two advertisement sets on air.
     */
    class BleAdvertiseCallback extends AdvertiseCallback {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings,advertiseData[sendCount%2],advertiseCallback2);
        }
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings,advertiseData[sendCount%2],advertiseCallback2);
        }
    }

    /**
     * Receives the results of each round's second start and keeps only the default behaviour, so
     * those results trigger nothing further.
     */
    class BleAdvertiseCallback2 extends AdvertiseCallback {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }
    }

    /**
     * Each pass of the loop is one round: stop both sets, start the slot chosen by sendCount % 2,
     * sleep 200 ms, then count the round. After the 20th round, or when Bluetooth is off, it parks
     * in threadLock.
     */
    class SendThread extends Thread{
        //发送指令
        @Override
        public void run() {
            super.run();
            // The thread lives for the life of the plugin: it parks in threadLock between bursts,
            // and onDetachedFromEngine ends it with an interrupt.
            while(!isInterrupted() && advertiseData!=null && advertiseData.length>0) {
                // Worked case: after startAdv resets the counter, rounds 0 to 19 send slots 0, 1,
                // 0, 1 and so on, ten times each, over about 4 seconds.
                if (sendCount <20&&bluetoothAdapter.isEnabled()) {
                    // Both sets are stopped first so the same callback objects can be reused;
                    // starting with a callback that is still advertising reports
                    // ADVERTISE_FAILED_ALREADY_STARTED instead.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback);
                    try {
                        // sendCount only advances after a full sleep. An interrupt ends the thread.
                        sleep(200);
                        synchronized (lock) {
                            sendCount++;
                        }
                    } catch (InterruptedException e) {
                        // sleep clears the interrupt flag when it throws, so the flag is set again
                        // for the check below and for the loop condition.
                        interrupt();
                    }
                    //发送结束
                    if(sendCount >=20 || isInterrupted()){
                        // Ends the burst explicitly rather than waiting for the settings timeout,
                        // so nothing stays on air after the 20th round or once the thread ends.
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    }
                } else {
                    // Between bursts the thread blocks here and returns once threadNotify fires or
                    // the re-check shows a burst is armed.
                    threadLock();
                }
            }
        }
    }
    //线程锁
    private void threadLock() {
        // Waits on the shared lock object. threadNotify must take the same lock to wake this
        // thread. The send thread's check is repeated under the lock, so a command that reset
        // sendCount since then is not missed.
        synchronized (lock) {
            try {
                // With Bluetooth off the thread waits as well, and switching Bluetooth on does not
                // wake it by itself; only the next startAdv does.
                if (sendCount >= 20 || !bluetoothAdapter.isEnabled()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // Sets the flag again so the run loop's isInterrupted check ends the thread.
                Thread.currentThread().interrupt();
            }
        }
    }
    //唤醒发送线程
    private void threadNotify() {
        synchronized (lock) {
            // notify wakes a single waiter, which here is the send thread parked in threadLock.
            lock.notify();
        }
    }

    /**
     * Does nothing unless an adapter exists and is enabled, which leaves bluetoothLeAdvertiser
     * null so initConfig can retry later. On success it creates both callbacks and default
     * settings with a 2000 ms timeout, then calls Tool2.init and logs the string it returns.
     */
    private void initBleController() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            advertiseCallback = new BleAdvertiseCallback();
            advertiseCallback2 = new BleAdvertiseCallback2();
            advertiseSettings= new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(2000)
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            String initResult = Tool2.init();
            Log.i(TAG, "蓝牙发包初始化结果:" + initResult);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The activity field is normally still null at this point; onAttachedToActivity fills it
        // in later.
        onAttachedToEngine(binding.getBinaryMessenger(),activity);
    }
    private void onAttachedToEngine(BinaryMessenger context,Activity activity) {
        // Overwrites the field only when given an activity, so a path that supplies none keeps any
        // activity already set.
        if(activity!=null) {
            this.activity=activity;
        }
        methodChannel = new MethodChannel(context, CHANNEL);
        methodChannel.setMethodCallHandler(this);
        // The adapter is looked up once here; null means no Bluetooth hardware and makes
        // onMethodCall reject every call except isAvailable.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initBleController();
    }
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Unhooks the handler so the channel stops delivering calls to this instance, and ends its
        // send thread.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        if (sendThread != null) {
            sendThread.interrupt();
        }
    }
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The open, launch and store cases read this field and skip launching anything while it is
        // null.
        this.activity = binding.getActivity();
    }
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared while the configuration changes; onReattachedToActivityForConfigChanges supplies
        // the recreated activity.
        activity = null;
    }
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }
    @Override
    public void onDetachedFromActivity() {
        // After this, calls that open screens still report success but launch nothing until an
        // activity is attached again.
        this.activity = null;
    }

}
