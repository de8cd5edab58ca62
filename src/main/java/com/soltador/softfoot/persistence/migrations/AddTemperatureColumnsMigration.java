package com.soltador.softfoot.persistence.migrations;

import com.soltador.persistence.helper.DbMigration;

/**
 * Abstract class to house temperature constant.
 */
public abstract class AddTemperatureColumnsMigration extends DbMigration
{
	/**
	 * 293.0 K is 19.85 °C. It is the default for each temperature column added to machines.
	 */
	protected static final double DEFAULT_KELVIN = 293.0;
}
