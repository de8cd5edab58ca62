package com.soltador.persistence.helper;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema step. A migration only builds its SQL; the database helper runs it.
 */
public abstract class DbMigration
{
	/**
	 * Each step is given both the old and the new version, so one class can decide what SQL to
	 * return for a given jump.
	 */
	public DbMigration()
	{
	}

	/**
	 * @return the SQL that brings the schema up to this step.
	 */
	public abstract String upgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * @return the SQL that takes this step back.
	 */
	public abstract String downgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
