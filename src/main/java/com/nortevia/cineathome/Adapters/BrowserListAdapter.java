/*
 * Binds a list of MEGA nodes to rows that show a poster thumbnail, a title, a size and a watch
 * badge, and fetches poster paths from the TMDB web API for rows that have none cached yet.
 * getView picks a path by the node's name: folders tagged "id_" look up a TV show by that id,
 * names ending in a listed video extension look up a movie by id or search movies by a cleaned
 * title, and other folders get fixed category artwork. A poster path that is found is saved in
 * TinyDB under the node name plus "img", and a debounced notifyDataSetChanged lets the next bind
 * load it with Glide from that cache. Between refreshes at most nine lookups go out, counted in
 * MaxRequest and reset by the delayed fixI runnable. Fields such as holder, n_name, search, g_id
 * and ObjectRequest are overwritten on every bind and keep only the latest row's values.
 */
package com.nortevia.cineathome.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;
import com.nortevia.cineathome.TLSSocketFactory;
import com.nortevia.cineathome.utils.TinyDB;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each bind reads TinyDB synchronously and starts network work asynchronously, so a row first
 * shows a placeholder or cached poster and is only updated by a later refresh of the whole list.
 */
public class BrowserListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Backing list; setNodes may replace it, and a null list reports zero rows.
     */
    private ArrayList<MegaNode> nodes;
    private MegaApiJava megaApi;
    /**
     * Created on the first lookup made on API 17 to 19 and then reused; on other versions lookups
     * go to the app's queue instead.
     */
    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built lookup, which is the one cancelRequest can cancel.
     */
    private JsonObjectRequest ObjectRequest;
    /**
     * Per-node store with two kinds of entries: the poster path under the node name plus "img",
     * and the watch state under the bare node name.
     */
    private TinyDB db;
    /**
     * Prefix joined to a cached poster path to form the URL that Glide loads.
     */
    private String g_rimage = "https://image.tmdb.org/t/p/w500";
    /**
     * Detail endpoints; the TV one takes a folder's id and the movie one a file's id, each
     * appended before the query string.
     */
    private String g_link = "https://api.themoviedb.org/3/tv/";
    private String g_link2 = "https://api.themoviedb.org/3/movie/";
    /**
     * Movie-search URL, rebuilt for each video row without an id.
     */
    private String g_link3;
    private String g_id;
    /**
     * Sent as the api_key query parameter on every lookup.
     */
    private String g_api = "YOUR_TMDB_API_KEY";
    private App app;
    /**
     * Matched exactly against the text after the last dot, so only these two casings count; "Mp4"
     * is not treated as video.
     */
    private String[] form = {"mp4","MP4","avi","AVI","mkv","MKV","flv","FLV","M4V","m4v"};
    /**
     * Title being trimmed for the row currently being bound.
     */
    private String n_name;
    private Handler mHandler;
    /**
     * Lookups sent since the last refresh; getView refuses a new one once this reaches 9, and fixI
     * sets it back to 0.
     */
    private int MaxRequest = 0;
    /**
     * Query text for the movie search.
     */
    private String search;
    /**
     * Holder of the row bound last, which is the thumbnail cancelRequest clears.
     */
    private ViewHolder holder;
    private RequestManager glide;
    String TAG = "vooolley";
    /**
     * Row views looked up once and kept as the row's tag, so a recycled row skips findViewById.
     */
    public class ViewHolder {
        RelativeLayout layout;
        ImageView thumbnail;
        TextView fileName;
        TextView fileSize;
        /**
         * Badge chosen from the watch state stored in db.
         */
        ImageView visto;
    }

    /**
     * Runs on mHandler after the debounce delay and makes the list rebind, which loads newly
     * cached posters and retries rows that had no lookup slot.
     */
    private Runnable fixI = new Runnable() {
        @Override
        public void run() {
             log("notifyDataSetChanged!!!");
            bb = "null";
            // Clearing the count before the rebind gives that pass nine fresh lookup slots.
            MaxRequest = 0;
            notifyDataSetChanged();
        }
    };

    // Debounced refresh once new posters have been stored
    private void runLoginfix(){
        // Removing the pending run first means a burst of calls yields one refresh, 1000 ms after
        // the last call; for example, nine responses arriving 200 ms apart cause a single rebind.
        mHandler.removeCallbacks(fixI);
        mHandler.postDelayed(fixI,1000);

    }


    /**
     * Takes the list and MEGA API object from the caller; the API object is kept but not read by
     * the code here.
     */
    @SuppressLint("CommitPrefEdits")
    public BrowserListAdapter(Context context, ArrayList<MegaNode> nodes, MegaApiAndroid megaApi) {
        this.context = context;
        this.nodes = nodes;
        this.megaApi = megaApi;
        // The Handler is bound to the looper of the thread that constructs the adapter, so fixI
        // runs on that thread.
        mHandler = new Handler();
        // The application object must be an App, since the title setting and the shared request
        // queue come from it.
        app = (App) (context.getApplicationContext());
        db = new TinyDB(context);
        // Glide is tied to the application context, so its loads are not bound to an activity's
        // lifecycle.
        glide = Glide.with(context.getApplicationContext());
    }

    /**
     * Swaps in a new list and redraws; MaxRequest is left as it is, so any lookup slots already
     * used still count.
     */
    public void setNodes(ArrayList<MegaNode> nodes) {
        this.nodes = nodes;
        bb = "null";
        notifyDataSetChanged();
    }

    /**
     * Acts on the last bound row and the last built lookup only; earlier rows' Glide loads and
     * earlier lookups are left running.
     */
    public void cancelRequest() {
        if(holder != null && holder.thumbnail != null){
            glide.clear(holder.thumbnail);
            Log.d("loooooog", "cancelRequest: TRUE");
        }
        if(ObjectRequest != null)
        App.getInstance().cancelPendingRequests(ObjectRequest);
    }

    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the node with no bounds check; ListView asks only for positions below getCount.
        return nodes.get(i);
    }

    public void log(String mens){
        Log.d("LOOOOOOOOOOG", mens);
    }

    String bb = "null";

    @Override
    public long getItemId(int i) {
        return i;
    }

    int count = 0;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched on every bind, including binds that reuse a recycled view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // The row is inflated without being attached, since the ListView adds the returned
            // view itself.
            convertView = inflater.inflate(R.layout.item_browser_list, parent, false);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.visto = convertView.findViewById(R.id.visto);
            holder.fileName = (TextView) convertView.findViewById(R.id.filename);
            holder.fileSize = (TextView) convertView.findViewById(R.id.filesize);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The lookups' error listeners reset this row's thumbnail, not the one bound last.
        final ViewHolder finalHolder = holder;

         final MegaNode node = (MegaNode) getItem(position);
         final String name = node.getName();

        // Splitting on a literal dot drops trailing empty parts, so "Peliculas." gives
        // ["Peliculas"] and a name with no dot gives one piece; exten is then the whole name,
        // which matches no video extension.
        String arr[] = name.split("\\.");
        String exten = arr[arr.length-1];

        // Folders clear the size text here, and the size is set again at the end only for files.
        if (node.isFolder()) {
             n_name = name;
            holder.fileSize.setText("");
             String img = "";


            // "Breaking Bad id_1396" splits into "Breaking Bad " and "1396", so g_id becomes
            // "1396" and the shown title becomes "Breaking Bad " with its trailing space.
            if (name.contains("id_")) {
                String arrID[] = name.split("id_");
                String search = "id_" + arrID[1];
                g_id = arrID[1];
                n_name = n_name.replace(search,"");
                // When titles are switched off the text view is hidden; the title itself is still
                // computed.
                if(app.isTitle()){
                    holder.fileName.setText(n_name);
                }else{
                    holder.fileName.setVisibility(View.GONE);
                }
                // Same key the lookup writes to, so once a poster path is stored the next bind
                // loads it directly without a request.
                img = db.getString(node.getName()+"img","");
                if(!img.equals("")){
                    try {
                        // The error drawable covers a failed image load, the 10000 ms timeout
                        // bounds it, and override decodes the bitmap at 128 by 189 pixels.
                        glide.load(g_rimage + img)
                                .apply(new RequestOptions().error(R.drawable.poster)
                                        .timeout(10000)
                                        .override(128, 189))
                                .into(holder.thumbnail);
                        bb = g_rimage + img;
                    }catch (Throwable e){
                        e.printStackTrace();
                        log("ERROR: "+e.toString());
                    }
                }else{
                    // A tenth lookup before the next refresh is not sent; the row shows the
                    // placeholder and schedules that refresh instead.
                    if (MaxRequest < 9) {
                        log("REALIZANDO NUEVA LLAMADA: ");
                        MaxRequest++;
                        // Asks for the TV show's details in Spanish; the listener keeps this row's
                        // node, so the poster path is stored under the right name even if the row
                        // is recycled meanwhile.
                        ObjectRequest = new JsonObjectRequest(Request.Method.GET, g_link + g_id + "?api_key=" + g_api + "&language=es", null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                JSONObject jsonObject = response;

                                try {
                                    Log.d("IMAGEN", jsonObject.getString("poster_path"));
                                    // getString above throws JSONException when the key is
                                    // absent, which lands in the catch. isNull also skips a
                                    // JSON null.
                                    if (!jsonObject.isNull("poster_path")) {
                                        // String.valueOf stores the value's text form, such as a
                                        // path string.
                                        db.putString(node.getName() + "img", String.valueOf((jsonObject.get("poster_path"))));
                                        // The debounced refresh runs only when a poster path
                                        // was stored.
                                        runLoginfix();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                     log("ERROR??: " + e );
                                }
                            }


                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                 log("ERRORR??: " + error );
                                // A failed lookup only resets the thumbnail; nothing is stored, so
                                // the next bind of this node tries again.
                                finalHolder.thumbnail.setImageResource(R.drawable.poster);

                            }
                        });
                        // An 8000 ms timeout with zero retries, so a single slow or failed attempt
                        // goes straight to the error listener.
                        ObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Volley's own response cache is skipped; the result is kept in TinyDB
                        // instead.
                        ObjectRequest.setShouldCache(false);
                        // Only API 17 through 19 use a separately built HTTP stack.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            HttpStack stack = null;
                            try {
                                // Builds the stack on TLSSocketFactory, and falls back to a plain
                                // HurlStack when either security exception is thrown.
                                stack = new HurlStack(null, new TLSSocketFactory());
                                log("API <= 19");
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                                stack = new HurlStack();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                                stack = new HurlStack();
                            }
                            try {
                                // One queue for the adapter's lookups, made on the first one.
                                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, stack);
                                requestQueue.add(ObjectRequest);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        } else {
                            // The app's one queue, tagged with the lookup itself for cancelRequest.
                            try {
                                app.addToRequestQueue(ObjectRequest, ObjectRequest);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Lookup cap reached for this pass.
                        holder.thumbnail.setImageResource(R.drawable.poster);
                        runLoginfix();
                    }
                }
            }else {
                // Category folders get fixed artwork. Some names must match exactly, including a
                // trailing dot; "Animes-Animacion" and "1. Cartoon" only need to appear somewhere
                // in the name. They always show their name, and a poster load still pending in a
                // recycled row is cancelled.
                bb = "null";
                holder.fileName.setVisibility(View.VISIBLE);
                glide.clear(holder.thumbnail);
                if (node.getName().equals("Peliculas.")) {
                    holder.thumbnail.setImageResource(R.drawable.poster1_p);
                    holder.fileName.setText("Peliculas");
                } else if (node.getName().equals("Series.")) {
                    holder.thumbnail.setImageResource(R.drawable.poster3_s);
                    holder.fileName.setText("Series");
                } else if (node.getName().equals("Animes")) {
                    holder.thumbnail.setImageResource(R.drawable.poster2_a);
                    holder.fileName.setText("Animes");
                } else if (node.getName().contains("Animes-Animacion")) {
                    holder.thumbnail.setImageResource(R.drawable.poster5_a_an);
                    holder.fileName.setText("Animes-Animacion");
                } else if (node.getName().contains("1. Cartoon")) {
                    holder.thumbnail.setImageResource(R.drawable.poster4_an);
                    holder.fileName.setText("Cartoons");
                } else if (node.getName().equals("Telenovelas.")) {
                    holder.thumbnail.setImageResource(R.drawable.poster1_t);
                    holder.fileName.setText("Telenovelas");
                } else {
                    holder.thumbnail.setImageResource(R.drawable.poster);
                    holder.fileName.setText(node.getName());
                    if(holder.fileName.getVisibility() == View.GONE){
                        holder.fileName.setVisibility(View.VISIBLE);
                    }
                }
            }
                // Runs for every folder: a folder whose name ends in a video extension gets the
                // placeholder, and a folder with no cached poster path gets the category artwork,
                // or the generic poster for an id folder.
                if(Arrays.asList(form).contains(exten)){
                    holder.thumbnail.setImageResource(R.drawable.poster);
                }else if(img.equals("")) {
                    if (node.getName().equals("Peliculas.")) {
                        holder.thumbnail.setImageResource(R.drawable.poster1_p);
                    } else if (node.getName().equals("Series.")) {
                        holder.thumbnail.setImageResource(R.drawable.poster3_s);
                    } else if (node.getName().contains("Animes-Animacion")) {
                        holder.thumbnail.setImageResource(R.drawable.poster5_a_an);
                    } else if (node.getName().equals("Animes")) {
                        holder.thumbnail.setImageResource(R.drawable.poster2_a);
                    } else if (node.getName().contains("1. Cartoon")) {
                        holder.thumbnail.setImageResource(R.drawable.poster4_an);
                    } else if (node.getName().equals("Telenovelas.")) {
                        holder.thumbnail.setImageResource(R.drawable.poster1_t);
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.poster);
                    }
                }

        }

        // The placeholder is set first, and a pending Glide load cancelled, so a recycled row never
        // shows the previous row's poster while a lookup or a Glide load is pending.
        if(Arrays.asList(form).contains(exten)){
            glide.clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.poster);
            // Everything before the first dot, so "Toy Story 1995.mkv" gives "Toy Story 1995" as
            // both the title and the search text.
            n_name = arr[0];
            search = arr[0];
            if (n_name.contains("id_")) {
                // The id is read from the full name: "Toy Storyid_862.mkv" gives "862.mkv" after
                // "id_", then "862" before the next dot, and the title becomes "Toy Story".
                String arrID[] = name.split("id_");

                String arrID2[] = arrID[1].split("\\.");

                String search = arrID2[0];
                n_name = n_name.replace("id_" + search, "");

                // An id file with a cached poster loads it; without one, it asks the movie
                // endpoint by id.
                String img = db.getString(node.getName()+"img","");
                if(!img.equals("")){
                    // Names tagged 720p or 1080p clear bb before the load, as a refresh does.
                    if(node.getName().contains("720p")||node.getName().contains("1080p")){
                        bb = "null";
                    }
                    log("CARGANDO DESDE ARCHIVO: "+g_rimage+img);
                    try {
                        glide.load(g_rimage + img)
                                .apply(new RequestOptions().error(R.drawable.poster)
                                        .timeout(10000)
                                        .override(128, 189))
                                .into(holder.thumbnail);
                        bb = g_rimage + img;
                    }catch (Throwable e){
                        log("ERROR: "+e.toString());
                        e.printStackTrace();
                    }
                }else{
                    if (MaxRequest < 9) {
                        MaxRequest++;
                        log("REALIZANDO LLAMADA");
                        // The local id shadows the search field, so the movie lookup uses the id
                        // and not the title text.
                        ObjectRequest = new JsonObjectRequest(Request.Method.GET, g_link2 + search + "?api_key=" + g_api + "&language=es", null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                JSONObject jsonObject = response;
                                try {
                                    if (!jsonObject.isNull("poster_path")) {
                                        db.putString(node.getName()+"img",String.valueOf((jsonObject.get("poster_path"))));
                                        // A stored path triggers the debounced refresh, as it does
                                        // for folders.
                                        runLoginfix();
                                    }
                                } catch (JSONException e) {
                                    log("ERROR??: " + e );
                                    e.printStackTrace();
                                }
                            }


                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                log("ERRORR??: " + error );
                                finalHolder.thumbnail.setImageResource(R.drawable.poster);
                            }
                        });
                        // Same single-attempt timeout and no Volley caching as the folder lookup.
                        ObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        ObjectRequest.setShouldCache(false);
                        // Same API 17 to 19 stack choice as the folder lookup.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            HttpStack stack = null;
                            try {
                                stack = new HurlStack(null, new TLSSocketFactory());
                                log("API <= 19");
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                                stack = new HurlStack();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                                stack = new HurlStack();
                            }
                            try {
                                // One queue for the adapter's lookups, made on the first one.
                                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, stack);
                                requestQueue.add(ObjectRequest);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        } else {
                            // The app's one queue, tagged with the lookup itself for cancelRequest.
                            try {
                                app.addToRequestQueue(ObjectRequest, ObjectRequest);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Over the cap the row waits on the placeholder until the scheduled
                        // refresh.
                        holder.thumbnail.setImageResource(R.drawable.poster);
                        runLoginfix();
                    }

                }
            }else {
                // Strip genre and year tags from the search query
                if(n_name.contains("animacion")){
                    // Matching is case-sensitive and works on substrings, so only lowercase tags
                    // are removed, wherever they appear in the text.
                    search = search.replace("animacion", "");
                }
                if(n_name.contains("infantil")){
                    search = search.replace("infantil", "");
                }
                if(n_name.contains("fantasia")){
                    search = search.replace("fantasia", "");
                }
                if(n_name.contains("aventura")){
                    search = search.replace("aventura", "");
                }
                if(n_name.contains("accion")){
                    search = search.replace("accion", "");
                }
                if(n_name.contains("crimen")){
                    search = search.replace("crimen", "");
                }
                if(n_name.contains("comedia")){
                    search = search.replace("comedia", "");
                }
                if(n_name.contains("drama")){
                    search = search.replace("drama", "");
                }
                if(n_name.contains("terror")){
                    search = search.replace("terror", "");
                }
                if(n_name.contains("romance")){
                    search = search.replace("romance", "");
                }
                if(n_name.contains("suspenso")){
                    search = search.replace("suspenso", "");
                }
                if(n_name.contains("ficcion")){
                    search = search.replace("ficcion", "");
                }
                if(n_name.contains("guerra")){
                    search = search.replace("guerra", "");
                }
                if(n_name.contains("belico")){
                    search = search.replace("belico", "");
                }
                if(n_name.contains("historia")){
                    search = search.replace("historia", "");
                }
                if(n_name.contains("biografia")){
                    search = search.replace("biografia", "");
                }
                if(n_name.contains("documental")){
                    search = search.replace("documental", "");
                }
                // Every year from 1990 to 2023 is removed the same way; years outside that range
                // stay in the query.
                if(n_name.contains("1990")){
                    search = search.replace("1990", "");
                }
                if(n_name.contains("1991")){
                    search = search.replace("1991", "");
                }
                if(n_name.contains("1992")){
                    search = search.replace("1992", "");
                }
                if(n_name.contains("1993")){
                    search = search.replace("1993", "");
                }
                if(n_name.contains("1994")){
                    search = search.replace("1994", "");
                }
                if(n_name.contains("1995")){
                    search = search.replace("1995", "");
                }
                if(n_name.contains("1996")){
                    search = search.replace("1996", "");
                }
                if(n_name.contains("1997")){
                    search = search.replace("1997", "");
                }
                if(n_name.contains("1998")){
                    search = search.replace("1998", "");
                }
                if(n_name.contains("1999")){
                    search = search.replace("1999", "");
                }
                if(n_name.contains("2000")){
                    search = search.replace("2000", "");
                }
                if(n_name.contains("2001")){
                    search = search.replace("2001", "");
                }
                if(n_name.contains("2002")){
                    search = search.replace("2002", "");
                }
                if(n_name.contains("2003")){
                    search = search.replace("2003", "");
                }
                if(n_name.contains("2004")){
                    search = search.replace("2004", "");
                }
                if(n_name.contains("2005")){
                    search = search.replace("2005", "");
                }
                if(n_name.contains("2006")){
                    search = search.replace("2006", "");
                }
                if(n_name.contains("2007")){
                    search = search.replace("2007", "");
                }
                if(n_name.contains("2008")){
                    search = search.replace("2008", "");
                }
                if(n_name.contains("2009")){
                    search = search.replace("2009", "");
                }
                if(n_name.contains("2010")){
                    search = search.replace("2010", "");
                }
                if(n_name.contains("2011")){
                    search = search.replace("2011", "");
                }
                if(n_name.contains("2012")){
                    search = search.replace("2012", "");
                }
                if(n_name.contains("2013")){
                    search = search.replace("2013", "");
                }
                if(n_name.contains("2014")){
                    search = search.replace("2014", "");
                }
                if(n_name.contains("2015")){
                    search = search.replace("2015", "");
                }
                if(n_name.contains("2016")){
                    search = search.replace("2016", "");
                }
                if(n_name.contains("2017")){
                    search = search.replace("2017", "");
                }
                if(n_name.contains("2018")){
                    search = search.replace("2018", "");
                }
                if(n_name.contains("2019")){
                    search = search.replace("2019", "");
                }
                if(n_name.contains("2020")){
                    search = search.replace("2020", "");
                }
                if(n_name.contains("2021")){
                    search = search.replace("2021", "");
                }
                if(n_name.contains("2022")){
                    search = search.replace("2022", "");
                }
                if(n_name.contains("2023")){
                    search = search.replace("2023", "");
                }
                // Each whitespace character becomes "+": "Toy Story animacion 1995" loses its tags
                // to "Toy Story  ", becomes "Toy+Story++", and then collapses to "Toy+Story+".
                search = search.replaceAll("\\s","+");
                // Only one run length is shortened per name: runs of "+++" if any exist, otherwise
                // runs of "++". The run becomes one separator, so "Toy++Story" becomes "Toy+Story"
                // and "Titanic+++" becomes "Titanic+".
                if(search.contains("++")){
                    if(search.contains("+++")){
                        search = search.replace("+++","+");
                    }else if(search.contains("++++")){
                        search = search.replace("++++","+");
                    }else{
                        search = search.replace("++","+");
                    }
                }

                // Uri.encode leaves "+" unescaped because it is in the allowed set, so it still
                // separates words in the query, while other characters such as accented letters
                // are percent-encoded.
                g_link3 = "https://api.themoviedb.org/3/search/movie?api_key="+g_api+"&language=es&query="+Uri.encode(search, "+");
                // The cache is keyed by the full file name, so two files with the same cleaned
                // title still cache their posters separately.
                String img = db.getString(node.getName()+"img","");
                if(!img.equals("")){
                    log("CARGANDO DESDE ARCHIVO: "+g_rimage+img);
                    try {
                        glide.load(g_rimage + img)
                                .apply(new RequestOptions().error(R.drawable.poster)
                                        .timeout(10000)
                                        .override(128, 189))
                                .into(holder.thumbnail);
                        bb = g_rimage + img;
                    }catch (Throwable e){
                        e.printStackTrace();
                        log("ERROR: "+e.toString());
                    }
                }else{
                    if (MaxRequest < 9) {
                        MaxRequest++;
                        log("REALIZANDO LLAMADA SEARCH");
                        // Search lookups share the same nine-request cap as the id lookups.
                        ObjectRequest = new JsonObjectRequest(Request.Method.GET, g_link3, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                JSONObject jsonObject = response;
                                try {
                                    // A missing total_results or results key throws JSONException,
                                    // which is caught below, and nothing is stored.
                                    int total = (int) jsonObject.get("total_results");
                                    if (total > 0) {
                                        // Only the first match in the results is used; its poster
                                        // path is stored when it is present and not null.
                                        JSONObject firstResult = jsonObject.getJSONArray("results").getJSONObject(0);
                                        if (!firstResult.isNull("poster_path")) {
                                            db.putString(node.getName()+"img",firstResult.getString("poster_path"));
                                            runLoginfix();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Same fallback as the id lookups: placeholder only, and the next
                                // bind retries.
                                finalHolder.thumbnail.setImageResource(R.drawable.poster);
                            }
                        });
                        ObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        ObjectRequest.setShouldCache(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            HttpStack stack = null;
                            try {
                                stack = new HurlStack(null, new TLSSocketFactory());
                                log("API <= 19");
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                                stack = new HurlStack();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                                stack = new HurlStack();
                            }
                            try {
                                // One queue for the adapter's lookups, made on the first one.
                                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, stack);
                                requestQueue.add(ObjectRequest);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        } else {
                            // The app's one queue, tagged with the lookup itself for cancelRequest.
                            try {
                                app.addToRequestQueue(ObjectRequest, ObjectRequest);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Unlike the id branches, this branch does not schedule a refresh, so the
                        // row waits for some other refresh or a new bind.
                        holder.thumbnail.setImageResource(R.drawable.poster);
                    }
                }
            }

            // Strip genre tags from the displayed title
            if(n_name.contains("animacion")){
                n_name = n_name.replace("animacion", "");
            }
            if(n_name.contains("infantil")){
                n_name = n_name.replace("infantil", "");
            }
            if(n_name.contains("fantasia")){
                n_name = n_name.replace("fantasia", "");
            }
            if(n_name.contains("aventura")){
                n_name = n_name.replace("aventura", "");
            }
            if(n_name.contains("accion")){
                n_name = n_name.replace("accion", "");
            }
            if(n_name.contains("crimen")){
                n_name = n_name.replace("crimen", "");
            }
            if(n_name.contains("comedia")){
                n_name = n_name.replace("comedia", "");
            }
            if(n_name.contains("drama")){
                n_name = n_name.replace("drama", "");
            }
            if(n_name.contains("terror")){
                n_name = n_name.replace("terror", "");
            }
            if(n_name.contains("romance")){
                n_name = n_name.replace("romance", "");
            }
            if(n_name.contains("suspenso")){
                n_name = n_name.replace("suspenso", "");
            }
            if(n_name.contains("ficcion")){
                n_name = n_name.replace("ficcion", "");
            }
            if(n_name.contains("guerra")){
                n_name = n_name.replace("guerra", "");
            }
            if(n_name.contains("belico")){
                n_name = n_name.replace("belico", "");
            }
            if(n_name.contains("historia")){
                n_name = n_name.replace("historia", "");
            }
            if(n_name.contains("biografia")){
                n_name = n_name.replace("biografia", "");
            }
            if(n_name.contains("documental")){
                n_name = n_name.replace("documental", "");
            }
            // The shown title also drops these two words, which the search text keeps, while years
            // are not removed from the shown title.
            if(n_name.contains("religioso")){
                n_name = n_name.replace("religioso", "");
            }
            if(n_name.contains("cristiana")){
                n_name = n_name.replace("cristiana", "");
            }

            // A "Toy Story animacion 1995.mkv" row is shown as "Toy Story  1995".
            if(app.isTitle()) {
                holder.fileName.setText(n_name);
            }else{
                holder.fileName.setVisibility(View.GONE);
            }

        }else{
            // A non-video file shows its full name and the placeholder, and any Glide load left
            // from a recycled row is cancelled.
            if(!node.isFolder()) {

                if(app.isTitle()) {
                    holder.fileName.setText(node.getName());
                }else{
                    holder.fileName.setVisibility(View.GONE);
                }
                glide.clear(holder.thumbnail);
                holder.thumbnail.setImageResource(R.drawable.poster);
            }

        }

        // A stored "1" or "2" selects one of two badge icons; any other value, including no entry,
        // hides the badge.
        String value = db.getString(node.getName(),"");
        if ("1".equals(value)){
          holder.visto.setImageResource(R.drawable.ic_visto);
            holder.visto.setVisibility(View.VISIBLE);
        } else if("2".equals(value)){
            holder.visto.setImageResource(R.drawable.ic_des);
            holder.visto.setVisibility(View.VISIBLE);
        }else {
            holder.visto.setVisibility(View.GONE);
        }
        // Only files get a size; folders cleared it earlier.
        if(node.isFile()){
                holder.fileSize.setText(getSizeString(node.getSize()));
        }
        return convertView;
    }

    /**
     * Picks the largest binary unit below which the size falls and divides it out in float, so 512
     * gives "512 B", 1536 gives "1.5 Kb" and 1610612736 gives "1.5 Gb".
     */
    private String getSizeString(long size) {
        float calculatedSize = size;
        String sizeString;
        // The pattern keeps at most two decimals and drops trailing zeros, so 2048 bytes prints as
        // "2 Kb".
        DecimalFormat df = new DecimalFormat("###.##");

        // Bytes are printed from the original long, with no decimals.
        if (calculatedSize < 1024) {
            sizeString = size + " B";
        }
        else if (calculatedSize < 1024*1024){
            calculatedSize = calculatedSize / 1024;
            sizeString = df.format(calculatedSize) + " Kb";
        }
        else if (calculatedSize < 1024*1024*1024){
            calculatedSize = calculatedSize / (1024*1024) ;
            sizeString = df.format(calculatedSize) + " Mb";
        }
        else if (calculatedSize < 1024L*1024*1024*1024){
            calculatedSize= calculatedSize / (1024*1024*1024) ;
            sizeString = df.format(calculatedSize) + " Gb";
        }
        else{
            // Sizes of 1024 Gb or more are shown in TB, with no larger unit.
            calculatedSize = calculatedSize / (1024L*1024*1024*1024) ;
            sizeString = df.format(calculatedSize) + " TB";
        }
        return sizeString;
    }
}
