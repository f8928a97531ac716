/*
 * Shows each ServerInfo in a list as a list_item_server row holding only the server name. A
 * recycled row view is reused, and a new one is inflated only when none is given. The context is
 * cast to Activity to get the inflater, so the adapter has to be created with an Activity.
 */
package com.seltevo.qosapplication.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.entity.ServerInfo;
import com.seltevo.qosapplication.views.TextViewPlus;

import java.util.List;

public class ServerInfoAdapter extends ArrayAdapter<ServerInfo> {
    private List<ServerInfo> mData = null;
    private Context mContext;

    public ServerInfoAdapter(Context context,
                           int textViewResourceId, List<ServerInfo> data) {
        super(context, textViewResourceId, data);
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_item_server, parent, false);
        }

        // Reads from the same list that was given to the superclass, so changes to that list show
        // up here.
        ServerInfo info = mData.get(position);
        TextViewPlus serverName = convertView.findViewById(R.id.server_name);
        serverName.setText(info.getName());

        return convertView;
    }
}
