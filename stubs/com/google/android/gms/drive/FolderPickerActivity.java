// Stand-in for Google Drive's folder picker activity: lists the stand-in Drive's folders (by path under
// its root) and answers with the picked one's DriveId in OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderPickerActivity extends ListActivity {

    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFolders(Drive.getRootDirectory(this), "");
        Collections.sort(paths);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    private void addFolders(File dir, String path) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
                paths.add(childPath);
                addFolders(child, childPath);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID,
                new DriveId(paths.get(position))));
        finish();
    }
}
