/*
 * Supplies the ALTER TABLE statement that adds an updated_at INTEGER column to measurement_result,
 * and the matching DROP COLUMN statement. SoftFootDbHelper executes the upgrade string in its
 * version 13 step.
 */
package com.soltador.softfoot.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddUpdatedAtToResults extends DbMigration
{
	private static final String TAG = AddUpdatedAtToResults.class.getSimpleName();

	@Override
	public String upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "upgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("measurement_result").append("\n");
		// The statement is returned rather than run, and no argument is read. With no DEFAULT,
		// existing result rows hold null in updated_at.
		stringBuilder.append("ADD COLUMN ")
				.append("updated_at")
				.append(" INTEGER");

		return stringBuilder.toString();
	}

	@Override
	public String downgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "downgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("measurement_result").append("\n");
		stringBuilder.append("DROP COLUMN ").append("updated_at").append(";");

		return stringBuilder.toString();
	}
}
