/*
 * Backs a grid of files of one media type fixed at construction: images and videos show a
 * thumbnail, while audio and other files show the file name with a fixed icon. The type decides
 * both the layout inflated for a new cell and how each bind fills it. A SparseBooleanArray keyed
 * by position records the multi-selection, changed through toggleSelection or clearSelection and
 * drawn as a flag overlay.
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
import com.belnorex.privacyvault.StoragePaths;

import java.io.File;

public class MediaGridAdapter extends BaseAdapter {

	private Context						context;

	private File[]						files;
	private String						mediaType;

	/**
	 * Only selected positions are stored; get returns false for any absent one, which
	 * toggleSelection relies on.
	 */
	private SparseBooleanArray			selectedItems	= new SparseBooleanArray();

	public MediaGridAdapter(Context context, File[] files, String mediaType)
	{
		this.context		= context;
		this.files			= files;
		this.mediaType		= mediaType;
	}

	/**
	 * Returns the lower-cased text after the last dot, cut at the first '%' or '/', once any query
	 * part is dropped; for example "dir/Song.MP3?x=1" becomes "mp3", and a path with no dot gives
	 * null. A dot in a folder name with none in the file name yields the folder's suffix: "a.b/c"
	 * gives "b/c", then "b".
	 */
	private String getExtension(String url) {
	    url = url.indexOf("?")>-1 ? url.substring(0, url.indexOf("?")) : url;

	    if (url.lastIndexOf(".") == -1) return null;
	    else{
	        String ext = url.substring(url.lastIndexOf(".")+1);

	        if(ext.indexOf("%")>-1){
	            ext = ext.substring(0, ext.indexOf("%"));
	        }

	        if(ext.indexOf("/")>-1){
	            ext = ext.substring(0, ext.indexOf("/"));
	        }

	        return ext.toLowerCase();
	    }
	}
	private void setSelected(int pos, boolean state)
	{
		if(state)	selectedItems.put(pos, true);
		else		selectedItems.delete(pos);
		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		return selectedItems.size();
	}

	public void toggleSelection(int pos)
	{
		setSelected(pos, !selectedItems.get(pos));
	}

	public SparseBooleanArray getSelectedItems()
	{
		return selectedItems;
	}

	public void clearSelection()
	{
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return files.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder = null;

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			// The layout is chosen once per new cell; because mediaType is set only in the
			// constructor, a recycled cell always has the matching layout.
			int layoutID = 0;

			if(mediaType.equalsIgnoreCase("image"))			layoutID = R.layout.c_gridview_item;
			else if(mediaType.equalsIgnoreCase("video"))	layoutID = R.layout.c_gridview_item;
			else if(mediaType.equalsIgnoreCase("audio"))	layoutID = R.layout.c_gridview_item_file;
			else											layoutID = R.layout.c_gridview_item_file;

			view = inflater.inflate(layoutID, null);

			view.setTag(holder);
		}
		else{
			holder = (ViewHolder) view.getTag();
		}

		// Child views are looked up on every bind rather than stored once at inflation.
		if(mediaType.equalsIgnoreCase("image"))
		{
			holder.thumbnail	= (ImageView)		view.findViewById(R.id.img_gridview_item);
			holder.playIcon	    = (ImageView) 		view.findViewById(R.id.img_gridview_item_video_play);

			Glide.with(context)
			.load(files[position].getPath())
			.centerCrop()
			.crossFade()
			.into(holder.thumbnail);
		}
		else if(mediaType.equalsIgnoreCase("video"))
		{
			holder.thumbnail	= (ImageView)		view.findViewById(R.id.img_gridview_item);
			holder.playIcon	    = (ImageView) 		view.findViewById(R.id.img_gridview_item_video_play);
			// Only the video branch sets the play icon; image cells leave it as the layout defines
			// it.
			holder.playIcon.setVisibility(ImageView.VISIBLE);


			// Takes the frame two seconds (2000 * 1000 microseconds) into the video and decodes it
			// to a 100 by 100 bitmap.
			Glide.with(context)
			.load(files[position].getPath())
			.asBitmap()
			.centerCrop().override(100, 100)
            .videoDecoder(new FileDescriptorBitmapDecoder(new VideoBitmapDecoder(2000 * 1000),
			Glide.get(context).getBitmapPool(), com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888))
			.into(holder.thumbnail);
		}
		else if(mediaType.equalsIgnoreCase("audio"))
		{
			holder.thumbnail	= (ImageView)		view.findViewById(R.id.img_gridview_item);
			holder.titleView    = (TextView) 		view.findViewById(R.id.txt_gridview_item_title);


			// The title is the file name after the last '/'.
			holder.titleView.setText(files[position].getPath().substring(files[position].getPath().lastIndexOf("/")+1));

			Glide.with(context).
			load(R.drawable.ic_filetype_music).centerCrop().crossFade().into(holder.thumbnail);

		}
		else
		{
			holder.thumbnail	= (ImageView)		view.findViewById(R.id.img_gridview_item);
			holder.titleView    = (TextView) 		view.findViewById(R.id.txt_gridview_item_title);


			holder.titleView.setText(files[position].getPath().substring(files[position].getPath().lastIndexOf("/")+1));
	        holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);

	        // searches the known extensions for this file's one; the match is not used further
	        for(int i=0;i<StoragePaths.fileExtensions.length;i++)
	        {
	        	// getExtension may return null, which equals treats as no match.
	        	if(StoragePaths.fileExtensions[i].equals(getExtension(files[position].getPath())))
	        	{
	        		break;
	        	}

	        }
	        Glide.with(context).
			load(R.drawable.ic_filetype_other).centerCrop().crossFade().into(holder.thumbnail);
		}


		// Looked up and set on each bind so a recycled cell loses the flag of its earlier
		// position.
		holder.flagLayout   = (RelativeLayout) view.findViewById(R.id.lout_item_flag);
		holder.flagLayout.setVisibility(	(selectedItems.get(position))
											? RelativeLayout.VISIBLE
											: RelativeLayout.INVISIBLE);

		return view;
	}

	private static class ViewHolder
	{
		ImageView thumbnail;
		ImageView playIcon;
		TextView titleView;
		RelativeLayout flagLayout;
	}
}
