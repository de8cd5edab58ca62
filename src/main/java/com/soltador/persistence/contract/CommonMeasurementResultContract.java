package com.soltador.persistence.contract;

/**
 * Columns of the measurement_result table: one measured result (angles and offsets in both planes)
 * and the path of its result image.
 */
public abstract class CommonMeasurementResultContract extends CommonContract
{
	public interface MeasurementResult extends SkfBaseColumns
	{
		String TABLE_NAME = "measurement_result";
		String COLUMN_NAME_HORIZONTAL_ANGLE = "horizontalangle";
		String COLUMN_NAME_HORIZONTAL_OFFSET = "horizontaloffset";
		String COLUMN_NAME_VERTICAL_ANGLE = "verticalangle";
		String COLUMN_NAME_VERTICAL_OFFSET = "verticaloffset";
		/**
		 * Stored as VARCHAR, not as a blob.
		 */
		String COLUMN_NAME_IMAGEDATA = "imagedata";
	}

	/**
	 * Has nine entries, which must stay index for index with COLUMN_TYPES.
	 */
	public static final String[] ALL_COLUMNS = {
			MeasurementResult._ID,
			MeasurementResult.COLUMN_NAME_CREATED_AT,
			MeasurementResult.COLUMN_NAME_UPDATED_AT,
			MeasurementResult.COLUMN_NAME_DELETED_AT,
			MeasurementResult.COLUMN_NAME_HORIZONTAL_ANGLE,
			MeasurementResult.COLUMN_NAME_HORIZONTAL_OFFSET,
			MeasurementResult.COLUMN_NAME_VERTICAL_ANGLE,
			MeasurementResult.COLUMN_NAME_VERTICAL_OFFSET,
			MeasurementResult.COLUMN_NAME_IMAGEDATA
	};

	/**
	 * Types of ALL_COLUMNS, index for index.
	 */
	public static final String[] COLUMN_TYPES = {
			"INTEGER PRIMARY KEY",
			"INTEGER",
			"INTEGER",
			"INTEGER",
			"FLOAT",
			"FLOAT",
			"FLOAT",
			"FLOAT",
			"VARCHAR"
	};
}
