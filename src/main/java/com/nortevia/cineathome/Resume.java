/*
 * Shows the details of one series fetched from a remote JSON API, and lets the user add or remove
 * that series in a favourites list stored on the device. onCreateView binds the views and, when
 * App holds a nonzero id, posts GetData so that getdata runs one second later. The request's
 * listener fills the text views and stores the homepage in App, where web() reads it when the link
 * is tapped. mfab adds or removes a key built from App's name and id in the TinyDB list "FabList".
 * onAttach creates that TinyDB, and onDetach drops it and cancels any pending fetch.
 */
package com.nortevia.cineathome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nortevia.cineathome.utils.TinyDB;
import com.github.clans.fab.FloatingActionButton;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks: the favourite button and the web link are both routed through onClick.
 */
public class Resume extends Fragment implements View.OnClickListener {

    /**
     * Holds the request built by the latest getdata call; each call replaces it.
     */
    private JsonObjectRequest ObjectRequest;
    TextView name,rated,date,date2,capt,gener,info,web,status,temp;
    String s_generos;String g_link2;
    String g_id,webL;FloatingActionButton fab;
    String g_api = "YOUR_TMDB_API_KEY";
    String g_rimage = "https://image.tmdb.org/t/p/w500";
    /**
     * Series endpoint used by getdata; the id and query string are appended to it.
     */
    String g_link = "https://api.themoviedb.org/3/tv/";
    SharedPreferences settings;SharedPreferences.Editor editor;
    /**
     * Own queue, used only on API 17 to 19; other versions send through App's queue.
     */
    private RequestQueue requestQueue;
    /**
     * Exists only between onAttach and onDetach; mfab checks it for null before touching storage.
     */
    TinyDB db;
    /**
     * Application object that carries the selected id and name, and the homepage link that getdata
     * writes and web() reads.
     */
    App app;
    /**
     * Created on the main thread in onCreateView, so GetData and getdata run there.
     */
    Handler mHandler;

    /**
     * Wraps getdata so it can be posted with a delay and cancelled from onDetach.
     */
    Runnable GetData=new Runnable()
    {
        public void run() {
            getdata();
        }
    };

    /**
     * The framework recreates fragments through this public no-argument constructor, so the movie
     * base path is set here rather than passed in.
     */
    public Resume(){
        g_link2 = "https://api.themoviedb.org/3/movie/";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The TinyDB is built from the attaching context before any view exists, so it is ready
        // when the first click reaches mfab.
        db = new TinyDB(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // With db null, mfab does nothing after detach, and removeCallbacksAndMessages(null)
        // clears every pending post on the handler, including a GetData that has not run yet.
        db=null;
        if(mHandler!=null)mHandler.removeCallbacksAndMessages(null);
    }
    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.resume, container, false);
        // GET ACTIVITY
        if(app==null&& getActivity()!=null)app= (App) getActivity().getApplication();
        // INITIALIZE VIEWS
        mHandler=new Handler();
        // Views are looked up again on every view creation, so the fields always point at the
        // current layout.
        name = (TextView)view.findViewById(R.id.nameT);rated = (TextView)view.findViewById(R.id.ratedT);
        date = (TextView)view.findViewById(R.id.dateT);date2 = (TextView)view.findViewById(R.id.dateT2);
        info = (TextView)view.findViewById(R.id.info);temp = (TextView)view.findViewById(R.id.Temporadas);capt = (TextView)view.findViewById(R.id.Capitulos);
        gener = (TextView)view.findViewById(R.id.generosT);web = (TextView)view.findViewById(R.id.webL);status = (TextView)view.findViewById(R.id.status);
        fab=(FloatingActionButton) view.findViewById(R.id.m_fab);
        // SET OnClickListeners
        fab.setOnClickListener(this);web.setOnClickListener(this);
        // GET DATA
        if (app.getId() != 0)mHandler.postDelayed(GetData, 1000);
        // Until the delayed fetch answers, the views show the layout's own text; with a zero id no
        // request is ever made.
        return view;
    }

    @Override public void onClick(View v) {
        // Ids other than the two registered views fall through and are ignored.
        switch (v.getId()){
            case R.id.m_fab:mfab();break;
            case R.id.webL:web();break;

        }}

    /**
     * Toggles the current series in "FabList", using the key name_id_1_serie. For example, name
     * "Lost" and id 42 give "Lost_42_1_serie": if that key is stored it is removed, otherwise it
     * is appended, and the list is saved either way.
     */
    public void mfab(){
        if(db!=null) {  // add or remove in DB
            ArrayList<String> newlist = new ArrayList<>();
            boolean CLEAN = false;
            // When the stored list is empty, newlist stays the fresh empty list, so the first save
            // writes a one-item list.
            if (!db.getListString("FabList").isEmpty()) {
                newlist = db.getListString("FabList");
                for (int i = 0; i < newlist.size(); i++) {
                    // Null entries are skipped, and the match is an exact, case-sensitive string
                    // comparison.
                    if (newlist.get(i) != null && newlist.get(i).equals(app.getname() + "_" + app.getId() + "_" + "1" + "_" + "serie")) {
                        CLEAN = true;
                        Toast.makeText(getContext(), "¡Borrado!", Toast.LENGTH_SHORT).show();
                        // remove(Object) drops the first equal entry and break ends the scan, so a
                        // key stored twice loses only one copy per tap.
                        newlist.remove(app.getname() + "_" + app.getId() + "_" + "1" + "_" + "serie");
                        db.putListString("FabList", newlist);break;
                    }
                }
            }
            // CLEAN stays false only when no entry matched, which keeps a key that was just
            // removed from being added straight back.
            if (!CLEAN) {
                newlist.add(app.getname() + "_" + app.getId() + "_" + "1" + "_" + "serie");
                db.putListString("FabList", newlist);
                Toast.makeText(getContext(), "¡Guardado!", Toast.LENGTH_SHORT).show();
            }
            log(String.valueOf(db.getListString("FabList")));}}

    /**
     * Opens the link that getdata stored in App; a null link shows a toast, and any exception from
     * startActivity, such as no app handling the intent, is caught and shown as a toast.
     */
    public void web(){
        if (app.getWeb() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(app.getWeb()));
            try {
                startActivity(intent);

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error al abrir.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "No existe página web dispodible.", Toast.LENGTH_SHORT).show();
        }}

    public void getdata(){
    // Checked again at run time, since the runnable fires a second after it was posted.
    if (app.getId() != 0) {
        ObjectRequest
                = new JsonObjectRequest(
                Request.Method.GET,
                g_link + app.getId() + "?api_key=" + g_api + "&language=es",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing key or a wrong type throws JSONException, so the fields set
                        // before that point keep their new text and the rest keep their old text.
                        try {
                            // getBoolean throws when "in_production" is absent, so in that case no
                            // field is filled at all.
                            if (response.getBoolean("in_production")) {
                                status.setText("En Producción.");
                            } else {
                                status.setText("Finalizado.");
                            }
                            name.setText(String.valueOf(response.get("original_name")));
                            date.setText(String.valueOf(response.get("first_air_date")));
                            // get() returns JSONObject.NULL for a JSON null, which the
                            // concatenation shows as the text "null".
                            date2.setText("Último capítulo: " + response.get("last_air_date"));
                            temp.setText("Temporadas: " + response.get("number_of_seasons"));
                            capt.setText("Capítulos: " + response.get("number_of_episodes"));
                            info.setText(String.valueOf(response.get("overview")));
                            rated.setText(String.valueOf(response.get("vote_average")));
                            // String.valueOf stores the homepage text as received, and web() opens
                            // it later.
                            app.setWeb(String.valueOf(response.get("homepage")));
                            // s_generos is set again only after the loop finishes, so a
                            // JSONException inside the loop leaves it null.
                            s_generos = null;
                            String gn = "Generos: ";
                            // Each genre id is matched against a fixed table, and ids that are not
                            // listed add nothing. For example, ids 18 and 80 give "Generos: Drama
                            // Crimen ", shown as "Generos: Drama Crimen .".
                            for (int i = 0; i < response.getJSONArray("genres").length(); i++) {
                                // This int is local to the loop and shadows the TextView field;
                                // once the loop ends, gener refers to the TextView again.
                                int gener = response.getJSONArray("genres").getJSONObject(i).getInt("id");
                                if (gener == 35) {
                                    gn += "Comedia ";
                                }
                                if (gener == 10765) {
                                    gn += "Fantasía ";
                                }
                                if (gener == 18) {
                                    gn += "Drama ";
                                }
                                if (gener == 10759) {
                                    gn += "Acción y Aventura ";
                                }
                                if (gener == 12) {
                                    gn += "Aventura ";
                                }
                                if (gener == 28) {
                                    gn += "Acción ";
                                }
                                if (gener == 9648) {
                                    gn += "Misterio ";
                                }
                                if (gener == 878) {
                                    gn += "Ciencia Ficción ";
                                }
                                if (gener == 10749) {
                                    gn += "Romance ";
                                }
                                if (gener == 80) {
                                    gn += "Crimen ";
                                }
                                if (gener == 16) {
                                    gn += "Animación ";
                                }
                                if (gener == 10751) {
                                    gn += "Familia ";
                                }
                                if (gener == 27) {
                                    gn += "Terror ";
                                }
                                if (gener == 53) {
                                    gn += "Suspenso ";
                                }
                                if (gener == 10752) {
                                    gn += "Bélico ";
                                }
                            }
                            s_generos = gn;
                            gener.setText(s_generos + ".");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            log("ERROR RESPONSE 1; " + e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures only reach log, so the views keep whatever
                        // they showed before.
                        log("ERROR RESPONSE 2; " + error);
                    }
                });
        // Without an activity the request is built but never sent.
        if (getActivity() != null) {
            // 8000 ms timeout and 0 retries: the request gets a single attempt, so the backoff
            // multiplier is never applied.
            ObjectRequest.setRetryPolicy(new DefaultRetryPolicy
                    (
                            8000,
                            0,
                            1f));
            // With caching off, every call goes to the network instead of Volley's cache.
            ObjectRequest.setShouldCache(false);
            // Applies only from API 17 up to API 19 inclusive.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                HurlStack hurl;
                try {
                    // If TLSSocketFactory's constructor throws either exception, the catches fall
                    // back to a plain HurlStack, so hurl is always set before the queue is
                    // created.
                    hurl = new HurlStack(null, new TLSSocketFactory());
                    log("API <= 19");
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    hurl = new HurlStack();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    hurl = new HurlStack();
                }
                try {
                    // The queue is created on the first call and kept for the later ones.
                    if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurl);
                    requestQueue.add(ObjectRequest);
                } catch (Throwable throwable) {
                    // Anything thrown while creating the queue or adding the request is swallowed,
                    // and nothing is sent.
                    throwable.printStackTrace();
                }
            } else {
                try {
                    // Other API levels send through App's shared queue, with this fragment passed
                    // along with the request.
                    app.addToRequestQueue(ObjectRequest, this);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }}

    /**
     * Takes a message and does nothing with it, so every log call in the class produces no output.
     */
    public void log(String to_print) {}

}
