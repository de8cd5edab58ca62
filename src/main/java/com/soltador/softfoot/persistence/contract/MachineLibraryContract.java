/*
 * Defines the schema of the machines table. ALL_COLUMNS and COLUMN_TYPES join the common
 * machine-library arrays with empty soft-foot arrays through concat. SQL_CREATE pairs the two
 * arrays by index into a CREATE TABLE IF NOT EXISTS statement, and SQL_DELETE drops the table.
 */
package com.soltador.softfoot.persistence.contract;

import com.soltador.persistence.contract.CommonMachineLibraryContract;
import com.soltador.utilities.Log;

public class MachineLibraryContract
        extends CommonMachineLibraryContract {
    private static final String TAG = MachineLibraryContract.class.getSimpleName();

    public static abstract class SoftFootMachineLibrary
            implements
            CommonMachineLibraryContract.BaseMachineLibraryColumns {
    }

    public MachineLibraryContract() {
    }

    public static final String[] SOFTFOOT_COLUMNS = new String[]{};

    public static final String[] ALL_COLUMNS
            = concat(CommonMachineLibraryContract.ALL_COLUMNS, SOFTFOOT_COLUMNS);

    public final static String[] SOFTFOOT_TYPES
            = new String[]{};

    public final static String[] COLUMN_TYPES
            = concat(CommonMachineLibraryContract.COLUMN_TYPES, SOFTFOOT_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");
        // Column i takes its type from COLUMN_TYPES[i], so arrays of different lengths throw
        // before any SQL is built.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("machines")
          .append(" (\n");

        // A comma follows each column except the last, which closes the list. For example, columns
        // {a, b} with types {TEXT, REAL} give "a TEXT," then "b REAL" and then ")".
        for (int i = 0; i < ALL_COLUMNS.length; ++i) {
            sb.append(ALL_COLUMNS[i]).append(" ").append(COLUMN_TYPES[i]);
            if (i < ALL_COLUMNS.length - 1) {
                sb.append(",\n");
            } else {
                sb.append("\n)");
            }
        }
        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return "DROP TABLE IF EXISTS machines";
    }
}
