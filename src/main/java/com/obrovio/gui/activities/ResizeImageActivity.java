/*
 * Lets the user shrink a JPEG or PNG file on disk by a percentage and overwrite the file with the
 * result. onCreate reads the path and messages from the intent, checks the file and its extension,
 * decodes the full bitmap and starts a first resize. Each resize, whether the first one or one
 * after the seek bar is released, shows a progress dialog and runs ResizeImageTask. The task's
 * result becomes mModifiedImage and refreshes the preview, resolution and compressed-size labels
 * before the dialog closes. OK writes mModifiedImage back to the same path in the original format
 * and returns that path with RESULT_OK.
 */
package com.obrovio.gui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.utils.LocaleHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResizeImageActivity extends Activity {
    //region Constants
    public static final String EXTRA_IMAGE_PATH                         = "imagePath";
    public static final String EXTRA_FILE_NOT_EXISTS_MESSAGE            = "fileNotExistsMessage";
    public static final String EXTRA_FORMAT_NOT_SUPPORTED_MESSAGE       = "formatNotSupportedMessage";
    /**
     * Added to the seek bar progress so the smallest scale is 10%: progress 0 gives a 10% image.
     */
    final int MIN_PERCENTAGE                                            = 10;
    //endregion

    //region Properties
    String mImagePath                   = "";
    String mFileNotExistsMessage        = "File not exists.";
    String mFormatNotSupportedMessage   = "Image format is not supported.";

    ImageView mImageToResize;
    SeekBar mResizeSeekBar;
    TextView mResolutionTextValue;
    TextView mTxtImageNotSupported;
    TextView mSizeTextValue;
    Button mBtnOK;
    Button mBtnCancel;

    boolean mImagePathExists = false;
    /**
     * Stays null for unsupported extensions; the resize path only runs when it is set, and
     * updateSize and saveImage both compress with it.
     */
    Bitmap.CompressFormat mFormat;
    Bitmap mOriginalImage;
    /**
     * Null until the first ResizeImageTask finishes, and the OK button does nothing while it is
     * null.
     */
    Bitmap mModifiedImage;
    //endregion

    //region Events
    SeekBar.OnSeekBarChangeListener mResizeSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resizes only when the user lets go of the thumb, not on every progress step, so each
            // drag starts one background task.
            changeBitmapSize(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
    };

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.buttonOk && mModifiedImage != null) {
                try {
                    // On an IOException the activity stays open with a toast, and no result is
                    // set.
                    saveImage();
                    Intent returnIntent = new Intent();
                    // The result carries the same path that was just overwritten, because the
                    // image is saved in place.
                    returnIntent.putExtra(ResizeImageActivity.EXTRA_IMAGE_PATH, mImagePath);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Failure occurred when saving the image. ", Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.buttonCancel) {
                finish();
            }
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resize_image);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mImagePath = extras.getString(ResizeImageActivity.EXTRA_IMAGE_PATH);
            mFileNotExistsMessage       = extras.getString(ResizeImageActivity.EXTRA_FILE_NOT_EXISTS_MESSAGE);
            mFormatNotSupportedMessage  = extras.getString(ResizeImageActivity.EXTRA_FORMAT_NOT_SUPPORTED_MESSAGE);
        }

        initializeControls();

        // The file check and the extension test choose between the preview and one of two error
        // messages; both error cases hide the preview and disable the seek bar.
        mImagePathExists = new File(mImagePath).exists();
        if (mImagePathExists) {
            // The extension is compared case-insensitively, so 'IMG.PNG' selects PNG; any other
            // ending leaves mFormat null.
            if (mImagePath.toLowerCase().endsWith("jpg")) {
                mFormat = Bitmap.CompressFormat.JPEG;
            } else if (mImagePath.toLowerCase().endsWith("png")) {
                mFormat = Bitmap.CompressFormat.PNG;
            } else {
                mTxtImageNotSupported.setText(mFormatNotSupportedMessage);
            }

            if (mFormat != null) {
                mOriginalImage = BitmapFactory.decodeFile(mImagePath);
                // Progress 90 plus MIN_PERCENTAGE gives a first preview at 100% of the original
                // size.
                changeBitmapSize(90);
            } else {
                mTxtImageNotSupported.setVisibility(View.VISIBLE);
                mImageToResize.setVisibility(View.GONE);
                mResizeSeekBar.setEnabled(false);
            }
        } else {
            mTxtImageNotSupported.setText(mFileNotExistsMessage);
            mTxtImageNotSupported.setVisibility(View.VISIBLE);
            mImageToResize.setVisibility(View.GONE);
            mResizeSeekBar.setEnabled(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private void initializeControls() {
        mImageToResize = findViewById(R.id.imageToResize);
        mResizeSeekBar = findViewById(R.id.seekResizeBar);
        mResolutionTextValue = findViewById(R.id.resolutionTextValue);
        mTxtImageNotSupported = findViewById(R.id.txtImageNotSupported);
        mSizeTextValue = findViewById(R.id.sizeTextValue);
        mBtnOK = findViewById(R.id.buttonOk);
        mBtnCancel = findViewById(R.id.buttonCancel);

        mResizeSeekBar.setOnSeekBarChangeListener(mResizeSeekBarChanged);

        mBtnOK.setOnClickListener(mOnClick);
        mBtnCancel.setOnClickListener(mOnClick);
    }

    private void changeBitmapSize(int percentageValue) {
        showDialog();
        new ResizeImageTask().execute(percentageValue);
    }

    private Bitmap getBitmapResized(int textWidth, int textHeight) {
        // The final false turns off bilinear filtering, so pixels are sampled without smoothing.
        return Bitmap.createScaledBitmap(mOriginalImage, textWidth, textHeight, false);
    }

    private void updateResolution(int width, int height) {
        mResolutionTextValue.setText(String.valueOf(width) + "x" + String.valueOf(height));
    }

    /**
     * Reports how large the bitmap would be once encoded at quality 100 in mFormat, dividing by
     * 1024 per unit step: 2048 bytes shows 2.000 KB and 3145728 bytes shows 3.000 MB, while
     * exactly 1024 bytes stays 1024.000 B.
     */
    private void updateSize(Bitmap bitmap) {
        String unity = "B";
        float imageSize = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(mFormat, 100, stream);

        byte[] byteArray = stream.toByteArray();
        imageSize = (float) byteArray.length;

        if (byteArray.length > 1024) {
            imageSize /= 1024;
            unity = "KB";

            if (byteArray.length > Math.pow(1024, 2)) {
                imageSize /= 1024;
                unity = "MB";
            }
        }

        mSizeTextValue.setText(String.format("%.3f %s", imageSize, unity));
    }

    private void saveImage() throws IOException {
        File image = new File(mImagePath);

        if (!image.exists())
            image.createNewFile();

        // Opening the stream truncates any existing content, so the original file is replaced by
        // the resized bitmap encoded in mFormat.
        FileOutputStream fos = new FileOutputStream(mImagePath);
        try {
            mModifiedImage.compress(mFormat, 100, fos);
            fos.flush();
        } finally {
            // Closed in finally so the file handle is released even when compress or flush throws.
            fos.close();
        }
    }

    //region Progress dialog
    private void showDialog() {
        String title = "Cargando";
        String message = "Calculando tamaño";
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("message", message);
        // Id 1 is the only id onCreateDialog handles and the one dismissed in onPostExecute; the
        // bundle supplies the dialog's title and message.
        this.showDialog(1, extras);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(args.getString("title"));
                progressDialog.setMessage(args.getString("message"));
                dialog = progressDialog;
                break;
        }

        // Any id other than 1 yields null.
        return dialog;
    }
    //endregion

    class ResizeImageTask extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Example: progress 40 gives 50%, so a 1200x800 image becomes 600x400; the int casts
            // drop fractional pixels.
            int percentageValue = params[0] + MIN_PERCENTAGE;
            float numPixelsPerPercentageWidth = mOriginalImage.getWidth() / 100.0f;
            float numPixelsPerPercentageHeight = mOriginalImage.getHeight() / 100.0f;

            int textWidth = (int) (numPixelsPerPercentageWidth * percentageValue);
            int textHeight = (int) (numPixelsPerPercentageHeight * percentageValue);

            // Runs on a background thread and reads mOriginalImage, which onCreate decoded before
            // the first task started.
            return getBitmapResized(textWidth, textHeight);
        }

        @Override
        protected void onPostExecute(Bitmap resizedBitmap) {
            // Runs on the UI thread, so the preview and labels can be updated directly here.
            mModifiedImage = resizedBitmap;
            long startTime = System.currentTimeMillis();

            mImageToResize.setImageBitmap(mModifiedImage);
            updateResolution(resizedBitmap.getWidth(), resizedBitmap.getHeight());
            updateSize(resizedBitmap);

            long endTime = System.currentTimeMillis();
            long minimumScrollingDelay = 1000;
            if (endTime - startTime < minimumScrollingDelay){
                try {
                    Thread.sleep(minimumScrollingDelay - (endTime - startTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Closes the dialog that showDialog opened in changeBitmapSize, ending one resize
            // cycle.
            dismissDialog(1);
        }
    }
}
