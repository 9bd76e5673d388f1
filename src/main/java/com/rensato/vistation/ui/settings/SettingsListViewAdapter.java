/*
 * List adapter for the stations found by the settings search. It holds ListItem rows, inflates one
 * view per row with a ListContent holder for its text views, and reports taps through
 * ISettingsListViewAdapter. AddItem may be called from a background thread and posts the insert to
 * the main thread. Clear replaces the list, and Refresh tells the list view to redraw, either
 * directly on the main thread or through one pending post from elsewhere.
 */
package com.rensato.vistation.ui.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensato.vistation.R;

import java.util.ArrayList;
import java.util.List;

class SettingsListViewAdapter extends BaseAdapter
{
    public interface ISettingsListViewAdapter
    {
        void onClick(ListItem item);
    }

    private final ISettingsListViewAdapter mListener;

    private final Context mContext;
    private List<ListItem> mList;

    /**
     * Non-null only while a notify posted from a background thread is pending; Refresh uses it to
     * keep at most one such post at a time.
     */
    private Handler mMainHandler = null;

    SettingsListViewAdapter(Context context, ISettingsListViewAdapter listener)
    {
        super();

        mContext = context;
        mListener = listener;

        mList = new ArrayList<>();
    }

    void AddItem(String name, String url, String mac)
    {
        // The list changes on the main thread only, where the list view reads it.
        new Handler(mContext.getMainLooper()).post(() -> {
            mList.add(new ListItem(name, url, mac));

            Refresh();
        });
    }

    void Clear()
    {
        // Called from the search button's click handler on the main thread, so Refresh notifies
        // the list view at once.
        mList = new ArrayList<>();

        Refresh();
    }

    private void  Refresh()
    {
        // On the main thread the list view is notified at once. From another thread, a call made
        // while a post is pending is dropped, because that post's notify will show the latest list
        // anyway. The runnable clears mMainHandler so the next off-thread call posts again.
        if( Looper.myLooper() == Looper.getMainLooper() ) {
            notifyDataSetChanged();
        }
        else if( mMainHandler == null ) {
            mMainHandler = new Handler(mContext.getMainLooper());

            Runnable myRunnable = () -> {
                notifyDataSetChanged();
                mMainHandler = null;
            };
            mMainHandler.post(myRunnable);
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
    public long getItemId(int position) {
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rootView;
        ListContent listContent;

        ListItem item = mList.get(position);

        // Recycled row views keep their ListContent in the tag, so findViewById runs only when a
        // row is first inflated.
        if( convertView == null ) {
            rootView = LayoutInflater.from(mContext).inflate(R.layout.settings_list_view_item, parent, false);

            listContent = new ListContent();
            listContent.textViewTitle = rootView.findViewById(R.id.setting_list_item_title);
            listContent.textViewUrl = rootView.findViewById(R.id.setting_list_item_url);
            listContent.textViewMac = rootView.findViewById(R.id.setting_list_item_mac);

            rootView.setTag(listContent);
        } else {
            rootView = convertView;
            listContent = (ListContent)rootView.getTag();
        }

        listContent.textViewTitle.setText(item.name);
        listContent.textViewUrl.setText(item.url);
        listContent.textViewMac.setText(item.mac);

        // The listener is set on every bind because a recycled view must report the item it now
        // shows, not the one it was created for.
        rootView.setOnClickListener(v -> {
            Log.v("SETTINGS_LIST", "++++++++++ onClick");

            mListener.onClick(item);
        });

        return rootView;
    }

    static class ListItem
    {
        final String name;
        final String url;
        final String mac;

        ListItem(String name, String url, String mac)
        {
            this.name = name;
            this.url = url;
            this.mac = mac;
        }
    }

    static class ListContent
    {
        TextView textViewTitle;
        TextView textViewUrl;
        TextView textViewMac;
    }
}
