/*
 * Base helper through which subclasses open one shared SQLite file, plus static utilities for
 * logging and backup. Each connection switches on foreign key enforcement in onConfigure. Create,
 * upgrade and downgrade are all empty, so the schema and its migrations depend on what subclasses
 * add. The static helpers format ContentValues for logs and copy the database file, located
 * through getDbPath, to the root of external storage.
 */
package com.soltador.persistence.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class CommonDbHelper extends SQLiteOpenHelper
{
	/**
	 * Every helper built from this class opens this same file name, so all subclasses read and
	 * write one database.
	 */
	public static final String DATABASE_NAME = "ShaftAlignment.db";

	@Deprecated
	public static final int DATABASE_VERSION = 11;

	private static final String TAG = CommonDbHelper.class.getSimpleName();

	/**
	 * @deprecated
	 * 	Use {@link #CommonDbHelper(Context, int)} instead.
	 */
	@Deprecated
	public CommonDbHelper(Context context)
	{
		// The version is pinned to 11, so a subclass using this constructor gets onUpgrade or
		// onDowngrade called only relative to 11.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 *
	 * @param context
	 * @param databaseVersion The value provided must not be less than 1.
	 */
	public CommonDbHelper(Context context, int databaseVersion)
	{
		// SQLiteOpenHelper compares this value with the version stored in the file and throws
		// IllegalArgumentException for a value below 1.
		super(context, DATABASE_NAME, null, databaseVersion);
	}

	@Override
	public void onConfigure(SQLiteDatabase db)
	{
		super.onConfigure(db);
		// onConfigure runs each time a connection opens, before onCreate or onUpgrade, so foreign
		// keys are enforced on every connection, schema changes included; SQLite leaves them off
		// by default.
		db.setForeignKeyConstraintsEnabled(true);
	}

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    /**
     * @param contentValues content values to format as string.
     * @return string that contains content values in a columnName = columnValue form.
     */
    public static String dumpContentValuesToString(ContentValues contentValues)
    {
        // Each pair becomes one tab-indented line; for name="a" and count=3 the result is
        // "{\n\tname = a\n\tcount = 3\n}", in the set's own iteration order.
        Set<Map.Entry<String, Object>> s = contentValues.valueSet();
        Iterator<Map.Entry<String, Object>> itr = s.iterator();

        StringBuilder out = new StringBuilder();
        out.append("{\n");
        while (itr.hasNext())
        {
            Map.Entry<String, Object> me = itr.next();
            String key = me.getKey().toString();
            Object value = me.getValue();
            out.append("\t");
            out.append(key);
            out.append(" = ");
            // A null value goes to append(String) as a null String, which StringBuilder writes as
            // the text "null".
            out.append(value == null ? null : value.toString());
            out.append("\n");
        }
        out.append("}");
        return out.toString();
    }

    public static void copyToExternalStorage(Context context) throws IOException
    {
        File sd = Environment.getExternalStorageDirectory();
        // When external storage can't be written, the method returns without copying and without
        // an exception.
        if (sd.canWrite())
        {
            File currentDB = new File(getDbPath(context), DATABASE_NAME);
            // The target name is fixed, so each copy overwrites the previous backup.
            File backupDB = new File(sd, "backupname.db");
            if (currentDB.exists())
            {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies src.size() bytes starting at position 0 of the target file.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        }
    }

    private static String getDbPath(Context context)
    {
        // From API 17 the databases directory is derived from the files directory, e.g.
        // /data/user/0/pkg/files becomes /data/user/0/pkg/databases/.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            String fileDataDir = context.getFilesDir().getAbsolutePath();

            // Replace the known path component with the new one.
            fileDataDir = fileDataDir.replace("files",  "databases");

            // Add the file separator character and return the path.
            return fileDataDir + File.separator;
        }
        else
        {
            // Below API 17 the path is built by appending the package name and "/databases/" to
            // the files directory path.
            return context.getFilesDir().getPath() + context.getPackageName() + "/databases/";
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Overriding with an empty body replaces the default, which throws on a downgrade, so opening
     * the file with a lower version than the stored one goes ahead without changes.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}
}
