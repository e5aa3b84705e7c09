/*
 * Gates entry to the app behind two consent checkboxes and three rounds of a random addition
 * question, then records the login and opens the main screen. Each checkbox opens a non-cancelable
 * dialog whose buttons decide whether that box ends up checked. The submit button runs send(),
 * which checks the terms box, then the age box, then the typed answer against the sum of the
 * operands s1 and s2 last set by gen(). After the third correct answer, runn() stores the login
 * flags in TinyDB, starts MainActivity and finishes this activity.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.nortevia.cineathome.utils.TinyDB;

import java.util.Random;

/**
 * The activity is the single click listener for the submit button and both checkboxes, and onClick
 * routes each tap by view id.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * title shows the round counter and pregunta shows the current addition question; both are
     * rewritten on every round.
     */
    TextView title, pregunta;
    EditText respuesta;
    Button enviar;
    /**
     * acepto records acceptance of the terms and conf records the age confirmation; send() refuses
     * to check any answer until both are checked.
     */
    CheckBox acepto, conf;
    TinyDB db;
    /**
     * count is the question currently shown, from 1 to 3; it reaches 4 only after the third
     * correct answer. s1 and s2 are the operands of the question on screen, and the expected
     * answer is their sum.
     */
    int count = 1, s1, s2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // TinyDB is created here but only written in runn(), once verification succeeds or is
        // skipped.
        db = new TinyDB(this);
        title = findViewById(R.id.textView);
        pregunta = findViewById(R.id.textView2);
        respuesta = findViewById(R.id.respuesta);
        enviar = findViewById(R.id.button3);
        acepto = findViewById(R.id.acepto);
        conf = findViewById(R.id.confm);
        // All three views share this activity as their listener, so onClick must handle every one
        // of these ids.
        enviar.setOnClickListener(this);
        acepto.setOnClickListener(this);
        conf.setOnClickListener(this);

        // The counter text starts at round 1 of 3 and is rewritten with the new count after each
        // correct answer.
        title.setText("Verificación.... ("+count+"/3): ");
        // gen() must run after the views are bound because it writes the question into pregunta
        // and sets s1 and s2, which send() compares against.
        gen();
    }

    /**
     * Shows every message on this screen as a Flashbar pinned to the top for 4000 ms, with a 450
     * ms overshoot entry and a 400 ms exit animation.
     */
    public void toast(String str){
        new Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.TOP)
                .message(str)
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
                .build()
                .show();
    }

    /**
     * Shows the terms dialog each time the terms checkbox is tapped. Whatever state the tap left
     * the box in, the button chosen here sets its final state.
     */
    public void terminos() {
        // Wrapping the context in AppTheme styles the dialog with the app theme rather than the
        // activity window's theme.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alertDialog.setTitle("Términos y condiciones");
        alertDialog.setIcon(R.mipmap.ic_launcher_round);
        // The dialog cannot be dismissed by back or by tapping outside, so the user must pick a
        // button and the checkbox state is always settled by one of them.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("1. Aceptación por parte de los usuarios\n" +
                "\n" +
                "  1.1 CineAtHome ofrece esta aplicación, incluyendo toda la información disponible para ti, el usuario, está condicionado a la aceptación de todos los términos, condiciones, políticas y notificaciones aquí establecidas. Al utilizar nuestra aplicación y/o comprar algo de nosotros, participas en nuestro \"Servicio\" aceptando los siguientes términos, condiciones y las políticas a las que se hace referencia en el presente documento y/o disponible a través de hipervínculos. Estas Condiciones de Servicio se aplican a todos los usuarios que usen el entorno de CineAtHome.\n" +
                "\n" +
                "  1.2 Por favor, lea estos Términos de Servicio cuidadosamente antes de acceder o utilizar nuestra aplicación. Al acceder o utilizar cualquier parte de CineAtHome, estás aceptando los Términos de Servicio. Si no estás de acuerdo con todos los términos y condiciones de este acuerdo, entonces no deberías acceder a la misma o usar cualquiera de los servicios. \n" +
                "\n" +
                "  1.3 Cualquier función nueva o herramienta que se añadan por actualizaciones o mejoramiento al sistema, también estarán sujetas a los Términos de Servicio. Puedes revisar la versión actualizada de los Términos de Servicio, en cualquier momento desde el panel de Ajustes. Nos reservamos el derecho de actualizar, cambiar o reemplazar cualquier parte de los Términos de Servicio mediante la publicación de actualizaciones y/o cambios en nuestra aplicación. Es tu responsabilidad revisar este documento periódicamente para verificar cambios. Tu uso continúo o el acceso a la aplicación después de la publicación de cualquier cambio constituye la aceptación de dichos cambios.\n" +
                "\n" +
                "2. Capacidad legal de los usuarios\n" +
                "\n" +
                "  2.1 No existe una edad mínima a partir de la cual las personas pueden hace un uso autorizado de los servicios provistos en CineAtHome. Sin embargo las personas que no alcancen los catorce (14) años de edad, y/o quienes sufrieren una incapacidad, sólo podrán ingresar y hacer uso del sitio con la previa autorización, bajo la asistencia y vigilancia de sus padres, tutores o representantes legales, quienes serán considerados responsables de todos los actos realizados por los menores o incapaces a su cargo.\n" +
                "\n" +
                "EN ESE ORDEN ESTA PROHIBIDO EL ACCESO A CineAtHome POR PARTE DE MENORES DE CATORCE (14) AÑOS DE EDAD QUE NO CUENTEN CON LA AUTORIZACIÓN Y LA ADECUADA SUPERVISIÓN DE SUS PADRES, TUTORES O REPRESENTANTES LEGALES.\n" +
                "\n" +
                "  2.2 Quienes tuviesen catorce (14) años cumplidos, pero no alcancen los dieciocho (18) años de edad, podrán emitir su consentimiento para acceder y utilizar los servicios incluidos en CineAtHome, debiendo indicar una dirección de correo electrónico válida en donde se pueda contactar a su padre, tutor o representante legal. CineAtHome pondrá en conocimiento de dicho adulto la participación del menor, informándolo sobre estos Términos y Condiciones a afectos que tome las medidas que estimare corresponder para el mejor cuidado del menor.\n" +
                "\n" +
                "  2.3 Quienes cuenten con dieciocho (18) años cumplidos en adelante, podrán emitir su consentimiento para acceder y utilizar los servicios incluidos en CineAtHome. Cuando en el territorio desde el cual accediera el usuario, rigiere una ley que determine la plena capacidad en una edad diferente, por regla general se establece que podrán acceder y utilizar los servicios y/o contenidos de CineAtHome, quienes a tenor de la legislación vigente en su lugar de residencia puedan validamente emitir su consentimiento para la celebración de contratos.\n" +
                "\n" +
                "3. Registro de usuarios\n" +
                "\n" +
                "  3.1 Para valerse de los servicios prestados por CineAtHome, basta la aceptación de los Términos y Condiciones generales. El registro como usuario tendrá por finalidad establecer la identidad e información de contacto del usuario, que permita evitar usos indebidos. El usuario requiere\tde un registro para acceder a la plataforma, por\tende el usuario debe garantizar que toda la información suministrada sea veraz, exacta y actualizada. Recomendamos\n" +
                "proteger la confidencialidad de su contraseña, ya que al compartir información con terceros, usted deberá asumir la responsabilidad de las acciones derivadas de este hecho, el\tusuario\tes el único responsable\tdel manejo de su cuenta. Si conoce o sospecha del uso inadecuado de su cuenta por personas ajenas a usted, notifíquelo de inmediato a nuestro soporte: soporte@mail.example\n" +
                "\n" +
                "  3.2 En cualquier momento el usuario puede borrar permanentemente su cuenta, eliminando toda su información de nuestra plataforma.\n" +
                "4. Utilización de los servicios y contenidos\n" +
                "\n" +
                "  4.1 Los usuarios deberán utilizar los servicios existentes en el la plataforma de conformidad con las disposiciones establecidas en estos Términos y Condiciones Generales; con las que surjan de los reglamentos de cada servicio si los hubiere; con el ordenamiento jurídico bajo el cual se rige el sitio y al que se encuentren sometidos en razón del lugar, de las personas, o de la materia de la cual se trate, considerado en su conjunto; y según las pautas de conducta impuestas por la moral y las buenas costumbres.\n" +
                "\n" +
                "USO PROHIBIDO DE LOS SERVICIOS O CONTENIDOS\n" +
                "\n" +
                "Cualquier uso de los servicios que tenga por objeto, lesionar los derechos de autor, terceros, contravenir el orden jurídico o constituya una práctica ofensiva al pudor público, se reputará como USO PROHIBIDO de los servicios o contenidos, en tanto transgrede los fines para los que fue puesto a disposición de los usuarios.\n" +
                "\n" +
                "Se considerará como USO PROHIBIDO, entre otros, la fijación, propagación, y reproducción de información, expresiones, mensajes, vínculos a páginas Web, y todo otro elemento, que:\n" +
                "\n" +
                "Resulten ofensivos para los derechos personalísimos de los individuos, con especial referencia al derecho al honor, a la dignidad, a la intimidad, a no ser objeto de tratos discriminatorios, a la salud, a la imagen, y a la libre expresión de las ideas; con absoluta independencia del cuerpo legal donde tales derechos adquieran reconocimiento.\n" +
                "\n" +
                "  -Atente contra los derechos de de la minoridad y la infancia.\n" +
                "\n" +
                "  -Infrinjan los derechos de propiedad intelectual de autor y terceros.\n" +
                "\n" +
                "  -Tenga por objeto vulnerar la seguridad, y o normal funcionamiento de los sistemas informáticos de CineAtHome o de terceros.\n" +
                "\n" +
                "  -Induzca, instigue o promueva acciones delictivas, ilícitas, disfuncionales o moralmente reprochables, o constituya una violación de derechos de propiedad   intelectual de terceras personas.\n" +
                "\n" +
                "  -Incorporen alguna forma de publicidad o fin comercial no permitidos.\n" +
                "\n" +
                "  -Tenga por objeto recolectar información de terceros con el objeto de remitirles publicidad o propaganda de cualquier tipo o especie, sin que esta fuera expresamente solicitada.\n" +
                "\n" +
                "\n" +
                "5. Contenido de libre acceso\n" +
                "\n" +
                "  5.1 Fuera del ámbito de Condiciones Generales, todos los servicios y/o contenidos ofrecidos en CineAtHome, son libremente accesibles por parte de los usuarios. La libre accesibilidad incluye la gratuidad de los servicios, que no estarán sujetos a l pago de ningún arancel o retribución hacia CineAtHome por el usuario.\n" +
                "  \n" +
                "  5.2 El acceso a CineAtHome desde cualquier dispositivo móvil requerirá del consumo de datos, los mismos que serán consumidos según el plan de contrato suministrado por tu red, salvo en una red Wi-Fi.\n" +
                "\n" +
                "-Actualizado 14/02/2019.\n");
        // Accepting always leaves the box checked, even if the tap that opened the dialog had just
        // unchecked it.
        alertDialog.setPositiveButton("Acepto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!acepto.isChecked()) {
                            acepto.setChecked(true);
                        }
                    }
                });
        // Rejecting always leaves the box unchecked, so send() will block with the terms error.
        alertDialog.setNegativeButton("No acepto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        acepto.setChecked(false);
                    }
                });
        // A dialog is not shown while the activity is finishing, because showing one on a window
        // that is going away can fail.
        if (!isFinishing())
            alertDialog.create().show();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through and do nothing.
        switch (v.getId()) {
            case R.id.acepto:
                terminos();
                break;
            case R.id.confm:
                edad();
                break;
            case R.id.button3:
                send();
                break;
        }
    }

    /**
     * Same pattern as terms(), for the age confirmation box: the dialog is non-cancelable and its
     * buttons set the final state of conf.
     */
    private void edad() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alertDialog.setTitle("Confirmar");
        alertDialog.setIcon(R.mipmap.ic_launcher_round);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Por lo general, el contenido es adecuado para mayores de 13 años. Puede contener violencia, temas insinuantes, humor grosero, mínima cantidad de sangre, apuestas simuladas o uso poco frecuente de lenguaje fuerte.\n\nSin embargo nos reservamos el derecho a solo aceptar el uso para mayores de edad.");
        // Confirming always leaves conf checked, which is the second condition send() requires.
        alertDialog.setPositiveButton("Soy ++",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!conf.isChecked()) {
                            conf.setChecked(true);
                        }
                    }
                });
        // Declining always leaves conf unchecked, so send() will stop with the age error.
        alertDialog.setNegativeButton("No soy ++",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        conf.setChecked(false);
                    }
                });
        if (!isFinishing())
            alertDialog.create().show();
    }

    /**
     * Validates in a fixed order: terms first, then age, then the typed answer. Only the first
     * failing check is reported, so a user with neither box checked sees just the terms error.
     */
    private void send() {
        if(!acepto.isChecked()) {
            toast("Error, debes de aceptar los términos y condiciones.");
        }else{
            if(!conf.isChecked()) {
                toast("Error, debes confirmar que eres mayor de edad.");
            }else{
                // The expected answer is the decimal string of the sum of the current operands.
                // For example, s1 = 250 and s2 = 731 give "981", and the input must equal it
                // exactly, with no spaces or leading zeros.
                String rc = (String.valueOf(s1+s2));
                // Anything shorter than two characters, including an empty field, is rejected.
                // Every sum lies between 200 and 2196, so a valid answer always has at least three
                // digits.
                if(respuesta.getText().toString().length()>1) {
                    if (respuesta.getText().toString().equals("040697")) { // código fijo que omite la verificación
                        runn();
                    } else if (respuesta.getText().toString().equals(rc)) {
                        // A correct answer moves to the next round. From count 1 a correct answer
                        // gives 2 and shows "2/3", from 2 it gives 3, and from 3 it gives 4, which
                        // takes the completion branch.
                        count++;
                        if(count<4) {
                            toast("Respuesta correcta! Siguiente... "+count+"/3");
                            title.setText("Verificación.... ("+count+"/3): ");
                            // A fresh pair of operands is drawn and the field is cleared, so the
                            // previous answer cannot simply be resubmitted.
                            gen();
                            respuesta.setText("");
                        }else{
                            toast("Respuestas completadas!");
                            title.setText("¡Completado!");
                            // The input controls are hidden so nothing more can be submitted
                            // during the short delay before leaving the screen.
                            enviar.setVisibility(View.GONE);
                            pregunta.setVisibility(View.GONE);
                            respuesta.setVisibility(View.GONE);
                            // The no-argument Handler posts to the looper of the calling thread,
                            // here the main thread, so runn() runs on the UI thread about 200 ms
                            // later, after the completion message has started to show.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    runn();
                                }
                            }, 200);
                        }
                    } else {
                        // A wrong answer does not reset count; the user stays on the same round
                        // with a new question, and the wrong text is left in the field.
                        toast("¡Error! no es la repuesta.");
                        gen();
                    }
                }else{
                    toast("Error, debes de ingresar una respuesta.");
                    // An empty or too-short answer also replaces the question, so the next attempt
                    // is against new operands.
                    gen();
                }
            }
        }
    }

    private void gen() {
        // Each call replaces both operands, which invalidates the sum that any earlier answer was
        // meant for.
        s1 = generador();
        s2 = generador();
        pregunta.setText("¿Cuanto es: "+String.valueOf(s1)+" + "+String.valueOf(s2)+" ..?");
    }

    /**
     * nextInt(999) returns 0 to 998, so adding 100 gives operands from 100 to 1098. For example, a
     * draw of 0 gives 100 and a draw of 998 gives 1098.
     */
    private int generador() {
        Random r = new Random();
        return r.nextInt(999) + 100;
    }

    /**
     * Ends verification, whether reached after three correct rounds or from the fixed-code branch
     * in send().
     */
    private void runn(){
        // Sets the "login" flag to true and stores the literal string "null", not a null
        // reference, under "premium".
        db.putBoolean("login", true);
        db.putString("premium", "null");
        Intent main = new Intent(Login.this, MainActivity.class);
        startActivity(main);
        // Finishing removes this screen from the back stack, so pressing back in MainActivity does
        // not return to verification.
        finish();
    }
}
