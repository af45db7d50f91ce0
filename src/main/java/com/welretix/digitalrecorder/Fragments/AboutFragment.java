/*
 * Shows the app's version and its edition, PRO when App.isPremium() is true and FREE otherwise.
 */
package com.welretix.digitalrecorder.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.about_version)).setText(App.getVersion());
        ((TextView) view.findViewById(R.id.about_edition)).setText(App.isPremium() ? "PRO" : "FREE");
        return view;
    }
}
