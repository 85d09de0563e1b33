/*
 * Bitmap work on image files given by path: shrinking a file in place below a size limit, resizing
 * to a maximum edge, rotating by an EXIF orientation, and building 320-pixel thumbnails for
 * images, or for videos when the file does not decode as an image. The output format comes from
 * the file extension through getCompressFormat, which falls back to JPEG, and saveImage writes
 * each result over the target path. Thumbnails go to a directory from Path, created through
 * FilesUtil with a .nomedia marker.
 */
package com.obrovio.core.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * maxLength is in KB. Each pass lowers quality by percentStep and re-encodes in memory; when
     * quality would fall below maxPercent, the bitmap is scaled instead and quality resets to 100.
     * Scaling compounds: with percentStep 10 and maxPercent 50, passes run quality 90 down to 50,
     * then scale to 90% at quality 100, and later to 80% of that, which is 72% of the original
     * sides.
     */
    public static void compressImage ( String sourcePath, int maxLength, int percentStep, int maxPercent )  throws Exception {

        try {

            File file = new File ( sourcePath );

            if ( !file.exists () )
                throw new Exception ( LanguageManager.getText ( "FileNotExists" ) );

            CompressFormat cf = getCompressFormat ( sourcePath );

            if ( cf == null ) {
                throw new Exception ( LanguageManager.getText ( "ImageFormatNotSupported" ) );
            }

            // fileSize starts as the file's length on disk and then becomes the size of each
            // in-memory encode, so the loop stops at the first encode at or below maxSize.
            int maxSize = maxLength * 1024;
            long fileSize = file.length ();

            Bitmap bitmap = BitmapFactory.decodeFile ( sourcePath );
            bitmap = Bitmap.createBitmap ( bitmap );

            int quality = 100;
            int sizePercent = 90;

            Log.d ( "Compressing", "Size: " + fileSize );

            ByteArrayOutputStream baos;

            while ( fileSize > maxSize ) {

                quality = quality - percentStep;

                if ( quality < maxPercent ) {

                    int width = bitmap.getWidth () * sizePercent / 100;
                    int height = bitmap.getHeight () * sizePercent / 100;

                    Log.d ( "SizePercent", "Size %: " + sizePercent );

                    sizePercent = sizePercent - 10;

                    bitmap = Bitmap.createScaledBitmap ( bitmap, width, height, true );
                    quality = 100;

                }

                baos = new ByteArrayOutputStream ();
                bitmap.compress ( cf, quality, baos );
                fileSize = baos.toByteArray ().length;

                Log.d ( "Compressing", "Size: " + fileSize );

                baos.flush ();
                baos.close ();

            }

            Log.d ( "Compressing", "Quality: " + quality );

            // The file is rewritten only when quality or scale changed, so a file already under
            // the limit is left untouched.
            if ( quality < 100 || sizePercent < 90 )
                saveImage ( sourcePath, bitmap, cf, quality );

            bitmap.recycle ();

            System.gc ();

        }
        catch ( Exception e ) {
            // Every failure, including the two messages thrown above, is replaced by one that
            // carries the CompressImageError text.
            throw new Exception ( LanguageManager.getText ( "CompressImageError" ) );
        }

    }

    /**
     * Matches ".jpg" and ".png" without regard to case; every other path, including ".jpeg" and
     * ".webp", gets JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormat ( String path ) {

        Bitmap.CompressFormat compressFormat = CompressFormat.JPEG;

        if ( path.toLowerCase ().endsWith ( ".jpg" ) )
            compressFormat = CompressFormat.JPEG;
        else if ( path.toLowerCase ().endsWith ( ".png" ) )
            compressFormat = CompressFormat.PNG;

        return compressFormat;

    }

    /**
     * WEBP_LOSSY and WEBP_LOSSLESS exist only from API 30, hence the SDK check before comparing
     * them; a format with no match gives "".
     */
    public static String getExtensionByCompressFormat ( Bitmap.CompressFormat compressFormat ) {

        String extension = "";

        if ( compressFormat == CompressFormat.JPEG )
            extension = "jpg";
        else if ( compressFormat == CompressFormat.PNG )
            extension = "png";
        else if ( compressFormat == CompressFormat.WEBP )
            extension = "webp";
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ( compressFormat == CompressFormat.WEBP_LOSSLESS || compressFormat == CompressFormat
        .WEBP_LOSSY ) )
            extension = "webp";

        return extension;

    }

    /**
     * A quality of 0 or less writes nothing. PNG ignores the quality value because it is lossless.
     */
    public static void saveImage ( String filePath, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int imageQuality ) throws IOException {

        if ( imageQuality > 0 ) {

            FileOutputStream fos = new FileOutputStream ( filePath );

            bitmap.compress ( compressFormat, imageQuality, fos );

            fos.flush ();
            fos.close ();

        }

    }

    /**
     * An angle of 0 returns the same Bitmap object; any other angle returns a new bitmap and
     * leaves source unchanged.
     */
    public static Bitmap rotateImage (Bitmap source, int angle) throws IOException {

        if ( angle == 0 )
            return source;

        Matrix matrix = new Matrix();

        if ( angle == 180 ) {
            matrix.setRotate(angle);
        }
        else {
            matrix.setRotate (angle, source.getWidth () / 2f, source.getHeight () / 2f);
        }

        source = Bitmap.createBitmap(source, 0, 0, source.getWidth (), source.getHeight (), matrix, true);

        return source;

    }

    /**
     * Parses an EXIF orientation value: "6" (ORIENTATION_ROTATE_90) gives 90. Mirrored and unknown
     * orientations give 0, and a non-numeric or null string throws NumberFormatException.
     */
    public static int  getRotation ( String orientation )  {

        int intOrientation = Integer.parseInt ( orientation );
        int rotate = 0;
        switch ( intOrientation ) {

            case ExifInterface.ORIENTATION_NORMAL:
                rotate = 0;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;

        }

        return rotate;

    }

    /**
     * A bounds-only decode tells images apart from other files without loading pixels. Images are
     * center-cropped to 320×320 only when both sides exceed 320, so a 1000×200 image comes back at
     * full size. Other files get a video frame cropped to a square, or null when no frame can be
     * made.
     */
    public static Bitmap getThumbnail ( String path ) {

        Bitmap thumb;

        BitmapFactory.Options options = new BitmapFactory.Options ();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile ( path, options );

        if ( options.outWidth > 0 && options.outHeight > 0 ) {

            options.inJustDecodeBounds = false;
            thumb = BitmapFactory.decodeFile ( path, options );

            if ( thumb.getWidth () > 320 && thumb.getHeight () > 320 )
                thumb = ThumbnailUtils.extractThumbnail ( thumb, 320, 320 );

        }
        else {

            thumb = ThumbnailUtils.createVideoThumbnail ( path, MediaStore.Images.Thumbnails.MINI_KIND );

            if (thumb != null)
                thumb = cropImage (thumb);

        }

        return thumb;

    }

    /**
     * Returns the saved thumbnail's path, or the input path unchanged when getThumbnail gives
     * null. The format follows the source extension, so a ".mp4" source is saved as JPEG.
     */
    public static String saveThumbnail (String path) throws IOException {

        Bitmap thumb = getThumbnail (path);

        if (thumb != null) {


            String dir = Path.getThumbnailDirByPath (path);

            if ( !FilesUtil.exists ( dir ) )
                FilesUtil.createDirectory ( dir, false, true );

            String filePath = Path.getThumbnailPath (path);

            saveImage (
                    filePath,
                    thumb,
                    getCompressFormat  (path),
                    100
            );

            thumb.recycle ();

            return filePath;

        }

        return path;

    }

    /**
     * Always rewrites the file, even when it already fits, scaling without filtering and saving at
     * quality 100.
     */
    public static void resizeImage (String imagePath, int maxSize) throws IOException {

        Bitmap image = BitmapFactory.decodeFile (imagePath);

        Size finalSize = calculateMaxSize (maxSize, image.getWidth (), image.getHeight ());

        saveImage (
                imagePath,
                Bitmap.createScaledBitmap (image, finalSize.getWidth (), finalSize.getHeight (), false),
                getCompressFormat (imagePath),
                100
        );

    }

    /**
     * Keeps the aspect ratio with the longer side set to maxSize: 4000×3000 with 1000 gives
     * 1000×750, and 3000×4000 gives 750×1000. A square goes through the else branch and becomes
     * maxSize×maxSize.
     */
    private static Size calculateMaxSize (int maxSize, int width, int height) {

        if (width <= maxSize && height <= maxSize)
            return new Size (width, height);
        else if (width > height)
            return new Size (maxSize, Math.round (maxSize / ((float) width / height) ));
        else
            return new Size ( Math.round (maxSize / ((float) height / width) ), maxSize);

    }

    /**
     * Takes a centered square whose side is the shorter edge: 400×300 gives 300×300 starting at x
     * 50, and 300×400 gives 300×300 starting at y 50.
     */
    public static Bitmap cropImage ( Bitmap bitmap ) {

        int width = bitmap.getWidth ();
        int height = bitmap.getHeight ();

        int x = 0;
        int y = 0;

        if ( width > height ) {
            x = ( width - height ) / 2;
            width = height;
        }
        else {
            y = ( height - width ) / 2;
        }

        return Bitmap.createBitmap( bitmap, x, y, width, width );

    }

    /**
     * Mutable width and height pair returned by calculateMaxSize.
     */
    static class Size {

       int width;
       int height;

       public Size ( int width, int height ) {
           this.width = width;
           this.height = height;
       }

       public int getWidth () {
           return width;
       }

       public int getHeight () {
           return height;
       }

       public void setWidth ( int width ) {
           this.width = width;
       }

       public void setHeight ( int height ) {
           this.height = height;
       }
   }

}
