/*
 * Expandable list adapter over a list of ListSection objects supplied by the caller. Each section
 * is a group shown by its name, and its ListItem entries are the children, shown by their titles.
 * It reads the list it was given on every call, so changes to that list or its sections show on
 * the next call.
 */
package com.garralia.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belnorex.privacyvault.R;

import java.util.List;

public class SectionedListAdapter extends BaseExpandableListAdapter {
	private List<ListSection> groups = null;
	private Context context = null;
	
	public SectionedListAdapter(Context context, List<ListSection> items) {
		super();
		this.context = context;
		this.groups = items;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the hashCode of the child ListItem, and below of the group ListSection, rather
		// than the position. An entry therefore keeps its id when it moves, as long as its
		// hashCode stays the same, and this is what hasStableIds reports.
		return groups.get(groupPosition).getItems().get(childPosition).hashCode();
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final TextView view;
		
		// Both the item and header layouts are inflated and cast as a single TextView, so
		// convertView is reused only when it is one.
		if (convertView != null && convertView instanceof TextView) {
			view = (TextView) convertView;
		}else{
			view =
					(TextView) LayoutInflater.from(context).inflate(
						R.layout.c_expandable_list_item, null);
		}
		
		view.setText(((ListItem)getChild(groupPosition, childPosition)).getTitle());		
		
		return view;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// An empty section reports 0 children but is still shown as a group with its header.
		return groups.get(groupPosition).getItems().size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groups.get(groupPosition).hashCode();
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final TextView view;
		
		if (convertView != null && convertView instanceof TextView) {
			view = (TextView) convertView;
		}else{
			view =
					(TextView) LayoutInflater.from(context).inflate(
						R.layout.c_expandable_list_header, null);
		}
		
		view.setText(((ListSection)getGroup(groupPosition)).getName());
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
