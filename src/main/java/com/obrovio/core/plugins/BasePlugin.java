/*
 * Base class for Cordova plugins that gives subclasses shared helpers for UI feedback, callback
 * responses, JSON conversion, permissions and background work. Every dialog and toast call posts a
 * runnable to the activity's UI thread, so callers may invoke them from any thread. One static
 * progress dialog is shared by all plugin instances. Dialogs are created lazily by the show
 * methods, adjusted by the update methods and cleared by dismissProgressDialog. A confirm dialog
 * writes its answer into mConfirm, and getConfirmResult polls that field from a background thread.
 * Errors reach JavaScript as a JSON object with errorCode and errorMessage.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.serializer.JsonHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePlugin extends CordovaPlugin {

	/**
	 * Used by the no-argument send overloads and by the never-ask dialog's cancel button, so a
	 * subclass must assign it before those run.
	 */
	protected CallbackContext callbackContext;

	/**
	 * Sentinel -1 means no answer yet, 1 means OK and 0 means Cancel; volatile so the polling
	 * thread sees the value written on the UI thread.
	 */
	volatile int mConfirm = -1;

	/**
	 * Static, so every plugin instance shows and updates the same dialog; it is only read or
	 * replaced inside runnables posted to the UI thread.
	 */
	static ProgressDialog mProgressDlg;
	final int AnimationTime = 250;

	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		return super.execute(action, data, callbackContext);
	}

	protected Activity getActivity() {
		return this.cordova.getActivity();
	}
	
	protected Resources getResources() {
		return getActivity().getResources();
	}

	/**
	 * Blocks in one-second steps until a confirm button sets mConfirm, then resets it to -1 so the
	 * next dialog starts unanswered. It must run off the UI thread, because the button handlers
	 * run there and could never fire while it sleeps. An interrupt is printed and the loop keeps
	 * waiting.
	 */
	protected int getConfirmResult() {
		while (mConfirm == -1) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		int result = mConfirm;
		mConfirm = -1;
		return result;
	}

	protected ScreenDefinition getScreenFromJsonNew(String json) {
		return JsonHelper.fromJson(json, ScreenDefinition.class);
	}

	protected String getJsonFromScreen(ScreenDefinition screen) {
		return JsonHelper.toJson(screen);
	}

	/**
	 * The synchronized modifier only serializes the posting of the runnable; the toast itself
	 * appears later on the UI thread.
	 */
	protected synchronized void showShortMessage(final String message) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				UIHelper.showShortMessage(activity, message);
			}
		});
	}

	protected synchronized void showLongMessage(final String message) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				UIHelper.showLongMessage(activity, message);
			}
		});
	}

	protected synchronized void showConfirmDialog(final String title, final String message) {
		final Activity activity = this.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = UIHelper.createDialog(activity);
				builder.setMessage(message);
				builder.setTitle(title);
				// Not cancelable, so back or outside taps cannot close it, and the dialog ends
				// only through a button that writes mConfirm.
				builder.setCancelable(false);

				builder.setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mConfirm = 1;
					}
				});

				builder.setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mConfirm = 0;
					}
				});

				builder.create();
				builder.show();
			}
		});
	}

	/**
	 * Defaults to an indeterminate spinner.
	 */
	protected synchronized void showProgressDialog(String title, String message) {
		showProgressDialog(title, message, true);
	}

	protected synchronized void showProgressDialog(final String title, final String message, final boolean indeterminate) {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {

				// Reuses the shared dialog when one exists, changing its title and message in
				// place instead of opening a second window.
				if (mProgressDlg == null)
					mProgressDlg = UIHelper.createProgressDialog(activity);

				mProgressDlg.setCancelable(false);
				mProgressDlg.setTitle(title);
				mProgressDlg.setMessage(message);
				mProgressDlg.setIndeterminate(indeterminate);

				// Determinate mode starts at 0 of 100 with a horizontal bar, so later
				// updateProgressBarValue calls act as percentages.
				if (!indeterminate) {
					mProgressDlg.setProgress(0);
					mProgressDlg.setMax(100);
					mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				}

				if (!mProgressDlg.isShowing()) {
					mProgressDlg.show();
				}
			}
		});
	}

	/**
	 * Cancelable variant; the listener runs when the user backs out of the dialog.
	 */
	protected synchronized void showProgressDialog(final String title, final String message, final DialogInterface.OnCancelListener listener) {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDlg == null)
					mProgressDlg = UIHelper.createProgressDialog(activity);
				
				mProgressDlg.setCancelable(true);
				mProgressDlg.setTitle(title);
				mProgressDlg.setMessage(message);
				mProgressDlg.setOnCancelListener(listener);
				if (!mProgressDlg.isShowing()) {
					mProgressDlg.show();
				}
			}
		});
	}

	/**
	 * Nulling after dismiss makes the next show method build a fresh dialog, and it makes the
	 * update methods no-ops until then.
	 */
	protected synchronized void dismissProgressDialog() {

		Runnable dialogDismiss = new Runnable() {
			public void run() {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			}
		};
		getActivity().runOnUiThread(dialogDismiss);
	}

	/**
	 * Always replaces any existing dialog with a new horizontal one whose primary and secondary
	 * progress start at 0. The max stays at the ProgressDialog default of 100, and the listener is
	 * attached only when it is not null.
	 */
	protected synchronized void showProgressBarDialog(final String title, final String message, final DialogInterface.OnCancelListener listener) {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDlg != null && mProgressDlg.isShowing())
					mProgressDlg.dismiss();
				mProgressDlg = UIHelper.createProgressDialog(activity);

				mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDlg.setCancelable(true);
				mProgressDlg.setProgress(0);
				mProgressDlg.setSecondaryProgress(0);
				mProgressDlg.setTitle(title);
				mProgressDlg.setMessage(message);

				if (listener != null) {
					mProgressDlg.setOnCancelListener(listener);
				}
				mProgressDlg.show();
			}
		});
	}

	/**
	 * Sets an absolute value; calls made after a dismiss are ignored by the null check.
	 */
	synchronized protected void updateProgressBarValue(final int value) {

		Runnable createProgressBar = new Runnable() {
			public void run() {
				if (mProgressDlg != null)
					mProgressDlg.setProgress(value);
			}
		};
		getActivity().runOnUiThread(createProgressBar);
	}

	synchronized protected void resetProgressBarValue() {

		Runnable progressBarReset = new Runnable() {
			public void run() {
				if (mProgressDlg != null)
					mProgressDlg.setProgress(0);
			}
		};
		getActivity().runOnUiThread(progressBarReset);
	}

	// El valor que le vamos a agregar a lo que lleva
	synchronized protected void updateProgressBarSecondaryValue(final int value) {

		// Adds to the current secondary progress rather than setting it, so a secondary value of
		// 30 followed by a value of 20 shows 50.
		Runnable progressBarSecondaryUpdateValue = new Runnable() {
			public void run() {
				if (mProgressDlg != null)
					mProgressDlg.incrementSecondaryProgressBy(value);
			}
		};
		getActivity().runOnUiThread(progressBarSecondaryUpdateValue);
	}

	synchronized protected void resetProgressBarSecondaryValue() {

		Runnable progressBarSecondaryReset = new Runnable() {
			public void run() {
				if (mProgressDlg != null)
					mProgressDlg.setSecondaryProgress(0);
			}
		};
		getActivity().runOnUiThread(progressBarSecondaryReset);
	}

	synchronized protected void updateProgressBarTitle(final String title) {

		Runnable progressBarTitle = new Runnable() {
			public void run() {
				if (mProgressDlg != null)
					mProgressDlg.setTitle(title);
			}
		};
		getActivity().runOnUiThread(progressBarTitle);
	}

	synchronized protected void updateProgressBarMessage(final String message) {

		Runnable progressBarMessage = new Runnable() {
			public void run() {
				if (mProgressDlg != null)
					mProgressDlg.setMessage(message);
			}
		};
		getActivity().runOnUiThread(progressBarMessage);
	}

	/**
	 * Finishes the host activity on the UI thread, which ends every plugin running in it.
	 */
	protected synchronized void exit() {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * Animation errors are printed and swallowed so a failed transition does not reach the caller.
	 */
	public synchronized void webViewOut() {
		try {
			View v = webView.getView();
			UIHelper.webViewOut(v, getActivity());
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public synchronized void webViewIn() {
		try {
			View v = webView.getView();
			UIHelper.webViewIn(v, getActivity());
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Produces lines such as "MyPlugin - source - text", prefixed with the runtime subclass name.
	 */
	protected void logError(String log, String msg) {
		AMPLogManager.error(String.format("%s - %s - %s", this.getClass().getSimpleName(), log, msg));
	}

	/**
	 * Falls back to the exception class name when the message is null, then sends GenericError (1)
	 * and logs the stack trace. It also dismisses any progress dialog so the UI is not left
	 * blocked after a failure.
	 */
	protected void error(CallbackContext callbackContext, String logSource, Exception e) {
		String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		sendErrorResponse(callbackContext, CommonError.GenericError.value, message);
		AMPLogManager.error(Global.getStackTraceLog(logSource, e));
		e.printStackTrace();
		dismissProgressDialog();
	}

	protected void sendInsuficientParams(CallbackContext callbackContext) {
		sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "Missing parameters");
	}
	
	protected void sendInsuficientParams() {
		sendInsuficientParams(callbackContext);
	}

	/**
	 * Sends a NO_RESULT status.
	 */
	protected void sendNoResult(CallbackContext callbackContext) {
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
	}
	
	protected void sendNoResult() {
		sendNoResult(callbackContext);
	}
	
	/**
	 * Reports success with a null string payload.
	 */
	protected void sendNullResult(CallbackContext callbackContext) {
		callbackContext.success((String)null);
	}
	
	protected void sendNullResult() {
		sendNullResult(callbackContext);
	}
	
	/**
	 * For code 2 with "Missing parameters", this builds {"errorCode":2,"errorMessage":"Missing
	 * parameters"}.
	 */
	protected JSONObject getErrorResponse(int errorCode, String errorMessage) throws JSONException {
		JSONObject errorObject = new JSONObject();
		errorObject.put("errorCode", errorCode);
		errorObject.put("errorMessage", errorMessage);
		return errorObject;
	}

	protected JSONObject getErrorResponse(int errorCode) throws JSONException {
		return getErrorResponse(errorCode, "");
	}
	
	/**
	 * If building the error object throws, a bare JSON_EXCEPTION status is sent instead, so the
	 * callback still receives a result.
	 */
	protected void sendErrorResponse(int errorCode, String errorMessage) {
		try {
			JSONObject errorObject = getErrorResponse(errorCode, errorMessage);
			this.callbackContext.error(errorObject);
		} catch (JSONException e) {

			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}

	}
	
	protected void sendErrorResponse(CallbackContext callbackContext, int errorCode, String errorMessage) {
		try {
			callbackContext.error(getErrorResponse(errorCode, errorMessage));
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}

	}
	
	protected void sendErrorResponse(int errorCode) {
		sendErrorResponse(errorCode, "");
	}
	
	protected void sendErrorResponse(CallbackContext callbackContext, int errorCode) {
		sendErrorResponse(callbackContext, errorCode, "");
	}

	/**
	 * Serializes through JsonHelper and reparses; this throws JSONException when the object does
	 * not serialize to a JSON object.
	 */
	protected JSONObject getJsonObject(Object object) throws JSONException {
		String objectJson = JsonHelper.toJson(object);
        return new JSONObject(objectJson);
	}

	/**
	 * A null input yields an empty array. Otherwise the object must serialize to JSON array text,
	 * or JSONException is thrown.
	 */
	protected JSONArray getJsonArray(Object object) throws JSONException {
		JSONArray emptyArray = new JSONArray();
		if (object != null) {
			String objectJson = JsonHelper.toJson(object);
			emptyArray = new JSONArray(objectJson);
		}
		return emptyArray;
	}

	protected boolean hasPermission(String permission) {
		return PermissionHelper.hasPermission(getActivity(), permission);
	}
	
	protected void requestPermission(String permission, int requestId) {
		PermissionHelper.requestPermission(this.cordova, this, permission, requestId);
	}
	
	protected void requestPermission(String permission, int requestId, AlertDialog alertRationale, AlertDialog alertNeverAsk) {
		PermissionHelper.requestPermission(this.cordova, this, permission, requestId, alertRationale, alertNeverAsk);
	}
	
	/**
	 * Opens this app's system settings page; the result returns to this plugin through Cordova
	 * with requestId as the request code.
	 */
	protected void openApplicationDetailsSettings(int requestId) {
		Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getActivity().getPackageName(), null));
        this.cordova.startActivityForResult((CordovaPlugin) this, intent, requestId);
	}
	
	/**
	 * The grant button sends the user to app settings with requestId, and the cancel button sends
	 * NO_RESULT on the callbackContext field.
	 */
	protected AlertDialog getNeverAskPermissionDialog(String title, String message, final int requestId) {
		return UIHelper.createConfirmDialog(getActivity(), 
				title, 
				message, 
				LanguageManager.getText("GrantPermission"), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openApplicationDetailsSettings(requestId);
					}
		}, LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendNoResult(callbackContext);
			}
		});
	}
	
	/**
	 * Runs on Cordova's thread pool off the UI thread, which is where blocking helpers such as
	 * getConfirmResult can safely wait.
	 */
	protected void inThreadPool(Runnable runnable) {
		this.cordova.getThreadPool().execute(runnable);
	}

    /**
     * Each value becomes the errorCode field of an error response.
     */
    protected enum CommonError {
    	None(0),
        GenericError(1),
        MissingParameters(2);
        
        protected int value;
        
        private CommonError(int value) {
			this.value = value;
		}
    }
}
