package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;
import com.soltador.common.fragment.EditTolerancesFragment;

/**
 * Dialog-like screen hosting {@link EditTolerancesFragment}. The chosen tolerance is returned with
 * RESULT_OK and the extras "index", "speed", "ang_err", "offset_err" and "coupling".
 */
public class EditTolerancesActivity extends AppCompatActivity implements EditTolerancesFragment.EditTolerancesFragmentListener {

    private static final String EXTRA_SPEED = "speed";
    private static final String EXTRA_COUPLING = "coupling";
    private static final String EXTRA_MEASUREMENT_ID = "measurement_id";

    /**
     * @param parent        the activity that receives the result.
     * @param sharedView    the view the screen opens from (not used for a transition).
     * @param speed         the rpm range of the current tolerance, e.g. "1000-2000"; null selects the
     *                      first level.
     * @param coupling      the coupling the custom values are kept for.
     * @param requestCode   the request code of the result.
     * @param measurementId the id handed back to the fragment's listener, or null.
     */
    public static void startActivityForResult(Activity parent, View sharedView, String speed, int coupling,
                                              int requestCode, Long measurementId) {
        Intent intent = new Intent(parent, EditTolerancesActivity.class);
        // A null speed is passed on as is; the fragment then starts at the first level.
        intent.putExtra(EXTRA_SPEED, speed);
        intent.putExtra(EXTRA_COUPLING, coupling);
        // Left out when null, so onCreate falls back to -1.
        if (measurementId != null) {
            intent.putExtra(EXTRA_MEASUREMENT_ID, measurementId.longValue());
        }
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);

        // Skipped after a re-creation, when the restored fragment is already present.
        if (getSupportFragmentManager().findFragmentByTag(EditTolerancesFragment.TAG) == null) {
            Intent intent = getIntent();
            EditTolerancesFragment fragment = EditTolerancesFragment.newInstance(intent.getStringExtra(EXTRA_SPEED),
                    intent.getIntExtra(EXTRA_COUPLING, 0), intent.getLongExtra(EXTRA_MEASUREMENT_ID, -1));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, EditTolerancesFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onTolerancesSelected(int level, String rpm, double angular, double offset, int coupling, long couplingId) {
        Intent data = new Intent();
        // These keys are the result contract; "speed" and "coupling" equal EXTRA_SPEED and
        // EXTRA_COUPLING.
        data.putExtra("index", level);
        data.putExtra("speed", rpm);
        data.putExtra("ang_err", angular);
        data.putExtra("offset_err", offset);
        data.putExtra("coupling", coupling);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onTolerancesCanceled() {
        // A canceled result carries no intent, so the caller gets null data.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
