/*
 * Backs a list of found entries, each a name, URL and MAC address text, which the owner fills
 * through AddItem and empties through Clear, possibly from a background thread. Every change goes
 * through Refresh, which notifies the list at once on the main thread or otherwise posts one
 * notification to it. getView binds a row to the item at its position and passes a tap on the row
 * to the listener given at construction.
 */
package com.rensato.vistation.ui.settings.edit_vistation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensato.vistation.R;

import java.util.ArrayList;
import java.util.List;

class EditVistation_SearchListViewAdapter extends BaseAdapter {
    public interface IListener {
        void onClick(ListItem item);
    }

    static class ListItem {
        ListItem(String name, String url, String mac) {
            this.name = name;
            this.url = url;
            this.mac = mac;
        }

        final String name;
        final String url;
        final String mac;
    }

    private final IListener mListener;
    private List<ListItem> mList;
    private final Context mContext;
    private Handler mMainHandler = null;

    EditVistation_SearchListViewAdapter(Context context, IListener listener) {
        mContext = context;
        mListener = listener;
        mList = new ArrayList<>();
    }

    void AddItem(String name, String url, String mac) {
        mList.add(new ListItem(name, url, mac));
        Refresh();
    }
    /**
     * Swaps in a fresh list instead of emptying the current one, which is why mList is not final.
     */
    void Clear() {
        mList = new ArrayList<>();
        Refresh();
    }

    // Notifies the list directly on the main thread, otherwise posts a single pending refresh to it
    private void Refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        } else if (mMainHandler == null) {
            mMainHandler = new Handler(mContext.getMainLooper());
            Runnable runnable = () -> {
                notifyDataSetChanged();
                // Reset after notifying so that a later background change posts again.
                mMainHandler = null;
            };
            mMainHandler.post(runnable);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they do not stay with an item across AddItem or Clear.
        return i;
    }

    static class ListContent {
        TextView textViewTitle;
        TextView textViewUrl;
        TextView textViewMac;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ListItem item = mList.get(position);
        ListContent content;
        if(view == null){
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.settings_edit_vistation___search_list_view_item, parent, false);

            content = new ListContent();
            content.textViewTitle = view.findViewById(R.id.setting_vistation____list_view_item___title);
            content.textViewUrl = view.findViewById(R.id.settings_vistation___list_view_item___url);
            content.textViewMac = view.findViewById(R.id.settings_vistation___list_view_item___mac_addres);

            view.setTag(content);
        }
        else{
            // A recycled row carries its holder in its tag, so findViewById runs only once per
            // inflated row.
            content = (ListContent) view.getTag();
        }
        content.textViewTitle.setText(item.name);
        content.textViewUrl.setText(item.url);
        content.textViewMac.setText(item.mac);
        // The listener is set again on every bind because a recycled row would otherwise still
        // report the item it showed before.
        view.setOnClickListener(v -> mListener.onClick(item));
        return view;
    }
}
