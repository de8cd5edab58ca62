/*
 * Maps rows of the measurement_result table to SoftFootMeasurementResult objects and back, on top
 * of a base DAO that works from the table name, id column and projection set in the constructor.
 * Missing angles and offsets are NaN in the objects and SQL NULL in the rows, and the conversion
 * runs the same way in both directions. The imagedata value is passed to deleteFile, so update and
 * delete remove a file that is being replaced or dropped.
 */
package com.soltador.softfoot.persistence.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.soltador.objects.IMeasurementResult;
import com.soltador.persistence.dao.AbstractDAO_bak;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;

public class SoftFootResultDAO extends AbstractDAO_bak<IMeasurementResult>
{
	public SoftFootResultDAO(CommonDbHelper dbHelper)
	{
		super(dbHelper);
		// These fields tell the base class which table, id column and columns to use; the
		// projection covers every column objectFromResultSet reads.
		mTableName = "measurement_result";
		mIdColumn = "_id";
		mProjection = new String[] {"_id",
				"horizontalangle",
				"horizontaloffset",
				"verticalangle",
				"verticaloffset",
				"imagedata"};
	}

	@Override
	public void update(IMeasurementResult element)
	{
		// The stored imagedata is read before the row is overwritten, so a file that is being
		// replaced can be deleted; if the stored value is null or equals the new one, nothing is
		// deleted.
		Cursor c = getReadableDb().query("measurement_result", new String[] {"imagedata"}, "_id=?", new String[] {element.getId()+""}, null, null, null);
		c.moveToFirst();
		String imageData = c.getString(c.getColumnIndexOrThrow("imagedata"));
		if (imageData != null && !imageData.equals(element.getImageData())) { deleteFile(imageData); }
		c.close();
		super.update(element, element.getId());
	}
	
	@Override
	public void delete(IMeasurementResult result)
	{
		// A null result is ignored; otherwise the file is removed before the row.
		if (result == null) { return; }
		deleteFile(result.getImageData());
		delete(result.getId());
	}

	@Override
	protected IMeasurementResult objectFromResultSet(Cursor cursor) throws IllegalArgumentException
	{
		SoftFootMeasurementResult result = new SoftFootMeasurementResult();
		result.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		// Values are read with getFloat and widened to double, and a NULL column becomes NaN.
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("horizontalangle")))
		{
			result.setHorizontalAngle(cursor.getFloat(cursor.getColumnIndexOrThrow("horizontalangle")));
		}
		else { result.setHorizontalAngle(Double.NaN); }
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("horizontaloffset")))
		{
			result.setHorizontalOffset(cursor.getFloat(cursor.getColumnIndexOrThrow("horizontaloffset")));
		}
		else { result.setHorizontalOffset(Double.NaN); }
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("verticalangle")))
		{
			result.setVerticalAngle(cursor.getFloat(cursor.getColumnIndexOrThrow("verticalangle")));
		}
		else { result.setVerticalAngle(Double.NaN); }
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("verticaloffset")))
		{
			result.setVerticalOffset(cursor.getFloat(cursor.getColumnIndexOrThrow("verticaloffset")));
		}
		else { result.setVerticalOffset(Double.NaN); }
		result.setImageData(cursor.getString(cursor.getColumnIndexOrThrow("imagedata")));
		return result;
	}

	@Override
	protected ContentValues populateContent(IMeasurementResult element)
	{
		ContentValues content = new ContentValues();
		// The cast throws ClassCastException for any other IMeasurementResult implementation.
		SoftFootMeasurementResult result = (SoftFootMeasurementResult) element;
		// NaN is written as NULL, matching the NULL-to-NaN mapping in objectFromResultSet.
		if (!Double.isNaN(result.getHorizontalAngle()))
		{
			content.put("horizontalangle", result.getHorizontalAngle());
		}
		else { content.putNull("horizontalangle"); }
		if (!Double.isNaN(result.getHorizontalOffset()))
		{
			content.put("horizontaloffset", result.getHorizontalOffset());
		}
		else { content.putNull("horizontaloffset"); }
		if (!Double.isNaN(result.getVerticalAngle()))
		{
			content.put("verticalangle", result.getVerticalAngle());
		}
		else { content.putNull("verticalangle"); }
		if (!Double.isNaN(result.getVerticalOffset()))
		{
			content.put("verticaloffset", result.getVerticalOffset());
		}
		else { content.putNull("verticaloffset"); }
		// imagedata is written as given, including null.
		content.put("imagedata", result.getImageData());
		return content;
	}

	@Override
	public IMeasurementResult fromCursor(Cursor cursor) {
		return null;
	}

}
