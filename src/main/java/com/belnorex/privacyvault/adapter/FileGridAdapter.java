/*
 * Backs a grid of vault entries with a multi-selection mode. Each cell shows the entry's name and
 * a thumbnail chosen by its type: the image itself, a frame from a video, or a fixed icon for
 * audio and everything else. Selection is kept in a SparseBooleanArray keyed by position, toggled
 * through toggleSelection and drawn as a flag overlay on the next redraw. It is not tied to the
 * entries, so swapping the list through setItems or replaceItems leaves flags on whatever now sits
 * at those positions.
 */
package com.belnorex.privacyvault.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.Glide;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.VaultEntry;

import java.util.ArrayList;

public class FileGridAdapter extends BaseAdapter {
    private Context 									context;
    private ArrayList<VaultEntry> 		items;

    /**
     * Holds only selected positions, each as true; an unselected position is absent, so size()
     * equals the selected count.
     */
    private SparseBooleanArray selectedItems  = new SparseBooleanArray();
    
    public FileGridAdapter(Context context, ArrayList<VaultEntry> items) {
        this.context = context;
        this.items      = items;
    }

    private void setSelected(int pos, boolean state) {
        if (state)
            selectedItems.put(pos, true);
        else
            selectedItems.delete(pos);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public VaultEntry getEntry(int pos) {
        return items.get(pos);
    }

    public void setItems(ArrayList<VaultEntry> items){
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the live array; clearSelection puts a new array in its place, so a reference taken
     * earlier keeps the old selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void toggleSelection(int pos) {
        // get returns false for an absent key, so an unselected position becomes selected and a
        // selected one is removed.
        setSelected(pos, !selectedItems.get(pos));
    }

    /**
     * The previous list is emptied before the new one is stored, so any other holder of that old
     * list sees it empty. The same list given again is kept as it is.
     */
    public void replaceItems(ArrayList<VaultEntry> items) {
        if (this.items != items)
            this.items.clear();
        this.items  = items;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            // Views are looked up only here, once per inflated cell, and the FIT_XY scale type set
            // here carries over to every later bind of this cell.
            view = inflater.inflate(R.layout.c_gridview_item_file, null);

            holder.thumbnail 	= (ImageView) 		view.findViewById(R.id.img_gridview_item);
            holder.titleView    = (TextView) 		view.findViewById(R.id.txt_gridview_item_title);
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.flagLayout   = (RelativeLayout) 	view.findViewById(R.id.lout_item_flag);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        VaultEntry entry = getEntry(position);
        holder.titleView.setText(entry.name);

        // Matching ignores case. "file" and any unrecognized type both get the generic icon.
        if (! entry.type.equalsIgnoreCase("file")) {
            if(entry.type.equalsIgnoreCase("image")) {

                Glide.with(context)
                        .load(entry.file.getPath())
                        .centerCrop()
                        .crossFade()
                        .into(holder.thumbnail);
            }else if(entry.type.equalsIgnoreCase("audio")) {
                Glide.with(context).
                        load(R.drawable.ic_filetype_music).centerCrop().crossFade().into(holder.thumbnail);
            }else if(entry.type.equalsIgnoreCase("video")) {

                // The frame is taken at 2000 * 1000 microseconds, two seconds into the clip, and
                // decoded to a 100 by 100 bitmap.
                Glide.with(context)
                        .load(entry.file.getPath())
                        .asBitmap()
                        .centerCrop().override(100, 100)
                        .videoDecoder(new FileDescriptorBitmapDecoder(new VideoBitmapDecoder(2000 * 1000),
                                Glide.get(context).getBitmapPool(), com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888))
                        .into(holder.thumbnail);
            }else {
                Glide.with(context).
                        load(R.drawable.ic_filetype_other).centerCrop().crossFade().into(holder.thumbnail);
            }
        } else {
            Glide.with(context).
                    load(R.drawable.ic_filetype_other).centerCrop().crossFade().into(holder.thumbnail);
        }

        // Set on every bind so a recycled cell drops the flag of the position it showed before.
        holder.flagLayout.setVisibility((selectedItems.get(position)) ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);

        return view;
    }

    private static class ViewHolder {
        ImageView thumbnail;
        TextView titleView;
        RelativeLayout flagLayout;
    }
}
