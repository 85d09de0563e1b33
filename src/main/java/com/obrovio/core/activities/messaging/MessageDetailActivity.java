/*
 * Hosts one MessageDetailFragment under a toolbar with an up arrow and passes the launching
 * intent's extras to it as arguments. The fragment is found again by a fixed tag, so the activity
 * can forward menu creation and every menu selection except up, which closes the activity.
 */
package com.obrovio.core.activities.messaging;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obrovio.core.R;
import com.obrovio.utils.LocaleHelper;

public class MessageDetailActivity extends AppCompatActivity {

    private static String TAG_MESSAGE_DETAIL = "messageDetail";
    /**
     * Extras key for callers; the activity never reads it itself and passes all extras through
     * unchanged.
     */
    public static String EXTRA_MESSAGE_WITH_CATEGORY = "messageWithCategory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        MessageDetailFragment detailFragment = new MessageDetailFragment();
        getSupportFragmentManager().beginTransaction().replace(
                R.id.layout_content, detailFragment, TAG_MESSAGE_DETAIL).commit();
        // commit() only schedules the transaction, so these arguments are in place before the
        // fragment's lifecycle runs.
        detailFragment.setArguments(getIntent().getExtras());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper before use, so resources resolve against the
        // context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_detail, menu);

        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(TAG_MESSAGE_DETAIL);
        if (fragment != null) {
            // The activity inflates its own menu first, then lets the fragment add to it.
            fragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(TAG_MESSAGE_DETAIL);
            if (fragment != null) {
                fragment.onOptionsItemSelected(item);
            }
        }
        // Always reports the item as handled, whether or not the fragment acted on it.
        return true;
    }
}
