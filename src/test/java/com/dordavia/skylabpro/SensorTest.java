/*
 * Plays one or two BLE sensors against the app through Robolectric's Bluetooth shadows: QR texts
 * register MACs on channels, running scan callbacks receive fake advertisements, the test accepts
 * the GATT connection with the ffe0 service and ffe1 characteristic, and then speaks as the sensor
 * over notifications. Checks cover the notification switch-on, the bytes the app writes, the link
 * and remove states and live values sent to the page, and how SensorManager hands out channels.
 * The helpers find each channel's device in SensorManager's device map, keyed by channel number.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dordavia.manager.HexUtil;
import com.dordavia.manager.SensorManager;
import com.dordavia.sensor.ChannelBleDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class SensorTest extends AppTestBase {

    private static final String[] MACS = {"C8:FD:19:00:00:01", "C8:FD:19:00:00:02"};
    /** The client configuration descriptor, where notifications are switched on in the sensor. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A sensor's QR text: its MAC stands at 22..39. */
    private static String qrText(String mac) {
        return "http://sensor.example/" + mac + "/info";
    }

    /** The sensor's header frame: 57 bytes from 0xAA, its id in bytes 2 and 3, gear 3. */
    private static byte[] header(int id) {
        // Every byte not set stays 0x11; byte 2 is zero and byte 3 carries the id, so channels 0
        // and 1 get ids 1 and 2, reported as 0X0001 and 0X0002.
        byte[] frame = new byte[57];
        Arrays.fill(frame, (byte) 0x11);
        frame[0] = (byte) 0xAA;
        frame[2] = 0;
        frame[3] = (byte) id;
        frame[4] = 0x20;
        frame[7] = 3;
        return frame;
    }

    /** The sensor's advertisement reaches the running BLE scans. */
    private static void advertise(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every registered scan callback gets the advertisement, whichever scan the app started,
        // with RSSI -50 and no scan record.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(mac), null, -50, 0));
        }
    }

    /** Plays the sensor on the channel: accepts the GATT connection and offers ffe0/ffe1. */
    private BluetoothGatt acceptConnection(int channel) {
        ChannelBleDevice device = SensorManager.getInstance().getDeviceMap().get(channel);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is registered before the connection change so a discovery started on
        // connecting can find it.
        shadowOf(device.bluetoothGatt).addDiscoverableService(service);
        BluetoothGatt gatt = device.bluetoothGatt;
        // State 2 is BluetoothProfile.STATE_CONNECTED; the device's GATT callback reacts as it
        // would to a real link.
        shadowOf(device.bluetoothDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2);
        return gatt;
    }

    private static void notifySensor(BluetoothGatt gatt, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        characteristic.setValue(value);
        // The change goes to the callback the app registered on this GATT, as a sensor
        // notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Sends the header three times in 20-byte notifications: the ninth finds it. */
    private static void sendHeader(BluetoothGatt gatt, int id) {
        byte[] frame = header(id);
        for (int i = 0; i < 3; i++) {
            // The 57 bytes go as 20, 20 and 17, no notification longer than the 20-byte payload of
            // the default MTU.
            notifySensor(gatt, Arrays.copyOfRange(frame, 0, 20));
            notifySensor(gatt, Arrays.copyOfRange(frame, 20, 40));
            notifySensor(gatt, Arrays.copyOfRange(frame, 40, 57));
        }
    }

    @Test
    public void scannedSensorsAreLinkedAndTheirValuesReachThePage() throws Exception {
        // Granting these permissions and enabling GPS keeps permission or location checks from
        // stopping the scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startApp();
        // The two sensor types carry ids 0X0001 and 0X0002, the ids the headers of channels 0 and
        // 1 announce.
        page.webScanQrCoder("{\"data\":[{\"name\":\"温度\",\"DataS\":\"{\\\"enname\\\":\\\"temperature\\\"}\",\"DataSId\":\"0X0001\"},"
                + "{\"name\":\"压强\",\"DataS\":\"{\\\"enname\\\":\\\"pressure\\\"}\",\"DataSId\":\"0X0002\"}]}");
        Intent intent = started(CustomCaptureActivity.class.getName()).intent;
        ActivityController<CustomCaptureActivity> scanner = Robolectric.buildActivity(CustomCaptureActivity.class, intent).setup();

        for (int channel = 0; channel < 2; channel++) {
            // The assertion requires the capture helper to accept each sensor's QR text.
            assertTrue(scanner.get().getCaptureHelper().onResult(qrText(MACS[channel])));
            // Idling one second lets work posted after the scan result run before the
            // advertisement is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            advertise(MACS[channel]);
            BluetoothGatt gatt = acceptConnection(channel);
            // The app must have switched notifications on by writing ENABLE_NOTIFICATION_VALUE to
            // the CCCD.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                    .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")).getDescriptor(CCCD).getValue());
            // The app writes 0xCC after connecting and 0xBB once the header has been read.
            assertArrayEquals(new byte[]{(byte) 0xCC}, shadowOf(gatt).getLatestWrittenBytes());
            sendHeader(gatt, channel + 1);
            assertArrayEquals(new byte[]{(byte) 0xBB}, shadowOf(gatt).getLatestWrittenBytes());
            // The link state names the channel, the header's id and gear 3, taken from byte 7 of
            // the header.
            assertEquals("javascript: UpdateSensorRealTimerState({\"channelId\":" + channel + ",\"sensorid\":\"0X000" + (channel + 1)
                    + "\",\"sensor_state\":\"link\",\"gear_id\":3})", awaitPage("UpdateSensorRealTimerState"));
            PageShadow.calls.clear();
            // The scanner has to stay open after the first sensor and finishes only once the
            // second is linked.
            assertFalse(channel == 0 && scanner.get().isFinishing());
        }
        await(() -> scanner.get().isFinishing());

        BluetoothGatt first = SensorManager.getInstance().getDeviceMap().get(0).bluetoothGatt;
        // One notification gives two values: 12345 with zero mulit values is reported first, and
        // -678 arrives in a later call that is awaited on its own.
        notifySensor(first, HexUtil.hexStringToBytes("c0012345e00006781122"));
        assertEquals("javascript: UpdateRealTimerSensorData({\"channel\":0,\"sensorid\":\"0X0001\",\"gear_id\":3,"
                + "\"data\":{\"comvalue\":12345,\"mulit_1\":0,\"mulit_2\":0,\"mulit_3\":0}})", awaitPage("UpdateRealTimerSensorData"));
        await(() -> PageShadow.calls.stream().anyMatch(c -> c.contains("\"comvalue\":-678")));
    }

    @Test
    public void aDisconnectedSensorFreesItsChannelAndOnlyCountedOnesAreUncounted() throws Exception {
        startApp();
        SensorManager manager = SensorManager.getInstance();
        // The first MAC takes channel 0.
        assertEquals(0, manager.addScanName(MACS[0]));
        manager.startBleScan();
        advertise(MACS[0]);
        // State 0 is a disconnect, which must report remove for channel 0 and free it.
        shadowOf(manager.getDeviceMap().get(0).bluetoothDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 0);

        assertEquals("javascript: UpdateSensorRealTimerState({\"channelId\":0,\"sensorid\":\"\",\"sensor_state\":\"remove\",\"gear_id\":0})",
                awaitPage("UpdateSensorRealTimerState"));
        assertFalse(manager.getDeviceMap().containsKey(0));
        // The freed channel is handed out again.
        assertEquals(0, manager.addScanName(MACS[1]));

        advertise(MACS[1]);
        acceptConnection(0);
        // With channel 0 linked, the next MAC gets channel 1.
        assertEquals(1, manager.addScanName(MACS[0]));
        advertise(MACS[0]);
        // A disconnect with status 133 on a channel that never linked must leave the count of
        // linked sensors at 1, the one on channel 0.
        shadowOf(manager.getDeviceMap().get(1).bluetoothDevice).simulateGattConnectionChange(133, 0);
        assertEquals(1, (int) ReflectionHelpers.getField(manager, "sensorCnt"));
    }

    @Test
    public void everyChannelTakenLeavesNoSlot() throws Exception {
        SensorManager manager = SensorManager.getInstance();
        for (int channel = 0; channel < 4; channel++) {
            // Channels 0 to 3 are handed out in order; a fifth MAC gets -1.
            assertEquals(channel, manager.addScanName("C8:FD:19:00:00:1" + channel));
        }
        assertEquals(-1, manager.addScanName("C8:FD:19:00:00:20"));
        // setScanNameitem(2) makes channel 2 free, and the next MAC takes it.
        manager.setScanNameitem(2);
        assertEquals(2, manager.addScanName("C8:FD:19:00:00:20"));
    }
}
