/*
 * Adapts the stored station list for the selection grid. Each cell shows the project name, the IP
 * text and a project image, and its taps go to the given listener. The list is kept by reference,
 * so counts and cells follow the caller's list. The constructor logs each station's id and URL
 * once.
 */
package com.rensato.vistation.ui.settings.select_vistation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.vistation.Debug;
import com.rensato.vistation.R;
import com.rensato.vistation.preferences.ViStationData;
import com.rensato.vistation.ui.layout.Layout;

import java.util.List;

public class SelectVistationGridViewAdapter extends BaseAdapter {
    /**
     * Callbacks from a cell: the image opens the station and the edit button edits it.
     */
    public interface ISettingsSelectVistationListViewAdapter
    {
        void onOpenVistation(ViStationData data);
        void onEditVistation(ViStationData data);
    }

    Context mContext;
    List<ViStationData> mList;
    ISettingsSelectVistationListViewAdapter mListener;

    private static final Debug mDebug = new Debug("SelectVistationListAdapter");

    public SelectVistationGridViewAdapter(Context context, List<ViStationData> list,
                                          ISettingsSelectVistationListViewAdapter listener) {
        mContext = context;
        mList = list;
        mListener = listener;
        // Each entry must have a non-null network here, since its url is read for the log.
        for(ViStationData data : mList) {
            mDebug.Print("id: " + data.id + ", url: " + data.network.url);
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
        // Position doubles as the id, so ids change whenever the list changes.
        return i;
    }

    static class ViewHolder {
        TextView textViewTitle;
        TextView textViewIpAddress;
        ImageView image;
        ImageButton buttonEdit;
        View gridItem;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViStationData item = mList.get(position);
        ViewHolder viewholder;

        if(view == null){
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.select_vistation___grid_view_item, parent, false);

            viewholder = new ViewHolder();
            viewholder.gridItem = view;
            viewholder.textViewTitle = view.findViewById(R.id.settings_select_vistation_grid_view_item___title);
            viewholder.textViewIpAddress = view.findViewById(R.id.settings_select_vistation_grid_view_item___ip_address);
            viewholder.image = view.findViewById(R.id.settings_select_vistation_grid_view_item___image_view);
            viewholder.buttonEdit = view.findViewById(R.id.settings_select_vistation___button_edit);

            view.setTag(viewholder);
        }
        else{
            // Recycled cells reuse the holder stored in their tag, so the lookups run only once
            // per inflated cell.
            viewholder = (ViewHolder) view.getTag();
        }

        String title = item.info.getProjectName(mContext.getResources());
        viewholder.textViewTitle.setText(title);
        viewholder.textViewIpAddress.setText(item.network.getIpString());

        // An empty Base64 string means there is no custom image, so the bundled default is shown;
        // otherwise the decoded bitmap is used.
        if(!item.info.projectImgBase64.isEmpty()) {
            viewholder.image.setImageBitmap(Layout.bitmapFromBase64(item.info.projectImgBase64));
        } else {
            viewholder.image.setImageResource(R.drawable.default_vistation_image);
        }

        // Listeners are bound again on each call so a recycled cell reports its current station,
        // captured as the final item.
        viewholder.image.setOnClickListener(x -> mListener.onOpenVistation(item));
        viewholder.buttonEdit.setOnClickListener(x -> mListener.onEditVistation(item));

        return view;
    }
}
