/*
 * Holds one machine's setup and moves it between three forms: a database row read by the Cursor
 * constructor, a machines-table row written by getValues, and a Parcel. The Cursor constructor
 * starts from the no-argument defaults and lets each present, non-null column overwrite a field.
 * It reads the library columns first and the report columns after, so a report column wins when
 * both exist. The library stores the first-foot distance from the coupling, while the object keeps
 * it from the unit, so reading subtracts lengthCToM and getValues adds it back. The Parcel
 * constructor and writeToParcel must keep exactly the same field order.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.utilities.ImageHelper;

/**
 * A machine: its id and library uuid, the distances between the units, coupling and feet, its
 * tolerances, photo and thermal growth. Lengths are in metres, angles in radians.
 * <p/>
 * It is read from two kinds of rows: a row of the machines table (machine library, camel-case
 * columns such as lengthSUToC) and a row of measurement_details (report, lower-case columns such
 * as lengthstoc). {@link #getValues()} gives the values of a machines row.
 */
public class Machine extends OrmObject
{
	/**
	 * Used by Parcel to rebuild a Machine through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Machine> CREATOR = new Parcelable.Creator<Machine>()
	{
		public Machine createFromParcel(Parcel in)
		{
			return new Machine(in);
		}

		public Machine[] newArray(int size)
		{
			return new Machine[size];
		}
	};

	private String machineId;
	/**
	 * Null while the machine is not stored in the library.
	 */
	private String machineUuid;
	private String photoData;
	private String rawTag;
	/**
	 * Kept in memory only; transient so that Gson does not walk the bitmap.
	 */
	private transient Bitmap thumbnail;

	private double lengthSToC;
	private double lengthCToM;
	/**
	 * Held relative to the unit, not the coupling. The Cursor constructor converts the library's
	 * stored value, and getValues converts it back.
	 */
	private double lengthMToF1;
	private double lengthF1ToF2;
	/**
	 * Diameter of the coupling for the gap measurement; 0 when no gap is used.
	 */
	private double couplingDiameter;

	/**
	 * Ordinal into EditTolerancesFragment.ToleranceLevels. setToleranceIndex also copies that
	 * level's rpm into toleranceRpm when the index is in range.
	 */
	private int toleranceIndex;
	private String toleranceRpm;
	private double acceptableAngleTolerance;
	private double acceptableOffsetTolerance;
	private double excellentAngleTolerance;
	private double excellentOffsetTolerance;

	private double thermalGrowthVerticalOffset;
	private double thermalGrowthVerticalAngle;
	private double thermalGrowthHorizontalOffset;
	private double thermalGrowthHorizontalAngle;

	/**
	 * Only the report columns and the parcel carry this; getValues does not write it.
	 */
	private boolean softFootCheckPerformed;
	/**
	 * Only the parcel carries this; neither the Cursor constructor nor getValues touches it, and
	 * there is no getter.
	 */
	private boolean usesChocks;

	/**
	 * A new machine with the tolerances of the lowest speed class.
	 */
	public Machine()
	{
		super();
		// Going through the setter also sets toleranceRpm to the RPM0 level's rpm. Only the
		// acceptable tolerances get defaults, 0.001 rad and 0.00013 m; the excellent tolerances
		// and thermal growth stay 0.
		setToleranceIndex(EditTolerancesFragment.ToleranceLevels.RPM0.ordinal());
		acceptableAngleTolerance = 0.001;
		acceptableOffsetTolerance = 0.00013;
	}

	/**
	 * Reads a machines row or a measurement_details row; only the columns present are read, the
	 * others keep the defaults of a new machine.
	 */
	public Machine(Cursor cursor)
	{
		// Starting from the defaults is what lets a missing column keep a sensible value instead
		// of 0.
		this();

		int idx = cursor.getColumnIndex("machineid");
		// getColumnIndex gives -1 for a column the row does not have, so every read is guarded by
		// idx > -1.
		if (idx > -1)
		{
			machineId = cursor.getString(idx);
		}
		idx = cursor.getColumnIndex("machineUuid");
		// An empty uuid is kept as null, so getValues leaves the column out and the machine still
		// counts as not stored.
		if (idx > -1 && !TextUtils.isEmpty(cursor.getString(idx)))
		{
			machineUuid = cursor.getString(idx);
		}
		idx = cursor.getColumnIndex("photodata");
		if (idx > -1)
		{
			photoData = cursor.getString(idx);
		}

		// Columns of the machines table.
		idx = cursor.getColumnIndex("tagUUID");
		// Only the presence of the column marks a library row; a row whose tagUUID is NULL still
		// has its thumbnail read.
		if (idx > -1)
		{
			rawTag = cursor.getString(idx);
			// In a report row "thumbnail" is the report's preview, so the machine photo is only
			// read from library rows.
			idx = cursor.getColumnIndex("thumbnail");
			if (idx > -1 && !cursor.isNull(idx))
			{
				thumbnail = ImageHelper.getImage(cursor.getBlob(idx));
			}
		}
		// readDouble keeps the current value when the column is absent or NULL.
		lengthSToC = readDouble(cursor, "lengthSUToC", lengthSToC);
		lengthCToM = readDouble(cursor, "lengthCToMU", lengthCToM);
		idx = cursor.getColumnIndex("lengthCToMF1");
		// This must come after lengthCToM is read. For example, a stored 0.55 with lengthCToM 0.25
		// gives lengthMToF1 0.30. If lengthCToMU is absent, the default 0 is subtracted.
		if (idx > -1 && !cursor.isNull(idx))
		{
			// Stored from the coupling, so the distance from the unit is the difference.
			lengthMToF1 = cursor.getDouble(idx) - lengthCToM;
		}
		lengthF1ToF2 = readDouble(cursor, "lengthMF1ToMF2", lengthF1ToF2);
		// The usesGap column holds the coupling diameter itself, not a flag.
		couplingDiameter = readDouble(cursor, "usesGap", couplingDiameter);
		idx = cursor.getColumnIndex("toleranceIndex");
		if (idx > -1 && !cursor.isNull(idx))
		{
			// The setter also resets toleranceRpm from the level; a tolerancerpm column read later
			// replaces it.
			setToleranceIndex(cursor.getInt(idx));
		}
		acceptableAngleTolerance = readDouble(cursor, "toleranceAngle", acceptableAngleTolerance);
		acceptableOffsetTolerance = readDouble(cursor, "toleranceOffset", acceptableOffsetTolerance);

		// Columns of the measurement_details table.
		lengthSToC = readDouble(cursor, "lengthstoc", lengthSToC);
		lengthCToM = readDouble(cursor, "lengthctom", lengthCToM);
		lengthMToF1 = readDouble(cursor, "lengthmtof1", lengthMToF1);
		lengthF1ToF2 = readDouble(cursor, "lengthf1tof2", lengthF1ToF2);
		couplingDiameter = readDouble(cursor, "couplingdiameter", couplingDiameter);
		acceptableAngleTolerance = readDouble(cursor, "acceptableangletolerance", acceptableAngleTolerance);
		acceptableOffsetTolerance = readDouble(cursor, "acceptableoffsettolerance", acceptableOffsetTolerance);
		excellentAngleTolerance = readDouble(cursor, "excellentangletolerance", excellentAngleTolerance);
		excellentOffsetTolerance = readDouble(cursor, "excellentoffsettolerance", excellentOffsetTolerance);
		idx = cursor.getColumnIndex("tolerancerpm");
		if (idx > -1 && !cursor.isNull(idx))
		{
			// This overrides whatever rpm the tolerance index set above.
			toleranceRpm = cursor.getString(idx);
		}
		idx = cursor.getColumnIndex("softfootcheckperformed");
		if (idx > -1 && !cursor.isNull(idx))
		{
			// Any non-zero integer counts as performed.
			softFootCheckPerformed = cursor.getInt(idx) != 0;
		}
		thermalGrowthVerticalOffset = readDouble(cursor, "thermalgrowthverticaloffset", thermalGrowthVerticalOffset);
		thermalGrowthVerticalAngle = readDouble(cursor, "thermalgrowthverticalangle", thermalGrowthVerticalAngle);
		thermalGrowthHorizontalOffset = readDouble(cursor, "thermalgrowthhorizontaloffset", thermalGrowthHorizontalOffset);
		thermalGrowthHorizontalAngle = readDouble(cursor, "thermalgrowthhorizontalangle", thermalGrowthHorizontalAngle);
	}

	public Machine(Parcel in)
	{
		// The parent's fields come first, mirroring writeToParcel, which calls super first; any
		// change to the order must be made in both places.
		super(in);
		machineId = in.readString();
		machineUuid = in.readString();
		photoData = in.readString();
		rawTag = in.readString();
		lengthSToC = in.readDouble();
		lengthCToM = in.readDouble();
		lengthMToF1 = in.readDouble();
		lengthF1ToF2 = in.readDouble();
		couplingDiameter = in.readDouble();
		toleranceIndex = in.readInt();
		toleranceRpm = in.readString();
		acceptableAngleTolerance = in.readDouble();
		acceptableOffsetTolerance = in.readDouble();
		excellentAngleTolerance = in.readDouble();
		excellentOffsetTolerance = in.readDouble();
		thermalGrowthVerticalOffset = in.readDouble();
		thermalGrowthVerticalAngle = in.readDouble();
		thermalGrowthHorizontalOffset = in.readDouble();
		thermalGrowthHorizontalAngle = in.readDouble();
		// Booleans travel as 1 or 0, and only 1 reads back as true.
		softFootCheckPerformed = in.readInt() == 1;
		usesChocks = in.readInt() == 1;
		// The bitmap's own class loader is needed to unparcel it; a null thumbnail round-trips as
		// null.
		thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
	}

	/**
	 * Returns current when the column is missing or NULL, so a NULL never overwrites a default
	 * with 0.
	 */
	private static double readDouble(Cursor cursor, String column, double current)
	{
		int idx = cursor.getColumnIndex(column);
		return idx > -1 && !cursor.isNull(idx) ? cursor.getDouble(idx) : current;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Must stay first to match super(in) in the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(machineId);
		dest.writeString(machineUuid);
		dest.writeString(photoData);
		dest.writeString(rawTag);
		dest.writeDouble(lengthSToC);
		dest.writeDouble(lengthCToM);
		dest.writeDouble(lengthMToF1);
		dest.writeDouble(lengthF1ToF2);
		dest.writeDouble(couplingDiameter);
		dest.writeInt(toleranceIndex);
		dest.writeString(toleranceRpm);
		dest.writeDouble(acceptableAngleTolerance);
		dest.writeDouble(acceptableOffsetTolerance);
		dest.writeDouble(excellentAngleTolerance);
		dest.writeDouble(excellentOffsetTolerance);
		dest.writeDouble(thermalGrowthVerticalOffset);
		dest.writeDouble(thermalGrowthVerticalAngle);
		dest.writeDouble(thermalGrowthHorizontalOffset);
		dest.writeDouble(thermalGrowthHorizontalAngle);
		dest.writeInt(softFootCheckPerformed ? 1 : 0);
		dest.writeInt(usesChocks ? 1 : 0);
		dest.writeParcelable(thumbnail, flags);
	}

	/**
	 * The values of this machine's row in the machines table. The uuid is left out while the
	 * machine is not stored, so the provider gives it a new one on insert.
	 */
	@Override
	public ContentValues getValues()
	{
		// Starts from the parent's values and adds only the library columns. Excellent tolerances,
		// thermal growth, the rpm text and the soft-foot flag are not written.
		ContentValues values = super.getValues();
		values.put("machineid", machineId);
		if (!TextUtils.isEmpty(machineUuid))
		{
			values.put("machineUuid", machineUuid);
		}
		values.put("tagUUID", rawTag);
		values.put("photodata", photoData);
		// The thumbnail key is always present, NULL when there is no bitmap, unlike machineUuid,
		// which may be left out.
		if (thumbnail != null)
		{
			values.put("thumbnail", ImageHelper.getBytes(thumbnail));
		}
		else
		{
			values.putNull("thumbnail");
		}
		values.put("lengthSUToC", lengthSToC);
		values.put("lengthCToMU", lengthCToM);
		// Converts back to a distance from the coupling: lengthCToM 0.25 plus lengthMToF1 0.30
		// stores 0.55.
		values.put("lengthCToMF1", lengthCToM + lengthMToF1);
		values.put("lengthMF1ToMF2", lengthF1ToF2);
		values.put("usesGap", couplingDiameter);
		values.put("toleranceIndex", toleranceIndex);
		values.put("toleranceAngle", acceptableAngleTolerance);
		values.put("toleranceOffset", acceptableOffsetTolerance);
		return values;
	}

	public String getMachineId()
	{
		return machineId;
	}

	public void setMachineId(String machineId)
	{
		this.machineId = machineId;
	}

	public String getMachineUuid()
	{
		return machineUuid;
	}

	public void setMachineUuid(String machineUuid)
	{
		this.machineUuid = machineUuid;
	}

	/**
	 * @return the file name of the machine photo in the app's files folder.
	 */
	public String getPhotoData()
	{
		return photoData;
	}

	public void setPhotoData(String photoData)
	{
		this.photoData = photoData;
	}

	/**
	 * @return the text of the QR tag attached to the machine.
	 */
	public String getRawTag()
	{
		return rawTag;
	}

	public void setRawTag(String rawTag)
	{
		this.rawTag = rawTag;
	}

	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public double getLengthSToC()
	{
		return lengthSToC;
	}

	public void setLengthSToC(double lengthSToC)
	{
		this.lengthSToC = lengthSToC;
	}

	public double getLengthCToM()
	{
		return lengthCToM;
	}

	public void setLengthCToM(double lengthCToM)
	{
		this.lengthCToM = lengthCToM;
	}

	public double getLengthMToF1()
	{
		return lengthMToF1;
	}

	public void setLengthMToF1(double lengthMToF1)
	{
		this.lengthMToF1 = lengthMToF1;
	}

	public double getLengthF1ToF2()
	{
		return lengthF1ToF2;
	}

	public void setLengthF1ToF2(double lengthF1ToF2)
	{
		this.lengthF1ToF2 = lengthF1ToF2;
	}

	public double getCouplingDiameter()
	{
		return couplingDiameter;
	}

	public void setCouplingDiameter(double couplingDiameter)
	{
		this.couplingDiameter = couplingDiameter;
	}

	/**
	 * @return true when a coupling diameter for the gap measurement is set.
	 */
	public boolean usesGap()
	{
		// Zero or a negative diameter means no gap.
		return couplingDiameter > 0;
	}

	/**
	 * Sets whether the vertical adjustment is made with chocks instead of shims.
	 */
	public void usesChocks(boolean usesChocks)
	{
		this.usesChocks = usesChocks;
	}

	/**
	 * Selects a speed class of {@link EditTolerancesFragment.ToleranceLevels}; its rpm range
	 * becomes the tolerance rpm.
	 */
	public void setToleranceIndex(int toleranceIndex)
	{
		// The index is stored even when out of range; toleranceRpm then keeps its previous value.
		// For example, -1 leaves it unchanged.
		this.toleranceIndex = toleranceIndex;
		EditTolerancesFragment.ToleranceLevels[] levels = EditTolerancesFragment.ToleranceLevels.values();
		if (toleranceIndex >= 0 && toleranceIndex < levels.length)
		{
			toleranceRpm = levels[toleranceIndex].rpm;
		}
	}

	public String getToleranceRpm()
	{
		return toleranceRpm;
	}

	public void setToleranceRpm(String toleranceRpm)
	{
		// Set independently of the index; a later setToleranceIndex with a valid index overwrites
		// it.
		this.toleranceRpm = toleranceRpm;
	}

	public double getAcceptableAngleTolerance()
	{
		return acceptableAngleTolerance;
	}

	public void setAcceptableAngleTolerance(double acceptableAngleTolerance)
	{
		this.acceptableAngleTolerance = acceptableAngleTolerance;
	}

	public double getAcceptableOffsetTolerance()
	{
		return acceptableOffsetTolerance;
	}

	public void setAcceptableOffsetTolerance(double acceptableOffsetTolerance)
	{
		this.acceptableOffsetTolerance = acceptableOffsetTolerance;
	}

	public double getExcellentAngleTolerance()
	{
		return excellentAngleTolerance;
	}

	public void setExcellentAngleTolerance(double excellentAngleTolerance)
	{
		this.excellentAngleTolerance = excellentAngleTolerance;
	}

	public double getExcellentOffsetTolerance()
	{
		return excellentOffsetTolerance;
	}

	public void setExcellentOffsetTolerance(double excellentOffsetTolerance)
	{
		this.excellentOffsetTolerance = excellentOffsetTolerance;
	}

	public double getThermalGrowthVerticalOffset()
	{
		return thermalGrowthVerticalOffset;
	}

	public void setThermalGrowthVerticalOffset(double thermalGrowthVerticalOffset)
	{
		this.thermalGrowthVerticalOffset = thermalGrowthVerticalOffset;
	}

	public double getThermalGrowthVerticalAngle()
	{
		return thermalGrowthVerticalAngle;
	}

	public void setThermalGrowthVerticalAngle(double thermalGrowthVerticalAngle)
	{
		this.thermalGrowthVerticalAngle = thermalGrowthVerticalAngle;
	}

	public double getThermalGrowthHorizontalOffset()
	{
		return thermalGrowthHorizontalOffset;
	}

	public void setThermalGrowthHorizontalOffset(double thermalGrowthHorizontalOffset)
	{
		this.thermalGrowthHorizontalOffset = thermalGrowthHorizontalOffset;
	}

	public double getThermalGrowthHorizontalAngle()
	{
		return thermalGrowthHorizontalAngle;
	}

	public void setThermalGrowthHorizontalAngle(double thermalGrowthHorizontalAngle)
	{
		this.thermalGrowthHorizontalAngle = thermalGrowthHorizontalAngle;
	}

	public boolean isSoftFootCheckPerformed()
	{
		return softFootCheckPerformed;
	}

	public void setSoftFootCheckPerformed(boolean softFootCheckPerformed)
	{
		this.softFootCheckPerformed = softFootCheckPerformed;
	}
}
