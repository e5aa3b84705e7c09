/*
 * Shows a list of plain string entries as rows, each labelled with only the title part of its
 * entry and given a fixed play icon. getView inflates or recycles a row through ViewHolder and
 * sets the label, and setNodes swaps the list and redraws it.
 */
package com.nortevia.cineathome.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;
import com.nortevia.cineathome.utils.TinyDB;

import java.util.ArrayList;

import nz.mega.sdk.MegaApiAndroid;

public class DescargasListArray extends BaseAdapter {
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
    String g_api ="YOUR_TMDB_API_KEY";
    String g_rimage ="https://image.tmdb.org/t/p/w500";
    String g_link = "https://api.themoviedb.org/3/tv/";
    String g_link2 = "https://api.themoviedb.org/3/movie/";
    boolean fix = false;
    App app;

    @SuppressLint("CommitPrefEdits")
    public DescargasListArray(Context _context, ArrayList<String> _nodes) {
        context = _context;
        nodes = new ArrayList<>();
        nodes = _nodes;

                // The application object must be an App, or this cast throws ClassCastException.
                app = (App)context.getApplicationContext();
        db = new TinyDB(_context);

    }

    /**
     * The new list is held as given, not copied, and the rows are redrawn from it.
     */
    public void setNodes(ArrayList<String> documents){
        nodes = documents;
        notifyDataSetChanged();
    }

    /**
     * Cancels queued requests whose tag is the application context; with no queue it does nothing.
     */
    public void cancelRequest() {
        if (requestQueue != null) {
            requestQueue.cancelAll(context.getApplicationContext());
        }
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
        // Positions double as ids, so an id names a different entry after setNodes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        DescargasListArray.ViewHolder holder = null;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the same row layout as BrowserListAdapter2; a recycled row reuses the ViewHolder
        // stored as its tag.
        if (v == null) {
            v = vi.inflate(R.layout.item_browser_list2, parent, false);
            holder = new DescargasListArray.ViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.item_layout);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            holder.visto = (ImageView) v.findViewById(R.id.visto);
            holder.fileName = (TextView) v.findViewById(R.id.filename);
            holder.fileSize = (TextView) v.findViewById(R.id.filesize);

            v.setTag(holder);
        }
        else {
            holder = (DescargasListArray.ViewHolder)v.getTag();
        }
        // Entries are Strings, so toString returns the entry text itself.
        String nameT = getItem(position).toString();
        try {
            // Entries look like "title_SEPARATOR_rest" and only the title is shown:
            // "Up_SEPARATOR_14160" shows "Up"; older "name_/path" entries show their name too.
            String[] array = nameT.replace("_/", "_SEPARATOR_/").split("_SEPARATOR_");

            holder.fileName.setText(array[0]);
        }catch (Exception e){
            // Fallback label is the text before the first underscore, so "Up_14160" shows "Up".
            String[] array = nameT.split("_");
            holder.fileName.setText(array[0]);
        }


        // Every row gets the play icon; the size and badge views are not touched by this adapter.
        holder.thumbnail.setImageResource(R.drawable.ic_miniplay);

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
