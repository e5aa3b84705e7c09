/*
 * Shows MegaNode items as list rows, turning raw node names into display titles and marking each
 * row from a saved preference. getView inflates or recycles a row through ViewHolder, derives the
 * label for folders and for names ending in a listed video extension, then picks the badge, size
 * text and icon, with getSizeString formatting file sizes. The node's full name is also the key
 * looked up in the "PREFERENCES" file to choose the badge. setNodes swaps the list and redraws it.
 */
package com.nortevia.cineathome.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.cineathome.App;
import com.nortevia.cineathome.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaNode;

public class BrowserListAdapter2 extends BaseAdapter {
    Context context;
    ArrayList<MegaNode> nodes;
    MegaApiAndroid megaApi;
    App app;
    SharedPreferences settings;
    /**
     * Scratch field reused by each getView call for the label being built; no row depends on the
     * value it held before.
     */
    String n_name;
    /**
     * Extensions that count as video, matched case-sensitively against the text after the last
     * dot, so a name ending in "Mp4" is not treated as video.
     */
    String [] form = new String[]{"mp4", "MP4", "avi", "AVI", "mkv", "MKV","flv","FLV"};



    public BrowserListAdapter2(Context _context, ArrayList<MegaNode> _nodes, MegaApiAndroid _megaApi) {
        context = _context;
        nodes = _nodes;
        megaApi = _megaApi;
        // The application object must be an App, or this cast throws ClassCastException.
        app = (App)context.getApplicationContext();
        // Badge values are read from this private preferences file in getView.
        settings = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * The new list is held as given, not copied, and the rows are redrawn from it.
     */
    public void setNodes(ArrayList<MegaNode> documents){
        nodes = documents;
        notifyDataSetChanged();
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
        // Positions double as ids, so an id names a different node after setNodes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no recycled row: inflate one and keep its child views
        // in a ViewHolder tag, so recycled rows skip findViewById.
        if (v == null) {
            v = vi.inflate(R.layout.item_browser_list2, parent, false);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.item_layout);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            holder.visto = (ImageView) v.findViewById(R.id.visto);
            holder.fileName = (TextView) v.findViewById(R.id.filename);
            holder.fileSize = (TextView) v.findViewById(R.id.filesize);

            v.setTag(holder);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }
        MegaNode node = (MegaNode) getItem(position);
        String nombre = node.getName();
        // Folder labels drop the "id_" marker and the text after it, up to any next "id_": "Matrix
        // id_603" gives id "id_603" and label "Matrix ". Names without "id_" show unchanged.
        if (node.isFolder()) {

            n_name = nombre;
            String id ="";
            if (nombre.contains("id_")){
             id = "id_"+nombre.split("id_")[1];
            }
            n_name = n_name.replace(id, "");
            holder.fileName.setText(n_name);

        }
        // The extension is the text after the last dot; a name with no dot yields the whole name,
        // which matches no entry in form, so a folder without a dot keeps the label set above.
        String aName[] = nombre.split("\\.");
        String fotmat = aName[aName.length - 1];
        if (Arrays.asList(form).contains(fotmat)) {
            n_name = aName[0];
            String id2 ="";
            String id ="";
            // For video names the id is cut up to the next dot: "Upid_14160.mp4" gives id
            // "14160.mp4", id2 "14160" and label "Up".
            if (n_name.contains("id_")){
                id = nombre.split("id_")[1];
                id2 = id.split("\\.")[0];
            }
            n_name = n_name.replace("id_"+id2, "");
            // Strip genre tags from the displayed title
            if (n_name.contains("animacion")) {
                // Matching is case-sensitive and removes every occurrence, including inside longer
                // words; spaces around a removed tag stay in the label.
                n_name = n_name.replace("animacion", "");
            }
            if (n_name.contains("infantil")) {
                n_name = n_name.replace("infantil", "");
            }
            if (n_name.contains("fantasia")) {
                n_name = n_name.replace("fantasia", "");
            }
            if (n_name.contains("aventura")) {
                n_name = n_name.replace("aventura", "");
            }
            if (n_name.contains("accion")) {
                n_name = n_name.replace("accion", "");
            }
            if (n_name.contains("crimen")) {
                n_name = n_name.replace("crimen", "");
            }
            if (n_name.contains("comedia")) {
                n_name = n_name.replace("comedia", "");
            }
            if (n_name.contains("drama")) {
                n_name = n_name.replace("drama", "");
            }
            if (n_name.contains("terror")) {
                n_name = n_name.replace("terror", "");
            }
            if (n_name.contains("romance")) {
                n_name = n_name.replace("romance", "");
            }
            if (n_name.contains("suspenso")) {
                n_name = n_name.replace("suspenso", "");
            }
            if (n_name.contains("ficcion")) {
                n_name = n_name.replace("ficcion", "");
            }
            if (n_name.contains("guerra")) {
                n_name = n_name.replace("guerra", "");
            }
            if (n_name.contains("belico")) {
                n_name = n_name.replace("belico", "");
            }
            if (n_name.contains("historia")) {
                n_name = n_name.replace("historia", "");
            }
            if (n_name.contains("biografia")) {
                n_name = n_name.replace("biografia", "");
            }
            if (n_name.contains("documental")) {
                n_name = n_name.replace("documental", "");
            }
            if (n_name.contains("religioso")) {
                n_name = n_name.replace("religioso", "");
            }
            if (n_name.contains("cristiana")) {
                n_name = n_name.replace("cristiana", "");
            }
            holder.fileName.setText(n_name);
        }else if (!node.isFolder()){
            holder.fileName.setText(node.getName());
        }
        // An absent entry reads as the default and, like any value other than "1" or "2", hides
        // the badge.
        String visto = settings.getString(node.getName(), "");
        if ("1".equals(visto)) {
            holder.visto.setImageResource(R.drawable.ic_visto);
            holder.visto.setVisibility(View.VISIBLE);
        } else if ("2".equals(visto)) {
            holder.visto.setImageResource(R.drawable.ic_des);
            holder.visto.setVisibility(View.VISIBLE);
        } else {
            holder.visto.setVisibility(View.GONE);
        }
        // Folders show no size, and their icon is the play icon only when the name ends in a video
        // extension.
        if (node.isFile()) {
            holder.fileSize.setText(getSizeString(node.getSize()));

            holder.thumbnail.setImageResource(R.drawable.ic_miniplay);

        } else {
            if (Arrays.asList(form).contains(fotmat)) {

                holder.thumbnail.setImageResource(R.drawable.ic_miniplay);
            }else {
                holder.thumbnail.setImageResource(R.drawable.ic_folder1);
            }

            holder.fileSize.setText("");


        }

        return v;
    }

    /**
     * Picks the unit by comparing against powers of 1024 and dividing down; "###.##" keeps at most
     * two decimals and drops trailing zeros, so 1536 gives "1.5 KB" and 5000000 gives "4.77 MB".
     */
    private String getSizeString(long size) {
        DecimalFormat df = new DecimalFormat("###.##");
        float f;

        if (size < 1024) {
            return size+" B";
        }
        else if ((float)size < (1024*1024)) {
            f = ((float)size/1024);
            return String.valueOf(df.format(f))+" KB";
        }
        else if ((float)size < (1024*1024*1024)) {
            f = (((float)size/1024)/1024);
            return String.valueOf(df.format(f))+" MB";
        }
        else if ((float)size < (1024f*1024*1024*1024)) {
            f = ((((float)size/1024)/1024)/1024);
            return String.valueOf(df.format(f))+" GB";
        }
        else {
            f = (((((float)size/1024)/1024)/1024)/1024);
            return String.valueOf(df.format(f))+" TB";
        }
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
