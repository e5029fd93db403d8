/*
 * Shows BTDevice entries as list rows, one name and one address per row, using the item_paired
 * layout. The list constructor passes the same list to ArrayAdapter and keeps it in pairedDevices,
 * and getView reads rows from that field. getView relies on pairedDevices and mInflater, which
 * only the list constructor sets.
 */
package eu.pelnerix.slcmlib.communication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.pelnerix.slcmlib.R;

import java.util.List;

public class BTDeviceAdapter extends ArrayAdapter<BTDevice> {

    List<BTDevice> pairedDevices = null;
    LayoutInflater mInflater;

    public BTDeviceAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public BTDeviceAdapter(Context context, List<BTDevice> pairedDevices) {
        super(context, R.layout.item_paired, pairedDevices);
        this.pairedDevices = pairedDevices;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stored as the row's tag, so findViewById runs only when a row is first inflated, not each
     * time a row is reused.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvAddr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_paired, parent, false);
            viewHolder = new ViewHolder ();
            viewHolder.tvName = convertView.findViewById(R.id.tvName);
            viewHolder.tvAddr = convertView.findViewById(R.id.tvAddr);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.tvName.setText(pairedDevices.get(position).getName());
        viewHolder.tvAddr.setText(pairedDevices.get(position).getAddress());
        return convertView;
    }

    /**
     * Appends straight to the shared list instead of calling ArrayAdapter.add, so no change
     * notification is sent here; callers must call notifyDataSetChanged for the list to redraw.
     */
    @Override
    public void add(BTDevice btDevice) {
        pairedDevices.add(btDevice);
    }
}
