/*
 * Decodes a packed little-endian calibration record into three parts: a production version and
 * timestamp, accelerometer x, y and z arrays of six floats each, and PSD reference, Y1 and Y2
 * arrays of nine floats each. The offsets chain from the measurement counts, and the byte[]
 * constructor reads them through byteToInt and byteToFloat. These two helpers tolerate short input
 * by returning 0 or NaN instead of throwing. The Parcel constructor and writeToParcel move the
 * three parts in one fixed order. The PSD part is exposed through the parent's generic alignment
 * accessors, and doesTimestampsMatch compares the three timestamps of two records of this type.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

public class Tksa51CalibrationData extends CalibrationData implements Parcelable {

	private static final String TAG = Tksa51CalibrationData.class.getSimpleName();

	private static final int INT_BYTE_SIZE = (Integer.SIZE / 8);
	private static final int FLOAT_BYTE_SIZE = (Float.SIZE / 8);
	private static final int NO_OF_ACCELEROMETER_MEASUREMENTS = 6;
	private static final int NO_OF_OF_PSD_MEASUREMENTS = 9;

	/**
	 * The offsets chain as 0, 4, 8, then x at 12, y at 36, z at 60, the PSD timestamp at 84,
	 * reference at 88, Y1 at 124 and Y2 at 160, so a full record spans 196 bytes. Changing either
	 * count moves every later offset.
	 */
	private static final int VERSION_OFFSET = 0;
	private static final int TIMESTAMP_OFFSET = INT_BYTE_SIZE;
	private static final int ACCELEROMETER_TIMESTAMP_OFFSET = TIMESTAMP_OFFSET+INT_BYTE_SIZE ;
	private static final int ACCELEROMETER_X_ARRAY_OFFSET 	= ACCELEROMETER_TIMESTAMP_OFFSET+INT_BYTE_SIZE;
	private static final int ACCELEROMETER_Y_ARRAY_OFFSET 	= ACCELEROMETER_X_ARRAY_OFFSET+NO_OF_ACCELEROMETER_MEASUREMENTS*FLOAT_BYTE_SIZE;
	private static final int ACCELEROMETER_Z_ARRAY_OFFSET 	= ACCELEROMETER_Y_ARRAY_OFFSET+NO_OF_ACCELEROMETER_MEASUREMENTS*FLOAT_BYTE_SIZE;
	public static final int PSD_TIMESTAMP_OFFSET 	= ACCELEROMETER_Z_ARRAY_OFFSET+NO_OF_ACCELEROMETER_MEASUREMENTS*FLOAT_BYTE_SIZE;
	private static final int PSD_REF_ARRAY_OFFSET 	= PSD_TIMESTAMP_OFFSET+INT_BYTE_SIZE;
	private static final int PSD_Y1_ARRAY_OFFSET 	= PSD_REF_ARRAY_OFFSET+NO_OF_OF_PSD_MEASUREMENTS*FLOAT_BYTE_SIZE;
	private static final int PSD_Y2_ARRAY_OFFSET 	= PSD_Y1_ARRAY_OFFSET+NO_OF_OF_PSD_MEASUREMENTS*FLOAT_BYTE_SIZE;


	private ProductionData 		productionData;
	private AccelerometerData  	accelerometerData;
	private PsdData 			psdData;

	public Tksa51CalibrationData() {
		Log.d(TAG, "CalibrationData constructor");
		productionData = new ProductionData();
		accelerometerData = new AccelerometerData();
		psdData = new PsdData();
	}

	/**
	 * A short array does not throw. Missing ints read as 0 and missing floats as NaN, so a
	 * truncated record still yields an object whose tail fields hold those fillers. A null array
	 * throws at the length log.
	 */
	public Tksa51CalibrationData(byte[] byteArray) {
		Log.d(TAG, "CalibrationData constructor with byte[] as argument");
		Log.d(TAG, "in array of "+byteArray.length+" bytes");

		productionData = new ProductionData();
		productionData.setVersion(byteToInt(byteArray, VERSION_OFFSET));
		productionData.setTimestamp(byteToInt(byteArray, TIMESTAMP_OFFSET));

		accelerometerData = new AccelerometerData();
		accelerometerData.setTimestamp(byteToInt(byteArray, ACCELEROMETER_TIMESTAMP_OFFSET));
		// Fills the arrays handed out by the new AccelerometerData and then sets them back, so the
		// result holds the parsed values however the getters return them. Each array needs at
		// least six slots.
		float[] xValues = accelerometerData.getxValues();
		float[] yValues = accelerometerData.getyValues();
		float[] zValues = accelerometerData.getzValues();
		for(int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++){
			xValues[i] = byteToFloat(byteArray, ACCELEROMETER_X_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			yValues[i] = byteToFloat(byteArray, ACCELEROMETER_Y_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			zValues[i] = byteToFloat(byteArray, ACCELEROMETER_Z_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			Log.d(TAG, String.format("%.2f %.2f %.2f", xValues[i], yValues[i], zValues[i]));
		}
		accelerometerData.setxValues(xValues);
		accelerometerData.setyValues(yValues);
		accelerometerData.setzValues(zValues);

		psdData = new PsdData();
		psdData.setTimestamp(byteToInt(byteArray, PSD_TIMESTAMP_OFFSET));
		// The same fill-and-set-back pattern as above, and each PSD array needs at least nine
		// slots.
		float[] refValues = psdData.getRefValues();
		float[] y1 = psdData.getRawValuesY1();
		float[] y2 = psdData.getRawValuesY2();
		for(int i = 0; i < NO_OF_OF_PSD_MEASUREMENTS; i++){
			refValues[i] = byteToFloat(byteArray, PSD_REF_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			y1[i] = byteToFloat(byteArray, PSD_Y1_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			y2[i] = byteToFloat(byteArray, PSD_Y2_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			Log.d(TAG, String.format("%.2f %.2f %.2f", refValues[i], y1[i], y2[i]));
		}
		psdData.setRefValues(refValues);
		psdData.setRawValuesY1(y1);
		psdData.setRawValuesY2(y2);
	}

	/**
	 * Reads the parts in the same order that writeToParcel writes them. Changing one order without
	 * the other assigns the parts to the wrong fields or makes the casts fail.
	 */
	public Tksa51CalibrationData(Parcel pcl) {
		Log.d(TAG, "CalibrationData constructor with parcel as argument");

		productionData = (ProductionData) pcl.readParcelable(ProductionData.class.getClassLoader());
		accelerometerData = (AccelerometerData) pcl.readParcelable(AccelerometerData.class.getClassLoader());
		psdData = (PsdData)  pcl.readParcelable(PsdData.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel ot, int flags) {
		ot.writeParcelable(productionData, flags);
		ot.writeParcelable(accelerometerData, flags);
		ot.writeParcelable(psdData, flags);
	}

	public static final Creator<Tksa51CalibrationData> CREATOR = new Creator<Tksa51CalibrationData>() {

		@Override
		public Tksa51CalibrationData createFromParcel(Parcel source) {
			return new Tksa51CalibrationData(source);
		}

		@Override
		public Tksa51CalibrationData[] newArray(int size) {
			return new Tksa51CalibrationData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the PSD part under the parent's alignment type. print casts it back to reach the
	 * reference, Y1 and Y2 arrays.
	 */
	@Override
	public AlignmentData getAlignmentData() {
		return psdData;
	}

	@Override
	public void setAlignmentData(AlignmentData pData) {
		// A null argument also fails the instanceof test and throws, so this setter never leaves
		// the field null.
		if(pData instanceof PsdData)
			this.psdData = (PsdData)pData;
		else 
			throw new IllegalArgumentException("ShaftLaser and TKSA 51 Requires PsdData");
	}

	@Override
	public ProductionData getProductionData() {
		return productionData;
	}

	@Override
	public void setProductionData(ProductionData pData) {
		this.productionData = pData;
	}

	@Override
	public AccelerometerData getAccelerometerData() {
		return accelerometerData;
	}

	@Override
	public void setAccelerometerData(AccelerometerData lData) {
		this.accelerometerData = lData;
	}

	/**
	 * Compares the three parts field by field. It calls equals on this record's own parts, so a
	 * part set to null through a setter throws NullPointerException here.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Tksa51CalibrationData))
			return false;
		Tksa51CalibrationData that = (Tksa51CalibrationData) o;
		if (!productionData.equals(that.productionData))
			return false;
		if (!accelerometerData.equals(that.accelerometerData))
			return false;
		if (!psdData.equals(that.psdData))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the part hashes in a 31-based fold. With hashes 1, 2 and 3, the result is
		// (1*31+2)*31+3=1026.
		int result = productionData.hashCode();
		result = 31 * result + accelerometerData.hashCode();
		result = 31 * result + psdData.hashCode();
		return result;
	}

	// Reads a little-endian 32-bit int starting at offset; 0 if it lies beyond the array
	private int byteToInt(byte[] byteArray, int offset){
		// Tests the end of the four bytes against the length. With a 196-byte array, offset 192
		// reads the last int and offset 193 returns 0.
		if (offset+INT_BYTE_SIZE>byteArray.length) return 0;
		int val;
		// Each shifted byte is masked to drop the sign extension Java applies to negative bytes.
		// For example, bytes {0x01,0x02,0x03,0x04} give 0x04030201.
		val =  ((byteArray[offset+3] << 24) & 0xff000000)
				| ((byteArray[offset+2] << 16) & 0x00ff0000)
				| ((byteArray[offset+1] << 8) & 0x0000ff00)
				| (byteArray[offset] & 0x000000ff);
		return val;
	}

	private float byteToFloat(byte[] byteArray, int offset){
		// The bound is checked here as well, so a missing float reads as NaN. Without it,
		// byteToInt would return 0, which decodes as 0.0f and could not be told apart from a real
		// zero.
		if (offset+INT_BYTE_SIZE>byteArray.length) return Float.NaN;
		int asInt = byteToInt(byteArray, offset);
		// Reinterprets the bits as an IEEE 754 float instead of converting a number, so the bits
		// 0x3F800000 give 1.0f.
		float asFloat = Float.intBitsToFloat(asInt);
		return asFloat;
	}

	@Override
	public void print() {
		if (getProductionData() != null) {
			Log.d(TAG, "Production values");
			Log.d(TAG, "   Version: " + getProductionData().getVersion());
			Log.d(TAG, "   Timestamp: " + getProductionData().getTimestamp());
		} else {
			Log.w(TAG, "No production data!");
		}
		if (getAccelerometerData() != null) {
			Log.d(TAG, "Accelerometer values");
			Log.d(TAG, "   Timestamp: " + getAccelerometerData().getTimestamp());
			float[] xValues = getAccelerometerData().getxValues();
			float[] yValues = getAccelerometerData().getyValues();
			float[] zValues = getAccelerometerData().getzValues();
			// Prints exactly NO_OF_ACCELEROMETER_MEASUREMENTS rows, matching the count the byte[]
			// constructor parses.
			for (int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
				Log.d(TAG,
						String.format("   %.2f %.2f %.2f", xValues[i],
								yValues[i], zValues[i]));
			}
		} else {
			Log.w(TAG, "No accelerometer data!");
		}
		if (getAlignmentData() != null) {
			Log.d(TAG, "PSD values");
			Log.d(TAG, "   Timestamp: " + getAlignmentData().getTimestamp());
			float[] refs = ((PsdData) getAlignmentData()).getRefValues();
			float[] y1 = ((PsdData) getAlignmentData()).getRawValuesY1();
			float[] y2 = ((PsdData) getAlignmentData()).getRawValuesY2();
			// Runs over the length of the reference array and assumes the Y1 and Y2 arrays are at
			// least as long.
			for (int i = 0; i < refs.length; i++) {
				Log.d(TAG,
						String.format("   %.2f %.2f %.2f", refs[i], y1[i],
								y2[i]));
			}
		} else {
			Log.w(TAG, "No PSD data!");
		}

	}

	/**
	 * Returns false for null or for any other CalibrationData subtype, including
	 * Tksa11CalibrationData. Otherwise all three timestamps must be equal, and the version is not
	 * compared. Both records need non-null parts, or a NullPointerException follows.
	 */
	@Override
	public boolean doesTimestampsMatch(CalibrationData cd) {
		if (cd==null) return false;

		if (!(cd instanceof Tksa51CalibrationData))
			return false;

		Tksa51CalibrationData tcd = (Tksa51CalibrationData) cd;

		final int PdTimestamp = tcd.getProductionData().getTimestamp();
		final int AcTimestamp = tcd.getAccelerometerData().getTimestamp();
		final int AlTimestamp = tcd.getAlignmentData().getTimestamp();

		final int ThisPdTimestamp = getProductionData().getTimestamp();
		final int ThisAcTimestamp = getAccelerometerData().getTimestamp();
		final int ThisAlTimestamp = getAlignmentData().getTimestamp();

		return PdTimestamp == ThisPdTimestamp &&
				AcTimestamp == ThisAcTimestamp &&
				AlTimestamp == ThisAlTimestamp;
	}
}
