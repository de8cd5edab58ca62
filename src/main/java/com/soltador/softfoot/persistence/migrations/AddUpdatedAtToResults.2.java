package com.soltador.softfoot.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

/**
 * Adds a nullable INTEGER updated_at column to measurement_result; existing rows keep NULL until
 * updated.
 */
public class AddUpdatedAtToResults extends DbMigration {

	private static final String TAG = AddUpdatedAtToResults.class.getSimpleName();

	@Override
	public String upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "upgrade()");

		return "ALTER TABLE " + "measurement_result"
			+ "\n"
			+ "ADD COLUMN " + "updated_at" + " INTEGER";
	}

	@Override
	public String downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "downgrade()");

		// The DROP COLUMN statement needs a SQLite build that supports dropping columns.
		return "ALTER TABLE " + "measurement_result"
			+ "\n"
			+ "DROP COLUMN " + "updated_at" + ";";
	}

}
