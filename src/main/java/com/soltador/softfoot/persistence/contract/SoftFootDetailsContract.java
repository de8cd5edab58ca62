/*
 * Defines the schema of the measurement_details table. It reuses the common measurement-details
 * columns and types, joined by concat with empty soft-foot arrays. SQL_CREATE lists every column
 * and then adds a foreign key from machineUuid to the machines table that MachineLibraryContract
 * builds. SQL_DELETE drops the table by the same TABLE_NAME.
 */
package com.soltador.softfoot.persistence.contract;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.utilities.Log;

public class SoftFootDetailsContract
        extends
        CommonMeasurementDetailsContract {

    private static final String TAG = SoftFootDetailsContract.class.getSimpleName();

    public static abstract class SoftFootDetails
            implements
            CommonMeasurementDetailsContract.MeasurementDetails {

        /**
         * Both SQL_CREATE and SQL_DELETE use this name, so the table they create and the table
         * they drop are the same.
         */
        public static final String TABLE_NAME = "measurement_details";
    }

    public static final String[] SOFTFOOT_COLUMNS = new String[]{};

    public static final String[] ALL_COLUMNS
            = MachineLibraryContract.concat(CommonMeasurementDetailsContract.ALL_COLUMNS,
                                            SOFTFOOT_COLUMNS);

    public final static String[] SOFTFOOT_TYPES
            = new String[]{};

    public final static String[] COLUMN_TYPES
            = MachineLibraryContract.concat(CommonMeasurementDetailsContract.COLUMN_TYPES,
                                            SOFTFOOT_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");
        // Columns and types are paired by index, so a length mismatch stops the build with an
        // exception.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(SoftFootDetails.TABLE_NAME).append(" (\n");

        // Each column, the last one included, ends with a comma. That comma is valid SQL because
        // the FOREIGN KEY clause always follows as the final entry.
        for (int i = 0; i < ALL_COLUMNS.length; ++i) {
            sb.append("  ").append(ALL_COLUMNS[i]).append(" ").append(COLUMN_TYPES[i]).append(",\n");
        }
        // Links machineUuid in each details row to machineUuid in machines. For example, a single
        // column "id INTEGER" gives "id INTEGER," followed by "FOREIGN KEY(machineUuid) REFERENCES
        // machines(machineUuid));".
        sb.append("FOREIGN KEY(")
          .append("machineUuid")
          .append(")")
          .append(" REFERENCES ")
          .append("machines")
          .append("(")
          .append("machineUuid")
          .append(")")
          .append(");");
        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return "DROP TABLE IF EXISTS " + SoftFootDetails.TABLE_NAME;
    }
}
