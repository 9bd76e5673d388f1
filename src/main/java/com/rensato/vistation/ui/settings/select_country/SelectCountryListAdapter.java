/*
 * Shows each contact entry as a single-choice row and remembers the id of the chosen entry,
 * starting from the id passed in. A tap on a row stores that entry's id and calls
 * notifyDataSetChanged, which redraws every row so that only the matching one is checked.
 * getSelectedCountry returns the id chosen so far.
 */
package com.rensato.vistation.ui.settings.select_country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.rensato.vistation.ui.settings.help.HelpFragment;

import java.util.List;

/**
 * Lists the contact entries with the selected one checked. A tap selects that entry.
 */
public class SelectCountryListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<HelpFragment.ContactEntry> mList;
    /**
     * Compared with each entry.id through equals, so a null here leaves every row unchecked, while
     * a null entry.id would throw in getView.
     */
    private String mSelectedId;

    public SelectCountryListAdapter(Context context, List<HelpFragment.ContactEntry> list, String selectedId) {
        mContext = context;
        mList = list;
        mSelectedId = selectedId;
    }

    public String getSelectedCountry() { return mSelectedId; }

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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows come from the platform's single-choice layout, whose root is a CheckedTextView;
        // that is what makes the cast below hold for both new and recycled rows.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        HelpFragment.ContactEntry entry = mList.get(position);
        CheckedTextView text = (CheckedTextView) view;
        text.setText(entry.name);
        text.setChecked(entry.id.equals(mSelectedId));
        // The listener is set again on every bind because a recycled row may now show a different
        // entry.
        view.setOnClickListener(v -> {
            mSelectedId = entry.id;
            notifyDataSetChanged();
        });
        return view;
    }
}
