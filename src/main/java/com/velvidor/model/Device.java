/*
 * Describes this device to the server and caches its bookmarked sellers. The constructor gathers
 * the device id, the stored token, IMEI, UID and the saved refund address. Static helpers build
 * the endpoint URLs for registration, bookmarks and the refund address. Once a bookmarks response
 * has gone through initBookmarks, the lookups by seller name can find entries; before that they
 * return false or null.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.browser.v1.VelviDorApp;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.utils.UserPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.service.ServiceURL;

import java.util.ArrayList;
import java.util.List;

public class Device {

    public String deviceID;

    private String refundAddress;
    private String googleID;
    public boolean isBookmarksLoaded;
    /**
     * Null until initBookmarks or setBookmarks runs.
     */
    private List<Bookmark> bookmarks;
    private String imei;
    private String uid;


    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * Replaces any earlier list and marks bookmarks as loaded; each array element must be an
     * object with Id and Seller.
     */
    public void initBookmarks(JsonArray jsonArray) {
        bookmarks = new ArrayList<Bookmark>();
        isBookmarksLoaded = true;
        for (JsonElement el: jsonArray) {
            JsonObject item = el.getAsJsonObject();
            Bookmark bm = new Bookmark(item);
            bookmarks.add(bm);
        }
    }

    public static String getBookmarksURL(Context context) {
        return ServiceURL.serverURL.concat("Device/").concat(DeviceHelper.id(context)).concat("/Bookmarks");
    }

    /**
     * Yields serverURL + "Device/" + device id + "/Seller/" + seller id.
     */
    public static String getBookmarkURL(Context context, int sellerId){
        return ServiceURL.serverURL.concat("Device/").concat(DeviceHelper.id(context)).concat("/Seller/")
                .concat(String.valueOf(sellerId));
    }

    public String removeBookmarkURL(int id){
        return ServiceURL.serverURL.concat("Bookmark/").concat(String.valueOf(id));
    }

    /**
     * A null result gives null rather than a Bookmark.
     */
    public static Bookmark initBookmarkBySeller(JsonObject result) {
        Bookmark bm = null;
        if(result != null){
            bm = new Bookmark(result);
        }
        return bm;
    }

    public static String setBookmarkURL() {
        return ServiceURL.serverURL.concat("Bookmark/");
    }

    public class BookmarkRequest {
        public String deviceId;
        public int sellerId;
    }

    /**
     * Fills the request body with this device's id and the chosen seller.
     */
    public BookmarkRequest getNewBookmarkParams(int sellerId) {
        BookmarkRequest br = new BookmarkRequest();
        br.deviceId = this.deviceID;
        br.sellerId = sellerId;
        return br;
    }

    public boolean hasSellerInBookmarks(String sellerName){
        if(bookmarks != null){
            for (Bookmark bm: bookmarks) {
                // Matches the exact, case-sensitive seller name; the first match wins.
                if(bm.seller.Name.equals(sellerName)){
                    return true;
                }
            }
        }
        return false;
    }

    public Bookmark getBookmarkForSeller(String sellerName){
        if(bookmarks != null){
            for (Bookmark bm: bookmarks) {
                if(bm.seller.Name.equals(sellerName)){
                    return bm;
                }
            }
        }
        return null;
    }

    public Device(Context context) {
        this.deviceID = DeviceHelper.id(context);
        // These three values come from the app singleton, so VelviDorApp must already be set up.
        this.googleID = VelviDorApp.getInstance().loadToken();
        this.imei = VelviDorApp.getInstance().imei();
        this.uid = VelviDorApp.getInstance().uid();

        // A missing preference leaves the refund address null.
        this.setRefundAddress(UserPreferences.getCustomUserPreferences(context, "refund-address", null));
    }

    public static String getRegistrationUrl() {
        return ServiceURL.serverURL.concat("/Device/");
    }

    public String getRefundAddress() {
        return refundAddress;
    }

    public void setRefundAddress(String refundAddress) {
        this.refundAddress = refundAddress;
    }

    public static String getUpdateRefundAddress(Context context) {
        return ServiceURL.serverURL.concat("Device/").concat(DeviceHelper.id(context)).concat("/Bookmarks");
    }
}
