/*
 * Shows the admin a list of sellers, with a long-press menu to sign in as a seller, message a
 * seller or delete one, and a sliding chat panel for messages. The SellerUser whose Sellers fill
 * the list must be set before the view is built, either through passSellerUserToFragment or from
 * the saved state bundle. Opening a chat sets selectedSeller, loads its messages over HTTP with
 * Ion, and keeps a Handler reloading them every messageRefreshInterval milliseconds. Collapsing
 * the panel or pausing stops the reload, and callbacks that arrive after the chat closed return
 * early because selectedSeller is null.
 */
package com.velvidor.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvidor.activities.admin.AdminSellerListActivity;
import com.velvidor.activities.admin.IAdminFragmentCommunicator;
import com.velvidor.activities.listviewadapters.AdminSellerListAdapter;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.adapters.SellerMessageAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IMessageCallback;
import com.velvidor.customControls.SlidingUpPanelLayout;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.DirectLinkHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.Device;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerUser;
import com.velvidor.model.UserMessage;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

public class AdminSellersTab extends Fragment implements IAdminFragmentCommunicator, IMessageCallback {


	/**
	 * Holds the sellers shown in the list; initSellerList reads user.Sellers, so this must be
	 * non-null before onCreateView runs.
	 */
	SellerUser user;
	LocalUser localUser;
	Activity activity;
	AdminSellerListAdapter findSellerAdapter;
	ListView lvAdminSellers;

	public SlidingUpPanelLayout spAdminChat;
	ListView listViewComment;
	ProgressBar pbLoadingMessage;
	TextView tvPanelTitle;
	ImageView imgSend;
	EditText etComment;
	SellerMessageAdapter adapter;
	/**
	 * Seller whose chat is open, or null when none is; the refresh loop and the message callbacks
	 * check it before touching the panel.
	 */
	Seller selectedSeller;
	ArrayList<UserMessage> messages;

	/**
	 * Delay in milliseconds between chat reloads, so 20000 means every 20 seconds while a chat is
	 * open.
	 */
	int messageRefreshInterval = 20000;
	// chat
	final Handler mHandler = new Handler();

	public static AdminSellersTab newInstance() {
		return new AdminSellersTab();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the dialogs, toasts and Ion requests that later callbacks fire.
		this.activity = activity;
		localUser = new LocalUser(activity.getApplicationContext());

		}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Saves the seller user so a recreated fragment can rebuild its list without another
		// passSellerUserToFragment call.
		if (user != null)
			icicle.putSerializable("user", user);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frgm_admin_sellers, null);

		spAdminChat = (SlidingUpPanelLayout) root.findViewById(R.id.spAdminChat);
		listViewComment = (ListView) root.findViewById(R.id.listViewComment);
		tvPanelTitle = (TextView) root.findViewById(R.id.tvPanelTitle);
		pbLoadingMessage = (ProgressBar) root.findViewById(R.id.pbLoadingMessage);
		imgSend = (ImageView) root.findViewById(R.id.imgSend);
		etComment = (EditText) root.findViewById(R.id.etComment);
		
		lvAdminSellers = (ListView) root.findViewById(R.id.lvAdminSellers);

		if (savedInstanceState != null) {
			// A user already passed in by the host takes precedence over the saved copy.
			if (user == null) {
				user = (SellerUser) savedInstanceState.getSerializable("user");

			}
		}

		// Must run after user is set, because it reads user.Sellers and may open the chat for a
		// preselected seller.
		initSellerList();
		lvAdminSellers.setFocusable(true);

		lvAdminSellers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				arg1.setSelected(true);
				// A plain tap opens the seller through DirectLinkHelper; chat and the other
				// actions are in the long-press menu registered below.
				DirectLinkHelper.jumpTo((Seller) lvAdminSellers.getItemAtPosition(position), activity);
			}
		});

		spAdminChat.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelExpanded(View panel) {
			}

			@Override
			public void onPanelCollapsed(View panel) {
				// Collapsing ends the chat: clearing selectedSeller makes late callbacks return
				// early, and removing the runnable stops the periodic reload.
				selectedSeller = null;
				if (mHandler != null && runMessageRefresh != null)
					mHandler.removeCallbacks(runMessageRefresh);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});

		registerForContextMenu(lvAdminSellers);
		return root;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.menu_admin_seller_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections reach every fragment in the activity, so a tab that is not
		// visible declines and leaves the item to the visible one.
		if (this.getUserVisibleHint() == false)
			return false;

		// info.position is the long-pressed row, so the seller is read from the list at that
		// position.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final Seller seller = (Seller) lvAdminSellers.getItemAtPosition(info.position);
		switch (item.getItemId()) {
			case R.id.menu_admin_seller_item_login:
				login(seller);
				return true;
			case R.id.menu_admin_seller_item_message:
				selectedSeller = seller;
				openChatPanel();
				return true;
			case R.id.menu_admin_seller_item_delete:
				// Deletion happens only after the user confirms in this dialog.
				AlertDialog diaBox = AskOption(seller);
				diaBox.show();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	private void openChatPanel() {
		// loadMessages relies on the caller having set selectedSeller; it fetches immediately and
		// schedules the next reload.
		loadMessages();
		tvPanelTitle.setText("Message to " + selectedSeller.Name);

		mHandler.postDelayed(runMessageRefresh, messageRefreshInterval);
		spAdminChat.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		// The listener is replaced on each open and reads selectedSeller when tapped, so the
		// message goes to whichever seller's chat is open at that moment.
		imgSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String msg = etComment.getText().toString();
				if (msg != null && msg.length() > 0) {
					UserMessage message = UserMessage.createAdminMessageToSeller(selectedSeller, msg);
					// postMessage receives this fragment as its IMessageCallback.
					message.postMessage(AdminSellersTab.this, selectedSeller, localUser);
					etComment.setText("");
					DeviceHelper.hideSoftKeyboard(getActivity());
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Stops the reload while the fragment is not shown.
		if (mHandler != null && runMessageRefresh != null)
			mHandler.removeCallbacks(runMessageRefresh);
		super.onPause();
	}
	@Override
	public void onResume() {
		if (mHandler != null && runMessageRefresh != null){
			// Restarts the reload only if a chat was open when the fragment paused, waiting a full
			// interval before the first fetch.
			if(selectedSeller!=null)
				mHandler.postDelayed(runMessageRefresh, messageRefreshInterval);
		}
		super.onResume();
	}

	Runnable runMessageRefresh = new Runnable() {
		public void run() {
			loadMessages();
		}
	};

	private void loadMessages() {
		// Does nothing when no chat is open, which is how the reload loop ends after the panel
		// collapses.
		if (selectedSeller != null) {
			// Without a network no request is made, but the reload is still rescheduled below, so
			// it tries again on the next tick.
			if (Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
				pbLoadingMessage.setVisibility(View.VISIBLE);
				Ion.with(getActivity().getApplicationContext()).load(UserMessage.getAdminSellerMessageUrl(selectedSeller))
								.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password)).asJsonArray().withResponse()
								.setCallback(new FutureCallback<Response<JsonArray>>() {
									@Override
									public void onCompleted(Exception e, Response<JsonArray> result) {
										// On a request error the spinner stays visible and the
										// message list is left as it was.
										if (e == null) {
											pbLoadingMessage.setVisibility(View.INVISIBLE);
											if (HttpResponseHelper.isResponseJsonArrayOk(result)) {
												messages = UserMessage.getMessages(result.getResult());
												// fill messages; a chat closed meanwhile has no seller to show them for
												if (messages.size() > 0 && selectedSeller != null) {
													adapter = new SellerMessageAdapter(getActivity(), messages, selectedSeller.Name);
													listViewComment.setAdapter(adapter);
												}
											}
										}
									}
								});
			}

			// Removing pending runs before posting again stops reloads from stacking up each time
			// the runnable fires; a fetch at 0 s schedules the next one at 20 s.
			if (mHandler != null && runMessageRefresh != null)
				mHandler.removeCallbacks(runMessageRefresh);
			mHandler.postDelayed(runMessageRefresh, messageRefreshInterval);
		}
	}

	private void login(Seller seller) {
		// Proceeds only when the seller has a user for the Admin role and the network is up;
		// otherwise the network error message is shown.
		SellerUser sellerUser = seller.getUser(UserRoles.Admin);
		if (sellerUser != null && Utils.isNetworkAvailable(activity)){
			final Device device = new Device(activity);
			final ProgressDialog progressDialog=ControlHelper.showCustomDialog(activity, R.string.loading);
			// Signs in with the seller's user name and the admin's stored password, sending this
			// device's details as the JSON body.
			Ion.with(getActivity()).load("POST", SellerUser.getLoginUrl()).setHeader("Authorization", SecurityHelper.getB64Auth(sellerUser.userName.toString(), localUser.Password))
			.setJsonObjectBody(device).asJsonObject().withResponse()
			.setCallback(new FutureCallback<Response<JsonObject>>() {
		        @Override
		        public void onCompleted(Exception e, Response<JsonObject> result) {
		        	progressDialog.dismiss();
		        	if (e != null) {
		        		ControlHelper.getToast(activity.getApplicationContext(), R.string.error_code_10);
		        		return;
		        	}
		        	// On an accepted response the signed-in seller replaces the stored LocalUser,
		        	// and the seller orders screen starts in a new task that clears the admin's
		        	// back stack.
		        	if(HttpResponseHelper.checkUserResponseCode(result.getHeaders(), activity.getApplicationContext())){
		        		SellerUser user=new SellerUser(activity);
		        		user.initUser(result.getResult());
		                localUser.Create(activity.getApplicationContext(), user.userName, localUser.Password, user.Address, user.userName, user.IsInRole(UserRoles.Global_Admin));
	                	Intent i=new Intent(activity, SellerOrdersActivity.class);
	                	i.putExtra("sellerUser_obj", user);
	                	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                	startActivity(i);
		        	}
		        }
		    });
		}
		else 
			Utils.showMessage(activity, getString(R.string.err_network));
		
	}
	
	/**
	 * Builds the confirmation dialog without showing it; the caller shows it.
	 */
	private AlertDialog AskOption(final Seller seller)
	{
		return new AlertDialog.Builder(activity)
		//set message, title, and icon
		.setTitle("Delete seller")
		.setMessage("Are you sure to delete this seller?")
		.setIcon(R.drawable.ic_media_play)
		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.dismiss();
		        deleteSeller(seller);
		    }   
		})
		.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		})
		.create();
		}

	@Override
	public void callBackWithNewMessage(ArrayList<UserMessage> messages) {
		// Called with the message list after a post; a chat closed meanwhile has no seller to
		// show them for.
		if (selectedSeller == null)
			return;
		// Uses a local adapter and leaves the adapter field as loadMessages last set it.
		SellerMessageAdapter adapter = new SellerMessageAdapter(getActivity(),	messages, selectedSeller.Name);
		listViewComment.setAdapter(adapter);
	}

	private void deleteSeller(Seller seller) {
		if (Utils.isNetworkAvailable(getActivity())) {
			final ProgressDialog progressDialog=new ProgressDialog(activity);
			progressDialog.setMessage("Deleting seller...");
			progressDialog.show();
			
			Ion.with(activity.getApplicationContext()).load("DELETE", seller.getDeleteUrl())
					.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							// Dismissed in the callback on every outcome, before the result is
							// checked.
							progressDialog.dismiss();
							if (e != null) {
								ControlHelper.getToast(activity.getApplicationContext(), R.string.error_code_10);
								return;
							}
							RawHeaders status = result.getHeaders();
							// Only HTTP 204 counts as a successful delete; any other status, or
							// missing headers, shows the generic error.
							if (status != null && status.getResponseCode() == 204) {
								// The host must be AdminSellerListActivity for this cast; its
								// resfreshUser is called after a successful delete.
								AdminSellerListActivity sellerListActivity=(AdminSellerListActivity)getActivity();
								sellerListActivity.resfreshUser();
							} else {
								ControlHelper.getToast(activity.getApplicationContext(), R.string.error_code_10);
							}

						}
					});
		} else
			Utils.showMessage(getActivity(), getResources().getString(R.string.err_network));
	}
	
	

	private void initSellerList() {
		findSellerAdapter = new AdminSellerListAdapter(activity,
				R.layout.find_seller_list_item, user.Sellers, localUser);
		lvAdminSellers.setAdapter(findSellerAdapter);
		// A positive preselected_seller_id extra opens that seller's chat immediately; 0, the
		// default when the extra is absent, means none. An id that is not among user's sellers
		// leaves the panel closed.
		if(getActivity().getIntent().getExtras().getInt("preselected_seller_id", 0)>0)
		{
			selectedSeller=user.getSellerById(getActivity().getIntent().getExtras().getInt("preselected_seller_id", 0));
			if(selectedSeller!=null)
				openChatPanel();
		}
	}

	@Override
	public void passSellerUserToFragment(SellerUser sellerUser) {
		// Only stores the reference, because the list is built from it in onCreateView; a call
		// made after the view exists does not update the list.
		user=sellerUser;
		
	}


}
