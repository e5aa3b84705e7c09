/*
 * Shows the details of one movie. When App is not in search mode, the views are first filled from
 * the host activity's Intent extras. One second later getdata fetches the same id from the movie
 * endpoint and overwrites them. The fetched homepage, or null when it is empty, goes into App,
 * where web() reads it when the link is tapped. onDetach cancels the pending fetch and drops the
 * TinyDB that mfab works with.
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
 * Only the web link is registered as a click source in this class.
 */
public class Resume2 extends Fragment implements View.OnClickListener {

    /**
     * Holds the request built by the latest getdata call; each call replaces it.
     */
    private JsonObjectRequest ObjectRequest;
    TextView name,rated,date,gener,info,web;
    String s_generos,g_link2;
    String g_id,webL;
    String g_api = "YOUR_TMDB_API_KEY";
    String g_rimage = "https://image.tmdb.org/t/p/w500";
    String g_link = "https://api.themoviedb.org/3/tv/";
    SharedPreferences settings;SharedPreferences.Editor editor;
    FloatingActionButton fab;
    private RequestQueue requestQueue;
    TinyDB db;
    App app;
    Handler mHandler;

    /**
     * Kept in a field so onDetach can remove exactly this callback.
     */
    private Runnable GetData = new Runnable(){public void run() {getdata();}};

    /**
     * Sets the movie base path that getdata appends the id to.
     */
    public Resume2(){g_link2 = "https://api.themoviedb.org/3/movie/";}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        db = new TinyDB(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        db=null;
        // removeCallbacks(GetData) cancels only a pending fetch and leaves other posts on the
        // handler alone; a null db makes mfab do nothing.
        if(mHandler!=null)mHandler.removeCallbacks(GetData);
    }
    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.resume2, container, false);
        // GET ACTIVITY
        if(app==null&& getActivity()!=null)app= (App) getActivity().getApplication();
        // INITIALIZE VIEWS
        mHandler=new Handler();
        name = (TextView)view.findViewById(R.id.nameT);rated = (TextView)view.findViewById(R.id.ratedT);
        date = (TextView)view.findViewById(R.id.dateT);info = (TextView)view.findViewById(R.id.info);
        // Views are looked up again on every view creation, so the fields always point at the
        // current layout.
        gener = (TextView)view.findViewById(R.id.generosT);web = (TextView)view.findViewById(R.id.webL);
        // SET OnClickListeners
        web.setOnClickListener(this);
        // CHECK FROM SEARCH
        if(!app.isGoSearch()){
            // Reads the Intent that started the host activity; each extra is applied only if
            // present, so a missing one leaves the layout's text, and "nameO" sets the activity
            // title.
            Intent intent = getActivity().getIntent();
            if(intent.getStringExtra("nameO")!=null)getActivity().setTitle(intent.getStringExtra("nameO"));
            if(intent.getStringExtra("name")!=null)name.setText(intent.getStringExtra("name"));
            if(intent.getStringExtra("rated")!=null)rated.setText(intent.getStringExtra("rated"));
            if(intent.getStringExtra("date")!=null)date.setText(intent.getStringExtra("date"));
            if(intent.getStringExtra("info")!=null)info.setText(intent.getStringExtra("info")+"\n\n\n\n\n\n");
            intent.getStringExtra("streaming");
            // When the extra is absent, or in search mode, webL keeps its earlier value, which is
            // null on a fresh instance.
            if(intent.getStringExtra("web")!=null) {webL=intent.getStringExtra("web"); }
            if(intent.getStringExtra("generos")!=null) {gener.setText("Generos: "+intent.getStringExtra("generos")); }
        }
        // web() opens app.getWeb(), so a new screen replaces the link of the movie before.
        if(savedInstanceState==null)app.setWeb(webL);
        // GET DATA
        if (app.getId() != 0)mHandler.postDelayed(GetData, 1000);
        // With a zero id no request is made, and the views keep the Intent or layout text.
        return view;
    }

    @Override public void onClick(View v) {
        // Only the web link is handled; other ids are ignored.
        switch (v.getId()){
            case R.id.webL:web();break;}
    }

    /**
     * Toggles key name_id_1_serie in "FabList"; for example, name "Lost" and id 42 give
     * "Lost_42_1_serie", which is removed if stored and appended if not, and the list is saved
     * either way.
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
                    if (newlist.get(i) != null && newlist.get(i).equals(app.getname() + "_" + app.getId() + "_" + "1" + "_" + "serie")) {
                        CLEAN = true;
                        Toast.makeText(getContext(), "¡Borrado!", Toast.LENGTH_SHORT).show();
                        // remove(Object) drops the first equal entry and break ends the scan, so a
                        // key stored twice loses one copy per tap.
                        newlist.remove(app.getname() + "_" + app.getId() + "_" + "1" + "_" + "serie");
                        db.putListString("FabList", newlist);break;
                    }
                }
            }
            // CLEAN stays false only when nothing matched, so a key that was just removed is not
            // added straight back.
            if (!CLEAN) {
                newlist.add(app.getname() + "_" + app.getId() + "_" + "1" + "_" + "serie");
                db.putListString("FabList", newlist);
                Toast.makeText(getContext(), "¡Guardado!", Toast.LENGTH_SHORT).show();
            }
            log(String.valueOf(db.getListString("FabList")));}}

    /**
     * A null link shows a toast; an exception from startActivity, such as no app handling the
     * intent, is caught and shown as a toast.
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
    // Checked again because the runnable fires a second after it was posted.
    if (app.getId() != 0) {
        ObjectRequest
                = new JsonObjectRequest(
                Request.Method.GET,
                g_link2 + app.getId() + "?api_key=" + g_api + "&language=es",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing key throws JSONException partway through, so fields set before
                        // it keep their fetched text and the rest keep the Intent text.
                        try {
                            name.setText(String.valueOf(response.get("original_title")));
                            date.setText(String.valueOf(response.get("release_date")));
                            // The empty-string prefix turns the value into text; a JSON null shows
                            // as "null".
                            info.setText(""+response.get("overview")+"\n\n\n\n\n");
                            rated.setText(String.valueOf(response.get("vote_average")));
                            // Saved in App so web() opens the page of this movie. A null or empty
                            // homepage is saved as null, so web() says there is no page.
                            Object homepage = response.get("homepage");
                            app.setWeb(JSONObject.NULL.equals(homepage) || "".equals(homepage) ? null : String.valueOf(homepage));
                            log("runnnn!!");
                            String gn="Generos: ";
                            // Unlisted genre ids add nothing; for example, ids 28 and 878 give
                            // "Generos: Acción Ciencia Ficción ", shown with a trailing " .".
                            for(int i=0;i<response.getJSONArray("genres").length();i++){
                                // This int shadows the TextView field only inside the loop, so
                                // gener at the setText call is the TextView.
                                int gener = response.getJSONArray("genres").getJSONObject(i).getInt("id");
                                if(gener==35){gn+="Comedia ";}
                                if(gener==10765){gn+="Fantasía ";}
                                if(gener==18){gn+="Drama ";}
                                if(gener==10759){gn+="Acción y Aventura ";}
                                if(gener==12){gn+="Aventura ";}
                                if(gener==28){gn+="Acción ";}
                                if(gener==9648){gn+="Misterio ";}
                                if(gener==878){gn+="Ciencia Ficción ";}
                                if(gener==10749){gn+="Romance ";}
                                if(gener==80){gn+="Crimen ";}
                                if(gener==16){gn+="Animación ";}
                                if(gener==10751){gn+="Familia ";}
                                if(gener==27){gn+="Terror ";}
                                if(gener==53){gn+="Suspenso ";}
                                if(gener==10752){gn+="Bélico ";}
                            }
                            gener.setText(gn + ".");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            log("error: " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures only reach log, so the Intent-provided text stays on screen.
                        log("error response: " + error.toString());
                    }
                });
        // A detached fragment sends nothing (the queue of API 17-19 needs the activity as Context).
        if (getActivity() != null) {
            // 8000 ms timeout with 0 retries: one attempt, so the backoff multiplier never
            // applies.
            ObjectRequest.setRetryPolicy(new DefaultRetryPolicy
                    (
                            8000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Every call goes to the network instead of Volley's cache.
            ObjectRequest.setShouldCache(false);
            // Applies only from API 17 up to API 19 inclusive.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                HurlStack hurl;
                try {
                    // If TLSSocketFactory's constructor throws either exception, a plain HurlStack
                    // is used instead, so hurl is always set.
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
                    // On these versions each call builds a new queue with the chosen stack and
                    // then adds the request.
                    requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurl);
                    requestQueue.add(ObjectRequest);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                try {
                    // The app's one queue, not a new queue (and its threads) on every call.
                    app.addToRequestQueue(ObjectRequest, this);
                } catch (Throwable throwable) {
                    // Anything thrown while queuing is swallowed, and no request is sent.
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
