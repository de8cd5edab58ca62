/*
 * Describes the SQLite table that stores measurement details and builds its CREATE and DROP
 * statements from parallel arrays. The nested interface names the table and its columns;
 * ALL_COLUMNS and COLUMN_TYPES are read together by index, so entry i of one is the type of entry
 * i of the other. The two MINIMAL arrays are smaller projections over the same table that leave
 * out the photo, signature and most measurement columns. SQL_CREATE walks both arrays in step, and
 * SQL_DELETE drops the table by the same name.
 */
package com.soltador.persistence.contract;

public abstract class CommonMeasurementDetailsContract extends CommonContract {
	
	/**
	 * Integer flags named for the unread column, which is stored as INTEGER. Read is 0 and unread
	 * is 1, so a stored 1 is what the name IS_UNREAD stands for.
	 */
	public static final int IS_READ = 0;
	public static final int IS_UNREAD = 1;
	
	public interface MeasurementDetails extends SkfBaseColumns {

        public static final String TABLE_NAME = "measurement_details";
        public static final String COLUMN_NAME_UNREAD = "unread";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DISPLAYUNIT = "displayunit";
        public static final String COLUMN_NAME_SOFTFOOTCHECKPERFORMED = "softfootcheckperformed";
        public static final String COLUMN_NAME_USEGAP = "usegap";
        public static final String COLUMN_NAME_MACHINE_UUID = "machineUuid";
        public static final String COLUMN_NAME_MACHINEID = "machineid";
        public static final String COLUMN_NAME_MEASUREMENT = "measurement";
        public static final String COLUMN_NAME_RESULTASCORRECTED = "resultascorrected";
        public static final String COLUMN_NAME_RESULTASFOUND = "resultasfound";
        public static final String COLUMN_NAME_ACCEPTABLEANGLETOLERANCE = "acceptableangletolerance";
        public static final String COLUMN_NAME_ACCEPTABLEOFFSETTOLERANCE = "acceptableoffsettolerance";
        public static final String COLUMN_NAME_COUPLINGDIAMETER = "couplingdiameter";
        public static final String COLUMN_NAME_EXCELLENTANGLETOLERANCE = "excellentangletolerance";
        public static final String COLUMN_NAME_EXCELLENTOFFSETTOLERANCE = "excellentoffsettolerance";
        public static final String COLUMN_NAME_LENGTHCTOM = "lengthctom";
        public static final String COLUMN_NAME_LENGTHF1TOF2 = "lengthf1tof2";
        public static final String COLUMN_NAME_LENGTHMTOF1 = "lengthmtof1";
        public static final String COLUMN_NAME_LENGTHSTOC = "lengthstoc";
        public static final String COLUMN_NAME_SIGNATUREDATE = "signaturedate";
        public static final String COLUMN_NAME_COMPANY = "company";
        /**
         * This is the same string as the primary key column "_id", not a column of its own, which
         * is why it does not appear in ALL_COLUMNS.
         */
        public static final String COLUMN_NAME_MACHINEID_FOR_REPORT = "_id";
        public static final String COLUMN_NAME_LOGOFILENAME = "logofilename";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_OPERATOR = "operator";
        public static final String COLUMN_NAME_SERIALMOVABLEUNIT = "serialmovableunit";
        public static final String COLUMN_NAME_SERIALSTATIONARYUNIT = "serialstationaryunit";
        public static final String COLUMN_NAME_TOLERANCERPM = "tolerancerpm";
        public static final String COLUMN_NAME_PHOTODATA = "photodata";
        public static final String COLUMN_NAME_SIGNATUREDATA = "signaturedata";
        public static final String COLUMN_NAME_THUMBNAIL = "thumbnail";
        public static final String COLUMN_NAME_THERMALGROWTHVERTICALOFFSET = "thermalgrowthverticaloffset";
        public static final String COLUMN_NAME_THERMALGROWTHHORIZONTALOFFSET = "thermalgrowthhorizontaloffset";
        public static final String COLUMN_NAME_THERMALGROWTHVERTICALANGLE = "thermalgrowthverticalangle";
        public static final String COLUMN_NAME_THERMALGROWTHHORIZONTALANGLE = "thermalgrowthhorizontalangle";
	}

	/**
	 * Projection of the four bookkeeping columns plus unread, date, name and thumbnail. Every name
	 * here also appears in ALL_COLUMNS, so it matches a column of the created table.
	 */
	public static final String[] MINIMAL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            MeasurementDetails.COLUMN_NAME_UNREAD,
            MeasurementDetails.COLUMN_NAME_DATE,
            MeasurementDetails.COLUMN_NAME_NAME,
            MeasurementDetails.COLUMN_NAME_THUMBNAIL
	};
	
	/**
	 * Same projection as MINIMAL_COLUMNS with machineid added between name and thumbnail.
	 */
	public static final String[] MINIMAL_COLUMNS_TKSA11 = {
		"_id",
		"created_at",
        "updated_at",
		"deleted_at",
		MeasurementDetails.COLUMN_NAME_UNREAD,
		MeasurementDetails.COLUMN_NAME_DATE,
		MeasurementDetails.COLUMN_NAME_NAME,
		MeasurementDetails.COLUMN_NAME_MACHINEID,
		MeasurementDetails.COLUMN_NAME_THUMBNAIL
	};

	/**
	 * Order matters: SQL_CREATE pairs each name with the COLUMN_TYPES entry at the same index. A
	 * column added here needs a type inserted at the same position there. For example, machineid
	 * is followed by machineUuid, which lines up with "VARCHAR" and then "VARCHAR(36)".
	 */
	public static final String[] ALL_COLUMNS = {
        "_id",
        "created_at",
        "updated_at",
        "deleted_at",
        MeasurementDetails.COLUMN_NAME_UNREAD,
        MeasurementDetails.COLUMN_NAME_DATE,
		MeasurementDetails.COLUMN_NAME_NAME,
        MeasurementDetails.COLUMN_NAME_DISPLAYUNIT,
        MeasurementDetails.COLUMN_NAME_SOFTFOOTCHECKPERFORMED,
        MeasurementDetails.COLUMN_NAME_USEGAP,
        MeasurementDetails.COLUMN_NAME_MEASUREMENT,
        MeasurementDetails.COLUMN_NAME_RESULTASCORRECTED,
        MeasurementDetails.COLUMN_NAME_RESULTASFOUND,
        MeasurementDetails.COLUMN_NAME_ACCEPTABLEANGLETOLERANCE,
        MeasurementDetails.COLUMN_NAME_ACCEPTABLEOFFSETTOLERANCE,
        MeasurementDetails.COLUMN_NAME_COUPLINGDIAMETER,
        MeasurementDetails.COLUMN_NAME_EXCELLENTANGLETOLERANCE,
        MeasurementDetails.COLUMN_NAME_EXCELLENTOFFSETTOLERANCE,
        MeasurementDetails.COLUMN_NAME_LENGTHCTOM,
        MeasurementDetails.COLUMN_NAME_LENGTHF1TOF2,
        MeasurementDetails.COLUMN_NAME_LENGTHMTOF1,
        MeasurementDetails.COLUMN_NAME_LENGTHSTOC,
        MeasurementDetails.COLUMN_NAME_SIGNATUREDATE,
        MeasurementDetails.COLUMN_NAME_COMPANY,
        MeasurementDetails.COLUMN_NAME_LOGOFILENAME,
        MeasurementDetails.COLUMN_NAME_NOTES,
        MeasurementDetails.COLUMN_NAME_OPERATOR,
        MeasurementDetails.COLUMN_NAME_SERIALMOVABLEUNIT,
        MeasurementDetails.COLUMN_NAME_SERIALSTATIONARYUNIT,
        MeasurementDetails.COLUMN_NAME_TOLERANCERPM,
        MeasurementDetails.COLUMN_NAME_PHOTODATA,
        MeasurementDetails.COLUMN_NAME_SIGNATUREDATA,
        MeasurementDetails.COLUMN_NAME_MACHINEID,
        MeasurementDetails.COLUMN_NAME_MACHINE_UUID,
        MeasurementDetails.COLUMN_NAME_THUMBNAIL,
        MeasurementDetails.COLUMN_NAME_THERMALGROWTHVERTICALOFFSET,
        MeasurementDetails.COLUMN_NAME_THERMALGROWTHHORIZONTALOFFSET,
        MeasurementDetails.COLUMN_NAME_THERMALGROWTHVERTICALANGLE,
        MeasurementDetails.COLUMN_NAME_THERMALGROWTHHORIZONTALANGLE,
    };
	
	/**
	 * One SQL type per entry of ALL_COLUMNS, in the same order; both arrays hold 39 entries. The
	 * trailing comments record which column each type belongs to. The check in SQL_CREATE compares
	 * only the counts, so a type moved to the wrong position would go unnoticed.
	 */
	public static final String[] COLUMN_TYPES = {
        "INTEGER PRIMARY KEY", // MeasurementDetails._ID
        "INTEGER", // MeasurementDetails.COLUMN_NAME_CREATED_AT,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_UPDATED_AT,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_DELETED_AT,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_UNREAD,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_DATE,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_NAME,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_DISPLAYUNIT,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_SOFTFOOTCHECKPERFORMED,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_USEGAP,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_MEASUREMENT,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_RESULTASCORRECTED,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_RESULTASFOUND,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_ACCEPTABLEANGLETOLERANCE,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_ACCEPTABLEOFFSETTOLERANCE,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_COUPLINGDIAMETER,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_EXCELLENTANGLETOLERANCE,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_EXCELLENTOFFSETTOLERANCE,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_LENGTHCTOM,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_LENGTHF1TOF2,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_LENGTHMTOF1,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_LENGTHSTOC,
        "INTEGER", // MeasurementDetails.COLUMN_NAME_SIGNATUREDATE,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_COMPANY,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_LOGOFILENAME,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_NOTES,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_OPERATOR,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_SERIALMOVABLEUNIT,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_SERIALSTATIONARYUNIT,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_TOLERANCERPM,
        "BLOB", // MeasurementDetails.COLUMN_NAME_PHOTODATA,
        "BLOB", // MeasurementDetails.COLUMN_NAME_SIGNATUREDATA,
        "VARCHAR", // MeasurementDetails.COLUMN_NAME_MACHINEID,
        "VARCHAR(36)", // MeasurementDetails.COLUMN_NAME_MACHINE_UUID,
        "BLOB", // MeasurementDetails.COLUMN_NAME_THUMBNAIL,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_THERMALGROWTHVERTICALOFFSET,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_THERMALGROWTHHORIZONTALOFFSET,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_THERMALGROWTHVERTICALANGLE,
        "FLOAT", // MeasurementDetails.COLUMN_NAME_THERMALGROWTHHORIZONTALANGLE,
    };
	
	@Override
	public String SQL_CREATE() {
		
		// Stops before building SQL that would read COLUMN_TYPES past its end or leave columns
		// without a type. It catches a difference in length only, not a misordering.
		if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
			throw new RuntimeException("Unaligned table columns and types");
		}
		
		StringBuilder str = new StringBuilder();

        str.append("CREATE TABLE IF NOT EXISTS ");
        str.append(MeasurementDetails.TABLE_NAME);

        str.append(" (").append("\n");
        // Each pass writes "name type". Every entry but the last is followed by ",\n", and the
        // last is followed by "\n)". For the first two entries this gives "_id INTEGER PRIMARY
        // KEY,\ncreated_at INTEGER,\n...". The closing parenthesis is written only inside the
        // loop, so the arrays must hold at least one entry.
        int i = 0;
        for(; i < ALL_COLUMNS.length; i++) {
            str.append(ALL_COLUMNS[i]).append(" ").append(COLUMN_TYPES[i]);
            if(i < ALL_COLUMNS.length-1) str.append(",\n");
            else str.append("\n)");
        }

		return str.toString();
	}
	
	@Override
	public String SQL_DELETE() {
        // IF EXISTS makes this statement succeed even when the table was never created.
        return "DROP TABLE IF EXISTS " + MeasurementDetails.TABLE_NAME;
	}	

}
