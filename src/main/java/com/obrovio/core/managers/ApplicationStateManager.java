/*
 * Snapshots and restores the app's global state across process or activity restarts, using three
 * stores. Scalar globals, the page stack and thread-running flags go to either an Activity Bundle
 * or the "appStatePreferences" SharedPreferences. Larger objects are serialized to JSON as rows of
 * a key/value APPSTATE table in a SQLite database. init must run before any table access because
 * it creates the table. restore reads the preferences, then the table, restarts threads and
 * tracking, and finally clears the preferences, so isFinished reports true until the next save.
 */
package com.obrovio.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.responses.GetServicesResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public class ApplicationStateManager {

	final static String TAG = "ApplicationStateManager";

	/**
	 * Each key names exactly one row of APPSTATE, and saving again under the same key replaces
	 * that row.
	 */
	final static String APP_KEY = "APP";
	final static String ENTITYWORK_KEY = "ENTITYWORK";
	final static String CREDENTIALS_KEY = "CREDENTIALS";
	final static String ENTITY_KEY = "ENTITY";
	final static String SESSION_KEY = "SESSION";
	final static String SERVICES_KEY = "SERVICES";
	final static String USER_KEY = "USER";
	final static String NEARBYPOINTS_KEY = "NEARBYPOINTS";
	
	/**
	 * Guarda el estado completo de la aplicación en un objeto Bundle
	 * @param outState salida de estado del contexto actual
	 */
	public static void saveInstanceState(Bundle outState) {
		// The Bundle holds only primitives and thread flags; restoreInstanceState reloads objects
		// from the database and reads only the thread flags from the Bundle.
		Log.i(TAG, "Guardando estado...");
		// Guarda los datos primitivos
		saveGlobalPrimitives(outState);
		// Guarda el estado de los servicios
		saveThreadStates(outState);
		Log.i(TAG, "Estado guardado");
	}
	
	/**
	 * Restaura los objetos Global de la aplicación desde un Bundle
	 * @param context el Context actual donde se llama al método
	 * @param savedInstanceState el Bundle donde se guardó el estado de la aplicación
	 */
	public static void restoreInstanceState(Context context, Bundle savedInstanceState) {
		// Obtiene los datos globales
		restoreGlobalObjects(context);
		// Restablece el estado de los servicios
		restoreThreadStates(context, savedInstanceState);
	}

	/**
	 * Guarda el estado de la aplicación en almacenamiento interno
	 * @param context el Context actual donde se llama al método
	 */
	public static void save(Context context) {
		Log.i(TAG, "Guardando estado...");
		// Guarda los datos primitivos
		saveGlobalPrimitives(context);
		// Guarda el estado de los servicios
		saveThreadStates(context);
		Log.i(TAG, "Estado guardado");
	}

	/**
	 * Restaura el estado de la aplicación
	 * @param context el Context actual donde se llama al método
	 */
	public static void restore(Context context) {
		// Order matters: globals are put back before threads and tracking are restarted, and
		// finish runs last so the preferences are cleared only after everything was read.
		restoreGlobalPrimitives(context);
		restoreGlobalObjects(context);
		restoreThreadStates(context);
		restoreTracking(context);
		finish(context);
	}

	/**
	 * Es invocado cuando el estado de la aplicación ya fue restaurado
	 */
	public static void finish(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appStatePreferences", Context.MODE_PRIVATE);
		// Clears every preference key, including the thread flags, but leaves the database rows
		// untouched.
		prefs.edit().clear().commit();
	}

	/**
	 * Checa si la aplicación ya fue restaurada
	 */
	public static boolean isFinished(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appStatePreferences", Context.MODE_PRIVATE);
		// Empty both before anything was saved and after finish ran, so true does not prove a
		// restore happened.
		return prefs.getAll().isEmpty();
	}

	public static void saveGlobalPrimitives(Bundle outState) {
		// Side effect: Global._CurrentUrl becomes the top of the page stack, or the login URL when
		// the stack is empty.
		Global._CurrentUrl = Global._PagesStack.size() > 0 ? Global._PagesStack.peek() : Global.getLoginUrl();
		outState.putString("currentUrl", Global._CurrentUrl);
		outState.putString("appCode", Global.APP_CODE);
		outState.putBoolean("dbEncrypted", Global.DB_ENCRYPTED);
		outState.putInt("orientation", Global.ORIENTATION);
		outState.putBoolean("pushEnabled", Global.PUSH_NOTIFICATION_ENABLED);
		outState.putString("backofficeCode", Global.BACKOFFICE_VERSION);
		outState.putString("appDir", Path.getAppDirName());

		// Stack.toArray lists pages from bottom to top, and restoring pushes them in that same
		// order, so the top page ends up on top again.
		String[] stack = new String[Global._PagesStack.size()];
		stack = Global._PagesStack.toArray(stack);
		outState.putStringArray("pagesStack", stack);
		outState.putStringArray("staticEntities", Global._StaticEntities);
	}

	/**
	 * Each value is committed in its own edit, so every line is a separate synchronous write, and
	 * stopping partway leaves only some keys stored.
	 */
	public static void saveGlobalPrimitives(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appStatePreferences", Context.MODE_PRIVATE);
		Global._CurrentUrl = Global._PagesStack.size() > 0 ? Global._PagesStack.peek() : Global.getLoginUrl();
		prefs.edit().putString("currentUrl", Global._CurrentUrl).commit();
		prefs.edit().putString("appCode", Global.APP_CODE).commit();
		prefs.edit().putBoolean("dbEncrypted", Global.DB_ENCRYPTED).commit();
		prefs.edit().putInt("orientation", Global.ORIENTATION).commit();
		prefs.edit().putBoolean("pushEnabled", Global.PUSH_NOTIFICATION_ENABLED).commit();
		prefs.edit().putString("backofficeCode", Global.BACKOFFICE_VERSION).commit();
		prefs.edit().putString("appDir", Path.getAppDirName()).commit();

		String[] stack = new String[Global._PagesStack.size()];
		// Example: a stack of "a" under "b" is stored as "a,b", and restoring splits it back into
		// two pages.
		String stackString = TextUtils.join(",", Global._PagesStack.toArray(stack));
		prefs.edit().putString("pagesStack", stackString).commit();
		String staticEntitiesString = TextUtils.join(",", Global._StaticEntities);
		prefs.edit().putString("staticEntities", staticEntitiesString).commit();
	}

	/**
	 * Records whether each background thread was active so that restoreThreadStates can start it
	 * again.
	 */
	public static void saveThreadStates(Bundle outState) {
		// Guarda el estado del hilo de sincronización
		outState.putBoolean("synchroState", SynchroManager.isRunning());
		// Guarda el estado del hilo de envío de datos de dispositivo
		outState.putBoolean("sendDeviceInfoState", SendDeviceInfoThread.isEnabled());
	}

	public static void saveThreadStates(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appStatePreferences", Context.MODE_PRIVATE);
		// Guarda el estado del hilo de sincronización
		prefs.edit().putBoolean("synchroState", SynchroManager.isRunning()).commit();
		// Guarda el estado del hilo de envío de datos de dispositivo
		prefs.edit().putBoolean("sendDeviceInfoState", SendDeviceInfoThread.isEnabled()).commit();
	}

	/**
	 * Inicializa la estructura de almacenamiento interno para guardar el estado de la aplicación
	 */
	public static void init(Context context) {
		// Every save, get and remove assumes APPSTATE exists, so this must be called first.
		createAppStateTable(context);
	}

	/**
	 * Almacena la aplicación global en almacenamiento interno
	 */
	public static void saveApp(Context context) {
		// When the global is null, nothing is written and any previously stored row stays in
		// place.
		if (Global._App != null)
			saveState(context, APP_KEY, JsonHelper.toJson(Global._App));
	}

	/**
	 * Almacena la entidad global en almacenamiento interno
	 */
	public static void saveEntity(Context context) {
		if (Global._Entity != null)
			saveState(context, ENTITY_KEY, JsonHelper.toJson(Global._Entity));
	}

	/**
	 * Almacena el trabajo de entidad global en almacenamiento intero
	 */
	public static void saveEntityWork(Context context) {
		if (Global._EntityWork != null)
			saveState(context, ENTITYWORK_KEY, JsonHelper.toJson(Global._EntityWork));
	}

	/**
	 * Almacena las credenciales de autenticación en un almacenamiento interno
	 */
	public static void saveCredentials(Context context) {
		if (Global._Credentials != null)
			saveState(context, CREDENTIALS_KEY, JsonHelper.toJson(Global._Credentials));
	}

	/**
	 * Almacena los servicios disponibles en el servidor en un almacenamiento interno
	 */
	public static void saveServices(Context context) {
		if (Global._Services != null) {
			// Wrapped in GetServicesResponse so that restoreGlobalObjects can deserialize it as
			// that type and unwrap it with getServices.
			GetServicesResponse tmp = new GetServicesResponse(Global._Services);
			saveState(context, SERVICES_KEY, JsonHelper.toJson(tmp));
		}
	}

	/**
	 * Guarda la sesión de un usuario autenticado en un almacenamiento interno
	 */
	public static void saveSession(Context context) {
		if (Global._Session != null)
			saveState(context, SESSION_KEY, JsonHelper.toJson(Global._Session));
	}

	/**
	 * Elimina del almacenamiento interno la aplicación global
	 */
	public static void removeApp(Context context) {
		removeState(context, APP_KEY);
	}

	/**
	 * Elimina del almacenamiento interno la entidad global
	 */
	public static void removeEntity(Context context) {
		removeState(context, ENTITY_KEY);
	}

	/**
	 * Elimina del almacenamiento interno el trabajo de entidad global
	 */
	public static void removeEntityWork(Context context) {
		removeState(context, ENTITYWORK_KEY);
	}

	public static void removeCredentials(Context context) {
		removeState(context, CREDENTIALS_KEY);
	}

	public static void removeServices(Context context) {
		removeState(context, SERVICES_KEY);
	}

	public static void removeSession(Context context) {
		removeState(context, SESSION_KEY);
	}

	public static void removeAll(Context context) {
		// Deletes every row, including the nearby points.
		removeAllStates(context);
	}

	/**
	 * Does the same work as saveApp, saveCredentials, saveEntity, saveEntityWork, saveServices and
	 * saveSession together.
	 */
	@Deprecated
	public static void saveGlobalObjects(Context context) {
		// App
		if (Global._App != null)
			saveState(context, APP_KEY, JsonHelper.toJson(Global._App));

		// Credenciales
		if (Global._Credentials != null)
			saveState(context, CREDENTIALS_KEY, JsonHelper.toJson(Global._Credentials));

		// Entity
		if (Global._Entity != null)
			saveState(context, ENTITY_KEY, JsonHelper.toJson(Global._Entity));

		// Entity work
		if (Global._EntityWork != null)
			saveState(context, ENTITYWORK_KEY, JsonHelper.toJson(Global._EntityWork));

		// Servicios disponibles
		if (Global._Services != null) {
			GetServicesResponse tmp = new GetServicesResponse(Global._Services);
			saveState(context, SERVICES_KEY, JsonHelper.toJson(tmp));
		}

		// Sesión
		if (Global._Session != null)
			saveState(context, SESSION_KEY, JsonHelper.toJson(Global._Session));
	}

	/**
	 * A missing or null string leaves its global unchanged, while the booleans and orientation
	 * always get overwritten, falling back to false and SCREEN_ORIENTATION_USER.
	 */
	public static void restoreGlobalPrimitives(Context context, Bundle savedState) {
		String currentUrl = savedState.getString("currentUrl");
		if (currentUrl != null && currentUrl.length() > 0)
			Global._CurrentUrl = currentUrl;
		String appCode = savedState.getString("appCode");
		if (appCode != null)
			Global.APP_CODE = appCode;
		String appDirName = savedState.getString("appDir");
		if (appDirName != null)
			Path.setAppDir(context, appDirName, AppSettingsManager.getInstance(context).getSettings().isInDataDir());
		String backofficeCode = savedState.getString("backofficeCode");
		if (backofficeCode != null)
			Global.BACKOFFICE_VERSION = backofficeCode;
		Global.DB_ENCRYPTED = savedState.getBoolean("dbEncrypted", false);
		Global.ORIENTATION = savedState.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER);
		Global.PUSH_NOTIFICATION_ENABLED = savedState.getBoolean("pushEnabled", false);

		String[] stack = savedState.getStringArray("pagesStack");
		// The stack is always replaced with a new one built from the saved array.
		Global._PagesStack = new Stack<>();
		for(String page: stack) {
			Log.i(TAG, page);
			Global._PagesStack.push(page);
		}

		Global._StaticEntities = savedState.getStringArray("staticEntities");
	}

	/**
	 * Mirrors the Bundle version, except that the page stack and static entities are replaced only
	 * when their key is present.
	 */
	public static void restoreGlobalPrimitives(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appStatePreferences", Context.MODE_PRIVATE);

		String currentUrl = prefs.getString("currentUrl", null);
		if (currentUrl != null && currentUrl.length() > 0)
			Global._CurrentUrl = currentUrl;
		String appCode = prefs.getString("appCode", null);
		if (appCode != null)
			Global.APP_CODE = appCode;
		String appDirName = prefs.getString("appDir", null);
		if (appDirName != null)
			Path.setAppDir(context, appDirName, AppSettingsManager.getInstance(context).getSettings().isInDataDir());
		String backofficeCode = prefs.getString("backofficeCode", null);
		if (backofficeCode != null)
			Global.BACKOFFICE_VERSION = backofficeCode;
		Global.DB_ENCRYPTED = prefs.getBoolean("dbEncrypted", false);
		Global.ORIENTATION = prefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER);
		Global.PUSH_NOTIFICATION_ENABLED = prefs.getBoolean("pushEnabled", false);

		String stackString = prefs.getString("pagesStack", null);
		if (stackString != null) {
			// An empty string stands for an empty stack; without this check "".split(",") would
			// give one empty page.
			String[] stack = stackString.isEmpty() ? new String[0] : stackString.split(",");
			Global._PagesStack = new Stack<>();
			for(String page: stack) {
				Log.i(TAG, page);
				Global._PagesStack.push(page);
			}
		}

		String staticEntitiesString = prefs.getString("staticEntities", null);
		if (staticEntitiesString != null)
			Global._StaticEntities = staticEntitiesString.isEmpty() ? new String[0] : staticEntitiesString.split(",");
	}
	/**
	 * Threads are started only when flagged. A failure starting the device-info thread is printed
	 * and does not stop the restore.
	 */
	public static void restoreThreadStates(Context context, Bundle savedState) {
		boolean synchroState = savedState.getBoolean("synchroState", false);
		boolean sendDevInfoState = savedState.getBoolean("sendDeviceInfoState", false);

		if (synchroState)
			SynchroManager.start(context, true);
		if (sendDevInfoState)
			try {
				SendDeviceInfoThread.start(context);
			} catch (Exception ex) { ex.printStackTrace(); }
	}

	public static void restoreThreadStates(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appStatePreferences", Context.MODE_PRIVATE);

		boolean synchroState = prefs.getBoolean("synchroState", false);
		boolean sendDevInfoState = prefs.getBoolean("sendDeviceInfoState", false);

		if (synchroState)
			SynchroManager.start(context, true);
		if (sendDevInfoState)
			try {
				SendDeviceInfoThread.start(context);
			} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Each object is loaded on its own, and a missing or empty row leaves that global at its
	 * current value.
	 */
	public static void restoreGlobalObjects(Context context) {
		String json;

		// App
		Log.i(TAG, "Cargando app");
		json = getState(context, APP_KEY);
		if (json != null && !json.equals("")) {
			Global._App = JsonHelper.fromJson(json, ApplicationVersion.class);
		} else Log.i(TAG, "APP is null");

		// Credenciales
		Log.i(TAG, "Cargando credentials");
		json = getState(context, CREDENTIALS_KEY);
		if (json != null && !json.equals("")) {
			Global._Credentials = JsonHelper.fromJson(json, Credentials.class);
		} else Log.i(TAG, "CREDENTIALS is null");

		// Entity
		Log.i(TAG, "Cargando entity");
		json = getState(context, ENTITY_KEY);
		if (json != null && !json.equals("")) {
			Global._Entity = JsonHelper.fromJson(json, EntityVersion.class);
		} else Log.i(TAG, "ENTITY is null");

		// Entity work
		Log.i(TAG, "Cargando entitywork");
		json = getState(context, ENTITYWORK_KEY);
		if (json != null && !json.equals("")) {
			Global._EntityWork = JsonHelper.fromJson(json, EntityWork.class);
		} else Log.i(TAG, "ENTITYWORK is null");

		// Servicios disponibles
		Log.i(TAG, "Cargando services");
		json = getState(context, SERVICES_KEY);
		if (json != null && !json.equals("")) {
			GetServicesResponse response = JsonHelper.fromJson(json, GetServicesResponse.class);
			Global._Services = response.getServices();
		} else Log.i(TAG, "SERVICES is null");

		// Sesión cargada como HashMap
		Log.i(TAG, "Cargando session");
		json = getState(context, SESSION_KEY);
		if (json != null && !json.equals("")) {
			// The session comes back as a raw HashMap, with its value types whatever the JSON
			// parser produces.
			Global._Session = JsonHelper.fromJson(json, HashMap.class);
		} else Log.i(TAG, "SESSION is null");

	}

	/**
	 * Starts tracking only when a config is loaded, its tracking mode is not None, and the service
	 * is not already running, which avoids starting it twice.
	 */
	private static void restoreTracking(Context context) {
		// Restablece el servicio de rastreo en caso de que no se encuentre activo
		if (Global._Config != null
			&& Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None
			&& !Global.isServiceRunning(context, TrackingService.class)) {
			TrackingService.start(context);
		}
	}

	public static void saveNearbyPoints(Context context) {
		// Unlike the other save methods, a null value is written as an empty string, which
		// loadNearbyPoints treats as absent, so Global._NearbyPoints is left as it was.
		saveState(context, NEARBYPOINTS_KEY, Global._NearbyPoints != null ? JsonHelper.toJson(Global._NearbyPoints) : "");
	}

	public static void loadNearbyPoints(Context context) {
		// NearbyPoints
		Log.i(TAG, "Cargando puntos cercanos");
		String json = getState(context, NEARBYPOINTS_KEY);
		if (json != null && !json.equals("")) {
			Log.d("NEARBY", json);
			Global._NearbyPoints = JsonHelper.fromJson(json, NearbyPoint[].class);
		} else Log.i(TAG, "NEARBYPOINTS is null");
	}

	/***************************************************************************************************
	 *											DATABASE
	 ***************************************************************************************************/

	private synchronized static void saveState(Context context, String key, String value) {
		// Inicia la conexión con base de datos
		SQLiteDatabase db = openDatabase(context);

		// Prepara la información
		ContentValues values = new ContentValues();
		// KEY is the primary key, so replaceOrThrow acts as an upsert, and a second save under
		// "APP" replaces the first.
		values.put("KEY", key);
		values.put("VALUE", value);

		// Each call opens and closes its own connection; a SQLiteException still reaches the
		// caller after finally has closed the database.
		try {
			// Guarda los datos
			db.replaceOrThrow("APPSTATE", null, values);
		} catch (SQLiteException sqlExp) { throw sqlExp; }
		finally { db.close(); }
	}

	private synchronized static String getState(Context context, String key) {
		SQLiteDatabase db = openDatabase(context);

		String value = null;
		try {
			// The key is bound as a parameter, and the primary key allows at most one row, so only
			// the first row is read.
			Cursor cur = db.query("APPSTATE", new String[] { "VALUE" }, "KEY=?", new String[] { key }, null, null, null );
			boolean hasData = cur.moveToFirst();

			if (hasData)
				value = cur.getString(0);

			cur.close();
		}
		catch (SQLiteException sqlExp) { throw sqlExp; }
		finally { db.close(); }

		// Returns null when no row exists, and callers treat that the same as an empty string.
		return value;
	}

	private synchronized static void removeState(Context context, String key) {
		// Inicia la conexión con base de datos
		SQLiteDatabase db = openDatabase(context);

		try {
			// Borra los datos
			db.delete("APPSTATE", "KEY=?", new String[] { key });
		} catch (SQLiteException sqlExp) { throw sqlExp; }
		finally { db.close(); }
	}

	private synchronized static void removeAllStates(Context context) {
		// Inicia la conexión con base de datos
		SQLiteDatabase db = openDatabase(context);

		try {
			// Borra los datos
			db.delete("APPSTATE", null, null);
		} catch (SQLiteException sqlExp) { throw sqlExp; }
		finally { db.close(); }
	}

	private static void createAppStateTable(Context context) {
		SQLiteDatabase db = openDatabase(context);

		try {
			// VALUE defaults to an empty string, which every reader here treats as no stored
			// value.
			db.execSQL("CREATE TABLE IF NOT EXISTS [APPSTATE] ([KEY] TEXT  NOT NULL PRIMARY KEY,[VALUE] TEXT DEFAULT '' NULL)");
		} catch (SQLiteException sqlExp) { throw sqlExp; }
		finally { db.close(); }
	}

	private static SQLiteDatabase openDatabase(Context context) {
		File dbPath = context.getDatabasePath("OBROVIO");
		// The parent directory is created first so that opening can create the database file
		// inside it.
		FilesUtil.createDirectory(dbPath.getParent(), false);
		return SQLiteDatabase.openOrCreateDatabase(dbPath, null);
	}
}
