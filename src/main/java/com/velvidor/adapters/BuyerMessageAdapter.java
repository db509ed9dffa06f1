/*
 * Binds the messages of one buyer–seller conversation to chat rows. Each row shows either a left
 * bubble, for messages marked as from the seller, or a right bubble, for all others. Left bubbles
 * are labelled "Admin" in red for admin messages and otherwise the seller name given to the
 * constructor, in black. Right bubbles are labelled "Buyer", with times taken from each message's
 * creation date.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.model.UserMessage;

import java.util.List;

public class BuyerMessageAdapter extends BaseAdapter {
    /**
     * Shown directly, not copied, so changes the caller makes appear after the next refresh.
     */
    private List<UserMessage> list;

    private LayoutInflater inflater;
    private Context ctx;
    ChatHolder holder = null;

    /**
     * Label for seller messages that are not admin messages.
     */
    private String sellerName;

    public BuyerMessageAdapter(Context ctx, List<UserMessage> list, String sellerName) {
        this.ctx = ctx;
        this.list = list;
        this.sellerName = sellerName;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (convertView == null) {

            // One layout holds both bubbles, and each bind makes exactly one of them visible.
            view = inflater.inflate(R.layout.row_comment, null);

            holder = new ChatHolder();

            holder.layoutLeft =  (RelativeLayout) view.findViewById(R.id.layout_left);
            holder.txtNameLeft = (TextView) view.findViewById(R.id.txt_name_left);
            holder.txtMsgLeft = (TextView) view.findViewById(R.id.txt_msg_left);
            holder.txtTimeLeft = (TextView)view.findViewById(R.id.txt_time_left);

            holder.layoutRight = (RelativeLayout) view.findViewById(R.id.layout_right);
            holder.txtNameRight = (TextView) view.findViewById(R.id.txt_name_right);
            holder.txtMsgRight = (TextView) view.findViewById(R.id.txt_msg_right);
            holder.txtTimeRight = (TextView) view.findViewById(R.id.txt_time_right);
            holder.imgTickRight = (ImageView) view.findViewById(R.id.img_tick_right);

            holder.layoutLeft.setTag(holder);
            holder.txtNameLeft.setTag(holder);
            holder.txtMsgLeft.setTag(holder);
            holder.txtTimeLeft.setTag(holder);

            holder.layoutRight.setTag(holder);
            holder.txtNameRight.setTag(holder);
            holder.txtMsgRight.setTag(holder);
            holder.txtTimeRight.setTag(holder);
            holder.imgTickRight.setTag(holder);

            view.setTag(holder);

        } else {
            // A recycled row brings its holder back through the tag set on the row's root view.
            holder = (ChatHolder) view.getTag();
        }

        holder.position = position;
        final String msg = list.get(position).getMessage();
        // The creation date goes through DateTimeHelper.getLocalTime before display.
        final String time = DateTimeHelper.getLocalTime(list.get(position).getCreatedDate());
        boolean isFromSeller = list.get(position).getIsFromSeller();
        if (isFromSeller) {
            // Both visibilities are set on every bind because a recycled row may have shown the
            // other side.
            holder.layoutLeft.setVisibility(View.VISIBLE);
            holder.layoutRight.setVisibility(View.GONE);

            if(list.get(position).isAdminMessage()) {
                holder.txtNameLeft.setText("Admin");
                // The colour is set in both branches so a recycled row does not keep the red used
                // for admin messages.
                holder.txtNameLeft.setTextColor(ctx.getResources().getColor(R.color.RED));
            }
            else {
                holder.txtNameLeft.setText(sellerName);
                holder.txtNameLeft.setTextColor(ctx.getResources().getColor(R.color.BLACK));
            }

            holder.txtMsgLeft.setText(msg);
            holder.txtTimeLeft.setText(time);

        } else {
            holder.layoutLeft.setVisibility(View.GONE);
            holder.layoutRight.setVisibility(View.VISIBLE);

            // Right-side rows always show the fixed label "Buyer", not a name taken from the
            // message.
            holder.txtNameRight.setText("Buyer");
            holder.txtMsgRight.setText(msg);
            holder.txtTimeRight.setText(time);

            // The tick means the seller has read the message, as its unread flag from the server
            // says (getOrderId() holds the order's id, the same for every message). It is hidden
            // in the other case so a recycled row does not keep a stale tick.
            if(!list.get(position).isUnread()){
                holder.imgTickRight.setVisibility(View.VISIBLE);
            }else{
                holder.imgTickRight.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private static class ChatHolder {
        RelativeLayout layoutLeft, layoutRight;
        TextView txtNameLeft, txtMsgLeft, txtTimeLeft, txtNameRight, txtMsgRight, txtTimeRight;
        ImageView imgTickRight;

        public int position;
    }
}
