/*
 * Concatenates child adapters into one flat position space, with a title row before each child.
 * Every position method walks the sections in order, subtracting each section's size (its count
 * plus one header) until the position falls inside one. getItem, getItemViewType, isEnabled and
 * getView must therefore keep the same walk. Child changes are forwarded through one shared
 * observer. View types are renumbered so that each child keeps its own recycling pool.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.peldevo.mobile.R;
import com.peldevo.mobile.util.Lists;

import java.util.List;

/**
 * Joins several child adapters into one list, each preceded by a header row with its title. For
 * sections of 2 and 3 rows the positions are: 0 header, 1-2 first child, 3 header, 4-6 second
 * child. Header rows are not enabled, so they cannot be clicked.
 */
public class SeparatedListAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    private final Context mContext;
    /**
     * Parallel to mSections: index i holds the title shown before section i.
     */
    private final List<String> mHeaders = Lists.newArrayList();
    private final List<Adapter> mSections = Lists.newArrayList();

    /**
     * A change in any child adapter redraws the whole list, because it shifts the positions of the
     * sections after it.
     */
    private final DataSetObserver mChildObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public SeparatedListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Sections appear in the order they are added. They should be added before the adapter is set
     * on a ListView, which reads the view type count only once.
     */
    public void addSection(String title, Adapter adapter) {
        mHeaders.add(title);
        mSections.add(adapter);
        adapter.registerDataSetObserver(mChildObserver);
        notifyDataSetChanged();
    }

    /**
     * A header position gives the section title; any other position gives the child adapter's
     * item. Returns null for a position past the end.
     */
    @Override
    public Object getItem(int position) {
        // Trace for sections of 2 and 3 rows at position 4: section 0 has size 3 and 4 is past it,
        // so position becomes 1. In section 1, 1 is below size 4 and not 0, which gives the
        // child's item 0.
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return mHeaders.get(i);
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        // With no sections this is 0; an empty child still adds its header row.
        int total = 0;
        for (Adapter adapter : mSections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * One type for headers plus every view type of every child adapter.
     */
    @Override
    public int getViewTypeCount() {
        // For children with 1 and 2 view types the total is 4, numbered 0 for headers, 1 for the
        // first child and 2-3 for the second.
        int total = 1;
        for (Adapter adapter : mSections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Headers are type 0. A child row's type is its child type shifted past the header type and the
     * types of the sections before it, so rows of different children never share recycled views.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : mSections) {
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                int childType = adapter.getItemViewType(position - 1);
                // A child row that opts out of recycling keeps that marker instead of being
                // shifted into a real type.
                if (childType == IGNORE_ITEM_VIEW_TYPE) {
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                return type + childType;
            }
            position -= size;
            // Each skipped section moves the offset by its full type count, matching
            // getViewTypeCount, so every result stays below that total.
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Adapter adapter : mSections) {
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return false;
            }
            if (position < size) {
                // A plain Adapter has no isEnabled, so its rows count as enabled.
                if (adapter instanceof ListAdapter) {
                    return ((ListAdapter) adapter).isEnabled(position - 1);
                }
                return true;
            }
            position -= size;
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Ids are flat positions, so they shift whenever an earlier section changes size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return getHeaderView(mHeaders.get(i), convertView, parent);
            }
            if (position < size) {
                // The list only passes a convertView of this row's shifted type, and that type
                // belongs to one child alone, so the view always came from the same child.
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    /**
     * The list only hands back a convertView of the header type, so a non-null one can be reused.
     */
    private View getHeaderView(String title, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.separated_list_header, parent, false);
        }
        TextView titleTextView = (TextView) convertView.findViewById(R.id.list_header_title);
        titleTextView.setText(title);
        return convertView;
    }
}
