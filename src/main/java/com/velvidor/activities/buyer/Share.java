/*
 * Holds buyer-side state as public static fields that any activity can read or write without
 * passing intents: seller lists with their sorted, search, map and temporary copies, plus mode
 * flags and selected values. The values last as long as the app process and return to the
 * initializers below only when a new process starts. Nothing here synchronizes access or ties the
 * lists together, so whether one index means one seller across lists depends on the code that
 * fills them. SelectModeActivity, for instance, sets bundlestring, home_location and
 * buyer_scanned_act just before it starts other activities.
 */
package com.velvidor.activities.buyer;

import com.velvidor.contracts.IEntity;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class Share {

	/**
	 * A single shared entity reference that stays null until some code assigns it.
	 */
	public static IEntity entity;

	/**
	 * Seller ids are Integer here and in dis_sort_id and search_dis_sort_id, while the coordinate
	 * lists hold strings.
	 */
	public static ArrayList<Integer> seller_id = new ArrayList<Integer>();
	public static ArrayList<String> lat = new ArrayList<String>();
	public static ArrayList<String> lon = new ArrayList<String>();
	public static ArrayList<String> name = new ArrayList<String>();
	public static ArrayList<String> desc = new ArrayList<String>();
	public static ArrayList<String> country = new ArrayList<String>();
	public static ArrayList<String> image = new ArrayList<String>();
	/**
	 * Boxed Doubles starting at 0.0, so a read before any update yields 0.0, 0.0 rather than null.
	 */
	public static Double cur_lat = 0.0, cur_lng = 0.0;

	// bookmark
	public static ArrayList<String> bookmark_title = new ArrayList<String>();

	/**
	 * One builder serves the whole process. LatLngBounds.Builder.build throws
	 * IllegalStateException when no point has been included, and nothing here clears points added
	 * earlier.
	 */
	public static LatLngBounds.Builder builder = new LatLngBounds.Builder();
	/**
	 * Set to "M" by the seller search button on the start screen just before it opens the search
	 * tab activity.
	 */
	public static String bundlestring;
	public static String sell, buyer_catalog;
	public static String zoom_lat, zoom_lng;// for zoom
	public static boolean isbook = false;

	public static ArrayList<String> sort_distance = new ArrayList<String>();
	public static ArrayList<String> sort_website = new ArrayList<String>();
	public static ArrayList<String> sort_callnumber = new ArrayList<String>();
	public static ArrayList<String> sort_email = new ArrayList<String>();
	public static ArrayList<String> sort_address = new ArrayList<String>();

	/**
	 * The dis_sort_ lists form a second set alongside the base lists, again with the id list typed
	 * Integer.
	 */
	public static ArrayList<Integer> dis_sort_id = new ArrayList<Integer>();
	public static ArrayList<String> dis_sort_name = new ArrayList<String>();
	public static ArrayList<String> dis_sort_lat = new ArrayList<String>();
	public static ArrayList<String> dis_sort_lon = new ArrayList<String>();
	public static ArrayList<String> dis_sort_sort_distance = new ArrayList<String>();
	public static ArrayList<String> dis_sort_sort_website = new ArrayList<String>();
	public static ArrayList<String> dis_sort_callnumber = new ArrayList<String>();
	public static ArrayList<String> dis_sort_sort_email = new ArrayList<String>();
	public static ArrayList<String> dis_sort_address = new ArrayList<String>();
	public static ArrayList<String> dis_sort_desc = new ArrayList<String>();
	public static ArrayList<String> dis_sort_image = new ArrayList<String>();

	public static boolean isnearu = false;
	public static boolean isbookmark = false;

	public static ArrayList<String> mapview_lat = new ArrayList<String>();
	public static ArrayList<String> mapview_lon = new ArrayList<String>();
	public static ArrayList<String> mapview_name = new ArrayList<String>();
	public static ArrayList<String> mapview_desc = new ArrayList<String>();
	public static ArrayList<String> Database_sellername = new ArrayList<String>();
	public static boolean isdownloadseller = false;
	public static boolean isbuyerfragement = false;
	public static boolean zoom = false;
	public static boolean signout = false;
	public static String seller_name, seller_desc, seller_address;
	public static String product_image;
	public static int set_product;
	/**
	 * Set to true by the seller search button together with bundlestring; this class never resets
	 * it.
	 */
	public static boolean home_location = false;

	public static boolean dialog_pro = false;

	/**
	 * Starts at 1 rather than 0.
	 */
	public static int filterselect = 1;

	// search
	public static ArrayList<String> search_seller_id = new ArrayList<String>();
	public static ArrayList<String> search_sellername = new ArrayList<String>();
	public static ArrayList<String> search_sellerdesc = new ArrayList<String>();
	public static ArrayList<String> search_seller_lat = new ArrayList<String>();
	public static ArrayList<String> search_seller_lng = new ArrayList<String>();

	/**
	 * The search_dis_sort_ lists repeat the dis_sort_ set for search results.
	 */
	public static ArrayList<String> search_dis_sort_name = new ArrayList<String>();
	public static ArrayList<Integer> search_dis_sort_id = new ArrayList<Integer>();
	public static ArrayList<String> search_dis_sort_lat = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_lon = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_sort_distance = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_sort_website = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_callnumber = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_sort_email = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_address = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_desc = new ArrayList<String>();
	public static ArrayList<String> search_dis_sort_image = new ArrayList<String>();

	public static boolean filter_nearbyu = false;

	public static ArrayList<String> temp_lat = new ArrayList<String>();
	public static ArrayList<String> temp_lon = new ArrayList<String>();
	public static ArrayList<String> temp_name = new ArrayList<String>();
	public static ArrayList<String> temp_desc = new ArrayList<String>();

	public static ArrayList<String> main_seller_product = new ArrayList<String>();

	public static ArrayList<String> seller_temp_lat = new ArrayList<String>();
	public static ArrayList<String> seller_temp_lon = new ArrayList<String>();
	public static ArrayList<String> seller_temp_name = new ArrayList<String>();
	public static ArrayList<String> seller_temp_desc = new ArrayList<String>();

	public static ArrayList<String> seller_temp_lat_Description = new ArrayList<String>();
	public static ArrayList<String> seller_temp_lon_Description = new ArrayList<String>();
	public static ArrayList<String> seller_temp_name_Description = new ArrayList<String>();
	public static ArrayList<String> seller_temp_desc_Description = new ArrayList<String>();

	/**
	 * Holds 0 until some code assigns it.
	 */
	public static int item_scan_error_msg;

	public static boolean click_order = false;

	public static boolean spend_scan = false;

	public static boolean buyer_activity_call = false;

	/**
	 * Set to true by the Spend button before BuyerActivity starts in scan mode.
	 */
	public static boolean buyer_scanned_act = false;

	public static boolean setting_pin_protection = false;

	public static boolean setting_edittext = false;

	/**
	 * Country_name starts as null and country_set as false. They are separate fields, so keeping
	 * them consistent is up to the callers.
	 */
	public static String Country_name = null;
	public static boolean country_set = false;

	public static ArrayList<String> Catalogs_menu = new ArrayList<String>();
	public static ArrayList<String> Catalogs_desc = new ArrayList<String>();
	public static ArrayList<String> Catalogs_address = new ArrayList<String>();

}
