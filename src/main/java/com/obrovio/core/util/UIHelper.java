/*
 * Small UI helpers: fading a view out or in on the UI thread, one shared non-cancelable progress
 * dialog, toasts, and builders for alert and confirm dialogs.
 */
package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

public class UIHelper {

	/**
	 * Holds the single dialog from showProgressDialog. A second show overwrites this reference
	 * without dismissing the first, so show and dismiss calls need to be paired.
	 */
	static ProgressDialog mProgressDlg;
	/**
	 * Fade length in milliseconds for both fades; it is public and mutable, so a change affects
	 * every later fade.
	 */
	public static long AnimationTime = 200;

	/**
	 * The lock only covers building and posting the task; the animation itself runs later on the
	 * UI thread, so this may be called from any thread.
	 */
	public static synchronized void webViewOut(final View view, final Activity activity) {
		try {
			final Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(AnimationTime);
			Runnable task = new Runnable() {
				@Override
				public void run() {
					view.startAnimation(anim);
					view.setVisibility(View.GONE);
				}
			};
			activity.runOnUiThread(task);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized void webViewIn(final View view, final Activity activity) {
		try {
			final Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(AnimationTime);
			Runnable task2 = new Runnable() {
				@Override
				public void run() {
					view.startAnimation(anim);
					view.setVisibility(View.VISIBLE);
				}
			};
			activity.runOnUiThread(task2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Not cancelable, so the back key cannot close it; only dismissProgressDialog removes it.
	 */
	public static void showProgressDialog(Context context, String title, String message) {
		mProgressDlg = new ProgressDialog(context);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setTitle(title);
		mProgressDlg.setMessage(message);
		mProgressDlg.show();
	}

	public static void dismissProgressDialog() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			// Clearing the reference makes a repeated dismiss a no-op.
			mProgressDlg = null;
		}
	}

	public static void showShortMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static AlertDialog.Builder createDialog(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static ProgressDialog createProgressDialog(Context context) {
		return new ProgressDialog(context);
	}

	/**
	 * Returns the dialog without showing it. A button whose listener is null still closes the
	 * dialog when tapped.
	 */
	public static AlertDialog createConfirmDialog(Context context, String title, String message, String yesTxt, DialogInterface.OnClickListener yesClick, String noTxt, DialogInterface.OnClickListener noClick) {
		AlertDialog.Builder sldb = createDialog(context);
		sldb.setMessage(message)
				.setTitle(title)
				.setPositiveButton(yesTxt, yesClick)
				.setNegativeButton(noTxt, noClick);
		return sldb.create();
	}
}
