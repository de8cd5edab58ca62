package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.Tksa11CalibrationData;
import com.soltador.calculation.calibration.Tksa51CalibrationData;
import com.soltador.calculation.calibration.Tksa71CalibrationData;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.Log;

/**
 * A laser measuring unit: its identity (name, serial and model number, revisions), battery and
 * charging state and its calibration data. A unit is either the stationary (S) or the movable (M)
 * one of a pair.
 * <p>
 * Parcelling writes the concrete class name first, so the one CREATOR rebuilds the right subclass
 * through its (Parcel) constructor. Subclasses call super(in) and super.writeToParcel first.
 */
public abstract class MeasuringUnit implements Parcelable {

    private static final String TAG = MeasuringUnit.class.getSimpleName();

    private static final String NAME_TKSA_71 = "TKSA 71";
    private static final String NAME_TKSA_11 = "TKSA 11";

    private final BluetoothDevice mDevice;
    private final String mName;
    private String mSerialNo;
    private String mModelNo;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    private String mSubHardwareRevision;
    private String mSubFirmwareRevision;
    /**
     * Stays -1 until a level is set, and is parcelled as is.
     */
    private int mBatteryLevel = -1;
    private boolean mIsCharging;
    /**
     * Fixed type, or null when the type follows from the serial number.
     */
    private DeviceType mDeviceType;
    /**
     * The calibration memory image as read from the unit; kept to rebuild the parsed data after
     * parcelling.
     */
    private byte[] mCalibrationBytes;
    private CalibrationData mCalibrationData;

    public MeasuringUnit(String serialNo, BluetoothDevice device) {
        this(serialNo, device, readName(device));
    }

    protected MeasuringUnit(String serialNo, BluetoothDevice device, String name) {
        mSerialNo = serialNo;
        mDevice = device;
        mName = name;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; CREATOR has already
     * consumed the class name.
     */
    public MeasuringUnit(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mName = in.readString();
        mSerialNo = in.readString();
        mModelNo = in.readString();
        mHardwareRevision = in.readString();
        mFirmwareRevision = in.readString();
        mSubHardwareRevision = in.readString();
        mSubFirmwareRevision = in.readString();
        mBatteryLevel = in.readInt();
        mIsCharging = in.readInt() == 1;
        int type = in.readInt();
        // -1 stands for a null type. The ordinal ties a parcel to the order of the DeviceType
        // constants.
        mDeviceType = type < 0 ? null : DeviceType.values()[type];
        // Parsed last, because the layout is chosen by mName, which must already be set. A null
        // array means no calibration was held.
        byte[] calibration = in.createByteArray();
        if (calibration != null) {
            setCalibrationData(calibration);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads this back to pick the subclass, so it must stay the first value written.
        out.writeString(getClass().getName());
        out.writeParcelable(mDevice, flags);
        out.writeString(mName);
        out.writeString(mSerialNo);
        out.writeString(mModelNo);
        out.writeString(mHardwareRevision);
        out.writeString(mFirmwareRevision);
        out.writeString(mSubHardwareRevision);
        out.writeString(mSubFirmwareRevision);
        out.writeInt(mBatteryLevel);
        out.writeInt(mIsCharging ? 1 : 0);
        out.writeInt(mDeviceType == null ? -1 : mDeviceType.ordinal());
        out.writeByteArray(mCalibrationBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasuringUnit> CREATOR = new Creator<MeasuringUnit>() {
        @Override
        public MeasuringUnit createFromParcel(Parcel in) {
            String className = in.readString();
            try {
                // getConstructor finds only public constructors, so every subclass needs a public
                // (Parcel) one. Any failure surfaces as IllegalStateException naming the class.
                return (MeasuringUnit) Class.forName(className).getConstructor(Parcel.class).newInstance(in);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot rebuild measuring unit " + className, e);
            }
        }

        @Override
        public MeasuringUnit[] newArray(int size) {
            return new MeasuringUnit[size];
        }
    };

    private static String readName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        try {
            // Without the Bluetooth permission the unit gets a null name, and its calibration then
            // takes the TKSA 51 layout.
            return device.getName();
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to read the device name");
            return null;
        }
    }

    // IDENTITY ========================================================================================

    /**
     * The advertised name, e.g. "TKSA 71". Units of a pair must have the same name.
     */
    public String getName() {
        return mName;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    public String getModelNo() {
        return mModelNo;
    }

    public void setModelNo(String modelNo) {
        mModelNo = modelNo;
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }

    public String getSubHardwareRevision() {
        return mSubHardwareRevision;
    }

    public void setSubHardwareRevision(String subHardwareRevision) {
        mSubHardwareRevision = subHardwareRevision;
    }

    public String getSubFirmwareRevision() {
        return mSubFirmwareRevision;
    }

    public void setSubFirmwareRevision(String subFirmwareRevision) {
        mSubFirmwareRevision = subFirmwareRevision;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public String getLogName() {
        // For example "Tksa71(1234S)". Without a serial it falls back to the Bluetooth address,
        // and a demo unit has neither, giving "Demo(?)".
        return getClass().getSimpleName() + "(" + (mSerialNo != null ? mSerialNo : (mDevice != null ? mDevice.getAddress() : "?")) + ")";
    }

    /**
     * A demo unit has a fixed type. A Bluetooth unit tells its role by the last letter of its
     * serial number: 'S' for the stationary unit, 'M' for the movable one. Before the serial
     * number is known, or with any other ending, the unit has no type.
     */
    public DeviceType getDeviceType() {
        if (mDeviceType != null) {
            return mDeviceType;
        }
        // Example: " 0815m " trims to "0815m". Its last letter, upper-cased to 'M', gives MOVABLE.
        if (mSerialNo == null || mSerialNo.trim().isEmpty()) {
            return null;
        }
        String serial = mSerialNo.trim();
        char last = Character.toUpperCase(serial.charAt(serial.length() - 1));
        if (last == 'S') {
            return DeviceType.STATIONARY;
        } else if (last == 'M') {
            return DeviceType.MOVABLE;
        }
        return null;
    }

    protected void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public boolean isMovable() {
        return getDeviceType() == DeviceType.MOVABLE;
    }

    public boolean isStationary() {
        return getDeviceType() == DeviceType.STATIONARY;
    }

    // BATTERY =========================================================================================

    /**
     * Battery level in percent, -1 while unknown.
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    protected void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    public boolean isCharging() {
        return mIsCharging;
    }

    protected void setIsCharging(boolean isCharging) {
        mIsCharging = isCharging;
    }

    // CALIBRATION =====================================================================================

    public CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    /**
     * Parses the unit's calibration memory image in the layout of its model: TKSA 71 and TKSA 11
     * have their own layouts, every other unit (TKSA 51, ShaftLaser, demo) uses the TKSA 51 one.
     */
    public void setCalibrationData(byte[] data) {
        // The held copy can't be altered through the caller's array. data must not be null, since
        // clone would throw.
        mCalibrationBytes = data.clone();
        mCalibrationData = parseCalibrationData(mCalibrationBytes);
    }

    public boolean hasCalibrationData() {
        return mCalibrationData != null;
    }

    /**
     * True when a freshly read image belongs to the same calibration as the one held: the
     * calibration timestamps match.
     */
    public boolean verifyCalibrationData(byte[] data) {
        if (mCalibrationData == null || data == null) {
            return false;
        }
        // Parses in this unit's layout only to compare; the held data is left unchanged.
        return mCalibrationData.doesTimestampsMatch(parseCalibrationData(data));
    }

    public void clearCalibrationData() {
        mCalibrationBytes = null;
        mCalibrationData = null;
    }

    private CalibrationData parseCalibrationData(byte[] data) {
        // The layout is chosen by name, not by subclass, so Demo and unnamed units fall to the
        // TKSA 51 layout.
        if (NAME_TKSA_71.equals(getName())) {
            return new Tksa71CalibrationData(data);
        } else if (NAME_TKSA_11.equals(getName())) {
            return new Tksa11CalibrationData(data);
        }
        return new Tksa51CalibrationData(data);
    }
}
