/*
 * Shows sellers as clustered, labelled markers on a map held in a nested child map fragment, with
 * a text search that narrows them and a button that switches the map type. Seller data comes from
 * the static BuyerFindTabActivity.mlist: initializeMap copies it into a working list (mList) and a
 * snapshot (mlistOriginal), and searchOnMap rebuilds the working list from the snapshot. Every
 * redraw goes through showMapMarker, which needs the map; the child fragment supplies the map in
 * onActivityCreated and then draws whatever is loaded. Tapping a seller marker fills Share and
 * AppPreferences and opens BuyerActivity, while tapping a cluster zooms to it.
 */
package com.velvidor.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerFindTabActivity;
import com.velvidor.activities.buyer.DemoClusterOptionsProvider;
import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Seller;
import com.velvidor.utils.AppPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapTabFragment extends Fragment implements View.OnClickListener {
	private String user_radius;
	private Button btnMapType;

	private SupportMapFragment mMapFragment;
	private GoogleMap map;
	private List<Seller> mList, mlistOriginal;

	/**
	 * Replaces the search snapshot; the list only exists after onCreateView has run.
	 */
	public void setOriginalList(List<Seller> mlist) {
		mlistOriginal.clear();
		mlistOriginal.addAll(mlist);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_map, container,
				false);

		// Button for map type
		btnMapType = (Button) rootView.findViewById(R.id.btn_map_type);
		btnMapType.setOnClickListener(this);

		// Preferences
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Null when no radius has been stored.
		user_radius = sharedPrefs.getString("radius", null);

		// Both lists are created anew with each view, so any earlier sellers are gone until
		// initializeMap runs again.
		mList = new ArrayList<Seller>();
		mlistOriginal = new ArrayList<Seller>();

		// 3 = terrain map type
		BuyerFindTabActivity.mapType = 3;
		// Map Fragment
		mMapFragment = new LocationMapFragment();
		// Added through the child fragment manager so that LocationMapFragment can reach this
		// fragment through getParentFragment.
		getChildFragmentManager().beginTransaction()
				.add(R.id.framelayout_location_container, mMapFragment)
				.commit();
		return rootView;
	}

	/**
	 * The child map fragment; a public static class, so the system can make it again when it
	 * restores the screen.
	 */
	public static class LocationMapFragment extends SupportMapFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The map is only available once the child fragment's activity is created, so it
			// is captured here rather than in onCreateView; the sellers already loaded are drawn
			// on it.
			MapTabFragment parent = (MapTabFragment) getParentFragment();
			parent.map = getExtendedMap();
			if (parent.map != null) {
				parent.map.setMyLocationEnabled(true);
				parent.showMapMarker();
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Toggle between terrain (3) and hybrid (4) map types
		if (BuyerFindTabActivity.mapType == 3) {
			BuyerFindTabActivity.mapType = 4;

			btnMapType.setBackgroundResource(R.drawable.ic_map_light);
		} else {
			BuyerFindTabActivity.mapType = 3;
			btnMapType.setBackgroundResource(R.drawable.ic_map_dark);
		}
		// showMapMarker also reapplies the static type on each redraw, so a search keeps the
		// chosen type.
		map.setMapType(BuyerFindTabActivity.mapType);

	}

	/**
	 * Copies the shared seller list so that later searches filter a stable snapshot. Markers are
	 * drawn only once the map exists; until then the map draws them when it is ready.
	 */
	public void initializeMap() {
		mList.clear();
		mList.addAll(BuyerFindTabActivity.mlist);

		mlistOriginal.clear();
		mlistOriginal.addAll(BuyerFindTabActivity.mlist);

		if (map != null) {
			map.setMyLocationEnabled(true);
			showMapMarker();
		}
	}

	// Search method
	public void searchOnMap(CharSequence charText) {

		// Lowercasing both the query and each field makes matching case-insensitive; for example,
		// "BAK" matches the name "Baker Street".
		charText = charText.toString().toLowerCase();
		mList.clear();

		// An empty query restores the whole snapshot rather than matching nothing.
		if (charText.length() == 0) {
			mList.addAll(mlistOriginal);
		} else {
			for (Seller mWp : mlistOriginal) {
				// The static FILTER_SLECTED decides which field is searched. In the ALL case, the
				// else-if chain and the break add each seller at most once, even when several
				// fields match.
				switch (BuyerFindTabActivity.FILTER_SLECTED) {
				case BuyerFindTabActivity.ALL:
					if (mWp.Name.toLowerCase().contains(charText)) {
						mList.add(mWp);
					} else if (mWp.Description.toLowerCase().contains(charText)) {
						mList.add(mWp);
					} else if (mWp.Address.toLowerCase().contains(charText)) {
						mList.add(mWp);
					} else if (mWp.Country.toLowerCase().contains(charText)) {
						mList.add(mWp);
					} else {
						for (String mName : mWp.productNames) {
							if (mName.toLowerCase().contains(charText)) {
								mList.add(mWp);
								// Stops at the first matching product, so a seller with two
								// matching products appears once.
								break;
							}
						}
					}

					break;
				case BuyerFindTabActivity.SELLER_NAME:
					if (mWp.Name.toLowerCase().contains(charText)) {
						mList.add(mWp);
					}
					break;
				case BuyerFindTabActivity.SELLER_TYME:
					if (mWp.Description.toLowerCase().contains(charText)) {
						mList.add(mWp);
					}
					break;
				case BuyerFindTabActivity.PRODUCT_NAME:
					for (String mName : mWp.productNames) {
						if (mName.toLowerCase().contains(charText)) {
							mList.add(mWp);
							break;
						}
					}
					break;
				case BuyerFindTabActivity.SELLER_CONTACT_INFORMATION:
					if (mWp.Address.toLowerCase().contains(charText)) {
						mList.add(mWp);
					}

					break;
				case BuyerFindTabActivity.COUNTRY:
					if (mWp.Country.toLowerCase().contains(charText)) {
						mList.add(mWp);
					}

					break;
				// An unrecognised filter with a non-empty query leaves the list empty.
				default:
					break;
				}
			}
		}
		showMapMarker();
	}

	private void showMapMarker() {
		// Removes every existing marker first, so each call draws exactly the current mList.
		map.clear();
		map.setMapType(BuyerFindTabActivity.mapType);
		map.setClustering(new ClusteringSettings().clusterOptionsProvider(
				new DemoClusterOptionsProvider(getResources())));

		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// A single black TextView is reused for every info window.
			private TextView tv = new TextView(getActivity());
			{
				tv.setTextColor(Color.BLACK);
			}
			private Collator collator = Collator.getInstance();
			// Orders markers by title using the locale's collation and puts null titles last.
			private Comparator<Marker> comparator = new Comparator<Marker>() {
				public int compare(Marker lhs, Marker rhs) {
					String leftTitle = lhs.getTitle();
					String rightTitle = rhs.getTitle();
					if (leftTitle == null && rightTitle == null) {
						return 0;
					}
					if (leftTitle == null) {
						return 1;
					}
					if (rightTitle == null) {
						return -1;
					}
					return collator.compare(leftTitle, rightTitle);
				}
			};

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// A cluster lists up to three titles, taking the smallest remaining one each time.
				// For a five-marker cluster titled A to E this gives "A\nB\nC\nand 2 more..."; for
				// two markers it gives "A\nB" once the trailing newline is cut. Because null
				// titles sort last, hitting one means every remaining title is null.
				if (marker.isCluster()) {
					List<Marker> markers = marker.getMarkers();
					String text = "";
					for (int i = 0; i < 3 && markers.size() > 0; i++) {
						Marker m = Collections.min(markers, comparator);
						String title = m.getTitle();
						if (title == null) {
							break;
						}
						text += title + "\n";
						markers.remove(m);
					}
					if (text.length() == 0) {
						text = "Markers with mutable data";
					} else if (markers.size() > 0) {
						text += ("and " + markers.size()) + " more...";
					} else {
						text = text.substring(0, text.length() - 1);
					}
					tv.setText(text);
					return tv;
				}

				// A marker carrying MutableData shows its value. Otherwise null is returned, which
				// leaves the default window contents.
				Object data = marker.getData();
				if (data instanceof MutableData) {
					MutableData mutableData = (MutableData) data;
					tv.setText("Value: " + mutableData.value);
					return tv;
				} else {
					return null;
				}
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(final Marker marker) {

				// A cluster tap fits the camera to all member positions with the padding
				// dimension. Returning true consumes the tap.
				if (marker.isCluster()) {

					List<Marker> markers = marker.getMarkers();

					LatLngBounds.Builder builder = LatLngBounds.builder();
					for (Marker m : markers) {
						builder.include(m.getPosition());
					}
					LatLngBounds bounds = builder.build();
					// Animate camera to the bound
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(
							bounds,
							getResources().getDimensionPixelSize(
									R.dimen.padding)));
					return true;
				}
				// Plays the default notification sound before opening the seller.
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getActivity(),
						notification);
				r.play();

				// Marker titles are seller names (set when the marker is added), so the address is
				// looked up by name.
				String seller_title = marker.getTitle();
				// Here we are calling buyer activity

				Share.buyer_activity_call = true;
				Share.buyer_scanned_act = true;
				Share.item_scan_error_msg = 1;
				Share.buyer_catalog = findAddress(seller_title);
				// Clears single-seller mode and the seller id before BuyerActivity opens, as
				// NearYouFragment does too.
				AppPreferences.getInstance(getActivity()).setIsThisSellerOnly(
						false);
				AppPreferences.getInstance(getActivity()).setThisSellerId(-1);
				Intent ii = new Intent(getActivity(), BuyerActivity.class);
				startActivity(ii);

				return true;

			}
		});

		LayoutInflater mInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (mList != null) {

			for (Seller mWp : mList) {

				MarkerOptions optionsCounter = new MarkerOptions();
				// Each seller's label view is inflated, filled, measured at its natural size with
				// UNSPECIFIED, laid out so that it has bounds, and drawn into an ARGB_8888 bitmap
				// that becomes the marker icon.
				View forMarker = mInflater.inflate(R.layout.map_popup, null);

				TextView name = (TextView) forMarker.findViewById(R.id.txt);
				TextView nameDesc = (TextView) forMarker
						.findViewById(R.id.txt_desc);

				String sellerName, sellerDesc;
				// Names longer than 33 characters are cut to 33 plus "...", so a 40-character name
				// becomes 36 characters; descriptions are cut at 42 in the same way.
				if (mWp.Name.length() > 33)
					sellerName = mWp.Name.substring(0, 33)
							+ "...";
				else
					sellerName = mWp.Name;

				if (mWp.Description.length() > 42)
					sellerDesc = mWp.Description.substring(0, 42)
							+ "...";
				else
					sellerDesc = mWp.Description;

				name.setText(sellerName);
				nameDesc.setText(sellerDesc);

				forMarker.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
						0, View.MeasureSpec.UNSPECIFIED));

				forMarker.layout(0, 0, forMarker.getMeasuredWidth(),
						forMarker.getMeasuredHeight());

				forMarker.buildDrawingCache();
				Bitmap bitmap = Bitmap.createBitmap(
						forMarker.getMeasuredWidth(),
						forMarker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Drawable drawable = forMarker.getBackground();
				if (drawable != null)
					drawable.draw(canvas);
				forMarker.draw(canvas);

				optionsCounter
						.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

				// Coordinates are stored as strings. A non-numeric value throws
				// NumberFormatException and stops drawing the remaining sellers.
				double value_lat = Double.parseDouble(mWp.getLatitude());
				double value_lon = Double.parseDouble(mWp.getLongitude());

				map.addMarker(optionsCounter
						.position(new LatLng(value_lat, value_lon))
						.title(mWp.Name).snippet(mWp.Description));
			}
		}
		// A one-shot jump to the stored coordinates at zoom level 20. Clearing the flag keeps
		// later redraws, such as searches, from moving the camera again.
		if(Share.zoom){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(Share.zoom_lat),Double.parseDouble(Share.zoom_lng)),20));
			Share.zoom=false;
		}
	}

	/**
	 * Scans the filtered list and returns the address of the last seller whose name is equal, or
	 * null if none matches.
	 */
	public String findAddress(String add) {
		String finaladd = null;
		for (Seller wp : mList) {
			if (wp.Name.equals(add))
				finaladd = wp.Address;
		}
		return finaladd;
	}

	/**
	 * Marker payload whose value the info-window adapter shows as "Value: n".
	 */
	private static class MutableData {
		private int value;
		private LatLng position;

		public MutableData(int value, LatLng position) {
			this.value = value;
			this.position = position;
		}
	}

}
