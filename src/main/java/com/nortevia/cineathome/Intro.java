/*
 * Shows a timed splash screen that decides when and how the user reaches MainActivity. onCreate
 * reads the stored premium value and terms flag from TinyDB, and without a premium value it starts
 * the ad SDKs and loads an interstitial. onResume posts startupRunnable, which either shows the
 * terms dialog or checks the version and schedules close. The close step either shows the loaded
 * interstitial or opens MainActivity. A persisted adIntro flag joins these: close sets it when the
 * ad appears, and the next onResume, reached once the ad is dismissed, sees it and opens
 * MainActivity.
 */
package com.nortevia.cineathome;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.adcolony.sdk.AdColony;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.applovin.sdk.AppLovinSdk;
import com.nortevia.cineathome.utils.TinyDB;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import nz.mega.sdk.MegaApiAndroid;

public class Intro extends AppCompatActivity {
    /**
     * Built once by terminos and reused, so repeated calls reshow the same dialog instead of
     * stacking new ones; onDestroy dismisses it so it does not outlive the window.
     */
    AlertDialog alert;
    TinyDB db;
    App app;
    AdRequest request;
    ProgressBar intro;
    boolean data = false;
    /**
     * Mirrors the stored "Terms" flag. startupRunnable branches on it, and accepting the dialog
     * sets it before reposting, so the next run skips the dialog.
     */
    boolean terms = false;
    /**
     * Stays null for premium users, which makes close go straight to MainActivity.
     */
    InterstitialAd mInterstitialAd;
    MegaApiAndroid megaApi;
    /**
     * Created in onCreate and used for every delayed step; both runnables are posted and removed
     * through this one instance.
     */
    private Handler handler;
    private RequestQueue requestQ;
    private JsonObjectRequest objectR;
    /**
     * Holds the string "null" when no premium entry is stored; each premium check here compares
     * against that string, not against a Java null.
     */
    private String premiumStatus;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // megaApi comes from the application object, so the session check below sees the login
        // state held there.
        if (app == null) app = (App) getApplication();
        if (megaApi == null) megaApi = app.getMegaApi();

        handler = new Handler();
        VolleyLog.DEBUG = false;

        // goupdate is reset on each creation so a value left from earlier does not block close or
        // the post-ad jump in onResume.
        app.setposition(0);
        app.setGoupdate(false);

        db = new TinyDB(Intro.this);
        // A new launch is not a return from an ad, so an adIntro flag left by a run killed while
        // the interstitial showed is cleared.
        if (savedInstanceState == null) setAd(false);
        premiumStatus = db.getString("premium", "null");
        terms = db.getBoolean("Terms", false);


        // Ads are set up only for non-premium users. The interstitial starts loading now, so it
        // has the whole startup delay to finish before close checks isLoaded.
        if (premiumStatus.equals("null")) {
            log("CARGANDO ANUNCIOS!");
            MobileAds.initialize(Intro.this, "YOUR_ADMOB_APP_ID");
            AppLovinSdk.initializeSdk(Intro.this);
            AdColony.configure(Intro.this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");

            request = new AdRequest.Builder().build();
            mInterstitialAd = new InterstitialAd(Intro.this);
            mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_ID");
            mInterstitialAd.loadAd(request);

            // The listener only logs. Navigation after the ad is closed happens through onResume
            // and the adIntro flag, not in onAdClosed.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    log("onAdFailedToLoad: " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {
                    log("onAdClosed");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    log("onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    log("onAdLoaded");
                }
            });
        } else {
            // Premium users never get an interstitial, so the flag is cleared whatever state was
            // restored.
            setAd(false);
        }

        // isLoggedIn returns an int, and any nonzero value counts as a live session. A logged-in
        // premium user skips the splash delay: with no interstitial created, close opens
        // MainActivity at once.
        if (megaApi.isLoggedIn() != 0) {
            log("SESION INICIADA");
            if (!premiumStatus.equals("null")) {
                close();
            }
        } else {
            log("SESION NO INICIADA");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending startup step and close while the screen is hidden. onResume posts the
        // step again, so the timed sequence restarts on every return.
        handler.removeCallbacks(startupRunnable);
        handler.removeCallbacks(close);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both steps here keeps a queued runnable from showing the dialog or starting
        // MainActivity after the activity is destroyed.
        handler.removeCallbacks(startupRunnable);
        handler.removeCallbacks(close);
        if (alert != null) alert.dismiss();
    }

    /**
     * Because the flag lives in TinyDB rather than in a field, it survives the activity being
     * recreated while the ad covers it.
     */
    private void setAd(boolean show) {
        db.putBoolean("adIntro", show);
    }

    private boolean isAdShown() {
        return db.getBoolean("adIntro", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the interstitial lands here with the flag set. It is cleared first so a
        // later resume does not skip the splash again, and while isGoupdate is true the jump is
        // skipped.
        if (isAdShown() && !app.isGoupdate()) {
            setAd(false);
            startActivity(new Intent(Intro.this, MainActivity.class));  //Abrimos la app automaticamente si se vio el anuncio.
            finish();
        } else {
            if (handler != null) {
                // Premium users wait 3000 ms before the first step and others 1000 ms. With terms
                // already accepted, close follows 3000 ms later, so MainActivity opens about 4000
                // ms after resume for a non-premium user whose ad is not loaded, and about 6000 ms
                // for a premium one.
                if (!premiumStatus.equals("null")) {
                    handler.postDelayed(startupRunnable, 3000);
                } else {
                    handler.postDelayed(startupRunnable, 1000);
                }
            }
        }

    }

    /**
     * Without accepted terms the sequence stops at the dialog and waits for a button; otherwise it
     * runs app.checkversion and queues close.
     */
    Runnable startupRunnable = new Runnable() {
        @Override
        public void run() {
            if (!terms) {
                terminos();
            } else {
                app.checkversion();
                handler.postDelayed(close, 3000);
            }
        }
    };
    Runnable close = new Runnable() {
        @Override
        public void run() {
            // While isGoupdate is true, navigation is skipped and nothing here reposts the step,
            // so the user stays on this screen.
            if (!app.isGoupdate()) close();
        }
    };

    public void terminos() {
        // ContextThemeWrapper applies AppTheme to the dialog. setCancelable(false) means back or
        // an outside tap cannot dismiss it, so one of the two buttons must be chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Intro.this, R.style.AppTheme));
        builder.setTitle("Términos y condiciones");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage(
                "1. Aceptación por parte de los usuarios\n\n" +
                        "  1.1 CineAtHome ofrece esta aplicación, incluyendo toda la información disponible para ti, el usuario, está condicionado a la aceptación de todos los términos, condiciones, políticas y notificaciones aquí establecidas. Al utilizar nuestra aplicación y/o comprar algo de nosotros, participas en nuestro \"Servicio\" aceptando los siguientes términos, condiciones y las políticas a las que se hace referencia en el presente documento y/o disponible a través de hipervínculos. Estas Condiciones de Servicio se aplican a todos los usuarios que usen el entorno de CineAtHome.\n\n" +
                        "  1.2 Por favor, lea estos Términos de Servicio cuidadosamente antes de acceder o utilizar nuestra aplicación. Al acceder o utilizar cualquier parte de CineAtHome, estás aceptando los Términos de Servicio. Si no estás de acuerdo con todos los términos y condiciones de este acuerdo, entonces no deberías acceder a la misma o usar cualquiera de los servicios. \n\n" +
                        "  1.3 Cualquier función nueva o herramienta que se añadan por actualizaciones o mejoramiento al sistema, también estarán sujetas a los Términos de Servicio. Puedes revisar la versión actualizada de los Términos de Servicio, en cualquier momento desde el panel de Ajustes. Nos reservamos el derecho de actualizar, cambiar o reemplazar cualquier parte de los Términos de Servicio mediante la publicación de actualizaciones y/o cambios en nuestra aplicación. Es tu responsabilidad revisar este documento periódicamente para verificar cambios. Tu uso continúo o el acceso a la aplicación después de la publicación de cualquier cambio constituye la aceptación de dichos cambios.\n\n" +
                        "2. Capacidad legal de los usuarios\n\n" +
                        "  2.1 No existe una edad mínima a partir de la cual las personas pueden hace un uso autorizado de los servicios provistos en CineAtHome. Sin embargo las personas que no alcancen los catorce (14) años de edad, y/o quienes sufrieren una incapacidad, sólo podrán ingresar y hacer uso del sitio con la previa autorización, bajo la asistencia y vigilancia de sus padres, tutores o representantes legales, quienes serán considerados responsables de todos los actos realizados por los menores o incapaces a su cargo.\n\n" +
                        "EN ESE ORDEN ESTA PROHIBIDO EL ACCESO A CineAtHome POR PARTE DE MENORES DE CATORCE (14) AÑOS DE EDAD QUE NO CUENTEN CON LA AUTORIZACIÓN Y LA ADECUADA SUPERVISIÓN DE SUS PADRES, TUTORES O REPRESENTANTES LEGALES.\n\n" +
                        "  2.2 Quienes tuviesen catorce (14) años cumplidos, pero no alcancen los dieciocho (18) años de edad, podrán emitir su consentimiento para acceder y utilizar los servicios incluidos en CineAtHome, debiendo indicar una dirección de correo electrónico válida en donde se pueda contactar a su padre, tutor o representante legal. CineAtHome pondrá en conocimiento de dicho adulto la participación del menor, informándolo sobre estos Términos y Condiciones a afectos que tome las medidas que estimare corresponder para el mejor cuidado del menor.\n\n" +
                        "  2.3 Quienes cuenten con dieciocho (18) años cumplidos en adelante, podrán emitir su consentimiento para acceder y utilizar los servicios incluidos en CineAtHome. Cuando en el territorio desde el cual accediera el usuario, rigiere una ley que determine la plena capacidad en una edad diferente, por regla general se establece que podrán acceder y utilizar los servicios y/o contenidos de CineAtHome, quienes a tenor de la legislación vigente en su lugar de residencia puedan validamente emitir su consentimiento para la celebración de contratos.\n\n" +
                        "3. Registro de usuarios\n\n" +
                        "  3.1 Para valerse de los servicios prestados por CineAtHome, basta la aceptación de los Términos y Condiciones generales. El registro como usuario tendrá por finalidad establecer la identidad e información de contacto del usuario, que permita evitar usos indebidos. El usuario requiere\tde un registro para acceder a la plataforma, por\tende el usuario debe garantizar que toda la información suministrada sea veraz, exacta y actualizada. Recomendamos\n" +
                        "proteger la confidencialidad de su contraseña, ya que al compartir información con terceros, usted deberá asumir la responsabilidad de las acciones derivadas de este hecho, el\tusuario\tes el único responsable\tdel manejo de su cuenta. Si conoce o sospecha del uso inadecuado de su cuenta por personas ajenas a usted, notifíquelo de inmediato a nuestro soporte: support@mail.example\n\n  3.2 En cualquier momento el usuario puede borrar permanentemente su cuenta, eliminando toda su información de nuestra plataforma.\n" +
                        "4. Utilización de los servicios y contenidos\n\n" +
                        "  4.1 Los usuarios deberán utilizar los servicios existentes en el la plataforma de conformidad con las disposiciones establecidas en estos Términos y Condiciones Generales; con las que surjan de los reglamentos de cada servicio si los hubiere; con el ordenamiento jurídico bajo el cual se rige el sitio y al que se encuentren sometidos en razón del lugar, de las personas, o de la materia de la cual se trate, considerado en su conjunto; y según las pautas de conducta impuestas por la moral y las buenas costumbres.\n\n" +
                        "USO PROHIBIDO DE LOS SERVICIOS O CONTENIDOS\n\n" +
                        "Cualquier uso de los servicios que tenga por objeto, lesionar los derechos de autor, terceros, contravenir el orden jurídico o constituya una práctica ofensiva al pudor público, se reputará como USO PROHIBIDO de los servicios o contenidos, en tanto transgrede los fines para los que fue puesto a disposición de los usuarios.\n\n" +
                        "Se considerará como USO PROHIBIDO, entre otros, la fijación, propagación, y reproducción de información, expresiones, mensajes, vínculos a páginas Web, y todo otro elemento, que:\n\n" +
                        "Resulten ofensivos para los derechos personalísimos de los individuos, con especial referencia al derecho al honor, a la dignidad, a la intimidad, a no ser objeto de tratos discriminatorios, a la salud, a la imagen, y a la libre expresión de las ideas; con absoluta independencia del cuerpo legal donde tales derechos adquieran reconocimiento.\n\n" +
                        "  -Atente contra los derechos de de la minoridad y la infancia.\n\n" +
                        "  -Infrinjan los derechos de propiedad intelectual de autor y terceros.\n\n" +
                        "  -Tenga por objeto vulnerar la seguridad, y o normal funcionamiento de los sistemas informáticos de CineAtHome o de terceros.\n\n" +
                        "  -Induzca, instigue o promueva acciones delictivas, ilícitas, disfuncionales o moralmente reprochables, o constituya una violación de derechos de propiedad   intelectual de terceras personas.\n\n" +
                        "  -Incorporen alguna forma de publicidad o fin comercial no permitidos.\n\n" +
                        "  -Tenga por objeto recolectar información de terceros con el objeto de remitirles publicidad o propaganda de cualquier tipo o especie, sin que esta fuera expresamente solicitada.\n\n\n" +
                        "5. Contenido de libre acceso\n\n" +
                        "  5.1 Fuera del ámbito de Condiciones Generales, todos los servicios y/o contenidos ofrecidos en CineAtHome, son libremente accesibles por parte de los usuarios. La libre accesibilidad incluye la gratuidad de los servicios, que no estarán sujetos a l pago de ningún arancel o retribución hacia CineAtHome por el usuario.\n" +
                        "  \n" +
                        "  5.2 El acceso a CineAtHome desde cualquier dispositivo móvil requerirá del consumo de datos, los mismos que serán consumidos según el plan de contrato suministrado por tu red, salvo en una red Wi-Fi.\n\n" +
                        "-Actualizado 14/02/2019.\n"
        ).setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is set before reposting, so startupRunnable runs 200 ms later and
                // takes the checkversion branch. The stored "Terms" flag keeps later launches from
                // showing the dialog again.
                terms = true;
                db.putBoolean("googleplay", true);
                db.putBoolean("Terms", true);
                db.putBoolean(getString(R.string.fix), true);
                handler.postDelayed(startupRunnable, 200);
            }
        }).setNegativeButton("No acepto", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rejecting stores false, and finishAffinity closes this task's activities, so the
                // dialog appears again on the next launch.
                db.putBoolean("Terms", false);
                finishAffinity();
            }
        });
        // Only a window that is both finishing and destroyed is skipped, since a dialog shown
        // there has no window to attach to.
        if (isFinishing()) {
            if (isDestroyed()) return;
        }

        // The isShowing checks stop a second show when onResume reposts startupRunnable while the
        // dialog is still visible.
        if (alert != null) {
            if (!alert.isShowing()) {
                alert.show();
            }
        } else {
            alert = builder.create();
            if (!alert.isShowing()) {
                alert.show();
            }
        }
    }

    /**
     * Debug output for the ad and session steps goes under the LOG_INTRO tag.
     */
    public void log(String message) {
        Log.d("LOG_INTRO", message);
    }

    private void close() {
        // isLoaded is false when loading failed or has not finished yet, and then MainActivity
        // opens directly. When the ad shows, adIntro is set and this activity stays open, so
        // onResume can continue once the ad closes.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            setAd(true);
        } else {
            startActivity(new Intent(Intro.this, MainActivity.class));
            finish();
        }
    }
}
