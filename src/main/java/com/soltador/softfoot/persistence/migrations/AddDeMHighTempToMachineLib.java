/*
 * Builds the statement that adds a dem_high_temperature FLOAT column with the shared default to
 * machines, and the matching DROP COLUMN statement. SoftFootDbHelper runs the upgrade string in
 * its version 14 step.
 */
package com.soltador.softfoot.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddDeMHighTempToMachineLib extends AddTemperatureColumnsMigration
{

	private static final String TAG = AddDeMHighTempToMachineLib.class.getSimpleName();

	@Override
	public String upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "upgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("machines").append("\n");
		stringBuilder.append("ADD COLUMN ")
				.append("dem_high_temperature")
				.append(" FLOAT");
		// DEFAULT_KELVIN is 293.0, so the statement ends in FLOAT DEFAULT 293.0, which SQLite also
		// gives to rows already in the table.
		stringBuilder.append(" DEFAULT ").append(Double.toString(DEFAULT_KELVIN));

		return stringBuilder.toString();
	}

	@Override
	public String downgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "downgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("machines").append("\n");
		stringBuilder.append("DROP COLUMN ")
				.append("dem_high_temperature")
				.append(";");

		return stringBuilder.toString();
	}
}
