/*
 * Lets the user walk folders from a start path and, when the caller allows it, return the folder
 * on screen. Each tap on a row rebuilds the list for that folder or its parent, and currentDir
 * holds the folder shown, which the select button reports.
 */
package com.welretix.digitalrecorder.Activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welretix.digitalrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder chooser: answers RESULT_OK with the chosen folder in RESULT_PATH
 */
public class FileDialog extends ListActivity {

    private static final String PARENT = "..";
    private File currentDir;
    private final List<String> entries = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);

        String startPath = getIntent().getStringExtra("START_PATH");
        // Without START_PATH the walk starts at the file system root.
        File dir = new File(startPath == null ? "/" : startPath);
        // Start from the nearest folder that exists
        while (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }

        View select = findViewById(R.id.fdSelect);
        // The select button shows only when CAN_SELECT_DIR is true; otherwise the dialog can only
        // be browsed.
        select.setVisibility(getIntent().getBooleanExtra("CAN_SELECT_DIR", false) ? View.VISIBLE : View.GONE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("RESULT_PATH", currentDir.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        showDir(dir);
    }

    /**
     * Lists the folders of dir, with ".." first when it has a parent
     */
    private void showDir(File dir) {
        currentDir = dir;
        ((TextView) findViewById(R.id.fdPath)).setText(dir.getAbsolutePath());

        entries.clear();
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that can't be read, which leaves at most the parent
        // entry.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    entries.add(file.getName());
                }
            }
        }
        // Sorting before '..' is inserted keeps it at the top.
        Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);
        if (dir.getParentFile() != null) {
            entries.add(0, PARENT);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes entries directly, because the adapter wraps that same list.
        String name = entries.get(position);
        showDir(name.equals(PARENT) ? currentDir.getParentFile() : new File(currentDir, name));
    }
}
