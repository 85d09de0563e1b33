/*
 * Fetches the small MediaStore thumbnail of one image or video off the main thread and hands it to
 * an ImageView. run does the blocking work. getImage looks the thumbnail up by id and, when a file
 * path was given, rotates it to match the file's EXIF orientation. loadImage then posts the result
 * through a Handler to the thread that built the object.
 */
package com.obrovio.core.plugins.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.obrovio.core.util.ImageHelper;

import java.io.IOException;

public class GetThumbnailRunnable implements Runnable {

	Context mContext;
	/**
	 * Created with the no-argument constructor, so it is tied to the Looper of the thread that
	 * constructs this object, and that thread must have one.
	 */
	Handler handler;
	ImageView mImageView;
	int mMediaType;
	long mThumbnailId;
    String mPath;

    /**
     * Without a path no EXIF rotation is applied.
     */
    public GetThumbnailRunnable(Context context, ImageView iv, int mediaType, long thumbnailId) {
		mContext = context;
		mImageView = iv;
		mMediaType = mediaType;
		mThumbnailId = thumbnailId;
		handler = new Handler();
		// The view shows the thumbnail of its latest load only: a recycled view drops the earlier ones
		iv.setTag(this);
	}

    public GetThumbnailRunnable(Context context, ImageView iv, int mediaType, long thumbnailId, String path) {
        this(context, iv, mediaType, thumbnailId);
        this.mPath = path;
    }

	@Override
	public void run() {
		Bitmap preview = getImage();
		loadImage(preview);
	}

	private Bitmap getImage() {
		Bitmap bmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Any media type other than 1 or 3 leaves bmp null.
        if(mMediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
            bmp = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), mThumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, options);
        } else if(mMediaType == MediaHelper.MEDIA_TYPE_VIDEO){
            bmp = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), mThumbnailId, MediaStore.Video.Thumbnails.MINI_KIND, options);
        }

        // Apply the EXIF orientation of the source file to the thumbnail
        if(!TextUtils.isEmpty(mPath)) {
            try {
                ExifInterface exif = new ExifInterface(mPath);
                int rotation = ImageHelper.getRotation(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                bmp = ImageHelper.rotateImage(bmp, rotation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

		return bmp;
	}

	private void loadImage(final Bitmap bmp) {
		// A null bitmap posts nothing, so the view keeps whatever it showed before, such as the
		// placeholder.
		if (bmp != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (bmp != null && mImageView.getTag() == GetThumbnailRunnable.this) {
						mImageView.setImageBitmap(bmp);
					}
				}
			});
		}
	}

    private Bitmap getImage2() {
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if(mMediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
            bmp = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), mThumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, options);
        } else if(mMediaType == MediaHelper.MEDIA_TYPE_VIDEO){
            bmp = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), mThumbnailId, MediaStore.Video.Thumbnails.MINI_KIND, options);
        }
        return bmp;
    }
}
