/*
 * Abstract content provider base with static helpers for its subclasses. The helpers turn a Date
 * into epoch milliseconds, prefix projection columns with a table alias, and delete a file by
 * path, turning any failure into a RuntimeException.
 */
package com.soltador.persistence.providers;

import android.content.ContentProvider;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

public abstract class CommonProvider extends ContentProvider
{
    private static final String TAG = CommonProvider.class.getSimpleName();

    public static long getUtcTimestamp(Date date) throws ParseException
    {
        // A Date already holds milliseconds since the epoch in UTC
        return date.getTime();
    }

    @Deprecated
    protected static String[] aliasProjection(String[] projection, String alias)
    {
        // Works on a copy, so the caller's array is unchanged; {"_id","name"} with alias "r"
        // becomes {"r._id","r.name"}.
        String[] result = Arrays.copyOf(projection, projection.length);

        for (int i = 0; i < result.length ; i++)
        {
            result[i] = alias + "." + result[i];
        }
        return result;
    }

    /**
     * A null path does nothing. A SecurityException is rethrown with the file path, and so is a
     * false result from delete().
     */
    protected static void deleteFile(String path) throws RuntimeException
    {
        if(path == null)
        {
            return;
        }

        File fd = new File(path);
        boolean deleted = false;
        try
        {
            deleted = fd.delete();
        }
        catch (SecurityException ex)
        {
            throw new RuntimeException("Failed to delete the file " + fd.getAbsolutePath(), ex);
        }
        if(!deleted)
        {
            throw new RuntimeException("Failed to delete the file " + fd.getAbsolutePath());
        }
    }
}
