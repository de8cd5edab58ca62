package com.soltador.persistence.contract;

/**
 * Columns of the machines table (the machine library). Rows are found by machineUuid, which the
 * reports reference, so it is unique. The temperature columns and lengthStoM are added by the
 * migrations of versions 14 and 15.
 */
public abstract class CommonMachineLibraryContract extends CommonContract
{
	/**
	 * Adds the machine columns to the row id and the three timestamp columns.
	 */
	public interface BaseMachineLibraryColumns extends SkfBaseColumns
	{
		String TABLE_NAME = "machines";
		/**
		 * The type is VARCHAR(36), which fits a UUID in its 36-character text form. The column is
		 * UNIQUE NOT NULL, so inserting a duplicate or missing uuid fails.
		 */
		String COLUMN_NAME_MACHINE_UUID = "machineUuid";
		String COLUMN_NAME_MACHINEID = "machineid";
		String COLUMN_NAME_TAG_UUID = "tagUUID";
		/**
		 * Stored as VARCHAR, while the thumbnail column next to it is a BLOB.
		 */
		String COLUMN_NAME_PHOTODATA = "photodata";
		String COLUMN_NAME_THUMBNAIL = "thumbnail";
		String COLUMN_NAME_LENGTH_SU_TO_C = "lengthSUToC";
		String COLUMN_NAME_LENGTH_C_TO_MU = "lengthCToMU";
		String COLUMN_NAME_LENGTH_C_TO_MF1 = "lengthCToMF1";
		String COLUMN_NAME_LENGTH_MF1_TO_MF2 = "lengthMF1ToMF2";
		/**
		 * Stored as INTEGER, like toleranceIndex and couplingID; the other length and tolerance
		 * columns are FLOAT.
		 */
		String COLUMN_NAME_USES_GAP = "usesGap";
		String COLUMN_NAME_TOLERANCE_INDEX = "toleranceIndex";
		String COLUMN_NAME_TOLERANCE_ANGLE = "toleranceAngle";
		String COLUMN_NAME_TOLERANCE_OFFSET = "toleranceOffset";
		String COLUMN_NAME_COUPLING_ID = "couplingID";
	}

	/**
	 * Has 18 entries. Any column added, removed or moved here must be changed at the same index in
	 * COLUMN_TYPES.
	 */
	public static final String[] ALL_COLUMNS = {
			BaseMachineLibraryColumns._ID,
			BaseMachineLibraryColumns.COLUMN_NAME_CREATED_AT,
			BaseMachineLibraryColumns.COLUMN_NAME_UPDATED_AT,
			BaseMachineLibraryColumns.COLUMN_NAME_DELETED_AT,
			BaseMachineLibraryColumns.COLUMN_NAME_MACHINE_UUID,
			BaseMachineLibraryColumns.COLUMN_NAME_MACHINEID,
			BaseMachineLibraryColumns.COLUMN_NAME_TAG_UUID,
			BaseMachineLibraryColumns.COLUMN_NAME_PHOTODATA,
			BaseMachineLibraryColumns.COLUMN_NAME_THUMBNAIL,
			BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_SU_TO_C,
			BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_C_TO_MU,
			BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_C_TO_MF1,
			BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_MF1_TO_MF2,
			BaseMachineLibraryColumns.COLUMN_NAME_USES_GAP,
			BaseMachineLibraryColumns.COLUMN_NAME_TOLERANCE_INDEX,
			BaseMachineLibraryColumns.COLUMN_NAME_TOLERANCE_ANGLE,
			BaseMachineLibraryColumns.COLUMN_NAME_TOLERANCE_OFFSET,
			BaseMachineLibraryColumns.COLUMN_NAME_COUPLING_ID
	};

	/**
	 * Types of ALL_COLUMNS, index for index.
	 */
	public static final String[] COLUMN_TYPES = {
			"INTEGER PRIMARY KEY",
			"INTEGER",
			"INTEGER",
			"INTEGER",
			"VARCHAR(36) UNIQUE NOT NULL",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"BLOB",
			"FLOAT",
			"FLOAT",
			"FLOAT",
			"FLOAT",
			"FLOAT",
			"INTEGER",
			"FLOAT",
			"FLOAT",
			"INTEGER"
	};
}
