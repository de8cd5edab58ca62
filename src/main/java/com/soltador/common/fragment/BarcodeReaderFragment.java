/*
 * Shows a camera preview inside a toolbar dialog and scans each preview frame for QR or Data
 * Matrix codes. The first hit is reported to a listener and the preview is stopped. The surface
 * callbacks manage the camera: creation opens it, a change configures size, orientation and focus
 * and starts the preview, and destruction releases it. While the fragment is resumed, a
 * handler-posted runnable re-checks display rotation every 500 ms so the preview orientation
 * follows the device.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.soltador.common.R;
import com.soltador.common.widget.MySnackbar;
import com.soltador.utilities.Log;

import java.nio.ByteBuffer;
import java.util.List;

public class BarcodeReaderFragment extends ToolbarDialogFragment implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	public static final String TAG = BarcodeReaderFragment.class.getSimpleName();
	/**
	 * The same camera index is used to open the camera and to read its facing and mounting
	 * orientation.
	 */
	private static final int CAMERA_ID = 0;
	private static final int DEGREES_360 = 360;

	/**
	 * Delay in milliseconds between rotation checks.
	 */
	private static final long CAMERA_ORIENTATION_WATCH_TIME = 500;

	private MySnackbar mInfoSnackbar;

	private Camera mCamera;
	private SurfaceView mPreview;
	private BarcodeReaderListener mListener;
	private BarcodeDetector mBarcodeDetector;
	private Handler mHandler;
	private CheckRotationRunnable mCheckRotationRunnable = new CheckRotationRunnable();
	/**
	 * Last display rotation applied to the camera; -1 matches no Surface rotation constant, so the
	 * first check always sets an orientation.
	 */
	private int mRotation = -1;

	public static BarcodeReaderFragment newInstance()
	{
		BarcodeReaderFragment frag = new BarcodeReaderFragment();
		Bundle data = new Bundle();
		frag.setArguments(data);
		return frag;
	}

	public interface BarcodeReaderListener
	{
		public void onBarcodeDetected(Barcode barcode);
	}

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_barcode_reader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		mBarcodeDetector = new BarcodeDetector.Builder(getActivity().getApplicationContext()).setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX).build();
		// When the detector is not operational, the fragment keeps running and only shows a
		// notice.
		if(!mBarcodeDetector.isOperational())
		{
			Log.e(TAG, " Detector not operational");
			showSnackBar(getResources().getString(R.string.DependencyNotReady));
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.v(TAG, "onAttach()");
		try
		{
			// The host activity must implement the listener, and setListener can replace it
			// afterwards.
			mListener = (BarcodeReaderListener)activity;
		} catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement BarcodeReaderListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setTitle(getResources().getString(R.string.QRCodeReaderKey));

		setSubTitle(null);
		setUp(getResources().getString(R.string.CancelKey), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disable preview
				if(mCamera != null)
				{
					mCamera.stopPreview();
				}
				// The preview is stopped first so no more frames arrive while the activity
				// finishes.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		setNext(null);

		mPreview = (SurfaceView)view.findViewById(R.id.camera_preview);
		// Surface callbacks on this holder drive opening, configuring and releasing the camera.
		mPreview.getHolder().addCallback(this);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.v(TAG, "onResume()");
		// Starts the rotation polling loop, which ends on its own once the fragment is no longer
		// resumed.
		checkRotationAndUpdate();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceCreated");
		mCamera = getCameraInstance();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceDestroyed");
		// Polling is cancelled before release so the runnable does not run against a camera being
		// torn down.
		getHandler().removeCallbacks(mCheckRotationRunnable);
		if(mCamera != null)
		{
			try
			{
				mCamera.stopPreview();
			} catch(Exception e)
			{
			}
			// Clearing the callback before release stops onPreviewFrame from getting frames from a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			// Reset so the next camera instance has its orientation set on the first check.
			mRotation = -1;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{

		Log.d(TAG, "surfaceChanged");
		if(mPreview.getHolder().getSurface() == null)
		{
			// Preview surface does not exist
			return;
		}

		// Stop preview before making changes
		try
		{
			mCamera.stopPreview();
		} catch(Exception e)
		{
			// Ignore: tried to stop a non-existent preview
		}

		try
		{
			// The preview size is chosen by matching width only, and the surface height is not
			// used.
			Camera.Size size = findBestPreview(mCamera, w, h);
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(size.width, size.height);
			setCameraDisplayOrientation(CAMERA_ID, mCamera);
			String focusMode = null;
			Log.v(TAG, "Supported focus modes: " + parameters.getSupportedFocusModes());
			// Focus preference order is continuous video, then macro, then auto; the first
			// supported one wins, and none is set if none is supported.
			if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
			}
			else if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO))
			{
				focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
			}
			else if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			}
			if(focusMode != null)
			{
				parameters.setFocusMode(focusMode);
				Log.v(TAG, "Settings camera focus mode " + focusMode);
			}
			else
			{
				Log.v(TAG, "Camera does not support recommended focus modes");
			}
			// Parameters are applied before the display, callback and start, so the first frame
			// already uses the chosen size and focus.
			mCamera.setParameters(parameters);
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch(Exception e)
		{
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if(data != null)
		{
			try
			{
				// Preview size and format are read from the camera on every frame, so the frame is
				// built with the current configuration.
				Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data), camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, camera.getParameters().getPreviewFormat()).build();
				SparseArray<Barcode> barcodes = mBarcodeDetector.detect(frame);
				// Only the first barcode found is reported, and the preview then stops, so frames
				// arrive again only after surfaceChanged restarts it.
				if(barcodes.size() > 0)
				{
					if(mListener != null)
					{
						mListener.onBarcodeDetected(barcodes.valueAt(0));
					}
					mCamera.stopPreview();
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void showSnackBar(String message)
	{
		mInfoSnackbar = new MySnackbar(getActivity(), message, getResources().getString(R.string.DoneKey), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mInfoSnackbar.setOnhideListener(null);
			}

		});

		mInfoSnackbar.setDismissTimer(5000);
		mInfoSnackbar.setOnhideListener(new MySnackbar.OnHideListener()
		{
			@Override
			public void onHide()
			{
				Log.i(TAG, "onHide");
			}
		});
		mInfoSnackbar.setCanceledOnTouchOutside(false);
		mInfoSnackbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mInfoSnackbar.show();
	}

	private Camera.Size findBestPreview(Camera camera, int width, int height)
	{
		// Example: for a surface width of 1080 and supported widths 1920, 1280 and 640, the
		// differences are 840, 200 and 440, so 1280 is picked. On a tie, the earlier size stays
		// because the comparison is strict.
		List<Camera.Size> SupportedSizes = camera.getParameters().getSupportedPreviewSizes();
		int smallerIndex = 0;
		int widthDifference = Integer.MAX_VALUE;
		for(int i = 0; i < SupportedSizes.size(); i++)
		{
			int tempResult = Math.abs(width - SupportedSizes.get(i).width);
			if(tempResult < widthDifference)
			{
				smallerIndex = i;
				widthDifference = tempResult;
			}
		}
		return SupportedSizes.get(smallerIndex);
	}

	private Camera getCameraInstance()
	{
		Camera c = null;
		try
		{
			c = Camera.open(CAMERA_ID);
		} catch(Exception e)
		{
			// Camera is not available (in use or does not exist)
			Log.e(TAG, e.getMessage());
		}
		return c; // returns null if camera is unavailable
	}

	private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera)
	{
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

		// Orientation is recomputed only when the rotation differs from the last one applied, so
		// unchanged polls do nothing.
		if(mRotation != rotation && mCamera != null)
		{
			Log.v(TAG, "Orientation has changed. Updating camera rotation");
			int degrees = 0;
			switch(rotation)
			{
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			int result;
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				// Front camera example: a mounting orientation of 270 with a display rotation of 0
				// gives 270, then (360 - 270) % 360 = 90, which compensates for the mirrored
				// preview.
				result = (info.orientation + degrees) % DEGREES_360;
				result = (DEGREES_360 - result) % DEGREES_360;
			}
			else
			{ // back-facing
				// Back camera example: a mounting orientation of 90 with a display rotation of 90
				// gives (90 - 90 + 360) % 360 = 0.
				result = (info.orientation - degrees + DEGREES_360) % DEGREES_360;
			}
			camera.setDisplayOrientation(result);
			mRotation = rotation;
		}
	}

	private void checkRotationAndUpdate()
	{
		// Each run reposts itself from CheckRotationRunnable, which forms the polling loop.
		getHandler().postDelayed(mCheckRotationRunnable, CAMERA_ORIENTATION_WATCH_TIME);
	}

	private Handler getHandler()
	{
		// Created lazily on the calling thread's looper; lifecycle and surface callbacks run on
		// the main thread, so posted checks run there too.
		if(mHandler == null)
		{
			mHandler = new Handler();
		}
		return mHandler;
	}

	public void setListener(BarcodeReaderListener listener)
	{
		mListener = listener;
	}

	private class CheckRotationRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Stopping here when the fragment is not resumed ends the loop without a
			// removeCallbacks call in onPause.
			if(isResumed())
			{
				setCameraDisplayOrientation(CAMERA_ID, mCamera);
				checkRotationAndUpdate();
			}
		}
	}
}
