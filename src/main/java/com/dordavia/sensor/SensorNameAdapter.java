/*
 * ListView adapter that shows each SensorScanInfo from the caller's list as a padded TextView,
 * with its name and a connected or unconnected label and color.
 */
package com.dordavia.sensor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavia.skylabpro.R;

import java.util.ArrayList;

public class SensorNameAdapter extends BaseAdapter {

    /**
     * Shared with the caller, not copied; changes appear after notifyDataSetChanged.
     */
    private ArrayList<SensorScanInfo> scanInfos;
    private Context mContext;

    public SensorNameAdapter(ArrayList<SensorScanInfo> scanInfos, Context context) {
        this.scanInfos = scanInfos;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return scanInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return scanInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast is safe because this adapter only ever creates TextViews, so any recycled view
        // is one.
        TextView textView = convertView != null ? (TextView) convertView : new TextView(mContext);
        SensorScanInfo info = scanInfos.get(position);
        // Padding is given in pixels.
        textView.setPadding(16, 16, 16, 16);
        textView.setText(info.name + "  " + mContext.getString(info.connected ? R.string.sensor_connected : R.string.sensor_unconnected));
        textView.setTextColor(mContext.getResources().getColor(info.connected ? R.color.sensor_linked : R.color.sensor_unlinked));
        return textView;
    }
}
