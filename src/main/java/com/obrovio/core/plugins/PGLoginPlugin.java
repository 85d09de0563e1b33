/*
 * Cordova plugin that serves the login web screen's four actions: checking a login, opening
 * settings, returning remembered credentials and clearing the remember flag. execute routes each
 * action to a handler that runs on Cordova's thread pool and answers through the CallbackContext.
 * A login reads the submitted screen definition and builds credentials, from SSO or from the typed
 * fields. It then logs in either against the server, through a blocking AsyncTask, or against the
 * local database. A successful online login may wipe the previous user's data after confirmation,
 * then stores user, tracking and application data and waits for app downloads. Results are shared
 * through Global statics and the static downloading flag read by the download progress screen.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.activities.Common;
import com.obrovio.core.activities.DownloadApplicationsActivity;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.data.html.CheckField;
import com.obrovio.core.data.html.Components;
import com.obrovio.core.data.html.PasswordField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.data.html.TextField;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.fcm.FcmRegistrationIntentService;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationDownloadManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PackageSenderManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.managers.TrackingManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.sso.SSOConfiguration;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.worker.SystemTimeUpdateWorker;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.ServiceInfo;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGLoginPlugin extends BasePlugin {
	
	final String TAG = "PGLoginPlugin";
	final String STORED_CREDENTIALS_PREFERENCE = "storedCredentials";
	/**
	 * Preference key for the remember choice: checkLogin writes it on each attempt,
	 * ChangeRememberCredentials only ever writes false, and GetCredentials reads it with a default
	 * of false.
	 */
	final String REMEMBER_CREDENTIALS_PREFERENCE = "rememberCredentials";
	
	public PGLoginPlugin() {
		super();
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Each one-argument overload below only tests the action name, and the matching
		// three-argument overload does the work. True means the action was recognised and queued;
		// its real result reaches JavaScript later through callbackContext. An unknown name
		// returns false, which Cordova reports as an invalid action. An exception thrown while
		// dispatching is sent through error() and also yields false.
		Log.d("Plugin", action);
		try {
			if(checkLogin(action)) {
				processLogin(action, args, callbackContext);
			} else if(openConfiguration(action)) {
				openConfiguration(action, args, callbackContext);
			} else if(getCredentials(action)) {
				getCredentials(action, args, callbackContext);
			} else if(changeRememberCredentials(action)) {
				changeRememberCredentials(action, args, callbackContext);
			}
			else {
				return false;
			}
			return true;
		} catch (Exception e) {
			error(callbackContext, action, e);
		}
		return false;
	}
	
	private boolean checkLogin(String action) {
		// Matching is exact and case-sensitive; note this name starts lower-case while the other
		// three start upper-case.
		return action.equals("checkLogin");
	}
	
	//region PROCESO DE LOGIN
	private void processLogin(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// The work below waits on AsyncTask.get, on confirm dialogs and on app downloads, so it
		// runs on a pool thread rather than on the thread that called execute.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if(args.length() > 0) {
					try {
						// args[0] must be the login screen definition as JSON; its components hold
						// the text, password and check fields.
						String jsonScreenDefinition = args.getString(0);
						showProgressDialog(LanguageManager.getText("AuthenticationTitle"), LanguageManager.getText("AuthenticationMessage"));
						ScreenDefinition screenDefinition = JsonHelper.fromJson(jsonScreenDefinition, ScreenDefinition.class);
						Components components = screenDefinition.getComponents();
						// Positions are fixed: [0] login, [1] password, [2] client, [3] remember
						// flag as text.
						String[] loginParams = getLoginParams(components);
						if (!TextUtils.isEmpty(Global._DefaultClient)) {
							// A configured default client replaces whatever client the user typed.
							loginParams[2] = Global._DefaultClient;
						}
						Credentials credentials;
						if (SSOConfiguration.INSTANCE.isSsoSupported(getActivity())) {
							// With SSO the typed user and password are ignored; the SSO instance
							// supplies credentials for the chosen client.
							credentials = SSOConfiguration.INSTANCE.getSsoInstance().getCredentials(loginParams[2]);
						} else {
							credentials = new Credentials(loginParams[0], loginParams[1], loginParams[2]);
						}
						// parseBoolean gives true only for "true" in any case, so a form without a
						// chRemember field (value "") gives false.
						boolean rememberCredentials = Boolean.parseBoolean(loginParams[3]);
						// Stored before the login attempt, so the choice persists even when the
						// login later fails.
						PreferencesManager.putBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, rememberCredentials);
						PluginResult result = processLogin(credentials);
						callbackContext.sendPluginResult(result);
					} catch (Exception e) {
						error(callbackContext, action, e);
					}
				}
			}
		});
	}

	/**
	 * Returns OK on success, ERROR with a user-facing message, or NO_RESULT when the user cancels
	 * or declines a change of user. Exceptions raised after the server login succeeds, such as
	 * from downloadAndSaveCurrentUser, are not caught here and reach the pool runnable's catch.
	 */
	private PluginResult processLogin(Credentials credentials) throws SoapException, IOException,
			TokenException {
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		String login = credentials.getLogin();
		String password = credentials.getPassword();
		String client = credentials.getClient();
		if(!login.equals("") && !password.equals("") && !client.equals("")) {
			// The server path is taken only when the loginOffline preference is off (default
			// false) and a network is available; otherwise the local database decides.
			if(!PreferencesManager.getBooleanPreference(getActivity(), "loginOffline", false) && NetworkManager.isNetworkAvailable(getActivity())) {
				try {
					AMPLogManager.info("Login - Inicio de autenticación: " + credentials.getLogin() + "/*/" + credentials.getClient());
					doLogin(credentials);
					AMPLogManager.info("Login - Autenticación satisfactoria");
				} catch (InterruptedException e) {
					dismissProgressDialog();
					return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
				} catch (ExecutionException e) {
					dismissProgressDialog();
					return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
				} catch (CancellationException e1) {
					dismissProgressDialog();
					result = new PluginResult(PluginResult.Status.NO_RESULT);
					return result;
				} catch (Exception e2) {
					dismissProgressDialog();
					String message = getLoginErrorMessage(e2);
					AMPLogManager.error(Global.getStackTraceLog("Login - Autenticación fallida: ", e2));
					return new PluginResult(PluginResult.Status.ERROR, message);
				}
				// Reached only after the server accepted the credentials: they become the
				// process-wide current credentials and are persisted in the application state.
				Global._Credentials = credentials;
				ApplicationStateManager.saveCredentials(getActivity().getApplicationContext());
				PreferencesManager.putBooleanPreference(getActivity(), "isEnroll", true);
				// The new credentials are compared with the last ones in the database; a different
				// user or client may ask for confirmation and wipe data, and only an OK result
				// continues.
				result = compareCredentials(credentials, Global.getDatabaseManager().getCredentials());
				if(result.getStatus() == PluginResult.Status.OK.ordinal()) {
					// Saved even when the user is unchanged, so the stored password follows the
					// last successful online login.
					saveLogin(credentials);
					setProfileClient(credentials.getClient());
					UserContract currentUser = downloadAndSaveCurrentUser();
					setCrashlyticsUserId(currentUser);
					// The client user list is fetched on its own thread, so the login result does
					// not wait for it.
					downloadAndSaveClientUsersAsync();
					try {
						// The device-info thread is started once per process; a failure to start
						// it is only logged and does not fail the login.
						if (!SendDeviceInfoThread.isEnabled()) {
							SendDeviceInfoThread.start(getActivity().getApplicationContext());
						}
					} catch (Exception e5) {
						AMPLogManager.trace(e5.getLocalizedMessage());
						e5.printStackTrace();
					}
					retrieveAndSaveTrackingConfig(false);
					// Blocks until every queued application has reported success or error, so the
					// login result is sent only after downloads end.
					downloadApplications();
				}
			} else {
				String message;
				// Offline success skips the tracking request: retrieveAndSaveTrackingConfig(true)
				// returns right after logging.
				if(doLoginOffline(credentials)) {
					Global._Credentials = credentials;
					ApplicationStateManager.saveCredentials(getActivity().getApplicationContext());
					result = new PluginResult(PluginResult.Status.OK);
					setProfileClient(credentials.getClient());
					retrieveAndSaveTrackingConfig(true);
					message = "Login offline";
				} else {
					AMPLogManager.warn("Login offline");
					result = new PluginResult(PluginResult.Status.ERROR, LanguageManager.getText("CredentialsDontMatch"));
					message = String.format("Las credenciales no coinciden: %s/*/%s", login, client);
				}
				Log.w(TAG, message);
				AMPLogManager.warn(message);
			}
			// Reached by both offline outcomes and by online logins that did not return early from
			// a catch.
			requestSystemUtcDate();
		} else {
			result = new PluginResult(PluginResult.Status.ERROR, "Hay campos vacíos");
		}
		// Each early return above dismisses the dialog itself; this call covers every path that
		// reaches the end.
		dismissProgressDialog();
		return result;
	}
	//endregion
	
	//region CONFIGURACIÓN
	private boolean openConfiguration(String action) {
		return action.equals("OpenConfiguration");
	}
	
	private void openConfiguration(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					openConfiguration(args, callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}
	
	/**
	 * args[0] is the settings screen type, default 0, passed as a short "type" extra. Request code
	 * 1 routes the activity result back to this plugin. success() is sent as soon as the start is
	 * posted to the UI thread, without waiting for the settings screen to open or close.
	 */
	private void openConfiguration(final JSONArray args, CallbackContext callbackContext) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent configIntent = new Intent(activity, SettingsActivity.class);
				configIntent.putExtra("type",(short)args.optInt(0, 0));
				cordova.startActivityForResult(PGLoginPlugin.this, configIntent, 1);
				// overridePendingTransition applies to the transition just requested, so it has to
				// follow the start call.
				activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
		});
		callbackContext.success();
	}
	//endregion
	
	//region CREDENCIALES Y PREFERENCIAS
	private boolean getCredentials(String action) {
		return action.equals("GetCredentials");
	}
	
	private void getCredentials(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					getCredentials(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}
	
	/**
	 * Answers with {user, password, client, remember}. With SSO, credentials come from the SSO
	 * instance with an empty client and remember is forced to true. Without SSO, the last database
	 * credentials are returned only when the remember preference is true. A default client
	 * overrides client in every case; for example, remember false with default client "C1" yields
	 * user "", password "", client "C1", remember false.
	 */
	private void getCredentials(CallbackContext callbackContext) throws JSONException {
		boolean rememberCredentials = PreferencesManager.getBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, false);
		String login = "";
		String password = "";
		String client = "";

		boolean _keepCreds = true;
		Credentials credentials;
		if (SSOConfiguration.INSTANCE.isSsoSupported(getActivity())) {
			credentials = SSOConfiguration.INSTANCE.getSsoInstance().getCredentials("");
			rememberCredentials = _keepCreds;
		} else {
			credentials = Global.getDatabaseManager().getCredentials();
		}
		if(rememberCredentials && credentials != null) {
			login = credentials.getLogin();
			password = credentials.getPassword();
			client = credentials.getClient();
		}
		if (!TextUtils.isEmpty(Global._DefaultClient)) {
			client = Global._DefaultClient;
		}
		JSONObject credentialsObject = new JSONObject();
		credentialsObject.put("user", login);
		credentialsObject.put("password", password);
		credentialsObject.put("client", client);
		credentialsObject.put("remember", rememberCredentials);
		callbackContext.success(credentialsObject);
	}
	
	private boolean changeRememberCredentials(String action) {
		return action.equals("ChangeRememberCredentials");
	}
	
	/**
	 * args[0] is the remember check field as JSON; with no arguments sendInsuficientParams answers
	 * instead.
	 */
	private void changeRememberCredentials(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if(args.length() > 0) {
					try {
						String checkJson = args.getString(0);
						CheckField checkRemember = JsonHelper.fromJson(checkJson, CheckField.class);
						changeRememberCredentials(callbackContext, checkRemember);
					} catch (Exception e) {
						error(callbackContext, action, e);
					}
				} else {
					sendInsuficientParams(callbackContext);
				}
			}
		});
	}
	
	/**
	 * Only a field with id chRemember counts; any other id becomes "" and so false. Only false is
	 * written: for example, value "false" stores false, while "true" writes nothing and the next
	 * checkLogin stores the form's value.
	 */
	private void changeRememberCredentials(CallbackContext callbackContext, CheckField checkRemember) {
		String rememberCredentialsString = checkRemember.getId().equals("chRemember") ? checkRemember.getValue().toString() : "";
		boolean rememberCredentials = Boolean.parseBoolean(rememberCredentialsString);
		if (!rememberCredentials) {
			PreferencesManager.putBooleanPreference(getActivity(), REMEMBER_CREDENTIALS_PREFERENCE, rememberCredentials);
		}
		callbackContext.success();
	}
	
	/**
	 * Fields are matched by id and, when an id repeats, the last one wins. An absent field leaves
	 * "". Login and client are trimmed, but the password keeps any surrounding spaces.
	 */
	private String[] getLoginParams(Components components) {
		TextField[] textfields = components.getTextfield();
		String login = "";
		String password = "";
		String client = "";
		String rememberCredentials = "";
		for(TextField textField : textfields) {
			if(textField.getId().equals("txtUser")) {
				login = textField.getValue().trim();
			} else if(textField.getId().equals("txtClient")) {
				client = textField.getValue().trim();
			}
		}
		PasswordField[] passwordFields = components.getPassword();
		for(PasswordField passwordField : passwordFields) {
			if(passwordField.getId().equals("txtPass")) {
				password = passwordField.getValue();
			}
		}
		CheckField[] checkFields = components.getCheckfield();
		for(CheckField checkField : checkFields) {
			if(checkField.getId().equals("chRemember")) {
				rememberCredentials = checkField.getValue();
			}
		}
		return new String[] {login, password, client, rememberCredentials};
	}
	//endregion
	
	@Override
	protected synchronized void exit() {
		// Exit goes ahead only when the confirmation result read right after showing the dialog
		// equals 1.
		showConfirmDialog(LanguageManager.getText("CloseApplicationTitle"), LanguageManager.getText("CloseApplicationMessage"));
		if(getConfirmResult() == 1) {
			super.exit();
		}
	}
	
	/**
	 * Runs on the LoginTask background thread and leaves the session token in Global._Token.
	 */
	private void login(String login, String password, String client) throws SoapException, IOException, TokenException {
		if (SSOConfiguration.INSTANCE.isSsoSupported(getActivity())) {

			// With exactly one known service the full service list is fetched and installed before
			// the SSO token is requested.
			if (Global._Services.size() == 1) {
				ArrayList<ServiceInfo> _services = ServiceManager.getServices();
				Global.changeServices(_services);
			}

			SecurityToken token = SSOConfiguration.INSTANCE.getSsoInstance().getToken(client);

			Global._Token = token;

			String registrationId = PushManager.getToken(Global._Context);
			String deviceId = Global._DeviceId;
			long language = LanguageManager.getId();
			String model = Build.MODEL;
			// The same value is sent both as the push system number and, as text, in the
			// version-code parameter.
			int pushSystem = 2;
			String AndroidVersionCode = String.valueOf(pushSystem);
			String AndroidVersionName = Build.VERSION.RELEASE;
			String application = Global.APP_CODE;
			// Built as OS release plus app version, for example "13/2.4.1".
			String applicationVersion = AndroidVersionName + "/" + Global.getApplicationVersionName(Global._Context);
			ServiceManager.registerDevice(application, registrationId, deviceId, language, model, pushSystem, AndroidVersionCode, applicationVersion);

			if (registrationId.equals("")) {
				// An empty push token starts FCM registration, after the device has already been
				// registered without one.
				FcmRegistrationIntentService.register(Global._Context);
			}

		} else {
			SecurityToken token = ServiceManager.doLoginNew(new Credentials(login, password, client));
			// A null token leaves any previous Global._Token in place.
			if(token != null) {
				Global._Token = token;
			}
		}
	}

	private boolean doLoginOffline(Credentials credentials) {
		return Global.getDatabaseManager().login(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
	}

	/**
	 * Compares login and client case-insensitively and ignores the password. An empty or missing
	 * saved side never counts as different: new "USER1"/"C1" against saved "user1"/"c1" is false,
	 * against null is false, and against saved login "user2" is true.
	 */
	private boolean areDifferentCredentials(Credentials credentials1, Credentials credentials2) {
		String login1 = "";
		String client1 = "";
		String login2 = "";
		String client2 = "";
		if(credentials1 != null) {
			login1 = credentials1.getLogin().toLowerCase();
			client1 = credentials1.getClient().toLowerCase();
		}
		if(credentials2 != null) {
			login2 = credentials2.getLogin().toLowerCase();
			client2 = credentials2.getClient().toLowerCase();
		}
		return (login2.length() > 0 && !login2.equals(login1)) ||
				(client2.length() > 0 && !client2.equals(client1));
	}
	
	/**
	 * Declining either dialog gives NO_RESULT. Accepting the change with pending data sends that
	 * data first with the old credentials; if sending fails the result is ERROR and the user is
	 * not changed. When this method reaches savedCredentials.getClient(), savedCredentials is
	 * non-null, since a difference requires a non-empty saved login or client.
	 */
	private PluginResult compareCredentials(Credentials newCredentials, Credentials savedCredentials) {
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		if(areDifferentCredentials(newCredentials, savedCredentials)) {
			showConfirmDialog(LanguageManager.getText("ChangeUserMessageTitle"), LanguageManager.getText("ChangeUserMessageText"));
			if(getConfirmResult() == 1) {
				if (EntityManager.getDataPendingCount() > 0) {
					Log.d("Envío de datos", "Hay datos pendientes de enviar");
					showConfirmDialog(LanguageManager.getText("PendingDataSendTilte"), LanguageManager.getText("PendingDataSend"));
					if(getConfirmResult() == 1) {
						// The authentication dialog is closed before doSyncSend opens its own
						// cancellable one.
						dismissProgressDialog();
						try {
							doSyncSend(savedCredentials);
							result = new PluginResult(PluginResult.Status.OK);
							AMPLogManager.info("Login - Sincronización de envíos pendientes realizada");
							changeUser(newCredentials, savedCredentials.getClient());
						} catch (Exception e) {
							String message = getLoginErrorMessage(e);
							result = new PluginResult(PluginResult.Status.ERROR, message);
							AMPLogManager.error(Global.getStackTraceLog("Login - Sincronización de envíos pendientes fallida", e));
						} finally {
							// Closes the sync dialog whether the send succeeded, failed or was
							// cancelled.
							dismissProgressDialog();
						}
					} else {
						dismissProgressDialog();
						result = new PluginResult(PluginResult.Status.NO_RESULT);
					}
				} else {
					changeUser(newCredentials, savedCredentials.getClient());
				}
			} else {
				result = new PluginResult(PluginResult.Status.NO_RESULT);
			}
		}
		return result;
	}
	
	/**
	 * Clears the previous user's in-memory entities, push commands, database data, client files
	 * and package sender state; the new credentials are stored last.
	 */
	private void changeUser(Credentials newCredentials, String savedClient) {
		Global._Entities = null;
		Log.d("Cambio de usuario", "Borrado de los datos del último usuario/cliente");
		PreferencesManager.removePreference(getActivity(), "pushCommands");
		Global.cleanDatabase(false);
		Global.deleteClientData(savedClient);
		PackageSenderManager packageSenderManager = new PackageSenderManager(getActivity().getApplicationContext());
		packageSenderManager.reset();
		saveLogin(newCredentials);
		AMPLogManager.info("Login - Cambio de usuario");
	}

	/**
	 * Fetches the logged-in user from the service; empty or null names and email become "". Client
	 * and contract are narrowed to int. The row is stored locally and returned for the crash
	 * report key.
	 */
	private UserContract downloadAndSaveCurrentUser() throws SoapException, IOException, TokenException {
		User user = ServiceManager.getUser();

		String lastName1 = !TextUtils.isEmpty(user.getApellido1())  ? user.getApellido1() : "";
		String lastName2 = !TextUtils.isEmpty(user.getApellido2()) ? user.getApellido2() : "";
		String email = !TextUtils.isEmpty(user.getEmail()) ? user.getEmail() : "";
		String firstName = !TextUtils.isEmpty(user.getNombre()) ? user.getNombre() : "";

		UserContract currentUser = new UserContract(lastName1,
				lastName2,
				email,
				user.getLogin(),
				firstName,
				(int) user.getrfClient(),
				(int) user.getrfContract());

		Global.getDatabaseManager(getActivity().getApplicationContext()).insertUser(currentUser);

		return currentUser;
	}

	private void setCrashlyticsUserId(UserContract currentUser) {
		try {
			// Key format is client/contract/login, for example "12/3/user1"; failures are only
			// logged.
			Crashlytics.setCustomKey("UserId", currentUser.getClient() + "/" + currentUser.getContract() + "/" + currentUser.getLogin());
		} catch (Exception e) {
			AMPLogManager.warn("Crashlytics - setCrashlyticsUserId: " + e.getMessage());
		}
	}

	private void downloadAndSaveClientUsersAsync() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				downloadAndSaveClientUsers();
			}
		});
		thread.start();
	}
	
	private void downloadAndSaveClientUsers() {
		DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
		ArrayList<UserContract> userList = databaseManager.getUserList();
		// The server list is requested only when at most one user is stored locally, for example
		// just the current user inserted a moment earlier. Errors are only logged.
		if (userList == null || userList.size() <= 1) {
			try {
				ArrayList<UserContract> users = ServiceManager.getClientUsers();
				databaseManager.insertUsers(users);
				AMPLogManager.info("Login - Petición de usuarios satisfactoria. Nº de usuarios: " + users.size());
			} catch (Exception e) {
				AMPLogManager.error(Global.getStackTraceLog("Login - Petición de usuarios fallida ", e));
			}
		}
	}
	
	private void setProfileClient(String client) {
		// The client becomes the profile's customer name and the profile file is rewritten; a
		// write error is only logged.
		Global._Profile.setCostumerName(client);
		try {
			FilesManager.saveProfile(Global._Profile);
		} catch (IOException e) {
			e.printStackTrace();
			AMPLogManager.trace(e.getMessage());
		}
	}
	
	//region CONFIGURACIÓN TRACKING
	private void retrieveAndSaveTrackingConfig(boolean isOfflineLogin) {
		// No request is made offline; the current configuration is left as it is.
		if(isOfflineLogin || !NetworkManager.isNetworkAvailable(getActivity().getApplicationContext())) {
			AMPLogManager.error("Login - Petición de configuración de tracking sin conexión");
			return;
		}
		// The current configuration is the fallback, kept and saved again when the request fails
		// for any reason other than an unknown device.
		DevConfig config = Global._Config.getTrackingConfig();
		try {
			config = ServiceManager.getTrackingConfig(DeviceUtil.getDeviceID(getActivity()));
		} catch (Exception e) {
			String message = getLoginErrorMessage(e);
			// Relies on the text produced by getLoginErrorMessage. A device the service does not
			// know is registered with the fleet settings, or gets a None configuration with -1
			// values when no fleet is set.
			if(message.contains("No existe el dispositivo")) {
				AppSettings.Fleet fleet = AppSettingsManager.getInstance(getActivity()).getFleet();
				if(fleet != null) {
					config = TrackingManager.registerSGFDevice(fleet.getMode(), fleet.getTrace(), fleet.getSend());
				} else {
					config = new DevConfig(-1, -1, DevConfig.DevConfigMode.None, "");
				}
			}
			AMPLogManager.error("Login - Petición de configuración de tracking fallida. Error: " + message);
		}
		if(config != null) {
			Global._Config.setTrackingConfig(config);
			Global.saveConfig(getActivity().getApplicationContext());
			AMPLogManager.info("Login - Configuración de tracking: " + config);
		}
	}
	//endregion
	
	//region DESCARGA DE APLICACIONES
	/** True while the login's downloads run: a progress screen that comes up after they ended closes at once (it missed ACTION_CLOSE) */
	public static volatile boolean downloading;

	/**
	 * The no-argument downloadApplications call returns the applications to fetch; an empty list
	 * returns before the screen opens, the flag is set or the close broadcast is sent.
	 */
	private void downloadApplications() {
		final Context context = getActivity().getApplicationContext();
		try {
			ApplicationDownloadManager downloadManager = ApplicationDownloadManager.getInstance(context);
			ArrayList<ApplicationVersion> apps = downloadManager.downloadApplications();
			if (apps.isEmpty()) {
				return;
			}
			DownloadItem[] items = new DownloadItem[apps.size()];
			for (int i = 0; i < items.length; i++) {
				long appId = apps.get(i).getIdApplication().getLong();
				// Each item's image path is the client directory plus the id and ".jpg", for
				// example id 42 gives "<clientDir>42.jpg".
				items[i] = new DownloadItem("", apps.get(i).getName(), 0, "", appId, Global.getClientDir() + appId + ".jpg");
			}
			Intent intent = new Intent(context, DownloadApplicationsActivity.class);
			intent.putExtra("DownloadItems", items);
			// Set before the progress screen starts, so the screen sees a download in progress
			// when it opens.
			downloading = true;
			getActivity().startActivity(intent);

			// One count per application, and each success or error callback counts down once. The
			// listeners are added before the downloads start, so no early callback is missed.
			final CountDownLatch pending = new CountDownLatch(items.length);
			downloadManager.addOnProcessDownloadListener(new DownloadProgressListener(context));
			downloadManager.addOnDownloadCallback(new ApplicationDownloadManager.OnDownloadCallback() {
				public void onSuccess(ApplicationVersion application) {
					updateDownloadItem(context, application, 100, null);
					pending.countDown();
				}

				public void onError(ApplicationVersion application, Exception ex) {
					AMPLogManager.error(Global.getStackTraceLog("Login - Descarga de la aplicación fallida: " + application.getName(), ex));
					updateDownloadItem(context, application, -1, ex.getMessage());
					pending.countDown();
				}
			});
			downloadManager.downloadApplications(apps, false);
			pending.await();
		} catch (Exception e) {
			AMPLogManager.error(Global.getStackTraceLog("Login - Descarga de aplicaciones fallida", e));
		}
		// Cleared before the broadcast, so a screen that starts after it still sees false and
		// closes itself.
		downloading = false;
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Common.Actions.ACTION_CLOSE));
	}

	/**
	 * Broadcasts one item's state to the progress screen. Progress -1 is used with a description,
	 * either an error message or the name of the entity being saved.
	 */
	private static void updateDownloadItem(Context context, ApplicationVersion application, int progress, String description) {
		Intent intent = new Intent(Common.Actions.ACTION_UPDATE_ITEM);
		intent.putExtra(Common.Extras.EXTRA_APP_ID, application.getIdApplication().getLong());
		intent.putExtra(Common.Extras.EXTRA_PROGRESS, progress);
		intent.putExtra(Common.Extras.EXTRA_DESCRIPTION, description);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Maps download phases onto one percentage per app: 0 at start, 10 after the app download, 10
	 * to 30 while fetching the package, 30 to 60 while downloading it, then -1 with each entity
	 * name while saving. The success callback sends the final 100.
	 */
	private static class DownloadProgressListener implements ApplicationDownloadManager.OnProcessDownloadListener {
		final Context mContext;

		DownloadProgressListener(Context context) {
			mContext = context;
		}

		public void onBeginDownloadApp(ApplicationVersion application) {
			updateDownloadItem(mContext, application, 0, null);
		}

		public void onFinishDownloadApp(ApplicationVersion application) {
			updateDownloadItem(mContext, application, 10, null);
		}

		public void onBeginGetPackage(ApplicationVersion application) {}

		public void onProgressGetPackage(ApplicationVersion application, int step, int total) {
			// Multiplying before dividing keeps integer precision: step 3 of 4 gives 10 + 60 / 4 =
			// 25, whereas 20 * (3 / 4) would be 0.
			updateDownloadItem(mContext, application, 10 + 20 * step / total, null);
		}

		public void onFinishGetPackage(ApplicationVersion application) {
			updateDownloadItem(mContext, application, 30, null);
		}

		public void onBeginDownloadPackage(ApplicationVersion application) {}

		public void onProgressDownloadPackage(ApplicationVersion application, double percent) {
			// A percent of 50.0 maps to 30 + 15 = 45.
			updateDownloadItem(mContext, application, 30 + (int) (percent * 0.3), null);
		}

		public void onFinishDownloadPackage(ApplicationVersion application) {
			updateDownloadItem(mContext, application, 60, null);
		}

		public void onBeginSaveData(ApplicationVersion application, EntityVersion entityVersion, int totalEntidades) {
			updateDownloadItem(mContext, application, -1, entityVersion.getName());
		}

		public void onSaveData(ApplicationVersion application, EntityVersion entityVersion, int totalEntidades, int totalRegs, int index, int offset) {}

		public void onFinishSaveData(ApplicationVersion application, EntityVersion entityVersion, int totalEntidades) {}
	}
	//endregion

	//region GUARDAR LOGIN
	private void saveLogin(Credentials credentials) {
		// compareCredentials and the GetCredentials action read credentials back through the same
		// database manager.
		Global.getDatabaseManager().insertCredentials(credentials.getLogin(), credentials.getPassword(), credentials.getClient());
	}
	//endregion

	//region MENSAJES DE ERROR
	private String getLoginErrorMessage(Exception e) {
		// Known service error codes become localized text, and other service errors keep the
		// service's own message. Network exceptions are matched by exact class, so subclasses fall
		// through and keep their own message. A null message is replaced with the exception class
		// name.
		String message = e.getMessage();

		if(SoapExceptionHelper.isSoapException(e)) {
			SoapExceptionHelper.ServiceError error = SoapExceptionHelper.getError((SoapException) e);
			int code = error.getCode();
			if(code == SoapExceptionHelper.ServiceErrorCode.ClientNotFound.value) {
				message = LanguageManager.getText("ClientNotFound");
			} else if(code == SoapExceptionHelper.ServiceErrorCode.DeviceNotAuthorized.value) {
				message = LanguageManager.getText("DeviceAccessNotAuthorized");
			} else if(code == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value) {
				message = LanguageManager.getText("IncorrectUserOrPassword");
			} else if(code == SoapExceptionHelper.ServiceErrorCode.EnrollingLimitReached.value) {
				message = LanguageManager.getText("EnrollingLimitReached");
			} else {
				message = error.getMessage();
			}
		} else if(e.getClass().equals(SocketTimeoutException.class) || e.getClass().equals(ConnectException.class)) {
			message = LanguageManager.getText("TimeoutError");
		} else if(e.getClass().equals(IOException.class) ||
				e.getClass().equals(FileNotFoundException.class) ||
				e.getClass().equals(UnknownHostException.class) ||
				e.getClass().equals(EOFException.class)) {
			message = LanguageManager.getText("EndpointNotFound");
		} else if(e.getClass().equals(SSLHandshakeException.class)) {
			message = LanguageManager.getText("SSLHandshakeError");
		}
		if(message == null) {
			message = e.getClass().getName();
		}
		return message;
	}
	
	private String getLogExceptionText(String module, Exception e) {
		return String.format("- %s - Exception: %s - Message: %s", module, e.getClass().toString(), e.getMessage());
	}
	//endregion
	
	//region LOGIN TASK
	class LoginTask extends AsyncTask<Credentials, Void, Exception> {
		@Override
		protected Exception doInBackground(Credentials... credentials) {
			Credentials validCredentials = credentials[0];
			try {
				login(validCredentials.getLogin(), validCredentials.getPassword(), validCredentials.getClient());
			} catch (Exception e) {
				return e;
			}
			return null;
		}
	}
	
	private void doLogin(Credentials credentials) throws CancellationException, SoapException, IOException, InterruptedException, ExecutionException {
		final LoginTask task = new LoginTask();
		// The cancel listener is bound to this task before it starts, so cancelling the dialog
		// cancels exactly this login.
		showLoginProgressDialog(task);
		doLoginTask(task, credentials);
	}
	
	private void doLoginTask(LoginTask task, Credentials credentials) throws SoapException, IOException, InterruptedException, ExecutionException, CancellationException {
		// get() blocks the calling pool thread until the task finishes, or throws
		// CancellationException once it is cancelled.
		Exception e = task.execute(credentials).get();
		if(e != null) {
			// SoapException is matched by exact class; IOException and RuntimeException include
			// subclasses. Anything else is wrapped in ExecutionException, whose message is the
			// cause's toString.
			if(e.getClass().equals(SoapException.class)) {
				throw (SoapException) e;
			} else if(e instanceof IOException) {
				throw (IOException)e;
			} else if(e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new ExecutionException(e);
			}
		}
	}
	
	private void showLoginProgressDialog(final LoginTask task) {
		showProgressDialog(LanguageManager.getText("AuthenticationTitle"), LanguageManager.getText("AuthenticationMessage"), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// cancel(true) also interrupts the background thread running login.
				task.cancel(true);
			}
		});
	}
	//endregion

	private void requestSystemUtcDate() {
		// Runs detached, so the login does not wait for it. On failure the error is logged and
		// SystemTimeUpdateWorker is run instead.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SystemTimeManager.getInstance(getActivity().getApplicationContext()).fetchAndStoreSystemUtcDate();
				} catch (Exception e) {
					AMPLogManager.error("PGLogin - requestSystemUtcDate - " + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
					SystemTimeUpdateWorker.Companion.run(getActivity().getApplicationContext());
				}
			}
		});
		thread.start();
	}

	//region SYNC SEND TASK
	class SyncSendTask extends AsyncTask<Credentials, Void, Exception> {
		@Override
		protected Exception doInBackground(Credentials... credentials) {
			// Sends pending data with the previous user's saved credentials, before changeUser
			// deletes that user's data.
			Credentials savedCredentials = credentials[0];
			try {
				SynchroManager.syncSend(getActivity().getApplicationContext(), savedCredentials);
			} catch (Exception e) {
				return e;
			}
			return null;
		}
	}
	
	private void doSyncSend(Credentials credentials) throws CancellationException, SoapException, IOException, InterruptedException, ExecutionException {
		final SyncSendTask task = new SyncSendTask();
		showSyncSendProgressDialog(task);
		// A cancelled or failed send reaches compareCredentials' catch and becomes an ERROR
		// result.
		doSyncSendTask(task, credentials);
	}
	
	private void doSyncSendTask(SyncSendTask task, Credentials credentials) throws SoapException, IOException, InterruptedException, ExecutionException, CancellationException {
		// Same rethrow rules as doLoginTask: exact-class SoapException, IOException and
		// RuntimeException subclasses, and the rest wrapped in ExecutionException.
		Exception e = task.execute(credentials).get();
		if(e != null) {
			if(e.getClass().equals(SoapException.class)) {
				throw (SoapException) e;
			} else if(e instanceof IOException) {
				throw (IOException)e;
			} else if(e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new ExecutionException(e);
			}
		}
	}
	
	private void showSyncSendProgressDialog(final SyncSendTask task) {
		showProgressDialog(LanguageManager.getText("Data"), LanguageManager.getText("PendingDataProgress"), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}
	//endregion
}
