/*
 * Shows a list with one progress row per application being downloaded and keeps it current from
 * local broadcasts. onCreate reads the items from the launching intent, binds them to the adapter
 * and registers two receivers. Update broadcasts change one item's progress or description, or
 * advance mCurrentIndex; the activity closes once the index passes the last item, or when a close
 * broadcast arrives. finish unregisters both receivers, waits one second and plays a slide
 * transition. The back button is ignored.
 */
package com.obrovio.core.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.adapters.DownloadAdapter;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.PGLoginPlugin;
import com.obrovio.utils.LocaleHelper;

//=============================================================================
public class DownloadApplicationsActivity extends ListActivity {
	//=========================================================================
	// Local variables
	DownloadAdapter mAdapter;
	DownloadItem[] mItems;
	/**
	 * Index of the item that updates carrying appId 0 apply to. Each nextApp broadcast advances
	 * it.
	 */
	int mCurrentIndex = 0;
	
	//=========================================================================
	// LIFECYCLE
	
	//-------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);
        
        setTitle(LanguageManager.getText("DownloadApplicationsTitle"));
        
        // Get items to download applications
        mItems = DownloadItem.toArray(getIntent().getParcelableArrayExtra("DownloadItems"));
        // The adapter is built over mItems, which the update receiver changes before it calls
        // notifyDataSetChanged.
        setListAdapter(mAdapter = new DownloadAdapter(this, mItems));
        
        // Register receiver to update view
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateDownloadItemReceiver, new IntentFilter(Common.Actions.ACTION_UPDATE_ITEM));
		LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver, new IntentFilter(Common.Actions.ACTION_CLOSE));
		// When no download is in progress the activity closes at once. finish also unregisters
		// both receivers and waits one second before closing.
		if (!PGLoginPlugin.downloading) finish();
        
        Log.d("DownloadApplications", "onCreate");
    }
	
	@Override
	protected void attachBaseContext(Context ctx){
		super.attachBaseContext(LocaleHelper.onAttach(ctx));
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void onBackPressed() {}
	
	//-------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// Unregister receiver to update view
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateDownloadItemReceiver);
		// finish has already unregistered both receivers. LocalBroadcastManager ignores a receiver
		// that is not registered, so a second call here has no effect.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
		super.onDestroy();
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void finish() {
    	// Unregister receiver to update view
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateDownloadItemReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
		
		// Sleep before leaving
		try {Thread.sleep(1000);} catch (InterruptedException e) {}
		
		// Finish activity
        super.finish();
        // overridePendingTransition must follow super.finish directly so the slide applies to this
        // closing transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
	
	//-------------------------------------------------------------------------
    private int getItemIndexByAppId(long appId) {
    	// Linear search that returns the first item whose appId matches, or -1 when none does. On
    	// -1 the receiver drops the update.
    	int index = -1;
    	
    	for (int i = 0; i < mItems.length; i++) {
			if (mItems[i].getAppId() == appId) {
				index = i;
				break;
			}
		}
    	
    	return index;
    }
    
    //=========================================================================
	// EVENTS
	
	//-------------------------------------------------------------------------
	/** Receiver of action to update UI */
	private final BroadcastReceiver mUpdateDownloadItemReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Get extra with information to update UI
			int progress = intent.getExtras().getInt(Common.Extras.EXTRA_PROGRESS);
			String description = intent.getExtras().getString(Common.Extras.EXTRA_DESCRIPTION);
			boolean nextApp = intent.getExtras().getBoolean(Common.Extras.EXTRA_NEXT_APP);
			// A missing appId reads as 0, which means the update targets the item at
			// mCurrentIndex.
			long appId = intent.getExtras().getLong(Common.Extras.EXTRA_APP_ID, 0);
			
			// Check to go to next application
			if (nextApp) {
				// With three items, three nextApp broadcasts move the index 0→1→2→3, and the third
				// one closes the activity.
				mCurrentIndex++;
				if (mCurrentIndex >= mItems.length) {
					finish();
				}
				return;
			}
			
			// Get index application
			int index= mCurrentIndex;
			if (appId > 0) {
				// Get item by appId
				index = getItemIndexByAppId(appId);
			}
			if (index >= 0) {
				DownloadItem item = mItems[index];
				
				// Set progress
				if (progress >= 0) {
					// With appId 0 the progress goes to incrementProgress on the current item;
					// with an explicit appId it goes to setProgress. A negative progress, for
					// example -1, skips both but still lets a description through.
					if (appId == 0) item.incrementProgress(progress);
					else 			item.setProgress(progress);
				}
				// Set description
				if (description != null) {
					item.setDescription(description);
				}
				
				// Update UI
				mAdapter.notifyDataSetChanged();
			}
		}
    };
    
    //-------------------------------------------------------------------------
	/** Receiver to leave this activity */
	private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		// Closes regardless of how far mCurrentIndex has advanced.
    		finish();
    		Log.d("DownloadApplications", "mCloseReceiver");
    	}
    };
    
    //=========================================================================
};
