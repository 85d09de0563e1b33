/*
 * Connects the app's HTML screens to native Android services as a Cordova plugin. It moves between
 * local screen files, copies values between screen fields and the in-memory entity data described
 * by the application's data binding, saves that data, and serves file, resource, log, device and
 * permission requests. execute picks a handler by action name, and most handlers run on the
 * Cordova thread pool, where they parse their JSON arguments and usually call a same-named
 * overload that does the work and replies through the CallbackContext. Screen and entity state
 * lives in Global statics (_App, _Entity, _EntityWork, _Session, _PagesStack), which many actions
 * read and change. File picking spans several callbacks: the GetFile action stores its request in
 * fields, and permission results, the settings screen and BrowserActivity's result resume it
 * through onRequestPermissionResult and onActivityResult.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import com.obrovio.core.BuildConfig;
import com.obrovio.core.data.html.ActionBindingScreenDefinition;
import com.obrovio.core.data.html.BaseField;
import com.obrovio.core.data.html.CheckField;
import com.obrovio.core.data.html.ComboField;
import com.obrovio.core.data.html.DatePickerField;
import com.obrovio.core.data.html.DateTimePickerField;
import com.obrovio.core.data.html.Html;
import com.obrovio.core.data.html.ImageField;
import com.obrovio.core.data.html.LabelField;
import com.obrovio.core.data.html.ListField;
import com.obrovio.core.data.html.ListFilterField;
import com.obrovio.core.data.html.PasswordField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.data.html.TextAreaField;
import com.obrovio.core.data.html.TextField;
import com.obrovio.core.data.html.TimePickerField;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ScreenDataManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.plugins.global.BrowserActivity;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.applications.ActionControl;
import com.obrovio.data.services.applications.ActionEvent;
import com.obrovio.data.services.applications.ActionMethod;
import com.obrovio.data.services.applications.ActionScreen;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DataBinding;
import com.obrovio.data.services.applications.DataBindingControl;
import com.obrovio.data.services.applications.DataBindingField;
import com.obrovio.data.services.applications.DataBindingField.DataBindingFieldType;
import com.obrovio.data.services.applications.DataBindingScreen;
import com.obrovio.data.services.applications.LayoutDefinition;
import com.obrovio.data.services.applications.LayoutScreen;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.Base64Util;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.NameValuePair;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS side calls this plugin with an action name and a JSONArray of arguments, and replies go
 * back through callbackContext. Helpers called here without qualification, such as error,
 * sendErrorResponse, sendInsuficientParams, getJsonObject and getScreenFromJsonNew, are inherited.
 */
public class PGGlobalPlugin extends BasePlugin {

	/**
	 * Orientation names read from a screen definition, which setOrientation maps to ActivityInfo
	 * constants. "all" has no branch of its own, so it ends in SCREEN_ORIENTATION_USER like any
	 * unrecognised name.
	 */
	static final String ALL = "all";
	static final String PORTRAIT = "portrait";
	static final String PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
	static final String LANDSCAPE = "landscape";
	static final String LANDSCAPE_LEFT = "landscapeLeft";
	static final String LANDSCAPE_RIGHT = "landscapeRight";

	/**
	 * Request code for the BrowserActivity file picker started in getFile; onActivityResult
	 * matches it to read the chosen files.
	 */
	static final int GET_FILE_CODE = 3000;

	/**
	 * Name of the primary key column. List items are maps keyed by column name, and the selected
	 * item's $PK entry is the value stored or compared for list fields.
	 */
	static final String PK = "$PK";

	static ArrayList<String> m_ImagesToDelete = null;

	/**
	 * Request code given to the never-ask permission dialogs. When the user comes back from the
	 * app settings screen, onActivityResult sees this code and checks the permissions again.
	 */
	private final static int CODE_REQUEST_APPLICATION_SETTINGS = 1000;

	// Request permissions
	private final static int CODE_PERMISSION_GET_FILE = 1000;
	private final static int CODE_PERMISSION_MEDIA_IMAGES = 1001;
	private final static int CODE_PERMISSION_MEDIA_VIDEO = 1002;
	private final static int CODE_PERMISSION_MEDIA_AUDIO = 1003;
	/**
	 * Which flow last asked for permissions. After the settings screen, onActivityResult resumes
	 * file picking only when this equals CODE_PERMISSION_GET_FILE.
	 */
	private int mCurrentPermissionRequestCode = 0;

	/**
	 * File request kept while permissions are pending, so getFile can be called with it once the
	 * permission or settings callback arrives.
	 */
	private FileRequest mFileRequest;
	/**
	 * Set by getFile(CallbackContext, FileRequest) and read later by sendFileResponse. It decides
	 * between replying with a JSON array of all chosen files and an object for the first file.
	 */
	private boolean mIsFileMultiSelection = false;

	/**
	 * Dispatches on the exact, case-sensitive action name. Almost every branch only schedules work
	 * on the thread pool and returns true at once, and the JS result arrives later through the
	 * callback. Exit differs: exit() runs on the calling thread and success is sent right after
	 * it.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// Kept in the shared field because onActivityResult and onRequestPermissionResult get no
		// callback parameter. Each new call overwrites it, so those callbacks answer whichever
		// action reached execute last.
		this.callbackContext = callbackContext;

		Log.d("Plugin", action);

		try {
			if (action.equals("GoTo")) {
				goTo(action, args, callbackContext);
				return true;
			}

			if (action.equals("GoBack")) {
				goBack(action, args, callbackContext);
				return true;
			}

			if (action.equals("GoToLogin")) {
				goToLogin(action, args, callbackContext);
				return true;
			}

			if (action.equals("GoToAppList")) {
				goToAppList(action, args, callbackContext);
				return true;
			}

			if (action.equals("GoToApp")) {
				goToApp(action, args, callbackContext);
				return true;
			}

			if (action.equals("PageLoaded")) {
				pageLoaded(action, args, callbackContext);
				return true;
			}

			if (action.equals("SetData_")) {
				setData(action, args, callbackContext);
				return true;
			}

			if (action.equals("SaveData")) {
				saveData(action, args, callbackContext);
				return true;
			}

			if (action.equals("SelectionChange")) {
				selectionChange(action, args, callbackContext);
				return true;
			}

			if (action.equals("LoadFields_")) {
				loadFields(action, args, callbackContext);
				return true;
			}

			if (action.equals("GetPendingData")) {
				getPendingData(action, args, callbackContext);
				return true;
			}

			// Location tracking is accepted as a no-op: both actions succeed without starting or
			// stopping anything.
			if(action.equals("StartLocation")) {
				callbackContext.success();
				return true;
			}

			if(action.equals("StopLocation")) {
				callbackContext.success();
				return true;
			}

			if (action.equals("LoadEntity")) {
				loadEntity(action, args, callbackContext);
				return true;
			}

			if (action.equals("Exit")) {

				exit();

				callbackContext.success();

				return true;

			} else if (action.equals("CleanData")) {
				cleanData(action, args, callbackContext);

				return true;
			} else if (action.equals("OpenPDF") || action.equals("OpenFile")) {

				openFile(action, args, callbackContext);

				return true;
			} else if (action.equals("SetSessionValue") || action.equals("SetSessionObject")) {
				setSessionValue(action, args, callbackContext);

				return true;
			} else if (action.equals("GetSessionValue") || action.equals("GetSessionObject")) {
				getSessionValue(action, args, callbackContext);

				return true;
			} else if (action.equals("GetDataEntity")) {

				getDataEntity(action, args, callbackContext);

				return true;
			} else if (action.equals("MoveFile")) {
				moveFile(action, args, callbackContext);

				return true;
			} else if (action.equals("GetLocaleStrings")) {
				getLocaleStrings(action, args, callbackContext);

				return true;
			} else if (action.equals("LaunchApp")) {
				launchApp(action, args, callbackContext);

				return true;
			} else if (action.equals("LaunchAction")) {
				launchAction(action, args, callbackContext);

				return true;
			} else if (action.equals("GetDeviceInfo")) {
				getDeviceInfo(action, args, callbackContext);

				return true;
			} else if (action.equals("OpenResource")) {
				openResource(action, args, callbackContext);

				return true;
			} else if (action.equals("GetResource")) {
				getResource(action, args, callbackContext);

				return true;
			} else if (action.equals("GetFile")) {
				getFile(action, args, callbackContext);

				return true;
			} else if (action.equals("WriteLog")) {
				writeLog(action, args, callbackContext);

				return true;
			} else if (action.equals("GetNfcInfo")) {
				getNfcInfo(action, args, callbackContext);

				return true;
			} else if (action.equals("GetSystemUtcDate")) {
				getSystemUtcDate(action, args, callbackContext);

				return true;
			} else if (action.equals("GetFileFromBase64")) {
				getFileFromBase64(action, args, callbackContext);

				return true;
			} else if (action.equals("GetBase64FromFile")) {
				getBase64FromFile(action, args, callbackContext);

				return true;
			} else if (action.equals("SendLogFiles")) {
				sendLogFiles(action, args, callbackContext);

				return true;
			}

		} catch (Exception e) {
			// Exceptions thrown on the calling thread land here, for example from exit() or while
			// scheduling. Work inside the pool tasks reports its own errors. After error()
			// replies, control falls through to return false.
			error(callbackContext, action, e);
		}

		// Reached for unknown action names and after a caught exception; Cordova treats false as
		// an invalid action.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case GET_FILE_CODE: {
				ArrayList<File> files = null;

				if (resultCode == Activity.RESULT_OK && data != null) {
					// BrowserActivity returns the chosen files as a serializable "files" extra. On
					// cancel or a missing Intent the list stays null, and sendFileResponse then
					// reports "Files not found".
					files = (ArrayList<File>) data.getSerializableExtra("files");
				}

				sendFileResponse(files);
				break;
			}
			// Return from the app settings screen opened by a never-ask dialog. File picking
			// resumes only if that flow started the request and the same permissions the GetFile
			// action checks are now held: images, video and audio on API 33+, storage below that.
			// Otherwise the pending call gets no result.
			case CODE_REQUEST_APPLICATION_SETTINGS:
				if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_FILE) {
					boolean hasAllPermissions = false;

					// Check permissions
					if (Build.VERSION.SDK_INT >= 33) {
						if (hasMediaImagesPermission() && hasMediaVideoPermission() && hasMediaAudioPermission()) {
							hasAllPermissions = true;
						}
					} else {
						hasAllPermissions = hasStoragePermission();
					}

					if (hasAllPermissions) {
						getFile(callbackContext, mFileRequest);
					} else {
						sendNoResult(callbackContext);
					}
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reacts to the four read permissions that file picking requests; any other permission is only
	 * logged. For each matching entry the outcome is judged by grantResults[0].
	 */
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

		// Validate if the permission is for read storage
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES) || permissions[i].equals(Manifest.permission.READ_MEDIA_VIDEO) || permissions[i].equals(Manifest.permission.READ_MEDIA_AUDIO)) {

				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					switch (requestCode) {
						case CODE_PERMISSION_GET_FILE:

							// On API 33 and later the picker opens only once READ_MEDIA_AUDIO is
							// also held. Otherwise audio is requested next under the same request
							// code, so its answer comes back through this method.
							if (Build.VERSION.SDK_INT >= 33) {
								// Check permissions
								if (hasMediaAudioPermission()) {
									getFile(callbackContext, mFileRequest);
								} else {
									// The request is started from a new thread, and
									// requestMediaAudioPermission posts the dialog and the request
									// to the UI thread itself.
									new Thread(() -> {
										requestMediaAudioPermission(requestCode);
									}).start();
								}
							} else {
								getFile(callbackContext, mFileRequest);
							}
							break;
					}
				} else {
					// A denied permission ends the pending file request with sendNoResult rather
					// than an error.
					sendNoResult(callbackContext);
				}
			}
		}

		// Logs every permission and grant result, including those not handled above.
		Global.logPermission(permissions, grantResults);
	}

	// GoTo("pagename") -> html
	private void goTo(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Runs on a pool thread. A "page-id-" prefix on the first argument is removed, so
		// "page-id-home" and "home" name the same page. With no arguments the call fails with
		// insufficient parameters.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					if (args.length() > 0) {
						String page = args.getString(0).replace("page-id-", "");

						goTo(callbackContext, page);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	/**
	 * Loads a local screen file into the WebView and records it on the page stack. The page is
	 * URL-decoded with the default charset and then lowercased as a whole, so the disk check only
	 * finds files whose full path is lowercase. On success it replies at once and does not wait
	 * for the page to load.
	 */
	private void goTo(CallbackContext callbackContext, String page) throws UnsupportedEncodingException {

		String url = URLDecoder.decode(page, Charset.defaultCharset().name()).toLowerCase();
		String originalUrl = url;

		if (url.startsWith("file://")) {
			originalUrl = url;
			url = originalUrl.replace("file://", "");
		} else {
			originalUrl = "file://" + url;
		}

		// Construir ruta archivo html
		if (FilesUtil.exists(url)) {
			// Hides the soft keyboard before the page changes.
			DeviceUtil.hideSoftInputFromWindow(getActivity(), webView.getView());

			Global.checkAppUrl(getActivity().getApplicationContext(), originalUrl);

			// Deshabilitando el javascript que captura el botón atrás
			webView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, false);
			// postMessage delivers "goToScreen" with the URL to the other plugins' onMessage
			// before the WebView starts loading.
			webView.postMessage("goToScreen", originalUrl);
			webView.loadUrl(originalUrl);

			// If the page is already on the stack, everything above it and the page itself are
			// popped before it is pushed again, so revisiting a page cuts the history back to it.
			// Stack [A, B, C] and goTo B: C and B are popped and B is pushed, leaving [A, B].
			if (Global._PagesStack.contains(originalUrl)) {
				while (Global._PagesStack.size() > 0 && !Global._PagesStack.pop().equals(originalUrl)) ;
			}

			Global._PagesStack.push(originalUrl);

			callbackContext.success();
		} else {
			// The reply to JS replaces the data directory prefix with "datadir", while the warning
			// log keeps the full decoded path.
			callbackContext.error(LanguageManager.getText("ScreenNotFound") + ":" + originalUrl.replace(Path.getDataDir().toLowerCase(), "datadir"));
			AMPLogManager.warn(LanguageManager.getText("ScreenNotFound") + ":" + url);
		}
	}

	// GoBack() -> html
	private void goBack(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Pops the current page and returns to the one below it, which goTo then pops and pushes
		// again. Stack [A, B]: B is popped, A is peeked, and goTo(A) pops A and pushes it, leaving
		// [A]. With one entry, that entry is popped and reloaded; with an empty stack the login
		// URL from Global is used.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					String url = Global.getLoginUrl();

					if (Global._PagesStack.size() > 1) {
						Global._PagesStack.pop();

						url = Global._PagesStack.peek();
					} else if (Global._PagesStack.size() == 1) {
						url = Global._PagesStack.pop();
					}

					goTo(callbackContext, url);

				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GoToLogin() -> html
	private void goToLogin(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Leaving for the login page ends the session: the session map is dropped and the
		// temporary directory deleted before navigating.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					Global._Session = null;
					Global.deleteTemporaryDir();

					String url = Global.getLoginUrl();

					goTo(callbackContext, url);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GoToAppList() -> html
	private void goToAppList(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Does the same clean-up as GoToLogin, then navigates to the application list page.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					Global._Session = null;
					Global.deleteTemporaryDir();

					String url = Global.getAppListUrl();

					goTo(callbackContext, url);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GoToApp({ alias, screen }) -> html
	private void goToApp(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (args.length() > 0) {
						// The first argument is a JSON object with an alias and an optional screen
						// name, read into GoToAppRequest.
						GoToAppRequest request = JsonHelper.fromJson(args.getString(0), GoToAppRequest.class);

						goToApp(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	/**
	 * Resolves the alias to an application id (-1 means unknown), loads that app from disk,
	 * installs it with Global.loadApplication and navigates to the requested screen or the
	 * layout's main screen. Every failure on the way ends in the same "Application alias not
	 * found" error, including an app without a layout definition and an empty URL.
	 */
	private void goToApp(CallbackContext callbackContext, GoToAppRequest request) throws UnsupportedEncodingException {
		String alias = request.getAlias();

		if(!TextUtils.isEmpty(alias)) {
			long appId = ApplicationManager.getAppIdByAlias(getActivity().getApplicationContext(), alias);

			if(appId != -1) {
				ApplicationVersion app = ApplicationManager.loadAppFromDisk(appId);

				if(app != null && app.getLayout() != null && app.getLayout().getLayouDefinition() != null) {
					LayoutDefinition layoutDefinition = app.getLayout().getLayouDefinition();
					Global.loadApplication(getActivity().getApplicationContext(), app);

					String url = getHtmlUrl(appId, layoutDefinition, request.getScreen());

					if(!TextUtils.isEmpty(url)) {
						goTo(callbackContext, url);
						return;
					}
				}
			}
		}

		callbackContext.error("Application alias not found");
	}

	/**
	 * Called by a screen once it has loaded. webViewIn runs on the UI thread, since Android views
	 * may only be touched there, and success is sent from that thread.
	 */
	private void pageLoaded(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webViewIn();

							callbackContext.success();
						}
					});
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// setData()
	private void setData(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Copies a screen's field values into the main entity. The screen JSON is parsed and the
		// fields are split into those bound to the main entity and those bound to child entities.
		// Only the main ones go to Html.setAllFields, and then setData(screen) writes the values
		// into Global._Entity. If the JSON yields no screen, no reply is sent.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {
				try {
					if (args.length() > 0) {
						String jsonData = args.getString(0);

						ScreenDefinition screen = getScreenFromJsonNew(jsonData);

						if (screen != null) {

							ArrayList<BaseField> mainFields = new ArrayList<BaseField>();
							ArrayList<BaseField> childFields = new ArrayList<BaseField>();

							separateMainAndChildrenFields(screen, mainFields, childFields);

							Html.setAllFields(screen, mainFields.toArray(new BaseField[mainFields.size()]));
							setData(screen);

							callbackContext.success();
						}
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// SaveData(..., replaceData)
	private void saveData(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Saves the current main entity and its children to the database. The second argument must
		// be present, because args.getString(1) throws otherwise, and only the exact string "true"
		// turns on replace mode for the main entity.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {

					String s_replaceData = args.getString(1);
					boolean replaceData = (s_replaceData != null && s_replaceData.equals("true"));

					// validateFields checks the required columns of the main entity's first row.
					// When it fails, nothing is written and the JS side gets
					// IncompleteRequiredFields.
					if (validateFields()) {

						showProgressDialog(LanguageManager.getText("SavingData"), "");

						DatabaseManager db = Global.getDatabaseManager();

						// Se deben insertar los campos ocultos para cada fila
						insertHiddenFields(Global._Entity);

						// The order matters. Images chosen for blob columns sit in the temporary
						// directory, since MoveFile puts them there, so moveBlobs must move them
						// to the application's blobs directory and rewrite the column paths before
						// deleteTemporaryDir removes that directory. Hidden time and coordinate
						// columns were added to every row just before this.
						moveBlobs();

						Global.deleteTemporaryDir();

						// Se guardan los datos en la base
						db.insertEntity(Global._Entity, EntitiesConnector.ActionOperation.INSERT, replaceData);

						// Child entities get the same hidden fields and are always inserted in
						// replace mode, whatever the replaceData argument says.
						if (Global._EntityWork != null) {

							for (EntityWork childEntity : Global._EntityWork.getChildrens()) {
								insertHiddenFields(childEntity.getEntity());
								db.insertEntity(childEntity.getEntity(), EntitiesConnector.ActionOperation.INSERT, true);
							}
						}

						dismissProgressDialog();

						callbackContext.success();

					} else {
						callbackContext.error(LanguageManager.getText("IncompleteRequiredFields"));
					}

				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// SelectionChange() -> html
	private void selectionChange(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Needs the screen JSON and the id of the field whose selection changed. ScreenDataManager
		// updates the screen, and the whole updated screen is sent back as JSON.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					if (args.length() > 1) {
						String jsonData = args.getString(0);
						String idField = args.getString(1);

						ScreenDefinition screen = getScreenFromJsonNew(jsonData);
						ScreenDataManager.selectionChange(screen, idField);

						JSONObject jsonObject = getJsonObject(screen);

						callbackContext.success(jsonObject);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// loadFields() -> html
	private void loadFields(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Fills a screen's fields before it is shown, and accepts exactly one argument. The
		// orientation is applied first, then field values are loaded from the bound entities and
		// the screen's action bindings attached, and the updated screen is returned as JSON.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					if (args.length() == 1) {
						try {

							String jsonData = args.getString(0);

							ScreenDefinition screen = getScreenFromJsonNew(jsonData);
							if (screen != null) {
								setOrientation(screen.getOrientation());
								loadFields(screen);

								setActionBinding(screen);
							}

							JSONObject jsonObject = getJsonObject(screen);

							callbackContext.success(jsonObject);
						} catch (JSONException e) {

							// A JSON parsing failure is answered with status JSON_EXCEPTION
							// instead of an error message, and any progress dialog is dismissed.
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
							dismissProgressDialog();
						}
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// getPendingData() -> int
	private void getPendingData(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					// Replies with the number of pending data packages as an integer result.
					PluginResult result = getPendingData();

					callbackContext.sendPluginResult(result);
				} catch (Exception e) {

					error(callbackContext, action, e);
				}
			}
		});
	}

	// loadEntity()
	private void loadEntity(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Reloads the main entity by its stored primary key. Success is sent even when no key was
		// found and nothing was reloaded.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					loadMainEntity();

					callbackContext.success();
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// cleanData()
	private void cleanData(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Drops the serialized data of the main entity and of every child entity, and ends the
		// session. Unlike GoToLogin it leaves the temporary directory in place.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					// Limpiar objeto entidad
					Global._Entity.setXmlDataSerialized(null);

					cleanChildrenData();

					Global._Session = null;

					callbackContext.success();
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// OpenFile(fileName)
	private void openFile(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {

					String path;

					if (args.length() == 1) {
						FileRequest request = JsonHelper.fromJson(args.getString(0), FileRequest.class);

						openFile(callbackContext, request);
					} else if (args.length() > 1) {

						String directory = args.getString(0);
						String name = args.getString(1);

						String basePath = "";

						if (directory.equals("APPDIR")) {
							String idApplication = Global._App.getIdApplication().getValue().toString();
							basePath = Path.getApplicationDir(idApplication);
						} else if (directory.equals("CLIENTDIR")) {
							basePath = Global.getClientDir();
						}

						if (name.startsWith("file://")) {
							name = name.replaceFirst("file://", "");
						}

						path = basePath + name;

						// The joined path must resolve inside basePath and must exist; otherwise
						// the reply is FileNotFound (104).
						if (isInsideDirectory(basePath, path) && FilesUtil.exists(path)) {
							openFile(callbackContext, path);
						} else {
							sendErrorResponse(callbackContext, GlobalError.FileNotFound.value, "File not found");
						}

					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {

					error(callbackContext, action, e);
				}
			}
		});
	}

	// SetSessionValue(key, value)
	private void setSessionValue(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Needs exactly two arguments, a key and a value; anything else fails with insufficient
		// parameters. Keys that name system variables are ignored but still answered with success.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {
				try {
					if (args.length() == 2) {
						String key = args.getString(0);
						String value = args.getString(1);

						setSessionValue(key, value);

						callbackContext.success();
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// String GetSessionValue(key)
	private void getSessionValue(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// System-variable keys are answered from SystemVariables and other keys from the session
		// map. The result is null when there is no session or no such key.
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {

					String result = "";

					if (args.length() == 1) {
						String key = args.getString(0);

						result = getSessionValue(key);

						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
						callbackContext.sendPluginResult(pluginResult);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {

					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetDataEntity(entityName, filters, deleteAll, html, autoSave)
	private void getDataEntity(final String action, final JSONArray args, final CallbackContext callbackContext) {

		// Fetches rows for an entity, optionally refreshing them from the web service first, then
		// returns them as an updated list screen or as data JSON. The arguments are entity name,
		// filter JSON, deleteAll, optional screen JSON and optional autoSave. optString turns a
		// missing argument into "", so a missing autoSave skips the service call, while an
		// explicit JSON null reads as "null" and enables the call just like "true".
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {

					if (args.length() >= 3) {

						boolean isSaved = true;

						// 1. Obtener los parámetros del request.
						String tableName = args.optString(0);
						String fields = args.optString(1);
						String deleteAll = args.optString(2);
						String html = args.optString(3);
						String autoSave = args.optString(4);

						// Only the exact text "true" deletes the local rows before refreshing.
						boolean delete = "true".equals(deleteAll);
						boolean save = "null".equals(autoSave) || "true".equals(autoSave);

						// Situación para despliegue de lista
						// clear data, call service, return data.

						// 2. Generar el objeto "FilterGroup" a partir del JSON en "fields"
						Serializer ser = new Serializer();
						ser.fromJSON(fields);

						FilterGroup filters = new FilterGroup();
						filters.deserialize(ser.getPropertyList());

						// 3. Llamar al servicio web para obtener los datos

						EntityVersion masterVersion;
						// The entity is looked up first as the main entity, then as a schema
						// master, then as a child of the current work, taking clone() in each
						// case. When the first two lookups miss, the name must belong to a child.
						if (tableName.equals(Global._Entity.getName())) {
							masterVersion = Global._Entity.clone();
						} else {
							masterVersion = getMasterByName(tableName);

							// child version
							if (masterVersion == null) {
								EntityVersion childVersion = getChildEntityByName(tableName);
								masterVersion = childVersion.clone();
							}
						}

						// A failed service call is logged and answered with GetDataEntityError,
						// and it ends the request, so the local query and its reply are skipped.
						if(save) {
							try {
								getDataEntity(masterVersion, filters, delete);
							} catch (Exception e) {
								isSaved = false;
								PluginResult result = new PluginResult(PluginResult.Status.ERROR, LanguageManager.getText("GetDataEntityError"));
								AMPLogManager.warn(Global.getStackTrace(e));
								callbackContext.sendPluginResult(result);
							}
						}

						// The FilterGroup used for the service call is applied again to the local
						// database query, which fills masterVersion's serialized data.
						if(isSaved) {
							// 4. Obtener los datos de la base de datos y cargarlos al html
							Global.getDatabaseManager().getDataEntity(masterVersion, filters);

							// With a screen JSON, only a screen whose first field is a ListField
							// is rebuilt. Its items are cleared, loadFields refills the screen
							// from the bound entities, and the screen is serialized again. Any
							// other screen is returned unchanged.
							if(!html.equals("")) {

								ScreenDefinition screen = getScreenFromJsonNew(html);

								BaseField[] allFields = Html.getAllFields(screen.getComponents());
								if (allFields.length > 0) {
									BaseField baseField = allFields[0];
									if(baseField instanceof ListField) {
										ListField listField = (ListField) baseField;

										// Remover los items actuales
										listField.getItems().clear();

										// 4.1 Cargar datos en la lista HTML
										loadFields(screen);

										// 4.2 Generar nueva lista
										html = getJsonFromScreen(screen);
									}
								}

								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, html);
								callbackContext.sendPluginResult(pluginResult);

							} else {
								// Without a screen, the rows are returned as
								// {"DataSerialized":{"DocumentElement":{entityName:[{column:value,...},...]}}},
								// built by getDataEntityResponse.
								DataSerialized data = masterVersion.getXmlDataSerialized();
								DataEntityResponse entity = getDataEntityResponse(data);
								String json = JsonHelper.toJson(entity);

								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
								callbackContext.sendPluginResult(pluginResult);
							}
						}

					}  else {
						sendInsuficientParams(callbackContext);
					}
				}  catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// MoveFile(fileName) -> fileName
	private void moveFile(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {

			public void run() {

				try {
					if (args.length() > 0) {
						String fileUri = args.getString(0);
						String target = "";

						if (args.length() > 1) {
							target = args.getString(1);
						}

						// Moving file
						String newPath = fileUri.replace("file://", "");
						newPath = moveImageTo(newPath, Path.getTemporaryDir());

						// Creating response
						JSONObject response = new JSONObject();
						response.put("imagePath", newPath);
						response.put("target", target);

						callbackContext.success(response);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetLocaleStrings() -> { string1:"value1", ... }
	private synchronized void getLocaleStrings(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// The synchronized keyword covers only handing the task to the pool; the dictionary is
		// read later on a pool thread without that lock.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					getLocaleStrings(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// LaunchApp(packageName)
	private void launchApp(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						String appName = args.getString(0);

						// Any exception while launching, such as for a package with no launch
						// intent, is reported as ApplicationNotFound (100) with the exception
						// message.
						try {
							launchApp(appName);
							callbackContext.success();
						} catch (Exception e) {
							JSONObject error = generateError(GlobalError.ApplicationNotFound, e.getMessage());
							callbackContext.error(error);
						}
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// LaunchAction(action, extras?)
	private void launchAction(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						String componentAction = args.getString(0);
						// The optional second argument is a JSON object whose entries become
						// Intent extras. Any failure to parse it or to start the activity is
						// reported as ActionNotSupported (101).
						String strParams = (args.length() > 1) ? args.getString(1) : null;

						try {
							HashMap<String, String> parameters = strParams != null ? JsonHelper.fromJson(strParams, HashMap.class) : null;

							launchAction(componentAction, parameters);
							callbackContext.success();
						} catch (Exception e) {
							JSONObject error = generateError(GlobalError.ActionNotSupported, e.getMessage());
							callbackContext.error(error);
						}
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetDeviceInfo() -> { id, systemVersion, systemName, model, name, ... }
	private void getDeviceInfo(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					getDeviceInfo(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// OpenResource(type, name)
	// Open file located in Layout, Client or App dir
	private void openResource(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						// The argument is a JSON object with a numeric type (1 client, 2 app, 3
						// layout) and a file name relative to that type's directory.
						ResourceRequest request = JsonHelper.fromJson(args.getString(0), ResourceRequest.class);

						openResource(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetResource(type, name)
	// Return file information located in Layout, Client or App dir
	private void getResource(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						// Takes the same request shape as OpenResource, but returns the file's
						// path and size instead of opening it.
						ResourceRequest request = JsonHelper.fromJson(args.getString(0), ResourceRequest.class);

						getResource(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});

	}

	// GetFile(extensions?) -> { path, size }
	private void getFile(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// Starts file picking, asking for read permissions first when needed. On API 33+ the
		// picker needs the images, video and audio permissions, and below that external storage.
		// When some are missing, the request and flow code are saved in fields and one permission
		// is requested, checked in the order images, video, audio. The answer continues in
		// onRequestPermissionResult or, by way of the settings screen, in onActivityResult.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					FileRequest request = null;

					if(args.length() > 0) {
						request = JsonHelper.fromJson(args.getString(0), FileRequest.class);
					}

					boolean hasAllPermissions = false;

					// Check permissions
					if (Build.VERSION.SDK_INT >= 33) {
						if (hasMediaImagesPermission() && hasMediaVideoPermission() && hasMediaAudioPermission()) {
							hasAllPermissions = true;
						}
					} else {
						hasAllPermissions = hasStoragePermission();
					}

					if(hasAllPermissions) {
						getFile(callbackContext, request);
					}
					else {
						mFileRequest = request;
						mCurrentPermissionRequestCode = CODE_PERMISSION_GET_FILE;

						// Check permissions
						if (Build.VERSION.SDK_INT < 33) {
							requestStoragePermission(CODE_PERMISSION_GET_FILE);
						}
						else if (!hasMediaImagesPermission()) {
							requestMediaImagesPermission(CODE_PERMISSION_GET_FILE);
						}
						else if (!hasMediaVideoPermission()) {
							requestMediaVideoPermission(CODE_PERMISSION_GET_FILE);
						}
						else if (!hasMediaAudioPermission()) {
							requestMediaAudioPermission(CODE_PERMISSION_GET_FILE);
						}
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// WriteLog(text) -> void
	private void writeLog(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						// The argument is a JSON object with the log text and a one-letter type.
						LogRequest request = JsonHelper.fromJson(args.getString(0), LogRequest.class);

						writeLog(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetNfcInfo() -> { supported: boolean, enabled: boolean }
	private void getNfcInfo(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					getNfcInfo(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetSystemUtcDate() -> { date: string, timestamp: long }
	private void getSystemUtcDate(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					getSystemUtcDate(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetFileFromBase64(data) -> { path: string, size: long }
	private void getFileFromBase64(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						// The argument is a JSON object with the Base64 data, plain or as a data
						// URI, and an optional extension.
						GetFileFromBase64Request request = JsonHelper.fromJson(args.getString(0), GetFileFromBase64Request.class);

						getFileFromBase64(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// GetBase64FromFile(path) -> { data: string, mimeType: string }
	private void getBase64FromFile(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(args.length() > 0) {
						// The argument is a JSON object holding the file path.
						GetBase64FromFileRequest request = JsonHelper.fromJson(args.getString(0), GetBase64FromFileRequest.class);

						getBase64FromFile(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	// SendLogFiles(LogFilesRequestJson) -> void
	private void sendLogFiles(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Without an argument the request holds only index 0, the first file returned
					// by getLogFilesFromNewerToOlder.
					SendLogFilesRequest request = (args.length() > 0) ?
						JsonHelper.fromJson(args.getString(0), SendLogFilesRequest.class) :
						new SendLogFilesRequest(new int[]{0});

					sendLogFiles(callbackContext, request);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	/**
	 * Returns the fields bound to one control on one screen. The first screen with a matching name
	 * decides, so a control missing there yields an empty list even if a later screen with the
	 * same name has it.
	 */
	private ArrayList<DataBindingField> getFields(DataBinding dataBinding, String idTab, String idControl) {
		ArrayList<DataBindingField> fields = new ArrayList<DataBindingField>();

		for (DataBindingScreen dataBindingTab : dataBinding.getScreens()) {
			if (dataBindingTab.getName().equals(idTab)) {
				for (DataBindingControl control : dataBindingTab.getControls()) {
					if (control.getName().equals(idControl)) {
						return control.getFields();
					}
				}

				return fields;
			}
		}

		return fields;
	}

	/**
	 * Returns the first relation whose destination entity is tableName, or null. loadFields uses
	 * it to tell masters filtered by a main-entity value apart from unrelated masters.
	 */
	private RelationSchema getRelationByDestinationTable(String tableName) {
		for (RelationSchema relation : Global._App.getSchemaVersion().getDefinitionSchema().getRelations()) {
			if (relation.getDestinationEntity().equals(tableName)) {
				return relation;
			}
		}

		return null;
	}

	/**
	 * Returns the first relation whose source is tableName and whose destination is not the main
	 * entity, or null.
	 */
	private RelationSchema getRelationBySourceTable(String tableName) {
		for (RelationSchema relation : Global._App.getSchemaVersion().getDefinitionSchema().getRelations()) {
			if (relation.getSourceEntity().equals(tableName) && relation.getDestinationEntity().equals(Global._Entity.getName()) == false) {
				return relation;
			}
		}

		return null;
	}

	/**
	 * Returns the distinct entity names referenced by the fields, in first-seen order, with the
	 * main entity moved to the end. The main entity is appended even when no field refers to it.
	 * Fields on [Child, Main, Child] give [Child, Main]; fields on [Master] give [Master, Main].
	 */
	private ArrayList<String> getFieldEntityNames(ArrayList<DataBindingField> fields) {
		ArrayList<String> tables = new ArrayList<String>();

		for (DataBindingField field : fields) {
			if (tables.contains(field.getEntityName()) == false) {
				tables.add(field.getEntityName());
			}
		}

		// Mover las tablas hijas al inicio
		if (tables.size() > 0) {
			tables.remove(Global._Entity.getName());
		}

		// Anexar la tabla principal al final
		tables.add(Global._Entity.getName());

		return tables;
	}

	private ArrayList<String> getFieldEntityNamesByType(ArrayList<DataBindingField> fields, DataBindingFieldType type) {
		ArrayList<String> tables = new ArrayList<String>();

		for (DataBindingField field : fields) {
			if (tables.contains(field.getEntityName()) == false && field.getType() == type) {
				tables.add(field.getEntityName());
			}
		}

		return tables;
	}

	/**
	 * Looks up a master entity definition by name and returns clone() of it rather than the
	 * schema's own object, or null when no master matches.
	 */
	private EntityVersion getMasterByName(String name) {
		for (EntityVersion master : Global._App.getSchemaVersion().getDefinitionSchema().getMasters()) {
			if (master.getName().equals(name)) {
				return master.clone();
			}
		}

		return null;
	}

	/**
	 * Returns the first binding screen with the given name, or null.
	 */
	private DataBindingScreen getScreenByName(DataBinding dataBinding, String idTab) {
		for (DataBindingScreen tab : dataBinding.getScreens()) {
			if (tab.getName().equals(idTab)) {
				return tab;
			}
		}

		return null;
	}

	/**
	 * Returns the first control on the binding screen with the given name, or null.
	 */
	private DataBindingControl getControlByName(DataBindingScreen tab, String idControl) {
		for (DataBindingControl control : tab.getControls()) {
			if (control.getName().equals(idControl)) {
				return control;
			}
		}

		return null;
	}

	/**
	 * Adds three hidden columns to every row of the entity: $HDN_DateTime with the current time
	 * from DateTime, $HDN_XCoord with the longitude and $HDN_YCoord with the latitude. Without a
	 * location fix both coordinates stay 0.0. An entity without serialized rows is left unchanged.
	 */
	private void insertHiddenFields(EntityVersion entity) {
		double longitude = 0.0;
		double latitude = 0.0;
		// Se verifica si se pueden obtener las coordenadas en este instante
		Location location = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext()).getLocation(10);

		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			Log.d("Posición", String.format("Coordenadas capturadas. Latitud: %s;Longitud: %s", latitude, longitude));
		}

		if (entity.getXmlDataSerialized() != null && entity.getXmlDataSerialized().getEntity() != null && entity.getXmlDataSerialized().getEntity().getRows() != null) {
			for (EntityRow row : entity.getXmlDataSerialized().getEntity().getRows()) {
				// Se agregan los campos ocultos
				row.addColumn(new EntityColumn("$HDN_DateTime", DateTime.getAMPlusDateTime()));
				row.addColumn(new EntityColumn("$HDN_XCoord", longitude));
				row.addColumn(new EntityColumn("$HDN_YCoord", latitude));
			}
		}
	}

	/**
	 * Carga en los campos de una pantalla los datos de las entidades enlazadas
	 */
	private void loadFields(ScreenDefinition screen) {
		// For each field, every entity named by its bindings is processed in the order from
		// getFieldEntityNames, and the binding type decides the direction. SET shows the value
		// already in memory for the main or a child entity. GET shows rows loaded for that entity.
		// Master entities are loaded from the database, filtered by a relation value when one
		// applies.
		DataBinding dataBinding = Global._App.getDataBinding();
		BaseField[] fields = Html.getAllFields(screen.getComponents());
		ArrayList<RelationData> relationDatas = null;
		EntityRow relationRow = null;
		Hashtable<String, String> relationValues = null;

		for (BaseField field : fields) {
			// A field whose value names a system variable gets that variable's value and is not
			// bound to any entity.
			if (checkSystemVariable(field)) {
				continue;
			}

			ArrayList<DataBindingField> dataBindingFields = getFields(dataBinding, screen.getId(), field.getId());
			ArrayList<String> tableNames = getFieldEntityNames(dataBindingFields);
			DataBindingFieldType currentFieldType = DataBindingFieldType.SET;

			for (String tableName : tableNames) {
				if (tableName == null) {
					continue;
				}

				ArrayList<String> fieldNames = new ArrayList<String>();

				for (DataBindingField dataBindingField : dataBindingFields) {
					if (dataBindingField.getEntityName().equals(tableName)) {
						// The type used below is that of the last binding for this entity, so
						// mixed SET and GET bindings on one entity act as the last one.
						currentFieldType = dataBindingField.getType();
						fieldNames.add(dataBindingField.getName());
					}
				}

				// Si la lista no tiene llave primaria la anexa automáticamente
				// para usar margen
				if (field.getClass().getName().equals(ListField.class.getName()) || (field.getClass().getName().equals(ListFilterField.class.getName()) && fieldNames.contains(PK) == false)) {
					fieldNames.add(PK);
				}

				ArrayList<String> childrenTableNames = getChildrenEntityNames();

				// Entidad principal
				if (tableName.equals(Global._Entity.getName())) {
					// For the main entity, duplicates are removed first, so a $PK that was both
					// bound and appended appears once.
					removeDuplicatedFieldNames(fieldNames);

					if (currentFieldType == DataBindingFieldType.SET) {
						setHTMLfieldValuesSet(Global._Entity, field, fieldNames);
					} else {
						// GET passes clone() of the main entity, so the rows loaded for display go
						// onto that object and not onto Global._Entity.
						setHTMLfieldValuesGet(Global._Entity.clone(), field, fieldNames);
					}

				} else if (childrenTableNames.contains(tableName)) {
					removeDuplicatedFieldNames(fieldNames);

					// Child entities come from the current EntityWork. setHTMLfieldValuesGet does
					// not query the database for them, so their fields show only the rows already
					// held in memory.
					EntityVersion childEntity = getChildEntityByName(tableName);

					if (childEntity == null) {
						continue;
					}

					if (currentFieldType == DataBindingFieldType.SET) {
						setHTMLfieldValuesSet(childEntity, field, fieldNames);
					} else {
						setHTMLfieldValuesGet(childEntity.clone(), field, fieldNames);
					}

				} else {
					EntityVersion masterEntity = getMasterByName(tableName);

					// Se verifica si existe una relación con el objeto foráneo
					// para obtener el valor local y usarlo
					// como parámetro
					RelationSchema relation = getRelationByDestinationTable(tableName);

					if (relation == null) {

						// Without a relation into this master, all of its rows are loaded, with no
						// filter value.
						setHTMLfieldValuesGet(masterEntity, field, fieldNames);

						// Verificar si aplica para realizar un relleno previo de
						// campo llave en la fila principal.
						RelationSchema relation2 = getRelationBySourceTable(tableName);

						if (relation2 != null) {
							if (relationRow == null) {
								relationRow = new EntityRow(tableName, new ArrayList<EntityColumn>(), 0);
								String selectedValue = getFieldValue(field);

								if (relationValues == null) {
									relationValues = new Hashtable<String, String>();
								}

								EntityColumn c = new EntityColumn(relation2.getSourceField(), selectedValue);

								relationRow.addColumn(c);
							}
						}

					} else {
						// With a relation, the main entity's first-row value for the relation's
						// destination field filters the master rows. The rows are loaded only when
						// that value is non-empty.
						String parentValue = getParentValue(relation.getDestinationField());

						if (parentValue.length() > 0) {
							// Cargar los datos de la tabla
							setHTMLfieldValuesGet(masterEntity, field, fieldNames, relation, parentValue);
						} else {
							if (relationDatas == null) {
								relationDatas = new ArrayList<RelationData>();
							}

							// Se guarda la información de los datos de la
							// relación para posterior uso
							RelationData relationData = new RelationData();
							relationData.fieldNames = fieldNames;
							relationData.entityName = tableName;
							relationData.htmlField = field;
							relationDatas.add(relationData);
						}
					}
				}
			}
		}
	}

	/**
	 * Establece el objeto de acciones en la definición del screen
	 */
	private void setActionBinding(ScreenDefinition screen) {
		// Attaches the application's action bindings for this screen. The first action screen
		// whose name matches case-insensitively and has controls supplies one
		// ActionBindingScreenDefinition per control event, carrying the control, event and method
		// names plus the method's parameters. Missing binding data at any level leaves the screen
		// untouched.
		String screenName = screen.getId();

		if(Global._App == null || Global._App.getActionBinding() == null || Global._App.getActionBinding().getScreens() == null) {
			return;
		}

		ArrayList<ActionScreen> actionScreens = Global._App.getActionBinding().getScreens();
		ActionScreen actionScreen = null;

		for(ActionScreen tempActionScreen : actionScreens) {
			if(tempActionScreen.getName().toLowerCase().equals(screenName.toLowerCase()) && tempActionScreen.getControls() != null) {
				actionScreen = tempActionScreen;
				break;
			}
		}

		if(actionScreen == null) {
			return;
		}

		// Sizes the array by the total number of events over all controls before filling it.
		int eventsCount = 0;

		for(ActionControl tempControl : actionScreen.getControls()) {
			if(tempControl != null && tempControl.getEvents() != null) {
				eventsCount += tempControl.getEvents().size();
			}
		}

		ActionBindingScreenDefinition[] actionsBinding = new ActionBindingScreenDefinition[eventsCount];
		int index = 0;

		// Reading screen controls
		for(ActionControl control : actionScreen.getControls()) {
			if(control != null && control.getEvents() != null) {

				// Reading control events
				for(ActionEvent event : control.getEvents()) {
					if(event == null) continue;

					ActionMethod method = event.getMethod();

					if(method == null) continue;

					// Seting control-event-method properties
					ActionBindingScreenDefinition actionBinding = new ActionBindingScreenDefinition(control.getName(), event.getName(), method.getName(), new HashMap<String, Object>());
					actionsBinding[index] = actionBinding;

					// Method parameters are copied by name into the binding's params map, so a
					// later parameter with the same name replaces an earlier one.
					if(method.getParams() != null) {
						for(NameValuePair param : method.getParams()) {
							actionBinding.getParams().put(param.getName(), param.getValue());
						}
					}

					index++;
				}
			}

			// Associating action binding to screen
			screen.setActionsBinding(actionsBinding);
		}
	}

	/**
	 * Establece el valor de un campo html en una pantalla a partir de un EntityVersion cargado desde el Manifest
	 */
	private void setHTMLfieldValuesSet(EntityVersion masterEntity, BaseField htmlField, ArrayList<String> fieldNames) {
		// Shows values already held in an entity (main or child) in one screen field. Every row
		// and column is scanned, and each column whose name is in fieldNames is converted for
		// display and written to the field, so with several rows the last matching value remains.
		// Combos are deselected first, so a combo with no matching value ends up with nothing
		// selected.
		boolean isCombo = htmlField instanceof ComboField;

		// Deseleccionando valor de combo
		if (isCombo == true) {
			deselectFields((ComboField) htmlField);
		}

		if (masterEntity.getXmlDataSerialized() == null) {
			return;
		}

		Entity entityData = masterEntity.getXmlDataSerialized().getEntity();

		// Validar si existen datos en xml de la entidad
		if (entityData == null) {
			return;
		}

		String fieldType = "";
		String text = "";

		for (EntityRow row : entityData.getRows()) {
			for (EntityColumn column : row.getColumns()) {
				for (String fieldName : fieldNames) {

					if (column.getName().equals(fieldName) == false) {
						continue;
					}

					// Fecha valor simple
					fieldType = getFieldType(column.getName());

					// Convertir el valor apropiado a la mascara definida en la configuración de lenguaje
					if (fieldType.equals("DATETIME")) {
						// Values are stored with the pattern dd/MM/yyyy HH:mm:ss and shown with
						// the language's date-time mask. Decimals are stored with "." and shown
						// with the language's separator, so with "," the stored "3.5" shows as
						// "3,5". Columns not defined on the main entity count as STRING.
						text = DateTime.convertDateTime(column.getValue(), "dd/MM/yyyy HH:mm:ss", LanguageManager.getDateTimeMask());
					} else if (fieldType.equals("DECIMAL")) {
						text = column.getValue().replace(".", LanguageManager.getDecimalSeparator());
					} else {
						text = column.getValue();
					}

					if (htmlField instanceof TextField) {
						TextField field = (TextField) htmlField;

						field.setValue(text);
					} else if (htmlField instanceof TextAreaField) {
						TextAreaField field = (TextAreaField) htmlField;

						field.setValue(text);
					} else if (htmlField instanceof LabelField) {
						LabelField field = (LabelField) htmlField;

						field.setValue(text);
					} else if (htmlField instanceof PasswordField) {
						PasswordField field = (PasswordField) htmlField;

						field.setValue(text);
					} else if (htmlField instanceof CheckField) {
						CheckField field = (CheckField) htmlField;

						// Check fields receive "on" for a value that parses as true, and "off" for
						// anything else, including empty text.
						boolean value = Boolean.parseBoolean(text);

						field.setValue((value == true) ? "on" : "off");
					} else if (isCombo == true) {
						ComboField field = (ComboField) htmlField;

						// The combo is selected by the index of the first item whose value equals
						// the text, passed to setSelected as a string.
						if (field.getItems() != null) {
							for (int i = 0; i < field.getItems().size(); i++) {
								if (field.getValue(i).equals(text)) {
									field.setSelected(String.valueOf(i));
									break;
								}
							}
						}

					} else if (htmlField instanceof ListField) {
						ListField listField = (ListField) htmlField;

						// Validación que la lista ya tiene elementos, lo cual
						// es necesario para poder usar el margen
						boolean hasItems = ((listField.getItems() != null) && (listField.getItems().size() > 0));

						// A list can only be selected once it has items. The index of each item
						// whose $PK equals the text is selected, and the last match wins.
						if (hasItems) {
							for (int i = 0; i < listField.getItems().size(); i++) {
								if (Objects.equals(listField.getItems().get(i).get(PK), text)) {
									listField.setSelected(String.valueOf(i));
								}
							}
						}
					} else if (htmlField instanceof ListFilterField) {
						ListFilterField listField = (ListFilterField) htmlField;

						// Validación que la lista ya tiene elementos, lo cual
						// es necesario para poder usar el margen
						boolean hasItems = ((listField.getItems() != null) && (listField.getItems().size() > 0));

						if (hasItems) {
							for (int i = 0; i < listField.getItems().size(); i++) {
								if (Objects.equals(listField.getItems().get(i).get(PK), text)) {
									listField.setSelected(String.valueOf(i));
								}
							}
						}
					} else if (htmlField instanceof ImageField) {
						ImageField imageField = (ImageField) htmlField;
						imageField.setSrc(text);
					} else if (htmlField instanceof DatePickerField) {
						DatePickerField datePickerField = (DatePickerField) htmlField;
						datePickerField.setValue(text);
					} else if (htmlField instanceof TimePickerField) {
						TimePickerField timePickerField = (TimePickerField) htmlField;
						timePickerField.setValue(text);
					} else if (htmlField instanceof DateTimePickerField) {
						DateTimePickerField dateTimePickerField = (DateTimePickerField) htmlField;
						dateTimePickerField.setValue(text);
					}

					// Stops the fieldNames scan after the first name that matched this column.
					break;
				}
			}
		}
	}

	/**
	 * Loads all rows of the entity with no relation filter.
	 */
	private void setHTMLfieldValuesGet(EntityVersion masterEntity, BaseField htmlField, ArrayList<String> fieldNames) {
		setHTMLfieldValuesGet(masterEntity, htmlField, fieldNames, null, "");
	}

	/**
	 * Establece el valor de un campo html en una pantalla a partir de un EntityVersion cargado desde el servicio web
	 * @param relation Relación usada para filtrar los datos, puede ser null
	 * @param relationValue Valor de la relación usado como filtro
	 */
	private void setHTMLfieldValuesGet(EntityVersion masterEntity, BaseField htmlField, ArrayList<String> fieldNames, RelationSchema relation, String relationValue) {
		// Shows rows of an entity in one screen field. Except for child entities, rows are first
		// loaded from the local database through getDataToShow, using the relation filter. Each
		// row then yields its values in fieldNames order. Single-value fields take the first value
		// of each row, so the last row wins, while combo and list fields get one item per row.
		if (masterEntity == null) {
			return;
		}

		if (checkChildEntity(masterEntity.getName()) == false) {
			// The second field name, when there is one, is passed as the order field, so names
			// [Id, Name] sort by Name.
			String fieldForOrder = (fieldNames.size() > 1) ? fieldNames.get(1) : null;

			Global.getDatabaseManager().getDataToShow(masterEntity, relation, relationValue, true, fieldForOrder);
		}

		if (masterEntity.getXmlDataSerialized() == null) {
			return;
		}

		Entity entityData = masterEntity.getXmlDataSerialized().getEntity();
		ArrayList<String> columnNames;
		ArrayList<String> columnValues;
		String fieldType = "";
		String text = "";

		// Validar si existen datos en xml de la entidad
		if (entityData == null) {
			return;
		}

		// Se recorren todas las filas; los campos de tipo lista agregan un
		// elemento por cada fila
		for (EntityRow row : entityData.getRows()) {
			// Names and values are rebuilt for each row. A field name with no matching column is
			// skipped, so both lists can be shorter than fieldNames.
			columnNames = new ArrayList<String>();
			columnValues = new ArrayList<String>();

			for (String fieldName : fieldNames) {
				for (EntityColumn column : row.getColumns()) {
					if (column.getName().equals(fieldName)) {

						// Fecha, debe realizar la conversión apropiada
						fieldType = getFieldType(column.getName());

						// Si son fechas se convierten al formato definido en las configuraciones del lenguaje
						if (fieldType.equals("DATETIME")) {
							// Applies the same display conversion as setHTMLfieldValuesSet:
							// date-times to the language mask, and "." to the language's decimal
							// separator.
							text = DateTime.convertDateTime(column.getValue(), "dd/MM/yyyy HH:mm:ss", LanguageManager.getDateTimeMask());
						} else if (fieldType.equals("DECIMAL")) {
							text = column.getValue().replace(".", LanguageManager.getDecimalSeparator());
						} else {
							text = column.getValue();
						}

						columnNames.add(fieldName);
						columnValues.add(text);
						break;
					}
				}
			}

			// A row with none of the requested columns adds nothing to the field.
			if (columnNames.size() > 0 && columnValues.size() > 0) {
				if (htmlField instanceof TextField) {
					TextField field = (TextField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				} else if (htmlField instanceof TextAreaField) {
					TextAreaField field = (TextAreaField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				} else if (htmlField instanceof LabelField) {
					LabelField field = (LabelField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				}
				if (htmlField instanceof PasswordField) {
					PasswordField field = (PasswordField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				} else if (htmlField instanceof CheckField) {
					CheckField field = (CheckField) htmlField;

					boolean value = false;

					try {
						value = Boolean.parseBoolean(columnValues.get(0));
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto false se mantendrá.
					}

					// Check fields receive String.valueOf of the parsed boolean, which is "true"
					// or "false".
					field.setValue(String.valueOf(value));
				} else if (htmlField instanceof ComboField) {
					ComboField field = (ComboField) htmlField;
					String id = "";
					String label = "";

					try {
						// Combos read the first value as the item id and the second as its label.
						// A row with Id 7 and Name Red, for names [Id, Name], adds an item
						// labelled "Red" with value "7". A missing second value leaves the label
						// "".
						id = columnValues.get(0);
						label = columnValues.get(1);
					} catch (IndexOutOfBoundsException e) {
						// Ignorar, los valores por defecto "" serán usados.
					}

					field.addComboItem(label, id);
				} else if (htmlField instanceof ListField) {
					ListField field = (ListField) htmlField;
					HashMap<String, String> item = new HashMap<String, String>();

					// Each row becomes one item that maps column names to display values,
					// including $PK when it was requested.
					for (int i = 0; i < columnNames.size() || i < columnValues.size(); i++) {
						item.put(columnNames.get(i), columnValues.get(i));
					}

					field.addItem(item);
				} else if (htmlField instanceof ListFilterField) {
					ListFilterField field = (ListFilterField) htmlField;
					HashMap<String, String> item = new HashMap<String, String>();

					for (int i = 0; i < columnNames.size() || i < columnValues.size(); i++) {
						item.put(columnNames.get(i), columnValues.get(i));
					}

					field.addItem(item);
				} else if (htmlField instanceof ImageField) {
					ImageField field = (ImageField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException e) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setSrc(value);
				} else if (htmlField instanceof DatePickerField) {
					DatePickerField field = (DatePickerField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				} else if (htmlField instanceof TimePickerField) {
					TimePickerField field = (TimePickerField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				} else if (htmlField instanceof DateTimePickerField) {
					DateTimePickerField field = (DateTimePickerField) htmlField;
					String value = "";

					try {
						value = columnValues.get(0);
					} catch (IndexOutOfBoundsException ex) {
						// Ignorar, el valor por defecto "" se mantendrá.
					}

					field.setValue(value);
				}
			}
		}
	}

	private void deselectFields(ComboField field) {
		field.setSelected("");
	}

	private void setChildField(ScreenDefinition screen, BaseField htmlField) {
		String selectedValue = "";

		// Obtener valor del campo seleccionado
		if (htmlField instanceof TextField) {
			TextField field = (TextField) htmlField;
			selectedValue = field.getValue();
		} else if (htmlField instanceof TextAreaField) {
			TextAreaField field = (TextAreaField) htmlField;
			selectedValue = field.getValue();
		} else if (htmlField instanceof LabelField) {
			LabelField field = (LabelField) htmlField;
			selectedValue = field.getValue();
		} else if (htmlField instanceof CheckField) {
			CheckField field = (CheckField) htmlField;
			selectedValue = field.getValue();
		} else if (htmlField instanceof ComboField) {
			ComboField field = (ComboField) htmlField;
			selectedValue = field.getSelectedValue();
		} else if (htmlField instanceof ListField) {
			ListField field = (ListField) htmlField;

			HashMap<String, String> item = field.getSelectedItem();

			if (item != null) {
				selectedValue = item.get(PK);
			}

		} else if (htmlField instanceof ListFilterField) {
			ListFilterField field = (ListFilterField) htmlField;

			HashMap<String, String> item = field.getSelectedItem();

			if (item != null) {
				selectedValue = item.get(PK);
			}

		} else if (htmlField instanceof ImageField) {
			ImageField field = (ImageField) htmlField;
			selectedValue = field.getSrc();
		} else if (htmlField instanceof DatePickerField) {
			DatePickerField field = (DatePickerField) htmlField;
			selectedValue = field.getValue();
		}else if (htmlField instanceof TimePickerField) {
			TimePickerField field = (TimePickerField) htmlField;
			selectedValue = field.getValue();
		}else if (htmlField instanceof DateTimePickerField) {
			DateTimePickerField field = (DateTimePickerField) htmlField;
			selectedValue = field.getValue();
		}

		DataBindingScreen dataBinding = getScreenByName(Global._App.getDataBinding(), screen.getId());

		if (dataBinding == null) {
			return;
		}

		DataBindingControl dataBindingControl = getControlByName(dataBinding, htmlField.getId());

		if (dataBindingControl == null) {
			return;
		}

		String tableName = null;
		BaseField field = null;
		ArrayList<String> fieldNames;

		// Obtener el nombre de la entidad desde el cual cargar datos en el
		// campo.
		for (DataBindingField dataBindingField : dataBindingControl.getFields()) {
			if (dataBindingField.getType() == DataBindingFieldType.GET) {
				tableName = dataBindingField.getEntityName();
				break;
			}
		}

		if (tableName == null) {
			return;
		}

		// Encontrar la relación con la tabla actual
		RelationSchema relation = getRelationBySourceTable(tableName);

		if (relation == null) {
			return;
		}

		BaseField[] fields = Html.getAllFields(screen.getComponents());

		fieldNames = new ArrayList<String>();

		for (DataBindingControl control : dataBinding.getControls()) {
			for (DataBindingField dataBindingField : control.getFields()) {
				if (dataBindingField.getType() == DataBindingFieldType.GET) {
					if (dataBindingField.getEntityName().equals(relation.getDestinationEntity())) {
						fieldNames.add(dataBindingField.getName());

						// Encontrar la referencia al objeto e inicializarla
						// una sola vez
						if (field == null) {
							for (BaseField f : fields) {
								if (f.getId().equals(control.getName())) {
									// Se debe eliminar los datos del campo
									// hijo actualmente seleccionado
									if (f instanceof ComboField) {
										ComboField comboField = (ComboField) f;
										comboField.clearItems();
										comboField.setSelected("");
									} else if (f instanceof ListField) {
										ListField listField = (ListField) f;
										listField.clearItems();
										listField.setSelected("");
									} else if (f instanceof ListFilterField) {
										ListFilterField listFilterField = (ListFilterField) f;
										listFilterField.clearItems();
										listFilterField.setSelected("");
									}

									field = f;
									break;
								}
							}
						}
					}
				}
			}
		}

		setHTMLfieldValuesGet(getMasterByName(relation.getDestinationEntity()), field, fieldNames, relation, selectedValue);
	}

	/**
	 * Writes the screen's SET-bound field values into the main entity's first row. The result is
	 * OK when Global._Entity exists and INVALID_ACTION otherwise. Each value is read from the
	 * field according to its type, converted from display to storage format when its column is
	 * defined, added to the row, and then the entity is saved to disk in the background.
	 */
	private PluginResult setData(ScreenDefinition screen) {
		PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		DataBinding dataBinding = Global._App.getDataBinding();
		DataBindingScreen dataBindingTab = getScreenByName(dataBinding, screen.getId());

		// Cargar el valor de cada campo de la vista en las columnas de la
		// entidad
		if (Global._Entity != null) {
			DataSerialized data = Global._Entity.getXmlDataSerialized();

			Entity entity;

			// Crear un objeto a nivel de dataEntity para usar en el desglose de
			// fila
			if (data == null) {

				// When the entity has no serialized data yet, a new container is created with an
				// Entity named after the main entity.
				data = new DataSerialized();

				entity = new Entity(Global._Entity.getName());
				data.setEntity(entity);
			} else {
				entity = (Global._Entity.getXmlDataSerialized().getEntity() != null) ? Global._Entity.getXmlDataSerialized().getEntity() : new Entity(Global._Entity.getName());

				data.setEntity(entity);
			}

			// Extraer el estado de la columna
			ArrayList<String> rowStates = Global._Entity.getXmlRowState();

			// Without a binding screen for this screen id, no values are copied, but the entity is
			// still stored and saved.
			if (dataBindingTab != null) {
				// Extraer el valor de los campos
				BaseField[] fields = Html.getAllFields(screen.getComponents());
				String fieldValue;

				for (BaseField field : fields) {
					DataBindingControl dataBindingField = getControlByName(dataBindingTab, field.getId());

					if (dataBindingField == null || dataBindingField.getName().equals(field.getId()) == false) {
						continue;
					}

					for (DataBindingField item : dataBindingField.getFields()) {
						// Only SET bindings write into the entity; GET bindings only fill the
						// screen.
						if (item.getType() != DataBindingFieldType.SET) {
							continue;
						}

						// The entity takes the name of each SET binding's entity, and after the
						// loop Global._Entity is renamed to the last one.
						entity.setName(item.getEntityName());

						EntityRow row;

						// Every value goes into the first row, which is created empty when the
						// entity has no rows.
						if (entity.getRows().size() > 0) {
							row = entity.getRows().get(0);
						} else {
							row = new EntityRow();
						}

						row.setTableName(item.getEntityName());

						// Columns are written only for fields defined on the main entity, plus
						// $PK. An undefined $PK is written without any conversion.
						FieldVersion fieldVersion = Global._Entity.getColumnByName(item.getName());

						// Valida si el campo de la entidad actual existe en la aplicación, de lo contrario lo ignora.
						if (fieldVersion != null || item.getName().equals(PK)) {
							EntityColumn column = new EntityColumn();

							column.setName(item.getName());

							fieldValue = "";

							// Obtener el valor de la propiedad correcta
							if (field instanceof TextField) {
								TextField textField = (TextField) field;
								fieldValue = textField.getValue();
							} else if (field instanceof TextAreaField) {
								TextAreaField textAreaField = (TextAreaField) field;
								fieldValue = textAreaField.getValue();
							} else if (field instanceof LabelField) {
								LabelField labelField = (LabelField) field;
								fieldValue = labelField.getValue();
							} else if (field instanceof CheckField) {
								CheckField checkField = (CheckField) field;
								fieldValue = checkField.getValue();
							} else if (field instanceof ComboField) {
								ComboField comboField = (ComboField) field;

								// A combo bound twice stores the selected value for the binding
								// with order 0 and the selected label for order 1; any other order
								// stores "".
								if (item.getOrder() == 0) {
									fieldValue = comboField.getSelectedValue();
								} else if (item.getOrder() == 1) {
									fieldValue = comboField.getSelectedLabel();
								}

							} else if (field instanceof ListField) {
								ListField listField = (ListField) field;
								fieldValue = listField.getValue();
							} else if (field instanceof ListFilterField) {
								ListFilterField listField = (ListFilterField) field;
								fieldValue = listField.getValue();
							} else if (field instanceof ImageField) {
								ImageField imageField = (ImageField) field;
								fieldValue = imageField.getSrc();
							} else if (field instanceof DatePickerField) {
								DatePickerField datePickerField = (DatePickerField) field;
								fieldValue = datePickerField.getValue();
							}else if (field instanceof TimePickerField) {
								TimePickerField timePickerField = (TimePickerField) field;
								fieldValue = timePickerField.getValue();
							}else if (field instanceof DateTimePickerField) {
								DateTimePickerField dateTimePickerField = (DateTimePickerField) field;
								fieldValue = dateTimePickerField.getValue();
							}

							// Si no da null entonces existe, de lo contrario no debe crear las columnas
							if (fieldVersion != null) {

								// Convertir de acuerdo al formato del lenguaje la fecha o número al momento de guardar en las entidades.
								if (fieldVersion.getFieldType().equals("DATETIME")) {
									// Reverses the display conversion. A date-time typed with the
									// language mask is stored as dd/MM/yyyy HH:mm:ss, and with ","
									// as the decimal separator "3,5" is stored as "3.5".
									fieldValue = DateTime.convertDateTime(fieldValue, LanguageManager.getDateTimeMask(), "dd/MM/yyyy HH:mm:ss");
								} else if (fieldVersion.getFieldType().equals("DECIMAL")) {
									fieldValue = fieldValue.replace(LanguageManager.getDecimalSeparator(), ".");
								}
							}

							column.setValue(fieldValue);

							// Agregar la columna al xml
							row.addColumn(column);
						}

						// For the main entity, the last existing row is replaced by this row. When
						// there are no rows, the row is added and "Added" is recorded as its row
						// state; a replaced row records no state.
						if (item.getEntityName().equals(Global._Entity.getName())) {
							if (entity.getRows().size() > 0) {
								// Se reemplaza la línea por los datos actuales.
								entity.getRows().remove(entity.getRows().size() - 1);
								entity.addRow(row);
							} else {

								entity.addRow(row);
								rowStates.add("Added");
							}
						}
					}
				}
			}

			data.setEntity(entity);

			// Guardar en xml datos de la entidad
			Global._Entity.setName(entity.getName());
			// The serialized data, rows and row states are set back onto Global._Entity. Right
			// after, a separate thread writes the entity to disk through
			// ApplicationStateManager.saveEntity, so the result does not wait for the write.
			Global._Entity.setXmlDataSerialized(data);
			Global._Entity.getXmlDataSerialized().setEntity(entity);
			Global._Entity.getXmlDataSerialized().getEntity().setRows(entity.getRows());
			Global._Entity.setXmlRowState(rowStates);

			// Guardar en disco
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApplicationStateManager.saveEntity(getActivity().getApplicationContext());
				}
			}).start();

			result = new PluginResult(PluginResult.Status.OK);
		}

		return result;
	}

	/**
	 * Replaces a field's value with a system variable's value when the value names one, and
	 * reports whether it did. Only text, text area, label and the three picker field types are
	 * read and written this way.
	 */
	private boolean checkSystemVariable(BaseField field) {
		boolean isTextField = (field instanceof TextField);
		String fieldValue = "";

		// Obtener el valor de la propiedad correcta
		if (isTextField) {
			TextField textField = (TextField) field;
			fieldValue = textField.getValue();
		} else if (field instanceof TextAreaField) {
			TextAreaField textAreaField = (TextAreaField) field;
			fieldValue = textAreaField.getValue();
		} else if (field instanceof LabelField) {
			LabelField labelField = (LabelField) field;
			fieldValue = labelField.getValue();
		} else if (field instanceof DatePickerField) {
			DatePickerField datePickerField = (DatePickerField) field;
			fieldValue = datePickerField.getValue();
		} else if (field instanceof TimePickerField) {
			TimePickerField timePickerField = (TimePickerField) field;
			fieldValue = timePickerField.getValue();
		} else if (field instanceof DateTimePickerField) {
			DateTimePickerField dateTimePickerField = (DateTimePickerField) field;
			fieldValue = dateTimePickerField.getValue();
		}

		if (SystemVariables.isSystemVariable(fieldValue) == true) {
			String globalValue = SystemVariables.getVariable(fieldValue);

			// Obtener el valor de la propiedad correcta
			if (isTextField) {
				TextField textField = (TextField) field;
				textField.setValue(globalValue);
			} else if (field instanceof TextAreaField) {
				TextAreaField textAreaField = (TextAreaField) field;
				textAreaField.setValue(globalValue);
			} else if (field instanceof LabelField) {
				LabelField labelField = (LabelField) field;
				labelField.setValue(globalValue);
			} else if (field instanceof DatePickerField) {
				DatePickerField datePickerField = (DatePickerField) field;
				datePickerField.setValue(globalValue);
			} else if (field instanceof TimePickerField) {
				TimePickerField timePickerField = (TimePickerField) field;
				timePickerField.setValue(globalValue);
			} else if (field instanceof DateTimePickerField) {
				DateTimePickerField dateTimePickerField = (DateTimePickerField) field;
				dateTimePickerField.setValue(globalValue);
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns the value of the named column in the main entity's first row, or "" when there is no
	 * entity, no data, no rows or no such column.
	 */
	private String getParentValue(String fieldName) {
		Entity entity;

		if (Global._Entity != null && Global._Entity.getXmlDataSerialized() != null) {
			entity = Global._Entity.getXmlDataSerialized().getEntity();
		} else {
			return "";
		}

		if (entity != null && entity.getRows() != null && entity.getRows().size() > 0) {
			EntityRow firstRow = entity.getRows().get(0);

			for (EntityColumn column : firstRow.getColumns()) {
				if (column.getName().equals(fieldName)) {
					return column.getValue();
				}
			}
		}

		return "";
	}

	/**
	 * Obtiene el número de paquetes de datos pendientes por subir
	 */
	private PluginResult getPendingData() {
		// Takes the count from EntityManager.getDataPendingCount and sends it as an integer in an
		// OK result.
		int pendingCount = EntityManager.getDataPendingCount();

		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, pendingCount);

		return pluginResult;
	}

	private void setFieldsProperties(ScreenDefinition screen) {
		DataBinding dataBinding = Global._App.getDataBinding();
		BaseField[] fields = Html.getAllFields(screen.getComponents());

		for (BaseField field : fields) {
			ArrayList<DataBindingField> dataBindingFields = getFields(dataBinding, screen.getId(), field.getId());

			if (dataBindingFields == null) {
				continue;
			}

			ArrayList<String> tableNames = getFieldEntityNames(dataBindingFields);

			for (String tableName : tableNames) {
				if (tableName == null) {
					continue;
				}

				for (DataBindingField dataBindingField : dataBindingFields) {

					if (dataBindingField.getEntityName().equals(tableName) == false) {
						continue;
					}

					if (dataBindingField.getType() == DataBindingFieldType.SET) {
						setFieldProperties(screen, field.getId(), dataBindingField.getName());
					}
				}
			}
		}
	}

	private void setFieldProperties(ScreenDefinition screen, String fieldId, String fieldName) {
		if (Global._Entity != null && Global._Entity.getColumns() != null) {

			for (FieldVersion column : Global._Entity.getColumns()) {

				if (column.getName().equals(fieldName) == false) {
					continue;
				}

				if (screen.getValidation() == null) {
					screen.setValidation(new HashMap<>());
				}

				if (column.isRequired() == true || column.isObligatory() == true) {
					HashMap<String, Object> settings = new HashMap<String, Object>();
					settings.put("required", "true");

					screen.getValidation().put(fieldId, settings);
				}

				if (column.getFieldType().equals("STRING") || column.getFieldType().equals("STRING_INDEX")) {
					if (column.getLongitud() > 0) {
						HashMap<String, Object> settings = new HashMap<String, Object>();
						settings.put("maxLength", column.getLongitud());

						screen.getValidation().put(fieldId, settings);
					}
				}

				return;
			}
		}
	}

	/**
	 * Decides whether the main entity can be saved: each required or obligatory column, except
	 * autonumeric ones, needs a non-empty value in the first row. A required column missing from
	 * the row is not counted, so the final count check fails. Required [A, B] with a row holding
	 * only A="x" gives 1 of 2, so the result is false. With no required columns and no rows, the
	 * result is true.
	 */
	private boolean validateFields() {
		if (Global._Entity == null || Global._Entity.getColumns() == null) {
			return false;
		}

		ArrayList<String> requiredFields = getRequiredFields(Global._Entity.getColumns());
		Entity entity = null;

		if (Global._Entity.getXmlDataSerialized() != null) {
			entity = Global._Entity.getXmlDataSerialized().getEntity();
		}

		// Validar si existen datos en xml de la entidad
		if (entity != null) {
			boolean valid = false;
			int validFields = 0;

			// Required columns with no rows at all fail at once, before the first row is read.
			if (requiredFields.size() > 0 && entity.getRows().size() == 0) {
				return false;
			}

			// Verificar los campos requeridos con los valores guardados en la primera fila
			for (String fieldName : requiredFields) {
				for (EntityColumn column : entity.getRows().get(0).getColumns()) {
					if (column.getName().equals(fieldName) == false) {
						continue;
					}

					// Si el campo no tiene valor no es válido, dado que
					// aun no se ha guardado los datos.
					if (column.getValue().length() > 0) {
						validFields++;
					} else {
						return false;
					}

					break;
				}
			}

			// Reached only if no matching column had an empty value. Success still needs every
			// required name to have been found in the row.
			if (validFields == requiredFields.size()) {
				valid = true;
			}

			return valid;
		}

		return false;
	}

	private boolean validateScreenFields(ScreenDefinition screen, String[] messageCode) {
		boolean result = true;

		BaseField[] fields = Html.getAllFields(screen.getComponents());

		for (BaseField field : fields) {
			if (validateField(field, screen.getId(), messageCode) == false) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Reads a field's current value according to its concrete type. Combos give the selected
	 * value, lists the $PK of the selected item ("" when nothing is selected), and images their
	 * src. Types not listed give "".
	 */
	private String getFieldValue(BaseField field) {
		String fieldValue = "";

		// Obtener el valor de la propiedad correcta
		if (field instanceof TextField) {
			TextField textField = (TextField) field;
			fieldValue = textField.getValue();
		} else if (field instanceof TextAreaField) {
			TextAreaField textAreaField = (TextAreaField) field;
			fieldValue = textAreaField.getValue();
		} else if (field instanceof PasswordField) {
			PasswordField passwordField = (PasswordField) field;
			fieldValue = passwordField.getValue();
		} else if (field instanceof LabelField) {
			LabelField labelField = (LabelField) field;
			fieldValue = labelField.getValue();
		} else if (field instanceof CheckField) {
			CheckField checkField = (CheckField) field;
			fieldValue = checkField.getValue();
		} else if (field instanceof ComboField) {
			ComboField comboField = (ComboField) field;
			fieldValue = comboField.getSelectedValue();
		} else if (field instanceof ListField) {
			ListField listField = (ListField) field;
			HashMap<String, String> item = listField.getSelectedItem();

			if (item != null) {
				fieldValue = item.get(PK);
			}
		} else if (field instanceof ListFilterField) {
			ListFilterField listField = (ListFilterField) field;
			HashMap<String, String> item = listField.getSelectedItem();

			if (item != null) {
				fieldValue = item.get(PK);
			}
		} else if (field instanceof ImageField) {
			ImageField imageField = (ImageField) field;
			fieldValue = imageField.getSrc();
		} else if (field instanceof DatePickerField) {
			DatePickerField datePickerField = (DatePickerField) field;
			fieldValue = datePickerField.getValue();
		} else if (field instanceof TimePickerField) {
			TimePickerField timePickerField = (TimePickerField) field;
			fieldValue = timePickerField.getValue();
		}else if (field instanceof DateTimePickerField) {
			DateTimePickerField dateTimePickerField = (DateTimePickerField) field;
			fieldValue = dateTimePickerField.getValue();
		}

		return fieldValue;
	}

	private boolean validateField(BaseField field) {
		getFieldValue(field);

		return true;
	}

	private boolean validateField(BaseField field, String idScreen, String[] errorResults) {
		DataBinding dataBinding = Global._App.getDataBinding();
		DataBindingScreen dataBindingTab = getScreenByName(dataBinding, idScreen);
		String fieldValue = getFieldValue(field);

		if (dataBindingTab != null) {
			DataBindingControl dataBindingField = getControlByName(dataBindingTab, field.getId());

			for (DataBindingField item : dataBindingField.getFields()) {
				if (item.getType() != DataBindingFieldType.SET) {
					continue;
				}

				// Solo se valida el primer campo de tipo SET, si pertenece a la entidad principal
				if (item.getEntityName().equals(Global._Entity.getName())) {
					FieldVersion fieldVersion = Global._Entity.getColumnByName(item.getName());

					if (fieldVersion != null) {

						if (fieldVersion.isRequired() == true || fieldVersion.isObligatory() == true) {
							// Se verifica que el campo tenga valor
							if (fieldValue.length() == 0) {
								errorResults[0] = LanguageManager.getText("IncompleteField") + ": " + fieldVersion.getTitle();
								return false;
							}
						}

						if (fieldVersion.getLongitud() != 0) {
							if (fieldValue.length() > fieldVersion.getLongitud()) {
								errorResults[0] = LanguageManager.getText("InvalidFieldLength") + ": " + fieldVersion.getTitle();
								return false;
							}
						}

						if (fieldVersion.isRequired() == false && fieldVersion.isObligatory() == false) {
							if (fieldValue.length() > 0) {
								if (fieldVersion.getFieldType().equals("INTEGER")) {
									try {
										Integer.parseInt(fieldValue);
									} catch (NumberFormatException ex) {
										errorResults[0] = LanguageManager.getText("InvalidInteger") + ": " + fieldVersion.getTitle();
										return false;
									}
								} else if (fieldVersion.getFieldType().equals("LONG")) {
									try {
										Long.parseLong(fieldValue);
									} catch (NumberFormatException ex) {
										errorResults[0] = LanguageManager.getText("InvalidLong") + ": " + fieldVersion.getTitle();
										return false;
									}
								} else if (fieldVersion.getFieldType().equals("DECIMAL")) {
									if (Regex.validate(LanguageManager.getDecimalRegex(), fieldValue) == false) {
										errorResults[0] = LanguageManager.getText("InvalidDecimal") + ": " + fieldVersion.getTitle();
										return false;
									}
								} else if (fieldVersion.getFieldType().equals("DATETIME")) {
									if (Regex.validate(LanguageManager.getDecimalRegex(), fieldValue) == false) {
										errorResults[0] = LanguageManager.getText("InvalidDate") + ": " + fieldVersion.getTitle();
										return false;
									}
								}
							}
						}
					}
				}

				return true;
			}
		}

		return true;
	}

	/**
	 * Returns the names of the required or obligatory fields, leaving out autonumeric ones
	 * (getAutonumerico not 0).
	 */
	private ArrayList<String> getRequiredFields(ArrayList<FieldVersion> fieldVersions) {
		ArrayList<String> fields = new ArrayList<String>();

		for (FieldVersion fieldVersion : fieldVersions) {

			if (fieldVersion.getAutonumerico() != 0) {
				continue;
			}

			if (fieldVersion.isRequired() == true || fieldVersion.isObligatory() == true) {
				fields.add(fieldVersion.getName());
			}
		}

		return fields;
	}

	/**
	 * Carga el valor de llave primaria desde la información guardada en el entidad
	 */
	private boolean loadMainEntity() {
		// Reloads the main entity from the local database by the $PK value stored in its first
		// row; with key 42 the filter is "[$PK] = '42'". Returns false and leaves the entity alone
		// when there is no entity, no rows or no key value.
		if (Global._Entity != null) {
			String primaryKeyValue = "";

			if (Global._Entity.getXmlDataSerialized() != null) {
				Entity entity = Global._Entity.getXmlDataSerialized().getEntity();

				// Validar si existen datos en xml de la entidad
				if (entity != null && entity.getRows() != null && entity.getRows().size() > 0) {
					EntityRow firstRow = entity.getRows().get(0);

					for (EntityColumn column : firstRow.getColumns()) {
						if (column.getName().equals(PK)) {
							primaryKeyValue = column.getValue();
							break;
						}
					}
				}
			}

			if (primaryKeyValue.length() > 0) {
				Global.getDatabaseManager().getDataToShow(Global._Entity, String.format("[$PK] = '%s'", primaryKeyValue), true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the type of a main-entity column by name. Names not defined on the main entity,
	 * including child or master columns, are treated as "STRING", which means no date or decimal
	 * conversion.
	 */
	private String getFieldType(String fieldName) {
		for (FieldVersion fieldVersion : Global._Entity.getColumns()) {
			if (fieldVersion.getName().equals(fieldName)) {
				return fieldVersion.getFieldType();
			}
		}

		// Si no se encuentra el campo se asume de tipo texto
		return "STRING";
	}

	private String getPathFromURIString(String uri) {
		String filePath = uri;

		if (filePath.contains("content")) {

			Uri _uri = Uri.parse(uri);
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().managedQuery(_uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
		}

		return filePath;
	}

	/**
	 * Moves the blob files of the main entity and of every child entity into the application's
	 * blobs directory.
	 */
	private void moveBlobs() {
		moveBlobs(Global._Entity);

		if (Global._EntityWork != null) {
			for (EntityWork child : Global._EntityWork.getChildrens()) {
				moveBlobs(child.getEntity());
			}
		}
	}

	/**
	 * In each row, the value of every BINARY column is treated as a file path. A non-empty value
	 * is moved and replaced with the new path, or kept when the move fails. Empty values are
	 * skipped.
	 */
	private void moveBlobs(EntityVersion entity) {
		String[] imageFiles = getBlobNames(entity);

		if (entity.getXmlDataSerialized() != null) {

			for (EntityRow row : entity.getXmlDataSerialized().getEntity().getRows()) {
				for (EntityColumn column : row.getColumns()) {
					for (String fileName : imageFiles) {
						if (fileName.equals(column.getName()) == false) {
							continue;
						}

						if (column.getValue().length() > 0) {

							String newPath = moveImageTo(column.getValue(), Path.getBlobsDir(Global._App.getIdApplication().getValue().toString()));
							column.setValue(newPath);
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the names of the entity's columns whose type is "BINARY", in column order.
	 */
	private static String[] getBlobNames(EntityVersion entity) {
		ArrayList<String> blobs = new ArrayList<String>();

		for (FieldVersion fieldVersion : entity.getColumns()) {
			if (fieldVersion.getFieldType().equals("BINARY")) {
				blobs.add(fieldVersion.getName());
			}
		}

		String[] result = new String[blobs.size()];
		blobs.toArray(result);

		return result;
	}

	/**
	 * True when the name belongs to one of the current work's child entities.
	 */
	private boolean checkChildEntity(String entityName) {
		ArrayList<String> childrenTableNames = getChildrenEntityNames();

		if (childrenTableNames.contains(entityName)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the entity names of the current work's children, or an empty list when no EntityWork
	 * is loaded.
	 */
	private ArrayList<String> getChildrenEntityNames() {
		ArrayList<String> childrenTableNames = new ArrayList<String>();

		if (Global._EntityWork != null) {
			for (EntityWork childEntity : Global._EntityWork.getChildrens()) {
				childrenTableNames.add(childEntity.getEntity().getName());
			}
		}

		return childrenTableNames;
	}

	/**
	 * Iterates Global._EntityWork without a null check, so callers need a loaded EntityWork.
	 * Returns null when no child has the name.
	 */
	private EntityVersion getChildEntityByName(String entityName) {
		for (EntityWork childWork : Global._EntityWork.getChildrens()) {
			if (childWork.getEntity().getName().equals(entityName)) {
				return childWork.getEntity();
			}
		}

		return null;
	}

	/**
	 * Sorts the screen's bound fields into a main list and a child list. The first binding on the
	 * main entity or on a child entity decides, and bindings on other entities are skipped over. A
	 * field with no such binding goes to neither list, and nothing is sorted when the screen has
	 * no binding.
	 */
	private void separateMainAndChildrenFields(ScreenDefinition screen, ArrayList<BaseField> mainFields, ArrayList<BaseField> childFields) {
		DataBinding dataBinding = Global._App.getDataBinding();

		DataBindingScreen dataBindingTab = getScreenByName(dataBinding, screen.getId());

		if (dataBindingTab == null) {
			return;
		}

		// Separar los datos por tablas
		BaseField[] fields = Html.getAllFields(screen.getComponents());

		for (BaseField field : fields) {
			DataBindingControl dataBindingField = getControlByName(dataBindingTab, field.getId());

			if (dataBindingField == null || dataBindingField.getName().equals(field.getId()) == false) {
				continue;
			}

			for (DataBindingField item : dataBindingField.getFields()) {

				// Campo de la entidad principal o de una entidad hija
				if (item.getEntityName().equals(Global._Entity.getName())) {
					mainFields.add(field);
					break;
				} else if (checkChildEntity(item.getEntityName())) {
					childFields.add(field);
					break;
				}
			}
		}
	}

	private ArrayList<String> getChildrenRelationsNameIds(String entityName) {
		// Verificar la relación de tabla con la tabla principal
		ArrayList<String> nameIds = new ArrayList<String>();

		for (RelationSchema relation : Global._App.getSchemaVersion().getDefinitionSchema().getRelations()) {
			if (relation.getDestinationEntity().equals(entityName) && relation.getSourceEntity().equals(Global._Entity.getName())) {
				nameIds.add(relation.getDestinationField());
			}
		}

		return nameIds;
	}

	private void setChildrenData(String idTab, ArrayList<BaseField> fields) {
		DataBinding dataBinding = Global._App.getDataBinding();
		DataBindingScreen dataBindingTab = getScreenByName(dataBinding, idTab);

		if (dataBindingTab == null) {
			return;
		}

		for (BaseField field : fields) {
			DataBindingControl dataBindingControl = getControlByName(dataBindingTab, field.getId());

			if (dataBindingControl == null) {
				continue;
			}

			ArrayList<DataBindingField> dataBindingFields = dataBindingControl.getFields();
			ArrayList<String> tableNames = getFieldEntityNamesByType(dataBindingFields, DataBindingFieldType.SET);

			for (String tableName : tableNames) {

				// Verificar si existe una entidad con el mencionado nombre
				if (checkChildEntity(tableName)) {
					EntityVersion childEntity = getChildEntityByName(tableName);

					// Validar que exista el objeto de datos serializados.
					if (childEntity.getXmlDataSerialized() == null) {
						childEntity.setXmlDataSerialized(new DataSerialized());
						childEntity.getXmlDataSerialized().setEntity(new Entity());
					}

					ArrayList<EntityRow> rows = new ArrayList<EntityRow>();
					ArrayList<String> nameIds = getChildrenRelationsNameIds(tableName);
					ArrayList<String> fieldNames = getFieldNames(dataBindingControl, tableName);

					// Mapear los datos desde el campo HTML a la entidad
					if (field instanceof ListField) {
						ListField listField = (ListField) field;
						EntityRow row;
						String value;

						for (HashMap<String, String> item : listField.getItems()) {
							row = new EntityRow();

							for (String fieldName : fieldNames) {
								value = item.get(fieldName);

								if (value != null) {
									row.addColumn(fieldName, value);
								}
							}

							// Extraer los valores de las relaciones desde la
							// entidad cargada
							EntityRow firstRow = Global._Entity.getXmlDataSerialized().getEntity().getRows().get(0);

							for (String name : nameIds) {
								if (fieldNames.contains(name) == false) {
									row.setColumnValue(name, firstRow.getColumnValue(name));
								}
							}

							if (row.getColumnsSize() > 0) {
								rows.add(row);
							}
						}

						childEntity.getXmlDataSerialized().getEntity().setRows(rows);
					}
				}
			}
		}
	}

	private ArrayList<String> getFieldNames(DataBindingControl dataBindingControl, String entityName) {
		ArrayList<String> fieldNames = new ArrayList<String>();

		for (DataBindingField field : dataBindingControl.getFields()) {
			if (field.getEntityName().equals(entityName)) {
				fieldNames.add(field.getName());
			}
		}

		return fieldNames;
	}

	/**
	 * Drops the serialized data of every child entity, and does nothing when there is no work or
	 * no children list.
	 */
	private void cleanChildrenData() {
		if (Global._EntityWork == null || Global._EntityWork.getChildrens() == null) {
			return;
		}

		for (EntityWork child : Global._EntityWork.getChildrens()) {
			if (child.getEntity() != null) {
				// Limpiar objeto entidad
				child.getEntity().setXmlDataSerialized(null);
			}
		}
	}

	/**
	 * Removes repeated names in place, keeping the first occurrence and the order: [Id, Name, $PK,
	 * $PK] becomes [Id, Name, $PK].
	 */
	private void removeDuplicatedFieldNames(ArrayList<String> fieldNames) {
		ArrayList<String> uniqueList = new ArrayList<String>();

		for (String value : fieldNames) {
			if (uniqueList.contains(value) == false) {
				uniqueList.add(value);
			}
		}

		fieldNames.clear();
		fieldNames.addAll(uniqueList);
	}

	/**
	 * Refreshes an entity's local rows from the web service, deleting all local rows first when
	 * delete is set. A filter on TipoOperacion is appended only for the
	 * EntityManager.saveEntityData call and then removed, since the caller reuses the same
	 * FilterGroup for its local query. A null entity does nothing.
	 */
	private void getDataEntity(EntityVersion entityVersion, FilterGroup filters, boolean delete) throws SoapException, IOException, TokenException {
		if(entityVersion != null) {
			if (delete) {
				Global.getDatabaseManager().deleteAllRows(entityVersion, true);
			}

			// A FilterGroup parsed without filters gets an empty list so that the extra filter can
			// be added.
			if (filters.getFilters() == null) {
				filters.setFilters(new ArrayList<Filter>());
			}

			filters.getFilters().add(new Filter("TipoOperacion", "D", "Distinto"));

			EntityManager.saveEntityData(Global._App.getIdApplication().getValue().toString(), entityVersion, filters);

			int lastIndex = filters.getFilters().size() - 1;

			// Eliminar el último filtro, para dejarlo disponible en el filtro
			filters.getFilters().remove(lastIndex);
		}
	}

	/**
	 * Moves the file at path into newLocation, keeping its file name, and returns the new path. On
	 * any failure, including a path without "/", it returns the original path. newLocation is
	 * joined by plain concatenation, so it must end with a separator: "x/a.jpg" into "tmp/" gives
	 * "tmp/a.jpg".
	 */
	private String moveImageTo(String path, String newLocation) {

		if (path.contains("/")) {
			String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());

			// Define path for the new file
			if (FilesUtil.createDirectory(newLocation, false, true)) {

				String newPath = newLocation.concat(fileName);

				if (FilesUtil.move(path, newPath) == false) {
					return path;
				} else {
					return newPath;
				}
			}
		}

		return path;
	}

	private synchronized void showProviderNotFound() {
		final PGGlobalPlugin plugin = this;

		Runnable r = new Runnable() {
			public void run() {
				UIHelper.createDialog(getActivity()).setMessage("Ningún proveedor de ubicación está activado.").setCancelable(false).setPositiveButton("Ajustes de ubicación", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						cordova.startActivityForResult((CordovaPlugin) plugin, callGPSSettingIntent, 2);
					}
				}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						;
					}
				}).show();
			}
		};

		this.getActivity().runOnUiThread(r);
	}

	/**
	 * Stores a session value and writes the whole session to disk, creating the session map on
	 * first use. Keys that name system variables are skipped.
	 */
	private void setSessionValue(String key, String value) {

		if (SystemVariables.isSystemVariable(key) == false) {

			if (Global._Session == null) {
				Global._Session = new HashMap<String, String>();
			}

			Global._Session.put(key, value);

			// Guardar en disco
			ApplicationStateManager.saveSession(getActivity().getApplicationContext());
		}
	}

	private String getSessionValue(String key) {
		// Si es una variable del sistema se retorna el valor globalmente ubicado
		if (SystemVariables.isSystemVariable(key)) {
			return SystemVariables.getVariable(key);
		}

		if (Global._Session != null) {
			return Global._Session.get(key);
		}

		return null;
	}

	/**
	 * Returns the core UI dictionary with the namespace removed from each key, so with namespace
	 * "core." the key "core.Save" becomes "Save". String.replace removes every occurrence, not
	 * only a leading one. An empty or null dictionary yields an empty object.
	 */
	private void getLocaleStrings(CallbackContext callbackContext) throws JSONException {
		HashMap<String, String> values = LanguageManager.getDictionaryForCoreUi();
		HashMap<String, String> result = new HashMap<String, String>();

		if(values != null && values.size() > 0) {
			Iterator<Map.Entry<String, String>> it = values.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
				String key = pair.getKey();
				String value = pair.getValue();

				key = key.replace(LanguageManager.getCoreUiNamespace(), "");

				result.put(key, value);
			}
		}

		JSONObject resultJson = getJsonObject(result);

		callbackContext.success(resultJson);
	}

	/**
	 * Lanza la aplicación indicada por su nombre de paquete.
	 *
	 * @param appName Nombre del paquete a lanzar.
	 */
	private void launchApp(String appName) {

		// getLaunchIntentForPackage returns null for a package with no launchable activity, and
		// starting it then fails; the caller reports that as ApplicationNotFound.
		Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(appName);
		getActivity().startActivity(launchIntent);
	}

	/**
	 * Lanza una acción de intent dentro de la aplicación.
	 *
	 * @param action     Acción inyectada por el plugin.
	 * @param parameters Lista de parámetros acompañantes.
	 */
	private void launchAction(String action, HashMap<String, String> parameters) {
		// Starts an activity for the given action string. With at least one parameter, the intent
		// gets type text/plain and each entry as a string extra; without parameters it is a bare
		// action intent. When no activity handles the action, the exception is reported by the
		// caller as ActionNotSupported.
		Intent intent = new Intent(action);

		if(parameters != null && parameters.size() > 0) {
			intent.setType("text/plain");

			for(Map.Entry<String, String> entry : parameters.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}

		getActivity().startActivity(intent);
	}

	/**
	 * Builds the GetDataEntity reply: each row becomes a map from column name to value, and the
	 * list is stored under the entity's name. A missing entity gives an empty DocumentElement, and
	 * an entity without rows maps its name to an empty list.
	 */
	private DataEntityResponse getDataEntityResponse(DataSerialized data) {
		HashMap<String, ArrayList<HashMap<String, String>>> tablesMap = new HashMap<>();
		ArrayList<HashMap<String, String>> dataEntityMap = new ArrayList<>();

		if(data != null && data.getEntity() != null) {
			if(data.getEntity().getRows() != null && data.getEntity().getRows().size() > 0) {
				for (EntityRow row : data.getEntity().getRows()) {
					HashMap<String, String> rowMap = new HashMap<>();

					for (EntityColumn column : row.getColumns()) {
						rowMap.put(column.getName(), column.getValue());
					}

					dataEntityMap.add(rowMap);
				}
			}

			tablesMap.put(data.getEntity().getName(), dataEntityMap);
		}

		DataSerialized2 data2 = new DataSerialized2(tablesMap);

		return new DataEntityResponse(data2);
	}

	private void openFile(CallbackContext callbackContext, String path) {
		File file = new File(path);
		openFile(callbackContext, getActivity(), file);
	}

	/**
	 * Opens an existing file in another app with ACTION_VIEW. The MIME type comes from the text
	 * after the last "."; a name without a dot uses the whole name. Read access is granted on the
	 * URI from FilesUtil.getUriForFile, and a missing viewer is reported as FileNotSupported
	 * (105).
	 */
	private void openFile(CallbackContext callbackContext, Context activity, File file) {
		if (file.exists()) {
			Uri path = FilesUtil.getUriForFile(getActivity().getApplicationContext(), file);
			String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

			// Establece un intent para el archivo a abrir
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, mimeType);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				activity.startActivity(intent);

				callbackContext.success();
			} catch (ActivityNotFoundException e) {
				sendErrorResponse(callbackContext, GlobalError.FileNotSupported.value, "Could not found application to open the file");
			}
		}
	}

	private void getDeviceInfo(CallbackContext callbackContext) throws JSONException {
		// Gathers device facts into DeviceInfoResponse. The model fills both model and name,
		// memory in use is total minus available memory, battery comes from Global.BatteryLevel
		// and storage from DeviceUtil.
		Context context = getActivity().getApplicationContext();
		DeviceInfoResponse deviceInfo = new DeviceInfoResponse();

		// Device id
		deviceInfo.setId(DeviceUtil.getDeviceID(context));
		// Device model
		deviceInfo.setModel(android.os.Build.MODEL);
		// Device name
		deviceInfo.setName(android.os.Build.MODEL);
		// Device system name
		deviceInfo.setSystemName(DeviceUtil.getSystemVersionName());
		// Device system version
		deviceInfo.setSystemVersion(android.os.Build.VERSION.RELEASE);

		deviceInfo.setCoreVersionCode(BuildConfig.CORE_VERSION_CODE);

		// Battery level
		deviceInfo.setBattery(Global.BatteryLevel);

		// Storage info
		DeviceUtil.StorageInfo storageInfo = DeviceUtil.getStorageInfo();

		// Total available storage
		deviceInfo.setTotalStorage(storageInfo.getTotalSize());
		// Available storage
		deviceInfo.setFreeStorage(storageInfo.getFreeSize());

		// Memory info
		ActivityManager.MemoryInfo memoryInfo = DeviceUtil.getMemoryInfo(context);

		// Device memory in use
		deviceInfo.setMemoryInUse(memoryInfo.totalMem - memoryInfo.availMem);
		// Device total memory
		deviceInfo.setTotalMemory(memoryInfo.totalMem);
		// Device available memory
		deviceInfo.setMemoryFree(memoryInfo.availMem);

		// App version
		deviceInfo.setAppVersion(Global.getApplicationVersionName(context));

		// Date and time
		Calendar rightNow = Calendar.getInstance();

		// Passes the arguments as day, month, year, hour, minute, second, the order the
		// DeviceInfoDateTimeResponse constructor expects.
		DeviceInfoDateTimeResponse dateTime = new DeviceInfoDateTimeResponse(
				rightNow.get(Calendar.DAY_OF_MONTH),
				rightNow.get(Calendar.MONTH), // Beware of month indexing from zero
				rightNow.get(Calendar.YEAR),
				rightNow.get(Calendar.HOUR_OF_DAY),
				rightNow.get(Calendar.MINUTE),
				rightNow.get(Calendar.SECOND)
		);

		deviceInfo.setDateTime(dateTime);

		JSONObject result = getJsonObject(deviceInfo);

		callbackContext.success(result);
	}

	/**
	 * Opens a named file from the client directory (type 1) or the application directory (types 2
	 * and 3). The name is appended to the directory, must resolve inside it and must exist;
	 * otherwise the reply is ResourceNotFound (103). An unknown type gives
	 * ResourceTypeNotSupported (102), and an empty name gives MissingParameters for "name".
	 */
	private void openResource(CallbackContext callbackContext, ResourceRequest request) throws Exception {
		if (request != null) {
			String name = request.getName();

			if(name != null && !name.isEmpty()) {
				int type = request.getType();
				String directory;

				if (type == ResourceRequest.TYPE_CLIENT) {
					directory = Global.getClientDir();
				} else if (type == ResourceRequest.TYPE_APP || type == ResourceRequest.TYPE_LAYOUT) {
					// Application and layout dir is the same
					String idApplication = Global._App.getIdApplication().getValue().toString();
					directory = Path.getApplicationDir(idApplication);
				} else {
					sendErrorResponse(callbackContext, GlobalError.ResourceTypeNotSupported.value);
					return;
				}

				if (directory == null) {
					// A null directory throws, and the pool task reports it through error().
					throw new Exception("Cannot retrieve directory");
				}

				// Create file path
				String path = directory + name;

				if (isInsideDirectory(directory, path) && FilesUtil.exists(path)) {
					openFile(callbackContext, path);
				} else {
					sendErrorResponse(callbackContext, GlobalError.ResourceNotFound.value);
				}
			} else {
				sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "name");
			}
		} else {
			sendInsuficientParams(callbackContext);
		}
	}

	/**
	 * Uses the same lookup as openResource, but replies {path, size} with the size in kilobytes
	 * instead of opening the file.
	 */
	private void getResource(CallbackContext callbackContext, ResourceRequest request) throws Exception {
		if (request != null) {
			String name = request.getName();

			if(name != null && !name.isEmpty()) {
				int type = request.getType();
				String directory;

				if (type == ResourceRequest.TYPE_CLIENT) {
					directory = Global.getClientDir();
				} else if (type == ResourceRequest.TYPE_APP || type == ResourceRequest.TYPE_LAYOUT) {
					// Application and layout dir is the same
					String idApplication = Global._App.getIdApplication().getValue().toString();
					directory = Path.getApplicationDir(idApplication);
				} else {
					sendErrorResponse(callbackContext, GlobalError.ResourceTypeNotSupported.value);
					return;
				}

				if (directory == null) {
					throw new Exception("Cannot retrieve directory");
				}

				String path = directory + name;

				if(isInsideDirectory(directory, path) && FilesUtil.exists(path)) {
					// Get file size
					long fileSize = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);

					JSONObject result = getJsonObject(new FileResponse(path, fileSize));

					callbackContext.success(result);
				} else {
					sendErrorResponse(callbackContext, GlobalError.ResourceNotFound.value);
				}
			} else {
				sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "name");
			}
		} else {
			sendInsuficientParams(callbackContext);
		}
	}

	/**
	 * Tells whether path lies inside directory after both are made canonical, so ".." parts and
	 * symbolic links are resolved before comparing. With directory "/d/app", "/d/app/x.pdf" is
	 * inside, while "/d/app/../x.pdf" and "/d/apple/x.pdf" are not.
	 */
	private static boolean isInsideDirectory(String directory, String path) throws IOException {
		// Returns true for a null or empty directory.
		if (directory == null || directory.isEmpty()) {
			return true;
		}

		String base = new File(directory).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The separator is appended before the prefix test so that "/d/apple" does not count as
		// inside "/d/app".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		return target.equals(base) || target.startsWith(prefix);
	}

	private void openFile(CallbackContext callbackContext, FileRequest request) {
		if (request != null) {
			String path = request.getPath();

			if (path != null && !path.isEmpty()) {
				if(FilesUtil.exists(path)) {
					openFile(callbackContext, path);
				} else {
					sendErrorResponse(callbackContext, GlobalError.FileNotFound.value, "File not found");
				}
			} else {
				sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "path");
			}
		} else {
			sendInsuficientParams(callbackContext);
		}
	}

	/**
	 * Maps the screen's orientation name to an ActivityInfo constant and posts it to the other
	 * plugins as an "orientation" message. Null or unknown names give SCREEN_ORIENTATION_USER.
	 * "landscape" allows either landscape side (USER_LANDSCAPE), while "landscapeRight" and
	 * "landscapeLeft" fix one side.
	 */
	private void setOrientation(String orientation) {
		int value = ActivityInfo.SCREEN_ORIENTATION_USER;

		if (orientation != null) {
			if (orientation.equals(PORTRAIT)) {
				value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (orientation.equals(PORTRAIT_UPSIDEDOWN)) {
				value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if (orientation.equals(LANDSCAPE)) {
				value = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
			} else if (orientation.equals(LANDSCAPE_RIGHT)) {
				value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (orientation.equals(LANDSCAPE_LEFT)) {
				value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				value = ActivityInfo.SCREEN_ORIENTATION_USER;
			}
		}

		this.webView.postMessage("orientation", value);
	}

	/**
	 * Opens BrowserActivity with the allowed extensions and the multi-selection flag; a null
	 * request means null extensions and single selection. The choice comes back to
	 * onActivityResult under GET_FILE_CODE.
	 */
	private void getFile(CallbackContext callbackContext, FileRequest request) {
		mIsFileMultiSelection = false;
		String[] extensions = null;

		if (request != null) {
			extensions = request.getExtensions();
			mIsFileMultiSelection = request.isMultiSelection();
		}

		Intent intent = new Intent(getActivity(), BrowserActivity.class);
		intent.putExtra("extensions", extensions);
		intent.putExtra("multiSelection", mIsFileMultiSelection);

		cordova.startActivityForResult(this, intent, GET_FILE_CODE);
	}

	/**
	 * Writes a JS log line prefixed "JS_Log - " at the level named by the type letter,
	 * case-insensitive: d, i, w, e, f or t. Any other letter logs at info. A null type throws, and
	 * the pool task reports it.
	 */
	private void writeLog(CallbackContext callbackContext, LogRequest request) {
		String type = request.getType().toLowerCase();
		String log = "JS_Log - " + request.getText();

		if (type.equals("d")) {
			AMPLogManager.debug(log);
		} else if (type.equals("i")) {
			AMPLogManager.info(log);
		} else if (type.equals("w")) {
			AMPLogManager.warn(log);
		} else if (type.equals("e")) {
			AMPLogManager.error(log);
		} else if (type.equals("f")) {
			AMPLogManager.fatal(log);
		} else if (type.equals("t")) {
			AMPLogManager.trace(log);
		} else {
			// Si no es ninguna opción, por defecto se debe usar INFO.
			AMPLogManager.info(log);
		}

		callbackContext.success();
	}

	/**
	 * Reports supported when the device has a default NFC adapter, and enabled when that adapter
	 * is switched on. Both are false without an adapter.
	 */
	private void getNfcInfo(CallbackContext callbackContext) throws JSONException {
		GetNfcInfoResponse response = new GetNfcInfoResponse(false, false);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());

		if(adapter != null) {
			response.setSupported(true);

			if(adapter.isEnabled()) {
				response.setEnabled(true);
			}
		}

		JSONObject result = getJsonObject(response);

		callbackContext.success(result);
	}

	/**
	 * Replies with the UTC date string and the same time in milliseconds, both from the
	 * SystemTimeManager singleton.
	 */
	private void getSystemUtcDate(CallbackContext callbackContext) throws JSONException {
		SystemTimeManager systemTimeManager = SystemTimeManager.getInstance(getActivity().getApplicationContext());

		String date = systemTimeManager.getSystemUtcDate();
		long timestamp = systemTimeManager.getSystemUtcDateInMillis();

		GetSystemUtcResponse response = new GetSystemUtcResponse(date, timestamp);
		JSONObject result = getJsonObject(response);

		callbackContext.success(result);
	}

	/**
	 * Decodes Base64 data into a new file in the temporary directory and replies {path, size},
	 * with the size in KB.
	 */
	private void getFileFromBase64(CallbackContext callbackContext, GetFileFromBase64Request request) throws IOException, JSONException {
		String data = request.getData();
		String extension = request.getExtension();

		// For "data:image/png;base64,AAAA", group 1 is "image/png" and group 2 is "AAAA". Without
		// that form, the whole string is decoded as Base64.
		Pattern pattern = Pattern.compile("data:(.*);base64,(.*)");
		Matcher matcher = pattern.matcher(data);

		if (matcher.find() && matcher.groupCount() == 2) {
			String type = matcher.group(1);
			data = matcher.group(2);

			// An explicit extension wins; otherwise it comes from the data URI's MIME type, so
			// image/png gives "png".
			if (TextUtils.isEmpty(extension)) {
				MimeTypeMap mtp = MimeTypeMap.getSingleton();
				extension = mtp.getExtensionFromMimeType(type);
			}
		}

		// The file is named by the current time in milliseconds plus "." and the extension.
		// Without an extension the name has no dot.
		String name = String.valueOf(System.currentTimeMillis());

		if (!TextUtils.isEmpty(extension)) {
			name += '.' + extension;
		}

		String temporalDir = Path.getTemporaryDir();

		// Creates the temporary directory when it is missing, since saveFile writes into it.
		if (!FilesUtil.exists(temporalDir)) {
			FilesUtil.createDirectory(temporalDir, true);
		}

		File file = new File(temporalDir, name);
		String path = file.getAbsolutePath();

		FilesUtil.saveFile(path, Base64Util.base64ToStream(data));

		long fileSize = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);
		GetFileFromBase64Response response = new GetFileFromBase64Response(path, fileSize);

		JSONObject result = getJsonObject(response);

		callbackContext.success(result);
	}

	/**
	 * Reads a file and replies {data, mimeType}: the data as single-line Base64 (NO_WRAP), and the
	 * type from the file extension, which can be null for an unknown extension. An empty path
	 * gives insufficient parameters and a missing file gives FileNotFound (104).
	 */
	private void getBase64FromFile(CallbackContext callbackContext, GetBase64FromFileRequest request) throws IOException, JSONException {
		if (!TextUtils.isEmpty(request.getPath())) {
			String filePath = request.getPath();

			if (FilesUtil.exists(filePath)) {
				FileInputStream inputStream = new FileInputStream(filePath);
				String extension = FilesUtil.getFileExtension(filePath);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				String base64 = Base64Util.streamToBase64(inputStream, Base64.NO_WRAP);

				GetBase64FromFileResponse response = new GetBase64FromFileResponse(base64, mimeType);
				JSONObject result = getJsonObject(response);

				callbackContext.success(result);
			} else {
				sendErrorResponse(callbackContext, GlobalError.FileNotFound.value, "File not found");
			}
		} else {
			sendInsuficientParams(callbackContext);
		}
	}

	/**
	 * Sends log files through AMPLogManager.sendLogFiles. Files are chosen by dates if any are
	 * given, otherwise by indexes into the getLogFilesFromNewerToOlder list, otherwise by the
	 * inclusive range from..to. When nothing is selected, file 0 of that list is sent alone.
	 */
	private void sendLogFiles(CallbackContext callbackContext, SendLogFilesRequest request) {
		if (request != null) {
			File[] logFiles = AMPLogManager.getLogFilesFromNewerToOlder();

			if (logFiles != null) {
				ArrayList<File> filesToSend = new ArrayList<>();
				String[] dates = request.getDates();
				int lastFileIndex = logFiles.length - 1;
				int[] indexes = request.getIndexes();

				if (dates != null && dates.length > 0) {
					Calendar today = Calendar.getInstance();
					String[] split;

					for (String date : dates) {
						// Each date is day/month/year. A missing month or year defaults to
						// today's, and a one-digit day or month gets a leading zero, so "5/3"
						// looks for "05_03_" plus the current year plus ".log".
						split = date.split("/");

						String day;
						String month = String.valueOf(today.get(Calendar.MONTH) + 1);
						String year = String.valueOf(today.get(Calendar.YEAR));

						if (split.length > 0) {
							day = split[0];

							if (split.length > 1) {
								month = split[1];

								if (split.length > 2) {
									year = split[2];
								}
							}

							// Add 0 in day or month if needed
							if (day.length() == 1) {
								day = '0' + day;
							}

							if (month.length() == 1) {
								month = '0' + month;
							}
						} else {
							// Incorrect date format, do nothing
							continue;
						}

						String fileName = String.format("%s_%s_%s.log", day, month, year);
						String path;

						for (File file : logFiles) {
							path = file.getPath();

							// The match must be the whole file name after a "/", and only the
							// first match per date is taken.
							if (path.endsWith("/" + fileName)) {
								filesToSend.add(file);
								break;
							}
						}
					}
				} else if (indexes != null && indexes.length > 0) {
					// Out-of-range indexes are skipped, so with three files the indexes [0, 5, 2]
					// send files 0 and 2.
					for(int i : indexes) {
						if (i >= 0 && i <= lastFileIndex) {
							filesToSend.add(logFiles[i]);
						}
					}
				} else {
					int from = request.getFrom();
					int to = request.getTo();

					// The range is clipped at the last file, so from 1 to 9 with three files sends
					// files 1 and 2. A request with none of its fields set has from and to at 0
					// and so sends file 0.
					if (from <= to && from <= lastFileIndex) {
						for (int i = from; i <= to && i <= lastFileIndex; i++) {
							filesToSend.add(logFiles[i]);
						}
					}
				}

				// Validate if filesToSend has files
				if(filesToSend.size() == 0) {
					// When the selection is empty, falls back to file 0 of the list.
					filesToSend.add(logFiles[0]);
				}

				// Sending files via intent
				File[] files = new File[filesToSend.size()];
				filesToSend.toArray(files);

				try {
					// A failure while sending is answered with GenericError and the exception
					// message.
					AMPLogManager.sendLogFiles(getActivity().getApplicationContext(), files);

					callbackContext.success();
				} catch (Exception e) {
					sendErrorResponse(callbackContext, CommonError.GenericError.value, e.getMessage());
				}
			} else {
				sendErrorResponse(callbackContext, CommonError.GenericError.value, "Logs not found");
			}
		} else {
			sendInsuficientParams(callbackContext);
		}
	}

	/**
	 * Turns the picker's files into the JS reply on a pool thread. Each file is copied into the
	 * temporary directory and reported with the copy's path and its size in KB.
	 */
	private void sendFileResponse(ArrayList<File> files) {
		// Response async
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (files != null && files.size() > 0) {
						ArrayList<FileResponse> fileResponses = new ArrayList<FileResponse>();

						FileResponse fileResponse;
						String path;
						long fileSize;
						for (File file : files) {
							fileResponse = new FileResponse("", 0);

							// Copy file in temp directory
							path = FilesManager.copyFileToTemp(file.getAbsolutePath());

							// Get file size
							fileSize = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);

							fileResponse.setPath(path);
							fileResponse.setSize(fileSize);

							fileResponses.add(fileResponse);
						}

						FileResponse[] responses = new FileResponse[fileResponses.size()];
						responses = fileResponses.toArray(responses);

						// With multi-selection, as set by the last getFile call, the reply is an
						// array of {path, size}; otherwise only the first file is returned.
						if(mIsFileMultiSelection) {
							JSONArray result = getJsonArray(responses);

							callbackContext.success(result);
						} else {
							JSONObject result = getJsonObject(responses[0]);

							callbackContext.success(result);
						}
					} else {
						sendErrorResponse(GlobalError.FileNotFound.value, "Files not found");
					}
				} catch (Exception e) {
					sendErrorResponse(CommonError.GenericError.value, e.getMessage());
				}
			}
		});
	}

	/**
	 * Error codes 100 to 105 sent to JS as errorCode for failures specific to this plugin; shared
	 * codes such as MissingParameters come from CommonError.
	 */
	enum GlobalError {
		ApplicationNotFound(100),
		ActionNotSupported(101),
		ResourceTypeNotSupported(102),
		ResourceNotFound(103),
		FileNotFound(104),
		FileNotSupported(105);

		private int value;

		GlobalError(int value) {
			this.value = value;
		}
	}

	/**
	 * Retornar la url de una pantalla de un layout específico.
	 * @param applicationId Id de la aplicación.
	 * @param layout Objeto de configuración del layout.
	 * @param screenName Nombre de la pantalla; si está vacío se usa la pantalla principal.
	 * @return url
	 */
	private String getHtmlUrl(long applicationId, LayoutDefinition layout, String screenName) {
		// Without a screen name, the first layout screen marked main is used, or the first screen
		// when none is marked. The URL is the trimmed application directory plus the screen name
		// plus ".html", so screen "home" gives that directory followed by "home.html".
		if(TextUtils.isEmpty(screenName)) {
			// Get main screen
			ArrayList<LayoutScreen> screens = layout.getScreens();
			int screenIndex = 0;

			for(int i = 0; i < screens.size(); i++) {
				if(screens.get(i).isMain()) {
					screenIndex = i;
					break;
				}
			}

			if(screenIndex >= 0) {
				return Path.getApplicationDir(String.valueOf(applicationId)).trim() + screens.get(screenIndex).getName().concat(".html");
			}
		} else {
			return Path.getApplicationDir(String.valueOf(applicationId)).trim() + screenName.concat(".html");
		}

		return null;
	}

	/**
	 * Checks read access to external storage, the permission file picking needs below API 33.
	 */
	private boolean hasStoragePermission() {
		return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Called from pool threads, so the request is posted to the UI thread. The never-ask dialog
	 * passed along is built with CODE_REQUEST_APPLICATION_SETTINGS, the code onActivityResult
	 * handles when the user returns from the app settings.
	 */
	private void requestStoragePermission(int triggerRequestCode) {
		// Marshall call into background thread to UI thread
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog neverPermissionDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskStoragePermissionTitle"), LanguageManager.getText("NeverAskStoragePermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
				requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, triggerRequestCode, null, neverPermissionDialog);
			}
		});
	}

	private boolean hasMediaImagesPermission() {
		return hasPermission(android.Manifest.permission.READ_MEDIA_IMAGES);
	}

	/**
	 * Follows the same pattern as requestStoragePermission for READ_MEDIA_IMAGES, with its own
	 * dialog texts.
	 */
	private void requestMediaImagesPermission(int triggerRequestCode) {
		getActivity().runOnUiThread(() -> {
			AlertDialog neverPermissionDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskMediaImagesPermissionTitle"), LanguageManager.getText("NeverAskMediaImagesPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
			requestPermission(android.Manifest.permission.READ_MEDIA_IMAGES, triggerRequestCode, null, neverPermissionDialog);
		});
	}

	private boolean hasMediaVideoPermission() {
		return hasPermission(android.Manifest.permission.READ_MEDIA_VIDEO);
	}

	/**
	 * Follows the same pattern as requestStoragePermission for READ_MEDIA_VIDEO, with its own
	 * dialog texts.
	 */
	private void requestMediaVideoPermission(int triggerRequestCode) {
		getActivity().runOnUiThread(() -> {
			AlertDialog neverPermissionDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskMediaVideoPermissionTitle"), LanguageManager.getText("NeverAskMediaVideoPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
			requestPermission(android.Manifest.permission.READ_MEDIA_VIDEO, triggerRequestCode, null, neverPermissionDialog);
		});
	}

	private boolean hasMediaAudioPermission() {
		return hasPermission(android.Manifest.permission.READ_MEDIA_AUDIO);
	}

	/**
	 * Follows the same pattern as requestStoragePermission for READ_MEDIA_AUDIO, with its own
	 * dialog texts.
	 */
	private void requestMediaAudioPermission(int triggerRequestCode) {
		getActivity().runOnUiThread(() -> {
			AlertDialog neverPermissionDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskMediaAudioPermissionTitle"), LanguageManager.getText("NeverAskMediaAudioPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
			requestPermission(android.Manifest.permission.READ_MEDIA_AUDIO, triggerRequestCode, null, neverPermissionDialog);

		});
	}

	/**
	 * Builds {"errorCode": code, "errorMessage": message} for the launch actions. The message is
	 * the exception's message and can be null.
	 */
	private JSONObject generateError(GlobalError error, String message) {
		JSONObject errObject = new JSONObject();

		try {
			errObject.put("errorCode", error.value);
			errObject.put("errorMessage", message);
		} catch (JSONException e) {
		}

		return errObject;
	}

	/**
	 * Reply shape of GetDataEntity; the SerializedName annotation makes the field appear as
	 * "DataSerialized" in the JSON.
	 */
	private class DataEntityResponse {
		@SerializedName("DataSerialized")
		DataSerialized2 dataSerialized;

		public DataEntityResponse() {
		}

		public DataEntityResponse(DataSerialized2 data) {
			dataSerialized = data;
		}

		public DataSerialized2 getDataSerialized() {
			return dataSerialized;
		}

		public void setDataSerialized(DataSerialized2 dataSerialized) {
			this.dataSerialized = dataSerialized;
		}
	}

	/**
	 * Holds the rows keyed by entity name, serialized as "DocumentElement".
	 */
	private class DataSerialized2 {
		@SerializedName("DocumentElement")
		HashMap<String, ArrayList<HashMap<String, String>>> documentElement;

		public DataSerialized2() {
		}

		public DataSerialized2(HashMap<String, ArrayList<HashMap<String, String>>> documentElement) {
			this.documentElement = documentElement;
		}

		public HashMap<String, ArrayList<HashMap<String, String>>> getDocumentElement() {
			return documentElement;
		}

		public void setDocumentElement(HashMap<String, ArrayList<HashMap<String, String>>> documentElement) {
			this.documentElement = documentElement;
		}
	}

	/**
	 * Request for OpenResource and GetResource; type selects the base directory using the
	 * constants below.
	 */
	private class ResourceRequest {
		public static final int TYPE_CLIENT = 1;
		public static final int TYPE_APP = 2;
		public static final int TYPE_LAYOUT = 3;

		private int type;
		private String name;

		public ResourceRequest(int type, String name) {
			this.type = type;
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Request for OpenFile and GetFile: path is used for opening, while extensions and
	 * isMultiSelection configure the picker.
	 */
	private class FileRequest {
		private String path;
		private String[] extensions;
		private boolean isMultiSelection;

		public String getPath() {
			if(path != null && path.startsWith("file://")) {
				return path.replaceFirst("file://", "");
			}

			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String[] getExtensions() {
			return extensions;
		}

		public void setExtensions(String[] extensions) {
			this.extensions = extensions;
		}

		public boolean isMultiSelection() {
			return isMultiSelection;
		}
	}

	/**
	 * Request for WriteLog; type is the level letter checked in writeLog.
	 */
	private class LogRequest {
		private String text;
		private String type;

		public LogRequest(String text, String type) {
			this.text = text;
			this.type = type;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Request for GetFileFromBase64; the extension is optional.
	 */
	private class GetFileFromBase64Request {
		private String data;
		private String extension;

		public GetFileFromBase64Request(String data, String extension) {
			this.data = data;
			this.extension = extension;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getExtension() {
			return extension;
		}

		public void setExtension(String extension) {
			this.extension = extension;
		}
	}

	/**
	 * Request for GetBase64FromFile, with the path read from the JSON argument.
	 */
	private class GetBase64FromFileRequest {
		private String path;

		public String getPath() {
			return path;
		}
	}

	/**
	 * Request for SendLogFiles. Dates take priority over indexes, and indexes over the from..to
	 * range.
	 */
	private class SendLogFilesRequest {
		private String[] dates;
		private int from;
		private int to;
		private int[] indexes;

		public SendLogFilesRequest(int[] indexes) {
			this.indexes = indexes;
		}

		public int getFrom() {
			return from;
		}

		public int getTo() {
			return to;
		}

		public int[] getIndexes() {
			return indexes;
		}

		public String[] getDates() {
			return dates;
		}
	}

	/**
	 * Reply of GetNfcInfo.
	 */
	private class GetNfcInfoResponse {
		boolean supported;
		boolean enabled;

		public GetNfcInfoResponse(boolean supported, boolean enabled) {
			this.supported = supported;
			this.enabled = enabled;
		}

		public boolean isSupported() {
			return supported;
		}

		public void setSupported(boolean supported) {
			this.supported = supported;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * Reply of GetFileFromBase64, with the size in KB.
	 */
	private class GetFileFromBase64Response {
		private String path;
		private long size;

		public GetFileFromBase64Response(String path, long size) {
			this.path = path;
			this.size = size;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	}

	/**
	 * Reply of GetSystemUtcDate, with the timestamp in milliseconds.
	 */
	private class GetSystemUtcResponse {
		String date;
		long timestamp;

		public GetSystemUtcResponse(String date, long timestamp) {
			this.date = date;
			this.timestamp = timestamp;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
	}

	/**
	 * Reply of GetBase64FromFile.
	 */
	private class GetBase64FromFileResponse {
		private String data;
		private String mimeType;

		public GetBase64FromFileResponse(String data, String mimeType) {
			this.data = data;
			this.mimeType = mimeType;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
	}

	/**
	 * Path and size in KB of a file, used by GetResource and by the file picker reply.
	 */
	private class FileResponse {
		private String path;
		private long size;

		public FileResponse(String path, long size) {
			this.path = path;
			this.size = size;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	}

	class DeviceInfoDateTimeResponse {
		int month, year, day, hour, minute, second;

		/**
		 * The constructor parameters are ordered day, month, year, unlike the field declarations;
		 * month is a Calendar month counted from 0.
		 */
		public DeviceInfoDateTimeResponse(int day, int month, int year, int hour, int minute, int second) {
			this.month = month;
			this.year = year;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}

		public int getSecond() {
			return second;
		}

		public void setSecond(int second) {
			this.second = second;
		}
	}

	/**
	 * Reply of GetDeviceInfo; getDeviceInfo fills storage and memory from DeviceUtil and
	 * ActivityManager.MemoryInfo.
	 */
	private class DeviceInfoResponse {
		// Storage info
		private long freeStorage;
		private long totalStorage;

		// Memory info
		private long totalMemory;
		private long memoryFree;
		private long memoryInUse;
		private long appMemoryInUse;

		// Device info
		private String id;
		private String model;
		private String name;
		private String systemName;
		private String systemVersion;

		// Battery info
		private int battery;

		// App info
		private String appVersion;

		// Datetime info
		private DeviceInfoDateTimeResponse dateTime;

		// Core version
		private int coreVersionCode;

		public DeviceInfoResponse() {
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSystemName() {
			return systemName;
		}

		public void setSystemName(String systemName) {
			this.systemName = systemName;
		}

		public String getSystemVersion() {
			return systemVersion;
		}

		public void setSystemVersion(String systemVersion) {
			this.systemVersion = systemVersion;
		}

		public long getFreeStorage() {
			return freeStorage;
		}

		public void setFreeStorage(long freeStorage) {
			this.freeStorage = freeStorage;
		}

		public long getTotalStorage() {
			return totalStorage;
		}

		public void setTotalStorage(long totalStorage) {
			this.totalStorage = totalStorage;
		}

		public long getTotalMemory() {
			return totalMemory;
		}

		public void setTotalMemory(long totalMemory) {
			this.totalMemory = totalMemory;
		}

		public long getMemoryFree() {
			return memoryFree;
		}

		public void setMemoryFree(long memoryFree) {
			this.memoryFree = memoryFree;
		}

		public long getMemoryInUse() {
			return memoryInUse;
		}

		public void setMemoryInUse(long memoryInUse) {
			this.memoryInUse = memoryInUse;
		}

		public long getAppMemoryInUse() {
			return appMemoryInUse;
		}

		public void setAppMemoryInUse(long appMemoryInUse) {
			this.appMemoryInUse = appMemoryInUse;
		}

		public int getBattery() {
			return battery;
		}

		public void setBattery(int battery) {
			this.battery = battery;
		}

		public String getAppVersion() {
			return appVersion;
		}

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		public DeviceInfoDateTimeResponse getDateTime() {
			return dateTime;
		}

		public void setDateTime(DeviceInfoDateTimeResponse dateTime) {
			this.dateTime = dateTime;
		}

		public int getCoreVersionCode() {
			return coreVersionCode;
		}

		public void setCoreVersionCode(int coreVersionCode) {
			this.coreVersionCode = coreVersionCode;
		}
	}

	/**
	 * Request for GoToApp: an application alias and an optional screen name. An empty screen name
	 * selects the layout's main screen.
	 */
	private class GoToAppRequest {
		private String alias;
		private String screen;

		public GoToAppRequest(String alias, String screen) {
			this.alias = alias;
			this.screen = screen;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getScreen() {
			return screen;
		}

		public void setScreen(String screen) {
			this.screen = screen;
		}
	}

	private class RelationData {
		public ArrayList<String> fieldNames;
		public String entityName;
		public BaseField htmlField;

		public RelationData() {
		}
	}
}
