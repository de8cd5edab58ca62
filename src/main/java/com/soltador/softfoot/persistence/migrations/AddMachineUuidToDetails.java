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
		// VARCHAR(36) fits a UUID in its 36-character text form. The semicolon closes this
		// statement before the next one is appended.
		stringBuilder.append("ADD COLUMN ")
				.append("machineUuid")
				.append(" VARCHAR(36);");
		// A second ALTER TABLE goes into the same returned string, after the first statement's
		// semicolon.
		stringBuilder.append("ALTER TABLE ").append("measurement_details").append("\n");
		stringBuilder.append("ADD CONSTRAINT ")
				.append("FK_Machines_MachineUuid")
				.append(" FOREIGN KEY (")
				.append("machineUuid")
				.append(")")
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
		// The constraint is dropped before the column it names.
		stringBuilder.append("DROP CONSTRAINT ").append("FK_Machines_MachineUuid;");
		stringBuilder.append("ALTER TABLE ").append("measurement_details").append("\n");
		stringBuilder.append("DROP COLUMN ").append("machineUuid").append(";");

		return stringBuilder.toString();
	}
}
