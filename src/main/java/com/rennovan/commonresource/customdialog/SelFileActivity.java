/*
 * Lets the user pick a file by browsing storage volumes and folders, then returns the chosen path
 * to the caller. The activity reads its options from the starting intent, passes them to an inner
 * list adapter and forwards each row click to it. The adapter holds the browsing state: the volume
 * list, the root path and the current path. It rebuilds its rows on every move, and a null current
 * path means the volume list is showing. Picking a file finishes with RESULT_OK and a path extra;
 * cancel finishes with RESULT_CANCELED.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennovan.commonresource.R;

import java.io.File;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelFileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Class name read from the intent; the result intent targets this class. When it is null or
     * cannot be loaded, no result intent is set before finishing.
     */
    String resultClassName;
    ListView fileListView;
    FileListAdapter adapter;
    TextView pathView;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
    /**
     * Copies the adapter's current path into the path view whenever the watched text changes;
     * before the adapter exists it does nothing.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (adapter != null) {

            pathView.setText(adapter.currentPath);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button is handled here; clicks from any other view are ignored.
        if (view.getId() == R.id.cancel) {
            try {

                if (resultClassName != null) {
                    Class resultHandlerClass = Class.forName(resultClassName);
                    this.setResult(RESULT_CANCELED, new Intent(this, resultHandlerClass));
                }
            } catch (Exception ex) {
                // A bad class name is only logged, and the activity still finishes below.
                Log.d("CustomDialog",ex.toString());
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file);

        List<String> extList = null;
        Intent intent = this.getIntent();
        resultClassName = null;
        resultClassName = intent.getStringExtra("result_class_name");
        // Colon-separated extensions without dots. For example, "jpg::png" splits into jpg, an
        // empty string and png, and only jpg and png are kept. A value of only colons gives no
        // pieces, so no filter is set.
        String extFilter = intent.getStringExtra("file_ext_filter");
        if (extFilter != null) {
            String[] exts = extFilter.split(":");
            if (exts.length > 0) {
                extList = new ArrayList<String>();
                for (int i = 0; i < exts.length; i++) {
                    if (exts[i]!=null && exts[i].length() > 0)
                        extList.add(exts[i]);
                }
            }
        }

        fileListView = findViewById(R.id.file_list);
        pathView = findViewById(R.id.txt_path);
        pathView.requestFocus();

        findViewById(R.id.cancel).setOnClickListener(this);
        fileListView.setOnItemClickListener(this);

        // The adapter constructor already scans the volumes and loads the first listing. Setting
        // the filter next causes a second reload that applies the filter.
        adapter = new FileListAdapter(this);

        if (extList!=null && extList.size() > 0)
            adapter.setExtensionFilter(extList);
        fileListView.setAdapter(adapter);
        pathView.setText(adapter.currentPath);


        // Used only when it names an existing directory; otherwise browsing starts where the
        // adapter chose.
        String initPath = intent.getStringExtra("init_file_folder");
        if (initPath!=null) {
            if (adapter.navigateTo(initPath))
                pathView.setText(initPath);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returns true only when a file row was tapped. By then currentPath already ends with the
        // file name: "/x/docs" plus "a.pdf" gives "/x/docs/a.pdf".
        boolean done = adapter.handleItemClick(position);
        // Updated before the done check, so the path view also follows moves between folders and
        // volumes.
        pathView.setText(this.adapter.currentPath);
        if (done) {
            String data = adapter.currentPath;
            if (resultClassName != null) {
                try {
                    Class resultHandlerClass = Class.forName(resultClassName);
                    Intent intent = new Intent(this, resultHandlerClass);
                    intent.putExtra("path", data);
                    this.setResult(RESULT_OK, intent);

                } catch (Exception ex) {
                    Log.d("CustomDialog",ex.toString());
                }
            }
            finish();

        }
    }



    /**
     * Each row is a (name, type) pair: 0 is internal storage, 1 another storage volume, 2 a
     * folder, 3 a file and 4 the parent link. storageVolumes holds a (path, description) pair for
     * each volume other than rootPath, in the order they were found.
     */
    class FileListAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        List<Pair<String,Integer>> entries;
        List<Pair<String,String>> storageVolumes;
        /**
         * The first usable non-removable volume, or the external storage directory when none is
         * found.
         */
        String rootPath;
        /**
         * Null while the volume list is shown. Otherwise it holds a folder path, or a file path
         * once a file has been picked.
         */
        String currentPath;

        /**
         * Extensions without the dot; null means every file is listed.
         */
        List<String> extensionFilter;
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
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            FileViewHolder viewHolder;
            // Rows are reused: a new row is inflated only when none is passed in. Its holder is
            // kept in the tag, so later calls skip findViewById.
            if (view==null) {
                view = inflater.inflate(R.layout.layout_row_file,null );
                viewHolder = new FileViewHolder();
                viewHolder.nameView = view.findViewById(R.id.name);
                viewHolder.iconView = view.findViewById(R.id.icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (FileViewHolder) view.getTag();
            }

            if (position>=0 && position<entries.size()) {

                Pair<String,Integer> p = entries.get(position);
                viewHolder.nameView.setText( p.first);
                // Files ending in .png, .jpg, .jpeg or .gif get a different icon resource from
                // other files; the check is case-sensitive.
                if (p.second == 3) {
                    if (p.first.endsWith(".png") || p.first.endsWith(".jpg") || p.first.endsWith(".jpeg") || p.first.endsWith(".gif"))
                        viewHolder.iconView.setImageResource(R.drawable.folder_40835);
                    else
                        viewHolder.iconView.setImageResource(R.drawable.file_4073b);
                }
                else if (p.second == 0) { // internal storage
                    viewHolder.iconView.setImageResource(R.drawable.server_40837);
                }
                else if (p.second == 1) { // other storage volume
                    viewHolder.iconView.setImageResource(R.drawable.rack_40836);
                }
                else {
                    // Type 2 folders and the type 4 parent link share this icon.
                    viewHolder.iconView.setImageResource(R.drawable.folder_40834);
                }

            }
            return view;

        }

        final class FileViewHolder {
            TextView nameView;
            ImageView iconView;
        }

        FileListAdapter(Context context) {
            this.context = context;
            entries = new ArrayList<Pair<String,Integer>>();
            storageVolumes = new ArrayList<Pair<String,String>>();
            inflater = LayoutInflater.from(context);
            int sdk = Build.VERSION.SDK_INT;

            // Any exception in the scan, including one from the reflective calls, jumps to the
            // catch below. Volumes added before the exception stay in the list.
            try {
                this.context = context;
                inflater = LayoutInflater.from(context);
                StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // From Android N, getVolumeList returns StorageVolume entries that report whether
                // they are removable and carry a description. Earlier releases give only path
                // strings.
                if (sdk >= Build.VERSION_CODES.N) {
                    Method methodGetVolumeList = StorageManager.class.getMethod("getVolumeList");
                    Method methodGetVolumePath = StorageVolume.class.getMethod("getPath");
                    StorageVolume[] volumeList = (StorageVolume[])methodGetVolumeList.invoke(storage);
                    for(StorageVolume volume : volumeList) {
                        String path = (String)methodGetVolumePath.invoke(volume);
                        StatFs fs = new StatFs(path);
                        if (fs.getBlockCount()>0) { // check the availability of the volume
                            // Removable, readable volumes are listed under their system
                            // description. The first non-removable volume becomes the root, and
                            // later readable ones are listed as Other.
                            if (sdk >= Build.VERSION_CODES.N  && volume.isRemovable()) {
                                File file = new File(path);
                                if (file.exists() && file.canRead())
                                    storageVolumes.add(new Pair<>(path, volume.getDescription(context)));
                            } else {
                                if (rootPath==null) {
                                    rootPath = path;
                                } else {
                                    try {
                                        File file = new File(path);
                                        if (file.exists() && file.canRead())
                                            storageVolumes.add(new Pair<>(path, "Other"));
                                    } catch(Throwable t) {

                                    }
                                }
                            }
                        }
                    }

                } else { // for Android 6 or earlier
                    // Same split without removability: the first path with blocks becomes the
                    // root, and each later path is listed as Other with no readability check.
                    Method methodGetVolumePaths = StorageManager.class.getMethod("getVolumePaths");
                    String[] paths = (String[])methodGetVolumePaths.invoke(storage);
                    for(String path : paths) {
                        StatFs fs = new StatFs(path);
                        if (fs.getBlockCount()>0) {
                            if (rootPath == null) {
                                rootPath = path;

                            } else {

                                storageVolumes.add( new Pair<String,String>(path, "Other"));
                            }
                        }
                    }
                } // end sdk check

                if (rootPath == null)
                    rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                // With extra volumes, currentPath stays null, so browsing opens on the volume
                // list; with none, it opens straight at the root.
                if (storageVolumes.size()==0)
                    currentPath = rootPath;

            } catch(Exception ex) {
                // Fallback when the scan fails. The root becomes the external storage directory,
                // and one extra volume may come from the environment.
                rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                String path = System.getenv("SECONDARY_STORAGE");
                if (path==null || path.length()==0)
                    path = System.getenv("EXTERNAL_SDCARD_STORAGE");

                if (path!=null) {
                    // Only the first entry of a colon-separated value is kept, so "/a:/b" becomes
                    // "/a".
                    if (path.contains(":"))
                        path = path.substring(0, path.indexOf(":"));

                    File file = new File(path);
                    if (file.exists() && file.canRead()) {
                        currentPath = null;
                        storageVolumes.add(new Pair<>(path, null));

                    }
                }
                if (storageVolumes.size()==0)
                    currentPath = rootPath;
            }
            // Builds the rows for the starting location before the adapter is handed to the list.
            reload();
        }

        /**
         * Appends the name after a slash without checking that the result exists. If it cannot be
         * listed, reload shows no rows.
         */
        void enterDirectory(String target) {
            currentPath += "/";
            currentPath += target;
            reload();
        }
        /**
         * At the top of any volume, or at the filesystem root, this returns to the volume list;
         * elsewhere it moves to the parent directory.
         */
        void goUp() {
            // There is nothing to go up from while the volume list is showing.
            if (currentPath==null)
                return;

            boolean isRootlist = false;
            if (currentPath.equals(rootPath))
                isRootlist = true;
            else {
                for (Pair<String,String> volume: storageVolumes) {
                    if (currentPath.equals(volume.first)) {
                        isRootlist = true;
                        break;
                    }
                }
            }
            if (isRootlist) {
                currentPath = null;
            } else {
                File currentFile = new File(currentPath);
                // A path with no parent, such as "/", also returns to the volume list.
                currentPath = currentFile.getParentFile() != null ? currentFile.getParentFile().getAbsolutePath() : null;
            }
            reload();
        }

        boolean handleItemClick(int position) {
            boolean done = false;
            if (position>=0 && position<entries.size()) {
                Pair<String,Integer> item = entries.get(position);
                int type = item.second;
                if (type == 0) {
                    currentPath = rootPath;
                    reload();
                }
                else if (type == 1) {
                    // The volume list is never sorted, so entry position maps to storageVolumes
                    // index position-1, because entry 0 is internal storage.
                    if (storageVolumes.size() == 0 || position>storageVolumes.size() ) {
                        // A position past the last volume shows a toast and keeps the current
                        // location. For example, with rows [internal, A, B], position 2 maps to
                        // index 1, which is B.
                        Toast.makeText(context, R.string.invalid_selection, Toast.LENGTH_SHORT).show();
                    } else {
                        Pair<String,String> p = storageVolumes.get(position-1);
                        currentPath = p.first;
                        reload();
                    }
                }
                else if (type == 4) {
                    goUp();
                } else if (type == 2) {
                    enterDirectory(entries.get(position).first);
                } else {
                    // Any other type, in practice a file row, appends its name to currentPath and
                    // reports done, leaving the path pointing at the file.
                    currentPath += "/";
                    currentPath += entries.get(position).first;
                    done = true;
                }
            }
            return done;
        }
        public boolean navigateTo(String path) {
            boolean done = false;
            File target = new File(path);
            // Requires an existing directory. The path is stored exactly as given, and goUp
            // compares it with the volume paths as plain strings.
            if (target!=null && target.exists() && target.isDirectory()) {
                currentPath = path;
                reload();
                done = true;
            }
            return done;
        }
        /**
         * Replaces the filter and relists the current location; passing null lists every file.
         */
        public void setExtensionFilter(List<String> extensions) {
            extensionFilter = extensions;
            reload();
        }
        void reload() {

            entries.clear();

            // Volume list: internal storage comes first at row 0, then one row per extra volume in
            // storageVolumes order. A missing or empty description gets a default label.
            // handleItemClick relies on this order.
            if (currentPath==null) {
                entries.add(new Pair<String,Integer>(context.getResources().getString(R.string.internal_storages), 0));

                for(Pair<String,String> p :storageVolumes) {
                    String desc = p.second;
                    if (desc==null || desc.length()==0)
                        desc = context.getResources().getString(R.string.external_ss_drive);
                    entries.add(new Pair<String,Integer>(desc,1));
                }
            } else {
                // listFiles returns null when the path is not a readable directory; then no rows
                // are shown, not even the parent link.
                File list[] = new File(currentPath).listFiles();
                if (list!=null) {
                    // The parent link is left out only at the root when there are no other
                    // volumes, since the volume list would then hold only internal storage.
                    if (!currentPath.equals(rootPath) ||   storageVolumes.size()>0 ) {
                        entries.add(new Pair<String, Integer>("..", 4));
                    }

                    // Folders are always listed; files are listed only when there is no filter or
                    // one of its extensions matches.
                    for (File item : list) {
                        if (item.isDirectory())
                            entries.add(new Pair<String, Integer>(item.getName(), 2));
                        else {
                            if (extensionFilter != null) {
                                String name = item.getName();
                                StringBuffer buffer = new StringBuffer();
                                boolean matched = false;
                                for (String ext : extensionFilter) {
                                    buffer.setLength(0);
                                    buffer.append('.');
                                    buffer.append(ext);
                                    // Case-sensitive suffix match on a dot plus the extension. For
                                    // example, filter jpg keeps "a.jpg" but not "a.JPG" or "ajpg".
                                    if (name.endsWith(buffer.toString())) {
                                        matched = true;
                                        break;
                                    }
                                }
                                if (matched)
                                    entries.add(new Pair<String, Integer>(item.getName(), 3));
                            } else {
                                entries.add(new Pair<String, Integer>(item.getName(), 3));
                            }
                        }
                    }
                }

                // Puts the parent link first and everything else in locale collation order, with
                // folders and files mixed by name.
                Collections.sort(this.entries, new FileNameComparator());
            }
            notifyDataSetChanged();
        }

        private class FileNameComparator implements Comparator<Pair<String,Integer>>{
            @Override public int compare(Pair<String,Integer> lhs, Pair<String,Integer> rhs) {
                // Rows with a null name compare as equal.
                if (lhs.first == null || rhs.first == null )
                    return 0;
                Collator collator = Collator.getInstance(Locale.getDefault());

                if (lhs.first.equals("..")) {
                    return -1;
                } else if (rhs.first.equals(".."))
                    return 1;
                return collator.compare(lhs.first, rhs.first);
            }
        }
    }
}
