// Stands in for ru.truba.touchgallery.GalleryWidget.GalleryViewPager (the TouchGallery library, not served):
// a plain ViewPager that layouts inflate; the pages come from FilePagerAdapter.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
