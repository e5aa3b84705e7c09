/*
 * Shows the installed and available versions with the change list passed in the launching intent,
 * and lets the user choose how to update. The layout's up() handler opens a single-choice dialog:
 * the app store listing, the web page from App, or a direct APK download. The APK route goes
 * through permission_check. It creates DownloadApk when write permission is already granted, and
 * otherwise requests it and starts the download from onRequestPermissionsResult. Which list of
 * choices is offered depends on app.isOnlyapk().
 */
package com.nortevia.cineathome.Services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;

import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;

public class Update extends AppCompatActivity {

	/**
	 * Labels matched by position in tipodedescarga: 0 is the store, 1 the web page, 2 the APK.
	 * downn2 drops the store entry, so its 0 is web and 1 is APK.
	 */
	String[] downn = {"Por Play Store","Manual (Web)","Descarga directa (APK)"};

	String[] downn2 = {"Manual (Web)","Descarga directa (APK)"};

	TextView actual, disponible, cambios;

	App app;
	boolean onlyapk;
	boolean forzar;
	Button update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		actual = findViewById(R.id.actual);
		disponible = findViewById(R.id.disponible);
		cambios = findViewById(R.id.changes);

		app = (App) getApplication();

		Intent intent = getIntent();
		onlyapk = intent.getBooleanExtra("onlyapk",false);
		// Defaults to true when the extra is missing.
		forzar = intent.getBooleanExtra("forzar",true);
		String versionUpdate = intent.getStringExtra("versionupdate");
		String puntos = intent.getStringExtra("cambios");
		String linkUp = intent.getStringExtra("linkup");
		String nameV = intent.getStringExtra("namev");

		// All four extras are required. If any is null, the activity shows a toast, logs what it
		// received and finishes without showing the screen.
		if(versionUpdate!=null&&puntos!=null&&linkUp!=null&&nameV!=null){
			// The current version text is fixed in code: "1.0" + ".0" gives "1.0.0".
			actual.setText("Actual: "+"1.0"+".0");
			disponible.setText("Disponible: "+versionUpdate);
			cambios.setText(puntos);
		}else{
			app.toast("Error!!!");
			app.log("Versionupdate: "+versionUpdate+ " cambios: "+puntos+" linkup: "+linkUp+" namev: "+nameV);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// Finishes every activity in this task's affinity, so Back leaves the app instead of
		// returning to the screen underneath.
		finishAffinity();
		super.onBackPressed();
	}

	public void tipodedescarga(){
		if(app.isOnlyapk()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppTheme));
			builder.setTitle("¿Como Actualizar?").setIcon(R.mipmap.ic_launcher).setCancelable(false).setSingleChoiceItems(downn2, -1, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int item) {

					// Comparing the chosen label with the label at each index acts as an index
					// check, because the labels are distinct.
					if (downn2[item].equals(downn2[0])) {

						try {
							startActivity(new Intent("android.intent.action.VIEW", Uri.parse(app.getUrlWeb())));
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(Update.this, "Error, no se ha podido abrir la pagina, contacte al soporte.", Toast.LENGTH_LONG).show();
						}

						dialog.dismiss();

					}
					if (downn2[item].equals(downn2[1])) {


						permission_check();

						dialog.dismiss();

					}
				}
			});

			// The dialog is shown only while the activity is alive; showing it on a finishing or
			// destroyed activity would fail.
			if(!isFinishing() && !isDestroyed()){
				builder.create().show();
			}
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppTheme));
			builder.setTitle("¿Como Actualizar?").setIcon(R.mipmap.ic_launcher).setCancelable(false).setSingleChoiceItems(downn, -1, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int item) {

					if (downn[item].equals(downn[0])) {

					    try {
                            // Opens the store listing through a market: URI and closes the app on
                            // success. If no app handles the URI, it falls back to the APK
                            // download.
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + app.getIdstore())));
                            finishAffinity();
						}catch (ActivityNotFoundException anfe){
                            permission_check();
                        }

						dialog.dismiss();
					}

					if (downn[item].equals(downn[1])) {

						try{
							startActivity(new Intent("android.intent.action.VIEW", Uri.parse(app.getUrlWeb())));
						}catch (ActivityNotFoundException anfe){
							Toast.makeText(Update.this,"Error, no se ha podido abrir la pagina, contacte al soporte.",Toast.LENGTH_LONG).show();
						}

						dialog.dismiss();

					}
					if (downn[item].equals(downn[2])) {

						permission_check();

						dialog.dismiss();

					}
				}
			});

			if(!isFinishing() && !isDestroyed()){
				builder.create().show();
			}
		}
	}

	/**
	 * Entry point for the layout's click attribute; the View argument is not used.
	 */
	public void up(View v){
		tipodedescarga();
		return;
	}

	private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;

	/**
	 * Starts the download right away if write access is already granted; otherwise it requests
	 * permission and defers to onRequestPermissionsResult.
	 */
	public void permission_check(){

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED ) {
			new DownloadApk(this,app.getNameV(),app.getVersionUpdate(),app.getLinkUp());
		} else {
			requestWriteExternalStoragePermission();
		}
	}

	private void requestWriteExternalStoragePermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The download starts only when exactly one result came back and it is a grant for this
		// request code; any other result shows the toast.
		if (requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new DownloadApk(this,app.getNameV(),app.getVersionUpdate(),app.getLinkUp());
		}else
			Toast.makeText(this,"Necesitas aceptar los permisos para descargar.", Toast.LENGTH_LONG).show();
	}


}
