/*
 * Describes the SQLite "photos" table, which holds photos linked to a report by reportId, and
 * builds its CREATE and DROP statements. The column names and types sit in two parallel arrays,
 * and the numbered comments mark the index each name shares with its type. SQL_CREATE joins them
 * in the same way as the measurement details contract.
 */
package com.soltador.persistence.contract;

public final class ReportPhotoContract extends CommonContract {

    public interface PhotoColumns extends SkfBaseColumns {
        public static final String TABLE_NAME = "photos";
        public static final String COLUMN_NAME_REPORT_ID = "reportId";
        public static final String COLUMN_NAME_THUMBNAIL = "thumbnail";
        public static final String COLUMN_NAME_PHOTODATA = "photoData";
        public static final String COLUMN_NAME_PHOTO_INDEX = "photoIndex";
    }

    public static final String[] ALL_COLUMNS = {
            "_id", // 0
            "created_at", // 1
            "updated_at", // 2
            "deleted_at", // 3
            PhotoColumns.COLUMN_NAME_REPORT_ID, // 4
            PhotoColumns.COLUMN_NAME_THUMBNAIL, // 5
            PhotoColumns.COLUMN_NAME_PHOTODATA, // 6
            PhotoColumns.COLUMN_NAME_PHOTO_INDEX // 7
    };

    /**
     * Index 4 is NOT NULL, so inserting a photo row without a reportId fails in SQLite.
     */
    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY", // 0
            "INTEGER", // 1
            "INTEGER", // 2
            "INTEGER", // 3
            "INTEGER NOT NULL", // 4
            "BLOB", // 5
            "VARCHAR", // 6
            "INTEGER"// 7
    };

    @Override
    public String SQL_CREATE() {

        // The length check and the join loop below match CommonMeasurementDetailsContract. The
        // closing ")" is written on the last pass, so the arrays must not be empty.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder str = new StringBuilder();

        str.append("CREATE TABLE IF NOT EXISTS ");
        str.append(PhotoColumns.TABLE_NAME).append(" (").append("\n");
        int i = 0;
        for (; i < ALL_COLUMNS.length; i++) {
            str.append(ALL_COLUMNS[i]).append(" ").append(COLUMN_TYPES[i]);
            if (i < (ALL_COLUMNS.length - 1)) {
                str.append(",\n");
            } else {
                str.append("\n)");
            }

        }

        return str.toString();
    }

    @Override
    public String SQL_DELETE() {
        return "DROP TABLE IF EXISTS " + PhotoColumns.TABLE_NAME;
    }

}
