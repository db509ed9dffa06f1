/*
 * Renders a chat thread of UserMessage items in a row layout that has both a left and a right
 * bubble, showing one of them per row. Seller messages go on the right, labelled with the seller
 * name or an admin label, with web links made clickable and a read tick. Other messages go on the
 * left, labelled "Buyer". Times pass through DateTimeHelper.getLocalTime. The tick compares each
 * message's order id with the static SellerOrderDetailsActivity.buyerReadMessageId, so that value
 * must be current when rows are drawn.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvidor.activities.seller.SellerOrderDetailsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.model.UserMessage;

import java.util.List;

public class SellerMessageAdapter extends BaseAdapter {

	private List<UserMessage> list;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound at that moment.
	 */
	ChatHolder holder = null;
	private static class ChatHolder{
		RelativeLayout layoutLeft, layoutRight;
		TextView txtNameLeft, txtMsgLeft, txtTimeLeft;
		TextView txtNameRight, txtMsgRight, txtTimeRight;
		ImageView imgTickRight;
		/**
		 * Rewritten on every bind, so it always names the message a recycled row currently shows.
		 */
		public int position;
	}
	
	private Context ctx;
	private String sellerName;
	
	public SellerMessageAdapter(Context mContext, List<UserMessage> mlist, String sellerName){
		this.ctx = mContext;
		this.list = mlist;
		this.sellerName = sellerName;
		inflater = LayoutInflater.from(mContext);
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
		if(null == convertView){
			view = inflater.inflate(R.layout.row_comment, null);
			holder = new ChatHolder();
			holder.layoutLeft = (RelativeLayout)view.findViewById(R.id.layout_left);
			holder.txtNameLeft = (TextView)view.findViewById(R.id.txt_name_left);
			holder.txtMsgLeft = (TextView)view.findViewById(R.id.txt_msg_left);
			holder.txtTimeLeft = (TextView)view.findViewById(R.id.txt_time_left);
			holder.layoutRight = (RelativeLayout)view.findViewById(R.id.layout_right);
			holder.txtNameRight = (TextView)view.findViewById(R.id.txt_name_right);
			holder.txtMsgRight = (TextView)view.findViewById(R.id.txt_msg_right);
			holder.txtTimeRight = (TextView)view.findViewById(R.id.txt_time_right);
			holder.imgTickRight = (ImageView)view.findViewById(R.id.img_tick_right);
			
			// Each child view carries the holder, so code given any of these views can reach the
			// holder and its position through getTag.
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
			
		}else{
			holder = (ChatHolder)view.getTag();
		}
		
		holder.position = position;
		
		final String msg = list.get(position).getMessage();
		final String time = DateTimeHelper.getLocalTime(list.get(position).getCreatedDate());
		final int orderId = list.get(position).getOrderId();
		final boolean isFromSeller = list.get(position).getIsFromSeller();
		// Both bubbles' visibility is set each time because a recycled row may last have shown the
		// other side.
		if(isFromSeller){
			holder.layoutLeft.setVisibility(View.GONE);
			holder.layoutRight.setVisibility(View.VISIBLE);
			
			// Admin messages also come in flagged as from the seller, so they sit on the right but
			// get a red admin label.
			if(list.get(position).isAdminMessage()){
				holder.txtNameRight.setText("VelviDor Admin");	
				holder.txtNameRight.setTextColor(ctx.getResources().getColor(R.color.RED));
			}else{
				holder.txtNameRight.setText(sellerName);	
				holder.txtNameRight.setTextColor(ctx.getResources().getColor(R.color.BLACK));
			}
			
			holder.txtMsgRight.setText(msg);
			
			// Linkify marks web URLs, and LinkMovementMethod is what lets taps on those spans open
			// them. Only seller-side text gets this.
			Linkify.addLinks(holder.txtMsgRight, Linkify.WEB_URLS);
			holder.txtMsgRight.setMovementMethod(LinkMovementMethod.getInstance());
			
			holder.txtTimeRight.setText(time);
			// With a read id of 42, messages with ids 40 and 42 show the tick and 43 does not.
			if (orderId <= SellerOrderDetailsActivity.buyerReadMessageId) {
				holder.imgTickRight.setVisibility(View.VISIBLE);
			} else {
				holder.imgTickRight.setVisibility(View.GONE);
			}
		}else{
			holder.layoutLeft.setVisibility(View.VISIBLE);
			holder.layoutRight.setVisibility(View.GONE);
			holder.txtNameLeft.setText("Buyer");
			holder.txtNameLeft.setTextColor(ctx.getResources().getColor(R.color.BLUE));
			holder.txtMsgLeft.setText(msg);
			holder.txtTimeLeft.setText(time);
		}
		
		return view;
	}

	/**
	 * Rows already on screen keep the old name until they are bound again; nothing here triggers a
	 * redraw.
	 */
	public void setName(String name) {
		sellerName = name;
	}

}
