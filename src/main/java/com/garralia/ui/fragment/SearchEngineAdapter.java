/*
 * Adapter for a list of search engines in which each row shows a title, an icon and a selection
 * mark that is visible only on the row at index selected. setSelected moves the mark and refreshes
 * the list.
 */
package com.garralia.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.privacyvault.R;

@SuppressLint("NewApi")
public class SearchEngineAdapter extends BaseAdapter
{
	private Activity activity;
	private String[] titles;
	private int[] icons;
	
	int selected;
	
	public SearchEngineAdapter(final Activity activity, final String[] titles, final int[] icons, final int initial)
	{
		this.activity = activity;
		this.titles = titles;
		this.icons = icons;
		this.selected = initial;
	}
	
	public void setSelected(final int value)
	{
		selected = value;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// The row count comes from icons, so titles must have at least as many entries as icons,
		// or getView goes out of bounds.
		return icons.length;
	}

	@Override
	public Object getItem(final int position)
	{
		return position;
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		// Reuses a recycled row when one is given. A new row is inflated without a parent, which
		// is why the lint warning is suppressed.
		if (convertView == null)
			convertView = this.activity.getLayoutInflater().inflate(R.layout.c_engine_item_layout, null);
		
		((TextView) convertView.findViewById(R.id.tvName)).setText(this.titles[position]);
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
		convertView.findViewById(R.id.ivSelected).setVisibility(position == this.selected ? View.VISIBLE : View.GONE);
		
		icon.setImageResource(this.icons[position]);
		return convertView;
	}
}
