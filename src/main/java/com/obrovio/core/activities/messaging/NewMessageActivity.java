/*
 * Hosts NewMessageFragment under the tag "newMessage" and hands it this activity's Intent extras
 * as arguments. The EXTRA_ keys name the values a caller such as the detail screen may prefill.
 * The toolbar's up button finishes the activity, and other menu items are passed on to the
 * fragment.
 */
package com.obrovio.core.activities.messaging;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.LocaleHelper;

public class NewMessageActivity extends AppCompatActivity {

	public static String EXTRA_USER_TO = "userTo";
	public static String EXTRA_SUBJECT = "subject";
	public static String EXTRA_BODY = "body";
	public static String EXTRA_CATEGORY = "category";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(LanguageManager.getText("NewMessage"));
		setContentView(R.layout.activity_new_message);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Runs only on first creation; after recreation the fragment manager restores the existing
		// fragment, so no new one is made.
		if (savedInstanceState == null) {
		NewMessageFragment fragment = new NewMessageFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layout_content, fragment, "newMessage");
		transaction.commit();
		// The arguments are the caller's extras; a launch without extras passes null.
		fragment.setArguments(getIntent().getExtras());
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context through LocaleHelper so the activity's resources use the locale
		// it applies.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_message, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			// The tag must match the one used in onCreate; if no fragment is found the item is
			// ignored, and true is still returned.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("newMessage");
			if (fragment != null) {
				fragment.onOptionsItemSelected(item);
			}
		}
		return true;
	}
}
