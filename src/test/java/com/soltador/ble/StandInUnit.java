package com.soltador.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for a TKSA 71 laser measuring unit, a device that is not rebuilt here. It plays the
 * unit's part on Robolectric's Bluetooth shadows: it advertises the measurement service and, on
 * every GATT connection, offers the services of com.soltador.ble (their UUIDs and byte formats) and
 * answers from its own data: device information, battery, charging, its calibration memory page by
 * page (11 pages of 20 bytes, TKSA 71 layout), and detector and accelerometer notifications while
 * subscribed. The laser power the app writes is kept in the External Power characteristic.
 */
public class StandInUnit {

    private static final int PAGE_SIZE = 20;
    /** Ks of the detector calibration below, in mm: position = Ks * (y1 - y2) / (y1 + y2). */
    static final double KS = 12.5;

    final BluetoothDevice device;
    final String serial;
    final byte[] memory = new byte[11 * PAGE_SIZE];
    int battery = 80;
    boolean charging;
    /** Delay before a connection is answered; negative: out of range, never answered. */
    long answerAfterMs = 20;
    /** A page that is sent one byte short once, as after a garbled radio packet; -1 for none. */
    int shortPage = -1;
    BluetoothGatt gatt;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();

    StandInUnit(String address, String serial) {
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("TKSA 71");
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        calibrate(500000000);
    }

    /**
     * Writes the calibration memory: timestamps, an accelerometer that reads true (the six poses
     * give exactly the expected axes) and a linear detector with KS over -4..4 mm.
     */
    void calibrate(int timestamp) {
        ByteBuffer b = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 1).putInt(4, timestamp).putInt(8, timestamp + 1).putInt(20, timestamp + 2).putInt(24, timestamp).putInt(100, timestamp);
        float[][] poses = {{0, 0, -1}, {0, 1, 0}, {-1, 0, 0}, {0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
        for (int i = 0; i < 6; i++) {
            b.putFloat(28 + 4 * i, poses[i][0]).putFloat(52 + 4 * i, poses[i][1]).putFloat(76 + 4 * i, poses[i][2]);
        }
        for (int i = 0; i < 9; i++) {
            float ref = i - 4;
            b.putFloat(108 + 4 * i, ref).putFloat(144 + 4 * i, (float) (30000 * (1 + ref / KS))).putFloat(180 + 4 * i, (float) (30000 * (1 - ref / KS)));
        }
    }

    int modificationTimestamp() {
        return ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    /** Puts the unit's advertisement where the next scan finds it: flags, service, name. */
    void advertise() {
        byte[] name = "TKSA 71".getBytes(StandardCharsets.US_ASCII);
        UUID service = BleMeasurementService.UUID;
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06}).put((byte) 17).put((byte) 0x07);
        adv.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        adv.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        mCharacteristics.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service(BleDeviceInformationService.UUID,
                read(BleDeviceInformationService.SerialNumberCharacteristic.UUID, serial),
                read(BleDeviceInformationService.ModelNumberCharacteristic.UUID, "TKSA 71"),
                read(BleDeviceInformationService.FirmwareRevisionCharacteristic.UUID, "1.4.2"),
                read(BleDeviceInformationService.HardwareRevisionCharacteristic.UUID, "C")));
        shadow.addDiscoverableService(service(BleBatteryService.UUID,
                notifying(BleBatteryService.BatteryLevelCharacteristic.UUID, new byte[]{(byte) battery})));
        shadow.addDiscoverableService(service(BleControlService.UUID,
                notifying(BleControlService.ChargingStatusCharacteristic.UUID, new byte[]{(byte) (charging ? 1 : 0)}),
                characteristic(BleControlService.ExternalPowerCharacteristic.UUID, BluetoothGattCharacteristic.PROPERTY_WRITE),
                read(BleControlService.SubsystemSwVersionCharacteristic.UUID, "2.0.7"),
                read(BleControlService.SubsystemHwVersionCharacteristic.UUID, "3")));
        // Writing a page index selects the page that the content characteristic reads.
        BluetoothGattCharacteristic content = read(BleStorageService.ContentCharacteristic.UUID, "");
        BluetoothGattCharacteristic page = new BluetoothGattCharacteristic(BleStorageService.PageCharacteristic.UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                int start = value[0] * PAGE_SIZE;
                content.setValue(Arrays.copyOfRange(memory, start, start + (value[0] == shortPage ? PAGE_SIZE - 1 : PAGE_SIZE)));
                shortPage = value[0] == shortPage ? -1 : shortPage;
                return super.setValue(value);
            }
        };
        mCharacteristics.put(page.getUuid(), page);
        shadow.addDiscoverableService(service(BleStorageService.UUID,
                characteristic(BleStorageService.KeyCharacteristic.UUID, BluetoothGattCharacteristic.PROPERTY_WRITE), page, content));
        shadow.addDiscoverableService(service(BleMeasurementService.UUID,
                notifying(BleMeasurementService.PsdCharacteristic.UUID, null),
                notifying(BleMeasurementService.AccelerometerCharacteristic.UUID, null)));
        for (BluetoothGattCharacteristic c : mCharacteristics.values()) {
            if (c.getDescriptor(GattOps.CLIENT_CONFIGURATION) != null) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        if (answerAfterMs >= 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadow.notifyConnection(device.getAddress()), answerAfterMs);
        }
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        mCharacteristics.put(uuid, c);
        return c;
    }

    private BluetoothGattCharacteristic read(UUID uuid, String value) {
        BluetoothGattCharacteristic c = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ);
        c.setValue(value.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private BluetoothGattCharacteristic notifying(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        c.setValue(value);
        c.addDescriptor(new BluetoothGattDescriptor(GattOps.CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Sends a notification, as the unit does only while the app has it switched on. */
    private void send(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = mCharacteristics.get(uuid);
        byte[] subscription = c.getDescriptor(GattOps.CLIENT_CONFIGURATION).getValue();
        if (subscription != null && subscription[0] != 0) {
            c.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        }
    }

    /** Accelerometer notification for a roll of the unit (rad): x, y, z in g. */
    void roll(double roll) {
        send(BleMeasurementService.AccelerometerCharacteristic.UUID, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat((float) -Math.sin(roll)).putFloat((float) Math.cos(roll)).putFloat(0f).array());
    }

    /** Detector notification: the laser spot at the given position (mm), amplitude 100. */
    void spot(double mm) {
        double d = mm / KS;
        send(BleMeasurementService.PsdCharacteristic.UUID, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) Math.round(30000 * (1 + d))).putShort((short) Math.round(30000 * (1 - d))).putShort((short) 100).array());
    }

    void batteryChanged(int level) {
        battery = level;
        send(BleBatteryService.BatteryLevelCharacteristic.UUID, new byte[]{(byte) level});
    }

    /** The laser power last written by the app: true on, false off, null never written. */
    Boolean laser() {
        byte[] value = gatt == null ? null : mCharacteristics.get(BleControlService.ExternalPowerCharacteristic.UUID).getValue();
        return value == null ? null : value[0] != 0;
    }

    /** The radio link breaks down (out of range): the stack reports a connection timeout. */
    void dropLink() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(null);
        shadow.notifyDisconnection(device.getAddress());
        shadow.setGattCallback(app);
        app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Answers the connections made through another handle on this unit, as a parcelled unit holds. */
    void answer(BluetoothDevice handle) {
        shadowOf(handle).setGattConnectionInterceptor(this::onNewGatt);
    }

    boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }
}
