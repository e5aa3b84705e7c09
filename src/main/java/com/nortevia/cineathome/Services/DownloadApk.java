/*
 * Downloads an APK from a URL into app or external storage while a modal progress dialog is shown,
 * then hands the file to the system package installer. A constructor fixes the output file name
 * and starts a DownloadNewVersion AsyncTask right away. onPreExecute builds the dialog,
 * doInBackground streams the bytes and publishes percentages, and it calls OpenNewVersion with the
 * target directory once the file is complete. installApk turns that directory plus the stored file
 * name into a file or content URI. The Cancelar button cancels the task, and the copy loop stops
 * on its next pass.
 */
package com.nortevia.cineathome.Services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadApk {
    private String downloadUrl;
    private static ProgressDialog bar;
    private static String TAG = "DownloadApk";
    protected final Context parent;
    TextView tvText;
    App app;
    /**
     * Output file name, set only when a URL is given; installApk and doInBackground both append it
     * to the download directory.
     */
    private String install = null;
    /**
     * Progress dialog, created in showProgressDialog and dismissed either by the cancel button or
     * by onPostExecute.
     */
    private AlertDialog dialog;
    /**
     * Kept so the dialog's cancel button can call cancel(true) on the running download.
     */
    private AsyncTask<String, Integer, Boolean> task;

    public DownloadApk(Context parent, String name, String url) {

        this.parent = parent;
        // The application object must be an App, or this cast throws ClassCastException; it is
        // used only for toasts.
        app = (App) parent.getApplicationContext();

        downloadUrl = url;

        if (downloadUrl != null) {
            install = name + ".apk";
            // install is assigned before execute() because the background work reads it; with a
            // null URL nothing is downloaded and no dialog appears.
            task = new DownloadApk.DownloadNewVersion().execute();
        }
    }

    public DownloadApk(Context parent, String name, String lastVersion, String url) {
        app = (App) parent.getApplicationContext();
        this.parent = parent;

        downloadUrl = url;

        if (downloadUrl != null) {
            // The version is joined to the name with no separator, so name "cine" and lastVersion
            // "2.1" give "cine2.1.apk".
            install = name + lastVersion + ".apk";
            task = new DownloadApk.DownloadNewVersion().execute();
        }
    }

    /**
     * Called from doInBackground after the file is closed; it builds the install URI and opens the
     * package installer in a new task.
     */
    private void OpenNewVersion(String location) {

        if (installApk(location) == null) {
            app.toast("Error, archivo no descargado.");

            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // installApk is called again here and returns an equivalent URI, since it depends only on
        // location and install.
        intent.setDataAndType(installApk(location), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Android 7 and later the installer gets a content URI, and this flag lets it read that
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        parent.startActivity(intent);

    }

    /**
     * location is a directory that must end with a separator, because the file name is appended
     * directly; null gives a toast and a null result.
     */
    private Uri installApk(String location) {

        if (location != null) {

            String location_path = location + install;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                // The authority must match a FileProvider declared by the app, and the file must
                // be under one of its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                return FileProvider.getUriForFile(
                        parent.getApplicationContext(),
                        "com.nortevia.cineathome.provider",
                        new File(location_path));

            }else {

                return Uri.fromFile(new File(location_path));

            }
        }

        app.toast("Archivo no encontrado.");

        return null;
    }

    private void showProgressDialog() {

        LinearLayout br = new LinearLayout(parent);
        br.setOrientation(LinearLayout.HORIZONTAL);
        br.setPadding(1, 1, 1, 1);
        br.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        par.gravity = Gravity.CENTER;
        br.setLayoutParams(par);

        ProgressBar bar = new ProgressBar(parent);
        bar.setIndeterminate(true);
        bar.setPadding(0, 45, 20, 0);
        bar.setLayoutParams(par);

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        textParam.topMargin = 17;

        tvText = new TextView(parent);
        tvText.setText("Cargando...");
        tvText.setTextColor(ContextCompat.getColor(parent, R.color.colorPrimary));
        tvText.setTypeface(Typeface.DEFAULT_BOLD);
        tvText.setTextSize(20);
        tvText.setLayoutParams(textParam);

        br.addView(bar);
        br.addView(tvText);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
        // Back presses and outside touches cannot close the dialog, so the Cancelar button is the
        // only way to stop the download from the UI.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setView(br);
        alertDialogBuilder.setPositiveButton("Cancelar",
                (dialog, id) -> {
                    try {
                        // cancel(true) interrupts the worker thread; the loop also checks
                        // isCancelled, so the partial file gets deleted.
                        task.cancel(true);
                        DownloadApk.this.dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

        try {
            dialog = alertDialogBuilder.create();
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Forces the window to wrap the spinner and text instead of using the default dialog
        // width.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * The inner class holds a reference to the outer instance and its Context, which is what the
     * lint warning is suppressed for.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog and tvText
            // exist before any progress update.
            showProgressDialog();


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // At 99 percent the text already reads "Completado.", so integer rounding down near
            // the end still shows completion.
            if (values[0] >= 99)
                tvText.setText("Completado.");
            else
                tvText.setText("Descargando... " + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // A cancelled task gets onCancelled instead of this method, so the dialog is then
            // dismissed by the cancel button.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // result is never null here because every path through doInBackground returns true or
            // false.
            if (!result)
                app.toast("Error, archivo no descargado.");
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            Boolean flag = false;

            try {

                URL url = new URL(downloadUrl);
                URLConnection c = url.openConnection();
                c.connect();

                // From Android 7 the installer reads the package through the FileProvider, so it is kept in
                // the app's own storage, where no other app can replace it before it is installed.
                String PATH = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? parent.getFilesDir()
                        : Environment.getExternalStorageDirectory()) + "/Download/";
                File file = new File(PATH);
                boolean success = true;

                // If mkdirs fails, the copy is skipped and flag stays false, so the user sees the
                // error toast.
                if (!file.exists())
                    success = file.mkdirs();

                if (success) {

                    File outputFile = new File(file, install);

                    // Removes any earlier download with the same name before the new bytes are
                    // written.
                    if (outputFile.exists())
                        outputFile.delete();


                    // try-with-resources closes both streams before the cancel check, so a
                    // cancelled file is already closed when it is deleted.
                    try (InputStream is = c.getInputStream();
                         FileOutputStream fos = new FileOutputStream(outputFile)) {

                        // getContentLength returns -1 when the server sends no length; then no
                        // progress is published and the text stays "Cargando...".
                        int total_size = c.getContentLength();

                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        int per = 0;
                        int downloaded = 0;
                        // isCancelled is checked before each read, so cancellation takes effect
                        // within one 1024-byte chunk.
                        while (!isCancelled() && (len1 = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len1);
                            downloaded += len1;
                            // progress is only known when the server sends a length
                            if (total_size > 0) {
                                // The product is computed as a long so large files do not overflow
                                // int, for example 512000 of 1024000 bytes gives 51200000 /
                                // 1024000 = 50.
                                per = (int) (downloaded * 100L / total_size);

                                publishProgress(per);
                            }
                        }
                    }

                    if (isCancelled()) {
                        outputFile.delete();
                        return false;
                    }

                    // PATH ends with "/Download/", which is the directory installApk expects
                    // before it adds the file name.
                    OpenNewVersion(PATH);

                    return true;
                }
            } catch (MalformedURLException e) {
                flag = false;
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
            }

            return flag;

        }
    }
}
