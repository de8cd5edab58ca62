/*
 * Builds the help screen with a toolbar and, on a fresh start, adds the help grid and the legal
 * tile; it then answers each tile's callback. Some tiles open another screen, two send mail
 * through a chooser, and the rest log a warning and show a toast naming the item. Feedback goes
 * through a dialog fragment shown under its tag. Its send callback opens the mail chooser and then
 * dismisses that dialog, found again by the same tag.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.soltador.common.R;
import com.soltador.common.fragment.GiveFeedbackFragment;
import com.soltador.common.fragment.HelpGridFragment;
import com.soltador.common.fragment.LegalFragment;
import com.soltador.utilities.Log;

/**
 * Help screen: the help grid and the legal tile, opened from the home grid's help tile. Items
 * whose target (a web address) is not part of this build say so in a toast.
 */
public class HelpActivity extends ToolbarActivity implements HelpGridFragment.IHelpGridFragmentListener,
        GiveFeedbackFragment.GiveFeedbackFragmentListener {

    private static final String TAG = HelpActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupToolbar(true);
        setToolbarTitle(R.string.HelpKey);
        setToolbarSubTitle(null);

        // Only on a fresh start: after recreation the fragment manager restores both fragments
        // itself, and adding them again would stack duplicates in the containers.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.help_grid_container, new HelpGridFragment(), HelpGridFragment.TAG)
                    .add(R.id.legal_container, new LegalFragment(), LegalFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onIfuSelected(View view) {
        IfuActivity.startActivity(this, R.string.HelpKey, R.string.HelpInstructionsForUseKey, view, 0);
    }

    @Override
    public void onTKSA51ManualSelected(View view) {
        showNoAddress(R.string.DeviceNameTksa51Key);
    }

    @Override
    public void onTKSA71ManualSelected(View view) {
        showNoAddress(R.string.DeviceNameTksa71Key);
    }

    @Override
    public void onKnowledgeBaseSelected(View view) {
        showNoAddress(R.string.HelpSupportKey);
    }

    @Override
    public void onRequestSupportSelected(View view) {
        sendMail(getString(R.string.HelpRequestSupportKey), "");
    }

    @Override
    public void onLegalSelected(View view) {
        LegalActivity.startActivity(this, R.string.HelpKey, R.string.HelpLegalKey, view, 0);
    }

    @Override
    public void onAppsSelected(View view) {
        CommonAppsActivity.startActivity(this);
    }

    @Override
    public void onFindDistributorSelected(View view) {
        showNoAddress(R.string.HelpFindADistributorKey);
    }

    @Override
    public void onRegisterSelected(View view) {
        showNoAddress(R.string.HelpRegisterProductKey);
    }

    @Override
    public void onGiveFeedbackSelected(View view) {
        GiveFeedbackFragment.newInstance().show(getSupportFragmentManager(), GiveFeedbackFragment.TAG);
    }

    /**
     * Hands the feedback to the user's mail app (the address is chosen there) and closes the form.
     */
    @Override
    public void onSendFeedback(String feedback) {
        sendMail(getString(R.string.FeedbackFormKey), feedback);
        // The form is found by the tag it was shown with in onGiveFeedbackSelected; it is null if
        // the dialog is already gone, so the dismiss is skipped.
        DialogFragment form = (DialogFragment) getSupportFragmentManager().findFragmentByTag(GiveFeedbackFragment.TAG);
        if (form != null) {
            form.dismiss();
        }
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" URI offers only mail apps and leaves the recipient
     * empty. The subject is prefixed with the app name and a colon, and text may be empty, as for
     * a support request.
     */
    private void sendMail(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Logs which item has no target, then shows HelpNoAddressKey filled in with the item's title
     * as a long toast.
     */
    private void showNoAddress(int titleResId) {
        Log.w(TAG, "No address for " + getString(titleResId));
        Toast.makeText(this, getString(R.string.HelpNoAddressKey, getString(titleResId)), Toast.LENGTH_LONG).show();
    }
}
