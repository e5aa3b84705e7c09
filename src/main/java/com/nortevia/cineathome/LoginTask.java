/*
 * Logs the app into the SDK by fast login with the session stored in App, then fetches the
 * account's nodes while a non-cancelable progress dialog shows the fetch percentage, and finally
 * calls MainActivity.Refresh(). The SDK reports each step back through the four listener
 * callbacks, and onRequestFinish chains login into fetchNodes. App.isLoggingIn() is the shared
 * flag that stops a second login from starting while one is running. On a failed login, or after
 * repeated temporary errors, cleancache logs out, empties the local cache folders and runs
 * initLogin again after a delay.
 */
package com.nortevia.cineathome;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.nortevia.cineathome.utils.TinyDB;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

import org.apache.commons.io.FileUtils;

public class LoginTask implements MegaRequestListenerInterface {

	protected final MainActivity parent;
	TinyDB db;
	public String gSession;
	public App app;
	public MegaApiAndroid megaApi; 
	protected String password;
	private Activity activity;
	private String email;
	public String gPublicKey = "";
	private String gPrivateKey = "";
	String lastEmail = null;
	/**
	 * Set once the fetch progress passes 99%; nothing in this class reads it back.
	 */
	boolean ok = false;
    /**
     * True while an automatic cache wipe and retry is pending, so at most one wipe runs until a
     * login or fetch succeeds and resets it.
     */
    boolean cleanCache = false;
    /**
     * Counts temporary errors reported by the SDK; reset to 0 when a login succeeds.
     */
    int error = 0;
    /**
     * Allows only one cache wipe from temporary errors per successful login; it is cleared when
     * that wipe starts and set again on API_OK.
     */
    boolean errorf = true;

	private AlertDialog dialog;
	TextView tvText;

	LoginTask(MainActivity mainActivity, String session)
	{
		gSession = session;
		parent = mainActivity;
		db = new TinyDB(parent);
		megaApi = ((App) (parent.getApplication())).getMegaApi();
		app = ((App) (parent.getApplication()));
        // Each new task resets the app's stored folder to -1 and its position to 0 before logging
        // in.
        app.setcarpeta(-1);
        app.setposition(0);
        initLogin();
	}

	private void initLogin() {
		// The flag is set before the SDK call and cleared on every failure and on fetch success,
		// so a repeated call in between only logs.
		if (!app.isLoggingIn()) {
			app.setLoggingIn(true);

			// On a retry from cleancache the first dialog may still be visible, so a second one is
			// built only when none is showing.
			if(dialog != null) {
				if(dialog.isShowing()) {
					log("YA ESTA MOSTRADO");
				}else {
					showProgressDialog();
				}
			}else {
				showProgressDialog();
			}

			// Any existing local session is dropped first, so fastLogin starts without one.
			if (megaApi.isLoggedIn() >= 1) {
				megaApi.localLogout();
			}

			// Uses the session string kept by App; this object receives the result in
			// onRequestFinish.
			megaApi.fastLogin(app.getLast(), this);

			log("RUN INITLOGIN FAST!");
		} else {
			log("Process loggin...");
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
		progressBar.setPadding(0, 10, 20, 0);
		progressBar.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 17;

		tvText = new TextView(parent);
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

		// If create or show throws, the error is only printed and the login still goes ahead
		// without a visible dialog.
		try {
			dialog = builder.create();
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			if (dialog.getWindow() != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setAttributes(lp);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onRequestStart(MegaApiJava api, MegaRequest request) {
		log("LOGINTASK-- onRequestStart: " + request.getRequestString());
	}

	public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
		log("LOGINTASK-- onRequestUpdate: " + request.getRequestString());

		// Example: 512 of 1024 bytes gives 50.0, shown as "50%"; 1020 of 1024 gives about 99.6,
		// which takes the branch below instead.
		if (request.getType() == MegaRequest.TYPE_FETCH_NODES && request.getTotalBytes() > 0) {
			double progressValue = ((double)request.getTransferredBytes()*100)/(double)request.getTotalBytes();

			// Because values above 99 switch to the building text, the percentage display never
			// goes past 99.
			if(progressValue > 99 || progressValue < 0){
					tvText.setText("Construyendo los datos.");
				ok = true;
				SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy");
				String strDate =  sdf.format(Calendar.getInstance().getTime());
				// The literal "null" is the default when the key is missing, so the install date
				// is written only the first time a fetch nears completion.
				if(db.getString("dateinstall", "null").equals("null")){
					db.putString("dateinstall", strDate);
				}
				progressValue = 100;
			}else{
				tvText.setText("Preparando caché... "+(int)progressValue+"%");
			}

			log("progressValue = "+(int)progressValue);
		}
	}

	public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
		log("LOGINTASK-- onRequestFinish: " + request.getRequestString() + " - " + e.getErrorCode());

		if (request.getType() == MegaRequest.TYPE_LOGIN) {
			// This code is only logged and clears the flag; since it is neither ETOOMANY nor
			// API_OK, it also reaches the final else below and triggers a cache wipe.
			if (e.getErrorCode() == -15){
				log("ERROR SESION EXPIRADA: " + gSession);
				app.setLoggingIn(false);
			}

			if(e.getErrorCode() == MegaError.API_ETOOMANY){
				log("API_ETOOMANY");
				Toast.makeText(parent, "error: ETOOMANY - SERVIDOR COLAPSADO!", Toast.LENGTH_LONG).show();
				log("ERROR LOGIN: 3");
				app.setLoggingIn(false);
				if(dialog != null){
					if(dialog.isShowing()){
						try{
							dialog.dismiss();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
				// Returns without a retry or cache wipe; the user has to start a new login.
				return;
			}else if(e.getErrorCode() == MegaError.API_OK){
				error = 0;
				// A successful login chains straight into fetchNodes, which reports back here as
				// TYPE_FETCH_NODES.
				megaApi.fetchNodes(this);
				cleanCache = false;
				errorf = true;
			}else{
				Toast.makeText(parent, "Error: PSW, intentalo nuevamente.", Toast.LENGTH_LONG).show();
				log("ERROR PSW: " + app.getLast());
				app.setLoggingIn(false);
				app.checkversion();

				if(dialog != null){
					if(dialog.isShowing()){
						try{
							dialog.dismiss();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}

				// A second failure after a wipe finds cleanCache still true and does not wipe
				// again.
				if(cleanCache == false){
					cleanCache = true;
					cleancache();
				}
			}
		}else if (request.getType() == MegaRequest.TYPE_FETCH_NODES){
			if (e.getErrorCode() != MegaError.API_OK){
				log("ERROR LOGIN: 1");
				Toast.makeText(parent, "Error al cargar los datos, intentalo nuevamente.", Toast.LENGTH_LONG).show();
				app.setLoggingIn(false);
				if(dialog != null){
					if(dialog.isShowing()){
						try{
							dialog.dismiss();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}else{
				app.setLoggingIn(false);
				cleanCache = false;

				log("GO REFRESH");
				// Only a successful fetch refreshes the activity.
				parent.Refresh();
				if(dialog != null){
					if(dialog.isShowing()){
						try{
							dialog.dismiss();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
		log("LOGINTASK onRequestTemporaryError: " + e.getErrorString() + " error: " + e.getErrorString());
        error++;

        // The sixth temporary error is the first one that can start a wipe.
        if(error > 5) {
			if(errorf==true){
				errorf = false;
				if(cleanCache == false){
					cleanCache = true;
					cleancache();
				}
			}
        }
	}

    // Drops the local session, wipes the SDK cache folder and retries the login
    private void cleancache() {
		// Clearing the flag first lets the later initLogin call pass its guard.
		app.setLoggingIn(false);
        megaApi.localLogout();
        megaApi.invalidateCache();

        Toast.makeText(parent, "Problemas con el servidor, reintentando conexión....", Toast.LENGTH_LONG).show();

        boolean success = false;
        PackageManager m = parent.getPackageManager();
        String s = parent.getPackageName();
        String dataDir = null;
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            // The folder is created if it is missing so that cleanDirectory below has a directory
            // to work on.
            dataDir = p.applicationInfo.dataDir+"/fastl/";
            File file = new File(dataDir);

			success = file.exists();
            if (!success) {
                success = file.mkdirs();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(success){
            try{
                FileUtils.cleanDirectory(new File(dataDir));
				log("LIMPIANDO CACHE AUTOMATICAMENTE!");
				// The retry waits 2000 ms after the wipe.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						initLogin();
					}
				}, 2000);
            } catch (IOException e) {
				log("error clear caché: "+e.toString());
                // If emptying the folder fails, the login is retried at once without the delay.
                initLogin();
                e.printStackTrace();
            }

            try{
                // The app cache directory is emptied after the retry is scheduled, whatever the
                // outcome above.
                FileUtils.cleanDirectory(parent.getCacheDir());
            }catch(IOException e) {
                e.printStackTrace();
            }

        } else {
            // When the package data directory cannot be read or the folder cannot be created, the
            // login is retried without any wipe.
            initLogin();
            log("no directory created.");
        }
    }

	public static void log(String message) {
		Log.d("LooG - LoginTask", message);
	}
}
