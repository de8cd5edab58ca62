/*
 * Lists installed, launchable apps whose package shares this app's package prefix up to the last
 * dot, leaving out this app; a tap starts the chosen app. findApps fills the shown names and
 * mLaunchIntents together, so one list position indexes both. An empty-state label appears when
 * nothing was found, and the close button finishes the host activity.
 */
package com.soltador.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the other apps of this app family (packages sharing this app's parent package) that are
 * installed and can be launched; a tap opens the app.
 */
public class CommonAppsFragment extends FontHandlingFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = CommonAppsFragment.class.getSimpleName();

    /**
     * Runs parallel to the adapter's names: entry i launches row i. It is cleared and refilled on
     * each findApps call.
     */
    private final List<Intent> mLaunchIntents = new ArrayList<>();

    public static CommonAppsFragment getInstance() {
        return new CommonAppsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        setFont(view.findViewById(R.id.close_button), FontHelper.FontStyle.LIGHT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        List<String> names = findApps(getActivity());
        ListView list = (ListView) view.findViewById(R.id.apps_list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        // The empty label is visible only when no matching app was found; otherwise it is hidden.
        setFont(view.findViewById(R.id.apps_empty), FontHelper.FontStyle.MEDIUM).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the launch intents and returns the app names in the same order.
     */
    private List<String> findApps(Context context) {
        String ownPackage = context.getPackageName();
        // Keeps the prefix through the last dot, e.g. "a.b.c" gives "a.b.". A package without a
        // dot gives index -1 + 1 = 0, an empty prefix, which every package starts with.
        String family = ownPackage.substring(0, ownPackage.lastIndexOf('.') + 1);
        PackageManager pm = context.getPackageManager();
        List<String> names = new ArrayList<>();
        mLaunchIntents.clear();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (info.packageName.startsWith(family) && !info.packageName.equals(ownPackage)) {
                // Apps without a launch intent are skipped before either list grows, so names and
                // intents keep the same length and order.
                Intent launch = pm.getLaunchIntentForPackage(info.packageName);
                if (launch != null) {
                    names.add(String.valueOf(pm.getApplicationLabel(info)));
                    mLaunchIntents.add(launch);
                }
            }
        }
        Log.d(TAG, "found " + names.size() + " apps");
        return names;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes mLaunchIntents directly because both lists were filled in the
        // same order.
        startActivity(mLaunchIntents.get(position));
    }
}
