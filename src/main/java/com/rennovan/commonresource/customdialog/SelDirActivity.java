/*
 * Lets the user browse directories under external storage and returns either the chosen folder or
 * a file path built from that folder and a typed name. Intent extras choose the mode: with no
 * "default_name" only a folder is picked, "default_folder" sets the starting directory, and
 * "result_class_name" names the class for the result intent that carries "path". DirectoryAdapter
 * keeps the current path and lists its subdirectories, with ".." first when below the root. Clicks
 * on the list change directories and update the path label.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelDirActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    class DirectoryAdapter extends BaseAdapter {

        /**
         * The root is the external storage directory, or "/" if that path is empty; browsing
         * always starts at the root.
         */
        DirectoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            String rpath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (rpath != null && !rpath.equals("")) {
                rootPath = rpath;
            }
            currentPath = rootPath;
            reload();
        }
        String currentPath;
        String rootPath = "/";
        List<String> entries = new ArrayList<>();
        LayoutInflater inflater;

        /**
         * Adds exactly one separator. For example, "/sdcard" plus "Music" gives "/sdcard/Music",
         * and "/" plus "Music" gives "/Music".
         */
        void enterDirectory(String name) {
            if (!currentPath.endsWith("/")) {
                currentPath += "/";
            }
            currentPath += name;
            reload();
            notifyDataSetChanged();
        }

        void goUp() {
            currentPath = new File(currentPath).getParentFile().getAbsolutePath();
            reload();
            notifyDataSetChanged();
        }

        // The first entry is ".." unless the current path is the root
        void onItemSelected(int position) {
            // Row 0 means ".." only below the root, which matches where reload inserts it; errors
            // from either branch are swallowed and the path stays as it was.
            if (position == 0 && currentPath != null && !currentPath.equals(rootPath)) {
                try {
                    goUp();
                } catch (Throwable t) {
                }
            } else {
                try {
                    enterDirectory(entries.get(position));
                } catch (Throwable t) {
                }
            }
        }

        /**
         * Unlike the navigation methods, this does not call notifyDataSetChanged.
         */
        public void setPath(String path) {
            currentPath = path;
            reload();
        }

        /**
         * Only directories are listed, sorted by name, and ".." is inserted after sorting so it
         * stays first. listFiles returns null for an unreadable path or a non-directory, and then
         * only ".." (or nothing at the root) remains.
         */
        void reload() {
            File file = new File(currentPath);
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                entries.clear();
                for (File f : files) {
                    if (f.isDirectory()) {
                        entries.add(f.getName());
                    }
                }
                Collections.sort(entries, new NameComparator());
                if (!currentPath.equals(rootPath)) {
                    entries.add(0, "..");
                }
            } else {
                entries.clear();
                if (!currentPath.equals(rootPath)) {
                    entries.add("..");
                }
            }
        }

        private class NameComparator implements Comparator<String> {
            /**
             * Compares by the default locale's Collator, so ordering follows locale rules rather
             * than raw character codes; a null name compares as equal.
             */
            public int compare(String o1, String o2) {
                if (o1 == null || o2 == null) {
                    return 0;
                }
                Collator cmp = Collator.getInstance(Locale.getDefault());
                if (cmp != null) {
                    return cmp.compare(o1, o2);
                } else {
                    return o1.compareTo(o2);
                }
            }
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The name TextView is kept in the row's tag, so recycled rows skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView nameView = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
                nameView = convertView.findViewById(R.id.item_name);
                convertView.setTag(nameView);
            } else {
                nameView = (TextView) (convertView.getTag());
            }
            if (nameView != null && position >= 0 && entries.size() > position) {
                nameView.setText(entries.get(position));
            }
            return convertView;
        }
    };

    ListView listView;
    boolean folderMode = false;
    DirectoryAdapter directoryAdapter;
    TextView pathView;
    EditText nameInput;

    String resultClassName;

    /**
     * Returns true if the path already exists, or if mkdirs created it along with any missing
     * parents.
     */
    public boolean ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderMode = false;
        setContentView(R.layout.file_selector);
        Intent intent = getIntent();
        String defaultName = getIntent().getStringExtra("default_name");
        String defaultFolder = getIntent().getStringExtra("default_folder");
        // An absent or empty default name switches to folder mode and hides the name field.
        if (defaultName == null || defaultName.length() == 0) {
            folderMode = true;
        }
        resultClassName = null;
        resultClassName = intent.getStringExtra("result_class_name");
        listView = findViewById(R.id.list);
        pathView = findViewById(R.id.path);
        pathView.requestFocus();
        EditText edit = findViewById(R.id.name);
        nameInput = edit;
        if (!folderMode) {
            // The listener is added before setText, so afterTextChanged fires here while
            // directoryAdapter is still null.
            edit.addTextChangedListener(this);
            edit.setText(defaultName);
            edit.clearFocus();
        } else {
            edit.setVisibility(View.GONE);
        }
        findViewById(R.id.bt_ok).setOnClickListener(this);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        listView.setOnItemClickListener(this);
        directoryAdapter = new DirectoryAdapter(this);
        listView.setAdapter(directoryAdapter);
        // If the folder cannot be created, browsing stays at the root.
        if (defaultFolder != null) {
            if (ensureDirectory(defaultFolder)) {
                directoryAdapter.setPath(defaultFolder);
            }
        }
        pathView.setText(directoryAdapter.currentPath);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_ok) {
            // In folder mode the result is the current directory itself.
            if (folderMode) {
                if (resultClassName != null) {
                    try {
                        Class cls = Class.forName(resultClassName);
                        Intent intent = new Intent(this, cls);
                        intent.putExtra("path", directoryAdapter.currentPath);
                        setResult(Activity.RESULT_OK, intent);
                    } catch (Exception e) {
                        Log.d("CustomDialog", e.toString());
                    }
                }
            } else {
                if (nameInput != null) {
                    // Empty names and names beginning with "." are rejected with a toast, and the
                    // activity stays open.
                    if (nameInput.getText() == null || nameInput.getText().length() == 0 ||
                            nameInput.getText().toString().startsWith(".")) {
                        Toast.makeText(this, R.string.need_to_set_filename, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (resultClassName != null) {
                        try {
                            Class cls = Class.forName(resultClassName);
                            Intent intent = new Intent(this, cls);
                            // Adds a separator before joining. For example, "/sdcard/Docs" with
                            // "a.txt" becomes "/sdcard/Docs/a.txt"; this also changes the
                            // adapter's currentPath.
                            if (!directoryAdapter.currentPath.endsWith("/")) {
                                directoryAdapter.currentPath += "/";
                            }
                            intent.putExtra("path", directoryAdapter.currentPath + nameInput.getText());
                            setResult(Activity.RESULT_OK, intent);
                        } catch (Exception e) {
                            Log.d("CustomDialog", e.toString());
                        }
                    }
                }
            }
            // Finishes even when no result was set, for example with no result_class_name; the
            // caller then gets the default RESULT_CANCELED.
            finish();
        } else if (id == R.id.bt_cancel) {
            try {
                if (resultClassName != null) {
                    Class cls = Class.forName(resultClassName);
                    Intent intent = new Intent(this, cls);
                    setResult(Activity.RESULT_CANCELED, intent);
                }
            } catch (Exception e) {
                Log.d("CustomDialog", e.toString());
            }
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        directoryAdapter.onItemSelected(position);
        // Shows the path after navigation, which is unchanged if the move failed.
        pathView.setText(directoryAdapter.currentPath);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The null check covers the setText call in onCreate, which runs before the adapter is
        // created.
        if (directoryAdapter != null) {
            pathView.setText(directoryAdapter.currentPath);
        }
    }
}
