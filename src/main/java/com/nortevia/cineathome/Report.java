/*
 * Tells the user about an error code for the current file, named through app.getH().getName(), and
 * offers to email a report about it. onCreate reads the errorcode extra, builds the message for
 * the codes it knows and immediately shows the dialog from report. Sending opens an email chooser
 * and sets send, so onResume calls close when the user returns. Cancelling, or a failure to start
 * the chooser, calls close directly.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

public class Report extends AppCompatActivity {
    /**
     * Application instance, used for the file name through getH() and reset through setlongvideo
     * in close.
     */
    App app;
    String mensaje;
    /**
     * codeerror stays 0 when no errorcode extra is sent; send becomes true only once the email
     * chooser has been started.
     */
    int codeerror = 0;
    boolean send = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        app = (App)getApplication();

        Intent intent = getIntent();
        // Because the extra is read with default 0, a missing extra leaves codeerror unchanged;
        // any nonzero code is copied.
        if(intent.getIntExtra("errorcode",0)!=0){
            codeerror = intent.getIntExtra("errorcode",0);
        }

        // Only codes -16, -5, -8 and -6 get a message. For any other value mensaje stays null and
        // the dialog is built with a null message.
        if(codeerror==-16){
            mensaje="Se ha detectado que el archivo:\n\n"+app.getH().getName()+"\n\nSe ha dañado en el servidor.\n\nPor favor envía el reporte para ser reparado.\n\nCódigo de error: "+codeerror;
        }

        if(codeerror==-5){
            mensaje="El archivo:\n\n"+app.getH().getName()+"\n\nPresanta solicitud fallida de forma permanente, envia el reporte para obtener más información.\n\nCódigo de error: "+codeerror;
        }

        if(codeerror==-8){
            mensaje="El archivo:\n\n"+app.getH().getName()+"\n\nRecurso expirado en tu solicitud, envia el reporte para obtener más información.\n\nCódigo de error: "+codeerror;
        }
        if(codeerror==-6){
            mensaje="El archivo:\n\n"+app.getH().getName()+"\n\nDemasiadas conexiones en este recurso, envia el reporte para obtener más información.\n\nCódigo de error: "+codeerror;
        }

        report();
    }

    public void report(){
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            builder.setTitle("Enviar Reporte");
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher_foreground);
            builder.setMessage(mensaje)
                    .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // A mailto URI with ACTION_SENDTO limits the chooser to apps that
                            // handle email.
                            Uri uri = Uri.fromParts("mailto", "support@mail.example", null);

                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);

                            // If reading the file name throws, a fallback subject and body are
                            // used instead; they ask the user to type the affected title and still
                            // include the error code.
                            try {
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Report File: "+app.getH().getName()+" V: 1.0.0");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "Report: "+app.getH().getName()+ "\nCode Error: "+codeerror);
                            }catch (Exception ex){
                                ex.printStackTrace();
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Report File getH Null V: 1.0.0");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "Report: ESCRIBE AQUÍ LA PELICULA QUE NO FUNCIONA, de lo contrario no sabremos que video reparar.\nCode Error: "+codeerror);
                            }


                            try {
                                startActivity(Intent.createChooser(sendIntent,"Donde enviar..."));
                                // Set only after the chooser has started, so the next onResume,
                                // when the user comes back from the mail app, closes this screen.
                                send=true;
                            }catch (Exception e){
                                Toast.makeText(Report.this, "Error! ningún email instalado.", Toast.LENGTH_LONG).show();
                                close();
                            }

                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            close();
                        }
                    });

            if(!Report.this.isFinishing() || !Report.this.isDestroyed())
                builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("REPORT", "onResume: true");
        // onResume also runs right after onCreate, when send is still false, so the dialog stays
        // up until the user makes a choice.
        if(send){
            close();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK discards every activity in the task and starts
     * MainActivity as its only entry. setlongvideo(0) is called before this activity finishes.
     */
    public void close(){
        Intent intent = new Intent(Report.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        app.setlongvideo(0);
        finish();

    }
}
