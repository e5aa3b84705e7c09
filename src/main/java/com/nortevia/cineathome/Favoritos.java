/*
 * Shows the saved favourites in a grid, newest first, and on a tap passes the chosen title's data
 * to App and opens the matching screen. Each entry in TinyDB key "FabList" is one string of
 * underscore-separated fields; onItemClick splits it and branches on the kind field. onCreate also
 * sets up banner ads and a delayed version check.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adcolony.sdk.AdColony;
import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.applovin.sdk.AppLovinSdk;
import com.nortevia.cineathome.Adapters.FabListArray;
import com.nortevia.cineathome.utils.TinyDB;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;

public class Favoritos extends AppCompatActivity implements AdapterView.OnItemClickListener{
    // Views
    AdView mAdView;
    Handler mHandler;
    App app;
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    TinyDB db;
    // Variables
    int type;
    String nameV;
    String LinkUp,urlCD,VersionUpdate,Cambios,pp;
    String CheckMain2="Aev6c2Eka5lU7KSwN+4zWitVVoLVd7APc+tTa0tXxM5JnVZWBXgbIsFgqoiy36xm";
    String Dirpath;
    boolean update,block,nodoble,prioridad;
    /**
     * Favourites in display order, the reverse of how they are saved; only mclear writes this list
     * back.
     */
    ArrayList<String> FabList;
    GridView list;
    FabListArray adapter;
    AdRequest request;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_favoritos);
        db = new TinyDB(this);
        pp = db.getString("premium","null");
        mHandler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        list = findViewById(R.id.list_nodes);
        list.setOnItemClickListener(this);
        FabList = new ArrayList<>();
        FabList = db.getListString("FabList");
        // Reversing puts the most recently saved favourite first.
        Collections.reverse(FabList);
        adapter = new FabListArray(Favoritos.this, FabList);
        list.setAdapter(adapter);
        setTitle("Lista de Favoritos");
        Dirpath = db.getString("rutaD",Environment.getExternalStorageDirectory()+"/Download/CineAtHome/");
        // Clears the flag that goS and the fallback movie route set to true before leaving.
        if (app.isFavorito()){
            app.setFavorito(false);
        }
        pp = db.getString("premium","null");
        mAdView = findViewById(R.id.adView);
        // Ads start only with no stored "premium" value and app.isADFHF() true; otherwise the
        // banner stays hidden.
        if (pp.equals("null") && app.isADFHF()){
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AppLovinSdk.initializeSdk(this);
            AdColony.configure(this, "ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID");
            request = new AdRequest.Builder().build();
            loadbanner();
        }else {
            mAdView.setVisibility(View.GONE);
        }
        // Version check runs after one second, and onDestroy drops it if the screen is gone by
        // then.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {

                app.checkversion();
            }
        }, 1000);
    }

    private void loadbanner(){
        // Banner needs app.isBNER() and a counter at or above app.getAdsB(); the listener shows
        // the view on load and hides it on failure.
        if (pp.equals("null")&& app.isBNER() && app.getContador()>=app.getAdsB()){
            mAdView.loadAd(request);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (mAdView.getVisibility()==View.GONE){
                        mAdView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            close();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Clearing the Handler queue keeps the delayed version check from running after destruction.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] partes;
        // Fields by position: 0 title, 1 numeric id, 2 a flag, 3 kind, 4 a link for movies. For
        // example "Title_550_2_pelicula_link" gives ["Title","550","2","pelicula","link"].
        partes = FabList.get(position).split("_");
        // Series go to Series2 through goS, after App saves the last search and the id to search.
        if (partes[3].equals("serie")){
            app.setGSearch(app.getLast());
            app.setGoSearch(true);
            app.setIdSearch(Integer.parseInt(partes[1]));
            goS(partes[1],partes[0]);
        }else if (partes[3].equals("pelicula")){
            // Only movies whose flag field is "2" are opened; any other value shows an error
            // toast.
            if (partes[2].equals("2")){
                // Passes the id and link to App and opens Splash1; if anything here throws, for
                // example when the entry has no fifth field, the catch below takes over.
                try {
                    app.setID_TMD(partes[1]);
                    app.setURL_PELICULA(partes[4]);
                    app.setId(Integer.parseInt(partes[1]),partes[0]);
                    startActivity(new Intent(Favoritos.this, Splash1.class));
                    finish();
                } catch (Exception e) {
                    // Fallback route: sets the favourite and search state in App and opens
                    // ActivityVideo directly.
                    app.setFavorito(true);
                    app.setGSearch(app.getLast());
                    app.setGoSearch(true);
                    app.setIdSearch(Integer.parseInt(partes[1]));
                    app.setId(Integer.parseInt(partes[1]),partes[0]);
                    startActivity(new Intent(Favoritos.this, ActivityVideo.class));
                    finish();
                }
            }else {
                Toast.makeText(Favoritos.this, "Error :-/",Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Bottom message bar shown for 4 seconds.
     */
    public void toast(String message){
        Flashbar bar = new Flashbar.Builder(Favoritos.this)
                .gravity(Flashbar.Gravity.BOTTOM)
                .message(message)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .duration(4000)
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
     * Marks the navigation as coming from favourites, stores the id and title in App, opens
     * Series2 and closes this screen.
     */
    public void goS(String id,String name){
        app.setFavorito(true);
        app.setId(Integer.parseInt(id),name);
        startActivity(new Intent(Favoritos.this,Series2.class));
        finish();
    }
    /**
     * Does nothing on an empty list; confirming saves an empty "FabList" and gives the grid a new
     * adapter over it.
     */
    public void mclear(View view) {
        if (!FabList.isEmpty()){
            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(Favoritos.this,R.style.AppTheme));
            builder.setTitle("Limpiar Lista");
            builder.setIcon(R.drawable.ic_info);
            builder.setMessage("¿Quieres eliminar todos los favoritos?").setPositiveButton("Si", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    dialog.dismiss();
                    ArrayList<String> list = new ArrayList<>();
                    list.clear();
                    db.putListString("FabList",list);
                    FabList = list;
                    adapter = new FabListArray(Favoritos.this, FabList);
                    Favoritos.this.list.setAdapter(adapter);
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
     * close starts MainActivity and finishes before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        close();
        super.onBackPressed();
    }

    /**
     * Every exit through here resets App's long-video value to 0 before returning to MainActivity.
     */
    public void close(){
        Intent go = new Intent(Favoritos.this, MainActivity.class);
        startActivity(go);
        app.setlongvideo(0);
        finish();
    }
}
