/*
 * Shows the saved download history as a list, newest first, and lets the user open, locate, delete
 * or forget each entry. Entries are stored in TinyDB under "DescargasList" oldest first; loadlist
 * and updatelist read them and reverse them for display, and each single-entry removal reverses
 * the in-memory list back before saving. A tap splits the entry into a name and a file path, type
 * offers the actions, and goR stores the chosen player in rep before openfile launches it.
 * onCreate sets up banner ads and a delayed version and storage-permission check.
 */
package com.nortevia.cineathome;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.adcolony.sdk.AdColony;
import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.applovin.sdk.AppLovinSdk;
import com.nortevia.cineathome.Adapters.DescargasListArray;
import com.nortevia.cineathome.utils.MimeTypeList;
import com.nortevia.cineathome.utils.TinyDB;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Descargas extends AppCompatActivity implements AdapterView.OnItemClickListener{
    // Views
    AdView mAdView;
    Handler mHandler;
    App app;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult accepts the grant only
     * when the same code comes back.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    private RequestQueue requestQ;
    private JsonObjectRequest objectR;
    TinyDB db;
    // Variables
    int type;
    String nameV;
    String LinkUp,urlCD,VersionUpdate,Cambios,pp;
    /**
     * typeRegex is the literal token that splits a stored entry into name and path; String.split
     * reads it as a regular expression, which matches literally because it has no special
     * characters.
     */
    String CheckMain2="Aev6c2Eka5lU7KSwN+4zWitVVoLVd7APc+tTa0tXxM5JnVZWBXgbIsFgqoiy36xm",typeRegex ="_SEPARATOR_";
    /**
     * original keeps the raw string of the last tapped entry, so later removals can find it with
     * List.remove(Object) whatever the current index order is.
     */
    String Dirpath,original = "null";
    boolean update,block,nodoble,prioridad;
    /**
     * Player choice from goR: 1 is VLC, 2 is MX Player, 3 and the starting 0 both fall through to
     * the system chooser in openfile.
     */
    int rep=0;
    /**
     * Holds entries in display order (newest first), the reverse of the order saved in TinyDB.
     */
    ArrayList<String> DescargasList;
    ListView list;
    DescargasListArray adapter;
    AdRequest request;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_descargas);
        db = new TinyDB(this);
        pp = db.getString("premium","null");
        mHandler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        list = findViewById(R.id.list_nodes2);
        list.setOnItemClickListener(this);
        setTitle("Lista de Descargas");
        // Download folder from the "rutaD" setting, defaulting to Download/CineAtHome under
        // primary external storage.
        Dirpath = db.getString("rutaD",Environment.getExternalStorageDirectory()+"/Download/CineAtHome/");
        pp = db.getString("premium","null");
        mAdView = findViewById(R.id.adView);
        // Ad SDKs start only when no "premium" value is stored (the default "null" comes back) and
        // app.isADFHF() is true; otherwise the banner view is hidden for the whole session.
        if (pp.equals("null") && app.isADFHF()){
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AppLovinSdk.initializeSdk(this);
            AdColony.configure(this, "ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID");
            request = new AdRequest.Builder().build();
            loadbanner();
        }else {
            mAdView.setVisibility(View.GONE);
        }
        // Runs 500 ms after creation; onDestroy clears this Handler's queue, so the callback is
        // dropped if the activity closes first.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                app.checkversion();
                permission_check();
            }
        }, 500);

    }
    /**
     * No list is loaded in onCreate; onResume calls this, so the list is built on first display
     * and rebuilt each time the user returns.
     */
    private void loadlist(){
        DescargasList = new ArrayList<>();
        DescargasList = db.getListString("DescargasList");
        // Reversing shows the most recently saved download at the top.
        Collections.reverse(DescargasList);
        adapter = new DescargasListArray(Descargas.this, DescargasList);
        list.setAdapter(adapter);

    }
    private void loadbanner(){
        // The banner also needs app.isBNER() and a counter that has reached app.getAdsB(); for
        // example with getAdsB() at 3, the first two visits (counter 0 and 1) get no banner, the
        // third does.
        if (pp.equals("null")&& app.isBNER() && app.getContador()>=app.getAdsB()){
            mAdView.loadAd(request);
            // The listener only toggles visibility: shown when an ad arrives, hidden when loading
            // fails.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    log("LOAD BANNER");
                    if (mAdView.getVisibility()==View.GONE){
                        mAdView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    log("NOT LOADED BANNER: "+errorCode);
                    if (mAdView.getVisibility()==View.VISIBLE){
                        mAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        }else {
            if (mAdView.getVisibility()==View.VISIBLE){mAdView.setVisibility(View.GONE);}
        }
    }
    /**
     * Logs when write access to external storage is already granted, otherwise asks the user for
     * it.
     */
    public void permission_check(){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            log("OK!");
        } else {
            requestWriteExternalStoragePermission();
        }
    }
    private void requestWriteExternalStoragePermission(){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    /**
     * Anything other than a single granted result for this request code shows a warning and, 500
     * ms later, closes every activity in the task through finishAffinity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            log("OK!");
        }else{
            Toast.makeText(this, "Necesitas aceptar los permisos para que funcione la aplicación.", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() || !isDestroyed()){
                        finishAffinity();
                    }
                }
            },500);

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through close, which opens MainActivity instead of just
        // popping this screen.
        if (item.getItemId() == android.R.id.home){
            close();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Removing all Handler messages stops the delayed version and permission check from running on
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mAdView!=null){
            mAdView.destroy();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView!=null){
            mAdView.pause();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView!=null){
            mAdView.resume();
        }
        // Rebuilding the list here picks up downloads added or removed while the user was on
        // another screen.
        loadlist();
    }

    private void log(String s){
        Log.d("DescargasList", s);
    }
    /**
     * Stored entries come in two shapes: "Name_SEPARATOR_/path/file.mp4" or the older
     * "Name_/path/file.mp4". For the second, "_/" becomes "_SEPARATOR_/", so
     * "Film_/sdcard/Film.mp4" splits into ["Film", "/sdcard/Film.mp4"]; file[0] is then the title
     * and file[1] the full path.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String[] file,range = DescargasList.get(position).split(typeRegex);
            original = DescargasList.get(position);
            if (!DescargasList.get(position).contains(typeRegex)){
                file = DescargasList.get(position).replace("_/",typeRegex+"/").split(typeRegex);
            }else {
                file = range;
            }
            log("ONCLICK 1: "+DescargasList.get(position));
            type(file);

    }
    /**
     * Shows the four actions for one entry; picking one runs it and closes the dialog, and the
     * dialog can't be cancelled by tapping outside.
     */
    private void type(String[] file){
        String[] choose = {"Abrir","Ver ubicación","Borrar Archivo","Eliminar de la lista"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(Descargas.this,R.style.AppTheme));
        builder.setTitle(file[0]);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_movie);
        builder.setSingleChoiceItems(choose, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                log("ONCLICK???: "+i);
                // Choices are matched by their text against the choose array, so reordering that
                // array changes nothing as long as the texts stay unique.
                if (choose[i].equals(choose[0])){
                    goR(file[0],file[1]);
                }else if (choose[i].equals(choose[2])){
                    // The entry is removed from the history whether or not the file deletion
                    // succeeds; the message only tells which happened.
                    File TarjetaSD = new File(file[1]);
                    if (TarjetaSD.delete()){
                        log("BORRADO");
                        toast("Archivo borrado!");
                    }else {
                        toast("Error,! no se ha podido encontrar, asegurate de que el archivo no se ha borrado, cambiado de ubicación o de nombre.");
                        log("ERROR NO SE PUEDE BORRAR");
                    }
                    // original is removed from the newest-first list, the list is reversed back to
                    // stored order and saved, then updatelist reloads and reverses it again for
                    // display.
                    DescargasList.remove(original);
                    Collections.reverse(DescargasList);
                    db.putListString("DescargasList",DescargasList);
                    updatelist();
                }else if (choose[i].equals(choose[3])){
                    DescargasList.remove(original);
                    Collections.reverse(DescargasList);
                    db.putListString("DescargasList",DescargasList);
                    toast("Borrado!");
                    updatelist();
                }else if(choose[i].equals(choose[1])){
                    // Strips "title/" from the path for the message, e.g. name "Film" and path
                    // "/sdcard/Film/Film.mp4" give "/sdcard/Film.mp4".
                    toast("Ubicación: "+file[1].replace(file[0]+"/",""));
                }
                dialogInterface.dismiss();
            }
        });
        // Showing a dialog on a finishing or destroyed activity would fail, so the dialog is
        // skipped then.
        if (!isFinishing() && !isDestroyed()){
            builder.create().show();
        }
    }
    /**
     * Plays a stored video with the player chosen in rep, or drops the entry from the history if
     * the file is gone.
     */
    private void openfile(String name, String ruta){
        File file = new File(ruta);
        if (file.exists()) {
            String type;
            // isexternal is true when the path does not contain the primary external storage path,
            // e.g. a removable SD card.
            boolean isexternal = !file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getPath());
            // MimeTypeList decides by file name; only names it classes as video are opened.
            if (!MimeTypeList.typeForName(file.getName()).isVideo()) {
                log("NO ES VIDEO: " + file);
                toast("Error, el archivo no es un vídeo!");
            } else {
                log("Video file");
                type = MimeTypeList.typeForName(file.getName()).getType();
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // From Android N on, files under primary storage are shared through the app's
                // FileProvider; other paths and older versions use a file Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isexternal) {
                    target.setDataAndType(FileProvider.getUriForFile(Descargas.this, "com.nortevia.cineathome.provider", file), type);
                } else {
                    target.setDataAndType(Uri.fromFile(file), type);
                }
                Intent intent;
                try {
                    log(String.valueOf(file));
                    // VLC is addressed by its exact video activity and also gets the title as an
                    // extra; a missing VLC surfaces as an exception caught right here.
                    if (rep==1){
                        target.putExtra("title", name);
                        intent = target;
                        intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            toast("VLC NO INSTALADO.");
                        }
                    } else if (rep == 2) {
                        intent = target;
                        intent.setPackage("com.mxtech.videoplayer.pro");
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            intent = target;
                            intent.setPackage("com.mxtech.videoplayer.ad");
                            try {
                                startActivity(intent);
                            } catch (Exception ex) {
                                toast("MX PLAYER NO INSTALADO.!");
                            }
                        }
                    }else {
                        // Any other rep value lets the user pick a player from the system chooser.
                        startActivity(Intent.createChooser(target, "Reproductor para: " + file.getName()));
                    }
                    log("start open");
                } catch (Exception e) {
                    e.printStackTrace();
                    log("error oopen: " + e.getMessage());
                }
            }
        }else {
            // Same removal steps as in type: remove, reverse to stored order, save, reload.
            DescargasList.remove(original);
            Collections.reverse(DescargasList);
            db.putListString("DescargasList",DescargasList);
            toast("Error,! no se ha podido abrir, asegurate de que el archivo no se ha borrado, cambiado de ubicación o de nombre.");
            updatelist();
        }
    }
    /**
     * Shows a message bar at the bottom for 5 seconds, used here instead of Toast for most
     * feedback.
     */
    public void toast(String message){
        Flashbar bar = new Flashbar.Builder(Descargas.this)
                .gravity(Flashbar.Gravity.BOTTOM)
                .message(message)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .duration(5000)
                .enterAnimation(FlashAnim.with(this)
                        .animateBar()
                        .duration(450)
                        .alpha()
                        .overshoot())
                .exitAnimation(FlashAnim.with(this)
                        .animateBar()
                        .duration(400)
                        .accelerateDecelerate())
                .build();
        bar.show();
    }
    /**
     * Asks for a player, stores it in rep, and only then calls openfile so that openfile reads the
     * new choice.
     */
    public void goR(String Videoname,String ruta){
        String[] repc = {"VLC (Recomendado)","Player MX","Otro (No recomendado)"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(Descargas.this,R.style.AppTheme));
        builder.setTitle("Selecciona el reproductor");
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_movie);
        builder.setSingleChoiceItems(repc, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                log("ONCLICK???: "+i);
                if (repc[i].equals(repc[0])){
                    rep=1;
                }else if(repc[i].equals(repc[1])){
                    rep=2;
                }else if(repc[i].equals(repc[2])){
                    rep=3;
                }

                openfile(Videoname,ruta);

                dialogInterface.dismiss();
            }
        });
        if (!isFinishing() && !isDestroyed()){
            builder.create().show();
        }
    }
    /**
     * Sets the favourite flag and id in App before opening Series2 and closes this screen.
     */
    public void goS(String id,String name){
        app.setFavorito(true);
        app.setId(Integer.parseInt(id),name);
        startActivity(new Intent(Descargas.this,Series2.class));
        finish();
    }
    /**
     * Only asks when the list has entries; confirming saves an empty list and swaps in a new
     * adapter, but leaves the files on disk.
     */
    public void mclear(View view) {
        if (!DescargasList.isEmpty()){
            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(Descargas.this,R.style.AppTheme));
            builder.setTitle("Limpiar Lista");
            builder.setIcon(R.drawable.ic_info);
            builder.setMessage("¿Quieres eliminar todas las descargas?\n\n(SOLO SE BORRARÁN DE ESTE HISTORIAL, LOS ARCHIVOS AÚN SEGUIRÁN EN TU DISPOSITIVO)").setPositiveButton("Si", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    dialog.dismiss();
                    ArrayList<String> list = new ArrayList<>();
                    list.clear();
                    db.putListString("DescargasList",list);
                    DescargasList = list;
                    adapter = new DescargasListArray(Descargas.this, DescargasList);
                    Descargas.this.list.setAdapter(adapter);
                }
            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
    /**
     * Same steps as loadlist; called after a removal so the view matches what was just saved.
     */
    private void updatelist(){
        DescargasList = new ArrayList<>();
        DescargasList = db.getListString("DescargasList");
        Collections.reverse(DescargasList);
        adapter = new DescargasListArray(Descargas.this, DescargasList);
        list.setAdapter(adapter);
    }

    /**
     * close already starts MainActivity and finishes, and super.onBackPressed then runs on the
     * finishing activity.
     */
    @Override
    public void onBackPressed() {
        close();
        super.onBackPressed();
    }

    /**
     * Resets App's long-video value to 0 on every exit through here.
     */
    public void close(){
        Intent go = new Intent(Descargas.this, MainActivity.class);
        startActivity(go);
        app.setlongvideo(0);
        finish();
    }
}
