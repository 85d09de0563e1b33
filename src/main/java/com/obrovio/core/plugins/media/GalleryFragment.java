/*
 * Shows the images or videos of one album as a grid of thumbnails and reports each tapped item to
 * a listener. The media type, album id and selection mode are read from the arguments bundle.
 * onCreateView sizes the grid to the screen, and onActivityCreated fetches the album through
 * MediaHelper and either fills the grid or shows an empty state. A tap flows from the item view's
 * click handler in GalleryAdapter to the adapter's listener, which fillGrid points at the
 * fragment's own listener. Each bind shows a placeholder and starts a GetThumbnailRunnable on a
 * new thread to fetch the real thumbnail.
 */
package com.obrovio.core.plugins.media;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.DeviceUtil;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    public static String TAG = "GalleryFragment";
    public static final String EXTRA_MEDIA_TYPE = "mediaType";
    public static final String EXTRA_ALBUM_ID = "albumId";
    public static final String EXTRA_MULTISELECTION = "multiSelection";

    private int mMediaType = MediaHelper.MEDIA_TYPE_IMAGE;
    private long mAlbumId = 0;
    private boolean mIsMultiSelection = false;

    private RecyclerView mRv;
    private OnItemClickListener mOnItemClickListener;


    public GalleryFragment() {

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mMediaType = args.getInt(EXTRA_MEDIA_TYPE, MediaHelper.MEDIA_TYPE_IMAGE);
        // Without the key the album id is 0.
        mAlbumId = args.getLong(EXTRA_ALBUM_ID);
        mIsMultiSelection = args.getBoolean(EXTRA_MULTISELECTION, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.gallery_fragment, container, false);

        mRv = (RecyclerView) contentView.findViewById(R.id.galleryGrid);
        // The grid gets as many columns as item widths fit across the display.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getSpanCount());
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        mRv.setLayoutManager(layoutManager);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                try {
                    MediaHelper.MediaFile[] mediaFiles = MediaHelper.getMediaFilesByAlbum(getContext(), mMediaType, mAlbumId);
                    if (mediaFiles != null && mediaFiles.length > 0) {
                        fillGrid(mRv, mediaFiles, mMediaType);
                    } else {
                        // The empty-state image and text are looked up in the fragment's own
                        // layout rather than inflated.
                        mRv.setVisibility(View.GONE);
                        ImageView img = (ImageView)getView().findViewById(R.id.image_empty);
                        TextView text = (TextView) getView().findViewById(R.id.text_empty);
                        if(mMediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
                            img.setImageResource(R.drawable.ic_photo_library);
                        } else if(mMediaType == MediaHelper.MEDIA_TYPE_VIDEO){
                            img.setImageResource(R.drawable.ic_video_library);
                        }
                        text.setText(LanguageManager.getText("EmptyGallery"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    private int getSpanCount(){
        Rect r = DeviceUtil.getDisplayBounds(getActivity());
        // Integer division drops the remainder; for example, a 1080 px wide display and a 250 px
        // item width give 4 columns.
        return r.width() / getResources().getDimensionPixelSize(R.dimen.item_image_width);
    }

    private void fillGrid(RecyclerView recyclerView, MediaHelper.MediaFile[] mediaFiles, int mediaType) {
        GalleryAdapter adapter = new GalleryAdapter(mediaFiles);
        recyclerView.setAdapter(adapter);
        // The adapter has its own listener field. This bridge forwards to whichever fragment
        // listener is set at tap time, so setOnItemClickListener may also be called after the grid
        // is filled.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(MediaHelper.MediaFile mediaEntity) {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(mediaEntity);
                }
            }
        });
    }

    public interface OnItemClickListener {
        public void onItemClick(MediaHelper.MediaFile mediaFile);
    }

    public class GalleryAdapter extends RecyclerView.Adapter<ListViewItemViewholder> {

        /**
         * A single-pixel bitmap shown while a row's real thumbnail loads.
         */
        private final Bitmap mDefaultImage = Bitmap.createBitmap(new int[]{0xFFCCCCCC}, 1, 1, Bitmap.Config.RGB_565);

        private MediaHelper.MediaFile[] mMediaFiles;
        /**
         * Adapter positions currently selected; selection is shown through each item view's
         * selected state.
         */
        private ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();


        private OnItemClickListener mOnItemClickListener;

        GalleryAdapter(MediaHelper.MediaFile[] mediaFiles) {
            this.mMediaFiles = mediaFiles;
        }
        @Override
        public ListViewItemViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it reflects the view's current
                    // binding after recycling.
                    int position = ((RecyclerView)parent).getChildAdapterPosition(view);
                    // Rebinding the clicked item makes onBindViewHolder apply the new selection;
                    // the list is edited below before that rebind runs.
                    notifyItemChanged(position);
                    if(mIsMultiSelection){
                        // Multi-selection toggles on the view's current selected flag, which
                        // onBindViewHolder keeps in step with the list.
                        if(view.isSelected()) {
                            mSelectedPositions.remove(Integer.valueOf(position));
                        } else {
                            mSelectedPositions.add(position);
                        }
                    } else {
                        // In single mode the previously selected item is rebound too, so its
                        // highlight is cleared.
                        if(mSelectedPositions.size() > 0){
                            notifyItemChanged(mSelectedPositions.get(0));
                        }
                        mSelectedPositions.clear();
                        mSelectedPositions.add(position);
                    }

                    if(mOnItemClickListener != null){
                        mOnItemClickListener.onItemClick(mMediaFiles[position]);
                    }
                }
            });
            return new ListViewItemViewholder(contentView);
        }

        @Override
        public void onBindViewHolder(ListViewItemViewholder holder, int position) {
            MediaHelper.MediaFile item = mMediaFiles[position];

            // Selection state is set on every bind because holders are reused across positions.
            if (mSelectedPositions.contains(position)) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }

            holder.playImage.setVisibility(item.getMediaType() == MediaHelper.MEDIA_TYPE_VIDEO ? View.VISIBLE : View.GONE);
            // The placeholder goes in first so a reused holder does not keep showing the previous
            // item's thumbnail until the new one arrives.
            holder.itemImage.setImageBitmap(mDefaultImage);
            // The runnable is built here on the main thread, where its Handler is created, and
            // then runs on a new thread. It posts the bitmap back to this same ImageView.
            GetThumbnailRunnable gtr = new GetThumbnailRunnable(getContext(), holder.itemImage, item.getMediaType(), item.getId(), item.getData());
            new Thread(gtr).start();

        }

        @Override
        public int getItemCount() {
            return mMediaFiles.length;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
    public static final class ListViewItemViewholder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        ImageView playImage;

        public ListViewItemViewholder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused on every bind.
            itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
            playImage = (ImageView) itemView.findViewById(R.id.playImage);
        }
    }
}
