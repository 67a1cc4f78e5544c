/*
 * Feeds a list view with one row per captured file: each row shows the picture as a centre-cropped
 * thumbnail loaded by Glide and a date-time label cut from the start of the file's name. The list
 * is held by reference and swapped whole through setFiles, which also triggers a redraw, and the
 * row count follows the list size.
 */
package com.belnorex.privacyvault.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnorex.privacyvault.R;

import java.io.File;
import java.util.ArrayList;

public class BreakInAlertAdapter extends BaseAdapter{

	private Context 		context;
	private ArrayList<File> files;
	
	public BreakInAlertAdapter(Context context,ArrayList<File> files) {
		this.context = context;
		this.files = files;
	}

	public void setFiles(ArrayList<File> files) {
		this.files = files;
		notifyDataSetChanged();
	}
	
	 @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        ViewHolder holder = null;
	        // Only a freshly inflated row gets a new holder; a recycled row reuses the one stored
	        // in its tag.
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            holder = new ViewHolder();
	            view = inflater.inflate(R.layout.c_item_break_in_alert_list, null);

	            view.setTag(holder);
	        } else {
	            holder = (ViewHolder) view.getTag();
	        }

	        // Views are looked up on every call, not only when the row is created, so the holder
	        // saves no lookups.
	        holder.thumbnail                 = (ImageView) view.findViewById(R.id.img_breakinalert_thumb);
	        // The label is taken from the text after the last '/', so every file name must have at
	        // least 19 characters or substring throws StringIndexOutOfBoundsException.
	        holder.dateTime					 = (TextView) view.findViewById(R.id.txt_breakinalert_datetime);
	        
	        // the first 19 characters of the file name are shown as the date and time
	        holder.dateTime.setText(files.get(position).getPath().substring(files.get(position).getPath().lastIndexOf("/")+1).substring(0,19));
	        // Glide targets the row's own ImageView, so a new load on a recycled row replaces the
	        // request it showed before.
	        Glide.with(context)
	         .load(files.get(position).getPath())
	         .centerCrop()
	         .crossFade()
	         .into(holder.thumbnail);

	        return view;
	    }
	    
	    @Override
	    public int getCount() {
	        return files.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }

	    static class ViewHolder {
	        ImageView thumbnail;
	        TextView dateTime;
	    }

}
