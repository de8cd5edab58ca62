package com.soltador.softfoot.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

/**
 * Adds a nullable INTEGER updated_at column to measurement_details; existing rows get NULL until
 * they are next updated.
 */
public class AddUpdatedAtToDetails extends DbMigration {

	private static final String TAG = AddUpdatedAtToDetails.class.getSimpleName();

	@Override
	public String upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "upgrade()");

		return "ALTER TABLE " + "measurement_details"
			+ "\n"
			+ "ADD COLUMN " + "updated_at" + " INTEGER";
	}

	@Override
	public String downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d(TAG, "downgrade()");

		// The DROP COLUMN statement only runs on SQLite builds that support dropping columns.
		return "ALTER TABLE " + "measurement_details"
			+ "\n"
			+ "DROP COLUMN " + "updated_at" + ";";

	}

}
