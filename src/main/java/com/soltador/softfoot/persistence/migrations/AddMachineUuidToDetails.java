package com.soltador.softfoot.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

/**
 * Adds machineUuid to measurement_details, with a foreign key to machines(machineUuid). The
 * machines table must therefore exist first.
 */
public class AddMachineUuidToDetails extends DbMigration
{
	private static final String TAG = AddMachineUuidToDetails.class.getSimpleName();

	@Override
	public String upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "upgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("measurement_details").append("\n");
		// VARCHAR(36) fits a UUID in its 36-character text form. SQLite cannot add a constraint
		// to an existing table, so the foreign key is declared on the column as it is added.
		stringBuilder.append("ADD COLUMN ")
				.append("machineUuid")
				.append(" VARCHAR(36)")
				.append(" CONSTRAINT ")
				.append("FK_Machines_MachineUuid")
				.append(" REFERENCES ")
				.append("machines")
				.append("(")
				.append("machineUuid")
				.append(");");

		return stringBuilder.toString();
	}

	@Override
	public String downgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.d(TAG, "downgrade()");

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ALTER TABLE ").append("measurement_details").append("\n");
		// SQLite has no DROP CONSTRAINT; the foreign key was declared on the column and goes
		// with it.
		stringBuilder.append("DROP COLUMN ").append("machineUuid").append(";");

		return stringBuilder.toString();
	}
}
