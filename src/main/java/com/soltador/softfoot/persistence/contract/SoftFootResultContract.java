/*
 * Defines the schema of the measurement_result table from the common measurement-result columns
 * and types, joined with empty soft-foot arrays. SQL_CREATE checks that the two arrays line up by
 * index and then writes a CREATE TABLE IF NOT EXISTS statement.
 */
package com.soltador.softfoot.persistence.contract;

import com.soltador.persistence.contract.CommonMeasurementResultContract;
import com.soltador.utilities.Log;

public final class SoftFootResultContract
        extends CommonMeasurementResultContract {

    private static final String TAG = SoftFootResultContract.class.getSimpleName();

    public interface MeasurementResult
            extends
            CommonMeasurementResultContract.MeasurementResult {
    }

    public static final String[] SOFTFOOT_COLUMNS = new String[]{};

    public static final String[] ALL_COLUMNS
            = concat(CommonMeasurementResultContract.ALL_COLUMNS, SOFTFOOT_COLUMNS);

    public final static String[] SOFTFOOT_TYPES
            = new String[]{};

    public final static String[] COLUMN_TYPES
            = concat(CommonMeasurementResultContract.COLUMN_TYPES, SOFTFOOT_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");
        // A column count that differs from the type count would pair names with the wrong types,
        // so it throws first.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("measurement_result").append(" (\n");

        // Commas go only between columns. For example, {a, b} with {TEXT, INTEGER} gives "a TEXT,"
        // followed by "b INTEGER".
        for (int i = 0; i < ALL_COLUMNS.length; ++i) {
            sb.append(ALL_COLUMNS[i]).append(" ").append(COLUMN_TYPES[i]);

            if (i < ALL_COLUMNS.length - 1) {
                sb.append(",\n");
            }
        }
        // Added once after the loop, so the column list is closed even when there are no columns.
        sb.append("\n);");
        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return null;
    }
}
