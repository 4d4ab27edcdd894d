/*
 * Adapts a list of Comment objects to ListView rows showing author, relative time and text.
 * updateData swaps the whole list and notifies the view. getName lets a reply screen read the
 * author of a tapped row.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Comment;
import com.peldevo.mobile.util.Lists;
import com.peldevo.mobile.util.TimeUtils;

import java.util.List;

/**
 * Rows for the comments of one item. The list is empty until updateData is first called.
 */
public class CommentAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned by the adapter: updateData adds the caller's entries into it, so later changes to the
     * caller's list itself do not alter the rows.
     */
    private List<Comment> mCommentList = Lists.newArrayList();

    public CommentAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mCommentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across updateData and change whenever rows
        // shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a null convertView is inflated; recycled rows reuse the holder in their tag.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against parent without attaching gives the row the list's layout params;
            // the ListView attaches the row itself.
            convertView = inflater.inflate(R.layout.comment_list_row, parent, false);

            holder = new ViewHolder();
            holder.authorTextView = (TextView) convertView.findViewById(R.id.comment_author);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.comment_time);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.comment_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = mCommentList.get(position);
        // Every field is set on each call, so a recycled row never keeps the previous comment's
        // text.
        holder.authorTextView.setText(comment.getUsername());
        // Comment times are Unix seconds, shown relative to now like item times.
        holder.timeTextView.setText(TimeUtils.getTimeDisplay(comment.getTime()));
        holder.contentTextView.setText(comment.getContent());

        return convertView;
    }

    /**
     * Replaces the rows. A null list (the load failed) leaves the adapter empty.
     */
    public void updateData(List<Comment> commentList) {
        // The list is cleared before the null check, so a failed load removes the old comments
        // instead of keeping them.
        mCommentList.clear();
        if (commentList != null) {
            mCommentList.addAll(commentList);
        }
        notifyDataSetChanged();
    }

    /**
     * The commenter's name at the position, used as the addressee of a reply. Returns null for a
     * position outside the list.
     */
    public String getName(int position) {
        // Checking bounds first keeps a stale position from throwing.
        if (position < 0 || position >= mCommentList.size()) {
            return null;
        }
        return mCommentList.get(position).getUsername();
    }

    private class ViewHolder {
        TextView authorTextView;
        TextView timeTextView;
        TextView contentTextView;
    }
}
