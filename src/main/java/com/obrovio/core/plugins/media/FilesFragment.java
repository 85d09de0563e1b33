/*
 * Shows the device's media files of one type as a list, highlights selected rows and reports each
 * tapped file to a listener. The type and whether several rows may be selected come from the
 * arguments bundle, so setArguments must run before the activity is created. Once the activity
 * exists the files are fetched through MediaHelper: a non-empty result becomes a FilesAdapter, and
 * an empty one swaps in an empty-state view. Selection lives in mSelectedPositions, which
 * onListItemClick edits and the adapter reads on every getView.
 */
package com.obrovio.core.plugins.media;

import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class FilesFragment extends ListFragment {

    public static String TAG = "FilesFragment";
    public static final String EXTRA_MEDIA_TYPE = "mediaType";
    public static final String EXTRA_MULTISELECTION = "multiSelection";

    private int mMediaType = MediaHelper.MEDIA_TYPE_NONE;
    private boolean mIsMultiSelection = false;
    /**
     * Row positions currently highlighted; in single-selection mode it holds at most one entry.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();

    private OnItemClickListener mOnItemClickListener;


    public FilesFragment() {

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Falls back to 1 when the key is missing, although the field itself starts at 0 before
        // any arguments arrive.
        mMediaType = args.getInt(EXTRA_MEDIA_TYPE, MediaHelper.MEDIA_TYPE_IMAGE);
        mIsMultiSelection = args.getBoolean(EXTRA_MULTISELECTION, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                try {
                    MediaHelper.MediaFile[] audioPaths = MediaHelper.getMediaFiles(getActivity().getApplicationContext(), mMediaType);
                    if (audioPaths != null && audioPaths.length > 0) {
                        FilesAdapter adapter = new FilesAdapter(getActivity().getApplicationContext(), audioPaths);
                        setListAdapter(adapter);
                    } else {
                        // With no files the list has nothing to show, so an empty layout is added
                        // to the fragment's root view and the list is marked shown, which drops
                        // the loading indicator.
                        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, null);
                        ImageView image = (ImageView) emptyView.findViewById(R.id.image_empty);
                        TextView text = (TextView) emptyView.findViewById(R.id.text_empty);

                        if (mMediaType == MediaHelper.MEDIA_TYPE_AUDIO) {
                            image.setImageResource(R.drawable.ic_audiotrack);
                        }
                        text.setText(LanguageManager.getText("EmptyGallery"));
                        ((ViewGroup) getView()).addView(emptyView);
                        setListShownNoAnimation(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setListShownNoAnimation(true);
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mIsMultiSelection) {

            if (mSelectedPositions.contains(position)) {
                // Boxed so the value itself is removed rather than the element at that index;
                // tapping a selected row again unselects it.
                mSelectedPositions.remove(Integer.valueOf(position));
            } else {
                mSelectedPositions.add(position);
            }

        } else {
            // Single selection replaces any earlier choice with the tapped row.
            mSelectedPositions.clear();
            mSelectedPositions.add(position);
        }
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

        if (mOnItemClickListener != null) {
            // The adapter returns the MediaFile at the tapped position, so the listener receives
            // the file itself rather than its index.
            MediaHelper.MediaFile mediaFile = (MediaHelper.MediaFile) getListAdapter().getItem(position);
            mOnItemClickListener.onItemClick(mediaFile);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(MediaHelper.MediaFile audioFile);
    }

    class FilesAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;
        MediaHelper.MediaFile[] mMediaFiles;

        public FilesAdapter(Context context, MediaHelper.MediaFile[] mediaFiles) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mMediaFiles = mediaFiles;
        }

        @Override
        public int getCount() {
            return mMediaFiles.length;
        }

        @Override
        public Object getItem(int i) {
            return mMediaFiles[i];
        }

        @Override
        public long getItemId(int i) {
            // Positions double as item ids.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MediaHelper.MediaFile mediaFile = mMediaFiles[position];
            ViewHolder holder = null;
            // Rows are recycled: a fresh view gets a ViewHolder stored in its tag, and a reused
            // view hands its holder back, which saves the findViewById lookups.
            if (view == null) {
                view = mInflater.inflate(R.layout.files_item, null);

                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.nameText);
                holder.info = (TextView) view.findViewById(R.id.infoText);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both branches set the background because a recycled row may still carry the
            // highlight of the row it showed before.
            if (mSelectedPositions.contains(position)) {

                view.setBackgroundResource(android.R.color.darker_gray);

            } else {
                view.setBackgroundResource(android.R.color.transparent);
            }

            holder.name.setText(mediaFile.getTitle());

            String detail = "";

            if (mediaFile instanceof MediaHelper.AudioFile) {

                // The duration is divided by 1000 and added as seconds to today's midnight, so
                // HH:mm:ss formats it as elapsed time. For example, 125000 becomes 125 seconds and
                // shows 00:02:05.
                double mins = ((MediaHelper.AudioFile) mediaFile).getDuration() / TimeUnit.SECONDS.toMillis(1);
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.SECOND, (int) Math.round(mins));
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                detail = sdf.format(c.getTime());

            } else {
                // Non-audio files show their size as a plain number.
                detail = String.valueOf(mediaFile.getSize());
            }

            holder.info.setText(detail);
            return view;
        }

        class ViewHolder {
            public TextView info;
            public TextView name;
        }
    }
}
