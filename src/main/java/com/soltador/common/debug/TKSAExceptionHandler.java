/*
 * Records uncaught exceptions in the default shared preferences as one JSON list, so they can be
 * read or deleted later. Constructing an instance installs it as the process-wide default handler
 * and keeps the handler it replaced. On a crash, the throwable is wrapped as a TKSAException and
 * appended to the stored list, then passed on to that earlier handler. The static read, store and
 * delete helpers all use the same preference key, and each write replaces the whole list.
 */
package com.soltador.common.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltador.utilities.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TKSAExceptionHandler implements Thread.UncaughtExceptionHandler
{

	private static final String TAG = TKSAExceptionHandler.class.getSimpleName();

	/**
	 * One key holds the entire list as a single JSON string, so every write replaces it in full.
	 */
	private static final String PREFERENCE_EXCEPTION = "preference_exception";
	private static final int MAX_EXCEPTIONS_COUNT = 15;
	private static final String NULL_CONTEXT = "Context is null. Aborting";
	private static final String NULL_EXCEPTIONS = "Exceptions are null. Aborting";

	/**
	 * The handler that was the default before this one; every crash is forwarded to it after being
	 * recorded.
	 */
	private Thread.UncaughtExceptionHandler mRootHandler;

	private Context mContext;

	public TKSAExceptionHandler(Context context)
	{
		if(context == null)
		{
			throw new IllegalStateException(NULL_CONTEXT);
		}

		this.mContext = context;

		// The previous default must be read before replacing it; swapping these two lines would
		// make this instance its own root and forward to itself without end.
		mRootHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		Log.v(TAG, "uncaughtException()");
		// Storage failures are only logged, so the crash still reaches the root handler below.
		try
		{
			if(e != null)
			{
				TKSAException exception = new TKSAException(e);
				storeToPreferences(exception);
			}
		} catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
		if(mRootHandler != null)
		{
			mRootHandler.uncaughtException(t, e);
		}
	}

	private void storeToPreferences(TKSAException exception)
	{
		Log.v(TAG, "storeToPreferences()");
		List<TKSAException> exceptions = readExceptionsFromPrefs(mContext);
		if(exceptions == null)
		{
			exceptions = new ArrayList<>();
		}

		//keep only last MAX_EXCEPTIONS_COUNT exceptions.
		if(exceptions.size() >= MAX_EXCEPTIONS_COUNT)
		{
			Log.v(TAG, "Max number of exceptions reached= " + MAX_EXCEPTIONS_COUNT + ". Removing the oldest exception");
			// With 15 stored, index 0, the earliest appended, is dropped and the new one added, so
			// the list stays at 15.
			exceptions.remove(0);
		}
		exceptions.add(exception);

		storeExceptionsToPrefs(mContext, exceptions);
	}

	private static void storeExceptionsToPrefs(Context context, List<TKSAException> exceptions)
	{
		Log.v(TAG, "storeExceptionsToPrefs()");
		if(exceptions == null)
		{
			Log.w(TAG, NULL_EXCEPTIONS);
			return;
		}

		if(context == null)
		{
			Log.w(TAG, NULL_CONTEXT);
			return;
		}

		String preferenceValue = new Gson().toJson(exceptions);
		SharedPreferences.Editor preferences = getPrefs(context).edit();
		preferences.putString(PREFERENCE_EXCEPTION, preferenceValue);
		// commit() writes synchronously, so the list is saved before control returns to the crash
		// path.
		preferences.commit();
	}

	private static SharedPreferences getPrefs(Context context)
	{
		Log.v(TAG, "getPrefs()");
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static List<TKSAException> readExceptionsFromPrefs(Context context)
	{
		Log.v(TAG, "readExceptionsFromPrefs()");
		if(context == null)
		{
			throw new IllegalStateException(NULL_CONTEXT);
		}

		SharedPreferences prefs = getPrefs(context);
		// Returns null rather than an empty list when nothing has been stored, and callers check
		// for null.
		String preferenceValue = prefs.getString(PREFERENCE_EXCEPTION, null);

		if(preferenceValue != null)
		{
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// TKSAException objects instead of generic maps.
			Type listType = new TypeToken<List<TKSAException>>()
			{
			}.getType();
			List<TKSAException> exceptions = new Gson().fromJson(preferenceValue, listType);
			return exceptions;
		}
		else
		{
			return null;
		}
	}

	public static boolean deleteExceptionById(Context context, int id)
	{
		Log.v(TAG, "deleteExceptionById() " + id);
		List<TKSAException> exceptions = readExceptionsFromPrefs(context);
		if(exceptions == null)
		{
			Log.v(TAG, "No exceptions found. Cannot delete exception");
			return false;
		}

		// Only the match returned by findById is removed, and then the shortened list is written
		// back.
		TKSAException exception = TKSAException.findById(id, exceptions);
		if(exception != null)
		{
			//Remove the exception with provided identifier
			exceptions.remove(exception);

			//Update shared preference
			storeExceptionsToPrefs(context, exceptions);

			return true;
		}

		return false;
	}

	public static boolean deleteException(Context context, TKSAException exception)
	{
		// Deletes by identifier, so the argument need not be the same instance as any entry in the
		// stored list.
		return deleteExceptionById(context, exception.getIdentifier());
	}

}
