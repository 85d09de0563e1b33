/*
 * Shows a list of image file paths, passed in the launching intent, as swipeable pages of a
 * gallery pager. If no usable paths arrive, it shows a short toast and closes itself instead.
 * LocaleHelper wraps the base context before it is attached.
 */
package com.obrovio.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.utils.LocaleHelper;

import java.util.List;

import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class GalleryFileActivity extends Activity {
    //region static variables
    public static final String EXTRA_IMAGE_PATHS_LIST   = "imagePathsList";
    public static final String EXTRA_NO_IMAGES_MESSAGE  = "noImagesMessage";
    //endregion

    //region Properties
    private GalleryViewPager mViewPager;
    String mNoImagesMessage = "Could not show the images.";
    //endregion

    //region Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        List<String> imagePathsList = null;
        Bundle extras               = getIntent().getExtras();

        if (extras != null) {
            imagePathsList      = extras.getStringArrayList(GalleryFileActivity.EXTRA_IMAGE_PATHS_LIST);
            // The caller's message replaces the built-in default only when the key is present; a
            // missing key keeps the default text.
            mNoImagesMessage    = extras.getString(GalleryFileActivity.EXTRA_NO_IMAGES_MESSAGE, mNoImagesMessage);
        }

        // A missing extras bundle, a missing list and an empty list all lead to the
        // toast-and-finish branch, so the pager is only built when there is at least one path.
        if(imagePathsList != null && imagePathsList.size() > 0){
            FilePagerAdapter adapter = new FilePagerAdapter(this, imagePathsList);
            mViewPager = findViewById(R.id.viewer);
            // Keeps up to three pages on each side of the current one alive, so nearby images are
            // already loaded while swiping.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(adapter);
        }
        else {
            Toast.makeText(this, mNoImagesMessage, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
    //endregion
}
