/*
 * Wraps the view that ListFragment builds, with its list, empty text and progress, in a
 * pull-to-refresh layout and returns that layout as the fragment's view.
 */
package com.welretix.digitalrecorder.Fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ListFragment whose list (with its empty text and progress) sits in a SwipeRefreshLayout
 */
public class SwipeRefreshListFragment extends ListFragment {

    /**
     * Package-private and set in onCreateView; null until the view is created.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity()) {
            // the list, not its container, decides whether a pull refreshes
            @Override
            public boolean canChildScrollUp() {
                // canScrollVertically(-1) is true while the list can still scroll up, so a pull
                // refreshes only at the top.
                return getListView().canScrollVertically(-1);
            }
        };
        swipeRefreshLayout.addView(listFragmentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return swipeRefreshLayout;
    }
}
