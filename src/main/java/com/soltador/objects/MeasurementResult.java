/*
 * Holds the horizontal and vertical angle and offset of one measurement, plus its result image
 * path. It moves them between a measurement_result cursor row, ContentValues for storing, and a
 * Parcel. NaN marks a value that was not measured: readDouble turns a NULL or missing column into
 * NaN, and putDouble turns NaN back into NULL, so a stored gap stays apart from a real zero. The
 * parcel carries the base class's data first, then the fields in a fixed order.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Angles and offsets of one measurement in the horizontal and vertical plane, stored as a row of
 * measurement_result. A value that was not measured is NaN and is stored as NULL.
 */
public class MeasurementResult extends OrmObject implements IMeasurementResult
{
	public static final Parcelable.Creator<MeasurementResult> CREATOR = new Parcelable.Creator<MeasurementResult>()
	{
		public MeasurementResult createFromParcel(Parcel in)
		{
			return new MeasurementResult(in);
		}

		public MeasurementResult[] newArray(int size)
		{
			return new MeasurementResult[size];
		}
	};

	private long id;
	/**
	 * NaN until set or read, so a fresh result stores NULL in all four value columns.
	 */
	private double horizontalAngle = Double.NaN;
	private double horizontalOffset = Double.NaN;
	private double verticalAngle = Double.NaN;
	private double verticalOffset = Double.NaN;
	private String imageData;

	public MeasurementResult()
	{
		super();
	}

	/**
	 * Reads the columns of a measurement_result row by name; missing columns keep their defaults.
	 */
	public MeasurementResult(Cursor cursor)
	{
		super(cursor);
		// A missing or NULL _id leaves id at 0, the value the interface uses for a result that is
		// not stored.
		int idx = cursor.getColumnIndex("_id");
		if (idx > -1 && !cursor.isNull(idx))
		{
			id = cursor.getLong(idx);
		}
		horizontalAngle = readDouble(cursor, "horizontalangle");
		horizontalOffset = readDouble(cursor, "horizontaloffset");
		verticalAngle = readDouble(cursor, "verticalangle");
		verticalOffset = readDouble(cursor, "verticaloffset");
		idx = cursor.getColumnIndex("imagedata");
		// Unlike the numeric columns, imagedata is not turned into NaN; a missing column leaves
		// imageData null.
		if (idx > -1)
		{
			imageData = cursor.getString(idx);
		}
	}

	public MeasurementResult(Parcel in)
	{
		super(in);
		// Reads in the order writeToParcel writes: the base data, then id, the four values and
		// imageData.
		id = in.readLong();
		horizontalAngle = in.readDouble();
		horizontalOffset = in.readDouble();
		verticalAngle = in.readDouble();
		verticalOffset = in.readDouble();
		imageData = in.readString();
	}

	private static double readDouble(Cursor cursor, String column)
	{
		int idx = cursor.getColumnIndex(column);
		// Example: a NULL horizontalangle and a cursor with no such column both give NaN.
		return idx > -1 && !cursor.isNull(idx) ? cursor.getDouble(idx) : Double.NaN;
	}

	private static void putDouble(ContentValues values, String column, double value)
	{
		// NaN never equals itself, so isNaN is needed here; a NaN value becomes an SQL NULL.
		if (Double.isNaN(value))
		{
			values.putNull(column);
		}
		else
		{
			values.put(column, value);
		}
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void setId(long id)
	{
		this.id = id;
	}

	public double getHorizontalAngle()
	{
		return horizontalAngle;
	}

	public void setHorizontalAngle(double horizontalAngle)
	{
		this.horizontalAngle = horizontalAngle;
	}

	public double getHorizontalOffset()
	{
		return horizontalOffset;
	}

	public void setHorizontalOffset(double horizontalOffset)
	{
		this.horizontalOffset = horizontalOffset;
	}

	public double getVerticalAngle()
	{
		return verticalAngle;
	}

	public void setVerticalAngle(double verticalAngle)
	{
		this.verticalAngle = verticalAngle;
	}

	public double getVerticalOffset()
	{
		return verticalOffset;
	}

	public void setVerticalOffset(double verticalOffset)
	{
		this.verticalOffset = verticalOffset;
	}

	@Override
	public String getImageData()
	{
		return imageData;
	}

	@Override
	public void setImageData(String imageData)
	{
		this.imageData = imageData;
	}

	@Override
	public ContentValues getValues()
	{
		// The id is not put; it travels only through setId and the cursor constructor.
		ContentValues values = super.getValues();
		putDouble(values, "horizontalangle", horizontalAngle);
		putDouble(values, "horizontaloffset", horizontalOffset);
		putDouble(values, "verticalangle", verticalAngle);
		putDouble(values, "verticaloffset", verticalOffset);
		// imageData is put as it is, so a null path is stored as NULL.
		values.put("imagedata", imageData);
		return values;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeLong(id);
		dest.writeDouble(horizontalAngle);
		dest.writeDouble(horizontalOffset);
		dest.writeDouble(verticalAngle);
		dest.writeDouble(verticalOffset);
		dest.writeString(imageData);
	}
}
