/*
 * Maps each cursor row to one of three kinds of grid cell, chosen from the row's _id: report
 * tiles, fixed action tiles and hidden blank cells. newView inflates a layout for the type and
 * stores a holder in the view's tag, and bindView later reads that holder back to fill the cell.
 * Report cells are rebound only when the id, timestamps or selection differ from what the holder
 * last applied. Thumbnails are decoded on a background task and cached in the application object,
 * which requires the constructor's context to be an AbstractGridActivity whose application is a
 * TksaApplication. setItemHeight and setSelectedReports change state that every later bind reads,
 * and both trigger a rebind.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.soltador.common.R;
import com.soltador.common.activity.AbstractGridActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Reporting three view types lets the grid recycle views per type, so a report cell is never
 * handed to bindView for an action row.
 */
public class ReportGridViewAdapter extends CursorAdapter {

	private static final String TAG = ReportGridViewAdapter.class.getSimpleName();

	private Context mContext;
	/**
	 * Starts at 0, so a first setItemHeight(0) is ignored and action cells keep their full-parent
	 * height.
	 */
	private int mItemHeight;
	/**
	 * Medium date with short time, used to format the report's date column.
	 */
	private DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	/**
	 * Copied into a new LayoutParams for every action and blank view, so no two views share one
	 * params object that a later change would alter underneath them.
	 */
	private LayoutParams mActionLayoutParams;
	/**
	 * Null means nothing is selected; the caller's list is held directly, so edits to it show only
	 * after the next notifyDataSetChanged.
	 */
	private List<Long> mSelectedReportIds;


	private static final int TYPE_BLANK = 0;
    private static final int TYPE_REPORT = 1;
    private static final int TYPE_ACTION = 2;
    /**
     * Equals the largest type plus one, because adapter view types must lie in the range zero to
     * count minus one.
     */
    private static final int TYPE_COUNT = TYPE_ACTION + 1;

	/**
	 * The host package is compared to this case-insensitively to pick the new-measurement title.
	 */
	private static final String valuesPackageName = "com.soltador.values";
    /**
     * Name given to ImageHelper.generateFullPath to find the stored miniature shown on the
     * current-alignment tile.
     */
    public static final String MEASUREMENT_MINIATURE = "measurement_miniature";

	public ReportGridViewAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		// Every constructor ends in initView, so mContext and the action params are set whichever
		// one is used.
		initView(context);
	}

	public ReportGridViewAdapter(Context context, Cursor cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
		initView(context);
	}

	public ReportGridViewAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		initView(context);
	}

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

	@Override
    public int getItemViewType(int position) {
        // getItem moves the cursor to the position and returns it, so the type comes from that
        // row's _id.
        return resolveViewType((Cursor) getItem(position));
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    // Uses the same rule as newView, so the tag always holds the holder class that the bind
	    // method casts it to.
	    int type = resolveViewType(cursor);
        switch (type) {
            case TYPE_REPORT: bindReportView(view, context, cursor);break;
            case TYPE_ACTION: bindActionView(view, context, cursor);break;
            case TYPE_BLANK: bindBlankView(view); break;
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    switch (resolveViewType(cursor)) {
            case TYPE_ACTION: return newActionView(parent);
            case TYPE_REPORT: return newReportView(parent);
            case TYPE_BLANK: return newBlankView(parent);
        }
        return newReportView(parent);
	}

	private void initView(Context context) {
		Log.v(TAG, "initView()");
		mContext = context;
		// Height stays MATCH_PARENT until setItemHeight supplies a fixed value.
		mActionLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	// Positive ids are reports, -1000 is a blank placeholder, other ids are actions.
	private int resolveViewType(Cursor cursor) {
	    // The cursor must have an _id column; getColumnIndex gives -1 otherwise, and reading that
	    // index fails.
	    int typeColumnIndex = cursor.getColumnIndex("_id");
		// Example: id 42 gives a report tile, -1000 a blank cell, and -3 an action tile that
		// bindActionView shows as Settings.
		long id = cursor.getLong(typeColumnIndex);
        if (id > 0) {
            return TYPE_REPORT;
        } else if (id == -1000L) {
            return TYPE_BLANK;
        }
        return TYPE_ACTION;
    }

    private View newBlankView(ViewGroup parent) {
        Log.v(TAG, "newBlankView()");
        // Reuses the action layout; BlankViewHolder hides the root, and the action params still
        // size the cell so the grid keeps its spacing.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_action_view, parent, false);
        view.setTag(new BlankViewHolder(view));
        view.setLayoutParams(new LayoutParams(mActionLayoutParams));
        return view;
    }

	private View newReportView(ViewGroup parent) {
		Log.v(TAG, "newReportView()");
		// Report views keep the layout's own params; setItemHeight does not resize them.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_report_view, parent, false);
	 	view.setTag(new ReportViewHolder(view));
	    return view;
	}

	private View newActionView(ViewGroup parent) {
		Log.v(TAG, "newActionView()");
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_action_view, parent, false);
		view.setTag(new ActionViewHolder(view));
		view.setLayoutParams(new LayoutParams(mActionLayoutParams));
		return view;
	}

	private void bindActionView(View view, Context context, Cursor cursor) {
	    // Reapplied on every bind so a recycled action view picks up a height set after it was
	    // created.
	    view.setLayoutParams(new LayoutParams(mActionLayoutParams));
	    ActionViewHolder holder = (ActionViewHolder) view.getTag();
	    int typeColumnIndex = cursor.getColumnIndex("_id");
		long id = cursor.getLong(typeColumnIndex);
		// Current alignment
		if (id == -1L) {
            // The miniature is read from storage on each bind; when it cannot be read, the button
            // keeps its current image.
            Bitmap bitmap = ImageHelper.readBitmap(ImageHelper.generateFullPath(context, MEASUREMENT_MINIATURE));
            if (bitmap != null) {
                holder.mButtonView.setImageBitmap(bitmap);
            }

			// Resource 0 clears the icon so nothing is drawn over the miniature.
			holder.mIconView.setImageResource(0);
			holder.mTitleView.setText(R.string.ViewCurrentAlignmentKey);

			// Visibility is compared first so the view is only touched when it actually changes.
			if(holder.mNewBannerView.getVisibility() != View.GONE)
				holder.mNewBannerView.setVisibility(View.GONE);
			// New measurement
			} else if (id == -2L) {
				holder.mButtonView.setImageResource(R.drawable.square);
				holder.mIconView.setImageResource(R.drawable.ic_plus_white_48dp);

                // The tile title depends on the running app's package name.
                final String packageName = context.getPackageName();
                if (packageName.equalsIgnoreCase(valuesPackageName)) {
                    holder.mTitleView.setText(R.string.NewMeasurementKey);
                } else {
                    holder.mTitleView.setText(R.string.MenuNewMeasurementKey);
                }

				if(holder.mNewBannerView.getVisibility() != View.GONE)
					holder.mNewBannerView.setVisibility(View.GONE);
			// Settings
			} else if (id == -3L) {
				holder.mButtonView.setImageResource(R.drawable.square);
				holder.mIconView.setImageResource(R.drawable.ic_gear_white_48dp);
				holder.mTitleView.setText(R.string.SettingsKey);

				if(holder.mNewBannerView.getVisibility() != View.GONE)
					holder.mNewBannerView.setVisibility(View.GONE);
			// Machine library
			} else if (id == -4L) {
				holder.mButtonView.setImageResource(R.drawable.square);
				holder.mIconView.setImageResource(R.drawable.ic_machine_library_white_48dp);
				holder.mTitleView.setText(R.string.MachineLibraryKey);

				if(holder.mNewBannerView.getVisibility() != View.GONE)
					holder.mNewBannerView.setVisibility(View.GONE);
			// Help
			} else if (id == -5L) {
				holder.mButtonView.setImageResource(R.drawable.square);
				holder.mIconView.setImageResource(R.drawable.ic_question_mark_white_48dp);
				holder.mTitleView.setText(R.string.HelpKey);

				if(holder.mNewBannerView.getVisibility() != View.GONE)
					holder.mNewBannerView.setVisibility(View.GONE);
			// News
			} else if (id == -6L) {
				Context applicationContext = context.getApplicationContext();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				// Defaults to false, so the news banner shows until the preference is stored as
				// true.
				boolean newsViewed = preferences.getBoolean("NewsViewed", false);

				holder.mButtonView.setImageResource(R.drawable.square);
				holder.mIconView.setImageResource(R.drawable.ic_announcement_white_48dp);
				holder.mTitleView.setText(R.string.NewsKey);

				// Example: NewsViewed false and banner GONE makes it VISIBLE; NewsViewed true and
				// banner VISIBLE makes it GONE; otherwise nothing changes.
				if(!newsViewed && holder.mNewBannerView.getVisibility() != View.VISIBLE)
					holder.mNewBannerView.setVisibility(View.VISIBLE);
				else if(newsViewed && holder.mNewBannerView.getVisibility() != View.GONE)
					holder.mNewBannerView.setVisibility(View.GONE);
			}
	}

	private void bindBlankView(View view) {
		Log.v(TAG, "bindBlankView()");
		// Only the size needs refreshing, because the blank holder hid the view once when it was
		// created.
		view.setLayoutParams(new LayoutParams(mActionLayoutParams));
    }

	private void bindReportView(View view, Context context, Cursor cursor) {
		Log.v(TAG, "bindReportView()");
	    ReportViewHolder holder = (ReportViewHolder) view.getTag();
	    int typeColumnIndex = cursor.getColumnIndex("_id");
		long id = cursor.getLong(typeColumnIndex);
		int createdAtColumnIndex = cursor.getColumnIndex("created_at");
		long createdAt = cursor.getLong(createdAtColumnIndex);
		int updatedAtColumnIndex = cursor.getColumnIndex("updated_at");
		long updatedAt = cursor.getLong(updatedAtColumnIndex);
		// contains boxes the id as a Long and compares by value, so the list must hold the same
		// ids as the _id column.
		boolean isSelected = mSelectedReportIds != null && mSelectedReportIds.contains(id) ? true : false;
		// The holder's -1 defaults can never match a report id, which is always above 0, so the
		// first bind of a fresh holder always passes this check.
		boolean contextChanged = Long.compare(id, holder.mId) != 0 ? true : false;
		boolean timesChanged = (Long.compare(createdAt, holder.mCreatedAt) != 0 || Long.compare(updatedAt, holder.mUpdatedAt) != 0) ? true : false;
		boolean selectedChanged = holder.mIsSelected != isSelected ? true : false;
		// When the id, both timestamps and the selection all match the holder, the whole update is
		// skipped and the cell keeps what it shows.
		if(contextChanged || timesChanged || selectedChanged){
			holder.mId = id;
			holder.mCreatedAt = createdAt;
			holder.mUpdatedAt = updatedAt;
			holder.mIsSelected = isSelected;
			// A missing or null name column falls back to the generic ReportKey string.
			int name = cursor.getColumnIndex("name");
		    if (name != -1 && !cursor.isNull(name)) {
		    	String reportName = cursor.getString(name);
		    	if(!TextUtils.equals(holder.mName.toString().trim(), reportName)){
		    		holder.mName.setText(reportName);
		    	}
		    }
			else {
			    String reportKey = context.getString(R.string.ReportKey);
		        if (!TextUtils.equals(holder.mName.toString().trim(), reportKey)) {
		    	    holder.mName.setText(reportKey);
		        }
			}
		    // The date view's tag holds the last millis it formatted; example: tag 1000 and column
		    // 1000 skips formatting, while column 2000 reformats and stores 2000.
		    int dateColumnIndex = cursor.getColumnIndex("date");
		    if(dateColumnIndex != -1) {
			    long dateValue = cursor.getLong(dateColumnIndex);
			    // The tag is the boxed Long stored just below, so the cast unboxes it.
			    if(holder.mDate.getTag() == null || dateValue != (long)holder.mDate.getTag()) {
				    holder.mDate.setTag(dateValue); 
			    	holder.mDate.setText(mDateFormat.format(new Date(dateValue)));
				}
		    }
		  	int thumbnailColumnIndex = cursor.getColumnIndex("thumbnail");
	
		    // With no thumbnail column or a null blob, the image view keeps whatever it already
		    // showed.
		    if (thumbnailColumnIndex != -1 && !cursor.isNull(thumbnailColumnIndex)) {
		    	byte[] thumbnail = cursor.getBlob(thumbnailColumnIndex);
		    	// The cache key is the id as text, versioned by updatedAt or by createdAt when
		    	// updatedAt is 0; example: id 7, updatedAt 0, createdAt 1500 gives key "7" at
		    	// 1500.
		    	loadBitmap(String.valueOf(id), updatedAt != 0 ? updatedAt : createdAt, thumbnail, holder.mThumbnail);
		    }
		    
		    // A yellow frame marks a selected report and a transparent one clears it, so recycled
		    // cells never keep a stale highlight.
		    if(holder.mIsSelected)
		    	holder.mSelectedFrame.setBackgroundColor(Color.YELLOW);
		    else
		    	holder.mSelectedFrame.setBackgroundColor(Color.TRANSPARENT);
		    
		    int unreadColumnIndex = cursor.getColumnIndex("unread");
		    if(unreadColumnIndex != -1) {
		    	// Only a stored value of exactly 1 counts as unread.
		    	boolean isUnread = cursor.getInt(unreadColumnIndex) == 1;
		    	// The banner's tag records the last state applied and is null on a new holder, so
		    	// the first bind always sets it.
		    	if(holder.newBanner.getTag() == null){
		    		if(isUnread) {
		    			holder.newBanner.setVisibility(View.VISIBLE);
		    			holder.newBanner.setTag(true);
		    		}
		    		else {
		    			holder.newBanner.setVisibility(View.GONE);
		    			holder.newBanner.setTag(false);
		    		}
		    	}
		    	else if(isUnread && !(boolean)holder.newBanner.getTag()) {
	    			holder.newBanner.setVisibility(View.VISIBLE);
	    			holder.newBanner.setTag(true);
		    	}
		    	else if(!isUnread && (boolean)holder.newBanner.getTag()) {
	    			holder.newBanner.setVisibility(View.GONE);
	    			holder.newBanner.setTag(false);
		    	}
		    }
		}
	}
	
	private void loadBitmap(String key, long updatedAt, byte[] thumbnail, ImageView imageView) {
		// Casts mContext to AbstractGridActivity; any other context type throws ClassCastException
		// here.
		Bitmap bitmap = ((TksaApplication)((AbstractGridActivity)mContext).getApplication()).getBitmapFromMemCache(key, updatedAt);
		if(bitmap == null)
		{
			// A default image shows while the thumbnail is decoded.
			imageView.setImageResource(R.drawable.ic_default_report);
			BitmapWorkerTask bitmapWorker = new BitmapWorkerTask(key, updatedAt, imageView);
			// Tagging the view with its task lets only the latest task for this view set its image
			// once it finishes.
			imageView.setTag(bitmapWorker);
			// The blob is passed as the first varargs element that doInBackground reads.
			bitmapWorker.execute(thumbnail);
		}
		else {
			// Clearing the tag on a cache hit stops any older pending task from later replacing
			// this bitmap.
			imageView.setTag(null);
			imageView.setImageBitmap(bitmap);
		}
    } 

	private class BitmapWorkerTask extends AsyncTask<byte[], Void, Bitmap> {
	    private final String mKey;
	    private final ImageView mImageView;
	    private final long mUpdatedAt;

	    private BitmapWorkerTask(String key, long updatedAt, ImageView imageView) {
	        mKey = key;
	        mImageView = imageView;
	        mUpdatedAt = updatedAt;
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(byte[]... thumbnail) {
	    	// Decoding and caching both run on the background thread, so the application's cache
	    	// is written from outside the main thread.
	    	Bitmap bitmap = ImageHelper.getSubSampledImage(thumbnail[0], 1);
	        ((TksaApplication)((AbstractGridActivity)mContext).getApplication()).addBitmapToMemoryCache(mKey, mUpdatedAt, bitmap);
			return bitmap;
	    }

	    // Once complete, set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        super.onPostExecute(bitmap);
	        // The identity check drops results for a view that has since been rebound to another
	        // report or served from the cache.
	        if (mImageView.getTag() == this) {
	            mImageView.setImageBitmap(bitmap);
	        }
	    }
	}

    private static class BlankViewHolder {

        private BlankViewHolder(View rootView) {
            // Blank cells stay hidden for their whole life, since the grid reuses them only for
            // other blank rows.
            if (rootView.getVisibility() != View.GONE) {
                rootView.setVisibility(View.GONE);
            }
        }
    }

	private static class ActionViewHolder {

		private TextView mTitleView;
		private AppCompatImageView mButtonView;
		private AppCompatImageView mIconView;
		private View mNewBannerView;

		private ActionViewHolder(View rootView) {
			// setFont returns the view it was given, which is cast back to TextView.
			mTitleView = (TextView) FontHelper.setFont(rootView.getContext(), rootView.findViewById(R.id.text), FontHelper.FontStyle.BOLD);
			mButtonView = (AppCompatImageView) rootView.findViewById(R.id.button);
	        mIconView = (AppCompatImageView) rootView.findViewById(R.id.icon);
	        // The banner's label is only styled; the holder keeps just the banner container.
	        FontHelper.setFont(rootView.getContext(), rootView.findViewById(R.id.new_banner_text), FontHelper.FontStyle.BOLD);
			mNewBannerView = rootView.findViewById(R.id.new_banner);

			// Report and action roots are forced visible when created.
			if (rootView.getVisibility() != View.VISIBLE) {
				rootView.setVisibility(View.VISIBLE);
			}
		}
	}

	private static class ReportViewHolder {

		private TextView mName;
        private TextView mDate;
        private View newBanner;
        private ImageView mThumbnail;
        private RelativeLayout mSelectedFrame;
        /**
         * These -1 defaults make the first bind differ from any real report row.
         */
        private long mId = -1;
		private long mCreatedAt = -1;
		private long mUpdatedAt = -1;
		private boolean mIsSelected = false;

		private ReportViewHolder(View rootView) {

			mName = (TextView) FontHelper.setFont(rootView.getContext(), rootView.findViewById(R.id.name), FontHelper.FontStyle.BOLD);
	        mDate = (TextView) FontHelper.setFont(rootView.getContext(), rootView.findViewById(R.id.date_and_time), FontHelper.FontStyle.MEDIUM);
	        
	        FontHelper.setFont(rootView.getContext(), rootView.findViewById(R.id.new_banner_text), FontHelper.FontStyle.BOLD);
	        
	        newBanner = rootView.findViewById(R.id.new_banner);             
			mThumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
			mSelectedFrame = (RelativeLayout) rootView.findViewById(R.id.selectedFrame);
			
			if (rootView.getVisibility() != View.VISIBLE)
				rootView.setVisibility(View.VISIBLE);
		}
	}	

    /**
     * A repeated height is ignored; otherwise the action layout parameters are rebuilt with the
     * new height and the data set is marked changed to request a redraw.
     */
    public void setItemHeight(int height) {
    	Log.v(TAG, "setItemHeight(" + height + ")");
    	if (height == mItemHeight) {
    		return;
    	}
    	mItemHeight = height;
    	// Only action and blank views use these params, and they take them at their next bind;
    	// report cells keep their layout height.
    	mActionLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight);
    	notifyDataSetChanged();
    }

	public void setSelectedReports(List<Long> reportIds){
		Log.v(TAG, "setSelectedReports()");
		// Passing null clears every selection highlight at the next bind.
		mSelectedReportIds = reportIds;
		notifyDataSetChanged();
	}

	/**
	 * Turns a view type into a readable label, with "not defined" for any other value.
	 */
	private String viewTypeToString(int type) {
	    switch (type) {
            case TYPE_ACTION: return "action";
            case TYPE_BLANK: return "blank";
            case TYPE_REPORT: return "report";
            default: return "not defined";
        }
    }
}
