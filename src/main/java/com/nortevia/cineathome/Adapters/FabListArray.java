/*
 * Binds saved title entries to rows and fills each thumbnail with a poster found by id through a
 * remote movie and TV API, caching the returned poster path in TinyDB under the title plus "img".
 * getView splits an entry on underscores into title, id and type, loads a cached poster with Glide
 * when one exists, and otherwise sends a Volley JSON request whose listener loads and caches the
 * poster. Requests go to an adapter-owned queue on API 19 and below and to the App's queue
 * otherwise, both tagged with this adapter so cancelRequest can drop them. The fields g_link,
 * g_id, ObjectRequest and fix are shared by all rows, and fix changes which rows are looked up
 * once row 0 gets an answer.
 */
package com.nortevia.cineathome.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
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
import com.bumptech.glide.request.RequestOptions;
import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;
import com.nortevia.cineathome.TLSSocketFactory;
import com.nortevia.cineathome.utils.TinyDB;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import nz.mega.sdk.MegaApiAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class FabListArray extends BaseAdapter {
    Context context;
    ArrayList<String> nodes;
    MegaApiAndroid megaApi;
    String search;
    String g_id;
    String n_name;
    TinyDB db;
    String [] form = new String[]{"mp4", "MP4", "avi", "AVI", "mkv", "MKV","flv","FLV", "M4V", "m4v"};
    private JsonObjectRequest ObjectRequest;
    private RequestQueue requestQueue;
    String g_link3;
    /**
     * URL parts: each request joins a base path with the row's id, key and language, and g_rimage
     * is put in front of a stored poster path to form the image URL.
     */
    String g_api ="YOUR_TMDB_API_KEY";
    String g_rimage ="https://image.tmdb.org/t/p/w500";
    String g_link = "https://api.themoviedb.org/3/tv/";
    String g_link2 = "https://api.themoviedb.org/3/movie/";
    /**
     * Set once the lookup for row 0 succeeds; after that, row 0 without a cached poster shows the
     * placeholder and is not looked up again.
     */
    boolean fix = false;
    App app;

    @SuppressLint("CommitPrefEdits")
    public FabListArray(Context _context, ArrayList<String> _nodes) {
        context = _context;
        nodes = new ArrayList<>();
        nodes = _nodes;

        // The application object must be an App, or this cast throws ClassCastException.
        app = (App)context.getApplicationContext();
        db = new TinyDB(_context);
    }

    public void setNodes(ArrayList<String> documents){
        nodes = documents;
        notifyDataSetChanged();
    }

    /**
     * Cancels this adapter's lookups in both places they can be queued, since the queue used
     * depends on the API level.
     */
    public void cancelRequest() {
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }
        // The same adapter instance is the tag passed to app.addToRequestQueue, so this call
        // reaches lookups queued on API 20 and above.
        app.cancelPendingRequests(this);
    }
    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FabListArray.ViewHolder holder = null;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = vi.inflate(R.layout.item_browser_list, parent, false);
            holder = new FabListArray.ViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.item_layout);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            holder.visto = (ImageView) v.findViewById(R.id.visto);
            holder.fileName = (TextView) v.findViewById(R.id.filename);
            holder.fileSize = (TextView) v.findViewById(R.id.filesize);

            v.setTag(holder);
        }
        else {
            holder = (FabListArray.ViewHolder)v.getTag();
        }
        String nameT = getItem(position).toString();
        // Entries are underscore-separated: "Up_14160_x_serie" gives title "Up", id "14160" and
        // the TV path. An entry with no underscore makes array[1] throw.
        final String[] array = nameT.split("_");

        holder.fileName.setText(array[0]);
        // g_id is a shared field, read by the request built later in this same call.
        g_id = array[1];
        try {
            // An entry with fewer than four parts throws here, and g_link keeps the value set for
            // the previous row, starting from the TV path.
            if (array[3].equals("serie")) {
                g_link = "https://api.themoviedb.org/3/tv/";
            } else {
                g_link = "https://api.themoviedb.org/3/movie/";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Poster path cached from an earlier lookup
        String rest_link = db.getString(array[0]+"img", "");
        // A cached path skips the network entirely, and Glide shows the poster drawable if the
        // image fails to load.
        if (!rest_link.equals("")) {
            try {
                // Glide failures are only printed, and the row keeps its current image.
                Glide.with(context.getApplicationContext())
                        .load(g_rimage + rest_link)
                        .apply(new RequestOptions()
                                .error(R.drawable.poster))
                        .into(holder.thumbnail);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else if (!fix || position == 0) {
            if (!fix) {
                // Final copy so the listener can reach this row's views after getView returns.
                final ViewHolder finalHolder2 = holder;
                // The id is appended to the chosen base path, with the key and language=es as
                // query parameters.
                ObjectRequest = new JsonObjectRequest(Request.Method.GET,
                        g_link + g_id + "?" + "api_key=" + g_api + "&" + "language=es",
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response){
                                // Only a response for row 0 sets fix, and only on success, because
                                // the error listener leaves it false.
                                if (position == 0) {
                                    fix = true;
                                }
                                try {
                                    // isNull is true when poster_path is absent or JSON null, and
                                    // both loading and caching are then skipped.
                                    if (!response.isNull("poster_path")) {
                                        // A row recycled for another title meanwhile keeps its
                                        // image.
                                        if (array[0].equals(finalHolder2.fileName.getText().toString())) {
                                            try {
                                                Glide.with(context.getApplicationContext())
                                                        .load(g_rimage + response.get("poster_path"))
                                                        .apply(new RequestOptions()
                                                                .error(R.drawable.poster))
                                                        .into(finalHolder2.thumbnail);
                                            } catch (Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        }
                                        // The path is cached even when the row now shows another
                                        // title, so that title's next binding loads it from the
                                        // cache branch.
                                        db.putString(array[0]+"img", String.valueOf(response.get("poster_path")));
                                    }
                                }catch (JSONException e){e.printStackTrace();}
                            }
                        },
                        new Response.ErrorListener(){
                            // Failures write no cache entry, so the title is looked up again on a
                            // later binding, and the row keeps its current image.
                            @Override
                            public void onErrorResponse(VolleyError error){
                            }
                        });
                // 5000 ms timeout, one retry and backoff multiplier 1.0 give at most two attempts
                // of 5 s each.
                ObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                        1,
                        1.0f));
                // Volley's own response cache is bypassed; only the poster path in TinyDB is kept
                // between bindings.
                ObjectRequest.setShouldCache(false);

                // On API 19 and below, requests use a HurlStack built with TLSSocketFactory, or a
                // default HurlStack if that factory cannot be created.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    HurlStack stack = null;
                    try {
                        stack = new HurlStack(null, new TLSSocketFactory());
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
                        // One queue for the adapter's lookups, made on the first one; the lookup is tagged
                        // with this adapter for cancelRequest.
                        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, (HttpStack) stack);
                        ObjectRequest.setTag(this);
                        requestQueue.add(ObjectRequest);
                    } catch (Throwable t) {
                        // A failure while creating the queue or adding the request is only
                        // printed, and the row gets no lookup this time.
                        t.printStackTrace();
                    }
                } else {
                    // The app's one queue, tagged with this adapter for cancelRequest.
                    app.addToRequestQueue(ObjectRequest, this);
                }
            } else {
                // Row 0 is not looked up again: a recycled view shows the placeholder, not the
                // image of the title it showed before.
                Glide.with(context.getApplicationContext()).clear(holder.thumbnail);
                holder.thumbnail.setImageResource(R.drawable.poster);
            }
        } else {
            // Same lookup as the one above, except it never sets fix and logs the poster path
            // first.
            final ViewHolder finalHolder = holder;
            ObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    g_link + g_id + "?" + "api_key=" + g_api + "&" + "language=es",
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // get throws JSONException when poster_path is absent, so that
                                // case goes straight to the catch and nothing is loaded or cached.
                                Log.d("IMAGEN", String.valueOf(response.get("poster_path")));
                                if (!response.isNull("poster_path")) {
                                    if (array[0].equals(finalHolder.fileName.getText().toString())) {
                                        try {
                                            Glide.with(context.getApplicationContext())
                                                    .load(g_rimage + response.get("poster_path"))
                                                    .apply(new RequestOptions()
                                                            .error(R.drawable.poster))
                                                    .into(finalHolder.thumbnail);
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                    db.putString(array[0]+"img", String.valueOf(response.get("poster_path")));
                                }
                            }catch (JSONException e){e.printStackTrace();}
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                        }
                    });
            ObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                    1,
                    1.0f));
            ObjectRequest.setShouldCache(false);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HurlStack stack = null;
                try {
                    stack = new HurlStack(null, new TLSSocketFactory());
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
                    // One queue for the adapter's lookups, made on the first one; the lookup is tagged
                    // with this adapter for cancelRequest.
                    if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, (HttpStack) stack);
                    ObjectRequest.setTag(this);
                    requestQueue.add(ObjectRequest);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                // The app's one queue, tagged with this adapter for cancelRequest.
                app.addToRequestQueue(ObjectRequest, this);
            }
        }

        return v;
    }

    /**
     * Child views of one row, found once at inflation and stored as the row's tag.
     */
    public class ViewHolder {
        RelativeLayout layout;
        ImageView thumbnail;
        ImageView visto;
        TextView fileName;
        TextView fileSize;

    }
}
