/*
 * Shows the messaging screen. A drawer picks the inbox, sent box, outbox or a message category,
 * one list fragment shows one page of messages at a time, and a search box narrows that list. The
 * fields for box, category, filter and start index decide what every reload reads from the local
 * database. Each reload is posted to the main thread, where it fills the fragment and refreshes
 * the drawer counters. Background sync threads download new messages and categories and then
 * trigger a reload, and local broadcasts carrying a message id let other screens update, remove or
 * add rows.
 */
package com.obrovio.core.activities.messaging;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagingActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * Actions handled by mReceiver. Update and delete broadcasts must carry EXTRA_MESSAGE_ID as a
	 * long above zero, or they are ignored.
	 */
	public static String ACTION_UPDATE_MESSAGE = "com.obrovio.action.update_message";
	public static String ACTION_DELETE_MESSAGE = "com.obrovio.action.delete_message";
	public static String ACTION_NEW_MESSAGE = "com.obrovio.action.new_message";
	
	public static String EXTRA_MESSAGE_ID = "com.obrovio.extra.message_id";
	
    /**
     * Rows read from the database per page. With 30, the first load reads rows 0 to 29 and the
     * next load-more starts at 30.
     */
    static int MESSAGES_PAGE_SIZE = 30;
	
	// Elementos del menú
	SearchView mSearchView;
	/**
	 * Assigned only once the options menu is inflated and null before that, which is why the show
	 * and hide helpers check it.
	 */
	MenuItem mItemSend;
	
	// Estado actual de lo que se carga en la lista
	MessagingConnector.BoxType mCurrentBoxType = MessagingConnector.BoxType.INBOX;
	/**
	 * A value of -1 means a whole box is shown, as chosen by mCurrentBoxType. Any other value is a
	 * category id, and the list then reads inbox messages of that category.
	 */
	long mCurrentCategoryId = -1;
	/**
	 * Offset of the next page to read. It is reset to 0 for a fresh list and advanced by the
	 * number of rows each load returns.
	 */
	int mStartIndex = 0;
	/**
	 * Search criteria passed to every list query; null means no filter.
	 */
	Message mFilter = null;
	/**
	 * Set to true once an older-message download for the box returns nothing, and never cleared
	 * here. After that, load-more only pages through local rows for that box.
	 */
	boolean mIsInboxListCompleted = false;
	boolean mIsSentboxListCompleted = false;
	
	// Manejo del menú lateral
	int mNavigationItemSelectedId = 0;
	
	/**
	 * Builds the toolbar, floating button, drawer and list fragment, shows the stored data at
	 * once, then starts the network syncs, whose listeners reload the list and the categories. The
	 * receiver registered at the end is unregistered in onDestroy, so the two calls must stay
	 * paired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messaging);
		
		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the toolbar jumps the list back to its first row.
				scrollListToTop();
			}
		});
		
		// Nuevo mensaje
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MessagingActivity.this,
						                   NewMessageActivity.class);
				
				startActivity(intent);
			}
		});
		
		// Menú lateral
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this,
				drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		
		setTitle(LanguageManager.getText("Inbox"));
		
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// A null tint list keeps each category icon's own color instead of tinting every icon the
		// same.
		navigationView.setItemIconTintList(null);
		
		// Inbox is the starting selection. This stored id is unchecked when another item is picked
		// and checked again after categories resync.
		mNavigationItemSelectedId = R.id.nav_inbox;
		navigationView.getMenu().findItem(R.id.nav_inbox).setTitle(LanguageManager.getText("Inbox"));
		navigationView.getMenu().findItem(R.id.nav_sentbox).setTitle(LanguageManager.getText("Sentbox"));
		navigationView.getMenu().findItem(R.id.nav_outbox).setTitle(LanguageManager.getText("Outbox"));
		navigationView.getMenu().findItem(R.id.nav_categories).setTitle(LanguageManager.getText("CategoriesKey"));
		
		View header = navigationView.getHeaderView(0);
		TextView userNameText = header.findViewById(R.id.text_username);
		userNameText.setText(SystemVariables.getLogin());
		
		// Lista de mensajes
		InboxFragment inboxFragment = new InboxFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.layout_content, inboxFragment, "inbox")
				.commit();
		// Pull-to-refresh runs both syncs. The spinner is stopped when the message sync listener
		// reloads the list.
		inboxFragment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				syncMessages();
				syncCategories();
			}
		});
		inboxFragment.setOnItemClickListener(new InboxFragment.OnItemClickListener() {
			@Override
			public void onItemClick(MessageWithCategoryItem item) {
				Intent intent = new Intent(MessagingActivity.this, MessageDetailActivity.class);
				intent.putExtra(MessageDetailActivity.EXTRA_MESSAGE_WITH_CATEGORY, item);
				startActivity(intent);
			}
		});
		inboxFragment.setOnLoadMoreClickListener(new InboxFragment.OnLoadMoreClickListener() {
			@Override
			public void onClick() {
				// Load more may first fetch older messages from the server, then appends the next
				// local page.
				loadMoreMessagesAsync();
			}
		});
		
		// Carga inicial
		loadListAsync();
		loadCategoriesAsync();
		
		syncMessages();
		syncCategories();
		
		// Se registran los broadcast receivers
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_MESSAGE);
		filter.addAction(ACTION_DELETE_MESSAGE);
		filter.addAction(ACTION_NEW_MESSAGE);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is passed through LocaleHelper before the activity uses it, so
		// resources resolve with the context it returns.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	/**
	 * Se ejecuta al destruir la actividad
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Se eliminan los broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// Back first collapses an open search, then closes an open drawer, and only then leaves
		// the screen with the slide-down animation.
		if (!mSearchView.isIconified()) {
			mSearchView.setIconified(true);
		} else {
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START))
				drawer.closeDrawer(GravityCompat.START);
			else {
				super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Wires the search view and keeps a reference to the send item. The send item is later
		// shown only while a non-empty outbox is listed.
		getMenuInflater().inflate(R.menu.main, menu);
		
		SearchManager searchManager =(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem item = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) item.getActionView();
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d("onQueryTextSubmit", query);
				
				// An empty submit clears the filter. Otherwise the query goes into the subject
				// plus the sender field for the inbox, or the recipient field for other boxes,
				// matching the person each row shows.
				if(TextUtils.isEmpty(query)) {
					mFilter = null;
				} else {
					mFilter = new Message();
					mFilter.setSubject(query);
					
					if(mCurrentBoxType == MessagingConnector.BoxType.INBOX) {
						mFilter.setSource(query);
					} else {
						mFilter.setDestination(query);
					}
				}
				
				// Reloads from the first page, so the results replace the old rows instead of
				// being appended.
				loadListAsync();
				
				// Returning false lets SearchView also run its default submit handling.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
				Log.d("onQueryTextChange", query);
				
				// Typing alone never filters; only a submit reloads the list.
				return false;
			}
		});
		
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				Log.d("onClose", "close");
				// Closing the search drops the filter and reloads the full list from the first
				// page.
				mFilter = null;
				loadListAsync();
				return false;
			}
		});
		
		mItemSend = menu.findItem(R.id.action_send);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The send item uploads every queued outbox message, and the menu item still gets the
		// default handling afterwards.
		if (id == R.id.action_send) {
			sendOutBoxMessages();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		final int id = item.getItemId();
		
		// The checked-state swap is posted to the main thread and runs after this callback
		// returns. The list reloads below are started right away.
		updateUI(new Runnable() {
			@Override
			public void run() {
				DrawerLayout drawer = findViewById(R.id.drawer_layout);
				drawer.closeDrawer(GravityCompat.START);
				
				NavigationView navigationView = findViewById(R.id.nav_view);
				MenuItem selectedItem = navigationView.getMenu().findItem(mNavigationItemSelectedId);
				if(selectedItem != null) {
					selectedItem.setChecked(false);
				}
				// The previously checked item is found by its stored id and unchecked, then this
				// one is checked and its id stored for the next switch.
				item.setChecked(true);

				mNavigationItemSelectedId = id;
			}
		});
		
		if(id == R.id.nav_inbox) {
			// Inbox reloads when coming from another box, and also from a category view, which
			// lists inbox messages but has mCurrentCategoryId set.
			if(mCurrentBoxType != MessagingConnector.BoxType.INBOX
				      || (mCurrentBoxType == MessagingConnector.BoxType.INBOX
				             && mCurrentCategoryId != -1)) {
				setTitle(LanguageManager.getText("Inbox"));
				mCurrentBoxType = MessagingConnector.BoxType.INBOX;
				mCurrentCategoryId = -1;
				
				loadListAsync();
				closeSearchViewAsync();
			}
		} else if(id == R.id.nav_sentbox) {
			if(mCurrentBoxType != MessagingConnector.BoxType.SENTBOX) {
				setTitle(LanguageManager.getText("Sentbox"));
				mCurrentBoxType = MessagingConnector.BoxType.SENTBOX;
				mCurrentCategoryId = -1;
				
				loadListAsync();
				closeSearchViewAsync();
			}
		} else if(id == R.id.nav_outbox) {
			if(mCurrentBoxType != MessagingConnector.BoxType.OUTBOX) {
				setTitle(LanguageManager.getText("Outbox"));
				mCurrentBoxType = MessagingConnector.BoxType.OUTBOX;
				mCurrentCategoryId = -1;
				
				loadListAsync();
				closeSearchViewAsync();
			}
		} else if(id != mCurrentCategoryId) {
			setTitle(item.getTitle());
			mCurrentBoxType = MessagingConnector.BoxType.INBOX;
			mCurrentCategoryId = id;
			
			loadListAsync();
			closeSearchViewAsync();
		}
		
		return true;
	}
	
	private void addCategory(MessageCategory category) {
		NavigationView navigationView = findViewById(R.id.nav_view);
		SubMenu subMenu = navigationView.getMenu().findItem(R.id.nav_categories).getSubMenu();
		// The menu item id is the category id cast to int, which is how onNavigationItemSelected
		// recovers the category.
		MenuItem item = subMenu.add(0, (int)category.getIdMessageCategory(), 0, category.getName());
		item.setCheckable(true);
		// The icon is a flat color parsed from the stored value with a "#" prefix, so "FF0000"
		// becomes "#FF0000". Color.parseColor throws IllegalArgumentException for a string it
		// cannot parse.
		item.setIcon(new ColorDrawable(Color.parseColor("#" + category.getColor())));
		
		refeshNavigationView(navigationView);
	}
	
	/**
	 * Forces the drawer's list to redraw after submenu entries change. It notifies the adapter
	 * wrapped inside each ListView child's header adapter and skips children of any other type.
	 */
	private void refeshNavigationView(NavigationView navigationView) {
		int count = navigationView.getChildCount();
		
		for(int i=0; i<count; i++) {
			View view = navigationView.getChildAt(i);
			
			if(view != null && view instanceof ListView) {
				HeaderViewListAdapter adapter = (HeaderViewListAdapter)((ListView)view).getAdapter();
				((BaseAdapter)adapter.getWrappedAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Pins the send item to the toolbar; hideActionSend hides it and moves it back to the
	 * overflow.
	 */
	private void showActionSend() {
		if(mItemSend != null) {
			mItemSend.setVisible(true);
			mItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	private void hideActionSend() {
		if(mItemSend != null) {
			mItemSend.setVisible(false);
			mItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}
	
	private void loadCategoriesAsync() {
		// The short-lived thread only posts loadCategories to the main thread, so the work runs
		// after the current callback, not on the worker.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadCategories();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Rebuilds the categories submenu from the database. The submenu is always cleared first, so a
	 * null or empty result leaves it empty.
	 */
	private void loadCategories() {
		DatabaseManager dm = Global.getDatabaseManager(getApplicationContext());
		ArrayList<MessageCategory> categories = dm.getMessageCategories();
		
		clearCategories();
		
		if(categories != null && categories.size() > 0) {
			for(MessageCategory category : categories) {
				addCategory(category);
			}
		}
	}
	
	private void clearCategories() {
		NavigationView navigationView = findViewById(R.id.nav_view);
		SubMenu menu = navigationView.getMenu().findItem(R.id.nav_categories).getSubMenu();
		
		// Always removes the first entry until none are left, because removing an entry shifts the
		// ones after it down.
		while(menu.size() > 0) {
			MenuItem item = menu.getItem(0);
			menu.removeItem(item.getItemId());
		}
	}
	
	/**
	 * Reads one page of the box at mStartIndex, then replaces the fragment's rows on the first
	 * page or appends them otherwise. isEmpty tells the fragment that this read returned nothing.
	 * For example, with mStartIndex at 30 and 12 rows returned, the rows are appended and
	 * mStartIndex becomes 42.
	 */
	private void loadList(MessagingConnector.BoxType boxType, Message filter) {
		MessageWithCategoryItem[] items = getMessagesWithCategories(boxType, filter);
		
		boolean isEmpty = items.length == 0;
		
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		
		if(mStartIndex == 0) {
			inboxFragment.setItems(items, isEmpty);
		} else {
			inboxFragment.addItems(items, isEmpty);
		}
		
		mStartIndex += items.length;
		
		setBoxesMessagesCountInNavigationMenu();
	}
	
	private void loadListAsync(final MessagingConnector.BoxType boxType, final Message filter) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The send item is always hidden first and shown again only for a
						// non-empty outbox, so switching away from the outbox removes it. A failed
						// read is logged and shown as a toast, and the swipe spinner stops in
						// either case.
						hideActionSend();
						
						try {
							loadList(boxType, filter);
							
							if(boxType == MessagingConnector.BoxType.OUTBOX && getListItemCount() > 0) {
								showActionSend();
							}
						}  catch (Exception e) {
							AMPLogManager.error(Global.getStackTraceLog("loadList", e));
							Toast.makeText(getApplicationContext(),
									       LanguageManager.getText("GetMessagesError"),
									       Toast.LENGTH_SHORT)
									.show();
						}
						
						setRefreshing(false);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Same paging as the box version, but reads inbox messages of one category.
	 */
	private void loadList(long category, Message filter) {
		MessageWithCategoryItem[] items = getMessagesWithCategories(category, filter);
		
		boolean isEmpty = items.length == 0;
		
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		
		if(mStartIndex == 0) {
			inboxFragment.setItems(items, isEmpty);
		} else {
			inboxFragment.addItems(items, isEmpty);
		}
		
		mStartIndex += items.length;
		
		setBoxesMessagesCountInNavigationMenu();
	}
	
	private void loadListAsync(final long category, final Message filter) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Category lists never show the send action.
						hideActionSend();
						
						try {
							loadList(category, filter);
						} catch (Exception e) {
							AMPLogManager.error(Global.getStackTraceLog("loadList", e));
							Toast.makeText(getApplicationContext(),
									LanguageManager.getText("GetMessagesError"),
									Toast.LENGTH_SHORT)
									.show();
						}
						
						setRefreshing(false);
					}
				});
			}
		}).start();
	}
	
	private void loadListAsync() {
		// Fresh load starting from the first page.
		loadListAsync(true);
	}
	
	/**
	 * When reset is false, mStartIndex is kept, so the next page is appended. A set category id
	 * takes priority over the box type.
	 */
	private void loadListAsync(boolean reset) {
		if(reset) {
			mStartIndex = 0;
		}
		
		if(mCurrentCategoryId == -1) {
			loadListAsync(mCurrentBoxType, mFilter);
		} else {
			loadListAsync(mCurrentCategoryId, mFilter);
		}
	}
	
	/**
	 * Replaces the matching row and refreshes the drawer counters. Nothing happens while no
	 * fragment is attached.
	 */
	private void updateListMessage(Message message) {
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		if(inboxFragment != null) {
			inboxFragment.updateItem(message);
			
			setBoxesMessagesCountInNavigationMenu();
		}
	}
	
	private void deleteListMessage(long id) {
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		if(inboxFragment != null) {
			inboxFragment.deleteItem(id);
			
			setBoxesMessagesCountInNavigationMenu();
		}
	}
	
	private void scrollListToTop() {
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		if(inboxFragment != null) {
			inboxFragment.scrollToTop();
		}
	}
	
	/**
	 * Returns 0 while no fragment is attached.
	 */
	private int getListItemCount() {
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		if(inboxFragment != null) {
			return inboxFragment.getItemCount();
		} else {
			return 0;
		}
	}
	
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.layout_content);
	}
	
	/**
	 * Picks the query for the current box, page and filter. Any other box type yields null, which
	 * the converter below turns into an empty array.
	 */
	private MessageWithCategoryItem[] getMessagesWithCategories(MessagingConnector.BoxType boxType, Message filter) {
		DatabaseManager dm = Global.getDatabaseManager(getApplicationContext());
		
        ArrayList<Message> messages = boxType == MessagingConnector.BoxType.INBOX ?
                                      dm.getInboxMessagesByRangeFiltered(mStartIndex, MESSAGES_PAGE_SIZE, filter)
                                      : (boxType == MessagingConnector.BoxType.SENTBOX ?
                                      dm.getSentboxMessagesByRangeFiltered(mStartIndex, MESSAGES_PAGE_SIZE, filter)
                                      : (boxType == MessagingConnector.BoxType.OUTBOX ?
                                      dm.getOutboxMessagesByRangeFiltered(mStartIndex, MESSAGES_PAGE_SIZE, filter)
                                      : null));
		
		return getMessagesWithCategories(messages, boxType);
	}
	
	private MessageWithCategoryItem[] getMessagesWithCategories(long category, Message filter) {
		DatabaseManager dm = Global.getDatabaseManager(getApplicationContext());
		
		ArrayList<Message> messages = dm.getMessagesByCategoryAndBoxTypeRangeFiltered(category,
                                                        MessagingConnector.BoxType.INBOX, mStartIndex, MESSAGES_PAGE_SIZE, filter);
		
		return getMessagesWithCategories(messages, MessagingConnector.BoxType.INBOX);
	}
	
	/**
	 * Converts messages into rows and caches each category looked up during this call, so a
	 * repeated id hits the database once. A missing category is not cached and falls back to the
	 * unclassified name, the default color and id -1. Inbox rows show the sender and keep the
	 * downloaded flag; other boxes show the recipient and count as downloaded.
	 */
	private MessageWithCategoryItem[] getMessagesWithCategories(ArrayList<Message> messages, MessagingConnector.BoxType boxType) {
		MessageWithCategoryItem[] items;
		
		if(messages != null && messages.size() > 0) {
			items = new MessageWithCategoryItem[messages.size()];
			
			HashMap<Long, MessageCategory> categories = new HashMap<>();
			MessageCategory category;
			
			String name;
			String color;
			long idMessageCategory;
			boolean downloaded;
			
			String unclasifiedName = LanguageManager.getText("UnclasifiedCategoryKey");
			String unclasifiedColor = getString(R.string.msg_category_default_color);
			String userName;
			
			DatabaseManager dm = Global.getDatabaseManager(getApplicationContext());
			
			int index = 0;
			for(Message message : messages) {
				category = null;
				if(categories.containsKey(message.getCategory())) {
					category = categories.get(message.getCategory());
				} else {
					category = dm.getMessageCategoryById(message.getCategory());
					
					if(category != null) {
						categories.put(message.getCategory(), category);
					}
				}
				
				if(category != null) {
					name = category.getName();
					color = category.getColor();
					idMessageCategory = category.getIdMessageCategory();
				} else {
					name = unclasifiedName;
					color = unclasifiedColor;
					idMessageCategory = -1;
				}
				
				if(boxType == MessagingConnector.BoxType.INBOX) {
					downloaded = message.getDownloaded();
					userName = getUserCompleteName(message.getSource());
				} else {
					downloaded = true;
					userName = getUserCompleteName(message.getDestination());
				}
				
				items[index++] = new MessageWithCategoryItem(message.getId(),
                                message.getSource(), message.getDestination(), userName, message.getSubject(), message.getTimestamp(),
                                downloaded, idMessageCategory, name, color, boxType);
			}
		} else {
			items = new MessageWithCategoryItem[0];
		}
		
		return items;
	}
	
	private String getUserCompleteName(String login) {
		// Removes the first match of digits/digits/ from the login, so "12/3/user" becomes "user".
		// Both digit runs may be empty, so "//user" also becomes "user". If a local user matches
		// the result, that user's full name is returned instead.
		String userName = login.replaceFirst("\\d*/\\d*/", "");
		
		UserContract user = Global.getDatabaseManager(getApplicationContext()).getUser(userName);
		if(user != null) {
			userName = user.getFullUserName();
		}
		
		return userName;
	}
	
	private void setRefreshing(boolean refresh) {
		InboxFragment inboxFragment = (InboxFragment)getCurrentFragment();
		if(inboxFragment != null) {
			inboxFragment.setRefreshing(refresh);
		}
	}
	
	/**
	 * The inbox badge counts messages not yet downloaded, while the outbox badge counts every
	 * queued message. A zero count leaves the plain title; three undownloaded inbox messages give
	 * the localized Inbox text followed by " (3)".
	 */
	private void setBoxesMessagesCountInNavigationMenu() {
		DatabaseManager dm = Global.getDatabaseManager(getApplicationContext());
		
		int inbox = dm.getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType.INBOX);
		int outbox = dm.getMessagesCountByBoxType(MessagingConnector.BoxType.OUTBOX);
		
		NavigationView navigationView = findViewById(R.id.nav_view); 
		
		String title;
		
		title = LanguageManager.getText("Inbox");
		if(inbox > 0) {
			title += String.format(" (%d)", inbox);
		}
		navigationView.getMenu().findItem(R.id.nav_inbox).setTitle(title);
		
		title = LanguageManager.getText("Outbox");
		if(outbox > 0) {
			title += String.format(" (%d)", outbox);
		}
		navigationView.getMenu().findItem(R.id.nav_outbox).setTitle(title);
	}
	
	private void closeSearchViewAsync() {
		// Posted so the search collapses after the current navigation handling finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeSearchView();
					}
				});
			}
		}).start();
	}
	
	private void closeSearchView() {
		while(true) {
			if(!mSearchView.isIconified()) {
				mSearchView.setIconified(true);
			} else {
				break;
			}
		}
	}
	
	/**
	 * Downloads newer inbox messages and then newer sent messages on a SynchroThread, and
	 * success() or error(e) reaches mSynchroMessagesListener. If the inbox download throws, the
	 * sent download is skipped.
	 */
	private void syncMessages() {
		SynchroThread thread = new SynchroThread() {
			@Override
			public void doRun() {
				try {
                    MessagingManager.downloadAndInsertNewerInboxMessages();
                    MessagingManager.downloadAndInsertNewerSentboxMessages();

					success();
				} catch (Exception e) {
					error(e);
				}
			}
		};
		thread.setSynchroThreadListener(mSynchroMessagesListener);
		thread.start();
	}
	
	/**
	 * On both outcomes the list is reloaded from local data on the main thread and the swipe
	 * spinner is stopped; errors also show a toast and are logged.
	 */
	private SynchroThreadListener mSynchroMessagesListener = new SynchroThreadListener() {
		@Override
		public void onSuccess(Object... params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadListAsync();
					
					setRefreshing(false);
				}
			});
		}
		
		@Override
		public void onError(Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							       LanguageManager.getText("CannotSyncMessages"),
							       Toast.LENGTH_SHORT)
							.show();
					
					loadListAsync();
					
					setRefreshing(false);
				}
			});
			
			AMPLogManager.error(Global.getStackTraceLog("syncMessage", e));
		}
	};

	/**
	 * Category sync; a failure is only logged and leaves the current submenu as it is.
	 */
	private void syncCategories() {
		SynchroThread thread = new SynchroThread() {
			@Override
			public void doRun() {
				try {
					MessagingManager.downloadAndInsertMessageCategories();

					success();
				} catch (Exception e) {
					error(e);
				}
			}
		};
		thread.setSynchroThreadListener(mSynchroCategoriesListener);
		thread.start();
	}
	
	private SynchroThreadListener mSynchroCategoriesListener = new SynchroThreadListener() {
		@Override
		public void onSuccess(Object... params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rebuilding the submenu drops its check marks, so the stored selected id is
					// checked again.
					loadCategories();

					NavigationView navigationView = findViewById(R.id.nav_view);
					MenuItem selectedItem = navigationView.getMenu().findItem(mNavigationItemSelectedId);
					if(selectedItem != null) {
						selectedItem.setChecked(true);
					}
				}
			});
		}
		
		@Override
		public void onError(Exception e) {
			AMPLogManager.error(Global.getStackTraceLog("syncCategories", e));
		}
	};
	
	private void sendOutBoxMessages() {
		// The progress dialog shown here is dismissed by mSendOutboxMessagesListener on either
		// outcome.
		UIHelper.showProgressDialog(this,
				                    LanguageManager.getText("SendingMessage"),
				                    "");
		
		SynchroThread thread = new SynchroThread() {
			@Override
			public void doRun() {
				try {
					ArrayList<Message> messages = getOutboxMessages();
					
					for(Message message : messages) {
						final long idMessage = message.getId();
						
						// Each message is deleted locally only after its send returns, and its row
						// is then removed on the main thread. If a send throws, the loop stops:
						// messages already sent stay deleted and the rest remain queued.
						MessagingManager.sendMessage(message, MessagingConnector.BoxType.OUTBOX);
						
						// Se elimina el mensaje localmente al enviarse correctamente
						Global.getDatabaseManager().deleteMessageById(String.valueOf(idMessage));
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								deleteListMessage(idMessage);
							}
						});
					}
					
					success();
				} catch (Exception e) {
					error(e);
				}
			}
		};
		thread.setSynchroThreadListener(mSendOutboxMessagesListener);
		thread.start();
	}
	
	private SynchroThreadListener mSendOutboxMessagesListener = new SynchroThreadListener() {
		@Override
		public void onSuccess(Object... params) {
			// Called on the sync thread, but loadListAsync posts its list work to the main thread.
			// It reloads from the first page after the sends.
			loadListAsync();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UIHelper.dismissProgressDialog();
				}
			});
		}
		
		@Override
		public void onError(Exception e) {
			// On failure the list is not reloaded; rows already removed for sent messages stay
			// removed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UIHelper.dismissProgressDialog();
					
					Toast.makeText(getApplicationContext(),
		                           LanguageManager.getText("CannotCompleteAllSendings"),
		                           Toast.LENGTH_SHORT)
		                 .show();
				}
			});
		}
	};
	
	private ArrayList<Message> getOutboxMessages() {
		DatabaseManager dm = Global.getDatabaseManager(getApplicationContext());
		
		return dm.getOutboxMessages();
	}
	
	/**
	 * Actualiza la interfaz de usuario
	 * @param runnable El objeto Runnable con las acciones a realizar
	 */
	private void updateUI(final Runnable runnable) {
		// Posts the runnable to the main thread from a new thread, so it runs after the current
		// main-thread callback returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(runnable);
			}
		}).start();
	}
	
	private void loadMoreMessagesAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread. With a network, older messages may be downloaded first,
				// and failures are only logged. In every case the next local page is then appended
				// through loadListAsync(false).
				if(NetworkManager.isNetworkAvailable(getApplicationContext())) {
					try {
						loadMoreMessages();
					} catch (Exception e) {
						String error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
						AMPLogManager.error("loadMoreMessages - No se han podido cargar nuevos mensajes: " + error);
					} finally {
						loadListAsync(false);
					}
				} else {
					loadListAsync(false);
				}
			}
		}).start();
	}
	
	/**
	 * Downloads older messages only once the list already shows at least as many rows as are
	 * stored locally. For example, 30 rows shown and 30 stored inbox messages trigger a download,
	 * and a download returning 0 marks the inbox complete. The outbox has no branch, so nothing is
	 * downloaded there.
	 */
	private void loadMoreMessages() throws Exception {
		DatabaseManager dm = Global.getDatabaseManager(this);
		
		int count = 0;
		int items = getListItemCount();
		
		if(mCurrentBoxType == MessagingConnector.BoxType.INBOX && !mIsInboxListCompleted) {
			// In a category view the count is that category's messages, but the download below
			// still fetches older inbox messages in general.
			count = (mCurrentCategoryId == -1) ? dm.getMessagesCountByBoxType(MessagingConnector.BoxType.INBOX)
					                      	   : dm.getMessagesCountByCategory(mCurrentCategoryId);
			
			if(items >= count) {
				count = MessagingManager.downloadAndInsertOlderInboxMessages();

				if(count == 0) {
					mIsInboxListCompleted = true;
				}
			}
		} else if(mCurrentBoxType == MessagingConnector.BoxType.SENTBOX && !mIsSentboxListCompleted) {
			count = dm.getMessagesCountByBoxType(MessagingConnector.BoxType.SENTBOX);
			
			if(items >= count) {
                count = MessagingManager.downloadAndInsertOlderSentboxMessages();

				if(count == 0) {
					mIsSentboxListCompleted = true;
				}
			}
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action. Update re-reads the message by id and replaces its row,
			// delete removes the row, and a new message reloads the list only while the outbox or
			// sent box is shown.
			if(intent.getAction().equals(MessagingActivity.ACTION_UPDATE_MESSAGE)) {
				// The id defaults to 0 when the extra is missing, so such broadcasts fail the
				// check below and are ignored.
				long id = intent.getLongExtra(MessagingActivity.EXTRA_MESSAGE_ID, 0);
				
				if(id > 0) {
					Message message = Global.getDatabaseManager(getApplicationContext()).getMessageById(String.valueOf(id));
					
					if(message != null) {
						updateListMessage(message);
					}
				}
			} else if(intent.getAction().equals(MessagingActivity.ACTION_DELETE_MESSAGE)) {
				long id = intent.getLongExtra(MessagingActivity.EXTRA_MESSAGE_ID, 0);
				
				if(id > 0) {
					deleteListMessage(id);
				}
			} else if(intent.getAction().equals(MessagingActivity.ACTION_NEW_MESSAGE)) {
				if(mCurrentBoxType == MessagingConnector.BoxType.OUTBOX
						|| mCurrentBoxType == MessagingConnector.BoxType.SENTBOX) {
					loadListAsync();
				}
			}
		}
	};
}
