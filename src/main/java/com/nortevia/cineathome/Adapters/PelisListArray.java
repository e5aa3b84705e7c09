/*
 * Adapter behind the film grid. It splits each entry string on "_SPLIT_" and picks each cell's
 * poster in this order: the TMDB path cached in TinyDB, then the image URL in the entry, then a
 * placeholder. When it falls back to the placeholder it asks TMDB once per id, and a reply caches
 * the path and redraws the rows. Every request and image load is tied to this adapter, so
 * cancelRequest can stop them together. PelisListArray2 reuses all of this through layout() and
 * titles().
 */
package com.nortevia.cineathome.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;
import com.nortevia.cineathome.utils.TinyDB;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Grid of the film catalogue. Each entry is "id_SPLIT_name_SPLIT_url_SPLIT_genre": the name is
 * shown, and the poster comes from the entry's image (when the url part is one) or from TMDB by
 * id; TMDB poster paths are cached per name in TinyDB.
 */
public class PelisListArray extends BaseAdapter {
    Context context;
    ArrayList<String> nodes;
    TinyDB db;
    App app;
    Drawable poster;
    /**
     * TMDB key, added to every poster query as api_key.
     */
    String g_api = "YOUR_TMDB_API_KEY";
    /**
     * Prefix joined to a cached poster path to give the w500 image address.
     */
    String g_rimage = "https://image.tmdb.org/t/p/w500";
    /**
     * Movie lookup prefix; askPoster appends the id and the query.
     */
    String g_link2 = "https://api.themoviedb.org/3/movie/";
    // Ids already asked to TMDB, so a row scrolled again does not ask twice.
    HashSet<String> asked = new HashSet<>();
    /**
     * Every inflated thumbnail, kept so cancelRequest can clear its Glide load; it grows only when
     * a new row is inflated, not on reuse.
     */
    ArrayList<ImageView> thumbnails = new ArrayList<>();

    public PelisListArray(Context _context, ArrayList<String> _nodes) {
        context = _context;
        nodes = _nodes;
        app = (App) context.getApplicationContext();
        db = new TinyDB(_context);
        // The placeholder is handed to Glide as a drawable, not as a resource id.
        poster = ContextCompat.getDrawable(context, R.drawable.poster);
    }

    public void setNodes(ArrayList<String> documents) {
        nodes = documents;
        notifyDataSetChanged();
    }

    /** Cancels the pending poster lookups and image loads of this adapter. */
    public void cancelRequest() {
        // Requests were queued with this adapter as their tag, so this cancels only its poster
        // lookups.
        app.cancelPendingRequests(this);
        for (ImageView thumbnail : thumbnails) {
            try {
                Glide.with(context.getApplicationContext()).clear(thumbnail);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView and getItem are never reached with no data.
        return nodes == null ? 0 : nodes.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        PelisListArray.ViewHolder holder;
        // New rows are inflated and their views cached in the holder; recycled rows reuse the tag
        // so findViewById runs once per row.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = vi.inflate(layout(), parent, false);
            holder = new PelisListArray.ViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.item_layout);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            holder.visto = (ImageView) v.findViewById(R.id.visto);
            holder.fileName = (TextView) v.findViewById(R.id.filename);
            holder.fileSize = (TextView) v.findViewById(R.id.filesize);
            thumbnails.add(holder.thumbnail);
            v.setTag(holder);
        } else {
            holder = (PelisListArray.ViewHolder) v.getTag();
        }

        final String[] array = getItem(position).toString().split("_SPLIT_");
        // An entry without a separator is shown whole, and its only part is also used as the TMDB
        // id.
        final String name = array.length > 1 ? array[1] : array[0];
        if (titles()) {
            holder.fileName.setVisibility(View.VISIBLE);
            holder.fileName.setText(name);
        } else {
            holder.fileName.setVisibility(View.GONE);
        }
        // The fourth part, the genre, goes into the size text; short entries show nothing.
        holder.fileSize.setText(array.length > 3 ? array[3] : "");

        // Cache key is the name plus "img"; for example "Matrix" with stored "/abc.jpg" loads
        // g_rimage followed by "/abc.jpg".
        String image = db.getString(name + "img", "");
        if (!image.equals("")) {
            loadImage(g_rimage + image, holder.thumbnail);
        } else if (array.length > 2 && isImage(array[2])) {
            loadImage(array[2], holder.thumbnail);
        } else {
            // Sets the placeholder right away so a recycled row does not keep the previous film's
            // poster while TMDB answers.
            holder.thumbnail.setImageResource(R.drawable.poster);
            askPoster(array[0], name);
        }
        return v;
    }

    /** The grid cell; the list (PelisListArray2) has its own row. */
    int layout() {
        // Overridden by PelisListArray2 to use the list row.
        return R.layout.item_browser_list;
    }

    /** The grid shows the names as the settings say. */
    boolean titles() {
        // Reads the titles setting on every call, so a change shows on the next redraw.
        return app.isTitle();
    }

    private boolean isImage(String url) {
        // Lowercasing first lets an address starting HTTP and ending .PNG count as an image.
        String u = url.toLowerCase();
        return u.startsWith("http") && (u.endsWith(".jpg") || u.endsWith(".jpeg") || u.endsWith(".png") || u.endsWith(".webp"));
    }

    private void loadImage(String url, ImageView thumbnail) {
        try {
            // The application context keeps loads from being tied to one activity; the placeholder
            // also stands in on error.
            Glide.with(context.getApplicationContext())
                    .load(url)
                    .apply(new RequestOptions()
                            .placeholder(poster)
                            .error(poster))
                    .into(thumbnail);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /** Asks TMDB for the film's poster; a found path is cached and the rows are drawn again. */
    private void askPoster(String id, final String name) {
        // HashSet.add returns false for an id already asked, so each id is requested at most once
        // for the life of this adapter, even if the first request failed.
        if (id == null || id.isEmpty() || !asked.add(id)) {
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                g_link2 + id + "?" + "api_key=" + g_api + "&" + "language=es",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null poster_path is ignored, so the id stays in asked and the
                        // placeholder remains.
                        if (!response.isNull("poster_path")) {
                            db.putString(name + "img", response.optString("poster_path"));
                            // The redraw makes getView find the new cached path and load the
                            // poster.
                            notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Failures are dropped and the placeholder stays.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // 5000 ms timeout, one retry, backoff multiplier 1.0, so a dead lookup gives up after
        // about ten seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Not cached by Volley; the result is kept only in TinyDB.
        request.setShouldCache(false);
        try {
            // Tagged with this adapter so cancelRequest can drop it.
            app.addToRequestQueue(request, this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Views of one row, cached as the row's tag.
     */
    public class ViewHolder {
        RelativeLayout layout;
        ImageView thumbnail;
        ImageView visto;
        TextView fileName;
        TextView fileSize;
    }
}
