/*
 * Shows recordings in a pull-to-refresh list fed by a loader, and lets the user select several of
 * them to share, delete, comment, lock or unlock. onCreate reads filter and keyword from the
 * arguments and starts loader 0, whose callbacks build a RecordingListLoader from those fields and
 * pour its result into the adapter created in onViewCreated. Pulling down, a received
 * App.refreshAction broadcast, or most finished batch actions call reload, which restarts loader 0
 * so onCreateLoader runs again. The broadcast receiver is registered in onResume and unregistered
 * in onDestroyView. Batch actions run through MultiChoiceCallback, which reads checked positions
 * straight from the list view.
 */
package com.welretix.digitalrecorder.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Recording;
import unnamed.RecordingAdapter;
import unnamed.RecordingListLoader;
import unnamed.RecordingDatabase;
import unnamed.RecordingInfo;

public class SwipeRefreshListFragmentFragment extends SwipeRefreshListFragment {
  private static final String TAG = SwipeRefreshListFragmentFragment.class.getSimpleName();
  /**
   * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
   * strings.
   */
  private static String ARG_FILTER = "filter";
  private static String ARG_KEYWORD = "keyword";
  /**
   * Stays 0, and keyword stays null, when the fragment has no arguments; both are handed to
   * RecordingListLoader on every (re)load.
   */
  int filter = 0;
  public String keyword;
  /**
   * onLoadFinished writes into this adapter, so it has to exist before loader results are
   * delivered.
   */
  RecordingAdapter adapter;
  LoaderManager.LoaderCallbacks<List<Recording>> loaderCallbacks;
  /**
   * Reacts only to App.refreshAction: hides the list first, and onLoadFinished shows it again once
   * the reload delivers data.
   */
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override public final void onReceive(Context context, Intent intent) {
      String str = intent.getAction();
      if (str != null && str.equals(App.refreshAction)) {
        setListShown(false);
        reload();
      }
    }
  };

  /**
   * Filter and keyword go into the arguments bundle so a fragment recreated by the system reads
   * the same values in onCreate.
   */
  public static SwipeRefreshListFragmentFragment newInstance(int filter, String keyword) {
    SwipeRefreshListFragmentFragment fragment = new SwipeRefreshListFragmentFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_FILTER, filter);
    args.putString(ARG_KEYWORD, keyword);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      filter = getArguments().getInt(ARG_FILTER);
      keyword = getArguments().getString(ARG_KEYWORD);
    }

    setHasOptionsMenu(true);

    // Kept in a field so reload can hand the same callbacks to restartLoader.
    this.loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Recording>>() {
      @Override public Loader<List<Recording>> onCreateLoader(int i, Bundle args) {
        // The loader captures filter and keyword as they are when it is created, so changing them
        // takes effect only after reload.
        RecordingListLoader listLoader =
            new RecordingListLoader(getActivity(), filter, keyword);
        return listLoader;
      }

      @Override public void onLoadFinished(Loader<List<Recording>> loader, List<Recording> data) {
        adapter.replaceItems(data);
        // Animate only when the fragment is resumed; during startup the list simply appears.
        if (isResumed()) {
          setListShown(true);
        } else {
          setListShownNoAnimation(true);
        }
        // Stops the pull-to-refresh spinner whichever path started the load.
        swipeRefreshLayout.setRefreshing(false);
      }

      @Override public void onLoaderReset(Loader<List<Recording>> loader) {
        // The reset loader's data is no longer valid, so null is passed to the adapter in its
        // place.
        adapter.replaceItems(null);
      }
    };

    // Id 0 is the same id reload restarts; initLoader reconnects to an existing loader instead of
    // creating a second one.
    getLoaderManager().initLoader(0, null, this.loaderCallbacks);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    //loads an empty message
    setEmptyText(getString(R.string.no_records_found));
    //list is set to invisible until loader thread does its work (affected by animation hint)
    setListShown(false);

    int height = getListView().getHeight();

    getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));

    swipeRefreshLayout.setColorScheme(R.color.myPrimaryColor, R.color.myPrimaryDarkColor,
        R.color.myAccentColor, R.color.myPrimaryColor);
    // Modal multi-choice: a long press starts an action mode whose menu and actions come from
    // MultiChoiceCallback.
    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    getListView().setMultiChoiceModeListener(new MultiChoiceCallback());
    registerForContextMenu(getListView());
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    adapter = new RecordingAdapter(getActivity());
    setListAdapter(adapter);

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener
        () {
      @Override public void onRefresh() {
        reload();
      }
    };

    swipeRefreshLayout.setOnRefreshListener(refreshListener);
  }

  @Override public void onResume() {
    super.onResume();

    IntentFilter refreshFilter = new IntentFilter();
    refreshFilter.addAction(App.refreshAction);
    // Registered on the activity context each time the fragment resumes.
    getActivity().registerReceiver(this.refreshReceiver, refreshFilter);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();

    // unregisterReceiver throws if the receiver is not currently registered, so the error is
    // printed rather than crashing the fragment.
    try {
      getActivity().unregisterReceiver(this.refreshReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onListItemClick(ListView list, View view, int position, long id) {
    // A tap plays the recording at that position; selection is handled separately through the
    // action mode.
    App.playRecording(this.adapter.getItem(position));
  }

  public final void reload() {
    // Restarting loader 0 discards the old load and calls onCreateLoader again with the current
    // fields.
    getLoaderManager().restartLoader(0, null, this.loaderCallbacks);
  }

  public final class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {
    @Override public final void onItemCheckedStateChanged(ActionMode mode, int position, long id,
        boolean checked) {
      // The title follows the checked count, e.g. three checked items select the plural form with
      // 3 filled in.
      int checkedCount = getListView().getCheckedItemCount();
      mode.setTitle(getResources().getQuantityString(R.plurals.items, checkedCount, checkedCount));
    }

    @Override public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return true;
    }

    @Override public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = new MenuInflater(getActivity());
      inflater.inflate(R.menu.action, menu);
      return true;
    }

    @Override public final boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
      final int itemId = item.getItemId();
      if (itemId == R.id.share) {
        // Each checked item adds a file URI built from its path and its label to the text, e.g.
        // labels A and B give "A\n\nB\n\n".
        ArrayList<Uri> uris = new ArrayList<>();
        String s1 = "";
        for (int i = 0; i < getListView().getCount(); i++) {
          if (getListView().isItemChecked(i)) {
            uris.add(
                Uri.parse("file://" + ((Recording) getListView().getItemAtPosition(i)).path));
            s1 = s1 + ((Recording) getListView().getItemAtPosition(i)).label + "\n\n";
          }
        }
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, s1);
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
        shareIntent.setType("audio/*");
        startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share)));
      }
      if (itemId == R.id.delete) {


        // File names are collected now because the action mode is finished right after the dialog
        // opens, and finishing it clears the checked items.
        final ArrayList<String> filenames = new ArrayList<>();
        for (int i = 0; i < getListView().getCount(); i++) {
          if (getListView().isItemChecked(i)) {
            filenames.add(((Recording) adapter.getItem(i)).fileName);
          }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_delete_white_24dp);
        builder.setTitle(R.string.delete);
        builder.setMessage(getResources().
            getQuantityString(R.plurals.delete_files_in_folder,
                getListView().getCheckedItemCount(),
                getListView().getCheckedItemCount()));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The results are ORed, so the toast appears only when no deletion returned true, e.g.
            // three failures show it while one success out of three does not.
            boolean b = false;
            for (String name : filenames) {
              b |= App.deleteRecord(name);
            }
            if (!b) {
              Toast.makeText(getActivity(), R.string.locked, Toast.LENGTH_LONG).show();
            }
            // Reloads whether or not any deletion succeeded.
            reload();
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        builder.create();
        builder.show();
        actionMode.finish();
        actionMode.finish();
      }
      // Checks every row whose recording has a file name; rows without one are left as they are.
      if (itemId == R.id.select) {
        for (int i = 0; i < getListView().getCount(); i++) {
          if (((Recording) getListView().getItemAtPosition(i)).fileName != null) {
            getListView().setItemChecked(i, true);
          }
        }
      }
      if (itemId == R.id.comment) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.comment);

        // Set an EditText view to get user input
        alert.setIcon(R.drawable.ic_comment_black_24dp);
        final AppCompatEditText editText, input;
        input = editText = new AppCompatEditText(getActivity());
        String text = "";
        // The dialog is pre-filled with the comment of the first checked item only, though the
        // result is applied to all checked items.
        for (int i = 0; i < getListView().getCount(); i++) {
          if (getListView().isItemChecked(i)) {
            text = ((Recording) adapter.getItem(i)).info.comment;
            break;
          }
        }
        editText.setText(text);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            Editable result = editText.getText();
            // Runs when OK is tapped; setComment then reads the checked items that are still
            // selected at that moment.
            MultiChoiceCallback.this.setComment(result.toString(), actionMode);
          }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });

        alert.show();
      }

      if (itemId == R.id.action_lock) {
        {

          // Lock: each checked record is looked up in the database by file name, marked locked,
          // renamed through App.updateLockToken and saved; then the database is closed, the mode
          // ends and the list reloads.
          RecordingDatabase db = new RecordingDatabase(getActivity());
          for (int i = 0; i < getListView().getCount(); i++) {
            if (getListView().isItemChecked(i) &&
                ((Recording) adapter.getItem(i)).info.fileName != "") {
              RecordingInfo info = db.findByFilename
                  (
                      ((Recording) adapter.getItem(i))
                          .info.fileName);
              if (info.fileName != "") {
                info.locked = true;
                info.fileName = App.updateLockToken(info.fileName, true);
                db.updateRecord(info);
              }
            }
          }
          db.close();
          actionMode.finish();
          reload();
        }
      }

      if (itemId == R.id.action_unlock) {
        {

          // Unlock mirrors the lock branch, with false passed to App.updateLockToken.
          RecordingDatabase db = new RecordingDatabase(getActivity());
          for (int i = 0; i < getListView().getCount(); i++) {
            if (getListView().isItemChecked(i) &&
                ((Recording) adapter.getItem(i)).info.fileName != "") {
              RecordingInfo info = db.findByFilename
                  (
                      ((Recording) adapter.getItem(i)).info
                          .fileName);
              if (info.fileName != "") {
                info.locked = false;
                info.fileName = App.updateLockToken(info.fileName, false);
                db.updateRecord(info);
              }
            }
          }
          db.close();
          actionMode.finish();
          reload();
        }
      }

      // Returning true marks the click as handled for every item id.
      return true;
    }

    /**
     * Writes the comment into each checked record that has a non-empty file name and is found in
     * the database, and renames it through App.updateOwnerToken. Finishing the mode and sending
     * the refresh broadcast then lead the receiver to reload the list.
     */
    public final void setComment(String comment, ActionMode mode) {
      RecordingDatabase db = new RecordingDatabase(getActivity());
      for (int i = 0; i < getListView().getCount(); i++) {
        if (getListView().isItemChecked(i) &&
            !(((Recording) adapter.getItem(i)).info.fileName
                .equals(""))) {
          RecordingInfo info = db.findByFilename(((Recording) adapter.getItem(i)).info.fileName);
          if (info != null) {
            info.comment = comment;
            info.fileName = com.welretix.digitalrecorder.App.updateOwnerToken(info.fileName, comment);
            db.updateRecord(info);
          }
        }
      }
      db.close();
      mode.finish();
      com.welretix.digitalrecorder.App.broadcastRefresh();
    }

    /**
     * Nothing to release when the mode ends.
     */
    @Override public final void onDestroyActionMode(ActionMode actionMode) {
    }
  }
}
