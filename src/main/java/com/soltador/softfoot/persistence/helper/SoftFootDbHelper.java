/*
 * Builds and migrates the SQLite schema for soft-foot measurement details, results, the machine
 * library and report photos. onCreate runs the base setup and then replays every upgrade step from
 * version 1 to DATABASE_VERSION, so a new install and an upgraded one take the same path.
 * onUpgrade is one switch whose cases fall through in ascending order: it enters at the stored
 * version, runs each later step's statements, and returns once the target version is reached. The
 * column-adding steps get their statements from DbMigration subclasses and swallow SQLite errors,
 * so one failed step does not stop the rest.
 */
package com.soltador.softfoot.persistence.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.soltador.persistence.contract.ReportPhotoContract;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.contract.SoftFootDetailsContract;
import com.soltador.softfoot.persistence.contract.SoftFootResultContract;
import com.soltador.softfoot.persistence.migrations.AddCreatedAtToDetails;
import com.soltador.softfoot.persistence.migrations.AddCreatedAtToResults;
import com.soltador.softfoot.persistence.migrations.AddDeMHighTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddDeMLowTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddDeSHighTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddDeSLowTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddDeletedAtToDetails;
import com.soltador.softfoot.persistence.migrations.AddDeletedAtToResults;
import com.soltador.softfoot.persistence.migrations.AddLengthStoMToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddMachineUuidToDetails;
import com.soltador.softfoot.persistence.migrations.AddNdeMHighTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddNdeMLowTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddNdeSHighTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddNdeSLowTempToMachineLib;
import com.soltador.softfoot.persistence.migrations.AddUpdatedAtToDetails;
import com.soltador.softfoot.persistence.migrations.AddUpdatedAtToResults;
import com.soltador.utilities.Log;

public class SoftFootDbHelper extends CommonDbHelper
{
    private static final String TAG = SoftFootDbHelper.class.getSimpleName();
    /**
     * Target schema version handed to the base helper. It must equal the last case in onUpgrade:
     * raising it to 16 without adding a case 16 lets an upgrade fall through to the default branch
     * and throw.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * Contract objects that supply the creation statements run at version 7 (details, results),
     * version 12 (machine library) and version 13 (report photos).
     */
    private SoftFootResultContract softFootResultContract = new SoftFootResultContract();
    private SoftFootDetailsContract softFootDetailsContract = new SoftFootDetailsContract();
    private MachineLibraryContract machineLibraryContract = new MachineLibraryContract();
    private ReportPhotoContract reportPhotoContract = new ReportPhotoContract();

    public SoftFootDbHelper(Context context)
    {
        super(context, DATABASE_VERSION);
    }

    /**
     * Passing 1 as the old version makes onUpgrade enter at case 1 and fall through every step to
     * 15, so a fresh database gets all tables and columns. On this path onUpgrade also calls
     * super.onUpgrade(db, 1, 15).
     */
    public void onCreate(SQLiteDatabase db)
    {
        super.onCreate(db);
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The base class upgrade runs before any soft-foot step on every call, including the call
        // made from onCreate.
        super.onUpgrade(db, oldVersion, newVersion);

        Log.e(TAG, "onUpgrade(db, " + oldVersion + ", " + newVersion + ")");

        // No case breaks, so control falls from the stored version's case through each higher one
        // until the case equal to newVersion returns. Each step runs only when oldVersion < N, so
        // the step for the version already stored is skipped. For example, 12 to 15 enters at case
        // 12, skips its scripts, and runs steps 13, 14 and 15.
        switch (oldVersion)
        {
            // Case 1 is the entry point used by onCreate. Its guard tests only newVersion, so
            // entering here with any target of 1 or more logs the version 1 step.
            case 1:
                //upgrade to version 1
                if (newVersion >= 1)
                {
                    Log.d(TAG, "running version 1 scripts");
                }

                if (newVersion == 1)
                {
                    return;
                }
            // Steps 2 to 6 and 8 to 11 only log, but their cases still give those stored versions
            // an entry point that falls through to the later steps.
            case 2:
                if (oldVersion < 2 && newVersion >= 2)
                {
                    Log.d(TAG, "running version 2 scripts");
                }

                if (newVersion == 2)
                {
                    return;
                }

            case 3:
                if (oldVersion < 3 && newVersion >= 3)
                {
                    Log.d(TAG, "running version 3 scripts");
                }

                if (newVersion == 3)
                {
                    return;
                }
            case 4:
                if (oldVersion < 4 && newVersion >= 4)
                {
                    Log.d(TAG, "running version 4 scripts");
                }

                if (newVersion == 4)
                {
                    return;
                }

            case 5:
                //upgrade to version 5
                if (oldVersion < 5 && newVersion >= 5)
                {
                    Log.d(TAG, "running version 5 scripts");
                }

                if (newVersion == 5)
                {
                    return;
                }

            case 6:
                if (oldVersion < 6 && newVersion >= 6)
                {
                    Log.d(TAG, "running version 6 scripts");
                }

                if (newVersion == 6)
                {
                    return;
                }

            case 7:
                if (oldVersion < 7 && newVersion >= 7)
                {
                    Log.d(TAG, "running version 7 scripts");
                    // Creates the details and result tables. The version 13 steps alter both
                    // tables, so this step must stay before them.
                    db.execSQL(softFootDetailsContract.SQL_CREATE());
                    db.execSQL(softFootResultContract.SQL_CREATE());
                }

                if (newVersion == 7)
                {
                    return;
                }

            case 8:
                if (oldVersion < 8 && newVersion >= 8)
                {
                    Log.d(TAG, "running version 8 scripts");
                }

                if (newVersion == 8)
                {
                    return;
                }

            case 9:
                if (oldVersion < 9 && newVersion >= 9)
                {
                    Log.d(TAG, "running version 9 scripts");
                }

                if (newVersion == 9)
                {
                    return;
                }

            case 10:
                if (oldVersion < 10 && newVersion >= 10)
                {
                    Log.d(TAG, "running version 10 scripts");
                }

                if (newVersion == 10)
                {
                    return;
                }

            case 11:
                if (oldVersion < 11 && newVersion >= 11)
                {
                    Log.d(TAG, "running version 11 scripts");
                }

                if (newVersion == 11)
                {
                    return;
                }

            case 12:
                if (oldVersion < 12 && newVersion >= 12)
                {
                    Log.d(TAG, "running version 12 scripts");
                    // The machines table is created before the details column that references
                    // machines(machineUuid) is added. The version 14 and 15 steps also add columns
                    // to this table.
                    db.execSQL(machineLibraryContract.SQL_CREATE());
                    try
                    {
                        // Each migration builds its statement from fixed table and column names
                        // only. Any SQLiteException from executing it, such as for a column that
                        // already exists, is caught and ignored, and the upgrade continues.
                        db.execSQL((new AddMachineUuidToDetails()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                }

                if (newVersion == 12)
                {
                    return;
                }

            case 13:
                if (oldVersion < 13 && newVersion >= 13)
                {
                    Log.d(TAG, "running version 13 scripts");
                    // The report photos table comes first, then three timestamp columns on
                    // measurement_result and three on measurement_details. Each ALTER has its own
                    // try block, so a failure in one still lets the other five run.
                    db.execSQL(reportPhotoContract.SQL_CREATE());
                    try
                    {
                        db.execSQL((new AddCreatedAtToResults()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddUpdatedAtToResults()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddDeletedAtToResults()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddCreatedAtToDetails()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddUpdatedAtToDetails()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddDeletedAtToDetails()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                }

                if (newVersion == 13)
                {
                    return;
                }

            case 14:
                if (oldVersion < 14 && newVersion >= 14)
                {
                    Log.d(TAG, "running version 14 scripts");
                    // Adds eight temperature columns to machines, each defaulting to 293.0, so
                    // existing machine rows read 293.0 rather than null. Each runs in its own try
                    // block.
                    try
                    {
                        db.execSQL((new AddNdeSHighTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddDeSHighTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddDeMHighTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddNdeMHighTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddNdeSLowTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddDeSLowTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddDeMLowTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                    try
                    {
                        db.execSQL((new AddNdeMLowTempToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                }

                if (newVersion == 14)
                {
                    return;
                }

            case 15:

                if (oldVersion < 15 && newVersion >= 15)
                {
                    Log.d(TAG, "running version 15 scripts");
                    // Adds lengthStoM to machines with no default, so existing rows hold null in
                    // it.
                    try
                    {
                        db.execSQL((new AddLengthStoMToMachineLib()).upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e)
                    {
                    }
                }

                if (newVersion == 15)
                {
                    return;
                }

            // Reached when the stored version is outside 1 to 15 (for example 0 or 16), or when
            // control falls past case 15 because newVersion is above 15. The exception propagates
            // to whoever called onCreate or onUpgrade.
            default:
                throw new IllegalStateException("Unknown old version database");
        }
    }
}
