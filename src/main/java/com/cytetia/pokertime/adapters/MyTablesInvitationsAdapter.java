/*
 * Backs a list of table invitations. Every row shows the fixed label "Join Table" without reading
 * its item, and RefreshList swaps in a new list and redraws.
 */
package com.cytetia.pokertime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytetia.pokertime.R;
import com.parse.ParseObject;

import java.util.List;

public class MyTablesInvitationsAdapter extends BaseAdapter {

    private List<ParseObject> dataList;
    private Context ctx;

    public MyTablesInvitationsAdapter(List<ParseObject> playerTables, Context context){
        ctx = context;
        dataList = playerTables;
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read directly.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        TextView tvTableInvitationMessage;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The row's text view is cached as a tag keyed by its own id and read back when a row
            // is recycled.
            view = inflater.inflate(R.layout.lobby_table_invitation_row, null);

            tvTableInvitationMessage = (TextView) view.findViewById(R.id.table_invitation_layout_status_txt);

            view.setTag(R.id.table_invitation_layout_status_txt,tvTableInvitationMessage);

        } else {
            tvTableInvitationMessage = (TextView) view.getTag(R.id.table_invitation_layout_status_txt);
        }

        tvTableInvitationMessage.setText("Join Table");

        return view;
    }

    public void RefreshList(List<ParseObject> newData)
    {
        // Stores the given list reference without copying it.
        dataList = newData;
        notifyDataSetChanged();
    }
}
