/*
 * Builds the statement that adds a lengthStoM FLOAT column to machines, and the matching DROP
 * COLUMN statement. SoftFootDbHelper runs the upgrade string in its version 15 step.
 */
package com.soltador.softfoot.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddLengthStoMToMachineLib extends AddTemperatureColumnsMigration
{

	private static final String TAG = AddLengthStoMToMachineLib.class.getSimpleName();

	@Override
	public String upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "upgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("machines").append("\n");
		// Unlike the temperature columns built on the same base class, this statement appends no
		// DEFAULT, so existing machine rows hold null in lengthStoM.
		stringBuilder.append("ADD COLUMN ")
				.append("lengthStoM")
				.append(" FLOAT ");

		return stringBuilder.toString();
	}

	@Override
	public String downgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "downgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("machines").append("\n");
		stringBuilder.append("DROP COLUMN ")
				.append("lengthStoM")
				.append(";");

		return stringBuilder.toString();
	}
}
