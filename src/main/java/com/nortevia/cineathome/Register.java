/*
 * Collects a name, an email and a confirmed password, requires the terms checkbox, and then
 * creates the user account in the Firebase Realtime Database. onCreate wires the views and reads
 * optional intent extras. Clicking the checkbox opens the terms dialog, and its buttons decide
 * whether the box ends up checked. addreg checks the terms box, then runs validateForm, then reads
 * the entered email's node once and either reports an existing account or writes a new record.
 * After a successful write it saves the session flags in TinyDB and moves to MainActivity, closing
 * the activities below it.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Register extends AppCompatActivity {

    /**
     * Input fields read on every validation and on registration; cpass is only compared with pass
     * and is never stored.
     */
    EditText name, email, pass, cpass;
    /**
     * Local key-value store that receives the session flags after a successful registration.
     */
    TinyDB db;
    CheckBox acepto;
    /**
     * Set from the launching intent in onCreate: emailPrefilled when an EMAIL extra is present,
     * and home when the boolean extra home is true. Both start false.
     */
    boolean emailPrefilled = false, home = false;
    /**
     * Database points at the root node M and stays fixed; getdb is reassigned on each registration
     * attempt to the users child for the entered email.
     */
    private DatabaseReference Database, getdb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        db = new TinyDB(this);
        acepto = findViewById(R.id.acepto);

        // Every read and write in this activity goes below the M node, so user records live at
        // M/users/<encoded email>.
        Database = FirebaseDatabase.getInstance().getReference("M");

        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        pass = findViewById(R.id.pass);
        cpass = findViewById(R.id.cpass);

        // A non-null EMAIL extra pre-fills the email field. The user can still edit it, and addreg
        // uses whatever the field holds when it runs.
        if (getIntent().getStringExtra("EMAIL") != null) {
            email.setText(getIntent().getStringExtra("EMAIL"));
            emailPrefilled = true;
        }

        if (getIntent().getBooleanExtra("home", false)) {
            home = true;
        }


        // A CheckBox toggles itself before this listener runs. So every click opens the terms
        // dialog, and the dialog's buttons then set the final checked state.
        acepto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               terminos();
            }
        });

    }

    /**
     * Builds a non-cancelable terms dialog, so Back and outside taps are ignored and the user must
     * press one of the two buttons. After any click on the box, it ends checked exactly when
     * Acepto was pressed, and that is what addreg later tests.
     */
    public void terminos() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle("Términos y condiciones");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage("1. Aceptación por parte de los usuarios\n\n" +

                "  1.1 CineAtHome ofrece esta aplicación, incluyendo toda la información disponible para ti, el usuario, está condicionado " +
                "a la aceptación de todos los términos, condiciones, políticas y notificaciones aquí establecidas. Al utilizar nuestra " +
                "aplicación y/o comprar algo de nosotros, participas en nuestro \"Servicio\" aceptando los siguientes términos, condiciones " +
                "y las políticas a las que se hace referencia en el presente documento y/o disponible a través de hipervínculos. Estas " +
                "Condiciones de Servicio se aplican a todos los usuarios que usen el entorno de CineAtHome.\n\n" +

                "  1.2 Por favor, lea estos Términos de Servicio cuidadosamente antes de acceder o utilizar nuestra aplicación. " +
                "Al acceder o utilizar cualquier parte de CineAtHome, estás aceptando los Términos de Servicio. Si no estás de acuerdo " +
                "con todos los términos y condiciones de este acuerdo, entonces no deberías acceder a la misma o usar cualquiera de " +
                "los servicios. \n\n" +

                "  1.3 Cualquier función nueva o herramienta que se añadan por actualizaciones o mejoramiento al sistema, también estarán " +
                "sujetas a los Términos de Servicio. Puedes revisar la versión actualizada de los Términos de Servicio, en cualquier " +
                "momento desde el panel de Ajustes. Nos reservamos el derecho de actualizar, cambiar o reemplazar cualquier parte de " +
                "los Términos de Servicio mediante la publicación de actualizaciones y/o cambios en nuestra aplicación. Es tu " +
                "responsabilidad revisar este documento periódicamente para verificar cambios. Tu uso continúo o el acceso a la " +
                "aplicación después de la publicación de cualquier cambio constituye la aceptación de dichos cambios.\n\n" + "2. Capacidad legal de los usuarios\n\n" +

                "  2.1 No existe una edad mínima a partir de la cual las personas pueden hace un uso autorizado de los servicios provistos " +
                "en CineAtHome. Sin embargo las personas que no alcancen los catorce (14) años de edad, y/o quienes sufrieren una " +
                "incapacidad, sólo podrán ingresar y hacer uso del sitio con la previa autorización, bajo la asistencia y vigilancia " +
                "de sus padres, tutores o representantes legales, quienes serán considerados responsables de todos los actos realizados " +
                "por los menores o incapaces a su cargo.\n\n" +

                "EN ESE ORDEN ESTA PROHIBIDO EL ACCESO A CineAtHome POR PARTE DE MENORES DE CATORCE (14) AÑOS DE EDAD QUE NO CUENTEN CON LA " +
                "AUTORIZACIÓN Y LA ADECUADA SUPERVISIÓN DE SUS PADRES, TUTORES O REPRESENTANTES LEGALES.\n\n" +

                "  2.2 Quienes tuviesen catorce (14) años cumplidos, pero no alcancen los dieciocho (18) años de edad, podrán emitir su " +
                "consentimiento para acceder y utilizar los servicios incluidos en CineAtHome, debiendo indicar una dirección de correo " +
                "electrónico válida en donde se pueda contactar a su padre, tutor o representante legal. CineAtHome pondrá en conocimiento " +
                "de dicho adulto la participación del menor, informándolo sobre estos Términos y Condiciones a afectos que tome las medidas " +
                "que estimare corresponder para el mejor cuidado del menor.\n\n" +

                "  2.3 Quienes cuenten con dieciocho (18) años cumplidos en adelante, podrán emitir su consentimiento para acceder y utilizar " +
                "los servicios incluidos en CineAtHome. Cuando en el territorio desde el cual accediera el usuario, rigiere una ley que " +
                "determine la plena capacidad en una edad diferente, por regla general se establece que podrán acceder y utilizar los servicios " +
                "y/o contenidos de CineAtHome, quienes a tenor de la legislación vigente en su lugar de residencia puedan validamente emitir su " +
                "consentimiento para la celebración de contratos.\n\n" + "3. Registro de usuarios\n\n" +

                "  3.1 Para valerse de los servicios prestados por CineAtHome, basta la aceptación de los Términos y Condiciones generales. " +
                "El registro como usuario tendrá por finalidad establecer la identidad e información de contacto del usuario, que permita " +
                "evitar usos indebidos. El usuario requiere\tde un registro para acceder a la plataforma, por\tende el usuario debe garantizar " +
                "que toda la información suministrada sea veraz, exacta y actualizada. Recomendamos\nproteger la confidencialidad de su contraseña, " +
                "ya que al compartir información con terceros, usted deberá asumir la responsabilidad de las acciones derivadas de este hecho, el" +
                "\tusuario\tes el único responsable\tdel manejo de su cuenta. Si conoce o sospecha del uso inadecuado de su cuenta por personas ajenas " +
                "a usted, notifíquelo de inmediato a nuestro soporte: support@mail.example\n\n" +

                "  3.2 En cualquier momento el usuario puede borrar permanentemente su cuenta, eliminando toda su información de nuestra plataforma.\n" + "4. Utilización de los servicios y contenidos\n\n" +

                "  4.1 Los usuarios deberán utilizar los servicios existentes en el la plataforma de conformidad con las disposiciones establecidas " +
                "en estos Términos y Condiciones Generales; con las que surjan de los reglamentos de cada servicio si los hubiere; con el ordenamiento " +
                "jurídico bajo el cual se rige el sitio y al que se encuentren sometidos en razón del lugar, de las personas, o de la materia de la " +
                "cual se trate, considerado en su conjunto; y según las pautas de conducta impuestas por la moral y las buenas costumbres.\n\n" +

                "USO PROHIBIDO DE LOS SERVICIOS O CONTENIDOS\n\n" +

                "Cualquier uso de los servicios que tenga por objeto, lesionar los derechos de autor, terceros, contravenir el orden jurídico o constituya " +
                "una práctica ofensiva al pudor público, se reputará como USO PROHIBIDO de los servicios o contenidos, en tanto transgrede los fines para " +
                "los que fue puesto a disposición de los usuarios.\n\n" +

                "Se considerará como USO PROHIBIDO, entre otros, la fijación, propagación, y reproducción de información, expresiones, mensajes, vínculos a " +
                "páginas Web, y todo otro elemento, que:" +

                "\n\nResulten ofensivos para los derechos personalísimos de los individuos, con especial referencia al derecho al honor, a la dignidad, " +
                "a la intimidad, a no ser objeto de tratos discriminatorios, a la salud, a la imagen, y a la libre expresión de las ideas; con absoluta " +
                "independencia del cuerpo legal donde tales derechos adquieran reconocimiento." +
                "\n\n  -Atente contra los derechos de de la minoridad y la infancia." +
                "\n\n  -Infrinjan los derechos de propiedad intelectual de autor y terceros." +
                "\n\n  -Tenga por objeto vulnerar la seguridad, y o normal funcionamiento de los sistemas informáticos de CineAtHome o de terceros." +

                "\n\n  -Induzca, instigue o promueva acciones delictivas, ilícitas, disfuncionales o moralmente reprochables, o constituya una violación" +
                " de derechos de propiedad   intelectual de terceras personas." +
                "\n\n  -Incorporen alguna forma de publicidad o fin comercial no permitidos." +
                "\n\n  -Tenga por objeto recolectar información de terceros con el objeto de remitirles publicidad o propaganda de cualquier tipo o especie, " +
                "sin que esta fuera expresamente solicitada.\n\n" +

                "\n5. Contenido de libre acceso\n\n" +

                "  5.1 Fuera del ámbito de Condiciones Generales, todos los servicios y/o contenidos ofrecidos en CineAtHome, son libremente accesibles " +
                "por parte de los usuarios. La libre accesibilidad incluye la gratuidad de los servicios, que no estarán sujetos a l pago de ningún arancel " +
                "o retribución hacia CineAtHome por el usuario.\n" +

                "  \n" +
                "  5.2 El acceso a CineAtHome desde cualquier dispositivo móvil requerirá del consumo de datos, los mismos que serán consumidos según " +
                "el plan de contrato suministrado por tu red, salvo en una red Wi-Fi.\n" +
                "\n-Actualizado 14/02/2019.\n")

                .setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // When the opening click toggled the box on, it is already checked here.
                        // When that click toggled it off, this line turns it back on.
                        if (!acepto.isChecked())
                            acepto.setChecked(true);

                    }
                })
                .setNegativeButton("No acepto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears the box even when the opening click had just toggled it on.
                        acepto.setChecked(false);

                    }
                });

        // The dialog is skipped when the activity is already finishing, so no window is attached
        // to a closing screen.
        if (!isFinishing())
            builder.create().show();
    }

    /**
     * Runs all three checks first and sets every field's error at once, so several messages can
     * appear together; setError(null) clears an earlier message. Focus and the false result follow
     * a fixed priority: email, then password, then name. Example: an empty name with password abc
     * shows both errors, but focus goes to the password field.
     */
    private boolean validateForm() {

        String emailErr = getEmailError();
        String pasErr = getPasswordError();
        String nameErr = getNameError();
        name.setError(nameErr);
        email.setError(emailErr);
        pass.setError(pasErr);

        if (emailErr != null) {
            email.requestFocus();
            return false;
        } else if (pasErr != null) {
            pass.requestFocus();
            return false;
        } else if (nameErr != null) {
            name.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Only an empty field is rejected. A name of a single space passes, because the text is not
     * trimmed.
     */
    private String getNameError() {
        String name = this.name.getText().toString().toLowerCase();
        if (name.length() == 0) {
            return "Por favor ingresa un nombre.";
        }
        return null;
    }

    private String getEmailError() {
        String em = email.getText().toString().toLowerCase();
        if (em.length() == 0) {
            return "Por favor ingresa un email.";
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(em).matches() || em.contains("cinemovil") || em.contains("nuevo@")
                || em.contains("movie@") || em.contains("app.com")) {
            return "Email incorrecto (debes de registrar TÚ CORREO personal).";
        }
        return null;
    }

    private String getPasswordError() {

        String pass1 = pass.getText().toString();

        // Lengths 0 to 4 fail, so at least five characters are needed. Spaces count, because
        // nothing is trimmed.
        if (pass1.length() <= 4) {
            return "La contraseña debe tener minimo 5 caracteres.";
        }

        // Compared only after the length check, so a short password reports the length error even
        // when the two fields also differ.
        if (!pass.getText().toString().equals(cpass.getText().toString())) {
            return "Contraseñas no son iguales.";
        }

        return null;
    }


    /**
     * The terms box is checked before validation, so with the box unchecked only the banner
     * appears and no field errors are set. The three values are captured here for use inside the
     * asynchronous callback. The email is lowercased so that the same address typed in any case
     * maps to the same database key.
     */
    public void addreg(View view) {
        final String n = name.getText().toString();
        final String e = email.getText().toString().toLowerCase();
        final String pw = pass.getText().toString();

        if (!acepto.isChecked()) {
            toast("Error, debes de aceptar los términos y condiciones.");
            return;
        }

        if (!validateForm()) {
            return;
        }

        // validateForm has already rejected an empty email, so this condition holds whenever
        // execution reaches it.
        if (!TextUtils.isEmpty(e)) {
            // Only this e-mail's node is read, not the whole users tree with everyone's passwords
            getdb = Database.child("users").child(en(e));
            getdb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Any stored value at the node, whatever its shape, counts as an existing
                    // account; only a missing node leads to creating one.
                    if (dataSnapshot.getValue(Object.class) != null) {
                        toast("Error, Email registrado.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
                        builder.setTitle("Email Registrado!");
                        builder.setMessage("Este email ya está registrado!, si eres el propietario por favor inicia sesión.");
                        builder.setPositiveButton("Iniciar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens Loggin and finishes this screen so that Back does not
                                // return to the form.
                                Intent intent = new Intent(Register.this, Loggin.class);
                                startActivity(intent);
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
                        builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        });

                        builder.create().show();
                    } else {

                        // push().getKey() only generates a unique key locally and writes nothing.
                        // The record is stored under the encoded email, and this key is kept only
                        // as a field inside it.
                        String id = Database.push().getKey();

                        // Passes the name as typed, the encoded email, the password run through
                        // Util.es, and the literal text null as the premium value, which matches
                        // the premium flag saved below.
                        DataBase dataBase = new DataBase(id, n, en(e), Util.es(pw), "null");
                        // The write is started without a completion listener. The steps below run
                        // before the server confirms it, and a failed write is not reported here.
                        Database.child("users").child(en(e)).setValue(dataBase);

                        // useremail holds the encoded form with commas, as in ana,p@mail,com, not
                        // the address as typed.
                        db.putString("useremail", en(e));
                        db.putBoolean("login", true);
                        db.putBoolean("registro", true);
                        db.putString("premium", "null");

                        toast("Registrado!");

                        Intent intent = new Intent(Register.this, MainActivity.class);
                        startActivity(intent);
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so Back from MainActivity does not return to registration.
                        finishAffinity();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Reached when the read is refused or fails. Nothing is written and the form
                    // stays filled, so the user can simply try again.
                    toast("Error, no se pudo registrar. Inténtalo de nuevo.");
                }
            });
        }


    }

    // Database keys cannot contain '.', so dots are stored as commas
    public static String en(String key) {
        return key.replace(".", ",");
    }

    public static String de(String key) {
        return key.replace(",", ".");
    }


    /**
     * All user feedback in this activity uses this banner at the top of the screen instead of an
     * Android Toast. It stays for 4000 ms, enters over 450 ms and exits over 400 ms.
     */
    public void toast(String msg) {
        new Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.TOP)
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
                .build()
                .show();
    }


    public void cambiardatos(View view) {



    }

    public void log (String msg){

    }

}
