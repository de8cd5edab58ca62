package com.soltador.instructions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.utilities.FontLoader;
import com.soltador.utilities.R;

/**
 * Plays a short instructional video from the raw resources.
 */
public class VideoActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
    /**
     * Playback position saved in onPause and restored in onResume; it stays 0 until a pause
     * happens while playing.
     */
    int stopPosition;
    /**
     * The title for the activity.
     */
    private final static String TITLE_EXTRA = "title";
    /**
     * The subtitle for the activity
     */
    private final static String SUBTITLE_EXTRA = "subtitle";
    /**
     * The name of the video that is to be played by the video activity.
     */
    private final static String VIDEO_EXTRA = "video";
    /**
     * The tracker resource id.
     */
    private final static String TRACKER_EXTRA = "tracker";
    /**
     * Tag for logging.
     */
    private final static String TAG = VideoActivity.class.getSimpleName();

    /**
     * The title holder.
     */
    private int mTitle;
    /**
     * The subtitle holder.
     */
    private int mSubtitle;
    /**
     * The name of the video file holder.
     */
    private String mVideo;
    /**
     * The tracker resource id holder.
     */
    private int mTrackerResource;
    /**
     * The current position that the video is playing at.
     */
    private int mCurrentPosition = 0;
    /**
     * Whether or not the video is playing.
     */
    private boolean mPlaying = false;
    /**
     * Whether or not the video was paused or has finished.
     */
    private boolean mPaused;
    /**
     * The position the video was stopped at.
     */
    private int mStopPosition;

    /**
     * The video view to play the video.
     */
    private VideoView mVideoView;
    /**
     * The play video control images.
     */
    private ImageView mPlayButton;
    /**
     * The toolbar holding activity toolbar
     */
    private Toolbar mToolbar;
    /**
     * The media player of the prepared video.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The parent frame holding the video.
     */
    private FrameLayout mFrame;


    /**
     * Starts the video player.
     *
     * @param activity   - activity that is animating to the video activity.
     * @param titleResId - the title resource to use for the activity.
     * @param subtitleResId - the subtitle resource to use for the activity.
     * @param video      - the video to play in the activity.
     * @param view       - the view that is playing the animation on.
     * @param resourceId - the tracker resource id.
     */
    public static void startActivity(Activity activity, int titleResId, int subtitleResId, String video, View view, int resourceId) {
        // The extra keys are also used as the saved-state keys, so setFields can read either
        // source with the same names.
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra(TITLE_EXTRA, titleResId);
        intent.putExtra(SUBTITLE_EXTRA, subtitleResId);
        intent.putExtra(VIDEO_EXTRA, video);
        intent.putExtra(TRACKER_EXTRA, resourceId);

        // The shared element name must match the transitionName of the target view for the scene
        // transition to pair the two views.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                view, "transition_video");
        activity.startActivity(intent, options.toBundle());
    }


    @Override
    public void onCreate(Bundle savedState) {
        // Window features must be requested before super.onCreate and setContentView; requesting
        // them later throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedState);
        setContentView(R.layout.activity_video);

        // Fields must be set before setActionBar and startVideo, which read mTitle, mSubtitle and
        // mVideo.
        setFields(savedState);
        final MediaController mediaController = new MediaController(this);
        mediaController.show();

        this.mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mFrame = (FrameLayout) findViewById(R.id.frame);
        mVideoView = (VideoView) findViewById(R.id.video);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
            }
        });
        mediaController.setMediaPlayer(mVideoView);
        mediaController.setAnchorView(mVideoView);
        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mFrame.setOnClickListener(this);
        setActionBar(mTitle, mSubtitle);
        setFrame();
        startVideo();
        // A stored position resumes there; otherwise seeking to 1 ms shows the first frame instead
        // of a blank surface.
        if(mCurrentPosition > 0) {
            mVideoView.seekTo(mCurrentPosition);
        } else {
            // Skipping to 1 shows the first frame of the video.
            mVideoView.seekTo(1);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the landscapeOnly resource is true, the activity is held in sensor landscape
        // whatever the new configuration.
        if (this.getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Landscape swaps the flags to go fullscreen and hides the toolbar; portrait restores both
        // and clears the frame background.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Hide the status bar
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mToolbar.setVisibility(View.GONE);
        } else {
            // Show the status bar
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mToolbar.setVisibility(View.VISIBLE);
            mFrame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is captured only while playing, so a paused or finished video keeps the
        // previously stored position.
        if (mVideoView.isPlaying()) {
            stopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mPlaying = false;
            mPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate too, so playback starts on every resume, not only after a pause.
        mVideoView.seekTo(stopPosition);
        mVideoView.start();
        mPlaying = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the launch parameters are saved; the playback position is not part of the saved
        // state.
        outState.putInt(TITLE_EXTRA, mTitle);
        outState.putInt(SUBTITLE_EXTRA, mSubtitle);
        outState.putString(VIDEO_EXTRA, mVideo);
        outState.putInt(TRACKER_EXTRA, mTrackerResource);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Taps are handled only on the video frame, and are ignored while the video is already
        // playing.
        if (v == mFrame) {
            if(mPlaying) {
                return;
            }
            mPlayButton.setVisibility(View.GONE);
            startVideo();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Showing the play button again lets a frame tap restart the video from the beginning
        // through startVideo.
        mPlayButton.setVisibility(View.VISIBLE);
        mPlaying = false;
        mPaused = true;
    }


    /**
     * Sets the fields for the activity.
     */
    private void setFields(Bundle savedState) {
        // Saved state takes precedence over the launching intent. Missing int extras fall back to
        // 0.
        if (null != savedState) {
            mTitle = savedState.getInt(TITLE_EXTRA);
            mSubtitle = savedState.getInt(SUBTITLE_EXTRA);
            mVideo = savedState.getString(VIDEO_EXTRA);
            mTrackerResource = savedState.getInt(TRACKER_EXTRA);
        } else {
            Intent intent = getIntent();
            mTitle = intent.getIntExtra(TITLE_EXTRA, 0);
            mSubtitle = intent.getIntExtra(SUBTITLE_EXTRA, 0);
            mVideo = intent.getStringExtra(VIDEO_EXTRA);
            mTrackerResource = intent.getIntExtra(TRACKER_EXTRA, 0);
        }
    }

    /**
     * Set the frame depending on the mode.
     */
    private void setFrame() {
        // Portrait keeps the frame transparent; landscape keeps the layout's own background.
        if (false == isInLandscapeMode()) {
            mFrame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Sets up the action bar.
     *
     * @param titleResId - the title resource for the action bar.
     * @param subTitle   - the subtitle resource for the action bar.
     */
    private void setActionBar(int titleResId, int subTitle) {
        setSupportActionBar(mToolbar);
        // setSupportActionBar must come first, or getSupportActionBar returns no bar to configure.
        getSupportActionBar().setElevation(10f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(titleResId);
        setToolbarSubTitle(subTitle);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // In landscape the toolbar starts hidden, matching onConfigurationChanged.
        if (this.isInLandscapeMode()) {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Gets a value indicating whether the device is in landscape mode.
     *
     * @return a boolean value indicating true if the device is in landscape and false otherwise.
     */
    private boolean isInLandscapeMode() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Orientation is judged from pixel size, so a square display counts as portrait.
        return dm.widthPixels > dm.heightPixels;
    }

    /**
     * Sets the title for the toolbar.
     *
     * @param titleResId - title resource for the toolbar.
     */
    private void setToolbarTitle(int titleResId) {
        this.mToolbar.setTitle(titleResId);
        // The text view is looked up by its displayed text, so the title must be set before the
        // lookup.
        TextView textView = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(), this.mToolbar);
        if (null != textView) {
            // Font index 0 is used for the title and 1 for the subtitle.
            Typeface typeface = FontLoader.getTypeface(this, 0);
            textView.setTypeface(typeface);
        }
    }

    /**
     * Set the sub title for the toolbar.
     *
     * @param subTitleResId - subtitle resource for the toolbar.
     */
    private void setToolbarSubTitle(int subTitleResId) {
        this.mToolbar.setSubtitle(subTitleResId);
        TextView textView = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), this.mToolbar);
        if (null != textView) {
            Typeface typeface = FontLoader.getTypeface(this, 1);
            textView.setTypeface(typeface);
        }
    }

    /**
     * Starts running the video.
     */
    private void startVideo() {
        // Set before the video starts so a tap during startup does not restart it.
        mPlaying = true;
        Uri video = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + mVideo);
        mVideoView.setVideoURI(video);
        mVideoView.requestFocus();
        // Puts the video surface above the window so it is not hidden behind the activity content.
        mVideoView.setZOrderOnTop(true);
        mVideoView.start();
    }
}
