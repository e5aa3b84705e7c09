/*
 * Signs a user in by checking the typed email and password against that user's record in the
 * Firebase Realtime Database under "M/users", and records the result in TinyDB. The email is
 * lowercased and its dots are turned into commas to form the database key. A match marks the user
 * as logged in. If the record holds a premium code, the text returned by an address-check URL and
 * a timestamp-derived key are written under "M/PP/<code>", and a notice dialog opens MainActivity.
 * Otherwise MainActivity opens straight away. An unknown email offers a jump to Register, and a
 * separate dialog opens an email chooser for support.
 */
package com.nortevia.cineathome;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.nortevia.cineathome.Services.GetSourceWeb;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nz.mega.sdk.MegaApiAndroid;

/**
 * Each button gets this activity as its click listener, and onClick dispatches on the view id.
 */
public class Loggin extends AppCompatActivity implements View.OnClickListener {
    Button loginButton, registrar, soporte;
	EditText loginText;
	EditText passwordText;
	/**
	 * Filled only by initLogin, so until a login attempt it stays "" and Register receives an
	 * empty EMAIL extra.
	 */
	String email = "";
	String password = "";
	private String lastEmail;
	TextView title;
	App app;
	TinyDB db;
	ProgressBar fetchingNodesBar;
	MegaApiAndroid megaApi;
	private String gSession;
	String gPublicKey  = "";
	String gPrivateKey = "";
	private boolean resumeSesion = false;
    public AsyncTask<String, Void, String[]> mLoggin;
	/**
	 * Read only by close(): when true, the plain-password path with no premium code leaves this
	 * screen open instead of going to MainActivity.
	 */
	boolean paypal = false;
	private DatabaseReference getdb;
	/**
	 * Root reference "M". Both the users lookup and the premium write path under "PP" hang off it.
	 */
	private DatabaseReference DataBase;
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null checks mean these are looked up once per instance. megaApi depends on app, so
		// the order matters.
		if (app == null) {
			app = (App) getApplication();
		}
		if (megaApi == null) {
			megaApi = app.getMegaApi();
		}
		DataBase =  FirebaseDatabase.getInstance().getReference("M");
		db = new TinyDB(this);
		setContentView(R.layout.loggin_main);
		loginText = (EditText) findViewById(R.id.email_text);
		passwordText = (EditText) findViewById(R.id.password_text);
		loginButton = (Button) findViewById(R.id.button_login);
		registrar = (Button) findViewById(R.id.registrar);
		soporte = (Button) findViewById(R.id.button2);
		soporte.setOnClickListener(this);
		registrar.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		loginText.setVisibility(View.VISIBLE);
		passwordText.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		// Prefills the email field when another screen, such as Register, passes an EMAIL extra.
		if(getIntent().getStringExtra("EMAIL") != null) {
			loginText.setText(getIntent().getStringExtra("EMAIL"));
		}
		if(getIntent().getBooleanExtra("paypal", false)) {
			paypal = true;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_login:
				initLogin();
				break;
			case R.id.button2:
				Soporte();
				break;
			case R.id.registrar:
				Intent register = new Intent(this, Register.class);
				if(!(email == null)) {
					register.putExtra("EMAIL", email);
				}
				startActivity(register);
				finish();
				break;
		}
	}
	private void Soporte() {
		// The builder is wrapped in the app theme so the dialog takes AppTheme styling.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle("Soporte - Contactar");
		builder.setMessage("Contactar al personal de CineAtHome por inconvenientes, preguntas o cualquier tema a tratar.")
			.setPositiveButton("Contactar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@contact.example", null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Soporte [LOGIN] - 1.0.0");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					// createChooser can throw when no app handles the mailto intent. The toast
					// then replaces the chooser instead of crashing the activity.
					try {
						startActivity(Intent.createChooser(emailIntent, "Donde enviar..."));
					} catch (Exception e) {
						Toast.makeText(Loggin.this, "Error! ningún email instalado.", Toast.LENGTH_LONG).show();
					}
				}
			})
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Not cancelable, so the only way out is "Entendido", which opens MainActivity and finishes
	 * this activity.
	 */
	private void codigo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Cuenta PREMIUM Activada");
		builder.setIcon(R.drawable.ic_action_key);
		builder.setMessage("Recuerda, la cuenta premium es de uso solo personal y/o del mismo ambiente, de lo contrario una actividad no válida detectada por nuestros servidores nos hará reservarnos el derecho a suspender dicha cuenta.\n\nPara más información: support@contact.example");
		builder.setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(Loggin.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * validateForm runs first, so an empty or malformed email or an empty password stops here
	 * before any database read.
	 */
	private void initLogin() {
		if (!validateForm()) {
            return;
        }
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(loginText.getWindowToken(), 0);
		email = loginText.getText().toString().toLowerCase(Locale.ENGLISH).trim();
		password = passwordText.getText().toString();
		// Only this user's node is read, not the whole users tree with everyone's passwords
		getdb = DataBase.child("users").child(en(email));
		getdb.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) { 
				// A missing node reads as null, so an unregistered email falls to the register
				// prompt below.
				if (snapshot.getValue(Object.class) != null) {
					// First tries the stored "pass" after passing it through Util.ds. The else-if
					// below then tries the stored value exactly as it is.
					if (password.equals(Util.ds(snapshot.child("pass").getValue(String.class)))) {
						toast("¡Bienvenido!");
						db.putString("useremail", en(email));
						db.putBoolean("login", true);
						db.putBoolean("registro", true);
						db.putString("premium", "null");
						String premi = db.getString("premium", "null");
						if(premi.contains("$") || premi.contains("#") || premi.contains(".") || premi.contains("[") || premi.contains("]")) {
							db.putString("premium", "null");
						}
						// A null "code" child ends this branch without navigation, leaving the
						// user on this screen. The literal string "null" means no premium code.
						String code = snapshot.child("code").getValue(String.class);
						if(code != null) {
							if(!code.equals("null")) {
								db.putString("premium", code);
								// The fetch is asynchronous, so the write and codigo() happen in
								// the callback. A null result means the fetch failed, and
								// GetSourceWeb then retries the same URL.
								Ion.with(Loggin.this).load("http://checkip.amazonaws.com/").asString()
									.setCallback(new FutureCallback<String>() {
										@Override
										public void onCompleted(Exception e, String result) {
											if(result != null) {
												String time = new SimpleDateFormat("d MMM yyyy HH-mm-ss").
												format(Calendar.getInstance().getTime());
												log(time);
												// Keeps only digits and dots from the fetched text,
												// so a trailing newline or other characters are
												// dropped before storage.
												String rem = result.replaceAll("[^.0-9]", "");
												// Spaces become underscores, then characters outside
												// the class are removed. The class holds the hyphen,
												// digits, 'a', 'Z' and the range A-z, which includes
												// the underscore, so month letters and separators
												// survive.
												String timem = time.replaceAll("\\s", "_").replaceAll("[^\\-0-9aA-zZ]", "");
												// Both the key and the value go through en(), so any
												// dots in the address become commas, because
												// Firebase keys may not contain '.'.
												DataBase.child("PP").child(code).child("L_" + en(timem)).setValue(en(rem));
												log("CON CODIGO");
												codigo();
											} else {
												// Same steps as the Ion branch, fed by
												// GetSourceWeb's fetched data instead.
												new GetSourceWeb(new GetSourceWeb.OnFetchFinishedListener() {
													@Override
													public void onFetchFinished(String data) {
														String time = new SimpleDateFormat("d MMM yyyy HH-mm-ss").
														format(Calendar.getInstance().getTime());
														log(time);
														String rem = data.replaceAll("[^.0-9]", "");
														String timem = time.replaceAll("\\s", "_").replaceAll("[^\\-0-9aA-zZ]", "");
														DataBase.child("PP").child(code).child("L_" + en(timem)).setValue(en(rem));
														log("CON CODIGO");
														codigo();
													}
												}).execute("http://checkip.amazonaws.com/");
											}
										}
									});
							} else {
								// With no premium code this branch always opens MainActivity,
								// unlike the plain-password branch, which goes through close() and
								// honours the paypal flag.
								log("SIN CODIGO");
								Intent i = new Intent(Loggin.this, MainActivity.class);
								startActivity(i);
								finish();
							}
						}
					} else if (password.equals(snapshot.child("pass").getValue(String.class))) {
							toast("¡Bienvenido!");
							db.putString("useremail", en(email));
							db.putBoolean("login", true);
							db.putBoolean("registro", true);
							db.putString("premium", "null");
							String premi = db.getString("premium", "null");
							if(premi.contains("$") || premi.contains("#") || premi.contains(".") || premi.contains("[") || premi.contains("]")) {
								db.putString("premium", "null");
							}
							String code = snapshot.child("code").getValue(String.class);
							if(code != null) {
								if(!code.equals("null")) {
									db.putString("premium", code);
									Ion.with(Loggin.this).load("http://checkip.amazonaws.com/").asString()
										.setCallback(new FutureCallback<String>() {
											@Override
											public void onCompleted(Exception e, String result) {
												if(result != null) {
													String time = new SimpleDateFormat("d MMM yyyy HH-mm-ss").
													format(Calendar.getInstance().getTime());
													log(time);
													String rem = result.replaceAll("[^.0-9]", "");
													String timem = time.replaceAll("\\s", "_").replaceAll("[^\\-0-9aA-zZ]", "");
													DataBase.child("PP").child(code).child("L_" + en(timem)).setValue(en(rem));
													log("CON CODIGO");
													codigo();
												} else {
													new GetSourceWeb(new GetSourceWeb.OnFetchFinishedListener() {
														@Override
														public void onFetchFinished(String data) {
															String time = new SimpleDateFormat("d MMM yyyy HH-mm-ss").
															format(Calendar.getInstance().getTime());
															log(time);
															String rem = data.replaceAll("[^.0-9]", "");
															String timem = time.replaceAll("\\s", "_").replaceAll("[^\\-0-9aA-zZ]", "");
															DataBase.child("PP").child(code).child("L_" + en(timem)).setValue(en(rem));
															log("CON CODIGO");
															codigo();
														}
													}).execute("http://checkip.amazonaws.com/");
												}
											}
										});
								} else {
									log("SIN CODIGO");
									// close() skips navigation when the activity was started with
									// the paypal extra set.
									close();
								}
							}
					} else {
						toast("Contraseña incorrecta!");
					}
				} else {
					// Besides the toast, a dialog offers Register with the typed email passed
					// along. Choosing "No" only dismisses it.
					toast("Email no registrado o incorrecto!");
					AlertDialog.Builder builder = new AlertDialog.Builder(Loggin.this);
					builder.setTitle("¿Registrar Email?");
					builder.setMessage("\nEmail no registrado, desea registrarlo?");
					builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Loggin.this, Register.class);
							i.putExtra("EMAIL", email);
							startActivity(i);
							dialog.dismiss();
							finish();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			@Override
			public void onCancelled(@NonNull DatabaseError error) {
				// Fires when the read is rejected or fails. Nothing in TinyDB is changed, so the
				// user can retry.
				toast("Error, no se pudo iniciar sesión. Inténtalo de nuevo.");
			}
		});
	}
	private void close() {
		if(!paypal) {
			startActivity(new Intent(Loggin.this, MainActivity.class));
			finish();
		}
	}
	/**
	 * Shows a top-anchored Flashbar for 4 seconds. The enter and exit animations have their own
	 * durations.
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
	/**
	 * The body is empty, so every log(...) call in this class has no effect.
	 */
	public static void log(String log) {
	}
	// Firebase keys may not contain '.', so dots are stored as commas
	public static String en(String key)
	{
        return key.replace(".", ",");
    }
    public static String de(String key)
	{
        return key.replace(",", ".");
    }
	/**
	 * Both errors are set before either check, so a null error clears an old message. When both
	 * fields are wrong, focus goes to the email field.
	 */
	private boolean validateForm() {
        String emailAddressError = getEmailError();
        String passwordError = getPasswordError();

        loginText.setError(emailAddressError);
        passwordText.setError(passwordError);
        if (emailAddressError != null) {
        	loginText.requestFocus();
            return false;
        }
        if (passwordError != null) {
        	passwordText.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * Checks the raw, untrimmed field text. Leading or trailing spaces can make
     * Patterns.EMAIL_ADDRESS reject an address that initLogin would otherwise trim.
     */
    private String getEmailError() {
        String emailAddress = loginText.getText().toString();
        if (emailAddress.length() == 0) {
            return getString(R.string.error_enter_email);
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            return getString(R.string.error_invalid_email);
        }
        return null;
    }
    /**
     * Only emptiness is checked, so any non-empty password, even one space, passes.
     */
    private String getPasswordError() {
        String password = passwordText.getText().toString();
        if (password.length() == 0) {
            return getString(R.string.error_enter_password);
        }
        return null;
    }
	/**
	 * Opens a form page in a browser. With no activity to handle ACTION_VIEW, a dialog explains
	 * instead.
	 */
	public void obtener(View v) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform?usp=sf_link")));
		} catch (ActivityNotFoundException anf) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
			builder.setTitle("Error");
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage("Al parecer no tienes ningún navegador web instalado para poder abrir el enlace, contacta con el soporte:\n\nsupport@contact.example").setPositiveButton("Entendido",
							   new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
								   }
							   });
			// Skips showing the dialog while the activity is finishing, since it could not be
			// attached to a closing window.
			if (!isFinishing()) {
				AlertDialog alert = builder.create();
				alert.show();          
			}
		}
	}
}
