/*
 * Binds SellerMessageGroup entries to list rows. Each row shows the latest message's local time
 * and its text with web links made clickable, the group's title coloured by whether it came from
 * an admin, and an unread-count badge. getView inflates list_view_message_item only when no
 * recycled row is offered and caches its four TextViews in a ViewHolder stored as the row's tag,
 * so later binds only set data. The adapter never signals changes itself, so whoever edits the
 * public dataSource must notify the list.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.model.SellerMessageGroup;

import java.util.ArrayList;

public class SellerMessageListAdapter extends BaseAdapter {
    Context context;
    /**
     * Public and read directly on every getCount and getView call, so replacing or mutating it
     * shows on the next layout pass.
     */
    public ArrayList<SellerMessageGroup> dataSource;

    public SellerMessageListAdapter(Context cntx, ArrayList<SellerMessageGroup> list) {
        this.context = cntx;
        this.dataSource = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        // convertView is null only when the list has no recycled row to reuse; the findViewById
        // lookups therefore run once per row instance, not on every bind.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_view_message_item, parent,
                    false);

            holder = new ViewHolder();
            holder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
            holder.tvMessage = (TextView) rowView.findViewById(R.id.tvMessage);
            holder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            holder.tvUnreadMessageCount = (TextView) rowView.findViewById(R.id.tvUnreadMessageCount);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final SellerMessageGroup group = dataSource.get(position);
        holder.tvDate.setText(DateTimeHelper.getLocalTime(group.getLastMessage().getCreatedDate()));
        holder.tvMessage.setText(group.getLastMessage().getMessage());
        // Linkify scans the text already in the view, so it must run after setText or it would
        // link the previous row's message.
        Linkify.addLinks(holder.tvMessage, Linkify.WEB_URLS);
        holder.tvTitle.setText(group.getMessageListTitle());
        // Both branches set a colour, red for admin groups and the DARKBLUE resource otherwise, so
        // a recycled row never keeps the other state.
        holder.tvTitle.setTextColor(group.isFromAdmin() ? Color.RED : context.getResources().getColor(R.color.DARKBLUE));

        final int unreadMessages = group.getSellerUnreadMessageCount();
        holder.tvUnreadMessageCount.setText(String.valueOf(unreadMessages));
        // INVISIBLE rather than GONE keeps the badge's space, so a row with zero unread messages
        // does not shift its layout.
        holder.tvUnreadMessageCount.setVisibility(unreadMessages > 0 ? View.VISIBLE :  View.INVISIBLE);

        return rowView;
    }

    public int getCount() {
        // A null list yields 0, so an adapter built with null simply shows nothing.
        return (this.dataSource == null || this.dataSource.size() <= 0) ? 0 : this.dataSource.size();
    }

    public SellerMessageGroup getItem(final int position) {
        return this.dataSource.get(position);
    }

    public long getItemId(int position) {
        // The row id is the group's order id, so two groups for the same order share an id.
        return this.dataSource.get(position).getOrderId();
    }

    static class ViewHolder {
        TextView tvUnreadMessageCount;
        TextView tvDate;
        TextView tvMessage;
        TextView tvTitle;
    }
}
