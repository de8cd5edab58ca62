/*
 * Shows a help page bundled in the app assets in a WebView, under a toolbar whose back text and
 * title come from string resource ids. startActivity packs the title and subtitle ids into the
 * intent and launches with a shared-element scene transition from the given view. onCreate reads
 * the ids back, from saved state after recreation or from the intent otherwise, then sets up the
 * toolbar and loads index.html from the language folder chosen by getLocaleDirectory.
 * onSaveInstanceState writes the same two ids so they survive recreation.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class IfuActivity extends ToolbarActivity {
    private static final String TAG = "IfuActivity";
    private static final String TITLE_EXTRA = "title";
    private static final String SUBTITLE_EXTRA = "subtitle";

    private int mTitle;
    private int mSubtitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // because the window rejects feature requests once content exists, so these come first to
        // enable the scene transition used by startActivity.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ifu);
        setFields(savedInstanceState);

        setupToolbar(true);
        // The back text shows the title string, and tapping it behaves like the system back
        // button.
        setBackText(getString(mTitle), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });

        setToolbarTitle(mSubtitle);
        setToolbarSubTitle(null);

        final WebView webView = findViewById(R.id.webview);
        final String url = "file:///android_asset/"+ getLocaleDirectory() +"/ifu/index.html";
        webView.loadUrl(url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TITLE_EXTRA, mTitle);
        outState.putInt(SUBTITLE_EXTRA, mSubtitle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saved state takes precedence over the intent so a recreated activity keeps its ids; a
     * missing extra yields 0, and because onCreate calls getString on mTitle, callers must supply
     * a real string resource id.
     */
    private void setFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getInt(TITLE_EXTRA);
            mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
        } else {
            Intent intent = getIntent();
            mTitle = intent.getIntExtra(TITLE_EXTRA, 0);
            mSubtitle = intent.getIntExtra(SUBTITLE_EXTRA, 0);
        }
    }

    private String getLocaleDirectory() {
        String language = Locale.getDefault().getLanguage();
        List assetList = new ArrayList<String>();

        Log.d(TAG, "language is set to " + language);
        try {
            assetList = Arrays.asList(getResources().getAssets().list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Resources:");
        for (Object l : assetList) {
            Log.d(TAG, "   "+l);
        }

        if (assetList.contains(language)) {
            Log.d(TAG, "Found resources for "+language);
            return language;
        } else {
            Log.d(TAG, "Did not found resources, using default");
            return "en";
        }
    }

    public static void startActivity(AppCompatActivity activity, int title, int subTitle, View view, int trackerId) {
        final Intent intent = new Intent(activity, IfuActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(SUBTITLE_EXTRA, subTitle);
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "transition_ifu");
        activity.startActivity(intent, options.toBundle());
    }
}
