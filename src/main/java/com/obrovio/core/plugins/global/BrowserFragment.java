/*
 * A ListFragment that lists one directory: non-hidden subfolders first, then non-hidden files
 * filtered by extension, each group sorted by name ignoring case. setArguments copies the
 * directory, extensions and multi-selection flag into fields. onActivityCreated adds an
 * empty-state view and then does the first load. The host may call loadFiles again to switch
 * directory, which resets the highlighted rows. Clicks update mSelectedPositions for highlighting
 * and pass the clicked File to the listener. BrowserAdapter reads mFiles and mSelectedPositions
 * directly.
 */
package com.obrovio.core.plugins.global;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class BrowserFragment extends ListFragment
{
    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_MULTISELECTION = "multiSelection";
    public static final String EXTRA_EXTENSIONS = "extensions";

    public static String TAG = "BrowserFragment";
    private String mDir = null;
    private boolean mIsMultiSelection = false;
    private ArrayList<File> mFiles = null;
    private String[] mExtensions;
    /**
     * Stores row positions rather than files, so they only mean something for the current mFiles;
     * loadFiles clears them.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();
    private OnItemClickListener mOnItemClickListener;
    private View mLayoutEmpty;

    /**
     * Reading the values here fills the fields before onActivityCreated triggers the first load.
     */
    public void setArguments(Bundle args)
    {
        super.setArguments(args);

        mDir = args.getString(EXTRA_DIR);
        mExtensions = args.getStringArray(EXTRA_EXTENSIONS);
        mIsMultiSelection = args.getBoolean(EXTRA_MULTISELECTION, false);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The empty layout must exist before loadFiles, because loadFiles switches its visibility.
        addEmptyLayout();
        loadFiles(mDir, mExtensions);
    }

    public void onListItemClick(ListView l, View v, int pos, long id)
    {
        super.onListItemClick(l, v, pos, id);

        // In multi mode a click toggles its position; otherwise it replaces the selection.
        // Example: [1,3] then a click on 3 gives [1].
        if (mIsMultiSelection)
        {
            // Casting to Integer calls remove(Object), which removes the value; remove(int) would
            // treat pos as an index.
            if (mSelectedPositions.contains(pos))
                mSelectedPositions.remove((Integer) pos);
            else
                mSelectedPositions.add(pos);
        }
        else
        {
            mSelectedPositions.clear();
            mSelectedPositions.add(pos);
        }

        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

        // The listener gets both files and directories and decides what to do with each.
        if (mOnItemClickListener != null && mFiles != null)
            mOnItemClickListener.onItemClick(mFiles.get(pos));
    }

    private void addEmptyLayout()
    {
        mLayoutEmpty = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, null);

        ImageView image = mLayoutEmpty.findViewById(R.id.image_empty);
        TextView text = mLayoutEmpty.findViewById(R.id.text_empty);

        image.setImageResource(R.drawable.ic_insert_drive_file);
        text.setText(LanguageManager.getText("EmptyGallery"));

        // The empty view is appended to the fragment's root view, which the cast requires to be a
        // ViewGroup.
        ViewGroup view = (ViewGroup) getView();
        view.addView(mLayoutEmpty);
    }

    private void showEmptyLayout()
    {
        mLayoutEmpty.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout()
    {
        mLayoutEmpty.setVisibility(View.GONE);
    }

    /* Interface */

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.mOnItemClickListener = listener;
    }

    /**
     * A missing directory or a listing with no entries removes the adapter and shows the empty
     * layout.
     */
    public void loadFiles(String dir, final String[] extensions)
    {
        mFiles = getFiles(dir, extensions);
        mSelectedPositions.clear();

        if (mFiles != null && mFiles.size() > 0)
        {
            BrowserAdapter adapter = new BrowserAdapter();
            setListAdapter(adapter);
            hideEmptyLayout();
        }
        else
        {
            setListAdapter(null);
            showEmptyLayout();
        }
    }

    /* Internal operations */

    private ArrayList<File> getFiles(String dir, final String[] extensions)
    {
        // A null or missing directory returns null, which loadFiles shows as empty.
        if (dir != null && (new File(dir)).exists())
        {
            // Listado de carpetas
            ArrayList<File> dirs = listDirectories(dir);
            orderByName(dirs);

            // Listado de archivos
            ArrayList<File> files = listFiles(dir, extensions);
            orderByName(files);

            // Listado completo
            ArrayList<File> all = new ArrayList<File>(dirs);
            all.addAll(files);

            return all;
        }

        return null;
    }

    private ArrayList<File> listDirectories(String dir)
    {
        if (dir != null)
        {
            File path = new File(dir);

            if (path.exists())
            {
                File[] files = path.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        return file.isDirectory() && !file.isHidden();
                    }
                });

                // A null listing, for example from an unreadable directory, becomes an empty list.
                return files != null ? new ArrayList<File>(Arrays.asList(files)) : new ArrayList<File>();
            }
        }

        return null;
    }

    /**
     * Matching uses endsWith("." + ext) and is case-sensitive. With {"jpg","png"}, photo.jpg is
     * accepted and photo.JPG is not. Null extensions accept every non-hidden file, and so does an
     * empty array, because the loop never runs and accept stays true.
     */
    private ArrayList<File> listFiles(String dir, final String[] extensions)
    {
        if (dir != null)
        {
            File path = new File(dir);

            if (path.exists())
            {
                File[] files = path.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        boolean accept = file.isFile() && !file.isHidden();

                        if (accept && extensions != null)
                        {
                            for (String ext : extensions)
                            {
                                if (file.getName().endsWith("." + ext))
                                {
                                    accept = true;
                                    break;
                                }
                                else
                                    accept = false;
                            }
                        }

                        return accept;
                    }
                });

                return files != null ? new ArrayList<File>(Arrays.asList(files)) : new ArrayList<File>();
            }
        }

        return null;
    }

    /**
     * Sorts the list in place by name, ignoring case.
     */
    private void orderByName(ArrayList<File> files)
    {
        Collections.sort(files, new Comparator<File>()
        {
            public int compare(File file1, File file2)
            {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });
    }

    class BrowserAdapter extends BaseAdapter
    {
        public BrowserAdapter()
        {
        }

        public int getCount()
        {
            return mFiles != null ? mFiles.size() : 0;
        }

        public Object getItem(int position)
        {
            return mFiles != null && position < mFiles.size() ? mFiles.get(position) : null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder stored in the tag. The background is reset on
         * every bind so a recycled row doesn't keep an old highlight.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            File file = mFiles.get(position);

            View v = null;
            ViewHolder holder = null;

            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.browser_item, null);

                holder = new ViewHolder();
                holder.image = v.findViewById(R.id.typeImage);
                holder.name = v.findViewById(R.id.nameText);
                holder.info = v.findViewById(R.id.infoText);
                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            if (mSelectedPositions.contains(position))
                v.setBackgroundResource(android.R.color.darker_gray);
            else
                v.setBackgroundResource(android.R.color.transparent);

            if (file.isDirectory())
                holder.image.setImageResource(R.drawable.ic_folder);
            else
                holder.image.setImageResource(R.drawable.ic_file);

            holder.name.setText(file.getName());

            if (file.isFile())
            {
                // The unit is chosen from the byte length, then the value is asked from
                // FilesUtil.getFileSize for that unit, and a suffix is added.
                int type = getSizeType(file.length());
                long size = FilesUtil.getFileSize(file, type);
                String text = getSizeText(size, type);
                holder.info.setText(text + "");
            }
            else
                holder.info.setText("");

            return v;
        }

        /**
         * Type codes run from 0 to 3, matching getSizeType; other values get no suffix.
         */
        private String getSizeText(long size, int type)
        {
            String text = String.valueOf(size);

            if (type == 0)
                text += "B";
            else if (type == 1)
                text += "KB";
            else if (type == 2)
                text += "MB";
            else if (type == 3)
                text += "GB";

            return text;
        }

        /**
         * Thresholds are strict. Example: 1024 bytes stays 0 (B), 1025 becomes 1 (KB), and
         * 5,000,000 exceeds 1,048,576 and becomes 2 (MB).
         */
        private int getSizeType(long size)
        {
            int type = 0;

            if (size > 1024)
                type = 1;

            if (size > (Math.pow(1024, 2)))
                type = 2;

            if (size > (Math.pow(1024, 3)))
                type = 3;

            return type;
        }

        class ViewHolder
        {
            public ImageView image;
            public TextView name;
            public TextView info;
        }
    }

    public interface OnItemClickListener
    {
        public void onItemClick(File file);
    }
}
