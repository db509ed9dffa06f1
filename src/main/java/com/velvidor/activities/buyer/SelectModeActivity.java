/*
 * Serves as the start screen: it fetches home-page slides from the server and shows them in a
 * ViewPager that advances on its own. It also offers login, scanning, seller search, registration
 * and password recovery. Slide timing is shared between the adapter and runSlider through one
 * Handler and one Runnable: building a page cancels any pending tick and schedules a new one,
 * onResume starts a tick and onPause cancels it. The adapter is attached only after the slide data
 * has loaded, because its page count reads that data. Login posts the credentials and routes the
 * user to an admin, product or order screen by role.
 */
package com.velvidor.activities.buyer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidmapsextensions.SupportMapFragment;
import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.activities.login.ForgotPasswordActivity;
import com.velvidor.activities.login.RegistrationActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.database.DBAdapter;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Device;
import com.velvidor.model.HomePage;
import com.velvidor.model.HomePageImageSlides;
import com.velvidor.model.Order;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * actionBar and localUser are not declared in this class, so they are inherited; the content
 * layout is supplied through getLayoutResourceId.
 */
public class SelectModeActivity extends BaseActionBarActivity {

	final DBAdapter dba = new DBAdapter(SelectModeActivity.this);
	public static InputStream databaseInputStream1;
	JSONObject jObject;
	JSONObject JObject1;
	ProgressDialog progressDialog;
	protected Order order;
	LatLng position;
	String seller_info;
	ImageView img_bookmark, img_near, img_map;
	public static List<Seller> values;
	String title, callnumber, description, website;
	SupportMapFragment mapFragment;
	final SellerUser user = null;

	Seller seller1;

	Button btnSellerSearch, btnLogin, btnSpend, btnReceive;
	EditText etLogin, etPassword;

	private LinearLayout layoutLogin;
	private LinearLayout layoutLogo;

	ViewPager imagePager;

	HomePage homePageModel;
	HomeImageAdapter imageAdapter;

	int imageWidth = 0;

	/**
	 * The Handler is created with the activity on the main thread. One Runnable instance is reused
	 * for every tick, so removeCallbacks(runnable) can cancel whatever tick is pending.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			runSlider();
		}
	};

	/**
	 * Builds one ImageView per slide on demand. getCount reads homePageModel.slides, so the
	 * adapter must not be attached to the pager before those slides are loaded.
	 */
	public class HomeImageAdapter extends PagerAdapter {

		Context context;

		HomeImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return homePageModel.slides.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return view == (ImageView) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Each newly built page cancels any pending tick and posts a fresh one below, so the
			// next delay comes from the page built most recently. Example: building page 2, whose
			// slide delay is 3000, posts a 3000 ms tick.
			handler.removeCallbacks(runnable);
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);
			final HomePageImageSlides currentSlide = homePageModel.slides.get(position);

			// Bundled slides show a drawable resource and get no click handler. Remote slides are
			// loaded through ImageHelper with size 400 and become clickable only when they carry a
			// seller address.
			if (currentSlide.getIsImageFromResources())
				imageView.setImageResource(currentSlide.getImageResourcePath());
			else {
				ImageHelper.LoadImageCustomSize(imageView, Seller.getImageURLFull(currentSlide.getImagePath()), 400,
						SelectModeActivity.this);
				if (!StringHelper.isNullOrEmpty(homePageModel.slides.get(position).getSellerAddress())) {

					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens BuyerActivity in find-seller mode and passes the slide's
							// seller address string as the "id" extra.
							Intent i = new Intent(SelectModeActivity.this, BuyerActivity.class);
							i.setAction("action_find_seller");
							i.putExtra("id", homePageModel.slides.get(position).getSellerAddress());
							startActivity(i);
						}
					});
				}
			}

			((ViewPager) container).addView(imageView, 0);
			// first slide waits a fixed 5 seconds, later ones use their own delay
			handler.postDelayed(runnable, (position == 0) ? 5000 : currentSlide.getSlideDelay());
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	@Override
	protected void init() {
		// With readAgain set to true, the defaults in R.xml.settings are read on every call. Only
		// keys with no stored value are written, so the user's own choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, true);

		btnSellerSearch = (Button) findViewById(R.id.btnSellerSearch);
		btnSellerSearch.setOnClickListener(new OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), BuyerFindTabActivity.class);
				// The search screen gets its mode through static Share fields set just before the
				// start, not through intent extras.
				Share.bundlestring = "M";
				Share.home_location = true;
				startActivity(i);
			}
		});
	}

	TextView tvFeatured;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homePageModel = new HomePage();

		// Hides the default icon and title and fills the action bar with the custom home layout,
		// centered horizontally.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.act_custom_home, null);

		android.app.ActionBar.LayoutParams layout = new android.app.ActionBar.LayoutParams(
				android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
		layout.gravity = Gravity.CENTER_HORIZONTAL;

		actionBar.setCustomView(v, layout);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		etLogin = (EditText) findViewById(R.id.etLogin);
		etPassword = (EditText) findViewById(R.id.etPassword);

		layoutLogo = (LinearLayout) findViewById(R.id.layout_middle);
		layoutLogin = (LinearLayout) findViewById(R.id.layout_login);
		// Starts with the logo panel showing. onLoginClick swaps in the login form, and Spend,
		// Register and Forgot Password swap it back.
		layoutLogin.setVisibility(View.GONE);
		layoutLogo.setVisibility(View.VISIBLE);

		// Resets the stored seller-only flag to false and the seller id to -1 each time this
		// screen is created; the Spend button repeats the same reset.
		AppPreferences.getInstance(SelectModeActivity.this).setIsThisSellerOnly(false);
		AppPreferences.getInstance(SelectModeActivity.this).setThisSellerId(-1);

		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		etPassword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done key hides the keyboard and submits. Returning false still lets the
				// editor run its default handling for the action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

					login();

				}
				return false;
			}
		});

		btnSpend = (Button) findViewById(R.id.btnSpend);

		btnSpend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppPreferences.getInstance(SelectModeActivity.this).setIsThisSellerOnly(false);
				AppPreferences.getInstance(SelectModeActivity.this).setThisSellerId(-1);

				layoutLogin.setVisibility(View.GONE);
				layoutLogo.setVisibility(View.VISIBLE);

				// The scan request is carried three ways at once: the static
				// Share.buyer_scanned_act flag, the scan_from_login_page extra and the action_scan
				// action.
				Share.buyer_scanned_act = true;

				Intent i = new Intent(getApplicationContext(), BuyerActivity.class);
				i.putExtra("scan_from_login_page", true);
				i.setAction("action_scan");
				startActivity(i);

			}
		});

		tvFeatured = (TextView) findViewById(R.id.tvFeatured);
		tvFeatured.setText(Html.fromHtml("<a href=\"http://featured-shop.example\">Featured Shop</a> - Ideal for promotial use"));
		// Without LinkMovementMethod, the link built by Html.fromHtml would render but would not
		// respond to taps.
		tvFeatured.setMovementMethod(LinkMovementMethod.getInstance());

		imagePager = (ViewPager) findViewById(R.id.imagePager);

		imageAdapter = new HomeImageAdapter(this);

		// Runs last, so imagePager and imageAdapter already exist when the response callback uses
		// them.
		loadHomePage();
	}

	@SuppressLint("NewApi")
	private void loadHomePage() {
		// Without a network, the user sees err_network and the pager keeps no adapter.
		if (Utils.isNetworkAvailable(this)) {
			
			Ion.with(this)
			.load(ServiceURL.serverURL.concat("HomePage/"))
			.asJsonObject()
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonObject>>() {

				@Override
				public void onCompleted(Exception e, Response<JsonObject> result) {
					// Failures are silent: an exception, or a response that checkUserResponseCode
					// rejects, leaves the pager with no adapter and no slides.
					if (e == null) {
						if (HttpResponseHelper.checkUserResponseCode(result.getHeaders(), getApplicationContext())) {
							homePageModel.load(result.getResult());
							// Attaching the adapter makes the pager build its first pages, and
							// their instantiateItem calls schedule the first tick.
							imagePager.setAdapter(imageAdapter);
							imagePager.setCurrentItem(0);
						}
					}
				}
			});


		} else {
			Utils.showMessage(this, getString(R.string.err_network));
		}
	}

	/**
	 * Sends the typed user name and password as an Authorization header built by SecurityHelper,
	 * with this device's data as the JSON body. It then maps the response to an error text or to a
	 * role-specific screen.
	 */
	private void login() {
		if (Utils.isNetworkAvailable(this)) {
			final TextView tvLoginError = (TextView) findViewById(R.id.tvLoginError);
			Device device = new Device(getApplicationContext());
			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, R.string.loading);
			Ion.with(this)
			.load("POST", SellerUser.getLoginUrl())
			.setHeader("Authorization",
					SecurityHelper.getB64Auth(etLogin.getText().toString(), etPassword.getText().toString()))
					.setJsonObjectBody(device)
					.asJsonObject()
					.withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							// The dialog is dismissed first, so it closes on every outcome,
							// including exceptions.
							progressDialog.dismiss();
							// An exception, missing headers or any status other than 200 or 401
							// shows error_code_17; only a 401 shows error_code_16.
							if (e != null) {
								tvLoginError.setText(R.string.error_code_17);					
								return;
							}

							RawHeaders status = result.getHeaders();
							if (status != null) {							
								if (status.getResponseCode() == 200) {
									tvLoginError.setText("");
									SellerUser user = new SellerUser(SelectModeActivity.this);
									user.initUser(result.getResult());

									// Stores the login locally before navigating. The password is
									// read from the field again here, after the request has
									// completed.
									localUser.Create(SelectModeActivity.this, user.userName, etPassword.getText().toString(), user.Address, user.userName, user.IsInRole(UserRoles.Global_Admin));
									Intent i;
									// Global_Admin is tested first, so a user who also holds
									// Products_Only still goes to the admin dashboard. Users with
									// neither role get SellerOrdersActivity, and every branch
									// passes the user as sellerUser_obj.
									if (user.IsInRole(UserRoles.Global_Admin)) {
										i = new Intent(SelectModeActivity.this, AdminDashboardActivity.class);
										i.putExtra("sellerUser_obj", user);
									} else {
										if (user.IsInRole(UserRoles.Products_Only)) {
											i = new Intent(SelectModeActivity.this, ProductTabsActivity.class);
										} else{
											i = new Intent(SelectModeActivity.this, SellerOrdersActivity.class);
										}
										i.putExtra("sellerUser_obj", user);
									}
									// NEW_TASK combined with CLEAR_TASK empties the back stack, so
									// Back from the next screen cannot return here.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);

								}
								else if (status.getResponseCode() == 401) { 
									tvLoginError.setText(R.string.error_code_16);
								}
								else { 
									tvLoginError.setText(R.string.error_code_17);
								}
							} else {
								tvLoginError.setText(R.string.error_code_17);
							}
						}
					});
		} else {
			Utils.showMessage(this, getString(R.string.err_network));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts ticking when the screen returns, because onPause removed any pending tick.
		handler.postDelayed(runnable, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (handler != null)
			handler.removeCallbacks(runnable);
	}

	/**
	 * Advances one page. After the last page it resets the adapter and jumps back to page 0.
	 * Example with 4 slides: from page 2 it goes to 3; from page 3 the next index 4 is >= 4, so it
	 * wraps to 0.
	 */
	private void runSlider() {
		// With no adapter or no slides, nothing happens and nothing is rescheduled here.
		// Rescheduling comes from instantiateItem, onResume, or below for the last slide.
		if (imageAdapter != null && imageAdapter.getCount() > 0) {

			int nextSlideIndex = imagePager.getCurrentItem() + 1;

			if (nextSlideIndex >= imageAdapter.getCount()) {
				// Re-setting the adapter makes the pager rebuild its pages, so instantiateItem
				// runs again and schedules the next tick.
				imagePager.setAdapter(imageAdapter);
				nextSlideIndex = 0;
			}

			imagePager.setCurrentItem(nextSlideIndex, true);
			// The last slide was built beside the one before it, so no instantiateItem schedules
			// the start over from it.
			if (nextSlideIndex > 0 && nextSlideIndex == imageAdapter.getCount() - 1)
				handler.postDelayed(runnable, homePageModel.slides.get(nextSlideIndex).getSlideDelay());
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_main_new;
	}

	/**
	 * Puts the panels back to the logo view before leaving, so the login form is hidden on return.
	 * CLEAR_TOP removes activities above an existing RegistrationActivity in the task.
	 */
	public void onRegisterClick(View v) {
		layoutLogin.setVisibility(View.GONE);
		layoutLogo.setVisibility(View.VISIBLE);
		Intent i = new Intent(SelectModeActivity.this, RegistrationActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
	}

	/**
	 * Shows the login form in place of the logo and focuses the user name field. SHOW_IMPLICIT is
	 * only a request, which the system may ignore.
	 */
	public void onLoginClick(View v) {
		layoutLogin.setVisibility(View.VISIBLE);
		layoutLogo.setVisibility(View.GONE);
		etLogin.requestFocus();
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			mgr.showSoftInput(etLogin, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	public void onForgerPSWClick(View v) {
		layoutLogin.setVisibility(View.GONE);
		layoutLogo.setVisibility(View.VISIBLE);
		Intent i = new Intent(SelectModeActivity.this, ForgotPasswordActivity.class);
        startActivity(i);
	}
	
	@SuppressLint("ShowToast")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, this starts the device home screen and finishes the
		// activity, so Back takes the user to the launcher.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

		finish();
	}

}
