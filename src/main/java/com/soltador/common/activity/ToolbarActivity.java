/*
 * Base activity that makes the layout's Toolbar the support action bar and fills its custom child
 * views: title, subtitle, back text, and the left and right action labels. setupToolbar must run
 * first, because it stores the Toolbar that every setter reads. Until then each setter only logs a
 * warning and changes nothing. Taps on the back label and on the navigation icon both go to
 * onBackPressed. getAnalytics reaches the application-wide analytics helper when the application
 * provides one.
 */
package com.soltador.common.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.soltador.common.R;
import com.soltador.common.analytics.AnalyticsHelper;
import com.soltador.common.application.AnalyticsEnabledApplication;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class ToolbarActivity extends PermissionsHandlingActivity {
    private static final String TAG = ToolbarActivity.class.getSimpleName();
    /**
     * Set only by setupToolbar and null before it; every setter checks it.
     */
    private Toolbar mToolbar;

    protected void setupToolbar(boolean displayHomeAsUp) {
        // The current content view must contain a view with id toolbar, otherwise the next line
        // fails on null.
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setMinimumHeight((int) getResources().getDimension(R.dimen.toolbar_height));
        setSupportActionBar(mToolbar);
        // Read back after setSupportActionBar, so it wraps mToolbar.
        ActionBar ab = getSupportActionBar();
        ab.show();

        // The built-in title stays hidden; text is shown through the toolbar's own title child
        // view, set by setToolbarTitle.
        ab.setDisplayShowTitleEnabled(false);
        ab.setElevation(10);
        ab.setDisplayHomeAsUpEnabled(displayHomeAsUp);

        // With the up arrow shown, the back label reads the MainMenuKey string; without it the
        // label is emptied but still gets the onBackPressed listener from setBackText.
        if(displayHomeAsUp) {
            setBackText(getResources().getString(R.string.MainMenuKey));
        } else {
            setBackText("");
        }
        // Matches the back label's default behaviour, so the arrow and the label both call
        // onBackPressed.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * getString throws for an unknown resource id, so a null title cannot reach the String
     * overload this way.
     */
    public void setToolbarTitle(int titleResId) {
        setToolbarTitle(getString(titleResId));
    }

    public void setToolbarTitle(String title) {
        if(mToolbar != null) {
            // A null title hides the view, while any other text, even an empty string, shows it
            // with the FontLoader typeface.
            if( title == null ) {
                mToolbar.findViewById(R.id.title).setVisibility(View.GONE);
            } else {
                ((TextView)mToolbar.findViewById(R.id.title)).setText(title);
                ((TextView)mToolbar.findViewById(R.id.title)).setTypeface(FontLoader.getTypeface(this, 1));
                mToolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setToolbarTitle()");
        }
    }

    public void setToolbarSubTitle(int subTitleResId) {
        setToolbarSubTitle(getString(subTitleResId));
    }

    public void setToolbarSubTitle(String subTitle) {
        if(mToolbar != null) {
            // Same rule as the title: null hides the subtitle, and any other text shows it.
            if( subTitle == null ) {
                mToolbar.findViewById(R.id.sub_title).setVisibility(View.GONE);
            } else {
                ((TextView)mToolbar.findViewById(R.id.sub_title)).setText(subTitle);
                ((TextView)mToolbar.findViewById(R.id.sub_title)).setTypeface(FontLoader.getTypeface(this, 1));
                mToolbar.findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setToolbarSubTitle()");
        }
    }

    public void setBackText(int textResId) {
        setBackText(getString(textResId));
    }

    /**
     * Default back behaviour: tapping the label calls onBackPressed.
     */
    public void setBackText(String text) {
        setBackText(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Unlike the title setters, null text goes straight to setText and the label is never hidden.
     */
    public void setBackText(String text, View.OnClickListener onClickListener) {
        if(mToolbar != null) {
            ((TextView)mToolbar.findViewById(R.id.back_text)).setText(text);
            ((TextView)mToolbar.findViewById(R.id.back_text)).setTypeface(FontLoader.getTypeface(this, 2));
            mToolbar.findViewById(R.id.back_text).setOnClickListener(onClickListener);
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setBackText()");
        }
    }

    public void setRightAction(String text, View.OnClickListener onClickListener) {
        if(mToolbar != null) {
            if( text == null ) {
                mToolbar.findViewById(R.id.right_action).setVisibility(View.GONE);
            } else {
                ((TextView)mToolbar.findViewById(R.id.right_action)).setText(text);
                ((TextView)mToolbar.findViewById(R.id.right_action)).setTypeface(FontLoader.getTypeface(this, 2));
                // A null listener leaves whatever listener the view already had instead of
                // clearing it.
                if(onClickListener != null) {
                    mToolbar.findViewById(R.id.right_action).setOnClickListener(onClickListener);
                }
                mToolbar.findViewById(R.id.right_action).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setRightAction()");
        }
    }

    public void setLeftAction(String text, View.OnClickListener onClickListener) {
        if (mToolbar != null) {
            // Same rules as setRightAction: null text hides the label, and a null listener keeps
            // the old one.
            if( text == null ) {
                mToolbar.findViewById(R.id.left_action).setVisibility(View.GONE);
            } else {
                ((TextView)mToolbar.findViewById(R.id.left_action)).setText(text);
                ((TextView)mToolbar.findViewById(R.id.left_action)).setTypeface(FontLoader.getTypeface(this, 2));
                if(onClickListener != null) {
                    mToolbar.findViewById(R.id.left_action).setOnClickListener(onClickListener);
                }
                mToolbar.findViewById(R.id.left_action).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setRightAction()");
        }
    }

    protected AnalyticsHelper getAnalytics() {
        // Throws rather than returning null when the application is not an
        // AnalyticsEnabledApplication, so callers need no null check.
        if(!(getApplication() instanceof AnalyticsEnabledApplication)) {
            throw new RuntimeException("This is not an analytics enabled application!");
        }

        return ((AnalyticsEnabledApplication)getApplication()).getAnalyticsHelper();
    }
}
