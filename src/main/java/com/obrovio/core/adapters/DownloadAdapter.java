/*
 * Backs a list of download rows from a fixed DownloadItem array. Each row shows a title, an item
 * title, a progress bar, a percentage text and a description, and its image file is loaded on a
 * background thread. Row views are recycled through a ViewHolder kept as the view's tag. The image
 * view's own tag records which item it currently shows, so late image results for a recycled row
 * are dropped.
 */
package com.obrovio.core.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.util.FilesUtil;

import org.apache.commons.lang3.StringUtils;

public class DownloadAdapter extends BaseAdapter  {

    /**
     * Stored as given, not copied; a null array makes the adapter report no rows.
     */
    DownloadItem[] mItems;
    private LayoutInflater mInflater = null;

    public DownloadAdapter(Context context, DownloadItem[] items) {
        super();
        this.mItems = items;
        this.mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        if (mItems != null) {
            return mItems.length;
        }
        return 0;
    }

    @Override
    public DownloadItem getItem(int position) {
        // Only the upper bound is checked; positions at or past the end give null.
        if (mItems != null && position < mItems.length) {
            return mItems[position];
        }
        return (null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.download_item, null);
            holder = new ViewHolder();
            holder.itemTitleText = (TextView) convertView.findViewById(R.id.textItemTitle);
            holder.titleText = (TextView) convertView.findViewById(R.id.textTitle);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pbDownloadProgress);
            holder.progressText = (TextView) convertView.findViewById(R.id.textDownloadProgressNumber);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.textDescription);
            holder.imageApp = (ImageView) convertView.findViewById(R.id.imageApp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DownloadItem item = getItem(position);
        // An empty item title hides its view with GONE, so the row collapses instead of keeping a
        // blank line.
        if(item.getItemTitle().length() > 0) {
            holder.itemTitleText.setText(item.getItemTitle());
            holder.itemTitleText.setVisibility(View.VISIBLE);
        } else {
            holder.itemTitleText.setVisibility(View.GONE);
        }
        holder.titleText.setText(item.getTitle());
        holder.progressBar.setProgress(item.getProgress());
        // Pads the number to three characters so the percent sign lines up: 7 becomes "  7 %" and
        // 100 becomes "100 %".
        String progressText = StringUtils.leftPad(String.format("%d", item.getProgress()), 3, ' ') + " %";
        holder.progressText.setText(progressText);
        holder.descriptionText.setText(item.getDescription());

        // Decode the image off the UI thread and post it back to the view
        final ViewHolder h = holder;
        // The tag names the item this image view belongs to; when the row was recycled from
        // another item, the old picture is cleared and hidden so it does not appear beside the new
        // text.
        if (h.imageApp.getTag() != item) {
            h.imageApp.setImageDrawable(null);
            h.imageApp.setVisibility(View.GONE);
            h.imageApp.setTag(item);
        }
        new Thread(() -> {
            // Without a file nothing is posted, and a failed decode is swallowed below, so the
            // view keeps whatever state it already had.
            if(FilesUtil.exists(item.getImagePath())) {
                Bitmap finalBitmap;
                try {
                    finalBitmap = BitmapFactory.decodeFile(item.getImagePath());
                    h.imageApp.post(() -> {
                        // Example: a row shows item A and is rebound to item B before A's decode
                        // ends; the tag is now B, so A's bitmap is discarded here.
                        if (h.imageApp.getTag() != item) {
                            return;
                        }
                        h.imageApp.setImageBitmap(finalBitmap);
                        h.imageApp.setVisibility(View.VISIBLE);
                    });
                }
                catch (Exception ignored) {}
            }
        }).start();

        return convertView;
    }

    /**
     * Caches a row's child views so that rebinding only sets values.
     */
    private class ViewHolder {
        TextView itemTitleText;
        TextView titleText;
        TextView descriptionText;
        ProgressBar progressBar;
        TextView progressText;
        ImageView imageApp;
    }
}
