package com.soltador.persistence.providers;

import android.content.ContentProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base for providers, holding shared date, projection and file helpers.
 */
public abstract class CommonProvider extends ContentProvider
{
    private static final String TAG = CommonProvider.class.getSimpleName();

    public static long getUtcTimestamp(Date date) throws ParseException
    {
        // Formats the date as UTC wall-clock text and parses it back in the default time zone, so
        // the result is shifted by the device offset; in a UTC+2 zone it comes out two hours
        // earlier than date.getTime(). Seconds are kept and milliseconds are dropped.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").parse(utcFormat.format(date)).getTime();
    }

    @Deprecated
    protected static String[] aliasProjection(String[] projection, String alias)
    {
        // Works on a copy so the caller's projection array is left unchanged; a null projection
        // throws.
        String[] result = Arrays.copyOf(projection, projection.length);

        for (int i = 0; i < result.length ; i++)
        {
            // For example, alias "r" turns "name" into "r.name".
            result[i] = alias + "." + result[i];
        }
        return result;
    }

    /**
     * A null path is ignored, and any other path must actually be removed, or else a
     * RuntimeException is thrown.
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
            // delete() returns false for a file that does not exist, so a missing file also counts
            // as a failure.
            throw new RuntimeException("Failed to delete the file " + fd.getAbsolutePath());
        }
    }
}
