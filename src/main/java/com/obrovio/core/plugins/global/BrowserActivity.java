/*
 * A file picker rooted at the external storage path. The launching intent can pass allowed
 * extensions and a multi-selection flag, which are handed to a hosted BrowserFragment. Clicks from
 * the fragment either move into a directory or toggle a file in mSelectedFiles. The done button
 * and view menu item appear when the selection becomes non-empty and hide when it empties. Back
 * and up step to the parent directory and clear the selection, finishing at the root. Done returns
 * the selected files as EXTRA_FILES with RESULT_OK.
 */
package com.obrovio.core.plugins.global;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class BrowserActivity extends AppCompatActivity
{
    /**
     * Absolute form of the external path; goBack compares mCurrentDir against it to decide when to
     * finish instead of going up.
     */
    private final String ROOT_DIR = new File(FilesUtil.getExternalPath()).getAbsolutePath();
    private String[] mExtensions;
    /**
     * Starts at the root, moves down on directory clicks and up in goBack.
     */
    private File mCurrentDir = new File(ROOT_DIR);
    /**
     * Kept while moving into subfolders, cleared when going up, and returned by done.
     */
    private ArrayList<File> mSelectedFiles = new ArrayList<File>();
    private BrowserFragment mBrowserFragment = null;
    private boolean mIsMultiSelection = false;

    /**
     * Both are set in onCreateOptionsMenu; mItemView is shown only while at least one file is
     * selected.
     */
    MenuItem mItemSearch;
    MenuItem mItemView;

    FloatingActionButton mFabDone;

    public final static String EXTRA_EXTENSIONS = "extensions";
    public final static String EXTRA_MULTISELECTION = "multiSelection";
    public final static String EXTRA_FILES = "files";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setMainTitle();

        // Without these extras, mExtensions stays null, so the fragment lists all files, and
        // multi-selection stays off.
        if (getIntent() != null)
        {
            mExtensions = getIntent().getStringArrayExtra(EXTRA_EXTENSIONS);
            mIsMultiSelection = getIntent().getBooleanExtra(EXTRA_MULTISELECTION, false);
        }

        // initComponents must run before the fragment is set up, because click callbacks show or
        // hide mFabDone.
        initComponents();

        initBrowserFragment(mExtensions, mIsMultiSelection);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.media, menu);

        mItemSearch = menu.findItem(R.id.action_search);
        mItemView = menu.findItem(R.id.action_view);

        // The view action stays hidden until a file is selected.
        mItemView.setVisible(false);

        return true;
    }

    /**
     * Con varios archivos seleccionados muestra un diálogo para elegir cuál abrir;
     * con uno solo lo abre directamente.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up behaves like the back key: it moves to the parent directory and finishes only at the
        // root.
        if (item.getItemId() == android.R.id.home)
            goBack();
        else if (item.getItemId() == R.id.action_view)
        {
            if (mSelectedFiles.size() > 1)
                showFileListDialog();
            else
                openFile(mSelectedFiles.get(0));
        }
        return super.onOptionsItemSelected(item);
    }

    private void initComponents()
    {
        mFabDone = findViewById(R.id.fab_done);
        mFabDone.setVisibility(View.GONE);
        mFabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    /**
     * extensions is final so the click listener can reuse it for every directory it loads.
     */
    private void initBrowserFragment(final String[] extensions, boolean multiselection)
    {
        mBrowserFragment = new BrowserFragment();

        Bundle args = new Bundle();
        args.putString(BrowserFragment.EXTRA_DIR, mCurrentDir.getAbsolutePath());
        args.putStringArray(BrowserFragment.EXTRA_EXTENSIONS, extensions);
        args.putBoolean(BrowserFragment.EXTRA_MULTISELECTION, multiselection);
        mBrowserFragment.setArguments(args);

        mBrowserFragment.setOnItemClickListener(new BrowserFragment.OnItemClickListener()
        {
            public void onItemClick(File newFile)
            {
                // A file toggles its selection; anything else is treated as a directory to open.
                if (newFile.isFile())
                {
                    if (mSelectedFiles.contains(newFile))
                    {
                        mSelectedFiles.remove(newFile);

                        // Controls change only when the count crosses between 0 and 1. Example:
                        // going from one to two files leaves them shown, and removing the last one
                        // hides them.
                        if (mSelectedFiles.size() == 0)
                        {
                            hideDoneButton();
                            mItemView.setVisible(false);
                        }
                    }
                    else
                    {
                        mSelectedFiles.add(newFile);

                        if (mSelectedFiles.size() == 1)
                        {
                            showDoneButton();
                            mItemView.setVisible(true);
                        }
                    }
                }
                else
                {
                    // Entering a subfolder keeps the current selection; only goBack clears it.
                    mCurrentDir = newFile;
                    mBrowserFragment.loadFiles(mCurrentDir.getAbsolutePath(), extensions);
                    setTitle(mCurrentDir.getName());
                }
            }
        });

        // The fragment loads the first listing itself once it is attached.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.browserLayout, mBrowserFragment, BrowserFragment.TAG)
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    private void goBack()
    {
        // Finishing here without setResult gives the caller the default cancelled result.
        if (mCurrentDir.getAbsolutePath().equals(ROOT_DIR))
            finish();
        else
        {
            mCurrentDir = mCurrentDir.getParentFile();
            mBrowserFragment.loadFiles(mCurrentDir.getAbsolutePath(), mExtensions);

            mSelectedFiles.clear();
            mItemView.setVisible(false);
            hideDoneButton();

            // A slash is appended to the current path, so this matches when the external path ends
            // with one; the root then shows the "Device" title again.
            if (FilesUtil.getExternalPath().equalsIgnoreCase(mCurrentDir.getPath() + "/"))
                setMainTitle();
            else
                setTitle(mCurrentDir.getName());
        }
    }

    private void done()
    {
        if (mSelectedFiles.size() > 0)
        {
            Intent resultIntent = new Intent();
            // An ArrayList of File objects is Serializable, so the whole selection goes in one
            // extra.
            resultIntent.putExtra(EXTRA_FILES, mSelectedFiles);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void showFileListDialog()
    {
        String[] files = new String[mSelectedFiles.size()];

        for (int i=0; i<mSelectedFiles.size(); i++)
            files[i] = mSelectedFiles.get(i).getName();

        // Picking a row opens that file, and the Cancel button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(LanguageManager.getText("OpenFile"))
                .setItems(files, (dialog, which) -> openFile(mSelectedFiles.get(which)))
                .setPositiveButton(LanguageManager.getText("Cancel"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The MIME type comes from the file extension. The content URI comes from
     * FilesUtil.getUriForFile, with a read grant so the receiving app can read it. If no app can
     * handle it, a toast is shown instead.
     */
    private void openFile(File file)
    {
        try
        {
            String ext = FilesUtil.getFileExtension(file.getAbsolutePath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FilesUtil.getUriForFile(getApplicationContext(), file), mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(getApplicationContext(), LanguageManager.getText("CannotOpenFile"), Toast.LENGTH_SHORT).show();
        }
    }

    private void setMainTitle()
    {
        getSupportActionBar().setTitle(LanguageManager.getText("Device"));
    }

    private void setTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    /**
     * The animation starts only from GONE, so repeated calls while the button is shown do nothing.
     * Visibility becomes VISIBLE as the fade-in starts.
     */
    private void showDoneButton()
    {
        if (mFabDone.getVisibility() == View.GONE)
        {
            Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_in);
            myAnim.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation arg0)
                {
                    mFabDone.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation arg0) {}

                public void onAnimationEnd(Animation arg0) {}
            });
            mFabDone.startAnimation(myAnim);
        }
    }

    /**
     * The button stays visible until the fade-out ends and only then becomes GONE.
     */
    private void hideDoneButton()
    {
        if (mFabDone.getVisibility() == View.VISIBLE)
        {
            Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_out);
            myAnim.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation arg0) {}

                public void onAnimationRepeat(Animation arg0) {}

                public void onAnimationEnd(Animation arg0)
                {
                    mFabDone.setVisibility(View.GONE);
                }
            });
            mFabDone.startAnimation(myAnim);
        }
    }

}
