package com.soltador.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Image helpers. Photos, signatures and result images are PNG files in the app's files folder,
 * known by a generated file name; database blobs hold PNG bytes. The bitmap helpers accept null
 * and then return null.
 */
public final class ImageHelper
{
	private static final String TAG = ImageHelper.class.getSimpleName();

	/**
	 * Width in pixels of photos put into a report.
	 */
	private static final int REPORT_SIZE = 1024;
	/**
	 * Width in pixels of thumbnails on cards and lists.
	 */
	private static final int THUMBNAIL_SIZE = 256;
	/**
	 * Width in pixels of the company logo.
	 */
	private static final int LOGO_SIZE = 512;
	/**
	 * Width in pixels of the miniature of the ongoing measurement.
	 */
	private static final int MEASUREMENT_MINI_SIZE = 256;
	/**
	 * Width in pixels of a result image.
	 */
	private static final int RESULT_SIZE = 800;

	/**
	 * Background grey of the 3D view (0.93 of full intensity), which result images show as white.
	 */
	private static final int BACKGROUND_GREY = 237;
	/**
	 * A channel counts as background within ±3 of 237, that is 234..240.
	 */
	private static final int GREY_TOLERANCE = 3;

	private ImageHelper()
	{
	}

	public static int getReportSize()
	{
		return REPORT_SIZE;
	}

	public static int getThumbnailSize()
	{
		return THUMBNAIL_SIZE;
	}

	public static int getLogoSize()
	{
		return LOGO_SIZE;
	}

	public static int getMeasurementMiniSize()
	{
		return MEASUREMENT_MINI_SIZE;
	}

	public static int getResultSize()
	{
		return RESULT_SIZE;
	}

	/**
	 * @return a new, unique file name for an image.
	 */
	public static String generateFilename()
	{
		// Names are "img_" plus a random UUID plus ".png".
		return "img_" + UUID.randomUUID().toString() + ".png";
	}

	/**
	 * @return the absolute path of the file with this name in the app's files folder.
	 */
	public static String generateFullPath(Context context, String filename)
	{
		return new File(context.getFilesDir(), filename).getAbsolutePath();
	}

	/**
	 * Copies an image file of the files folder under a new name.
	 *
	 * @return the new file name.
	 */
	public static String cloneImageFile(Context context, String filename) throws IOException
	{
		// A missing source makes FileInputStream throw FileNotFoundException to the caller.
		File source = new File(context.getFilesDir(), filename);
		String newFilename = generateFilename();
		InputStream in = new FileInputStream(source);
		try
		{
			// If opening the output fails, the outer finally still closes the input.
			OutputStream out = new FileOutputStream(new File(context.getFilesDir(), newFilename));
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at the end of the stream.
				while ((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return newFilename;
	}

	/**
	 * Writes the bitmap as PNG to the path; a failure is logged.
	 */
	public static void storeImage(Bitmap bitmap, String path)
	{
		if (bitmap == null || path == null)
		{
			return;
		}
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			try
			{
				// PNG is lossless, and the quality value has no effect on it.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			// The caller is not told of the failure; it is only logged.
			Log.e(TAG, "Failed to store image " + path, e);
		}
	}

	/**
	 * @return the bitmap in the file, or null when there is no readable image.
	 */
	public static Bitmap readBitmap(String path)
	{
		// A missing path, or a path that is not a regular file, gives null without decoding.
		if (path == null || !new File(path).isFile())
		{
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Scales the bitmap to the width, keeping its aspect ratio.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width)
	{
		// A null bitmap, a zero-width bitmap or a width of 0 or less returns the input unchanged,
		// which also avoids dividing by zero.
		if (bitmap == null || bitmap.getWidth() == 0 || width <= 0)
		{
			return bitmap;
		}
		// A 1000×750 bitmap scaled to 256 gets a height of 192. The height is never below 1.
		int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * @return the PNG bytes of the bitmap.
	 */
	public static byte[] getBytes(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap getImage(byte[] bytes)
	{
		return getSubSampledImage(bytes, 1);
	}

	/**
	 * Decodes image bytes, keeping every sampleSize-th pixel in each direction.
	 */
	public static Bitmap getSubSampledImage(byte[] bytes, int sampleSize)
	{
		// Empty bytes give null without a decode attempt.
		if (bytes == null || bytes.length == 0)
		{
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Values below 1 count as 1. A value of 2 halves each side and keeps a quarter of the
		// pixels.
		options.inSampleSize = Math.max(1, sampleSize);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * Draws the view on a white background.
	 */
	public static Bitmap getBitmapFromView(View view)
	{
		return getBitmapFromView(view, false);
	}

	/**
	 * Draws the view into a bitmap of its size. A view that is not laid out yet is measured at
	 * its wanted size and laid out first.
	 *
	 * @param transparent true to keep the background transparent, false to draw on white.
	 */
	public static Bitmap getBitmapFromView(View view, boolean transparent)
	{
		if (view.getWidth() <= 0 || view.getHeight() <= 0)
		{
			if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0)
			{
				// UNSPECIFIED lets the view pick its own wanted size.
				int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				view.measure(spec, spec);
			}
			// A view that already has a size is drawn as it is and not laid out again.
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1×1, since createBitmap rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (!transparent)
		{
			// White is painted first, so transparent parts of the view come out white.
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Turns the background grey of the 3D view white, in place.
	 */
	public static void replaceGreyWithWhite(Bitmap bitmap)
	{
		// An immutable bitmap is left untouched, since setPixels only works on a mutable one.
		if (bitmap == null || !bitmap.isMutable())
		{
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Holds one int per pixel: 800×600 takes 480000 ints, about 1.9 MB.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++)
		{
			if (isBackground(pixels[i]))
			{
				pixels[i] = Color.WHITE;
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	private static boolean isBackground(int pixel)
	{
		// Alpha is ignored; only the three colour channels are compared.
		return Math.abs(Color.red(pixel) - BACKGROUND_GREY) <= GREY_TOLERANCE
				&& Math.abs(Color.green(pixel) - BACKGROUND_GREY) <= GREY_TOLERANCE
				&& Math.abs(Color.blue(pixel) - BACKGROUND_GREY) <= GREY_TOLERANCE;
	}

	/**
	 * Crops a result image to the box around everything that is not white.
	 *
	 * @return the cropped image, or the image itself when it is all white.
	 */
	public static Bitmap cropResultImage(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Left and top start past the far edges and right and bottom start at -1, so the first
		// non-white pixel sets all four.
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Setting alpha to opaque ignores it: transparent white counts as white, while
				// 0x00000000 becomes opaque black and counts as content.
				if ((pixels[y * width + x] | 0xFF000000) != Color.WHITE)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// Right still at -1 means no pixel was found.
		if (right < 0)
		{
			return bitmap;
		}
		// The bounds are inclusive, hence +1: left 10 and right 19 give a width of 10.
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}

	/**
	 * Turns the bitmap upright as the EXIF orientation of its file says.
	 */
	public static Bitmap getRotatedBitmap(String path, Bitmap bitmap)
	{
		if (path == null || bitmap == null)
		{
			return bitmap;
		}
		int degrees;
		try
		{
			// A file with no orientation tag is read as normal.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
				// Normal, flipped and mirrored orientations return the bitmap unchanged.
				default:
					return bitmap;
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to read the orientation of " + path, e);
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The result is a new bitmap. At 90 and 270 degrees its width and height are swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * @return the file path behind a file or media content uri, or null when there is none.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		// A file uri already carries the path.
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// A missing column (-1) or an empty cursor gives null.
			return idx > -1 && cursor.moveToFirst() ? cursor.getString(idx) : null;
		}
		finally
		{
			cursor.close();
		}
	}
}
