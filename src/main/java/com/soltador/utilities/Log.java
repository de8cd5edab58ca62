package com.soltador.utilities;

/**
 * Logging front for the whole app: every call goes to android.util.Log under the given tag.
 */
public final class Log
{
	/**
	 * Tag whose log level decides {@link #isEnabled()}, e.g. "adb shell setprop log.tag.TKSA DEBUG".
	 */
	private static final String TAG = "TKSA";

	private Log()
	{
	}

	/**
	 * Whether debug output (extra dumps, Bluetooth toasts) is wanted.
	 */
	public static boolean isEnabled()
	{
		// DEBUG is off unless the level of this tag is set to DEBUG or lower.
		return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
	}

	public static void v(String tag, String msg)
	{
		// String.valueOf turns a null message into "null" before it reaches android.util.Log. The
		// tag is passed through as given; the TKSA tag is used only by isEnabled.
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg)
	{
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg)
	{
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
