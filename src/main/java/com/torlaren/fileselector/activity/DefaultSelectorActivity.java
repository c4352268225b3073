/*
 * Shows the folders and files under external storage, rebuilding the list each time the user moves
 * to another folder. onCreate builds the views and the adapter before the first show call. A tap
 * goes to show for a folder or to pick for a file. The entries list and the adapter are filled in
 * step, so a tapped position points to the same file as its label. Picked paths build up until
 * maxCount is reached, then they are returned as the result and the activity finishes.
 */
package com.torlaren.fileselector.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 简单的文件选择界面：列出外部存储下的文件和文件夹，点文件夹（或“..”）进入，点文件选中，
 * 选满 maxCount 个后返回所选路径列表。
 */
public class DefaultSelectorActivity extends Activity {
    private static final int REQUEST_CODE = 255;
    private static final String EXTRA_PICK_FILES = "pickFiles";
    private static final String EXTRA_MAX_COUNT = "maxCount";
    private static final String EXTRA_PATHS = "paths";

    private boolean pickFiles;
    private int maxCount;
    private File root;
    private final List<File> entries = new ArrayList<>();
    private final ArrayList<String> picked = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    /**
     * Passes pickFiles and maxCount as extras; onCreate reads them back and uses true and 1 when
     * they are absent.
     */
    public static void startActivityForResult(Activity activity, boolean pickFolders, boolean pickFiles, int maxCount) {
        Intent intent = new Intent(activity, DefaultSelectorActivity.class);
        intent.putExtra(EXTRA_PICK_FILES, pickFiles);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Reads the path list that returnPicked stores under the paths key; gives null for an intent
     * that lacks it.
     */
    public static ArrayList<String> getDataFromIntent(Intent intent) {
        return intent.getStringArrayListExtra(EXTRA_PATHS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickFiles = getIntent().getBooleanExtra(EXTRA_PICK_FILES, true);
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        ListView listView = new ListView(this);
        layout.addView(pathView);
        layout.addView(listView);
        setContentView(layout);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each position matches entries because show adds to entries and the adapter in
                // the same order, including the ".." row at index 0.
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else if (pickFiles) {
                    pick(file);
                }
            }
        });

        // root is both the starting folder and the upper limit, because show offers no ".." row at
        // root.
        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    private void show(File folder) {
        pathView.setText(folder.getPath());
        entries.clear();
        adapter.clear();
        // Outside root, index 0 is the parent folder labelled "..", so the user can climb back up
        // but never above root.
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null when the folder can't be read, which leaves only the ".." row.
        File[] files = folder.listFiles();
        if (files != null) {
            // File sorts by path, so rows appear in path order; a trailing slash marks folders.
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    private void pick(File file) {
        // A path picked again is not added or counted twice, but the maxCount check below still
        // runs.
        if (!picked.contains(file.getPath())) {
            picked.add(file.getPath());
            pathView.setText("已选择 " + picked.size() + "/" + maxCount);
        }
        // Example: with maxCount 3, the third distinct file brings size to 3 and returns; with
        // maxCount 0 or less, the first tap returns at once.
        if (picked.size() >= maxCount) {
            returnPicked();
        }
    }

    private void returnPicked() {
        // The result carries every picked path in tap order under the paths key.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PATHS, picked));
        finish();
    }
}
