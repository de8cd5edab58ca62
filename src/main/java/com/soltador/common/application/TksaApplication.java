package com.soltador.common.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.soltador.common.analytics.AnalyticsHelper;
import com.soltador.common.analytics.ApplicationApi;
import com.soltador.common.analytics.MachineApi;
import com.soltador.common.analytics.MeasurementApi;
import com.soltador.common.debug.TKSAExceptionHandler;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The application's state while the process lives: the ongoing measurement (report) and its
 * machine, the state stored by the measurement screen for resuming it, a memory cache of the grid
 * thumbnails, the 3D scene and the analytics.
 * <p/>
 * The scene is read from the asset {@value #SCENE_ASSET} (a serialized {@link Node}) on a
 * background thread when the application starts; {@link #hasLoadedAllScenes()} turns true when
 * that is over and {@link #onSceneLoaded(Node)} then runs on the main thread.
 */
public abstract class TksaApplication extends Application implements AnalyticsEnabledApplication
{
	private static final String TAG = TksaApplication.class.getSimpleName();

	private static final String SCENE_ASSET = "scene.ser";

	private CommonReport<?> mOngoingMeasurement;
	private Machine mMachine;
	private Bundle mStoredBundle;

	private LruCache<String, CachedBitmap> mMemoryCache;

	private volatile Node mScene;
	private volatile boolean mScenesLoaded;

	/**
	 * Kept here because shared preferences hold their listeners only weakly.
	 */
	private AnalyticsHelper mAnalyticsHelper;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate()");

		// An eighth of the memory available to the app, counted in kilobytes.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		// Example: with 256 MB of max memory the cache holds 262144 / 8 = 32768 KB.
		mMemoryCache = new LruCache<String, CachedBitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, CachedBitmap cached)
			{
				// In kilobytes, like the cache size; a bitmap under 1 KB counts as 0.
				return cached.bitmap.getByteCount() / 1024;
			}
		};

		// Passed to each analytics API so it knows whether this is a debuggable build.
		boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		mAnalyticsHelper = new AnalyticsHelper(new ApplicationApi(this, debuggable),
				new MeasurementApi(this, debuggable), new MachineApi(this, debuggable));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered before sendAppStart so the helper hears the values the APIs write into the
		// preferences.
		preferences.registerOnSharedPreferenceChangeListener(mAnalyticsHelper);
		mAnalyticsHelper.getApplicationApi().sendAppStart(getVersionName());
		// Keeps the last uncaught exceptions in the preferences, then hands them on.
		new TKSAExceptionHandler(this);

		loadScene();
	}

	private String getVersionName()
	{
		try
		{
			// A null version name is passed on to sendAppStart when the package lookup fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	private void loadScene()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Node scene = null;
				try
				{
					// Reading the serialized scene is slow, so it runs off the main thread.
					InputStream in = getAssets().open(SCENE_ASSET);
					ObjectInputStream objectIn = new ObjectInputStream(in);
					try
					{
						scene = (Node) objectIn.readObject();
					}
					finally
					{
						objectIn.close();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Failed to load the scene " + SCENE_ASSET, e);
				}
				// mScene is written before the volatile mScenesLoaded, so a thread that sees the
				// flag true also sees the scene.
				mScene = scene;
				// Also set when loading failed, so that nobody waits for the scene forever.
				mScenesLoaded = true;
				// On failure onSceneLoaded is never called, and hasLoadedAllScenes is true while
				// getScene returns null.
				if (scene != null)
				{
					final Node loaded = scene;
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							onSceneLoaded(loaded);
						}
					});
				}
			}
		}, "SceneLoader").start();
	}

	/**
	 * Runs on the main thread once the scene was read.
	 */
	protected abstract void onSceneLoaded(Node scene);

	/**
	 * Adds the launcher shortcut that resumes the ongoing measurement.
	 */
	public abstract void addResumeShortcut();

	/**
	 * Removes the launcher shortcut that resumes the ongoing measurement.
	 */
	protected abstract void removeResumeShortcut();

	public boolean hasLoadedAllScenes()
	{
		return mScenesLoaded;
	}

	/**
	 * @return the scene, or null while it is loading or when it could not be read.
	 */
	public Node getScene()
	{
		return mScene;
	}

	@Override
	public AnalyticsHelper getAnalyticsHelper()
	{
		return mAnalyticsHelper;
	}

	/**
	 * @return the report of the measurement in progress, or null.
	 */
	public CommonReport<?> getOngoingMeasurement()
	{
		return mOngoingMeasurement;
	}

	/**
	 * Sets the report of the measurement in progress; null ends it, together with its launcher
	 * shortcut.
	 */
	public void setMeasurement(CommonReport<?> report)
	{
		mOngoingMeasurement = report;
		// Launcher shortcuts exist only from API 25 (N_MR1); a non-null report does not add one,
		// addResumeShortcut does.
		if (report == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
		{
			removeResumeShortcut();
		}
	}

	/**
	 * @return the machine being measured, or null.
	 */
	public Machine getMachine()
	{
		return mMachine;
	}

	public void setMachine(Machine machine)
	{
		mMachine = machine;
	}

	/**
	 * @return the state the measurement screen stored for resuming the measurement, or null.
	 */
	public Bundle getStoredBundle()
	{
		return mStoredBundle;
	}

	public void setStoredBundle(Bundle bundle)
	{
		mStoredBundle = bundle;
	}

	/**
	 * @return the thumbnail cached for the key at this update time, or null when there is none or
	 * the cached one is older.
	 */
	public Bitmap getBitmapFromMemCache(String key, long updatedAt)
	{
		CachedBitmap cached = mMemoryCache.get(key);
		// Any update time other than the cached one gives null; the stale entry stays until it is
		// replaced or evicted.
		return cached != null && cached.updatedAt == updatedAt ? cached.bitmap : null;
	}

	/**
	 * Caches the thumbnail of the key, stored at updatedAt; it replaces an older one.
	 */
	public void addBitmapToMemoryCache(String key, long updatedAt, Bitmap bitmap)
	{
		// LruCache rejects null keys and values, so those are skipped here.
		if (key != null && bitmap != null)
		{
			mMemoryCache.put(key, new CachedBitmap(bitmap, updatedAt));
		}
	}

	/**
	 * A cached thumbnail and the update time of the row it was read from.
	 */
	private static class CachedBitmap
	{
		final Bitmap bitmap;
		final long updatedAt;

		CachedBitmap(Bitmap bitmap, long updatedAt)
		{
			this.bitmap = bitmap;
			this.updatedAt = updatedAt;
		}
	}
}
