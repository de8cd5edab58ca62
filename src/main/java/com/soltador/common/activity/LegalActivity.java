/*
 * Shows one of three legal HTML documents from the app assets in a WebView: terms and conditions,
 * privacy policy or ownership, switched by a segmented radio group. startActivity passes the
 * title, subtitle and tracker ids, using a scene transition only when a view is given. The open
 * document is tracked in mScreen, which loadScreen updates on each load. onSaveInstanceState saves
 * it with the ids, and setFields restores it, so recreation reopens the same document. A null or
 * unknown screen name falls back to terms and conditions.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

import info.hoang8f.android.segmented.SegmentedGroup;

public class LegalActivity extends ToolbarActivity {
    private static final String TITLE_EXTRA = "title";
    private static final String SUBTITLE_EXTRA = "subtitle";
    private static final String TRACKER_EXTRA = "tracker";
    private static final String SCREEN_EXTRA = "screen";

    private static final String SCREEN_NAME_TNC = "Terms and Conditions";
    private static final String SCREEN_NAME_PRIVACY = "Privacy Policy";
    private static final String SCREEN_NAME_OWNERSHIP = "Ownership";

    private int mTitle;
    /**
     * 0 stands for no subtitle; onCreate sets the toolbar subtitle only when this is nonzero.
     */
    private int mSubtitle = 0;
    private int mTrackerResource;
    private WebView mWebView;
    private String mScreen = SCREEN_NAME_TNC;

    public static void startActivity(AppCompatActivity activity, int title, int subTitle, View view, int trackerId) {
        final Intent intent = new Intent(activity, LegalActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(SUBTITLE_EXTRA, subTitle);
        intent.putExtra(TRACKER_EXTRA, trackerId);
        // With no view to animate from, the plain launch skips the transition_legal shared-element
        // animation.
        if (view != null) {
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "transition_legal");
            activity.startActivity(intent, options.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, since the window rejects feature
        // requests after content is set.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal);
        setFields(savedInstanceState);

        setupToolbar(true);
        setBackText(getString(mTitle), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });
        setToolbarTitle(null);
        if (mSubtitle != 0) {
            setToolbarSubTitle(mSubtitle);
        }

        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented_group);
        segmented.setTintColor(getResources().getColor(R.color.skf_blue));
        ((RadioButton)findViewById(R.id.terms_and_conditions)).setChecked(true);

        mWebView = (WebView)findViewById(R.id.webview);
        // mScreen has already been restored by setFields, so this reloads the document that was
        // open before recreation.
        loadScreen(mScreen);
        setupSegmentedGroup();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TITLE_EXTRA, mTitle);
        outState.putInt(SUBTITLE_EXTRA, mSubtitle);
        outState.putInt(TRACKER_EXTRA, mTrackerResource);
        outState.putString(SCREEN_EXTRA, mScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saved state takes precedence over the intent so recreation keeps the ids and the open
     * document.
     */
    private void setFields(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getInt(TITLE_EXTRA);
            mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
            mTrackerResource = savedInstanceState.getInt(TRACKER_EXTRA);
            mScreen = savedInstanceState.getString(SCREEN_EXTRA);
        } else {
            final Intent intent = getIntent();
            mTitle = intent.getIntExtra(TITLE_EXTRA, 0);
            mSubtitle = intent.getIntExtra(SUBTITLE_EXTRA, 0);
            mTrackerResource = intent.getIntExtra(TRACKER_EXTRA, 0);
            mScreen = intent.getStringExtra(SCREEN_EXTRA);
        }

        // getStringExtra returns null when the extra is absent, and startActivity never adds one,
        // so a fresh launch ends up here and opens terms and conditions.
        if (mScreen == null) {
            mScreen = SCREEN_NAME_TNC;
        }
    }

    /**
     * Handles a tap on one of the segment buttons; a tap that leaves the button unchecked returns
     * early, and an id other than the three loads nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        if (!checked) {
            return;
        }

        // Check which radio button was clicked
        int id = view.getId();
        if (id == R.id.terms_and_conditions) {
            loadScreen(SCREEN_NAME_TNC);
        } else if (id == R.id.privacy_policy) {
            loadScreen(SCREEN_NAME_PRIVACY);
        } else if (id == R.id.ownership) {
            loadScreen(SCREEN_NAME_OWNERSHIP);
        }
    }

    private void loadScreen(final String screen) {
        if (SCREEN_NAME_OWNERSHIP.equals(screen)) {
            mWebView.loadUrl("file:///android_asset/"+ getLocaleDirectory() +"/legal/LegalOwnership.html");
            mScreen = SCREEN_NAME_OWNERSHIP;
        } else if (SCREEN_NAME_PRIVACY.equals(screen)) {
            mWebView.loadUrl("file:///android_asset/"+ getLocaleDirectory() +"/legal/LegalPrivacyPolicy.html");
            mScreen = SCREEN_NAME_PRIVACY;
        } else {
            mWebView.loadUrl("file:///android_asset/"+ getLocaleDirectory() +"/legal/LegalTermsConditions.html");
            mScreen = SCREEN_NAME_TNC;
        }
    }

    /**
     * Gives all three segment buttons the bold typeface returned by FontLoader.
     */
    private void setupSegmentedGroup() {
        final RadioButton termsButton = (RadioButton) findViewById(R.id.terms_and_conditions);
        termsButton.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        final RadioButton privacyButton = (RadioButton) findViewById(R.id.privacy_policy);
        privacyButton.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        final RadioButton ownershipButton = (RadioButton) findViewById(R.id.ownership);
        ownershipButton.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
    }

    /**
     * Returns "en" without consulting the locale, so every legal page is read from the en asset
     * folder.
     */
    private String getLocaleDirectory() {
        return "en";
    }
}
