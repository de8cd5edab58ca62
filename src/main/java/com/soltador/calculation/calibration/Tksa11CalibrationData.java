/*
 * Decodes a packed little-endian calibration record into three parts: a production version and
 * timestamp, accelerometer x, y and z arrays of six floats each, and proximity reference, A and B
 * arrays of eleven floats each. The byte[] constructor reads fixed offsets through byteToInt and
 * byteToFloat. The Parcel constructor and writeToParcel move the same three objects across Android
 * Parcels in one fixed order. The proximity part is exposed through the parent's generic alignment
 * accessors, and doesTimestampsMatch compares the three timestamps of two records of this type.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

public class Tksa11CalibrationData extends CalibrationData implements Parcelable {

	private static final String  TAG = Tksa11CalibrationData.class.getSimpleName();

	private static final int 	VERSION_OFFSET = 0;
	private static final int 	TIMESTAMP_OFFSET = 4;
	private static final int 	ACCELEROMETER_TIMESTAMP_OFFSET = 8;
	/**
	 * The accelerometer block starts at 12 and holds three arrays of six 4-byte floats, so it ends
	 * at 12+72=84, where this timestamp begins.
	 */
	public static final int 	INDUCTIVE_TIMESTAMP_OFFSET = 84;
	private static final int 	ACCELEROMETER_X_ARRAY_OFFSET = 12;
	private static final int 	ACCELEROMETER_Y_ARRAY_OFFSET = 36;
	private static final int 	ACCELEROMETER_Z_ARRAY_OFFSET = 60;
	private static final int 	INDUCTIVE_REF_ARRAY_OFFSET = 88;
	/**
	 * Each proximity array holds 11 floats of 4 bytes, so A starts at 88+44=132 and B at
	 * 132+44=176, and a full record spans 176+44=220 bytes.
	 */
	private static final int 	INDUCTIVE_A_ARRAY_OFFSET = INDUCTIVE_REF_ARRAY_OFFSET+11*4;
	private static final int 	INDUCTIVE_B_ARRAY_OFFSET = INDUCTIVE_A_ARRAY_OFFSET+11*4;
	private static final int 	INT_BYTE_SIZE = (Integer.SIZE / 8);
	private static final int 	FLOAT_BYTE_SIZE = (Float.SIZE / 8);

	
	private ProductionData 		productionData;
	private AccelerometerData  	accelerometerData;
	private ProximityData 	proximityData;

	
	public Tksa11CalibrationData() {
		Log.d(TAG, "CalibrationData constructor");
		productionData = new ProductionData();
		accelerometerData = new AccelerometerData();
		proximityData = new ProximityData();
	}

	/**
	 * Expects at least 220 bytes. byteToInt has no bounds check in this class, so a shorter array
	 * throws ArrayIndexOutOfBoundsException partway through, and a null array throws at the length
	 * log.
	 */
	public Tksa11CalibrationData(byte[] byteArray) {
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
		for(int i = 0; i < 6; i++){
			xValues[i] = byteToFloat(byteArray, ACCELEROMETER_X_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			yValues[i] = byteToFloat(byteArray, ACCELEROMETER_Y_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			zValues[i] = byteToFloat(byteArray, ACCELEROMETER_Z_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			Log.d(TAG, String.format("%.2f %.2f %.2f", xValues[i], yValues[i], zValues[i]));
		}
		accelerometerData.setxValues(xValues);
		accelerometerData.setyValues(yValues);
		accelerometerData.setzValues(zValues);
		
		proximityData = new ProximityData();
		proximityData.setTimestamp(byteToInt(byteArray, INDUCTIVE_TIMESTAMP_OFFSET));
		// The same fill-and-set-back pattern as above, and each array needs at least eleven slots.
		float[] refValues = proximityData.getRefValues();
		float[] ai = proximityData.getRawValuesA();
		float[] bi = proximityData.getRawValuesB();
		for(int i = 0; i < 11; i++){
			refValues[i] = byteToFloat(byteArray, INDUCTIVE_REF_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			ai[i] = byteToFloat(byteArray, INDUCTIVE_A_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
			bi[i] = byteToFloat(byteArray, INDUCTIVE_B_ARRAY_OFFSET+(FLOAT_BYTE_SIZE*i));
		}
		proximityData.setRefValues(refValues);
		proximityData.setRawValuesA(ai);
		proximityData.setRawValuesB(bi);
	}

	/**
	 * Reads the parts in the same order that writeToParcel writes them. Changing one order without
	 * the other assigns the parts to the wrong fields or makes the casts fail.
	 */
	public Tksa11CalibrationData(Parcel pcl) {
		Log.d(TAG, "CalibrationData constructor with parcel as argument");
		
		productionData = (ProductionData) pcl.readParcelable(ProductionData.class.getClassLoader());
		accelerometerData = (AccelerometerData) pcl.readParcelable(AccelerometerData.class.getClassLoader());
		proximityData = (ProximityData)  pcl.readParcelable(ProximityData.class.getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel ot, int flags) {
		ot.writeParcelable(productionData, flags);
		ot.writeParcelable(accelerometerData, flags);
		ot.writeParcelable(proximityData, flags);
	}

	public static final Creator<Tksa11CalibrationData> CREATOR = new Creator<Tksa11CalibrationData>() {

		@Override
		public Tksa11CalibrationData createFromParcel(Parcel source) {
			return new Tksa11CalibrationData(source);
		}

		@Override
		public Tksa11CalibrationData[] newArray(int size) {
			return new Tksa11CalibrationData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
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
	 * Returns the proximity part under the parent's alignment type. Callers that need the
	 * reference, A and B arrays cast it back, as print does.
	 */
	@Override
	public AlignmentData getAlignmentData() {
		return proximityData;
	}

	@Override
	public void setAlignmentData(AlignmentData aData) {
		// A null argument also fails the instanceof test and throws, so this setter never leaves
		// the field null.
		if(aData instanceof ProximityData)
			this.proximityData = (ProximityData)aData;
		else 
			throw new IllegalArgumentException("TKSA 11 Requires ProximityData");
	}


	/**
	 * Compares the three parts field by field. It calls equals on this record's own parts, so a
	 * part set to null through a setter throws NullPointerException here.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Tksa11CalibrationData))
			return false;
		Tksa11CalibrationData that = (Tksa11CalibrationData) o;
		if (!productionData.equals(that.productionData))
			return false;
		if (!accelerometerData.equals(that.accelerometerData))
			return false;
		if (!proximityData.equals(that.proximityData))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the part hashes in a 31-based fold. With hashes 1, 2 and 3, the result is
		// (1*31+2)*31+3=1026.
		int result = productionData.hashCode();
		result = 31 * result + accelerometerData.hashCode();
		result = 31 * result + proximityData.hashCode();
		return result;
	}

	// Reads a little-endian 32-bit int starting at offset
	private int byteToInt(byte[] byteArray, int offset){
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
		int asInt = byteToInt(byteArray, offset);
		// Reinterprets the four bytes as IEEE 754 bits instead of converting a number, so the bits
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
			// Prints exactly six rows, matching the count parsed in the byte[] constructor.
			for (int i = 0; i < 6; i++) {
				Log.d(TAG,
						String.format("   %.2f %.2f %.2f", xValues[i],
								yValues[i], zValues[i]));
			}
		} else {
			Log.w(TAG, "No accelerometer data!");
		}
		if (getAlignmentData() != null) {
			Log.d(TAG, "Proximity values");
			Log.d(TAG, "   Timestamp: " + getAlignmentData().getTimestamp());
			float[] refs = ((ProximityData) getAlignmentData()).getRefValues();
			float[] ais = ((ProximityData) getAlignmentData()).getRawValuesA();
			float[] bis = ((ProximityData) getAlignmentData()).getRawValuesB();
			// Runs over the length of the reference array and assumes the A and B arrays are at
			// least as long.
			for (int i = 0; i < refs.length; i++) {
				Log.d(TAG,
						String.format("   %.2f %.2f %.2f", refs[i], ais[i],
								bis[i]));
			}
		} else {
			Log.w(TAG, "No proximity data!");
		}
		
	}

	/**
	 * Returns false for null or for any other CalibrationData subtype. Otherwise all three
	 * timestamps must be equal, and the version is not compared. Both records need non-null parts,
	 * or a NullPointerException follows.
	 */
	@Override
	public boolean doesTimestampsMatch(CalibrationData cd) {
		if (cd==null) return false;
		
		if (!(cd instanceof Tksa11CalibrationData))
			return false;
		
		Tksa11CalibrationData tcd = (Tksa11CalibrationData) cd;
		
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
