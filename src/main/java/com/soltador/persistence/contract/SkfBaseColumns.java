package com.soltador.persistence.contract;

import android.provider.BaseColumns;

/**
 * Columns every table has: the row id and the creation, update and deletion timestamps.
 */
public interface SkfBaseColumns extends BaseColumns
{
	/**
	 * These timestamp columns are typed INTEGER in the contracts. _ID comes from BaseColumns.
	 */
	String COLUMN_NAME_CREATED_AT = "created_at";
	String COLUMN_NAME_UPDATED_AT = "updated_at";
	String COLUMN_NAME_DELETED_AT = "deleted_at";
}
