/*
 * Lets a logged-in seller edit their shop profile, opening hours, payment addresses, picture and
 * video on one preference screen, sending each change to the server as soon as it is made. Each
 * preference's summary holds the value being edited: change listeners write the new value into the
 * summary, and onSettingsSave then copies every summary into the SellerUser model and posts it
 * through saveSeller. A local four-digit PIN, stored in the default shared preferences, can guard
 * the payment address dialogs. The PIN keypad, time picker and opening-hours dialog share activity
 * fields such as userEntered, time and openh. Results from the camera, gallery, shipping screen
 * and QR scanner come back through onActivityResult, keyed by request code.
 */
package com.velvidor.activities.seller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.common.Country;
import com.velvidor.activities.common.FullScreenImageActivity;
import com.velvidor.activities.seller.settings.SellerShippingSettingActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.EntityTypes;
import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.helpers.YoutubeHelper;
import com.velvidor.model.Device;
import com.velvidor.model.LocalUser;
import com.velvidor.model.OpeningHours;
import com.velvidor.model.SellerUser;
import com.velvidor.model.WeekDay;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * The preference list comes from R.xml.settings_pro, and an inflated image section sits above it
 * as a list header. The dialogs opened from this activity are built in code each time; only the
 * time picker goes through the managed onCreateDialog path.
 */
public class SellerSettingsActivity extends PreferenceActivity {
	/**
	 * Comes from the "sellerUser_obj" intent extra. Every save changes its seller object in place
	 * and then posts that object, so it holds the current edited state.
	 */
	protected SellerUser sellerUser;
	@SuppressWarnings("unused")
	private Handler guiThread;
	/**
	 * The action posted a second after a correct PIN; what it does depends on
	 * Share.setting_pin_protection.
	 */
	private Runnable updateTask;
	private Calendar cal;
	/**
	 * The time picker's first hour and minute, read from the clock once in onCreate.
	 */
	private int hour;
	private int min;
	TimePickerDialog mTimePicker;
	ArrayAdapter<String> currencyAdapter;
	Preference listpref;
	protected LocalUser localUser;

	/**
	 * Request code for the shipping screen; a successful return reloads the seller through
	 * refreshSeller.
	 */
	final int SHIPPING_SETTINGS = 1;
	EditTextPreference edit_sellername, edit_sellertype, edit_address,
			edit_city, edit_state, edit_zip, edit_phnumber, edit_website,
			edit_email, edit_lat, edit_lng, edit_otherinfo;
	CheckBoxPreference ch_pinpro, usecurrent, ch_privacy,
			ch_newOrderNotifications;
	Preference pref, openinghours, findMapCoordintes, paymentaddress,
			paymentaddress_bitcoincash, paymentaddress_litecoin,
			paymentaddress_potcoin, co_country, deleteSeller,
			fixedRateShipping, edit_sellervideo;

	TextView txt_mon_start, txt_tues_start, txt_wed_start, txt_thu_start,
			txt_fri_start, txt_sat_start, txt_sun_start, txt_mon_end,
			txt_tues_end, txt_wed_end, txt_thu_end, txt_fri_end, txt_sat_end,
			txt_sun_end;
	/**
	 * One shared dialog that shows the opening-hours validation messages; its message is replaced
	 * before each show.
	 */
	AlertDialog alert_event;
	/**
	 * Tells timePickerListener which label and day get the picked time. Values 1 to 14 run Monday
	 * to Sunday, odd for the opening time and even for the closing time; for example, 6 means
	 * Wednesday's closing time.
	 */
	int time;
	SharedPreferences sharedpreferences;
	/**
	 * user_onoff is "on" while PIN protection is active. userPin is the PIN the keypad compares
	 * against, and userEntered holds the digits typed so far.
	 */
	String user_pin, user_question, user_answer, user_onoff, userPin,
			userEntered;
	LinearLayout lnr_forget;
	/**
	 * Id passed to showDialog so that onCreateDialog builds the time picker.
	 */
	static final int TIME_DIALOG_ID = 1111;
	/**
	 * The file last sent to the upload endpoint, whether it came from the camera or the gallery.
	 */
	File uploadedImageFile;

	/**
	 * Where the camera app is asked to write its photo. It is kept in the saved state because the
	 * result can arrive in a recreated activity.
	 */
	Uri outputFileUri;
	ImageView imgProductImage;
	ProgressBar pbUploadPhoto;
	/**
	 * The coin whose address dialog was opened last; a QR scan result is stored under this coin.
	 */
	SupportedAltcoins scannedCoin;
	// The coin whose address row asked for the PIN; its dialog opens after the right PIN.
	SupportedAltcoins pinCoin = SupportedAltcoins.Bitcoin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.setOrientation(this);
        // This extra must be present: everything below calls sellerUser.getUserSeller() without a
        // null check.
        sellerUser = (SellerUser) getIntent().getSerializableExtra("sellerUser_obj");
		// Brings back the camera target after recreation, so that request 200 can still find the
		// photo.
		if (savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("outputFileUri");
		}
        
		cal = Calendar.getInstance();
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);
		// When the server has no working hours, the editor starts in its disabled state with empty
		// days.
		openh = new OpeningHours();
		if (sellerUser.getUserSeller().WorkingHours != null) {
			openh = sellerUser.getUserSeller().WorkingHours;
		} else {
			openh.isDisabled = true;
		}
		linf = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		linf = LayoutInflater.from(this);
		// Loads the PIN state: the PIN, the recovery question and answer, the on/off switch, and
		// the "initialization" marker that set_password writes once a PIN exists.
		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(SellerSettingsActivity.this);
		user_pin = sharedpreferences
				.getString("pin", "");
		user_question = sharedpreferences.getString("question", "");
		user_answer = sharedpreferences.getString("answer", "");
		user_onoff = sharedpreferences.getString("setpin", "");
		initialization = sharedpreferences.getString("initialization", "");
		userPin = user_pin;
		userEntered = "";
		// Reusable alert for opening-hours validation; its only button dismisses it.
		alert_event = new AlertDialog.Builder(SellerSettingsActivity.this)
				.create();
		alert_event.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert_event.dismiss();
			}
		});
		// getlocation returns 0.0 for both values when no enabled provider has a last known fix.
		// The "use current" checkbox later treats that as "no location".
		double[] d = getlocation();
		Share.cur_lat = d[0];
		Share.cur_lng = d[1];
		localUser = new LocalUser(getApplicationContext());
		// Preferences must be added before the findPreference lookups below, or they would return
		// null.
		addPreferencesFromResource(R.xml.settings_pro);
		setContentView(R.layout.activity_btn);
		
		ListView v = getListView();
		
		// The image header is inflated separately and attached with addHeaderView further down, so
		// it scrolls with the preference list.
		View header = View.inflate(SellerSettingsActivity.this, R.layout.image_section, null);
		imgProductImage = (ImageView)header.findViewById(R.id.imgProductImage);
		pbUploadPhoto = (ProgressBar)header.findViewById(R.id.pbUploadPhoto);
		
		// Only a seller that already has an image loads it. The spinner replaces the image until
		// Ion finishes, and the callback ignores the error argument, so the image view comes back
		// even when loading fails.
		if(sellerUser.getUserSeller().hasImage())
		{
			imgProductImage.setVisibility(View.GONE);
			pbUploadPhoto.setVisibility(View.VISIBLE);
			Ion.with(SellerSettingsActivity.this)
				.load(sellerUser.getUserSeller().getImageURLThumbDetails())
				.noCache()
				.withBitmap()
				.deepZoom()
				.intoImageView(imgProductImage)
				.setCallback(new FutureCallback<ImageView>() {
					@Override
					public void onCompleted(Exception e, ImageView result) {
						imgProductImage.setVisibility(View.VISIBLE);
						pbUploadPhoto.setVisibility(View.GONE);
					}
				});
			
			// A tap opens the full-size image URL in FullScreenImageActivity.
			imgProductImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {   
					Intent	fullScreenIntent = new Intent(v.getContext(), FullScreenImageActivity.class);
					fullScreenIntent.putExtra("imageName", sellerUser.getUserSeller().getImageURLFull());
					startActivity(fullScreenIntent);
				}
			});
		}
		Button btnTakePhoto = (Button)header.findViewById(R.id.btnTakePhoto);
		btnTakePhoto.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The photo goes to a new file in the external storage root, named by the current
				// millisecond time. The Uri is kept in a field because onActivityResult needs it
				// and the camera result itself carries no path here.
				outputFileUri = Uri
						.fromFile(new File(Environment.getExternalStorageDirectory(), "fname_"
								+ String.valueOf(System.currentTimeMillis()) + ".jpg"));
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

				// Request 200 is handled in onActivityResult, which displays the file and uploads
				// it.
				startActivityForResult(cameraIntent, 200);
			}
			
		});
		
		Button btnSelectFromGalary = (Button)header.findViewById(R.id.btnSelectFromGalary);
		btnSelectFromGalary.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Request 300 returns a content Uri that onActivityResult turns into a file path
				// before decoding and uploading it.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				
				startActivityForResult(intent, 300);
			}
			
		});
		
		v.addHeaderView(header);
		
		
		// Single-choice rows for the currency picker; the chosen string becomes the currency
		// preference's summary, which onSettingsSave stores as CurrencyCode.
		currencyAdapter = new ArrayAdapter<String>(SellerSettingsActivity.this,
				android.R.layout.select_dialog_singlechoice,
				CurrencyHelper.getCurrencylist());

		listpref = findPreference("currency");
		edit_sellername = (EditTextPreference) findPreference("sellername");
		edit_sellertype = (EditTextPreference) findPreference("sellertype");
		edit_address = (EditTextPreference) findPreference("address");
		edit_city = (EditTextPreference) findPreference("city");
		edit_state = (EditTextPreference) findPreference("state");
		edit_zip = (EditTextPreference) findPreference("zip");
		edit_phnumber = (EditTextPreference) findPreference("phonenumber");
		edit_email = (EditTextPreference) findPreference("email");
		edit_website = (EditTextPreference) findPreference("website");
		edit_lat = (EditTextPreference) findPreference("lat");
		edit_lng = (EditTextPreference) findPreference("lon");
		edit_otherinfo = (EditTextPreference) findPreference("otherinfo");
		usecurrent = (CheckBoxPreference) findPreference("usecurrent");
		// Always starts unchecked, so the stored coordinates are shown first and device
		// coordinates replace them only when the user ticks it.
		usecurrent.setChecked(false);
		ch_privacy = (CheckBoxPreference) findPreference("ch_privacy");
		ch_newOrderNotifications = (CheckBoxPreference) findPreference("ch_newOrderNotifications");
		co_country = findPreference("co_country");
		ch_pinpro = (CheckBoxPreference) findPreference("ch_pinpro");
		paymentaddress = findPreference("paymentaddress");
		paymentaddress_litecoin = findPreference("paymentaddress_litecoin");
		paymentaddress_potcoin = findPreference("paymentaddress_potcoin");
		paymentaddress_bitcoincash = findPreference("paymentaddress_bitcoincash");

		findMapCoordintes = findPreference("findMapCoordintes");
		findMapCoordintes
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Uri uri = Uri.parse("http://www.mapcoordinates.net/en");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return true;
					}

				});

		deleteSeller = findPreference("deleteSeller");
		ServiceURL.getEntityByIdURL(EntityTypes.SellerUser, sellerUser.getUserSeller().ID);
		deleteSeller
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						AlertDialog myQuittingDialogBox = new AlertDialog.Builder(SellerSettingsActivity.this).setTitle("Delete")
								.setMessage("Account and other information like products, orders, users etc will be deleted.")
								.setIcon(R.drawable.ic_media_play)
								.setPositiveButton("Delete",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();	
												// Without a network, only an error message is shown
												// and nothing is deleted.
												if (Utils.isNetworkAvailable(SellerSettingsActivity.this)) {
													final ProgressDialog progressDialog = ControlHelper
															.showCustomDialog(SellerSettingsActivity.this, R.string.deleting);
													com.koushikdutta.async.future.Future<Response<JsonObject>> responseFuture;
			
													// Sends an HTTP DELETE to the seller's delete URL,
													// with an Authorization header built from the
													// locally stored login and password.
													responseFuture = Ion
															.with(getApplicationContext())
															.load("DELETE", sellerUser.getUserSeller().getDeleteUrl())
															.setHeader( "Authorization",
																	SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
															.asJsonObject().withResponse();
			
													responseFuture.setCallback(new FutureCallback<Response<JsonObject>>() {
			
														@Override
														public void onCompleted(Exception e, Response<JsonObject> result) {
															progressDialog.dismiss();
															// The success dialog appears only when there was no
															// transport error and HttpResponseHelper accepts the
															// response headers. A transport error just closes
															// the progress dialog.
															if (e == null) {
																RawHeaders status = result.getHeaders();
																if (HttpResponseHelper.checkUserResponseCode(status,SellerSettingsActivity.this)) {
																	AlertDialog.Builder builder = new AlertDialog.Builder(SellerSettingsActivity.this);
																	builder.setMessage("Seller account was deleted")
																	.setCancelable(false)
																	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																		public void onClick( DialogInterface dialog,int id) 
																		{ 
																			// Logs the local user out, opens the mode selection
																			// screen and finishes this activity, so Back cannot
																			// return to the deleted account.
																			localUser.LogOut(SellerSettingsActivity.this);																
																		    Intent i = new Intent(SellerSettingsActivity.this, SelectModeActivity.class);
																			startActivity(i);
																			SellerSettingsActivity.this.finish();
																		}
																		});
																	AlertDialog alert = builder.create();
																	alert.show();
																}
															}
															
														}
													});
												} else {
													Utils.showMessage(SellerSettingsActivity.this, getResources().getString(R.string.err_network));
												}
												
												
											}
										}).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();		
												return;
											}
										}).create();
								myQuittingDialogBox.show();
						return true;
					}

				});

		openinghours = findPreference("openinghours");
		openinghours
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Set_POPOpeningHours();
						return true;
					}

				});
		
		fixedRateShipping = findPreference("fixedRateShipping");
		fixedRateShipping
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Passes the same seller object along. Using SHIPPING_SETTINGS as the
						// request code makes a successful return reload the seller from the
						// server.
						Intent i = new Intent(SellerSettingsActivity.this, SellerShippingSettingActivity.class);
						i.putExtra("sellerUser_obj", sellerUser);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(i, SHIPPING_SETTINGS);
						return true;
					}
				});
		
		edit_sellervideo = findPreference("sellervideo");
		edit_sellervideo.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						setVideo();
						return true;
					}

				});

		// The checkbox shows the inverse of PrivacySwitchOff; onSettingsSave inverts it back when
		// it saves.
		ch_privacy.setChecked(!SellerSettingsActivity.this.sellerUser.getUserSeller().PrivacySwitchOff);
		ch_newOrderNotifications.setChecked(SellerSettingsActivity.this.sellerUser.getUserSeller().newOrderNotification);

		ch_privacy
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// A change listener runs before the checkbox stores its new value. The
						// value is therefore set by hand first, because onSettingsSave reads
						// isChecked().
						ch_privacy.setChecked(newValue.equals((true)));
						onSettingsSave();
						return true;
					}

				});

		ch_newOrderNotifications
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						ch_newOrderNotifications.setChecked(newValue.equals((true)));
						onSettingsSave();
						return true;
					}

				});

		// Mirrors the "setpin" preference: only the exact value "on" checks the box.
		if (user_onoff.equals("on")) {
			ch_pinpro.setChecked(true);
		} else {
			ch_pinpro.setChecked(false);
		}

		// These summaries are both what the user sees and what onSettingsSave reads back, so a
		// field left out here would be saved as its XML default summary.
		edit_sellername.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Name));
		edit_sellertype.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Description));
		edit_address.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Street1));
		edit_city.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().City));
		edit_state.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().State));
		edit_zip.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Zip));
		edit_phnumber.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Phone));
		edit_email.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Email));
		edit_sellervideo.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().YoutubeVideoLink));
		// The website is passed through StringHelper.convertToURL both for display and for
		// editing, and the change listener does the same, so the stored Website is always the
		// converted form.
		edit_website.setSummary(StringHelper.convertToURL(sellerUser.getUserSeller().Website));
		edit_website.setText(StringHelper.convertToURL(sellerUser.getUserSeller().Website));
		edit_lat.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().getLatitude()));
		edit_lng.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().getLongitude()));
		// The summary shows only a 15-character cut of the first line. The full text is kept in
		// otherInfoFullValue, which onSettingsSave uses for OtherInfo instead of the summary.
		edit_otherinfo.setSummary(StringHelper.cutStringFirstLine(sellerUser.getUserSeller().OtherInfo,15));
		otherInfoFullValue = sellerUser.getUserSeller().OtherInfo;
		
		edit_sellername.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Name));
		edit_sellertype.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Description));
		edit_address.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Street1));
		edit_city.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().City));
		edit_state.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().State));
		edit_zip.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Zip));
		edit_phnumber.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Phone));
		edit_email.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Email));
		edit_lat.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().getLatitude()));
		edit_lng.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().getLongitude()));
		edit_otherinfo.setText(
				StringHelper.getStringOrEmpty(sellerUser.getUserSeller().OtherInfo));
		// The currency code lives only in this summary; there is no stored preference value behind
		// it.
		listpref.setSummary(sellerUser.getUserSeller().CurrencyCode);

		// Picking a row sets the summary and saves at once; OK saves a second time. Returning
		// false leaves the click for the preference framework to handle as well.
		listpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SellerSettingsActivity.this);
				builder.setTitle("Select Currency");
				builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						onSettingsSave();
					}
				});

				builder.setAdapter(currencyAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int item) {
								listpref.setSummary(currencyAdapter.getItem(item));
								onSettingsSave();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
				return false;
			}
		});

		// Each field listener follows the same order: put the new text into the summary first,
		// then call onSettingsSave, which reads the summaries. Reversing the order would post the
		// old value.
		edit_sellername.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_sellername.setSummary(String.valueOf(newValue));
				// Only the name and website also push the new value into the edit text; the other
				// fields leave the stored text to the preference framework.
				edit_sellername.setText(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_sellertype.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_sellertype.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_address.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_address.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_city.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				edit_city.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_state.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_state.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_zip.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_zip.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_phnumber.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_phnumber.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_email.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				edit_email.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_website.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				// Normalised through convertToURL before it reaches the summary, so the saved
				// Website matches what the field shows.
				edit_website.setSummary(StringHelper.convertToURL(String.valueOf(newValue)));
				edit_website.setText(StringHelper.convertToURL(String.valueOf(newValue)));
				onSettingsSave();
				return true;
			}
		});

		edit_lat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_lat.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_lng.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_lng.setSummary(String.valueOf(newValue));
				onSettingsSave();
				return true;
			}
		});

		edit_otherinfo.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				edit_otherinfo.setSummary(StringHelper.cutStringFirstLine(String.valueOf(newValue),15));
				// Keeps the untruncated text, because the summary set just above holds only the
				// 15-character first-line cut.
				otherInfoFullValue = String.valueOf(newValue);
				onSettingsSave();
				return true;
			}
		});

		// Checking the box copies the device location from Share into the coordinate fields.
		// Unchecking restores the seller's stored coordinates. In both cases a latitude of "0.0"
		// means no location, and both fields are blanked; for example, when getlocation found no
		// fix, Share.cur_lat is 0.0, its string form is "0.0", and the fields become empty.
		usecurrent.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {

				if (newValue.equals((true))) {
					if (String.valueOf(Share.cur_lat).equals("0.0")) {
						edit_lat.setText("");
						edit_lng.setText("");
						edit_lat.setSummary("");
						edit_lng.setSummary("");
					} else {
						edit_lat.setSummary(String.valueOf(Share.cur_lat));
						edit_lng.setSummary(String.valueOf(Share.cur_lng));
						edit_lat.setText(String.valueOf(Share.cur_lat));
						edit_lng.setText(String.valueOf(Share.cur_lng));
					}

				} else {
					if (sellerUser.getUserSeller().getLatitude().equals("0.0")) {
						edit_lat.setText("");
						edit_lng.setText("");
						edit_lat.setSummary("");
						edit_lng.setSummary("");
					} else {
						edit_lat.setText(sellerUser.getUserSeller().getLatitude());
						edit_lng.setText(sellerUser.getUserSeller().getLongitude());
						edit_lat.setSummary(sellerUser.getUserSeller().getLatitude());
						edit_lng.setSummary(sellerUser.getUserSeller().getLongitude());
					}

				}
				onSettingsSave();
				return true;
			}
		});

		// onResume later replaces this summary with Share.Country_name when that field is set, and
		// that summary is what onSettingsSave stores as Country.
		co_country.setSummary(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().Country));
		co_country.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent m = new Intent(SellerSettingsActivity.this,Country.class);
						startActivity(m);
						return true;
					}
				});


		// These summaries are fixed explanations, not the addresses. The addresses themselves are
		// read and written through the seller object in showPaymentAddressDialog.
		paymentaddress.setSummary("This is Your Public Key for BTC Where the Buyer Sends the Payment to");
		paymentaddress_litecoin.setSummary("This is Your Public Key for LTC Where the Buyer Sends the Payment to");
		paymentaddress_potcoin.setSummary("This is Your Public Key for POT Where the Buyer Sends the Payment to");
		paymentaddress_bitcoincash.setSummary("This is Your Public Key for BCH Where the Buyer Sends the Payment to");
		// Each address row first calls onResume to reload the PIN state from preferences, so
		// user_onoff is current. With protection on, the coin is remembered in pinCoin and the
		// keypad opens; the address dialog follows only after a correct PIN. Otherwise the dialog
		// opens directly.
		paymentaddress.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				onResume();
				if (user_onoff.equals("on")){pinCoin = SupportedAltcoins.Bitcoin; setup_password();}
				else{showPaymentAddressDialog(SupportedAltcoins.Bitcoin);}

				return false;
			}
		});
		paymentaddress_bitcoincash.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				onResume();
				if (user_onoff.equals("on")){pinCoin = SupportedAltcoins.Bitcoin_Cash; setup_password();}
				else{showPaymentAddressDialog(SupportedAltcoins.Bitcoin_Cash);}

				return false;
			}
		});
		paymentaddress_litecoin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				onResume();
				if (user_onoff.equals("on")){pinCoin = SupportedAltcoins.Litecoin; setup_password();}
				else{showPaymentAddressDialog(SupportedAltcoins.Litecoin);}

				return false;
			}
		});
		paymentaddress_potcoin.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference pref) {
				onResume();
				if (user_onoff.equals("on")){pinCoin = SupportedAltcoins.Potcoin; setup_password();}
				else{showPaymentAddressDialog(SupportedAltcoins.Potcoin);}
				return false;
			}
		});

		// Ticking the box with a PIN already created only sets "setpin" to "on"; with no PIN yet,
		// set_password creates one. Unticking with a PIN raises Share.setting_pin_protection and
		// asks for the PIN, and a correct entry then clears "setpin". Returning true lets the box
		// change at once; the keypad's Exit button ticks it again if the PIN is never given.
		ch_pinpro
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {

						if (newValue.equals((true))) {
							if (initialization.equals("OK")) {
								SharedPreferences.Editor editor = sharedpreferences
										.edit();
								editor.putString("setpin", "on");
								editor.commit();
							} else {
								set_password();
							}
						} else {
							onResume();
							if (initialization.equals("OK")) {
								Share.setting_pin_protection = true;
								setup_password();
							}
						}
						return true;
					}
				});
	}
	
	/**
	 * The full "other info" text that onSettingsSave stores, set in onCreate and in the otherinfo
	 * change listener.
	 */
	String otherInfoFullValue;
	/**
	 * Builds a dialog for the seller's YouTube video, with buttons to paste from the clipboard,
	 * preview and open help. Only OK saves, and it saves whatever YoutubeHelper.getYouTubeVideoId
	 * returns for the typed text.
	 */
	private void setVideo()
	{
		View view = linf.inflate(R.layout.video_edittext, null);
		final TextView etProductVideo = (TextView)view.findViewById(R.id.etProductVideo);
		etProductVideo.setText(sellerUser.getUserSeller().YoutubeVideoLink);
		final ImageView mBtnPasteYoutube = (ImageView)view.findViewById(R.id.activitySellerAndProduct_btnPasteYoutube);
		mBtnPasteYoutube.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A clipboard value replaces the text only when it is not empty.
				String clipBoardValue = DeviceHelper.readClipBoardValue(getApplicationContext());
				if(!TextUtils.isEmpty(clipBoardValue)){
					etProductVideo.setText(clipBoardValue);
				}
			}
		});
		
		final ImageView mBtnOpenYoutube = (ImageView)view.findViewById(R.id.activitySellerAndProduct_btnOpenYoutube);
		mBtnOpenYoutube.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Non-empty text is treated as a video id and appended to the watch query, so
				// "abc" opens the watch page for id abc. Empty text opens the YouTube home page.
				StringBuilder urlBuilder = new StringBuilder();
				if(!TextUtils.isEmpty(etProductVideo.getText().toString())){
					urlBuilder.append("https://www.youtube.com/watch?v=");
				} else {
					urlBuilder.append("http://www.youtube.com/");
				}
				urlBuilder.append(etProductVideo.getText().toString());
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(urlBuilder.toString())));
			}
		});
		
		final ImageView mBtnYoutubeHelp = (ImageView)view.findViewById(R.id.activitySellerAndProduct_btnYoutubeHelp);
		mBtnYoutubeHelp.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://shop-help.example/help/youtubeseller/youtubeseller.html")));
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Youtube video")
		.setIcon(R.drawable.ic_youtube)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The summary becomes the extracted id, and onSettingsSave copies the summary into
				// YoutubeVideoLink, so the id, not the pasted link, is what gets saved.
				edit_sellervideo.setSummary(YoutubeHelper.getYouTubeVideoId(etProductVideo.getText().toString()));
				onSettingsSave();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog t_dialog = builder.create();
		t_dialog.setView(view);
		// Not cancelable, so the dialog closes only through Ok or Cancel.
		t_dialog.setCancelable(false);
		t_dialog.show();
		
	}

	/**
	 * Managed dialog factory. The activity keeps the dialog it builds for an id, so the picker is
	 * created once, starting at the hour and minute read in onCreate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(SellerSettingsActivity.this,
					timePickerListener, hour, min, false);
			break;
		}
		return dialog;
	}

	/**
	 * Turns the picked 24-hour time into a label and stores it on the matching day of openh,
	 * chosen by the time field. For 14:05 the label is "2 : 5 PM"; for 9:30 it is "9 : 30 AM".
	 * Minutes are not zero-padded, and the day keeps the raw 24-hour values.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			int hour = selectedHour;
			String am_pm = "";
			if (hour > 12) {
				am_pm = "PM";
				hour = hour - 12;
			} else {
				am_pm = "AM";
			}


			if (time == 1) {
				txt_mon_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.monday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 2) {
				txt_mon_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.monday.setClosetHours(selectedHour, selectedMinute);
			} else if (time == 3) {
				txt_tues_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.tuesday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 4) {
				txt_tues_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.tuesday.setClosetHours(selectedHour, selectedMinute);
			} else if (time == 5) {
				txt_wed_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.wednesday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 6) {
				txt_wed_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.wednesday.setClosetHours(selectedHour, selectedMinute);
			} else if (time == 7) {
				txt_thu_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.thursday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 8) {
				txt_thu_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.thursday.setClosetHours(selectedHour, selectedMinute);
			} else if (time == 9) {
				txt_fri_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.friday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 10) {
				txt_fri_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.friday.setClosetHours(selectedHour, selectedMinute);
			} else if (time == 11) {
				txt_sat_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.saturday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 12) {
				txt_sat_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.saturday.setClosetHours(selectedHour, selectedMinute);
			} else if (time == 13) {
				txt_sun_start.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.sunday.setOpenHours(selectedHour, selectedMinute);
			} else if (time == 14) {
				txt_sun_end.setText(hour + " : " + selectedMinute + " " + am_pm);
				openh.sunday.setClosetHours(selectedHour, selectedMinute);
			}
		}
	};

	/**
	 * Used to inflate every dialog layout built on this screen.
	 */
	LayoutInflater linf;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera writes to this file; the activity may be recreated before it answers.
		outState.putParcelable("outputFileUri", outputFileUri);
	}

	/**
	 * Also called directly before each PIN decision, to reread the PIN preferences that the PIN
	 * dialogs may have changed. A country name left in Share replaces the country summary.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(SellerSettingsActivity.this);
		user_pin = sharedpreferences
				.getString("pin", "");
		user_question = sharedpreferences.getString("question", "");
		user_answer = sharedpreferences.getString("answer", "");
		user_onoff = sharedpreferences.getString("setpin", "");
		initialization = sharedpreferences.getString("initialization", "");

		userPin = user_pin;

		if (Share.Country_name != null) {
			co_country.setSummary(Share.Country_name);
		}
		// The flag is lowered right after saving, so a selected country is posted once rather than
		// on every resume.
		if (Share.country_set) {
			onSettingsSave();
			Share.country_set = false;
		}

	}

	/**
	 * Holds "OK" once set_password has stored a PIN, question and answer. Until then, turning
	 * protection on opens set_password instead of only flipping "setpin".
	 */
	String initialization;

	/**
	 * Shows the address for one coin in an editable field. Save stores the typed text on the
	 * seller and posts it. Scan launches the QR scanner, whose result is stored in
	 * onActivityResult under scannedCoin.
	 */
	public void showPaymentAddressDialog(final SupportedAltcoins coin) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Payment Address for " + coin.getName());
		final EditText input = new EditText(this);
		alert.setView(input);
		// Prefills the coin's current address; StringHelper.getStringOrEmpty shows an empty field
		// when none is stored.
		input.setText(StringHelper.getStringOrEmpty(sellerUser.getUserSeller().getCheckoutAltcoinPaymentAddress(coin)));
		// Remembered here because the scan result comes back later in onActivityResult with no
		// coin attached.
		scannedCoin = coin;

		// The scan replaces the address without saving any text typed into this dialog.
		alert.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				IntentIntegrator integrator = new IntentIntegrator(SellerSettingsActivity.this);
				integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.cancel();
					}
				});

		alert.setNeutralButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sellerUser.getUserSeller().setPaymentAddress(coin, input.getText().toString());

				dialog.cancel();
				onSettingsSave();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Returns {latitude, longitude} from the first enabled provider that has a last known fix. It
	 * returns {0.0, 0.0} when no provider has one or none is enabled.
	 */
	private double[] getlocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);

		/* Use the last known location of the first enabled provider that has one */
		Location l = null;

		// Providers are tried in the order LocationManager lists them; the first non-null fix
		// wins.
		for (int i = 0; i < providers.size(); i++) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}

		double[] gps = new double[2];
		if (l != null) {
			gps[0] = l.getLatitude();
			gps[1] = l.getLongitude();
		}

		return gps;

	}

	/**
	 * Copies every summary, both checkboxes and the full "other info" text into the seller object,
	 * then posts it. Callers must update the relevant summary or checkbox before calling, because
	 * only those are read here.
	 */
	public void onSettingsSave() {
		sellerUser.getUserSeller().PaymentAddress = sellerUser.getUserSeller().PaymentAddress;
		sellerUser.getUserSeller().Name = edit_sellername.getSummary().toString();
		sellerUser.getUserSeller().Description = edit_sellertype.getSummary().toString();
		sellerUser.getUserSeller().Street1 = edit_address.getSummary().toString();
		sellerUser.getUserSeller().City = edit_city.getSummary().toString();
		sellerUser.getUserSeller().State = edit_state.getSummary().toString();
		sellerUser.getUserSeller().Zip = edit_zip.getSummary().toString();
		sellerUser.getUserSeller().Country = co_country.getSummary().toString();
		// A null summary on any of these preferences would throw here, so every one of them needs
		// a summary set first.
		sellerUser.getUserSeller().CurrencyCode = listpref.getSummary().toString();
		sellerUser.getUserSeller().Phone = edit_phnumber.getSummary().toString();
		sellerUser.getUserSeller().Email = edit_email.getSummary().toString();
		sellerUser.getUserSeller().Website = edit_website.getSummary().toString();
		sellerUser.getUserSeller().setLatitude(edit_lat.getSummary().toString());
		sellerUser.getUserSeller().setLongitude(edit_lng.getSummary().toString());
		sellerUser.getUserSeller().OtherInfo = otherInfoFullValue;
		// Inverted back from the privacy checkbox, which shows the opposite of PrivacySwitchOff.
		sellerUser.getUserSeller().PrivacySwitchOff = !ch_privacy.isChecked();
		sellerUser.getUserSeller().newOrderNotification = ch_newOrderNotifications.isChecked();
		sellerUser.getUserSeller().YoutubeVideoLink = edit_sellervideo.getSummary().toString();
		saveSeller();
	}

	/**
	 * Posts the whole seller object as a JSON body to its update URL with basic credentials. A
	 * transport error shows a toast; otherwise HttpResponseHelper judges the response headers.
	 * Without a network, nothing is sent and only a message appears.
	 */
	private void saveSeller() {
		if (Utils.isNetworkAvailable(SellerSettingsActivity.this)) {
			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(
					SellerSettingsActivity.this, R.string.updating);
			com.koushikdutta.async.future.Future<Response<JsonObject>> postObj;
			postObj = Ion
					.with(getApplicationContext())
					.load("POST", sellerUser.getUserSeller().getSellerUpdateUrl())
					.setHeader( "Authorization",
							SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.setJsonObjectBody(sellerUser.getUserSeller())
					.asJsonObject().withResponse();

			postObj.setCallback(new FutureCallback<Response<JsonObject>>() {
				@Override
				public void onCompleted(Exception e, Response<JsonObject> result) {
					progressDialog.dismiss();
					if (e != null) {
						ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
					} else {
					    HttpResponseHelper.checkUserResponseCode(result.getHeaders(), getApplicationContext());
					}
				}
			});
		} else {
			Utils.showMessage(SellerSettingsActivity.this, getResources().getString(R.string.err_network));		
		}
	}

	/**
	 * Sends each result to its handler by request code, but only for RESULT_OK, so a cancelled
	 * camera, gallery, shipping or scan result is ignored. Any exception from the handlers is
	 * caught and printed here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
					case 200:
						// Shows the photo the camera wrote to outputFileUri and uploads that file
						// directly.
						imgProductImage.setImageURI(outputFileUri);
			
						uploadedImageFile = new File(outputFileUri.getPath());
						UploadImage(uploadedImageFile, false);	
						break;
					case 300:
						if (data != null) {
							// The picked content Uri is turned into a file path by ImageHelper.
							// The bitmap is decoded from that file, copied by seavImg into the
							// screenshot folder and shown, and the original file is uploaded.
							Uri selectedImage = ImageHelper.getImageURI(data);
							String path = ImageHelper.getPath( SellerSettingsActivity.this,
									selectedImage);
			
							try {
								uploadedImageFile = new File(path);
			
								Uri fileUri = Uri.fromFile(uploadedImageFile);
			
								Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver()
										.openInputStream(fileUri));
			
								seavImg(bitmap);
								imgProductImage.setImageBitmap(bitmap);
								UploadImage(uploadedImageFile, false);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						break;
					case SHIPPING_SETTINGS:
						// The shipping screen may have changed the seller on the server, so the
						// local copy is reloaded.
						refreshSeller();
						break;
					default:
						// Results not matched above are offered to the QR scanner integration;
						// parseActivityResult returns null for results that are not its own.
						IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
						if (scanResult != null) {
							// The scanned text becomes the address of the coin whose dialog
							// launched the scan, and it is saved at once.
							sellerUser.getUserSeller().setPaymentAddress(scannedCoin, scanResult.getContents().toString());
							paymentaddress.setSummary("This is Your Public Key for "+scannedCoin.getName()+" Where the Buyer Sends the Payment to");
							onSettingsSave();
						}
						break;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the seller by logging in again: it posts a Device description to the login URL with
	 * basic credentials and, on a 200 response, rebuilds sellerUser from the returned JSON.
	 * Transport errors show a toast.
	 */
	private void refreshSeller() {
		if (Utils.isNetworkAvailable(SellerSettingsActivity.this)) {
			final ProgressDialog dialog = ControlHelper.showCustomDialog(
					SellerSettingsActivity.this, R.string.loading);
			final Device device = new Device(SellerSettingsActivity.this);

			com.koushikdutta.async.future.Future<Response<JsonObject>> responseFuture;
			responseFuture = Ion.with(SellerSettingsActivity.this)
					.load("POST", SellerUser.getLoginUrl())
					.setHeader("Authorization",
							SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.setJsonObjectBody(device).asJsonObject().withResponse();

			responseFuture.setCallback(new FutureCallback<Response<JsonObject>>() {
				@Override
				public void onCompleted(Exception e, Response<JsonObject> result) {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (e != null) {
						ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
						return;
					}
					RawHeaders status = result.getHeaders();
					if (status != null && status.getResponseCode() == 200) {
						sellerUser.initUser(result.getResult());						
					}
				}
			});
		} else {
			Utils.showMessage(SellerSettingsActivity.this, getResources().getString(R.string.err_network));
		}
	}
	
	/**
	 * Writes the bitmap as a PNG named by the current millisecond time into
	 * ImageHelper.mScreenshotPath, stores that path in Share.product_image and adds the file to
	 * the device media store. Nothing is written when the folder cannot be created.
	 */
	public void seavImg(Bitmap bitmapResult) {
		File file;
		OutputStream fOut = null;
		String filename = String.valueOf(System.currentTimeMillis());
		String fileNAME;

		if (ensureSDCardAccess()) {
			file = new File(ImageHelper.mScreenshotPath, filename + ".png");

			fileNAME = ImageHelper.mScreenshotPath + "/" + filename + ".png";

			try {
				fOut = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 90 has no effect on the output.
				bitmapResult.compress(Bitmap.CompressFormat.PNG, 90, fOut);

				fOut.flush();
				fOut.close();

				Share.product_image = fileNAME;
				MediaStore.Images.Media.insertImage(getContentResolver(),
						file.getAbsolutePath(), file.getName(), file.getName());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the screenshot folder when it is missing. It returns false only when the folder does
	 * not exist and mkdirs fails.
	 */
	private boolean ensureSDCardAccess() {
		boolean ensured = true;
		File file = new File(ImageHelper.mScreenshotPath);

		if (!file.exists()) {
			if (!file.mkdirs()) {
				ensured = false;
			}
		}
		return ensured;
	}
		
	
    /**
     * Sends the file as a multipart part named "image.jpg" to the seller's upload URL. The spinner
     * replaces the image until HttpResponseHelper accepts the response.
     */
    private void UploadImage(File photo, boolean openView) {
        if (Utils.isNetworkAvailable(SellerSettingsActivity.this)) {
        	imgProductImage.setVisibility(View.GONE);
            pbUploadPhoto.setVisibility(View.VISIBLE);
            com.koushikdutta.async.future.Future<Response<JsonObject>> future;
            future = Ion.with(getApplicationContext())
					.load(sellerUser.getUserSeller().getUploadImageUrl())
					.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))	
		            .setMultipartFile("image.jpg", photo)				
		            .asJsonObject()
		            .withResponse();
            
            future.setCallback(new FutureCallback<Response<JsonObject>>() {
				@Override
				public void onCompleted(Exception e, Response<JsonObject> result) {
					// On a transport error only a toast appears; the image view is shown again
					// only in the accepted-response branch.
					if(e != null){
						ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
					}
					else 
					{
						if(HttpResponseHelper.checkUserResponseCode(result.getHeaders(),getApplicationContext()))
						{
							pbUploadPhoto.setVisibility(View.GONE);
							imgProductImage.setVisibility(View.VISIBLE);
						}					
					}
				}
			});
    } else {
        		Utils.showMessage(SellerSettingsActivity.this, getResources().getString(R.string.err_network));	
        	}
    }
	

	/**
	 * Creates or edits the PIN, with its recovery question and answer, in a non-cancelable dialog
	 * prefilled from the stored values. Saving also marks the PIN as initialised and protection as
	 * on.
	 */
	public void set_password() {
		View e_layout = linf.inflate(R.layout.activity_enter_pin, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SellerSettingsActivity.this);
		final AlertDialog e_dialog = builder.create();
		e_dialog.setView(e_layout);
		e_dialog.setCancelable(false);
		e_dialog.show();
		final EditText edit_pin = (EditText) e_layout.findViewById(R.id.edit_pin);
		final EditText edit_con_pin = (EditText) e_layout.findViewById(R.id.edit_con_pin);
		final EditText edit_question = (EditText) e_layout.findViewById(R.id.edit_question);
		final EditText edit_answer = (EditText) e_layout.findViewById(R.id.edit_answer);
		edit_pin.setText(user_pin);
		edit_con_pin.setText(user_pin);
		edit_question.setText(user_question);
		edit_answer.setText(user_answer);
		LinearLayout lnr_back = (LinearLayout) e_layout.findViewById(R.id.lnr_back);
		// Backing out unticks the protection checkbox, because no PIN was confirmed.
		lnr_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ch_pinpro.setChecked(false);
				e_dialog.dismiss();
			}
		});
		final Button btn_save = (Button) e_layout.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: the PIN must be exactly
				// PIN_LENGTH characters, the confirmation non-empty and equal to it, and the
				// question and answer non-empty.
				if (edit_pin.getText().length() != PIN_LENGTH) {
					Toast.makeText(getApplicationContext(), "Enter Pin ! ",
							Toast.LENGTH_LONG).show();
				} else if (edit_con_pin.getText().toString().equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Enter Confirm  Pin ! ", Toast.LENGTH_LONG).show();
				} else if (!edit_pin.getText().toString()
						.equals(edit_con_pin.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							"Pin not matched..", Toast.LENGTH_LONG).show();
				} else if (edit_question.getText().toString()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Enter Question !", Toast.LENGTH_LONG).show();
				} else if (edit_answer.getText().toString()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Enter Answer !",
							Toast.LENGTH_LONG).show();
				} else {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(btn_save.getWindowToken(), 0);
					// Writing "initialization" as "OK" means that later toggles of the checkbox
					// only flip "setpin" instead of opening this dialog again.
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("pin", edit_pin
							.getText().toString());
					editor.putString("question", edit_question
							.getText().toString());
					editor.putString("answer", edit_answer
							.getText().toString());
					editor.putString("initialization", "OK");
					editor.putString("setpin", "on");
					editor.commit();
					e_dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Shows the four-box PIN keypad. A correct PIN either finishes turning protection off or opens
	 * the payment address dialog for pinCoin. A wrong one locks the keypad for about two seconds.
	 * "Forgot" leads through the recovery question to a new PIN.
	 */
	public void setup_password() {
	
		View e_layout = linf.inflate(R.layout.activity_pin, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SellerSettingsActivity.this);
		final AlertDialog e_dialog = builder.create();
		e_dialog.setView(e_layout);
		e_dialog.show();
		e_dialog.setCancelable(false);

		statusView = (TextView) e_layout.findViewById(R.id.statusMessage);
		buttonExit = (Button) e_layout.findViewById(R.id.buttonExit);
		// Exit during a protection-off request ticks the checkbox again, because protection stays
		// on without the PIN.
		buttonExit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Share.setting_pin_protection) {
					ch_pinpro.setChecked(true);
					Share.setting_pin_protection = false;
				}
				e_dialog.dismiss();
			}
		});
		
		
		buttonDelete = (Button) e_layout.findViewById(R.id.buttonDeleteBack);//Delete Back
		buttonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	
				// Removes the last digit and clears its box; for example, "123" becomes "12" and
				// box index 2 is cleared. Nothing happens while the keypad is locked or nothing
				// has been typed.
				if (!keyPadLockedFlag && (userEntered.length() > 0)) {
					userEntered = userEntered.substring(0,
							userEntered.length() - 1);
					pinBoxArray[userEntered.length()].setText("");
				}
			}
		});
		
		pinBox0 = (TextView) e_layout.findViewById(R.id.pinBox0);
		pinBox1 = (TextView) e_layout.findViewById(R.id.pinBox1);
		pinBox2 = (TextView) e_layout.findViewById(R.id.pinBox2);
		pinBox3 = (TextView) e_layout.findViewById(R.id.pinBox3);
		
		// Indexes the boxes by digit position; the code assumes PIN_LENGTH is 4.
		pinBoxArray = new TextView[PIN_LENGTH];
		pinBoxArray[0] = pinBox0;
		pinBoxArray[1] = pinBox1;
		pinBoxArray[2] = pinBox2;
		pinBoxArray[3] = pinBox3;
		
		statusView.setText("Enter Pin");
		// Shared by all ten digit buttons, and ignored while keyPadLockedFlag is set. Each press
		// appends the button's text until four digits are held, and the fourth digit triggers the
		// check against userPin.
		OnClickListener pinButtonHandler = new OnClickListener() {
			public void onClick(View v) {
				
				statusView.setText("");
	
				if (!keyPadLockedFlag) {
					Button pressedButton = (Button) v;
		
					if (userEntered.length() < PIN_LENGTH) {
						userEntered = userEntered + pressedButton.getText();
						pinBoxArray[userEntered.length() - 1].setText("4");
		
						if (userEntered.length() == PIN_LENGTH) {
							if (userEntered.equals(userPin)) {
								statusView.setTextColor(Color.GREEN);
								statusView.setText("Correct");
								Log.v("PinView", "Correct PIN");
								// The action waits one second so "Correct" stays visible before
								// the dialog closes.
								guiThread = new Handler();
								updateTask = new Runnable() {
									public void run() {
		
										// With protection being turned off, "setpin" is cleared
										// and the address dialog is skipped. Otherwise the dialog
										// for the coin saved in pinCoin opens.
										if (Share.setting_pin_protection) {
											Share.setting_pin_protection = false;
											SharedPreferences.Editor editor = sharedpreferences.edit();
											editor.putString("setpin", "");
											editor.commit();
										} else {
											showPaymentAddressDialog(pinCoin);
										}
		
										e_dialog.dismiss();
		
									}	
								};
							guiThread.postDelayed(updateTask, 1000);
							} else {
								statusView.setTextColor(Color.RED);
								statusView.setText(" Wrong PIN  ");
								// Locks the keypad; LockKeyPadOperation clears the digits and
								// unlocks it about two seconds later.
								keyPadLockedFlag = true;
								new LockKeyPadOperation().execute("");
							}
						}
					} else {
		
						// A press with four digits already held starts a new entry with that
						// digit. userEntered is not reset on success or Exit, so the first press
						// after reopening the keypad also takes this path.
						pinBoxArray[0].setText("");
						pinBoxArray[1].setText("");
						pinBoxArray[2].setText("");
						pinBoxArray[3].setText("");
			
						userEntered = "";
						statusView.setText("");	
						userEntered = userEntered + pressedButton.getText();
						pinBoxArray[userEntered.length() - 1].setText("8");
					}
				}
			}
		};
		
		
		
		button0 = (Button) e_layout.findViewById(R.id.button0);
		button0.setOnClickListener(pinButtonHandler);
		button1 = (Button) e_layout.findViewById(R.id.button1);
		button1.setOnClickListener(pinButtonHandler);
		button2 = (Button) e_layout.findViewById(R.id.button2);
		button2.setOnClickListener(pinButtonHandler);
		button3 = (Button) e_layout.findViewById(R.id.button3);
		button3.setOnClickListener(pinButtonHandler);
		button4 = (Button) e_layout.findViewById(R.id.button4);
		button4.setOnClickListener(pinButtonHandler);
		button5 = (Button) e_layout.findViewById(R.id.button5);
		button5.setOnClickListener(pinButtonHandler);
		button6 = (Button) e_layout.findViewById(R.id.button6);
		button6.setOnClickListener(pinButtonHandler);
		button7 = (Button) e_layout.findViewById(R.id.button7);
		button7.setOnClickListener(pinButtonHandler);
		button8 = (Button) e_layout.findViewById(R.id.button8);
		button8.setOnClickListener(pinButtonHandler);
		button9 = (Button) e_layout.findViewById(R.id.button9);
		button9.setOnClickListener(pinButtonHandler);
	
		buttonDelete = (Button) e_layout.findViewById(R.id.buttonDeleteBack);//Delete Back
		lnr_forget = (LinearLayout) e_layout.findViewById(R.id.lnr_forget);
		// Closes the keypad and shows the stored recovery question. The right answer opens a
		// dialog for a new PIN, question and answer.
		lnr_forget.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				e_dialog.dismiss();
				View layout = linf.inflate(R.layout.activity_reset_pin, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SellerSettingsActivity.this);
				final AlertDialog dialog = builder.create();
				dialog.setView(layout);
				dialog.setCancelable(false);
				dialog.show();
	
				TextView txt_question = (TextView) layout
						.findViewById(R.id.txt_question);
				txt_question.setText(user_question);
				final EditText edit_answer = (EditText) layout
						.findViewById(R.id.edit_answer);
				final Button btn_cancel = (Button) layout
						.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(btn_cancel.getWindowToken(), 0);
						dialog.dismiss();
						// Rereads the PIN preferences and ticks the checkbox again when protection
						// is still on.
						onResume();
						if (user_onoff.equals("on")) {
							ch_pinpro.setChecked(true);
						}
					}
				});
				Button btn_reset = (Button) layout.findViewById(R.id.btn_reset);
				btn_reset.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The answer matches without regard to case, so "Paris" matches "paris".
						if (edit_answer.getText().toString()
								.equalsIgnoreCase(user_answer)) {
							View e_layout = linf.inflate(
									R.layout.activity_enter_pin, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SellerSettingsActivity.this);
							final AlertDialog e_dialog = builder.create();
							e_dialog.setView(e_layout);
							e_dialog.show();
							final EditText edit_pin = (EditText) e_layout
									.findViewById(R.id.edit_pin);
							final EditText edit_con_pin = (EditText) e_layout
									.findViewById(R.id.edit_con_pin);
							final EditText edit_question = (EditText) e_layout
									.findViewById(R.id.edit_question);
							final EditText edit_answer = (EditText) e_layout
									.findViewById(R.id.edit_answer);
							LinearLayout lnr_back = (LinearLayout) e_layout
									.findViewById(R.id.lnr_back);
							final Button btn_save = (Button) e_layout
									.findViewById(R.id.btn_save);
							lnr_back.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									e_dialog.dismiss();
								}
							});
							btn_save.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (edit_pin.getText().length() != PIN_LENGTH) {
										Toast.makeText(getApplicationContext(),
												"Enter Pin ! ",
												Toast.LENGTH_LONG).show();
									} else if (edit_con_pin.getText().toString()
											.equalsIgnoreCase("")) {
										Toast.makeText(getApplicationContext(),
												"Enter Confirm  Pin ! ",
												Toast.LENGTH_LONG).show();
									} else if (!edit_pin.getText().toString()
											.equals(edit_con_pin.getText()
													.toString())) {
										Toast.makeText(getApplicationContext(),
												"Pin not matched..",
												Toast.LENGTH_LONG).show();
									} else if (edit_question.getText()
											.toString().equalsIgnoreCase("")) {
										Toast.makeText(getApplicationContext(),
												"Enter Question !",
												Toast.LENGTH_LONG).show();
									} else if (edit_answer.getText()
											.toString().equalsIgnoreCase("")) {
										Toast.makeText(getApplicationContext(),
												"Enter Answer !",
												Toast.LENGTH_LONG).show();
									} else {
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(btn_save.getWindowToken(), 0);
										// Besides storing the new values, it updates the in-memory
										// copies, so the keypad accepts the new PIN at once.
										// "setpin" and "initialization" are left as they were.
										SharedPreferences.Editor editor = sharedpreferences.edit();
										editor.putString("pin", edit_pin
														.getText().toString());
										editor.putString("question", edit_question
														.getText().toString());
										editor.putString("answer", edit_answer
														.getText().toString());
										editor.commit();
										userPin = edit_pin
												.getText().toString();
										user_question = edit_question
												.getText().toString();
										user_answer = edit_answer
												.getText().toString();
										e_dialog.dismiss();
									}
								}
							});
							// The recovery dialog closes once the new PIN dialog is on screen; a
							// wrong answer leaves it open.
							dialog.dismiss();
						} else {
							Toast.makeText(getApplicationContext(),
									"Wrong answer !", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	/**
	 * The keypad's status line, reused by LockKeyPadOperation after a wrong PIN.
	 */
	TextView statusView;

	/**
	 * Waits two seconds off the UI thread (two 1000 ms sleeps), then, back on the UI thread,
	 * clears the boxes and the typed digits and unlocks the keypad.
	 */
	private class LockKeyPadOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			for (int i = 0; i < 2; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			statusView.setText("Enter Pin");
			pinBoxArray[0].setText("");
			pinBoxArray[1].setText("");
			pinBoxArray[2].setText("");
			pinBoxArray[3].setText("");
			userEntered = "";
			keyPadLockedFlag = false;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Edits openh in a dialog. Each day has a closed checkbox and two time labels that open the
	 * shared time picker with the matching time code. A master checkbox turns the whole schedule
	 * off. Save clears WorkingHours when the schedule is off; otherwise it demands both times for
	 * every open day before storing openh and saving.
	 */
	@SuppressWarnings("deprecation")
	public void Set_POPOpeningHours() {
		View t_layout = linf.inflate(R.layout.activity_openinghours, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SellerSettingsActivity.this);

		t_layout.setPadding(10, 10, 10, 10);

		final AlertDialog t_dialog = builder.create();
		t_dialog.setView(t_layout);
		t_dialog.setCancelable(true);
		t_dialog.show();

		// These lookups go through the dialog and run after show(), once the dialog holds the
		// layout.
		LinearLayout lnr_back = (LinearLayout) t_dialog
				.findViewById(R.id.lnr_back);
		lnr_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				t_dialog.dismiss();
			}
		});
		final TextView btn_save = (TextView) t_dialog
				.findViewById(R.id.btn_save);

		final CheckBox ch_mon = (CheckBox) t_layout.findViewById(R.id.ch_mon);
		txt_mon_start = (TextView) t_layout.findViewById(R.id.txt_mon_start);
		txt_mon_end = (TextView) t_layout.findViewById(R.id.txt_mon_end);
		// Labels show the stored times only when the schedule is on and the day is open; otherwise
		// they show "...". The save check treats "..." as "not set".
		setTime(txt_mon_start, txt_mon_end, openh, openh.monday);

		// The checked state is set before the listener is attached, so showing a closed day does
		// not run the listener or change openh.
		ch_mon.setChecked(openh.monday.getIsClosed());
		ch_mon.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A closed day's labels read "closed" and stop taking clicks. Reopening resets
				// them to "...", so both times must be picked again before saving.
				if (isChecked) {
					openh.monday.setIsClosed(true);
					txt_mon_start.setText("closed");
					txt_mon_end.setText("closed");
					txt_mon_start.setClickable(false);
					txt_mon_end.setClickable(false);
				} else{
					openh.monday.setIsClosed(false);
					txt_mon_start.setText("...");
					txt_mon_end.setText("...");
					txt_mon_start.setClickable(true);
					txt_mon_end.setClickable(true);
				}
			}
		});
		txt_mon_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click handlers also check the closed flag, because a label can still be
				// clickable when the day was shown closed by setTime without the listener running.
				if (!openh.monday.getIsClosed()) {
					time = 1;
					showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_mon_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.monday.getIsClosed()
					) {
				time = 2;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_tues_start = (TextView) t_layout
				.findViewById(R.id.txt_tues_start);
		txt_tues_end = (TextView) t_layout.findViewById(R.id.txt_tues_end);
		final CheckBox ch_tuesday = (CheckBox) t_layout
				.findViewById(R.id.ch_tuesday);
		setTime(txt_tues_start, txt_tues_end, openh, openh.tuesday);

		ch_tuesday.setChecked(openh.tuesday.getIsClosed());
		ch_tuesday.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					openh.tuesday.setIsClosed(true);
					txt_tues_start.setText("closed");
					txt_tues_end.setText("closed");
					txt_tues_start.setClickable(false);
					txt_tues_end.setClickable(false);
				} else{
					openh.tuesday.setIsClosed(false);
					txt_tues_start.setText("...");
					txt_tues_end.setText("...");
					txt_tues_start.setClickable(true);
					txt_tues_end.setClickable(true);
				}
			}
		});

		txt_tues_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.tuesday.getIsClosed()
					) {
				time = 3;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_tues_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.tuesday.getIsClosed()
					) {
				time = 4;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});

		txt_wed_start = (TextView) t_layout.findViewById(R.id.txt_wed_start);
		txt_wed_end = (TextView) t_layout.findViewById(R.id.txt_wed_end);
		final CheckBox ch_wed = (CheckBox) t_layout.findViewById(R.id.ch_wed);
		setTime(txt_wed_start, txt_wed_end, openh, openh.wednesday);

		ch_wed.setChecked(openh.wednesday.getIsClosed());
		ch_wed.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					openh.wednesday.setIsClosed(true);
					txt_wed_start.setText("closed");
					txt_wed_end.setText("closed");
					txt_wed_start.setClickable(false);
					txt_wed_end.setClickable(false);
				} else{
					openh.wednesday.setIsClosed(false);
					txt_wed_start.setText("...");
					txt_wed_end.setText("...");
					txt_wed_start.setClickable(true);
					txt_wed_end.setClickable(true);
				}
			}
		});
		txt_wed_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.wednesday.getIsClosed()
					) {
				time = 5;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_wed_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.wednesday.getIsClosed()
					) {
				time = 6;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});

		txt_thu_start = (TextView) t_layout.findViewById(R.id.txt_thu_start);
		txt_thu_end = (TextView) t_layout.findViewById(R.id.txt_thu_end);

		final CheckBox ch_thu = (CheckBox) t_layout.findViewById(R.id.ch_thu);
		setTime(txt_thu_start, txt_thu_end, openh, openh.thursday);

		ch_thu.setChecked(openh.thursday.getIsClosed());
		ch_thu.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					openh.thursday.setIsClosed(true);
					txt_thu_start.setText("closed");
					txt_thu_end.setText("closed");
					txt_thu_start.setClickable(false);
					txt_thu_end.setClickable(false);
				} else{
					openh.thursday.setIsClosed(false);
					txt_thu_start.setText("...");
					txt_thu_end.setText("...");
					txt_thu_start.setClickable(true);
					txt_thu_end.setClickable(true);
				}
			}
		});
		txt_thu_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.thursday.getIsClosed()
					) {
				time = 7;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_thu_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.thursday.getIsClosed()
					) {
				time = 8;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});

		txt_fri_start = (TextView) t_layout.findViewById(R.id.txt_fri_start);
		txt_fri_end = (TextView) t_layout.findViewById(R.id.txt_fri_end);
		final CheckBox ch_fri = (CheckBox) t_layout.findViewById(R.id.ch_fri);
		setTime(txt_fri_start, txt_fri_end, openh, openh.friday);

		ch_fri.setChecked(openh.friday.getIsClosed());
		ch_fri.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					openh.friday.setIsClosed(true);
					txt_fri_start.setText("closed");
					txt_fri_end.setText("closed");
					txt_fri_start.setClickable(false);
					txt_fri_end.setClickable(false);
				} else{
					openh.friday.setIsClosed(false);
					txt_fri_start.setText("...");
					txt_fri_end.setText("...");
					txt_fri_start.setClickable(true);
					txt_fri_end.setClickable(true);
				}
			}
		});
		txt_fri_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.friday.getIsClosed()
					) {
				time = 9;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_fri_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.friday.getIsClosed()
					) {
				time = 10;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});

		txt_sat_start = (TextView) t_layout.findViewById(R.id.txt_sat_start);
		txt_sat_end = (TextView) t_layout.findViewById(R.id.txt_sat_end);
		final CheckBox ch_sat = (CheckBox) t_layout.findViewById(R.id.ch_sat);
		setTime(txt_sat_start, txt_sat_end, openh, openh.saturday);

		ch_sat.setChecked(openh.saturday.getIsClosed());
		ch_sat.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					openh.saturday.setIsClosed(true);
					txt_sat_start.setText("closed");
					txt_sat_end.setText("closed");
					txt_sat_start.setClickable(false);
					txt_sat_end.setClickable(false);
				} else{
					openh.saturday.setIsClosed(false);
					txt_sat_start.setText("...");
					txt_sat_end.setText("...");
					txt_sat_start.setClickable(true);
					txt_sat_end.setClickable(true);
				}
			}
		});
		txt_sat_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.saturday.getIsClosed()
					) {
				time = 11;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_sat_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.saturday.getIsClosed()
					) {
				time = 12;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});

		txt_sun_start = (TextView) t_layout.findViewById(R.id.txt_sun_start);
		txt_sun_end = (TextView) t_layout.findViewById(R.id.txt_sun_end);
		final CheckBox ch_sun = (CheckBox) t_layout.findViewById(R.id.ch_sun);
		setTime(txt_sun_start, txt_sun_end, openh, openh.sunday);
		ch_sun.setChecked(openh.sunday.getIsClosed());
		ch_sun.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					openh.sunday.setIsClosed(true);
					txt_sun_start.setText("closed");
					txt_sun_end.setText("closed");
					txt_sun_start.setClickable(false);
					txt_sun_end.setClickable(false);
				} else{
					openh.sunday.setIsClosed(false);
					txt_sun_start.setText("...");
					txt_sun_end.setText("...");
					txt_sun_start.setClickable(true);
					txt_sun_end.setClickable(true);
				}
			}
		});
		txt_sun_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.sunday.getIsClosed()
					) {
				time = 13;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});
		txt_sun_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openh.sunday.getIsClosed()
					) {
				time = 14;
				showDialog(TIME_DIALOG_ID);
				}
			}
		});

		// Checked means the whole schedule is off (openh.isDisabled). Turning it off unticks and
		// disables every day. Turning it back on ticks every day's closed box, which through each
		// day's listener marks all days closed with "closed" labels.
		final CheckBox ch_Open = (CheckBox) t_dialog.findViewById(R.id.ch_Open);
		ch_Open.setChecked(openh.isDisabled);
		ch_Open.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				openh.isDisabled = isChecked;
				ch_sun.setEnabled(!isChecked);
				ch_sun.setChecked(!isChecked);

				ch_mon.setEnabled(!isChecked);
				ch_mon.setChecked(!isChecked);

				ch_tuesday.setEnabled(!isChecked);
				ch_tuesday.setChecked(!isChecked);

				ch_wed.setEnabled(!isChecked);
				ch_wed.setChecked(!isChecked);

				ch_thu.setEnabled(!isChecked);
				ch_thu.setChecked(!isChecked);

				ch_fri.setEnabled(!isChecked);
				ch_fri.setChecked(!isChecked);

				ch_sat.setEnabled(!isChecked);
				ch_sat.setChecked(!isChecked);

				txt_sat_start.setEnabled(!isChecked);
				txt_sat_end.setEnabled(!isChecked);
				txt_sun_start.setEnabled(!isChecked);
				txt_sun_end.setEnabled(!isChecked);
				txt_mon_start.setEnabled(!isChecked);
				txt_mon_end.setEnabled(!isChecked);
				txt_tues_start.setEnabled(!isChecked);
				txt_tues_end.setEnabled(!isChecked);
				txt_wed_start.setEnabled(!isChecked);
				txt_wed_end.setEnabled(!isChecked);
				txt_thu_start.setEnabled(!isChecked);
				txt_thu_end.setEnabled(!isChecked);
				txt_fri_start.setEnabled(!isChecked);
				txt_fri_end.setEnabled(!isChecked);
			}
		});

		// Matches the initial enabled state to isDisabled; setEnabled does not fire the
		// checked-change listeners.
		ch_sun.setEnabled(!openh.isDisabled);
		ch_mon.setEnabled(!openh.isDisabled);
		ch_tuesday.setEnabled(!openh.isDisabled);
		ch_wed.setEnabled(!openh.isDisabled);
		ch_thu.setEnabled(!openh.isDisabled);
		ch_fri.setEnabled(!openh.isDisabled);
		ch_sat.setEnabled(!openh.isDisabled);

		txt_sat_start.setEnabled(!openh.isDisabled);
		txt_sat_end.setEnabled(!openh.isDisabled);
		txt_sun_start.setEnabled(!openh.isDisabled);
		txt_sun_end.setEnabled(!openh.isDisabled);
		txt_mon_start.setEnabled(!openh.isDisabled);
		txt_mon_end.setEnabled(!openh.isDisabled);
		txt_tues_start.setEnabled(!openh.isDisabled);
		txt_tues_end.setEnabled(!openh.isDisabled);
		txt_wed_start.setEnabled(!openh.isDisabled);
		txt_wed_end.setEnabled(!openh.isDisabled);
		txt_thu_start.setEnabled(!openh.isDisabled);
		txt_thu_end.setEnabled(!openh.isDisabled);
		txt_fri_start.setEnabled(!openh.isDisabled);
		txt_fri_end.setEnabled(!openh.isDisabled);

		// Days are checked from Monday to Sunday, and the first open day with a "..." label stops
		// the save with a message. For example, with Monday closed and Tuesday's end still "...",
		// the Tuesday message appears and nothing is sent.
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (openh.isDisabled) {
					t_dialog.cancel();
					sellerUser.getUserSeller().WorkingHours = null;
					onSettingsSave();
				} else if (!openh.isDisabled && !ch_mon.isChecked()
						&& (txt_mon_start.getText().toString().equals("...")
								|| txt_mon_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Monday Opening and Close Time !");
					alert_event.show();
				} else if (!openh.isDisabled && !ch_tuesday.isChecked()
						&& (txt_tues_start.getText().toString().equals("...")
								|| txt_tues_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Tuesday Opening and Close Time !");
					alert_event.show();
				} else if (!openh.isDisabled && !ch_wed.isChecked()
						&& (txt_wed_start.getText().toString().equals("...")
								|| txt_wed_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Wednesday Opening and Close Time !");
					alert_event.show();
				} else if (!openh.isDisabled && !ch_thu.isChecked()
						&& (txt_thu_start.getText().toString().equals("...")
								|| txt_thu_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Thursday Opening and Close Time !");
					alert_event.show();
				} else if (!openh.isDisabled && !ch_fri.isChecked()
						&& (txt_fri_start.getText().toString().equals("...")
								|| txt_fri_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Friday Opening and Close Time !");
					alert_event.show();
				} else if (!openh.isDisabled && !ch_sat.isChecked()
						&& (txt_sat_start.getText().toString().equals("...")
								|| txt_sat_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Saturday Opening and Close Time !");
					alert_event.show();
				} else if (!openh.isDisabled && !ch_sun.isChecked()
						&& (txt_sun_start.getText().toString().equals("...")
								|| txt_sun_end.getText().toString()
										.equals("..."))) {
					alert_event
							.setMessage("Set Sunday Opening and Close Time !");
					alert_event.show();
				} else{
					// Stores openh, the object the pickers and checkboxes have been editing, as
					// the seller's working hours, then posts the seller.
					t_dialog.cancel();
					sellerUser.getUserSeller().WorkingHours = openh;
					onSettingsSave();
				}
			}
		});
	}

	/**
	 * Fills one day's pair of labels: the day's stored open and close texts when the schedule is
	 * on and the day is open, "..." otherwise.
	 */
	private void setTime(TextView start, TextView end, OpeningHours oh, WeekDay day) {
		if (!oh.isDisabled && !day.isClosed) {
			start.setText(day.getOpenHours());
			end.setText(day.getClosedHours());
		} else {
			start.setText("...");
			end.setText("...");
		}
	}

	/**
	 * The working-hours object being edited: the seller's own object when it has one, otherwise a
	 * fresh disabled OpeningHours.
	 */
	OpeningHours openh;

	/**
	 * Leaving the screen starts SellerOrdersActivity as the only task, with NEW_TASK and
	 * CLEAR_TASK, so Back does not return to settings.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(SellerSettingsActivity.this, SellerOrdersActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				   Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
	
	/**
	 * Set after a wrong PIN; while true, digit and delete presses are ignored.
	 */
	boolean keyPadLockedFlag = false;
	/**
	 * Required PIN length, used both when creating a PIN and on the keypad.
	 */
	final int PIN_LENGTH = 4;
	Button buttonDelete;
	TextView pinBox0;
	TextView pinBox1;
	TextView pinBox2;
	TextView pinBox3;
	/**
	 * The keypad's digit boxes in order, rebuilt each time setup_password runs.
	 */
	TextView[] pinBoxArray;

	// Buttons
	Button button0;
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;
	Button buttonExit;
}
