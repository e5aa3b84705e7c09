/*
 * Walks the user through opening a Facebook page and then a shared post link, and rewards
 * finishing with a stored premium value. Progress lives in the flags ig, fbb and fbbc. onCreate
 * sets ig through instagram(), and each dialog's button sets its own flag only after an activity
 * for its link has started. onResume, which runs when the user comes back, picks the next dialog
 * from those flags. activate() writes the premium value and sets act, after which ok() or any
 * later resume sends the user to MainActivity through close().
 */
package com.nortevia.cineathome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.nortevia.cineathome.utils.TinyDB;

import java.util.Random;

public class free extends AppCompatActivity {
    App app;
    TinyDB db;
    /**
     * Progress flags: ig comes from instagram(), fbb from opening the page, fbbc from opening the
     * shared link, and act from activation.
     */
    boolean fix = true;
    boolean ig = false;
    boolean fbb = false;
    boolean fbbc = false;
    boolean act = false;
    /**
     * Page id used by getFacebookPageURL to build the app link.
     */
    public static String FACEBOOK_PAGE_ID = "123456789012345";
    public static String FACEBOOK_URL = "https://www.facebook.com/123456789012345";

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free);
        app = (App) getApplication();
        db = new TinyDB(this);
        instagram();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After activation, any return to this screen leaves for MainActivity.
        if (act) {
            close();
        } else {
            // With all three steps done, or with fbbc alone (else branch), the activation dialog
            // is shown. Otherwise the first missing step is offered again: facebookC once fbb is
            // set, or facebook when only ig is set.
            if (fbb && ig && fbbc) {
                activate();
            } else {
                if (!fbbc) {
                    if (fbb) {
                        facebookC();
                    } else {
                        if (ig) {
                            facebook();
                        }
                    }
                } else {
                    activate();
                }
            }
        }
    }

    /**
     * Marks the Instagram step done without opening anything and moves straight to the first
     * Facebook dialog.
     */
    public void instagram() {
        ig = true;
        fix = false;
        facebook();
    }

    /**
     * Replaces every dot with a comma, so "3.5" becomes "3,5"; de does the reverse.
     */
    public static String en(String number) {
        return number.replace(".", ",");
    }

    public static String de(String number) {
        return number.replace(",", ".");
    }

    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.orca", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else {
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    /**
     * True when com.facebook.katana is installed, whether or not it is enabled.
     */
    public boolean isAppInstalled() {
        try {
            ApplicationInfo applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public void facebook() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alertDialogBuilder.setTitle("Primer paso - Facebook 1/2");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setMessage("Ahora vamos con Facebook")
                .setPositiveButton("Vamos!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                            // If the app is installed but disabled, nothing opens and fbb stays
                            // false.
                            if (applicationInfo.enabled) {
                                Uri uri = Uri.parse("fb://page/123456789012345/");
                                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(likeIng);
                                fbb = true;
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // Without the app, the web page opens instead; if no activity can
                            // handle it, the flow ends at MainActivity.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/123456789012345/"));
                            try {
                                startActivity(intent);
                                fbb = true;
                            } catch (Exception e) {
                                Toast.makeText(free.this, "No es posible abrir el enlace.", Toast.LENGTH_SHORT).show();
                                close();
                            }
                        }
                    }
                });
        if (!isFinishing() || !isDestroyed()) {
            AlertDialog alert11 = alertDialogBuilder.create();
            alert11.show();
        }
    }

    public void facebookC() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alertDialogBuilder.setTitle("Sefundo paso - Facebook Compartir 2/2");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setMessage("Ayudanos compartiendo nuestra publicación en Facebook para poder llegar a más usuarios :-D")
                .setPositiveButton("Vamos!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The post link is the value stored under "linkpubli"; fbbc is set only
                        // when an activity starts for it, and a failure leaves the user on this
                        // screen.
                        Intent like = new Intent(Intent.ACTION_VIEW, Uri.parse(db.getString("linkpubli")));
                        try {
                            startActivity(like);
                            fbbc = true;
                        } catch (Exception e) {
                            Toast.makeText(free.this, "No es posible abrir el enlace, asegurate si tienes un navegador web instalado.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        if (!isFinishing() || !isDestroyed()) {
            AlertDialog alert11 = alertDialogBuilder.create();
            alert11.show();
        }
    }

    /**
     * The dialog cannot be dismissed without its button, which stores the premium value under the
     * key from R.string.premium and sets act before showing ok().
     */
    public void activate() {
        Random r = new Random();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alertDialogBuilder.setTitle("¡Enhorabuena!");
        alertDialogBuilder.setIcon(R.drawable.ic_visto);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage("¡Gracias por seguirnos en Facebook e Instagram!\n\nPara culminar el proceso, activa el código y ya tendrás la version PRO GRATIS.")
                .setPositiveButton("Activar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        act = true;
                        db.putString(getString(R.string.premium), "cinemovilFREE");
                        dialog.dismiss();
                        Toast.makeText(free.this, "Código Activado.", Toast.LENGTH_SHORT).show();
                        ok();
                    }
                });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }

    /**
     * A non-cancelable thank-you dialog whose only button leads to MainActivity.
     */
    public void ok() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alertDialogBuilder.setTitle("¡Activado!");
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage("¿Te gusta nuestra aplicación?\n\nAyudanos compartiendo la app a tus amigos, familiares, grupos, así no desaparecemos :-D.\n\nTodo lo hacemos por el gusto de brindarle a nuestros usuarios calidad y siempre disponibilidad del contenido. No estamos interesados en ser un medio de lucros. Sin embargo debido a nuestro tiempo dedicado a la aplicación, se merece un apoyo, así por tan mínimo que sea\n\n;-D.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        close();
                    }
                });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity and finishes before the default handling, so back always lands on the
        // main screen, whatever step was reached.
        close();
        super.onBackPressed();
    }

    /**
     * Starts MainActivity and finishes this screen so it is not kept on the back stack.
     */
    private void close() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }
}
