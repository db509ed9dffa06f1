/*
 * Shows a seller's message conversations, reloaded from the server every 20 seconds, and a sliding
 * chat panel for the conversation the seller taps. init and onResume start a delayed refresh chain
 * that re-runs loadMessages, and onPause stops it. Tapping a row stores that group in
 * selectedSellerMessageGroup and opens the panel through intitCommentView. Each reload may swap in
 * the open group's newer messages, and callBackWithNewMessage replaces them when this activity is
 * called back with a list. Collapsing the panel clears the selection.
 */
package com.velvidor.activities.seller;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.listviewadapters.SellerMessageListAdapter;
import com.velvidor.adapters.SellerMessageAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IMessageCallback;
import com.velvidor.customControls.SlidingUpPanelLayout;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.SellerActivity;
import com.velvidor.model.SellerMessageGroup;
import com.velvidor.model.UserMessage;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

public class SellerMessagingActivity extends BaseActionBarProtectedActivity implements IMessageCallback {
	TextView etComment;
	ListView lvConversations;
	ListView listViewComment;
	ImageView imgSendComment;
	LinearLayout llLoadingBar;
	SellerMessageListAdapter adapter;
	SellerMessageAdapter commentAdapter;
	ImageView imgUpdown;
	SlidingUpPanelLayout spChat;
	View viewFooter;
	/**
	 * The conversation open in the chat panel, or null when none is; set on a row tap, cleared
	 * when the panel collapses, and read by the refresh, send and callback paths.
	 */
	SellerMessageGroup selectedSellerMessageGroup;
	/**
	 * Unread-count badge of the last tapped row, hidden on the tap and again on collapse.
	 */
	View selectedGroupView;
	ArrayList<SellerMessageGroup> messageGroupList;
	ArrayList<UserMessage> messages;
	/**
	 * Delay in milliseconds before each refresh run; init, onResume and the runnable all post with
	 * it.
	 */
	private int MessageRefreshInterval = 20 * 1000;//20 sec
	final Handler mHandler = new Handler();

	/**
	 * Each run loads the messages and posts the next run itself, whatever the reply, so a failed
	 * request or a missing network does not end polling, and a reply coming after onPause posts
	 * nothing.
	 */
	Runnable runMessageRefresh = new Runnable() {
		@Override
		public void run() {
			loadMessages();
			mHandler.postDelayed(runMessageRefresh, MessageRefreshInterval);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		lvConversations = (ListView) findViewById(R.id.lvTopics);
		spChat = (SlidingUpPanelLayout) findViewById(R.id.spChat);
		spChat.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		// This schedules the first refresh; a pending one (posted by onResume) is dropped first, so
		// one refresh chain runs.
		mHandler.removeCallbacks(runMessageRefresh);
		mHandler.postDelayed(runMessageRefresh, MessageRefreshInterval);
		// Loads at once so the list is not empty for the first interval.
		loadMessages();

	}
	/**
	 * load messages using Async
	 */
	private void loadMessages() {
		// Without a network no request is sent; the next refresh is posted by runMessageRefresh.
		if (Utils.isNetworkAvailable(getApplicationContext())) {
			Ion.with(getApplicationContext())
					.load(UserMessage.getAdminSellerMessageUrl())
					.setHeader("Authorization",
							SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.asJsonArray()
					.withResponse()
					.setCallback(new FutureCallback<Response<JsonArray>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonArray> result) {
							// An exception or a response that fails the helper's check is dropped
							// without notice; the screen keeps what it showed and the next refresh
							// tries again.
							if (e==null) {
								if (HttpResponseHelper.isResponseJsonArrayOk(result)) {
									messageGroupList = UserMessage.getAllMessages(result.getResult());
									// An empty list only shows the no-messages label; the adapter
									// set by an earlier load stays on the list.
									if (messageGroupList.size()==0) {
										((TextView) findViewById(R.id.tvNoMessages)).setVisibility(View.VISIBLE);
									}
									else {
										// A new adapter is built on each successful non-empty
										// load, and the row click handler reads the adapter field
										// when it fires, so positions resolve against the latest
										// list.
										adapter = new SellerMessageListAdapter(SellerMessagingActivity.this, messageGroupList);
										lvConversations.setAdapter(adapter);
										refreshOpenedConversation();
									}
								}
							}
						}

					});

		}

		// The listener is set again on every call, with or without network, replacing the earlier
		// one; it reads adapter, which is first assigned by a non-empty load.
		lvConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				arg1.setSelected(true);
				selectedSellerMessageGroup = adapter.getItem(position);
				intitCommentView();

				selectedGroupView = arg1.findViewById(R.id.tvUnreadMessageCount);
				selectedGroupView.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Replaces the open conversation with the freshly loaded copy, matched by order id, only while
	 * the panel is expanded and only when the new copy holds more messages; e.g. 5 loaded against
	 * 4 shown rebuilds the chat list, while 4 against 4 leaves it untouched so the list is not
	 * reset on every poll.
	 */
	private void refreshOpenedConversation() {
		if (selectedSellerMessageGroup!=null
				&&(spChat.getPanelState()== SlidingUpPanelLayout.PanelState.EXPANDED)){
			SellerMessageGroup updatedGroup = SellerMessageGroup.findGroupById(messageGroupList, selectedSellerMessageGroup.getOrderId());
			if (updatedGroup!=null&&(updatedGroup.getMessages().size()>selectedSellerMessageGroup.getMessages().size()))
			{
				selectedSellerMessageGroup = updatedGroup;
				commentAdapter = new SellerMessageAdapter(this, selectedSellerMessageGroup.getMessages(), sellerUser.getUserSeller().Name);
				listViewComment.setAdapter(commentAdapter);

			}
		}
	}

	@Override
	public void callBackWithNewMessage(ArrayList<UserMessage> messages) {
		// The panel may have collapsed, clearing the group, before the reply came; the next refresh
		// then brings the message.
		if (selectedSellerMessageGroup == null)
			return;
		selectedSellerMessageGroup.setMessages(messages);
		// The group is an item of the list adapter, so redrawing the conversation rows shows its
		// changed messages.
		adapter.notifyDataSetChanged();
		commentAdapter = new SellerMessageAdapter(this, messages, sellerUser.getUserSeller().Name);
		listViewComment.setAdapter(commentAdapter);

	}

	/**
	 * Opens the chat panel for selectedSellerMessageGroup, which must be set first; order id 0
	 * marks the conversation with the admin, any other id a conversation with that order's buyer.
	 * Both listeners are set again on each opening and read the selection field when they fire
	 * rather than capturing a group.
	 */
	private void intitCommentView() {

		// Records the seller's message activity for this order on opening, and again on collapse.
		SellerActivity.addMessageActivity(getApplicationContext(), selectedSellerMessageGroup.getOrderId());

		//expand chat area
		spChat.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlChatPanel);
		etComment = (EditText) findViewById(R.id.etComment);
		imgSendComment = (ImageView) findViewById(R.id.imgSendComment);
		listViewComment = (ListView) findViewById(R.id.listViewComment);
		TextView tvCommentLabel = (TextView) findViewById(R.id.tvCommentLabel);
		tvCommentLabel.setText(selectedSellerMessageGroup.getOrderId() == 0 ? "Message to Admin" : "Message to Buyer");
		commentAdapter = new SellerMessageAdapter(this, selectedSellerMessageGroup.getMessages(), sellerUser.getUserSeller().Name);
		listViewComment.setAdapter(commentAdapter);

		imgSendComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Send comment
				String msg = etComment.getText().toString();
				// An empty box sends nothing.
				if (msg != null && msg.length() > 0) {
					UserMessage message;
					//if it's a seller message to admin
					if (selectedSellerMessageGroup.getOrderId() == 0)
						message = UserMessage.createSellerMessageToAdmin(sellerUser.getUserSeller(), msg);
					else // otherwise send a message to buyer by seller or global admin
						message = UserMessage.createMessage(selectedSellerMessageGroup.getOrderId(), msg, sellerUser.IsInRole(UserRoles.Global_Admin));
					message.postMessage(SellerMessagingActivity.this, sellerUser.getUserSeller(), localUser);
					// The box is cleared right after posting, without waiting for a reply.
					etComment.setText("");
					DeviceHelper.hideSoftKeyboard(SellerMessagingActivity.this);
				}
			}
		});

		spChat.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			@Override
			public void onPanelExpanded(View panel) {

			}

			@Override
			public void onPanelCollapsed(View panel) {
				// Collapse ends the conversation: the badge is hidden, activity recorded, the
				// selection cleared so polling and callbacks stop touching the chat list, and the
				// panel hidden until the next tap.
				selectedGroupView.setVisibility(View.INVISIBLE);
				SellerActivity.addMessageActivity(getApplicationContext(), selectedSellerMessageGroup.getOrderId());
				selectedSellerMessageGroup = null;
				spChat.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
			}

			@Override
			public void onPanelAnchored(View panel) {

			}

			@Override
			public void onPanelHidden(View panel) {

			}
		});


	}

	@Override
	public void onBackPressed() {
		// Back closes an expanded chat panel by hiding it instead of leaving the screen.
		if (spChat != null && spChat.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
			spChat.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_messaging;
	}

	@Override
	protected void onPause() {
		if (mHandler != null && runMessageRefresh != null) {
			mHandler.removeCallbacks(runMessageRefresh);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mHandler != null && runMessageRefresh != null) {
			// Removing before posting keeps a single pending refresh when a run is still queued.
			mHandler.removeCallbacks(runMessageRefresh);
			mHandler.postDelayed(runMessageRefresh, MessageRefreshInterval);
		}
		super.onResume();
	}
}
