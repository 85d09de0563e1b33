/*
 * Shows the device's media albums of one media type as a grid of cards and reports the album the
 * user taps. The type comes from the "mediaType" argument. onCreateView sizes the grid from the
 * screen width. onActivityCreated loads the albums through MediaHelper and either fills the grid
 * or shows an empty state. Taps travel from each item view through AlbumAdapter's listener to the
 * listener the host set with setOnItemClickListener, and each bound card starts its own thread to
 * load a thumbnail.
 */
package com.obrovio.core.plugins.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.DeviceUtil;

public class AlbumFragment extends Fragment {
    public interface OnItemClickListener {
        void onItemClick(MediaHelper.Album album);
    }

    public static String TAG = "AlbumFragment";

    RecyclerView mRv;
    OnItemClickListener mOnItemClickListener;
    /**
     * Media type passed to every MediaHelper query and used to pick the empty-state icon; it stays
     * 1 unless the arguments give another value.
     */
    int mMediaType = MediaHelper.MEDIA_TYPE_IMAGE;

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // args must not be null here, since getInt is called on it; a bundle without the key keeps
        // type 1.
        mMediaType = args.getInt("mediaType", MediaHelper.MEDIA_TYPE_IMAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.album_fragment, container, false);
        mRv = view.findViewById(R.id.albumGrid);
        // The column count is fixed once, when the view is created (see getSpanCount).
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getSpanCount());
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        gridLayoutManager.scrollToPosition(0);
        mRv.setLayoutManager(gridLayoutManager);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The album lookup and all view changes run in a Runnable posted to the UI thread; any
        // exception is only printed, which leaves the grid empty.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    MediaHelper.Album[] albums = MediaHelper.getMediaAlbums(getContext(), mMediaType);
                    if (albums != null && albums.length > 0) {
                        fillGrid(mRv, albums, mMediaType);
                    } else {
                        // With no albums the grid is hidden and the layout's empty-state views are
                        // filled: type 1 gets the photo icon, type 3 the video icon, and any other
                        // type keeps whatever image the layout sets.
                        mRv.setVisibility(View.GONE);
                        ImageView imageEmpty = getView().findViewById(R.id.image_empty);
                        TextView textEmpty = getView().findViewById(R.id.text_empty);
                        if (mMediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
                            imageEmpty.setImageResource(R.drawable.ic_photo_library);
                        } else if (mMediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
                            imageEmpty.setImageResource(R.drawable.ic_video_library);
                        }
                        textEmpty.setText(LanguageManager.getText("EmptyGallery"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    private int getSpanCount()
    {
        int w = DeviceUtil.getDisplayBounds(getActivity()).width();
        int size = getResources().getDimensionPixelSize(R.dimen.item_image_width);
        // Integer division of display width by item width in pixels, e.g. 1080 / 320 gives 3
        // columns.
        return w / size;
    }

    private void fillGrid(RecyclerView rv, MediaHelper.Album[] albums, final int mediaType)
    {
        AlbumAdapter albumAdapter = new AlbumAdapter(albums);
        rv.setAdapter(albumAdapter);
        // The adapter's listener looks up the fragment's listener at click time, so the host may
        // register it before or after the grid is filled; with none registered, a tap only updates
        // the adapter's selection.
        albumAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(MediaHelper.Album album) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(album);
                }
            }
        });
    }

    public class AlbumAdapter extends RecyclerView.Adapter<ListViewItemViewholder> {
        /**
         * Single-pixel placeholder shown until a thumbnail is loaded.
         */
        private final Bitmap mDefaultImage = Bitmap.createBitmap(new int[]{ 0xFFCCCCCC }, 1, 1, Bitmap.Config.RGB_565);
        private OnItemClickListener mOnItemClickListener;
        private MediaHelper.Album[] mAlbums;
        /**
         * Adapter position of the last tapped item, NO_POSITION until the first tap.
         */
        private int mSelected = RecyclerView.NO_POSITION;

        AlbumAdapter(MediaHelper.Album[] albums) {
            mAlbums = albums;
        }

        @NonNull
        @Override
        public ListViewItemViewholder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read from the parent RecyclerView when the click happens,
                    // not when the holder is created, so it stays right after views are recycled.
                    mSelected = ((RecyclerView)parent).getChildAdapterPosition(view);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mAlbums[mSelected]);
                    }
                }
            });
            return new ListViewItemViewholder(view);
        }

        @Override
        public void onBindViewHolder(ListViewItemViewholder holder, int position)
        {
            MediaHelper.Album album = mAlbums[position];
            try {
                // Runs a MediaHelper query on every bind to count the album's files; if it throws,
                // the count text is cleared.
                int count = MediaHelper.getMediaFilesByAlbum(getContext(), mMediaType, album.getId()).length;
                holder.albumCountText.setText(String.valueOf(count));
            } catch (Exception e) {
                holder.albumCountText.setText("");
            }

            holder.albumNameText.setText(album.getName());
            // The placeholder is set before the thread starts so a recycled holder does not keep
            // showing the previous album's thumbnail.
            holder.itemImage.setImageBitmap(mDefaultImage);

            GetThumbnailRunnable thumbnailRunnable = new GetThumbnailRunnable(getContext(),
                    holder.itemImage, album.getMediaType(), album.getThumbId(), album.getThumbPath());
            // A new thread on every bind, given the holder's ImageView directly.
            new Thread(thumbnailRunnable).start();
        }

        @Override
        public int getItemCount() {
            return mAlbums.length;
        }

        public int getItemSelected() {
            return mSelected;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }
    }

    public static final class ListViewItemViewholder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView albumNameText, albumCountText;

        /**
         * Looks up the card's three views once per holder so binds reuse them.
         */
        public ListViewItemViewholder(View view) {
            super(view);
            itemImage = view.findViewById(R.id.image_preview);
            albumNameText = view.findViewById(R.id.text_name);
            albumCountText = view.findViewById(R.id.text_count);
        }
    }
}
