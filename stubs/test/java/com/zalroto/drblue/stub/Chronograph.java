/*
 * Stand-in for the Doppler-radar chronograph, a device that is not rebuilt here. On Robolectric's
 * Bluetooth shadows it advertises a named device to the running platform scans, offers service
 * 0x1623 when the app connects, answers reads with what was last written (the battery with the
 * value it is given), sends shots as notifications and can drop the link. It computes none of the
 * app's results; it keeps a log of the reads and writes it answered.
 */
package com.zalroto.drblue.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalroto.drblue.configmode.ConfigmodeManager;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Chronograph {
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    public final BluetoothDevice device;
    /** "write 1625 6", "read 1627 202", "notify 1624": each request answered, in order. */
    public final List<String> log = new ArrayList<>();

    private final String name;
    private final int rssi;
    private final boolean withService;
    private int battery = 0;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /**
     * withService false makes a device that offers only another service (0x180A).
     */
    public Chronograph(String address, String name, int rssi, boolean withService) {
        this.name = name;
        this.rssi = rssi;
        this.withService = withService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /** The service as one connection discovers it: new objects each time, as on a phone. */
    private BluetoothGattService discover() {
        BluetoothGattService service = new BluetoothGattService(withService ? ConfigmodeManager.SERVICE_UUID
                : UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (!withService)
            return service;
        notify = new BluetoothGattCharacteristic(ConfigmodeManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothGattCharacteristic batteryCharacteristic = new BluetoothGattCharacteristic(ConfigmodeManager.BATTERY_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        batteryCharacteristic.setValue(new byte[]{(byte) battery});
        service.addCharacteristic(batteryCharacteristic);
        for (UUID uuid : new UUID[]{ConfigmodeManager.TRIGGER_LEVEL_UUID, ConfigmodeManager.SAMPLING_FREQUENCY_UUID,
                ConfigmodeManager.LOWER_LIMIT_UUID, ConfigmodeManager.OPTIONAL_UUID, ConfigmodeManager.LIMIT_ADD_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, READ_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[]{0});
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The value the battery characteristic answers with (the app reads it doubled, as hundredths of a volt). */
    public void setBattery(int value) {
        battery = value;
    }

    /** Sends one advertisement to every running platform scan whose filters let it through. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[nameBytes.length + 2];
        advertisement[0] = (byte) (nameBytes.length + 1);
        advertisement[1] = 0x09;
        System.arraycopy(nameBytes, 0, advertisement, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());

        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters())
                matches |= filter.matches(result);
            if (matches && scan.scanCallback() != null)
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A shot: velocity as a big-endian pair and the signal level, as a notification. */
    public void shoot(int hi, int lo, int level) {
        notify.setValue(new byte[]{(byte) hi, (byte) lo, (byte) level});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The link comes up a moment later, on the main thread, as a real connection does. */
    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(discover());
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Logging(shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private static String shortUuid(BluetoothGattCharacteristic characteristic) {
        return String.format("%04X", characteristic.getUuid().getMostSignificantBits() >>> 32);
    }

    private static String entry(String what, BluetoothGattCharacteristic characteristic) {
        return what + " " + shortUuid(characteristic) + " " + (characteristic.getValue()[0] & 0xff);
    }

    /** Hands every event on to the app's callback, logging the reads and writes. */
    private class Logging extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Logging(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.add(entry("read", characteristic));
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.add(entry("write", characteristic));
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log.add("notify " + shortUuid(descriptor.getCharacteristic()));
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
