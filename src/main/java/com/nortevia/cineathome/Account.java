/*
 * Shows and edits the signed-in user's profile kept in the Firebase Realtime Database under
 * "M/users", where each user's node key is their email with dots turned into commas by en(). The
 * session email comes from TinyDB key "useremail", and the string "null" stands for no session.
 * onCreate wires the buttons and calls getdata(), which fills the name and email fields or offers
 * to register or log in. onClick sends the buttons to change(), Logout() or Remove(). Each of
 * these reads the users node once, and every write is a key under that node.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class Account extends AppCompatActivity implements View.OnClickListener {

    /**
     * Form fields; email is made read-only in onCreate, so its text always comes from the
     * database, never from typing.
     */
    EditText name,email,npass,cpass;
    /**
     * Copies of the last values read by getdata(); dbEmail keeps the stored form before de() is
     * applied, and change() updates dbName after a rename.
     */
    String dbName,dbEmail;
    Button send,logout,remove;
    private TinyDB db;
    /**
     * Reassigned to DataBase.child("users") at the start of each method that reads, so a callback
     * always sees the reference its own method set.
     */
    private DatabaseReference getdb;
    /**
     * Root of every read and write in this class.
     */
    private DatabaseReference DataBase;
    private String userEmail;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        name =(EditText)findViewById(R.id.name);
        email =(EditText)findViewById(R.id.email);
        npass =(EditText)findViewById(R.id.npass);
        cpass =(EditText)findViewById(R.id.cpass);
        send =(Button)findViewById(R.id.cambiardatos);
        logout =(Button)findViewById(R.id.logout);
        remove =(Button)findViewById(R.id.remove);
        DataBase= FirebaseDatabase.getInstance().getReference("M");
        db = new TinyDB(this);
        // Falls back to the literal string "null" when no session is stored; Logout() removes the
        // key so later reads get this default again.
        userEmail = db.getString("useremail", "null");

        send.setOnClickListener(this);
        logout.setOnClickListener(this);
        remove.setOnClickListener(this);

        // A null key listener stops keyboard input while the field still shows text, so the email
        // cannot be edited here.
        email.setKeyListener(null);

        // Must run after the views and userEmail are set, because its callback writes into the
        // fields and reads the key.
        getdata();

    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
        super.onBackPressed();
    }

    /**
     * Reads the users node once and asks for confirmation only if the session's node exists; on
     * "SI" the whole node (name, email, pass) is removed and the session ends. If the node is
     * missing the user is told and logged out anyway, so a stale session cannot stay.
     */
    private void Remove(){
        // Reads the same key as userEmail again at call time rather than using the field.
        final String emaill = db.getString("useremail", "null");

        getdb = DataBase.child("users");
        getdb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(en(emaill))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Account.this, R.style.AppTheme));
                    builder.setTitle("Confirmar");
                    // Not cancelable, so the only ways out are the two buttons.
                    builder.setCancelable(false);
                    builder.setMessage("¿Quieres BORRAR PERMANENTEMENTE TU CUENTA? NO PODRÁS RECUPERARLA.");
                    builder.setPositiveButton("SI",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logout() runs right after removeValue() is issued, without
                                    // waiting for the write to finish, and closes this screen.
                                    DataBase.child("users").child(en(emaill)).removeValue();
                                    Logout();
                                    dialog.cancel();
                                }
                            });

                    builder.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }else {
                    toast("Error, no existe el usuario en la base de datos.");
                    Logout();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Ends the session: drops the stored email, sets "premium" to the string "null", then restarts
     * SettingsActivity and closes every activity of this task with finishAffinity().
     */
    private void Logout(){
        db.remove("useremail");
        db.putString("premium","null");
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    private void getdata(){
        // The "null" sentinel from onCreate means no session; that branch shows the
        // register-or-login dialog without touching the database.
        if (!userEmail.equals("null")){
            getdb = DataBase.child("users");
            getdb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild(en(userEmail))) {
                        String storedName=dataSnapshot.child(en(userEmail)).child("name").getValue(String.class);
                        String storedEmail=dataSnapshot.child(en(userEmail)).child("email").getValue(String.class);
                        // Fields are filled only when both values exist; otherwise they stay empty
                        // and dbName and dbEmail stay null.
                        if (storedName != null && storedEmail != null){
                            name.setText(storedName);
                            email.setText(de(storedEmail));
                            dbName = storedName;
                            dbEmail = storedEmail;
                        }
                    }else {
                        // A session email with no matching node: the user can go to Register (with
                        // extra "home"=true), to Loggin, or cancel, and every choice finishes this
                        // screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
                        builder.setCancelable(false);
                        builder.setTitle("No tienes tu Usuario");
                        builder.setMessage("No tienes ningún usuario, para gestionar tu cuenta debes de crear tu usuario.\n\nEste usuario NO ES EL MISMO CON EL QUE ABRISTE POR PRIMERA VEZ LA APLICACIÓN\n\nSí ya tienes una cuenta, inicia sesión.");

                        builder.setPositiveButton("Crear",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Account.this, Register.class);
                                        intent.putExtra("home",true);
                                        startActivity(intent);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        builder.setNegativeButton("Ya tengo",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Account.this, Loggin.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        builder.setNeutralButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }else {
            // Same three choices as the missing-node dialog, shown when no session email is stored
            // at all.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("No tienes tu Usuario");
            builder.setMessage("No tienes ningún usuario, para gestionar tu cuenta debes de crear tu usuario.\n\nSí ya tienes una cuenta, inicia sesión.");

            builder.setPositiveButton("Crear",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Account.this, Register.class);
                            intent.putExtra("home",true);
                            startActivity(intent);
                            dialog.dismiss();
                            finish();
                        }
                    });

            builder.setNegativeButton("Ya tengo",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Account.this, Loggin.class);
                            startActivity(intent);
                            dialog.dismiss();
                            finish();
                        }
                    });

            builder.setNeutralButton("Cancelar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes to SettingsActivity the same way as the back button.
        if (item.getItemId()==android.R.id.home){
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * All three checks run and all three errors are set, a null error clearing any old one, but
     * focus goes only to the first failure in the order email, password, name.
     */
    private boolean validateForm() {
        boolean valid = true;

        String emailErrorMessage = getEmailError();
        String passwordErrorMessage = getPasswordError();
        String userErrorMessage = getUserError();

        email.setError(emailErrorMessage);
        npass.setError(passwordErrorMessage);
        name.setError(userErrorMessage);

        if (emailErrorMessage != null) {
            valid = false;
            email.requestFocus();
        } else if (passwordErrorMessage != null) {
            valid = false;
            npass.requestFocus();
        } else if (userErrorMessage != null) {
            valid = false;
            name.requestFocus();
        }

        return valid;
    }

    private String getUserError() {
        String error = null;

        String userName = name.getText().toString();
        if (userName.length() == 0) {
            error = "Error, campo vacio.";
        }

        return error;
    }

    private String getEmailError() {
        String error = null;

        // Lowercased first, so the pattern and the "cinemovil" and "nuevo@" substring checks
        // ignore case; since the field is read-only this checks the address loaded from the
        // database.
        String emailAddress = email.getText().toString().toLowerCase();
        if (emailAddress.length() == 0) {
            error = "Por favor ingresa un email.";
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches() || emailAddress.contains("cinemovil") || emailAddress.contains("nuevo@")) {
            error = "Email incorrecto.";
        }

        return error;
    }

    private String getPasswordError() {
        String error = null;

        String newPassword = npass.getText().toString();
        // Only a password longer than one character must match the confirmation; "" passes, and
        // "a" also passes here even if cpass differs, then change() rejects it as too short.
        if (newPassword.length() > 1 && !newPassword.equals(cpass.getText().toString())) {
            error = "Contraseñas no son iguales.";
        }

        return error;
    }

    /**
     * Validates the form, then reads the users node once and writes only what changed: the name if
     * it differs from the stored one, and the password if one was typed. Writes go to the node
     * keyed by the session email.
     */
    private void change(){
        if (!validateForm()) {
            return;
        }

        getdb = DataBase.child("users");

        getdb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If the node is missing storedName is null, equals() returns false and the typed
                // name is written, creating that child.
                String storedName=dataSnapshot.child(en(userEmail)).child("name").getValue(String.class);
                if (!name.getText().toString().equals(storedName)){
                    getdb.child(en(userEmail)).child("name").setValue(name.getText().toString());
                    dbName = name.getText().toString();
                    toast("Nombre Cambiado!");
                }
                // One character gives "too short" and writes nothing; two or more writes Util.es
                // of the text to "pass", not the raw text, then clears both password fields.
                if (npass.getText().toString().length() >=1){
                    if (npass.getText().toString().length() >=2){
                        getdb.child(en(userEmail)).child("pass").setValue(Util.es(npass.getText().toString()));
                        toast("Contraseña Cambiada!");
                        npass.setText("");
                        cpass.setText("");
                    }else {
                        toast("Contraseña muy corta.");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        });

    }

    public static String en(String userEmail) {
        return userEmail.replace(".", ",");
    }

    /**
     * Reverses en(); any comma in the key, including one in the address itself, comes back as a
     * dot.
     */
    public static String de(String userEmail) {
        return userEmail.replace(",", ".");
    }

    /**
     * Shows a message bar at the top of this activity for 3000 ms, sliding in over 450 ms with an
     * overshoot and out over 400 ms.
     */
    public void toast(String s){
        new Flashbar.Builder(Account.this)
                .gravity(Flashbar.Gravity.TOP)
                .message(s)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .duration(3000)
                .enterAnimation(FlashAnim
                        .with(Account.this)
                        .animateBar()
                        .duration(450)
                        .alpha()
                        .overshoot())
                .exitAnimation(FlashAnim
                        .with(Account.this)
                        .animateBar()
                        .duration(400)
                        .accelerateDecelerate())
                .build()
                .show();
    }

    /**
     * Dispatches the three buttons registered in onCreate by view id; any other id does nothing.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cambiardatos) {
            change();
        } else if (id == R.id.logout) {
            Logout();
        } else if (id == R.id.remove) {
            Remove();
        }
    }
}
