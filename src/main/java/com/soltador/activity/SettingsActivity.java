/*
 * Hosts the settings screen. It restores an existing SettingsFragment after recreation and creates
 * and adds one only on first launch, so exactly one instance sits in the container.
 */
package com.soltador.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.soltador.common.activity.AbstractSettingsActivity;
import com.soltador.common.fragment.ISettingsFragment;
import com.soltador.softfoot.R;
import com.soltador.softfoot.fragment.SettingsFragment;

public class SettingsActivity extends AbstractSettingsActivity implements
        ISettingsFragment.SettingsFragmentListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks the fragment up by tag first, since the fragment manager restores it on recreation
        // and adding another would duplicate it.
        setSettingsFragment((SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG));
        if (getSettingsFragment() == null) {
            setSettingsFragment(SettingsFragment.newInstance());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, (Fragment) getSettingsFragment(), SettingsFragment.TAG)
                    .commit();
        }
    }
}
