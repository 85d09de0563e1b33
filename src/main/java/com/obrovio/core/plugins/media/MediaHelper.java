/*
 * Reads Android MediaStore entries into Parcelable value objects, groups them into albums, reads
 * file metadata, and registers existing image or video files with MediaStore. One integer
 * media-type code picks the content URI, the projection, the selection and the row mapper. The
 * mappers read columns by position, so each projection's column order must match its mapper. Album
 * ids returned by getMediaAlbums come from column 1 of getAlbumFields and are matched against
 * getAlbumField's column by getMediaFilesByAlbum, so those two must name the same column. Every
 * query method closes its cursor after reading all rows.
 */
package com.obrovio.core.plugins.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaHelper {
    /**
     * MEDIA_TYPE_NONE selects the generic Files table, filtered to rows whose media_type is 0. The
     * values 1 to 3 pick the image, audio or video tables. Any other value throws in
     * getContentUriByMediaType before a query runs.
     */
    public static final int MEDIA_TYPE_NONE = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Holds the six columns shared by all projections. writeToParcel and the Parcel constructor
     * must keep the same field order, and subclasses append their own fields after these six.
     */
    public static class MediaFile implements Parcelable {
        private long id;
        private String data;
        private long size;
        private String mimeType;
        private String title;
        /**
         * Holds one of the MEDIA_TYPE_ codes. For Files-table rows it is copied from the
         * media_type column; typed mappers set it to a fixed constant.
         */
        private int mediaType;

        public MediaFile(long id, String data, long size, String mimeType, String title, int mediaType) {
            this.id = id;
            this.data = data;
            this.size = size;
            this.mimeType = mimeType;
            this.title = title;
            this.mediaType = mediaType;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Reordering either side
         * shifts every later value, for example a title string read as the mime type.
         */
        protected MediaFile(Parcel in) {
            id = in.readLong();
            data = in.readString();
            size = in.readLong();
            mimeType = in.readString();
            title = in.readString();
            mediaType = in.readInt();
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getMediaType() {
            return mediaType;
        }

        public void setMediaType(int mediaType) {
            this.mediaType = mediaType;
        }

        @Override
        public String toString() {
            return String.format("id: %d, data: %s, size: %d, mimeType: %s, title: %s, mediaType: %d", id, data, size, mimeType, title, mediaType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes fields in the order the Parcel constructor reads them. Subclasses call this
            // first and then append their extra fields.
            dest.writeLong(id);
            dest.writeString(data);
            dest.writeLong(size);
            dest.writeString(mimeType);
            dest.writeString(title);
            dest.writeInt(mediaType);
        }

        public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
            @Override
            public MediaFile createFromParcel(Parcel in) {
                return new MediaFile(in);
            }

            @Override
            public MediaFile[] newArray(int size) {
                return new MediaFile[size];
            }
        };
    }

    /**
     * Adds audio duration and album to the base fields. Values come from columns 5 and 6 of the
     * audio projection and are parcelled after the base fields.
     */
    public static class AudioFile extends MediaFile {
        private long duration;
        private String album;

        public AudioFile(long id, String data, long size, String mimeType, String title, int mediaType, long duration, String album) {
            super(id, data, size, mimeType, title, mediaType);

            this.duration = duration;
            this.album = album;
        }

        protected AudioFile(Parcel in) {
            // super(in) consumes the six base fields first, so the next values read are the
            // duration and album that writeToParcel appends after the base fields.
            super(in);

            duration = in.readLong();
            album = in.readString();
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getAlbum() {
            return album;
        }

        public void setAlbum(String album) {
            this.album = album;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(duration);
            dest.writeString(album);
        }

        @Override
        public String toString() {
            return super.toString() + String.format(Locale.ENGLISH, ", duration: %d", duration);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Declaring a CREATOR here means a parcelled AudioFile is rebuilt as an AudioFile and
         * reads its appended fields. Without it, the class would inherit the base creator and come
         * back as a plain MediaFile.
         */
        public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
            @Override
            public AudioFile createFromParcel(Parcel in) {
                return new AudioFile(in);
            }

            @Override
            public AudioFile[] newArray(int size) {
                return new AudioFile[size];
            }
        };
    }

    /**
     * Has the same layout and parcel order as AudioFile. The fields are filled from the video
     * projection's DURATION and ALBUM columns, 5 and 6.
     */
    public static class VideoFile extends MediaFile {
        private long duration;
        private String album;

        public VideoFile(long id, String data, long size, String mimeType, String title, int mediaType, long duration, String album) {
            super(id, data, size, mimeType, title, mediaType);
            this.duration = duration;
            this.album = album;
        }

        protected VideoFile(Parcel in) {
            super(in);
            duration = in.readLong();
            album = in.readString();
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getAlbum() {
            return album;
        }

        public void setAlbum(String album) {
            this.album = album;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(duration);
            dest.writeString(album);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
            @Override
            public VideoFile createFromParcel(Parcel in) {
                return new VideoFile(in);
            }

            @Override
            public VideoFile[] newArray(int size) {
                return new VideoFile[size];
            }
        };
    }

    /**
     * Adds the image bucket's display name, read from column 5 of the image projection.
     */
    public static class ImageFile extends MediaFile {
        private String bucketDisplayName;

        public ImageFile(long id, String data, long size, String mimeType, String title, int mediaType, String bucketDisplayName) {
            super(id, data, size, mimeType, title, mediaType);
            this.bucketDisplayName = bucketDisplayName;
        }

        protected ImageFile(Parcel in) {
            super(in);
            bucketDisplayName = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The bucket name is appended after the six base fields, matching the read order in
            // the Parcel constructor above.
            super.writeToParcel(dest, flags);
            dest.writeString(bucketDisplayName);
        }

        public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
            @Override
            public ImageFile createFromParcel(Parcel in) {
                return new ImageFile(in);
            }

            @Override
            public ImageFile[] newArray(int size) {
                return new ImageFile[size];
            }
        };

        public String getBucketDisplayName() {
            return bucketDisplayName;
        }

        public void setBucketDisplayName(String bucketDisplayName) {
            this.bucketDisplayName = bucketDisplayName;
        }
    }

    /**
     * Describes one album or bucket. id is the value that getMediaFilesByAlbum filters on. thumbId
     * and thumbPath are the _ID and data path of one item in the album, taken from the row chosen
     * for that album. Unlike the file classes, this is not Parcelable.
     */
    public static class Album {
        private String name;
        private long id;
        private long thumbId;
        private String thumbPath;
        private int mediaType;

        public Album(String name, long id, long thumbId, String thumbPath, int mediaType) {
            this.name = name;
            this.id = id;
            this.thumbId = thumbId;
            this.thumbPath = thumbPath;
            this.mediaType = mediaType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getThumbId() {
            return thumbId;
        }

        public void setThumbId(long thumbId) {
            this.thumbId = thumbId;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public void setThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
        }

        public int getMediaType() {
            return mediaType;
        }

        public void setMediaType(int mediaType) {
            this.mediaType = mediaType;
        }
    }

    /**
     * Builds one Album per distinct album from the [name, album id, item id, data] columns of
     * getAlbumFields. Rows are sorted by _ID descending. Up to API 26 the grouping is done by SQL;
     * on later versions it is done by skipping repeated album ids in Java.
     */
    public static Album[] getMediaAlbums(Context context, int mediaType) throws Exception {
        List<Album> albums = new ArrayList<>();
        Uri uri = getContentUriByMediaType(mediaType);
        String[] fields = getAlbumFields(mediaType);
        String selection = null;

        // The resolver wraps the selection as WHERE (selection), so the text becomes WHERE ( 1)
        // GROUP BY ( name_column ). This yields one row per name. Grouping here is by column 0,
        // the album name, not the album id.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // Android 8.0 and below: group by album in the query itself
            selection = " 1) GROUP BY ( " + fields[0];
        }

        // Sorting by _ID descending means the first row seen for an album, on the newer path, is
        // its highest-id item. That item supplies the album's thumbnail id and path.
        Cursor cursor = context.getContentResolver().query(uri, fields, selection, null, MediaStore.MediaColumns._ID + " DESC");

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // Android 8.0 and below
            if (cursor.moveToFirst()) {
                // column 0 -> album
                // column 1 -> id
                // column 2 -> thumb id
                // column 3 -> data -> thumb path

                do {
                    albums.add(new Album(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3), mediaType));
                } while (cursor.moveToNext());
            }
        } else {
            // Android 8.1 and above: skip repeated album ids
            List<Long> ids = new ArrayList<>();

            if (cursor.moveToFirst()) {
                // column 0 -> album
                // column 1 -> id
                // column 2 -> thumb id
                // column 3 -> data -> thumb path

                do {
                    // Column 1 is the album id. Only the first row per id is kept. Example: rows
                    // (item 9, album 5), (item 7, album 3), (item 4, album 5) give album 5 with
                    // thumb 9 and album 3 with thumb 7. The id 4 row is skipped. ids.contains is a
                    // linear scan.
                    long id = cursor.getLong(1);

                    if(!ids.contains(id)) {
                        albums.add(new Album(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3), mediaType));
                        ids.add(id);
                    }
                } while (cursor.moveToNext());
            }
        }

        cursor.close();

        // Albums keep the order in which their first row appeared; an empty cursor gives an empty
        // array.
        return albums.toArray(new Album[albums.size()]);
    }

    /**
     * Lists every entry of one media type. For MEDIA_TYPE_NONE, the Files table is filtered to
     * media_type 0; the typed tables get no selection. No sort order is passed, so rows come in
     * the provider's default order.
     */
    public static MediaFile[] getMediaFiles(Context context, int mediaType) throws Exception {
        List<MediaFile> files = new ArrayList<>();
        Uri uri = getContentUriByMediaType(mediaType);
        String[] projection = getProjectionByMediaType(mediaType);
        String selection = getSelectionByMediaType(mediaType);
        String[] selectionArgs = getSelectionArgsByMediaType(mediaType);

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            do {
                // The mapper chosen here must match the projection chosen above. Audio and video
                // mappers read column 6, which only their projections include.
                if (mediaType == MEDIA_TYPE_NONE) {
                    files.add(getMediaFileFromCursor(cursor));
                } else if (mediaType == MEDIA_TYPE_IMAGE) {
                    files.add(getImageFileFromCursor(cursor));
                } else if (mediaType == MEDIA_TYPE_AUDIO) {
                    files.add(getAudioFileFromCursor(cursor));
                } else if (mediaType == MEDIA_TYPE_VIDEO) {
                    files.add(getVideoFileFromCursor(cursor));
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return files.toArray(new MediaFile[files.size()]);
    }

    /**
     * albumId is an Album.getId value, that is, a bucket id for images and video or an album id
     * for audio. It is bound to the single ? of getSelectionByAlbum. Results come newest first by
     * _ID.
     */
    public static MediaFile[] getMediaFilesByAlbum(Context context, final int mediaType, final long albumId) throws Exception {
        List<MediaFile> files = new ArrayList<>();
        Uri uri = getContentUriByMediaType(mediaType);
        String[] projection = getProjectionByMediaType(mediaType);
        String selection = getSelectionByAlbum(mediaType);
        String[] selectionArgs = new String[] { String.valueOf(albumId) };

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, MediaStore.MediaColumns._ID + " DESC");

        if (cursor.moveToFirst()) {
            do {
                if(mediaType == MEDIA_TYPE_NONE) {
                    files.add(getMediaFileFromCursor(cursor));
                } else if(mediaType == MEDIA_TYPE_IMAGE) {
                    files.add(getImageFileFromCursor(cursor));
                } else if(mediaType == MEDIA_TYPE_AUDIO) {
                    files.add(getAudioFileFromCursor(cursor));
                } else if(mediaType == MEDIA_TYPE_VIDEO) {
                    files.add(getVideoFileFromCursor(cursor));
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return files.toArray(new MediaFile[files.size()]);
    }

    /**
     * Returns null when FilesUtil.exists reports no file, or when the retriever has no value for
     * key. release runs in finally even when setDataSource throws, so that exception still reaches
     * the caller. Any failure from release itself is dropped.
     */
    public static String extractMetadata(String path, int key) throws IllegalArgumentException {
        String metaData = null;

        if(FilesUtil.exists(path)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);

                metaData = mmr.extractMetadata(key);
            } finally {
                try {
                    mmr.release();
                } catch (Exception ignored) {
                }
            }
        }

        return metaData;
    }

    /**
     * Registers an existing file with the external image or video table, storing its title,
     * description, mime type and path, and returns the new content URI as a string. A missing file
     * throws FileNotFoundException, and any other media type throws before any insert. A failed
     * insert returns null instead of throwing.
     */
    public static final String insertMedia(ContentResolver cr, final String path, final String title, final String description, int mediaType) throws Exception {
        File file = new File(path);

        if(!file.exists()) {
            throw new FileNotFoundException("File not found: " + path);
        }

        file.getName();
        String extension = FilesUtil.getFileExtension(path);
        // The mime type is looked up from the extension. An unrecognised extension gives null,
        // which is stored as a null MIME_TYPE value.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values;
        Uri uri = null;

        if (mediaType == MEDIA_TYPE_IMAGE) {
            values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.DATA, path);
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, title);
            values.put(MediaStore.Video.Media.DESCRIPTION, description);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Video.Media.DATA, path);
        } else {
            throw new Exception("Media type not supported: " + String.valueOf(mediaType));
        }

        try {
            // Only image and video can reach this point, because the earlier branch throws for
            // other types. uri stays null if insert throws or returns null.
            if (mediaType == MEDIA_TYPE_IMAGE) {
                uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else if (mediaType == MEDIA_TYPE_VIDEO) {
                uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (Exception ex) {
            // A failed insert yields a null result
        }

        return uri != null ? uri.toString() : null;
    }

    /**
     * Every query method calls this first, so an unsupported type fails here before the resolver
     * is touched. The "external" Files URI covers all file kinds, not just media.
     */
    private static Uri getContentUriByMediaType(final int mediaType) throws Exception {
        if(mediaType == MEDIA_TYPE_NONE) {
            return MediaStore.Files.getContentUri("external");
        } else if(mediaType == MEDIA_TYPE_IMAGE) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if(mediaType == MEDIA_TYPE_AUDIO) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if(mediaType == MEDIA_TYPE_VIDEO) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            throw new Exception(String.format(Locale.ENGLISH, "Media type: %d not supported", mediaType));
        }
    }

    /**
     * Columns 0 to 4 are the same in every projection, so the mappers share those indices; only
     * columns 5 and 6 differ by type. Changing the order here without changing the matching mapper
     * misreads values.
     */
    private static String[] getProjectionByMediaType(final int mediaType) throws Exception {
        if(mediaType == MEDIA_TYPE_NONE) {
            return new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.Files.FileColumns.MEDIA_TYPE };
        } else if(mediaType == MEDIA_TYPE_IMAGE) {
            return new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        } else if(mediaType == MEDIA_TYPE_AUDIO) {
            return new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM};
        } else if(mediaType == MEDIA_TYPE_VIDEO) {
            return new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.ALBUM };
        } else {
            throw new Exception(String.format(Locale.ENGLISH, "Media type: %d not supported", mediaType));
        }
    }

    /**
     * Only the Files table needs a media_type filter, because each typed table already holds a
     * single kind. This pairs with getSelectionArgsByMediaType: both return null together, or both
     * return a value.
     */
    private static String getSelectionByMediaType(final int mediaType) {
        String selection = null;

        if(mediaType == MEDIA_TYPE_NONE)
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";

        return selection;
    }

    /**
     * Builds a one-placeholder filter on the album column, for example the image bucket-id column
     * followed by =?.
     */
    private static String getSelectionByAlbum(final int mediaType) {
        return getAlbumField(mediaType) + "=?";
    }

    /**
     * Supplies the single argument, media_type 0, for the NONE selection. For all other types it
     * returns null, because their selection is null too.
     */
    private static String[] getSelectionArgsByMediaType(final int mediaType) {
        String[] selectionArgs = null;

        if(mediaType == MEDIA_TYPE_NONE)
            selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) };

        return selectionArgs;
    }

    /**
     * Only this mapper reads the media type from the row, column 5. The typed mappers below use a
     * fixed constant because their column 5 holds other data.
     */
    private static MediaFile getMediaFileFromCursor(Cursor cursor) {
        // Column 0 -> id
        // Column 1 -> data
        // Column 2 -> size
        // Column 3 -> mime type
        // Column 4 -> title
        // Column 5 -> media type

        return new MediaFile(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
    }

    /**
     * Column 5 here is the bucket display name from the image projection, so the media type is
     * fixed to MEDIA_TYPE_IMAGE.
     */
    private static ImageFile getImageFileFromCursor(Cursor cursor) {
        // Column 0 -> id
        // Column 1 -> data
        // Column 2 -> size
        // Column 3 -> mime type
        // Column 4 -> title
        // Column 5 -> bucket display name

        return new ImageFile(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), MEDIA_TYPE_IMAGE, cursor.getString(5));
    }

    /**
     * Duration is read as a long from column 5 of the audio projection, and the album name from
     * column 6.
     */
    private static AudioFile getAudioFileFromCursor(Cursor cursor) {
        // Column 0 -> id
        // Column 1 -> data
        // Column 2 -> size
        // Column 3 -> mime type
        // Column 4 -> title
        // Column 5 -> duration
        // Column 6 -> album

        return new AudioFile(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), MEDIA_TYPE_AUDIO, cursor.getLong(5), cursor.getString(6));
    }

    /**
     * This uses the same positions as the audio mapper but reads the video projection's DURATION
     * and ALBUM columns.
     */
    private static VideoFile getVideoFileFromCursor(Cursor cursor) {
        // Column 0 -> id
        // Column 1 -> data
        // Column 2 -> size
        // Column 3 -> mime type
        // Column 4 -> title
        // Column 5 -> duration
        // Column 6 -> album

        return new VideoFile(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), MEDIA_TYPE_VIDEO, cursor.getLong(5), cursor.getString(6));
    }

    /**
     * getMediaAlbums reads the result by position as [name, album id, thumbnail item id, data
     * path]. Video uses ALBUM as the name but BUCKET_ID as the id; audio uses ALBUM and ALBUM_ID.
     * Any other type gets only _ID.
     */
    private static String[] getAlbumFields(final int mediaType) {
        String[] fields = new String[] { MediaStore.MediaColumns._ID};

        if(mediaType == MEDIA_TYPE_IMAGE)
            fields = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        else if(mediaType == MEDIA_TYPE_VIDEO)
            fields = new String[] { MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        else if(mediaType == MEDIA_TYPE_AUDIO)
            fields = new String[] { MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };

        return fields;
    }

    /**
     * This must name the same column as index 1 of getAlbumFields for each type, so that ids from
     * getMediaAlbums match here. Other types get an empty string.
     */
    private static String getAlbumField(final int mediaType) {
        String field = "";

        if(mediaType == MEDIA_TYPE_IMAGE)
            field = MediaStore.Images.Media.BUCKET_ID;
        else if(mediaType == MEDIA_TYPE_VIDEO)
            field = MediaStore.Video.Media.BUCKET_ID;
        else if(mediaType == MEDIA_TYPE_AUDIO)
            field = MediaStore.Audio.Media.ALBUM_ID;

        return field;
    }
}
