/*
 * Restores the SDK session while ActivityVideo is open: it shows a blocking progress dialog,
 * fast-logs in with either the search session or the last session kept in App, and then fetches
 * nodes. When the fetch succeeds it calls ActivityVideo.reconect(). When no session is stored, or
 * the login or fetch fails, the dialog is dismissed and the user is sent back to MainActivity,
 * which is brought to the top while ActivityVideo finishes. Unlike LoginTask, it does not check
 * App.isLoggingIn() before starting and never retries by itself.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

public class LoginTask2 implements MegaRequestListenerInterface {

	protected final ActivityVideo parent;
	public String gSession;
	public App app;
	public MegaApiAndroid megaApi;
	protected String password = null;
	private String email = "";
	public String gPublicKey = "";
	private String gPrivateKey = "";
	private String lastEmail = null;
	/**
	 * Kept in a field so that every exit path can dismiss it before leaving the activity.
	 */
	AlertDialog dialog;

	public LoginTask2(ActivityVideo activityVideo, String session) {
		gSession = session;
		parent = activityVideo;
		megaApi = ((App) (parent.getApplication())).getMegaApi();
		app = ((App) (parent.getApplication()));
		// The fields set here are not used by the login itself, which reads its session from App.
		password = null;
		email = null;
		initLogin();
	}

	private void initLogin() {

		if (dialog != null) {
			if (dialog.isShowing()) {
				log("YA ESTA MOSTRADO");
			} else {
				showProgressDialog();
			}
		} else {
			showProgressDialog();
		}

		// App marks a missing session with the literal string "null"; in that case no SDK call is
		// made.
		if (!app.getLast().equals("null")) {
			// The search session, when flagged, takes priority over the last stored session.
			if (app.isGoSearch()) {
				gSession = app.getGSearch();
			} else {
				gSession = app.getLast();
			}
			megaApi.fastLogin(gSession, LoginTask2.this);
		} else {
			app.setLoggingIn(false);
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Intent intent = new Intent(parent, MainActivity.class);
			// CLEAR_TOP together with finish() returns to an existing MainActivity instead of
			// stacking a new screen over the video.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parent.startActivity(intent);
			parent.finish();
		}
	}

	private void showProgressDialog() {
		LinearLayout layout = new LinearLayout(parent);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(1, 1, 1, 1);
		layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		layout.setLayoutParams(params);
		ProgressBar progressBar = new ProgressBar(parent);
		progressBar.setIndeterminate(true);
		progressBar.setPadding(0, 0, 20, 0);
		progressBar.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 17;
		TextView tvText = new TextView(parent);
		tvText.setText(R.string.loading);
		int rojo = ContextCompat.getColor(parent, R.color.colorPrimary);
		tvText.setTextColor(rojo);
		tvText.setTypeface(Typeface.DEFAULT_BOLD);
		tvText.setTextSize(20);
		tvText.setLayoutParams(params);
		layout.addView(progressBar);
		layout.addView(tvText);
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setCancelable(false);
		builder.setView(layout);
		try {
			dialog = builder.create();
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		}
	}

	public void onRequestStart(MegaApiJava api, MegaRequest request) {
		log("LOGINTASK-- onRequestStart: " + request.getRequestString());
	}

	public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
		log("LOGINTASK-- onRequestUpdate: " + request.getRequestString());
	}

	public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
		log("LOGINTASK-- onRequestFinish: " + request.getRequestString() + " - " + e.getErrorCode());

		if (request.getType() == MegaRequest.TYPE_LOGIN) {
			// For this code the App session state is also set to false before returning home.
			if (e.getErrorCode() == -15) {
				Toast.makeText(parent, "Sesion expirada, intentalo de nuevo.", Toast.LENGTH_SHORT).show();
				app.setLoggingIn(false);
				app.setSession(false);
				if(dialog != null){
					try{
						dialog.dismiss();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				Intent intent = new Intent(parent, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parent.startActivity(intent);
				parent.finish();
			} else if (e.getErrorCode() == MegaError.API_OK) {
				megaApi.fetchNodes(this);
			} else {
				// Other codes show the SDK's own error text, except ENOENT, which is replaced by a
				// fixed server message.
				String error = e.getErrorString();
				if (e.getErrorCode() == MegaError.API_ENOENT) {
					error = "Error con el servidor: 1";
				}
				Toast.makeText(parent, error, Toast.LENGTH_LONG).show();
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				log("Error 2, BACK HOME");
				app.setLoggingIn(false);
				Intent intent = new Intent(parent, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parent.startActivity(intent);
				parent.finish();
			}
		} else if (request.getType() == MegaRequest.TYPE_FETCH_NODES) {
			if (e.getErrorCode() != MegaError.API_OK) {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				log("Error 1, BACK HOME");
				app.setLoggingIn(false);
				Intent intent = new Intent(parent, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parent.startActivity(intent);
				parent.finish();
			} else {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// A successful fetch hands control back to the activity instead of refreshing
				// MainActivity.
				parent.reconect();
			}
		}
	}

	public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
		// Temporary errors are only logged here; the SDK request keeps running.
		log("LOGINTASK onRequestTemporaryError: " + request.getRequestString());
	}

	/**
	 * Left empty, so every log call in this class prints nothing.
	 */
	public static void log(String message) {
	}
}
