/*
 * Backs the downloads ListView with its own copy of the activity's records and builds each row
 * from one of them: the file name, a status line, and Open, Clear and Cancel buttons chosen by
 * status. The buttons call back into CDownloadActivity with the record's id parsed as an int and
 * the row position, so the activity passed in has to be a CDownloadActivity.
 */
package com.garralia.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garralia.data.DownloadRecord;
import com.belnorex.privacyvault.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class DownloadListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The list is replaced wholesale by setItems; its records are the same objects the activity
     * holds, so progress set by the poll shows on the next redraw.
     */
    ArrayList<DownloadRecord> items = new ArrayList<>();

    public DownloadListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copying means the activity can clear its own list without emptying this one;
     * notifyDataSetChanged then redraws the rows.
     */
    public void setItems(ArrayList<DownloadRecord> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are; visibility, text and listeners are all set again
        // below, so a recycled row shows only the new item.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.c_rowlayout_downloadlist, null);
        }

        ((TextView) convertView.findViewById(R.id.tv_name)).setText(items.get(position).getFileName());
        TextView tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
        // A running download shows only Cancel and a percentage, for example "In Progress 42 %".
        if (items.get(position).getStatus().equals("In Progress")) {
            convertView.findViewById(R.id.btnOpen).setVisibility(View.GONE);
            convertView.findViewById(R.id.btnclear).setVisibility(View.GONE);
            convertView.findViewById(R.id.btncancel).setVisibility(View.VISIBLE);
            tvProgress.setText(items.get(position).getStatus() + " " + items.get(position).getProgress() + " %");
        } else {
            // Completed rows offer Open and Clear; any other status, such as "Failed", offers only
            // Clear.
            if (items.get(position).getStatus().equals("Completed")) {
                convertView.findViewById(R.id.btnOpen).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.btnclear).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.btncancel).setVisibility(View.GONE);
            }else{
                convertView.findViewById(R.id.btnOpen).setVisibility(View.GONE);
                convertView.findViewById(R.id.btnclear).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.btncancel).setVisibility(View.GONE);
            }

            tvProgress.setText(items.get(position).getStatus());
        }

        // Each listener captures the position at bind time; the next getView for this row view
        // replaces it.
        convertView.findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CDownloadActivity) activity).openDownload(Integer.parseInt(items.get(position).getId()), position);
            }
        });
        convertView.findViewById(R.id.btnclear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CDownloadActivity) activity).removeDownloadRecord(Integer.parseInt(items.get(position).getId()), position);
            }
        });
        convertView.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CDownloadActivity) activity).deleteDownload(Integer.parseInt(items.get(position).getId()), position);
            }
        });

        return convertView;
    }
}
