/*
 * Lets the user pick media files and hands them back to the activity that launched it. The
 * launching intent gives the media type and a multi-selection flag. Images and video start on an
 * album list, where picking an album pushes a gallery of that album onto the back stack; any other
 * type shows one flat file list. Clicks in these fragments toggle entries in one shared selection
 * list, which drives the done button and the view menu item. Done returns that list as an OK
 * result.
 */
package com.obrovio.core.plugins.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class MediaActivity extends AppCompatActivity {

    /**
     * Intent keys: the first carries the returned selection, and the other two are read from the
     * launching intent in onCreate.
     */
    public static String EXTRA_FILES = "files";
    public static String EXTRA_MEDIA_TYPE = "mediaType";
    public static String EXTRA_MULTISELECTION = "multiSelection";
    FloatingActionButton mFabDone;
    MenuItem mItemSearch;
    MenuItem mItemView;
    /**
     * Stays NONE only until onCreate reads the intent; if the extra is missing, the type becomes
     * image.
     */
    private int mMediaType = MediaHelper.MEDIA_TYPE_NONE;
    /**
     * Shared by the file and gallery click listeners, kept in click order, read by the view action
     * and returned whole by done().
     */
    private ArrayList<MediaHelper.MediaFile> mSelectedMediaFiles = new ArrayList<MediaHelper.MediaFile>();
    private boolean mIsMultiSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFabDone = findViewById(R.id.fab_done);
        mFabDone.setVisibility(View.GONE);
        mFabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });

        // A null bundle means a first launch, so the first fragment is built here; otherwise the
        // framework restores the fragments itself.
        if (savedInstanceState == null) {
            //Init
            Intent intent = getIntent();
            mMediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, MediaHelper.MEDIA_TYPE_IMAGE);
            mIsMultiSelection = intent.getBooleanExtra(EXTRA_MULTISELECTION, false);
            if (mMediaType == MediaHelper.MEDIA_TYPE_IMAGE ||
                    mMediaType == MediaHelper.MEDIA_TYPE_VIDEO)
                showAlbum(mMediaType);
            else
                showFiles(mMediaType, mIsMultiSelection);
        } else {
            // The intent survives recreation, so the type and flag are read from it again instead
            // of being saved in the bundle.
            Intent intent = getIntent();
            mMediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, MediaHelper.MEDIA_TYPE_IMAGE);
            mIsMultiSelection = intent.getBooleanExtra(EXTRA_MULTISELECTION, false);
            //attach listeners
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Restored fragments are new instances without the listeners set on the old ones, so
            // each known fragment type is wired back to this activity here.
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                Fragment fragment = fragmentManager.getFragments().get(i);
                if (fragment instanceof AlbumFragment)
                    attachAlbumItemClick((AlbumFragment) fragment);
                else
                if (fragment instanceof GalleryFragment)
                    attachGalleryItemClick((GalleryFragment) fragment);
                else
                if (fragment instanceof FilesFragment)
                    attachFilesItemClick((FilesFragment) fragment);
            }
        }
    }

    /**
     * Set locale language
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.media, menu);

        mItemSearch = menu.findItem(R.id.action_search);
        mItemView = menu.findItem(R.id.action_view);
        // Hidden until the file list reports a first selection; for audio it shows a hearing icon
        // instead of its default one.
        mItemView.setVisible(false);
        if (mMediaType == MediaHelper.MEDIA_TYPE_AUDIO)
            mItemView.setIcon(R.drawable.ic_hearing);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            // Inside a gallery this pops back to the album list; at the root it finishes without
            // setting a result, so the caller gets a cancelled result.
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                finish();
            }
        } else if (item.getItemId() == R.id.action_view) {
            // Audio with more than one file selected asks which one to open. Every other case
            // opens the first selection: video with two picks opens the one picked first. The item
            // is made visible only once the list is non-empty, so get(0) has an entry.
            if (mMediaType == MediaHelper.MEDIA_TYPE_AUDIO && mSelectedMediaFiles.size() > 1) {
                showFileListDialog();
            } else {
                openFile(mSelectedMediaFiles.get(0));
            }
        }

        return super.onOptionsItemSelected(item);
    }


    private void showAlbum(int mediaType) {
        // Added without a back stack entry, so the album list is the root that home and back leave
        // from.
        AlbumFragment albumFragment = new AlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mediaType", mediaType);
        albumFragment.setArguments(bundle);
        attachAlbumItemClick(albumFragment);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.mediaLayout, albumFragment, AlbumFragment.TAG)
                .commit();

        setMainTitle();
    }

    private void showGallery(MediaHelper.Album album, boolean multiSelection) {
        GalleryFragment galleryFragment = new GalleryFragment();
        Bundle bundle = new Bundle();
        // The gallery gets the album's own media type and id, plus the flag that decides whether
        // it allows more than one pick.
        bundle.putInt("mediaType", album.getMediaType());
        bundle.putLong("albumId", album.getId());
        bundle.putBoolean("multiSelection", multiSelection);
        galleryFragment.setArguments(bundle);
        attachGalleryItemClick(galleryFragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // An empty back stack means the user is back on the album list. Picks from the gallery
        // just left are then dropped, and the title, view item and done button are reset, so
        // selections never carry over between albums. A new listener is registered each time a
        // gallery opens.
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm.getBackStackEntryCount() == 0) {
                            mSelectedMediaFiles.clear();
                            setMainTitle();
                            mItemView.setVisible(false);
                            hideDoneButton();
                        }
                    }
                });

        // The gallery is added on top of the album list instead of replacing it, and goes on the
        // back stack so home or back returns to the albums.
        fragmentManager.beginTransaction()
                .addToBackStack(GalleryFragment.TAG)
                .add(R.id.mediaLayout, galleryFragment, GalleryFragment.TAG)
                .commit();
        setAlbumTitle(album.getName());
    }

    private void showFiles(int mediaType, boolean multiSelection) {
        // The fragment gets the type and the multi-selection flag; this activity does not limit
        // how many files get toggled itself.
        FilesFragment filesFragment = new FilesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mediaType", mediaType);
        bundle.putBoolean("multiSelection", multiSelection);
        filesFragment.setArguments(bundle);
        attachFilesItemClick(filesFragment);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.mediaLayout, filesFragment, FilesFragment.TAG)
                .commit();
    }

    private void attachFilesItemClick(FilesFragment filesFragment) {
        // Toggles the clicked file. The done button and the view item appear only when the count
        // goes from 0 to 1 and hide only when it falls back to 0. For example, clicking A, then B,
        // then A, then B gives counts 1, 2, 1, 0: show on the first click, hide on the last.
        filesFragment.setOnItemClickListener(new FilesFragment.OnItemClickListener() {
            @Override
            public void onItemClick(MediaHelper.MediaFile mediaFile) {
                if (mSelectedMediaFiles.contains(mediaFile)) {
                    mSelectedMediaFiles.remove(mediaFile);
                    if (mSelectedMediaFiles.size() == 0) {
                        hideDoneButton();
                        mItemView.setVisible(false);
                    }
                } else {
                    mSelectedMediaFiles.add(mediaFile);
                    if (mSelectedMediaFiles.size() == 1){
                        showDoneButton();
                        mItemView.setVisible(true);
                    }
                }
            }
        });
    }

    private void attachAlbumItemClick(AlbumFragment albumFragment) {
        if (albumFragment != null)
            albumFragment.setOnItemClickListener(new AlbumFragment.OnItemClickListener() {
                @Override
                public void onItemClick(MediaHelper.Album album) {
                    showGallery(album, mIsMultiSelection);
                }
            });
    }

    private void attachGalleryItemClick(GalleryFragment galleryFragment) {
        if (galleryFragment != null)
            galleryFragment.setOnItemClickListener(new GalleryFragment.OnItemClickListener() {
                @Override
                public void onItemClick(MediaHelper.MediaFile mediaFile) {
                    if (mSelectedMediaFiles.contains(mediaFile)) {
                        mSelectedMediaFiles.remove(mediaFile);
                        if (mSelectedMediaFiles.size() == 0)
                            hideDoneButton();
                    } else {
                        mSelectedMediaFiles.add(mediaFile);
                        if (mSelectedMediaFiles.size() == 1)
                            showDoneButton();
                    }
                }
            });
    }

    private void showFileListDialog() {
        // Titles are filled in list order, so the dialog's "which" index points straight back into
        // the selection list.
        CharSequence[] files = new CharSequence[mSelectedMediaFiles.size()];
        for (int i = 0; i < mSelectedMediaFiles.size(); i++) {
            files[i] = mSelectedMediaFiles.get(i).getTitle();
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(LanguageManager.getText("OpenFile"))
                .setItems(files, (dialog, which) -> {
                    openFile(mSelectedMediaFiles.get(which));
                })
                .setPositiveButton(LanguageManager.getText("Cancel"), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();

    }

    private void openFile(MediaHelper.MediaFile mediaFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file path from getData is turned into a content URI for the viewer, typed with the
        // file's own MIME type.
        intent.setDataAndType(FilesUtil.getUriForFile(getApplicationContext(), new File(mediaFile.getData())), mediaFile.getMimeType());
        // Lets the app that handles the view intent read that URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void setMainTitle() {
        getSupportActionBar().setTitle(LanguageManager.getText("Album"));
    }

    private void setAlbumTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void showDoneButton() {
        // Runs only from GONE, so repeated calls while the button is shown, such as a second pick,
        // do nothing.
        if (mFabDone.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Shown at the start so the button is visible while it animates in.
                    mFabDone.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFabDone.startAnimation(animation);
        }
    }

    private void hideDoneButton() {
        // Mirrors showDoneButton: it runs only from VISIBLE.
        if (mFabDone.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden only at the end, so the exit animation plays on a visible button.
                    mFabDone.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFabDone.startAnimation(animation);
        }
    }

    private void done() {
        Intent intent = new Intent();
        // Sends the selection in click order under EXTRA_FILES, then finishes, which hands control
        // back to the caller.
        intent.putParcelableArrayListExtra(EXTRA_FILES, mSelectedMediaFiles);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
