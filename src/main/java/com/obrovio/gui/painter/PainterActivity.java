/*
 * Hosts a PainterView canvas used either for a signature or for free drawing, optionally over a
 * background image given as a file path or a Base64 string. onCreate must run setExtras before
 * initializeControls, because the latter pushes the compress format, colour, stroke width and
 * background read from the launching intent into the view. Toolbar actions open a stroke-width
 * dialog or a colour picker, and both write straight to the view. The done action saves the
 * drawing to the requested path and returns that path in the result intent. Colour and stroke
 * width survive recreation through the saved instance state.
 */
package com.obrovio.gui.painter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrovio.gui.R;
import com.obrovio.gui.views.PainterView;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PainterActivity  extends AppCompatActivity {
    // These keys are shared by the launching intent, the result intent, the saved state and
    // results for request code 1.
    public static final String COMPRESS_FORMAT = "compressFormat";
    public static final String COLOR = "color";
    public static final String STROKE_WIDTH = "strokeWidth";
    public static final String IMAGE_KEY = "Image";
    public static final String IMAGE_PATH = "ImagePath";
    public static final String SIGNATURE = "Signature";
    public static final String CANVAS_TITLE = "canvasTitle";
    public static final String CHOOSE_COLOR_TITLE = "chooseColorTitle";
    public static final String STROKE_WIDTH_TITLE = "strokeWidthTitle";
    public static final String SIGNATURE_TITLE = "signatureTitle";
    public static final String BACKGROUND_IMAGE_PATH = "backgroundImagePath";
    public static final String BACKGROUND_IMAGE_BASE64 = "backgroundImageBase64";

    PainterView mPainter;
    FloatingActionButton mButtonClear;
    Bitmap.CompressFormat mCompressFormat;
    String mImagePath;
    String mChooseColorTitleText;
    String mStrokeWidthTitleText;
    File mBgImageFile;
    String mBgImageBase64;

    boolean mIsSignature = false;
    int color = Color.BLACK;
    // This default is replaced only by a positive STROKE_WIDTH extra.
    float strokeWidth = 6;
    boolean hasBackgroundImage = false;
    // Stays null until onCreateOptionsMenu runs, which is why mPainterListener checks it before
    // use.
    MenuItem itemDone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setExtras();
        initializeControls();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mIsSignature) {
            getMenuInflater().inflate(R.menu.painter_signature, menu);
        } else {
            getMenuInflater().inflate(R.menu.painter, menu);
        }
        // The done item is hidden unless a background image was loaded. In the signature and
        // blank-canvas cases it is revealed later by mPainterListener.
        itemDone = menu.findItem(R.id.action_done);
        if (!hasBackgroundImage)
            itemDone.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            saveAndFinish();
        } else if (id == R.id.action_stroke) {
            openStrokeWidthDialog();
        } else if (id == R.id.action_color) {
            openColorDialog();
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 carries a colour and an integer stroke width as extras. Other codes
            // and non-OK results leave the painter unchanged.
            if (requestCode == 1) {
                int color = data.getExtras().getInt(COLOR);
                int strokeWidth = data.getExtras().getInt(STROKE_WIDTH);
                mPainter.setColor(color);
                mPainter.setStrokeWidth(strokeWidth);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stroke width is stored as a float, so fractional widths from the intent extras
        // survive recreation.
        outState.putInt(COLOR, mPainter.getColor());
        outState.putFloat(STROKE_WIDTH, mPainter.getStrokeWidth());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these saved values override the ones setExtras took from the
        // intent.
        int color = savedInstanceState.getInt(COLOR);
        float strokeWidth = savedInstanceState.getFloat(STROKE_WIDTH);
        mPainter.setColor(color);
        mPainter.setStrokeWidth(strokeWidth);
    }

    private void setExtras() {
        // Assumes the launching intent carries extras. IMAGE_PATH is read as is, and each title
        // falls back to a string resource when its extra is missing.
        Bundle extras = getIntent().getExtras();

        mImagePath = extras.getString(IMAGE_PATH);
        mIsSignature = extras.getBoolean(SIGNATURE, false);

        Resources resources = getResources();
        mChooseColorTitleText = extras.getString(CHOOSE_COLOR_TITLE) != null ?
                extras.getString(CHOOSE_COLOR_TITLE) : resources.getString(R.string.choose_color_title);

        mStrokeWidthTitleText = extras.getString(STROKE_WIDTH_TITLE) != null ?
                extras.getString(STROKE_WIDTH_TITLE) : resources.getString(R.string.stroke_width_title);

        String bgImagePath = extras.getString(BACKGROUND_IMAGE_PATH);
        if (bgImagePath != null) {
            mBgImageFile = new File(bgImagePath);
        }

        mBgImageBase64 = extras.getString(BACKGROUND_IMAGE_BASE64);

        // Signature mode always locks to sensor landscape. Otherwise the screen locks to whichever
        // family, landscape or portrait, the device is in at launch, while the sensor variants
        // still allow a 180-degree flip.
        if (mIsSignature) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            String titleText = extras.getString(SIGNATURE_TITLE) != null ? extras.getString(SIGNATURE_TITLE) : resources.getString(R.string.signature_title);
            setTitle(titleText);
        } else {
            String titleText = extras.getString(CANVAS_TITLE) != null ? extras.getString(CANVAS_TITLE) : resources.getString(R.string.canvas_title);
            setTitle(titleText);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // The extra is an ordinal into Bitmap.CompressFormat.values(): the default 0 selects the
        // first constant, and an index outside the array throws ArrayIndexOutOfBoundsException.
        mCompressFormat = Bitmap.CompressFormat.values()[extras.getInt(COMPRESS_FORMAT, 0)];
        color = extras.getInt(COLOR, color);
        float extrasStrokeWidth = extras.getFloat(STROKE_WIDTH, strokeWidth);
        // A width of 0 or less is ignored, e.g. an extra of -2 leaves the default 6.
        if (extrasStrokeWidth > 0)
            strokeWidth = extrasStrokeWidth;
    }

    private void initializeControls() {
        mPainter = findViewById(R.id.painterView);
        mButtonClear = findViewById(R.id.fab_clear);

        mButtonClear.setOnClickListener(mButtonClick);

        mPainter.setCompressFormat(mCompressFormat);
        mPainter.setColor(color);
        mPainter.setStrokeWidth(strokeWidth);

        // Signature mode ignores any background image, and a file path wins over a Base64 string
        // when both are given. Only the two branches without a background stretch the view to fill
        // its parent and attach the listener that toggles the done item.
        if (mIsSignature) {
            mPainter.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mPainter.setPainterListener(mPainterListener);
        } else if (mBgImageFile != null) {
            mPainter.setBackgroundImage(mBgImageFile);
            hasBackgroundImage = true;
        } else if (mBgImageBase64 != null) {
            mPainter.setBackgroundImage(mBgImageBase64);
            hasBackgroundImage = true;
        } else {
            mPainter.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mPainter.setPainterListener(mPainterListener);
        }
    }

    private void openStrokeWidthDialog() {
        PainterStrokeWidthDialog dialog = new PainterStrokeWidthDialog();
        dialog.setOnStrokeWidthSelectedListener(new PainterStrokeWidthDialog.OnStrokeWidthSelectedListener() {
            @Override
            public void onStrokeWidthSelected(int strokeWidth) {
                mPainter.setStrokeWidth(strokeWidth);
            }
        });
        // The dialog works in whole numbers, so a width such as 6.5 is shown as 6.
        dialog.setStrokeWidth((int)mPainter.getStrokeWidth());
        dialog.show(getSupportFragmentManager(), "StrokeWidthDialog");
    }

    private void openColorDialog() {
        SpectrumDialog spectrumDialog = new SpectrumDialog.Builder(this)
                .setSelectedColor(mPainter.getColor())
                .setColors(R.array.colors)
                .setTitle(mChooseColorTitleText)
                .setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, @ColorInt int color) {
                        // The chosen colour is applied whatever positiveResult holds.
                        mPainter.setColor(color);
                    }
                })
                .build();
        spectrumDialog.show(this.getSupportFragmentManager(), "ColorPicker");
    }

    private void saveAndFinish() {
        try {
            // On IOException the activity stays open and shows the message, so the user can try
            // again.
            mPainter.save(mImagePath);
            // The result reuses the launching intent, so the caller gets back its own extras plus
            // IMAGE_PATH.
            getIntent().putExtra(IMAGE_PATH, mImagePath);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private View.OnClickListener mButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fab_clear) {
                mPainter.clear();
            }
        }
    };

    // Shows the done action only once enough has been drawn
    private PainterView.PainterListener mPainterListener = (factor) -> {
        // The factor comes from PainterView. Above 1000 the done item is shown, otherwise it is
        // hidden, e.g. 1500 shows it and a later 800 hides it again. The visibility checks skip
        // redundant updates, and the null check covers callbacks that arrive before the menu
        // exists.
        if (factor > 1000) {
            if (null != itemDone && !itemDone.isVisible()) {
                itemDone.setVisible(true);
            }
        } else {
            if (null != itemDone && itemDone.isVisible()) {
                itemDone.setVisible(false);
            }
        }
    };
}
