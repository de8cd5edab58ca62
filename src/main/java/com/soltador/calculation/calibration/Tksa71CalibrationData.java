/*
 * Decodes a TKSA 71 calibration memory image into four parts: production, extended production,
 * accelerometer and PSD data. It also carries those parts across Android Parcels. The byte-array
 * constructor reads little-endian ints and floats at fixed offsets through byteToInt and
 * byteToFloat. The Parcel constructor and writeToParcel move the same four parts in one fixed
 * order, so the two must change together. Getters and setters expose the parts to CalibrationData
 * callers, with the PSD part served as AlignmentData. equals and hashCode cover production,
 * accelerometer and PSD data, while doesTimestampsMatch looks only at the extended part.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

public class Tksa71CalibrationData extends CalibrationData implements Parcelable {
    private static final String TAG = Tksa71CalibrationData.class.getSimpleName();

    private static final int VERSION_OFFSET = 0;
    private static final int INT_BYTE_SIZE = 4;
    /**
     * The layout so far is version at bytes 0..3, timestamp at 4..7, modification timestamp at
     * 8..11, an 8-byte checksum at 12..19, certification timestamp at 20..23 and accelerometer
     * timestamp at 24..27.
     */
    private static final int TIMESTAMP_OFFSET = VERSION_OFFSET + INT_BYTE_SIZE;
    private static final int MODIFICATION_TIMESTAMP_OFFSET = TIMESTAMP_OFFSET + INT_BYTE_SIZE;
    private static final int CHECKSUM_OFFSET = MODIFICATION_TIMESTAMP_OFFSET + INT_BYTE_SIZE;
    private static final int CHECKSUM_SIZE = 8;
    private static final int CERTIFICATION_TIMESTAMP_OFFSET = CHECKSUM_OFFSET + CHECKSUM_SIZE;
    private static final int ACCELEROMETER_TIMESTAMP_OFFSET = CERTIFICATION_TIMESTAMP_OFFSET + INT_BYTE_SIZE;
    private static final int FLOAT_BYTE_SIZE = 4;
    /**
     * X, Y and Z each hold six 4-byte floats, so X spans bytes 28..51, Y spans 52..75 and Z spans
     * 76..99.
     */
    private static final int ACCELEROMETER_X_ARRAY_OFFSET = ACCELEROMETER_TIMESTAMP_OFFSET + INT_BYTE_SIZE;
    private static final int NO_OF_ACCELEROMETER_MEASUREMENTS = 6;
    private static final int ACCELEROMETER_Y_ARRAY_OFFSET = ACCELEROMETER_X_ARRAY_OFFSET + (FLOAT_BYTE_SIZE * NO_OF_ACCELEROMETER_MEASUREMENTS);
    private static final int ACCELEROMETER_Z_ARRAY_OFFSET = ACCELEROMETER_Y_ARRAY_OFFSET + (FLOAT_BYTE_SIZE * NO_OF_ACCELEROMETER_MEASUREMENTS);
    /**
     * Works out to 76 + 6 * 4 = 100. The PSD timestamp takes bytes 100..103, so the PSD arrays
     * start four bytes after it, at 108.
     */
    public static final int PSD_TIMESTAMP_OFFSET = ACCELEROMETER_Z_ARRAY_OFFSET + (FLOAT_BYTE_SIZE * NO_OF_ACCELEROMETER_MEASUREMENTS);
    /**
     * This offset is a literal rather than being derived from PSD_TIMESTAMP_OFFSET, so it does not
     * move if earlier fields change. Each PSD array holds nine floats (36 bytes), so Y1 starts at
     * 144, Y2 starts at 180, and a complete image is 216 bytes.
     */
    private static final int PSD_REF_ARRAY_OFFSET = 108;
    private static final int PSD_Y1_ARRAY_OFFSET = PSD_REF_ARRAY_OFFSET + (FLOAT_BYTE_SIZE * 9);
    private static final int PSD_Y2_ARRAY_OFFSET = PSD_Y1_ARRAY_OFFSET + (FLOAT_BYTE_SIZE * 9);

    /**
     * The four decoded parts. The default and byte-array constructors always create all four; the
     * Parcel constructor takes whatever was written, including null.
     */
    private ProductionData productionData;
    private ExtendedProductionData extendedProductionData;
    private AccelerometerData accelerometerData;
    private PsdData psdData;

    /**
     * Starts with empty part objects, so print, toString, equals and hashCode find every part
     * present until a setter replaces one.
     */
    public Tksa71CalibrationData() {
        super();
        Log.d(TAG, "CalibrationData constructor");
        productionData = new ProductionData();
        extendedProductionData = new ExtendedProductionData();
        accelerometerData = new AccelerometerData();
        psdData = new PsdData();
    }

    /**
     * Reads the parts in exactly the order writeToParcel writes them; changing one order without
     * the other would hand each part the wrong data.
     */
    public Tksa71CalibrationData(Parcel in) {
        productionData = in.readParcelable(ProductionData.class.getClassLoader());
        extendedProductionData = in.readParcelable(ExtendedProductionData.class.getClassLoader());
        accelerometerData = in.readParcelable(AccelerometerData.class.getClassLoader());
        psdData = in.readParcelable(PsdData.class.getClassLoader());
    }

    /**
     * Parses the TKSA71 calibration memory. Integers and floats are stored
     * with the least significant byte first, at the offsets defined above.
     */
    public Tksa71CalibrationData(byte[] pCalibrationMemoryBytes) {

        /***************************************************************************************************************/
        /** Production  data **/
        /***************************************************************************************************************/
        /** Version **/
        productionData = new ProductionData();
        // Short arrays are not rejected here: byteToInt yields 0 and byteToFloat yields NaN for
        // any field whose four bytes run past the end of the array.
        productionData.setVersion(byteToInt(pCalibrationMemoryBytes, VERSION_OFFSET));
        /** Timestamp **/
        productionData.setTimestamp(byteToInt(pCalibrationMemoryBytes, TIMESTAMP_OFFSET));

        /***************************************************************************************************************/
        /** Extended production data **/
        /***************************************************************************************************************/
        extendedProductionData = new ExtendedProductionData();
        /** Modification timestamp  **/
        extendedProductionData.setModificationTimestamp(byteToInt(pCalibrationMemoryBytes, MODIFICATION_TIMESTAMP_OFFSET));

        /** Checksum **/
        byte[] checksumBytes = new byte[CHECKSUM_SIZE];
        // Copies bytes 12..19 as they are, with no byte-order change. Unlike the int and float
        // reads, this copy has no bounds check, so an array shorter than 20 bytes throws
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < CHECKSUM_SIZE; i++) {
            checksumBytes[i] = pCalibrationMemoryBytes[i + CHECKSUM_OFFSET];
        }
        extendedProductionData.setChecksum(checksumBytes);

        /** Certification timestamp **/
        extendedProductionData.setCertificationTimestamp(byteToInt(pCalibrationMemoryBytes, CERTIFICATION_TIMESTAMP_OFFSET));

        /***************************************************************************************************************/
        /** Accelerometer data **/
        /***************************************************************************************************************/
        /** Timestamp **/
        accelerometerData = new AccelerometerData();
        accelerometerData.setTimestamp(byteToInt(pCalibrationMemoryBytes, ACCELEROMETER_TIMESTAMP_OFFSET));

        /** Float arrays **/
        float[] x = accelerometerData.getxValues();
        float[] y = accelerometerData.getyValues();
        float[] z = accelerometerData.getzValues();
        // Each pass i reads element i of all three axes. For i = 2, X comes from byte 28 + 8 = 36,
        // Y from byte 60 and Z from byte 84.
        for (int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {

            x[i] = byteToFloat(pCalibrationMemoryBytes, ACCELEROMETER_X_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            y[i] = byteToFloat(pCalibrationMemoryBytes, ACCELEROMETER_Y_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            z[i] = byteToFloat(pCalibrationMemoryBytes, ACCELEROMETER_Z_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            Log.d(TAG, String.format("%.2f %.2f %.2f", x[i], y[i], z[i]));
        }

        // Storing the filled arrays back through the setters keeps the result correct whether the
        // getters returned the stored arrays or fresh ones.
        accelerometerData.setxValues(x);
        accelerometerData.setyValues(y);
        accelerometerData.setzValues(z);

        /***************************************************************************************************************/
        /** PSD data **/
        /***************************************************************************************************************/
        psdData = new PsdData();
        /** Timestamp **/
        psdData.setTimestamp(byteToInt(pCalibrationMemoryBytes, PSD_TIMESTAMP_OFFSET));

        /** Float arrays **/
        float[] readRef = psdData.getRefValues();
        float[] readRaw1 = psdData.getRawValuesY1();
        float[] readRaw2 = psdData.getRawValuesY2();
        // Nine points are read per PSD array. For i = 8, ref comes from byte 108 + 32 = 140, Y1
        // from 176 and Y2 from 212, so the last byte read is 215.
        for (int i = 0; i < 9; i++) {

            readRef[i] = byteToFloat(pCalibrationMemoryBytes, PSD_REF_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            readRaw1[i] = byteToFloat(pCalibrationMemoryBytes, PSD_Y1_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            readRaw2[i] = byteToFloat(pCalibrationMemoryBytes, PSD_Y2_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            Log.d(TAG, String.format("%.2f %.2f %.2f", readRef[i], readRaw1[i], readRaw2[i]));
        }

        psdData.setRefValues(readRef);
        psdData.setRawValuesY1(readRaw1);
        psdData.setRawValuesY2(readRaw2);

    }

    /**
     * Android's unparcelling entry point; it routes every unparcelled object through the Parcel
     * constructor.
     */
    public static final Creator<Tksa71CalibrationData> CREATOR = new Creator<Tksa71CalibrationData>() {
        @Override
        public Tksa71CalibrationData createFromParcel(Parcel in) {
            return new Tksa71CalibrationData(in);
        }

        @Override
        public Tksa71CalibrationData[] newArray(int size) {
            return new Tksa71CalibrationData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(productionData, flags);
        dest.writeParcelable(extendedProductionData, flags);
        dest.writeParcelable(accelerometerData, flags);
        dest.writeParcelable(psdData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ProductionData getProductionData() {
        return productionData;
    }

    @Override
    public void setProductionData(ProductionData productionData) {
        this.productionData = productionData;
    }

    @Override
    public AccelerometerData getAccelerometerData() {
        return accelerometerData;
    }

    @Override
    public void setAccelerometerData(AccelerometerData accelerometerData) {
        this.accelerometerData = accelerometerData;
    }

    /**
     * Returns the PSD part typed as AlignmentData, which is why print and toString cast it back to
     * PsdData.
     */
    @Override
    public AlignmentData getAlignmentData() {
        return psdData;
    }

    /**
     * Null also fails the instanceof test, so passing null throws IllegalArgumentException and
     * leaves the current PSD part in place.
     */
    @Override
    public void setAlignmentData(AlignmentData alignmentData) {
        if (alignmentData instanceof PsdData) {
            this.psdData = (PsdData)alignmentData;
        }
        else {
            throw new IllegalArgumentException("TKSA 71 requires PsdData");
        }
    }

    public ExtendedProductionData getExtendedProductionData() {
        return extendedProductionData;
    }

    public void setExtendedProductionData(ExtendedProductionData extendedProductionData) {
        this.extendedProductionData = extendedProductionData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Tksa71CalibrationData))
            return false;

        Tksa71CalibrationData other = (Tksa71CalibrationData) o;
        // Extended production data is not compared, so images that differ only in modification or
        // certification timestamp or checksum still count as equal. hashCode uses the same three
        // parts to stay consistent with this.
        if (!productionData.equals(other.productionData))
            return false;
        if (!accelerometerData.equals(other.accelerometerData))
            return false;
        if (!psdData.equals(other.psdData))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three parts with the usual 31 multiplier; a null part throws
        // NullPointerException here, just as it does in equals.
        int result = productionData.hashCode();
        result = 31 * result + accelerometerData.hashCode();
        result = 31 * result + psdData.hashCode();
        return result;
    }

    /**
     *  Converts four bytes of a byte array to an int. The bytes are
     *  on LSB format, the LSB is the first byte
     *
     * @param byteArray
     * @param start     Index to the LSB byte
     */
    private int byteToInt(byte[] byteArray, int start) {
        int value = 0;

        // With fewer than four bytes left, the method returns the initial 0 instead of throwing.
        // Past this check, each byte is masked after shifting because Java bytes are signed: a
        // 0x80 byte at start + 2 becomes 0xFF800000 after << 16, and the mask cuts it to
        // 0x00800000. Bytes 01 02 03 04 give 0x04030201 = 67305985.
        if((start + 4) > byteArray.length )
            return value;

        //Convert the bytes array into a value
        value = ((byteArray[start + 3] << 24) & 0xFF000000)
                |((byteArray[start + 2] << 16) & 0x00FF0000)
                |((byteArray[start + 1] << 8)  & 0x0000FF00)
                |((byteArray[start] & 0xFF) );

        return value;
    }

    /**
     *  Converts four bytes of a byte array to a float. The bytes are
     *  on LSB format, the LSB is the first byte
     *
     * @param byteArray
     * @param start     Index to the LSB byte
     */
    private float byteToFloat(byte[] byteArray, int start) {
        // NaN, not 0 as in byteToInt, marks a float whose bytes lie past the end. Bytes 00 00 80
        // 3F assemble to 0x3F800000, which intBitsToFloat turns into 1.0f.
        float value = Float.NaN;

        if((start + 4) > byteArray.length )
            return value;

        //Convert the bytes array into a value
        value = Float.intBitsToFloat(byteToInt(byteArray, start));

        return value;
    }

    /**
     * Logs the same content as toString, part by part, with a warning for each null part. The
     * accelerometer loop assumes six entries per axis, while the PSD loop follows the length of
     * the reference array.
     */
    @Override
    public void print() {
        /** Production values **/
        if (getProductionData() != null) {
            Log.d(TAG, "Production values");
            Log.d(TAG, "   Version: " + getProductionData().getVersion());
            Log.d(TAG, "   Timestamp: " + getProductionData().getTimestamp());
        }
        else {
            Log.w(TAG, "No production data!");
        }

        /** Extended Production values **/
        if (getExtendedProductionData() != null) {
            Log.d(TAG, "Extended Production values");
            Log.d(TAG, "   Modified: " + getExtendedProductionData().getModificationTimestamp());
            Log.d(TAG, "   Certified: " + getExtendedProductionData().getCertificationTimestamp());
            Log.d(TAG, "   Checksum: " + getExtendedProductionData().getChecksum());
        }
        else {
            Log.w(TAG, "No production data!");
        }

        /** Accelerometer values **/
        if (getAccelerometerData() != null) {
            Log.d(TAG, "Accelerometer values");
            Log.d(TAG, "   Timestamp: " + getAccelerometerData().getTimestamp());

            /** Accelerometer values : Float arrays **/
            float [] x = getAccelerometerData().getxValues();
            float [] y = getAccelerometerData().getyValues();
            float [] z = getAccelerometerData().getzValues();
            for (int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", x[i], y[i], z[i]));
            }
        }
        else {
            Log.w(TAG, "No accelerometer data!");
        }

        /** PSD values **/
        if (getAlignmentData() != null) {
            Log.d(TAG, "PSD values");
            Log.d(TAG, "   Timestamp: " + getAlignmentData().getTimestamp());

            /** PSD values : Float arrays **/
            float [] readRef = ((PsdData)getAlignmentData()).getRefValues();
            float [] readRaw1 = ((PsdData)getAlignmentData()).getRawValuesY1();
            float [] readRaw2 = ((PsdData)getAlignmentData()).getRawValuesY2();
            for (int i = 0; i < readRef.length; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", readRef[i], readRaw1[i], readRaw2[i]));
            }
        }
        else {
            Log.w(TAG, "No PSD data!");
        }
    }

    /**
     * Builds multi-line text with a block for each present part and a single line for each missing
     * one. Within each float row, the three values are appended back to back.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        /** Production values **/
        if (getProductionData() != null) {
            sb.append("Production values");
            sb.append("\n");
            sb.append("   Version: ");
            sb.append(getProductionData().getVersion());
            sb.append("\n");
            sb.append("   Timestamp: ");
            sb.append(getProductionData().getTimestamp());
            sb.append("\n");
        }
        else {
            sb.append("No prodiction data!");
            sb.append("\n");
        }

        /** Extended Production values **/
        if (getExtendedProductionData() != null) {
            sb.append("Extended Production values");
            sb.append("\n");
            sb.append("   Modified: ");
            sb.append(getExtendedProductionData().getModificationTimestamp());
            sb.append("\n");
            sb.append("   Certified: ");
            sb.append(getExtendedProductionData().getCertificationTimestamp());
            sb.append("\n");
            sb.append("   Checksum: ");
            sb.append(getExtendedProductionData().getChecksum());
            sb.append("\n");
        }
        else {
            sb.append("No production data!");
            sb.append("\n");
        }

        /** Accelerometer values **/
        if (getAccelerometerData() != null) {
            sb.append("Accelerometer values");
            sb.append("\n");
            sb.append("   Timestamp: ");
            sb.append(getAccelerometerData().getTimestamp());
            sb.append("\n");

            /** Accelerometer values : Float arrays **/
            float[] x = getAccelerometerData().getxValues();
            float[] y = getAccelerometerData().getyValues();
            float[] z = getAccelerometerData().getzValues();
            for (int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
                sb.append("   ");
                sb.append(x[i]);
                sb.append(y[i]);
                sb.append(z[i]);
                sb.append("\n");
            }
        }
        else
        {
            sb.append("No accelerometer data!");
            sb.append("\n");
        }

        /** PSD values **/
        if (getAlignmentData() != null) {
            sb.append("PSD values");
            sb.append("\n");
            sb.append("   Timestamp: ");
            sb.append(getAlignmentData().getTimestamp());
            sb.append("\n");

            /** PSD values : Float arrays **/
            float [] readRef = ((PsdData)getAlignmentData()).getRefValues();
            float [] readRaw1 = ((PsdData)getAlignmentData()).getRawValuesY1();
            float [] readRaw2 = ((PsdData)getAlignmentData()).getRawValuesY2();
            for (int i = 0; i < readRef.length; i++) {
                sb.append("   ");
                sb.append(readRef[i]);
                sb.append(readRaw1[i]);
                sb.append(readRaw2[i]);
                sb.append("\n");
            }
        }
        else
        {
            sb.append("No PSD data!");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * <p>
     *     For TKSA 71 we only check the modification timestamp
     * </p>
     */
    @Override
    public boolean doesTimestampsMatch(CalibrationData other) {

        // A null or non-TKSA 71 argument never matches. Otherwise the two modification timestamps
        // are compared as ints with ==, which requires both objects to have a non-null extended
        // part.
        if (other == null)
            return false;

        if (!(other instanceof Tksa71CalibrationData))
            return false;

        if (((Tksa71CalibrationData) other).getExtendedProductionData().getModificationTimestamp() == this.getExtendedProductionData().getModificationTimestamp() )
            return true;
        else
            return false;
    }
}
