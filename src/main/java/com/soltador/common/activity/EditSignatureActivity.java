package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.EditSignatureFragment;

/**
 * Hosts the signature pad (EditSignatureFragment). The signature comes back to the caller as PNG
 * bytes in the result extra "sig"; getBitmap decodes it.
 */
public class EditSignatureActivity extends PermissionsHandlingActivity {

    /**
     * Read back in onCreate; when it is missing there, the fragment gets -1 as the report id.
     */
    private static final String EXTRA_REPORT_ID = "EXTRA_REPORT_ID";

    private static final String EXTRA_SIGNATURE = "sig";

    /**
     * Starts the signature pad for a result.
     *
     * @param activity    the caller, which receives the result
     * @param sharedView  a view to animate into the pad, or null for a plain start
     * @param requestCode the request code of the result
     * @param reportId    the report being signed
     */
    public static void startActivityForResult(Activity activity, View sharedView, int requestCode, long reportId) {
        Intent intent = new Intent(activity, EditSignatureActivity.class);
        intent.putExtra(EXTRA_REPORT_ID, reportId);

        if (sharedView != null) {
            // The name "signature" must match the transition name of a view in the pad's layout,
            // or no shared-element animation is played.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity, sharedView, "signature");
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        } else {
            // Without a shared view the pad opens with the default window animation.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * @return the signature carried by a result intent, or null when there is none
     */
    public static Bitmap getBitmap(Intent data) {
        if (data == null) {
            return null;
        }
        byte[] bytes = data.getByteArrayExtra(EXTRA_SIGNATURE);
        if (bytes == null) {
            return null;
        }
        // Bytes that are not a decodable image also give null here.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);

        // After a re-creation the fragment manager has already restored the pad; adding it again
        // would stack a second one.
        if (getSupportFragmentManager().findFragmentByTag(EditSignatureFragment.TAG) == null) {
            // -1 stands for "no report id given".
            long reportId = getIntent().getLongExtra(EXTRA_REPORT_ID, -1);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, EditSignatureFragment.newInstance(reportId), EditSignatureFragment.TAG)
                    .commit();
        }
    }
}
