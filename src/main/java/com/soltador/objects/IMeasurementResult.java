package com.soltador.objects;

import android.content.ContentValues;
import android.os.Parcelable;

/**
 * One stored measurement result (a row of measurement_result) with the path of its result image.
 */
public interface IMeasurementResult extends Parcelable
{
	/**
	 * @return the row id, 0 or less while the result is not stored.
	 */
	long getId();

	void setId(long id);

	/**
	 * @return the absolute path of the result image file.
	 */
	String getImageData();

	void setImageData(String imageData);

	/**
	 * @return the values of the measurement_result row, without the id.
	 */
	ContentValues getValues();
}
