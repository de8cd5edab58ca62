/*
 * Fragment card that holds a hot and a cold measurement result, shows each one's name, formatted
 * date and thumbnail, and reports the differences between them. setHotResult and setColdResult
 * write straight into the views found in onViewCreated and use the formatter made in onCreate, so
 * they must only be called after the view exists. Each setter stores its values and then calls
 * valuesUpdated, which enables the calculate button once both results are present. Taps on the
 * hot, cold and calculate buttons go to the listener given to setListener. The offset and angle
 * getters subtract hot from cold, or return 0.0 while either side is missing.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.objects.MeasurementResult;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * T is the measurement type, so getHotResult and getColdResult hand the caller back its own
 * subtype without a cast.
 */
public class CalculateHotColdCard<T extends MeasurementResult> extends FontHandlingFragment {

    public static final String TAG = CalculateHotColdCard.class.getSimpleName();

    /**
     * Both results stay null until their setter runs, and the null checks in valuesUpdated and in
     * the difference getters rely on that.
     */
    private T mHotResult;
    private T mColdResult;

    private String mHotName;
    private String mColdName;

    private Date mHotDate;
    private Date mColdDate;

    private Bitmap mHotThumb;
    private Bitmap mColdThumb;

    /**
     * Report ids read 0 until the matching setter has stored a real id.
     */
    private long mHotReportId;
    private long mColdReportId;

    private ButtonRectangle mCalculate;

    private TextView mHotNameText;
    private TextView mHotDateText;

    private TextView mColdNameText;
    private TextView mColdDateText;

    /**
     * Built in onCreate with the no-argument constructor, so dates use the default locale's short
     * pattern.
     */
    private SimpleDateFormat mSimpleDateFormat;

    private ValueFormatter mValueFormatter;
    private android.widget.ImageView mColdThumbImage;
    private android.widget.ImageView mHotThumbImage;

    /**
     * Callbacks for the card's buttons. Each call site checks for a null listener, so a card
     * without one just ignores taps.
     */
    public interface OnCalculateFeetValuesCardChangedListener {
        void onCalculatePressed();

        void onHotPressed();

        void onColdPressed();

        void onNewValues(CalculateHotColdCard card);

        void onCardClicked(CalculateHotColdCard card);
    }

    private OnCalculateFeetValuesCardChangedListener mOnCalculateFeetValuesCardChangedListener;

    public void setListener(OnCalculateFeetValuesCardChangedListener mOnCalculateFeetValuesCardChangedListener) {
        this.mOnCalculateFeetValuesCardChangedListener = mOnCalculateFeetValuesCardChangedListener;
    }

    /**
     * The bundle is empty, so nothing is restored from arguments and the results must be set again
     * after the fragment is recreated.
     */
    public static CalculateHotColdCard newInstance() {
        Bundle bundle = new Bundle();
        CalculateHotColdCard card = new CalculateHotColdCard();
        card.setArguments(bundle);
        return card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSimpleDateFormat = new SimpleDateFormat();
        mValueFormatter = ValueFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.calculate_hot_cold_card, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Header
        ((TextView) setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD)).setText(getString(R.string.FeetValuesHeaderKey, mValueFormatter.getOffsetUnit()));

        // Hot Values
        view.findViewById(R.id.hot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onHotPressed();
                }
            }
        });

        mHotNameText = (TextView) setFont(view.findViewById(R.id.hot_name), FontHelper.FontStyle.BOLD);

        mHotDateText = (TextView) setFont(view.findViewById(R.id.hot_date), FontHelper.FontStyle.LIGHT);

        mHotThumbImage = ((ImageView) view.findViewById(R.id.hot_thumbnail));

        // Cold Values
        view.findViewById(R.id.cold_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onColdPressed();
                }
            }
        });

        mColdNameText = (TextView) setFont(view.findViewById(R.id.cold_name), FontHelper.FontStyle.BOLD);

        mColdDateText = (TextView) setFont(view.findViewById(R.id.cold_date), FontHelper.FontStyle.LIGHT);

        mColdThumbImage = ((ImageView) view.findViewById(R.id.cold_thumbnail));

        mCalculate = (ButtonRectangle) setFont(view.findViewById(R.id.calculate_button), FontHelper.FontStyle.BOLD);
        mCalculate.setRippleSpeed(60);
        // Starts disabled because neither result is set yet; valuesUpdated turns it on once both
        // setters have run.
        mCalculate.setEnabled(false);
        mCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onCalculatePressed();
                }
            }
        });

        setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);

    }

    /**
     * Runs after every setter, so the button state always matches whether both results are
     * non-null.
     */
    private void valuesUpdated() {
        boolean allIsSet = false;
        if (mHotResult != null && mColdResult != null) {
            allIsSet = true;
        }

        if (allIsSet) {
            mCalculate.setEnabled(true);
        } else {
            mCalculate.setEnabled(false);
        }
    }

    /**
     * date and result must be non-null, because the log line dereferences both before anything is
     * stored. A null thumb keeps the previously stored bitmap and image, but the image view is
     * still made visible.
     */
    public void setHotResult(long reportId, String name, Date date, Bitmap thumb, T result) {
        Log.d(TAG, "setHotResult(" + reportId + ", " + name + ", " + date.toString() + ", " + thumb + ", " + result.getId() + ")");
        mHotReportId = reportId;
        mHotResult = result;

        mHotName = name;
        mHotNameText.setText(mHotName);

        mHotDate = date;
        mHotDateText.setText(mSimpleDateFormat.format(mHotDate));
        mHotDateText.setVisibility(View.VISIBLE);

        // Scaling happens off the UI thread in setThumbnail. mHotThumb keeps the unscaled bitmap
        // that getHotThumb returns.
        if (thumb != null) {
            mHotThumb = thumb;
            setThumbnail(mHotThumbImage, mHotThumb);
        }
        mHotThumbImage.setVisibility(View.VISIBLE);

        valuesUpdated();
    }

    /**
     * Mirror of setHotResult for the cold side, with the same non-null requirements on date and
     * result.
     */
    public void setColdResult(long reportId, String name, Date date, Bitmap thumb, T result) {
        Log.d(TAG, "setColdResult(" + reportId + ", " + name + ", " + date.toString() + ", " + thumb + ", " + result.getId() + ")");
        mColdReportId = reportId;
        mColdResult = result;

        mColdName = name;
        mColdNameText.setText(mColdName);

        mColdDate = date;
        mColdDateText.setText(mSimpleDateFormat.format(mColdDate));
        mColdDateText.setVisibility(View.VISIBLE);

        if (thumb != null) {
            mColdThumb = thumb;
            setThumbnail(mColdThumbImage, mColdThumb);
        }
        mColdThumbImage.setVisibility(View.VISIBLE);

        valuesUpdated();
    }

    private void setThumbnail(final ImageView imageView, final Bitmap thumbnail) {
        // Converts 50 dp to pixels: densityDpi divided by the 160 dpi baseline, times 50. For
        // example, 480 dpi gives 480 / 160 * 50 = 150 px.
        final int thumbWidth = (int) ((float)getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 50.0f);

        // The bitmap is scaled on a new thread so the UI thread is not blocked. The result is
        // posted back with runOnUiThread, and it is dropped if the fragment is no longer attached
        // to an activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap scaledThumb = ImageHelper.scaleBitmap(thumbnail, thumbWidth);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(scaledThumb);
                        }
                    });
                }
            }
        }).start();
    }

    public T getHotResult() {
        return mHotResult;
    }
    public T getColdResult() {
        return mColdResult;
    }

    /**
     * Cold minus hot. For example, cold 2.5 and hot 1.0 give 1.5. The 0.0 returned while a side is
     * missing looks the same as a real zero difference, so check getHotResult and getColdResult
     * first.
     */
    public double getVerticalOffset() {
        if (mHotResult != null && mColdResult != null) {
            return mColdResult.getVerticalOffset() - mHotResult.getVerticalOffset();
        }
        return 0.0;
    }
    /**
     * Same cold-minus-hot rule as getVerticalOffset, applied to the vertical angle.
     */
    public double getVerticalAngle() {
        if (mHotResult != null && mColdResult != null) {
            return mColdResult.getVerticalAngle() - mHotResult.getVerticalAngle();
        }
        return 0.0;
    }
    /**
     * Same cold-minus-hot rule, applied to the horizontal offset.
     */
    public double getHorizontalOffset() {
        if (mHotResult != null && mColdResult != null) {
            return mColdResult.getHorizontalOffset() - mHotResult.getHorizontalOffset();
        }
        return 0.0;
    }
    /**
     * Same cold-minus-hot rule, applied to the horizontal angle.
     */
    public double getHorizontalAngle() {
        if (mHotResult != null && mColdResult != null) {
            return mColdResult.getHorizontalAngle() - mHotResult.getHorizontalAngle();
        }
        return 0.0;
    }

    public String getHotName() {
        return mHotName;
    }

    public String getColdName() {
        return mColdName;
    }

    public Date getHotDate() {
        return mHotDate;
    }

    public Date getColdDate() {
        return mColdDate;
    }

    public Bitmap getHotThumb() {
        return mHotThumb;
    }

    public Bitmap getColdThumb() {
        return mColdThumb;
    }

    public long getHotReportId() {
        return mHotReportId;
    }

    public long getColdReportId() {
        return mColdReportId;
    }
}
