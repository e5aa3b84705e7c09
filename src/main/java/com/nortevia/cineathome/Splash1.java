/*
 * Shows a splash screen that, for users without a stored premium value, may play interstitial ads
 * before opening a video screen with the movie details it was launched with. onCreate copies the
 * incoming extras. It then either schedules go() after one second, or initializes the ad SDKs and
 * starts mChecker, which calls mFixGo every mInterval milliseconds. The ad listener and mFixGo
 * share the counters count, error and err2: opened ads raise count, failed loads raise error, and
 * checker ticks spent waiting on a load raise err2. Once enough ads have opened or either error
 * limit is reached, go() stops the polling, starts the next screen and finishes this one.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.adcolony.sdk.AdColony;
import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.applovin.sdk.AppLovinSdk;
import com.nortevia.cineathome.utils.TinyDB;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.tomer.fadingtextview.FadingTextView;

public class Splash1 extends AppCompatActivity {
    private App app;
    private TinyDB db;
    private Handler mHandler;
    /**
     * Number of interstitials opened so far; mFixGo calls go() once it reaches app.getAds().
     */
    private int count = 0;
    /**
     * Failed loads reported by onAdFailedToLoad; once it reaches 4, mFixGo stops waiting for ads.
     */
    private int error = 0;
    /**
     * Delay in milliseconds both before the first check and between checks.
     */
    private int mInterval = 3000;
    /**
     * Stored premium value, or the literal "null" when none is stored; only that literal lets ads
     * run.
     */
    private String pp;
    InterstitialAd mInterstitialAd;
    AdRequest request;
    FadingTextView fadingTextView;
    /**
     * True while the screen is in the foreground; mFixGo, loadAd and onBackPressed act on it. A
     * shown interstitial pauses this activity, so checker ticks during the ad do nothing until
     * onResume sets it again.
     */
    boolean vista = false;
    boolean mopub = false;
    boolean unity = true;
    boolean run = false;
    String nameO, name, info, webL, generos, date ,rated, urlS, urlI ;
    /**
     * Checker ticks that found the ad still loading; once it reaches 9, mFixGo stops waiting for
     * ads.
     */
    int err2 = 0;
    /**
     * Cycles through 1, 2, 3 to throttle the "Cargando..." message in loadAd.
     */
    int showcargando = 0;
    // Periodically retries loading/showing the interstitial until it is time to move on
    Runnable mChecker = new Runnable() {
        @Override
        public void run() {
            // The finally block reschedules the checker even if mFixGo throws, so polling only
            // ends when mStopFix or onDestroy clears the handler.
            try {
                mFixGo();
            } finally {
                mHandler.postDelayed(mChecker, mInterval);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash1);
        if (app == null) {
            app = (App) getApplication();
        }
        db = new TinyDB(this);
        mHandler = new Handler();
        pp = db.getString("premium", "null");
        fadingTextView = (FadingTextView) findViewById(R.id.err);
        vista = true;

        Intent i = getIntent();
        if (i.getStringExtra("nameO") != null) {
            nameO = i.getStringExtra("nameO");
        }
        if (i.getStringExtra("name") != null) {
            name = i.getStringExtra("name");
        }
        if (i.getStringExtra("rated") != null) {
            rated = i.getStringExtra("rated");
        }
        if (i.getStringExtra("date") != null) {
            date = i.getStringExtra("date");
        }
        if (i.getStringExtra("info") != null) {
            // The appended blank lines travel on to the next screen as part of info.
            info = i.getStringExtra("info") + "\n\n\n\n\n\n";
        }
        if (i.getStringExtra("streaming") != null) {
            urlS = i.getStringExtra("streaming");
        }
        if (i.getStringExtra("web") != null) {
            webL = i.getStringExtra("web");
        }
        if (i.getStringExtra("generos") != null) {
            generos = i.getStringExtra("generos");
        }
        if (i.getStringExtra("image") != null) {
            urlI = i.getStringExtra("image");
        }

        // Ads are attempted only when no premium value is stored and the application reports
        // isADFHF(); otherwise the splash just waits one second and moves on.
        if (pp.equals("null") && app.isADFHF()) {
            // While app.getContador() is 3 or less, ads are skipped as well.
            if (app.getContador() <= 3) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        go();
                    }
                }, 1000);
            } else {
                log("CARGANDO ANUNCIOS!");
                MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
                AppLovinSdk.initializeSdk(this);
                AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
                request = new AdRequest.Builder().build();
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        log("onAdLoaded");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        }, 500);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        log("onAdOpened");
                        // Each opened ad counts toward app.getAds() and resets both error
                        // counters, so the limits apply to each ad separately.
                        count++;
                        error = 0;
                        err2 = 0;
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                        log("onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        log("onAdFailedToLoad: " + i);
                        // The next checker tick retries the load through loadAd.
                        error++;
                        toast("Espera...");
                    }
                });
                // The first check runs mInterval (3000 ms) from now, not immediately.
                mStartFix();
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    go();
                }
            }, 1000);
        }
    }

    private void showAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Does one step of the ad wait per tick: starts a load if none is running, counts the tick in
     * err2 if one is, or shows an ad that is ready. Because showcargando resets after reaching 3,
     * the message appears on waiting ticks 1, 3, 4, 6, 7 and so on.
     */
    private void loadAd() {
        if (vista) {
            if (!mInterstitialAd.isLoaded()) {
                if (!mInterstitialAd.isLoading()) {
                    mInterstitialAd.loadAd(request);
                    toast("Cargando, espera por favor...");
                } else {
                    err2++;
                    showcargando++;
                    if (showcargando == 1) {
                        toast("Cargando...");
                    }
                    if (showcargando >= 3) {
                        showcargando = 0;
                        toast("Cargando...");
                    }
                }
            } else {
                mInterstitialAd.show();
            }
        }
    }

    void mStartFix() {
        mHandler.postDelayed(mChecker, mInterval);
    }

    /**
     * Removing twice is needed because go() usually runs inside mChecker, whose finally block
     * re-posts mChecker after go() returns; the immediate removal cannot see that post, and the
     * removal 300 ms later clears it.
     */
    void mStopFix() {
        mHandler.removeCallbacksAndMessages(null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacksAndMessages(null);
            }
        }, 300);
    }

    /**
     * Example: if a load never completes, the first tick (3 s) starts it, each later tick adds to
     * err2, the tenth tick (30 s) brings err2 to 9, and the eleventh (33 s) calls go().
     */
    public void mFixGo() {
        if (vista) {
            log("mFixGo: error1: " + error + " error2: " + err2);
            if (count >= app.getAds()) {
                go();
            } else {
                if (error < 4 && err2 < 9) {
                    loadAd();
                } else {
                    log("MaxError! stop fix and go!");
                    go();
                }
            }
        }
    }

    /**
     * Extras are forwarded only to ActivityVideo and only when nameO arrived; PelisVideo gets
     * none. finish() keeps the splash off the back stack.
     */
    private void go() {
        mStopFix();
        Intent i;

        if (app.isServpeli()) {
            i = new Intent(this, PelisVideo.class);
        } else {
            i = new Intent(this, ActivityVideo.class);
            if (nameO != null) {
                i.putExtra("nameO", nameO);
                i.putExtra("name", name);
                i.putExtra("image", urlI);
                i.putExtra("date", date);
                i.putExtra("streaming", urlS);
                i.putExtra("web", webL);
                i.putExtra("generos", generos);
                i.putExtra("rated", rated);
                i.putExtra("info", info);
            }
        }


        startActivity(i);

        finish();
    }

    /**
     * Shows msg in a bar at the bottom of the screen for 4000 ms.
     */
    public void toast(String msg) {
        Flashbar flashbar = new Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.BOTTOM)
                .message(msg)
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
        flashbar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        vista = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
        vista = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
        vista = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared flag that go() reads, so it must be set again before a later splash
        // picks PelisVideo.
        app.setServpeli(false);
        MoPub.onDestroy(this);
        // Stops the ad checker and the pending go(), which must not run for a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void log(String msg) {
        Log.d("Splash1", msg);
    }

    @Override
    public void onBackPressed() {
        // Back is refused while the splash is visible so the ad wait cannot be cut short.
        if (vista) {
            toast("Espera que termine de cargar...");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Makes the err text view visible only if it is currently gone; gonewerr does the reverse.
     */
    private void showerr() {
        if (fadingTextView != null) {
            if (fadingTextView.getVisibility() == View.GONE) {
                fadingTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void gonewerr() {
        if (fadingTextView != null) {
            if (fadingTextView.getVisibility() == View.VISIBLE) {
                fadingTextView.setVisibility(View.GONE);
            }
        }
    }
}
