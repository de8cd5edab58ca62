/*
 * Shows one report inside a fragment: a helper inflates the report layout into mReportView and
 * fills it with the report's data, then the filled view is snapshotted into a bitmap. The bitmap
 * is PNG-encoded into an HTML page for the WebView, and a cropped, scaled copy is stored as the
 * report's thumbnail. setFragmentHelper must be called before onViewCreated, because the helper is
 * used there without a null check. The report may arrive through setReport before or after the
 * layout is inflated; both paths end in generatePreview, and mImageViewGenerated stops a second
 * preview for the same view. Subclasses supply argument loading, data queries, thumbnail storage
 * and the switch between thumbnail-only and full report views.
 */
package com.soltador.common.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.soltador.common.R;
import com.soltador.common.activity.CommonReportActivity;
import com.soltador.common.activity.ToolbarActivity;
import com.soltador.common.helper.CommonReportFragmentHelper;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.ReportHelper;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Report;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;

public abstract class CommonReportFragment<T extends CommonReport> extends FontHandlingFragment {

	/**
	 * Used as the href of the image link in the generated HTML and matched with contains() in
	 * shouldOverrideUrlLoading, so tapping the image opens the edit flow instead of loading a
	 * page.
	 */
	private static final String EDIT_REPORT_LINK = "/";

	public static final String ARG_REPORT_ID = "ARG_REPORT_ID";

	public static final String TAG = CommonReportFragment.class.getSimpleName();

	/**
	 * Null until setReport; the inflation listener and setReport check it before attaching data or
	 * building a preview.
	 */
	private T mReport;
	private WebView mWebView;
	private CommonReportFragmentHelper mFragmentHelper;

	/**
	 * Set once the WebView page and thumbnail exist, so generatePreview returns early; cleared for
	 * each new view and each new report.
	 */
	private boolean mImageViewGenerated;
	private View mProgressContainer;
	protected ViewGroup mReportView;

	/**
	 * Rebuilt whenever a report is set or a layout is inflated while a report is present.
	 */
	private ReportHelper reportHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout must contain webview, progress_container, progress, progress_hint and
		// report_view, because the results below are used without null checks.
		View view = inflater.inflate(R.layout.fragment_report, container, false);

		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Wide viewport plus overview mode load the page zoomed out to the content width, so the
		// 100%-width image fits the WebView.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mProgressContainer = view.findViewById(R.id.progress_container);
		ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		// Tints the spinner's indeterminate drawable with the app colour; SRC_IN keeps the
		// drawable's shape and replaces its colour.
		mProgressBar.getIndeterminateDrawable()
					.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));

		View textView = view.findViewById(R.id.progress_hint);
		setFont(textView, FontHelper.FontStyle.BOLD);

		mReportView = (ViewGroup) view.findViewById(R.id.report_view);

		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		// mFragmentHelper must already be set by the subclass at this point.
		super.onViewCreated(view, savedInstanceState);
		// A new view has no preview yet, even if this fragment instance built one for an earlier view.
		setImageViewGenerated(false);

		// The listener runs once the helper has inflated the report layout; data is attached and a
		// preview built only when a report is already set, but the view is added either way.
		mFragmentHelper.setReportLayoutInflatedListener(new CommonReportFragmentHelper.ReportLayoutInflatedListener() {
			@Override public void onReportLayoutInflated(View view) {

				if (mReport != null) {
					mFragmentHelper.attachReportData(view, mReport);

					reportHelper = new ReportHelper<>(mReport);

					if (getActivity() instanceof CommonReportActivity) {
						if (!TextUtils.isEmpty(mReport.getName())) {
							((ToolbarActivity) getActivity()).setToolbarTitle(mReport.getName());
						} else {
							((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.ReportKey));
						}
					}

				}
				mReportView.addView(view);
				// Without a report there is nothing to preview yet; setReport builds it later.
				if (mReport != null) {
					generatePreview();
				}
			}
		});
		// The listener is registered before this call so the layout that createReportView inflates
		// reaches it.
		mFragmentHelper.createReportView(getActivity(), mReportView);

		// The progress stays visible until the preview task finishes and hides it.
		showProgress(true);
	}

	public abstract void loadArguments(Bundle args);

	public abstract void runQueryLoader(int reportId, Bundle args);

	protected abstract void showEntireReport();

	protected abstract void showOnlyThumbnailViews();

	/**
	 * Stores the generated thumbnail of the given report.
	 *
	 * @param reportId
	 * @param contentValues
	 */
	protected abstract void updateThumbnail(long reportId, ContentValues contentValues);

	/**
	 * The snapshot is taken on the main thread, the PNG and Base64 encoding run in the background,
	 * and the result is handled back on the main thread.
	 */
	protected void generatePreview() {
		Log.d(TAG, "generatePreview()");
		if (isImageViewGenerated()) {
			return;
		}
		// Captures the filled report view before the task starts; the task only encodes this
		// bitmap.
		Bitmap bitmap = ImageHelper.getBitmapFromView(mReportView);

		new CreateImageAsyncTask() {
			@Override protected void onPreExecute() {
				super.onPreExecute();
				// The report view must be visible while it is being laid out and captured.
				showReportView(true);
			}

			@Override protected void onPostExecute(String html) {
				// The superclass step loads the HTML into the WebView and sets its link handling,
				// so it must run before the views are switched below.
				super.onPostExecute(html);
				// A detached fragment has no resources or activity, so nothing further is done.
				if (!isAdded()) {
					return;
				}

				setImageViewGenerated(true);
				showReportView(false);
				showProgress(false);

				// Reduces the layout to its thumbnail views so the second snapshot shows only
				// them; showEntireReport restores the full layout afterwards.
				showOnlyThumbnailViews();

				Bitmap fullReportBitmap = ImageHelper.getBitmapFromView(mReportView);
				// Bitmaps taller than the A4 height plus 10 pixels are cut to exactly that height
				// from the top; with an A4 height of 1000 px, a 1008 px bitmap is kept and a 1200
				// px bitmap becomes 1000 px.
				if (fullReportBitmap.getHeight() > getResources().getDimension(R.dimen.height_of_a4) + 10) {
					fullReportBitmap = Bitmap.createBitmap(fullReportBitmap, 0, 0, fullReportBitmap.getWidth(),
														   (int) getResources().getDimension(R.dimen.height_of_a4));
				}
				Bitmap bitmap = ImageHelper.scaleBitmap(fullReportBitmap,
														(int) getResources().getDimension(R.dimen.report_thumbnail_bitmap_width));
				ContentValues contentValues = new ContentValues();
				// Stored under the "thumbnail" key as the bytes that ImageHelper returns.
				contentValues.put("thumbnail", ImageHelper.getBytes(bitmap));
				// A preview is only built once a report is set, so mReport is there.
				updateThumbnail(mReport.getId(), contentValues);

				showEntireReport();
			}
		}.execute(bitmap);
	}

	public ReportHelper getReportHelper() {
		return reportHelper;
	}

	@Deprecated
	public void updateReportValues(Report report) {
		Log.d(TAG, "updateReportValues(" + report.toShortString() + ")");
	}

	@Deprecated
	public Bitmap createImageView() {
		Log.d(TAG, "createImageView()");
		Bitmap bitmap = ImageHelper.getBitmapFromView(mReportView);
		mReportView.setVisibility(View.GONE);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byte_array = stream.toByteArray();

		String html = "<html><body><a href='{LINK_URL}'><img src='{IMAGE_URL}' style=\"margin:40px; width: 100%; height: auto;\"/></a></body></html>";
		html = html.replace("{IMAGE_URL}", "data:image/png;base64," + Base64.encodeToString(byte_array, Base64.DEFAULT));
		html = html.replace("{LINK_URL}", EDIT_REPORT_LINK);

		mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				if (!isAdded()) {
					return;
				}
				// Reads the real screen metrics each time the page finishes, so the zoom follows
				// the current display.
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);

				// Zoom by the screen density on narrow pre-Lollipop screens, double the zoom on mdpi screens
				if (Build.VERSION.SDK_INT < 21 && 600 > metrics.widthPixels) {
					mWebView.loadUrl("javascript:document.body.style.zoom = " + String.valueOf(metrics.density) + ";");
				} else if (metrics.density == 1) {
					mWebView.loadUrl("javascript:document.body.style.zoom = 2;");
				}
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Any link containing the edit link is consumed here; the listener learns whether
				// the report already has a signature file. The hosting activity must implement
				// IReportFragmentListener.
				if (link.contains(EDIT_REPORT_LINK)) {
					if (!TextUtils.isEmpty(mReport.getSignatureFile())) {
						((IReportFragmentListener) getActivity()).onEditReport(true);
					} else {
						((IReportFragmentListener) getActivity()).onEditReport(false);
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, link);
			}
		});

		return bitmap;
	}

	public boolean isImageViewGenerated() {
		Log.d(TAG, "isImageViewGenerated()");
		return mImageViewGenerated;
	}

	public void setImageViewGenerated(boolean mImageViewGenerated) {
		Log.d(TAG, "setImageViewGenerated(" + mImageViewGenerated + ")");
		this.mImageViewGenerated = mImageViewGenerated;
	}

	protected void setFragmentHelper(CommonReportFragmentHelper fragmentHelper) {
		Log.d(TAG, "setFragmentHelper(" + fragmentHelper.getClass().getSimpleName() + ")");
		mFragmentHelper = fragmentHelper;
	}

	protected CommonReportFragmentHelper getFragmentHelper() {
		return mFragmentHelper;
	}

	/**
	 * When the report layout is already inflated, with machine_id used as the marker, the data is
	 * attached and a fresh preview forced at once; otherwise the inflation listener does this
	 * later.
	 */
	public void setReport(T report) {
		mReport = report;
		reportHelper = new ReportHelper<>(report);
		// Hidden again when the preview task completes.
		showProgress(true);

		if (mReportView != null && mReportView.findViewById(R.id.machine_id) != null) {
			mFragmentHelper.attachReportData(mReportView, mReport);

			setImageViewGenerated(false);
			generatePreview();
		}
	}

	protected void setReportHelper(ReportHelper reportHelper) {
		this.reportHelper = reportHelper;
	}

	public T getReport() {
		Log.d(TAG, "getReport()");
		return mReport;
	}

	protected void showProgress(boolean state) {
		Log.d(TAG, "showProgress(" + state + ")");
		// Does nothing before onCreateView, when the container does not exist yet.
		if (mProgressContainer == null) {
			return;
		}

		// Visibility changes only when it differs from the requested state, so repeated calls are
		// cheap.
		if (state && mProgressContainer.getVisibility() != View.VISIBLE) {
			mProgressContainer.setVisibility(View.VISIBLE);
		} else if (!state && mProgressContainer.getVisibility() != View.GONE) {
			mProgressContainer.setVisibility(View.GONE);
		}
	}

	protected void showReportView(boolean state) {
		Log.d(TAG, "showReportView(" + state + ")");
		if (mReportView == null) {
			return;
		}

		if (state && mReportView.getVisibility() != View.VISIBLE) {
			mReportView.setVisibility(View.VISIBLE);
		} else if (!state && mReportView.getVisibility() != View.GONE) {
			mReportView.setVisibility(View.GONE);
		}
	}

	public CommonReportActivity getReportActivity() throws ClassCastException {
		// instanceof is also false when getActivity returns null, so a detached fragment gets the
		// exception too.
		if (!(getActivity() instanceof CommonReportActivity)) {
			throw new ClassCastException();
		}
		return (CommonReportActivity) getActivity();
	}

	/**
	 * Turns one bitmap into an HTML page that embeds it as a PNG data URI inside the edit link;
	 * with no bitmap it returns null and the page is not loaded.
	 */
	public class CreateImageAsyncTask extends AsyncTask<Bitmap, Integer, String> {

		@Override protected String doInBackground(Bitmap... bitmaps) {
			if (bitmaps.length == 0) {
				return null;
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect on the output.
			bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byte_array = stream.toByteArray();

			String html = "<html><body><a href='{LINK_URL}'><img src='{IMAGE_URL}' style=\"margin:40px; width: 100%; height: auto;\"/></a></body></html>";
			html = html.replace("{IMAGE_URL}", "data:image/png;base64," + Base64.encodeToString(byte_array, Base64.DEFAULT));
			html = html.replace("{LINK_URL}", EDIT_REPORT_LINK);

			return html;
		}

		@Override protected void onPostExecute(String html) {
			super.onPostExecute(html);
			if (!isAdded()) {
				return;
			}

			if (html != null) {

				// Uses the asset folder as the base URL, with an empty history URL.
				mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.setWebViewClient(new WebViewClient() {
					@Override public void onPageFinished(WebView view, String url) {
						if (!isAdded()) {
							return;
						}
						WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics metrics = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(metrics);

						// Zoom by the screen density on narrow pre-Lollipop screens, double the zoom on mdpi screens
						if (Build.VERSION.SDK_INT < 21 && 600 > metrics.widthPixels) {
							mWebView.loadUrl("javascript:document.body.style.zoom = " + String.valueOf(metrics.density) + ";");
						} else if (metrics.density == 1) {
							mWebView.loadUrl("javascript:document.body.style.zoom = 2;");
						}
					}

					// Same link handling as the synchronous path: edit links go to the activity
					// listener.
					@Override public boolean shouldOverrideUrlLoading(WebView view, String link) {
						if (link.contains(EDIT_REPORT_LINK)) {
							if (!TextUtils.isEmpty(mReport.getSignatureFile())) {
								((IReportFragmentListener) getActivity()).onEditReport(true);
							} else {
								((IReportFragmentListener) getActivity()).onEditReport(false);
							}
							return true;
						}
						return super.shouldOverrideUrlLoading(view, link);
					}
				});


			}
		}

	}


}
