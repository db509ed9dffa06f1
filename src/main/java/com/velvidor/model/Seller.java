/*
 * Holds one seller as read from the service's JSON and builds the service URLs and form parameters
 * used to read and change it. Every constructor calls Init to create the lists; the JSON
 * constructors then run initFromJSON, which fills the profile fields, the distance from
 * Share.cur_lat and Share.cur_lng, reports, opening hours and altcoin checkouts, and, unless told
 * to skip, catalogs, products, locations and users. Orders live in two independent stores, each
 * with its own URL builder and parse methods that append pages, prepend new orders or replace
 * changed ones in place. Sorting puts ads first, then nearer sellers.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IRatingEntity;
import com.velvidor.enums.EntityTypes;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.JSONParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.service.ServiceURL;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Seller extends Entity implements Serializable, Comparable, IRatingEntity {

    /**
     * Abuse reports read from the "ReportAbuses" array; initFromJSON clears it before refilling,
     * and any entry makes hasActiveReportAbuse true.
     */
    public ArrayList<ReportAbuseModel> reportAbuses;
    private Boolean isAd;
    /**
     * Kilometres from the position in Share.cur_lat and Share.cur_lng, computed once in
     * initFromJSON; it stays 0 when either coordinate is "null". compareTo sorts non-ad sellers by
     * this value.
     */
    private double Distance;
    public String Name;
    public String Description;
    private String latitude;
    private String longitude;
    private boolean isProtected;
    public String PaymentAddress;
    @Deprecated
    public Boolean RequireBuyerLocation;
    public Boolean PrivacySwitchOff;
    public boolean newOrderNotification;
    public boolean storeIsClosed;
    public String CurrencyCode;
    public String City;
    public String Street1;
    public String Country;
    public String Email;
    public String Phone;
    public String Website;
    public String OtherInfo;
    public SellerDeliveries Deliveries;
    public OpeningHours WorkingHours;
    public String State;
    public String Zip;
    public String ImageName;
    public String YoutubeVideoLink;
    private String lastUserActivity;
    private int ratingVotes;
    private double rating;
    /**
     * Set true by parseOrders when a page holds fewer than AppSettings.orderListPageSize orders;
     * nothing in this class sets it back to false.
     */
    public boolean isOrderListFullyLoaded=false;
    /**
     * Despite its name, addOrdersToList sets this when a page of orders comes back shorter than
     * AppSettings.orderListPageSize.
     */
    public boolean isProductListFullyLoaded;
    public ArrayList<SellerUser> SellerUsers;
    public ArrayList<SellerLocation> Locations;
    /**
     * IDs of orders in the OrdersAll, OrdersUnpaid and OrdersOutstanding store whose status is
     * Paid, Unpaid or Confirmed, kept in step by addOrdersToList, setOrderListTop and
     * updateOrderList.
     */
    private HashMap<Integer,Order> orderIds;

    public String getLatitude() {
        return latitude;
    }

    /**
     * lat must not be null, since equals is called on it. JSONObject.getString turns a JSON null
     * into the text "null", which is stored as "0.0" so later float parsing of the field has a
     * number.
     */
    public void setLatitude(String lat) {
        if(lat.equals("null"))
            this.latitude = "0.0";
        else
            this.latitude = lat;
    }

    /**
     * Same rule as setLatitude: the text "null" becomes "0.0", and a null argument is not
     * accepted.
     */
    public void setLongitude(String lon) {
        if(lon.equals("null"))
            this.longitude = "0.0";
        else
        this.longitude = lon;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLastUserActivity() {
        return lastUserActivity;
    }

    public void setLastUserActivity(String lastUserActivity) {
        this.lastUserActivity = lastUserActivity;
    }

    public boolean getIsProtected() {
        return isProtected;
    }
    public String getCurrencySymbol(){
       // Looks the symbol up by CurrencyCode in the shared CurrencyHelper.allCurrencies table.
       return CurrencyHelper.allCurrencies.get(CurrencyCode);

    }
    public void setIsProtected(boolean isProtected) {
        this.isProtected = isProtected;

    }

    public ArrayList<Product> Products;
    public ArrayList<Catalog> Catalogs;
    /**
     * OrdersAll, OrdersUnpaid and OrdersOutstanding form one order store, paged by getOrdersUrl
     * and filled by addOrdersToList, setOrderListTop and updateOrderList; an order can sit in
     * several of them as the same object.
     */
    private LinkedList<Order> OrdersAll;
    private LinkedList<Order> OrdersUnpaid;
    private LinkedList<Order> OrdersOutstanding;
    /**
     * IDs of orders in sellerOrders whose status is one of the tracked payment states, maintained
     * by parseOrders, parseNewOrders and parseUpdateOrders.
     */
    private HashMap<Integer, Order> sellerOrdersIds;
    /**
     * The second order store, paged by getOrdersUrlNew; parseOrders appends to it, parseNewOrders
     * prepends and parseUpdateOrders replaces entries.
     */
    private LinkedList<Order> sellerOrders;

    /**
     * Creates every collection, so list fields are never null after construction. checkoutAltcoins
     * is assigned here too, so the empty list exists before any JSON is read.
     */
    private void Init() {
        Products = new ArrayList<Product>();
        Catalogs = new ArrayList<>();
        Locations = new ArrayList<>();
        reportAbuses = new ArrayList<>();
        OrdersAll = new LinkedList<Order>();
        OrdersUnpaid =new LinkedList<Order>();
        OrdersOutstanding =new LinkedList<Order>();
        sellerOrders =new LinkedList<Order>();
        sellerOrdersIds=new HashMap<>();
        orderIds=new HashMap<>();
        SellerUsers = new ArrayList<>();
        Deliveries = new SellerDeliveries();
        checkoutAltcoins = new ArrayList<SellerCheckoutAltcoin>();
    }

    public Seller() {
        super();
        Init();

    }

    public Seller(Context ctx) {
        super(ctx);
        Init();
    }

    /**
     * Sets context directly instead of passing it to the superclass, then loads the full seller,
     * catalogs, locations and users included, because isEmpty is false.
     */
    public Seller(JSONObject json_seller,
                  Context ctx) {
        this.context = ctx;
        Init();
        initFromJSON(json_seller,false);
    }

    /**
     * onlySellers is passed on as isEmpty, so true reads only the profile part and leaves
     * catalogs, products, locations and users empty.
     */
    public Seller(JSONObject json_seller,boolean onlySellers) {
        super();
        Init();
        initFromJSON(json_seller,onlySellers);
    }

    /**
     * A string that fails to parse leaves json null, and that null is still handed to
     * initFromJSON.
     */
    public Seller(String jsonString, Context ctx) {
        super(ctx);
        Init();
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initFromJSON(json,false);
    }
    public Seller(JsonObject result){
     // Converts the Gson object to text and back into an org.json object so the same parser
     // handles it, loading the full seller.
     this(JSONHelper.getObjectFromString(result.toString()), false);
    }
    /**
     * Rebuilds both lists from the "Catalogs" array: Products becomes every catalog's
     * getProductList(true) joined in catalog order. Without that node both lists end empty.
     */
    public void loadCatalogs(JSONObject json) throws JSONException {
        Catalogs.clear();
        Products.clear();
        if (JSONHelper.IsNodeExist(json, "Catalogs")) {
            JSONArray json_catalogs = json.getJSONArray("Catalogs");
            for (int i = 0; i < json_catalogs.length(); i++) {
                JSONObject json_catalog = json_catalogs.getJSONObject(i);
                Catalog catalog = new Catalog(json_catalog, false);
                Catalogs.add(catalog);
                // A catalog with 3 products followed by one with 2 gives Products 5 entries, the
                // first catalog's first.
                Products.addAll(catalog.getProductList(true));
            }
        }
    }

    @Override
    protected void initFromJSON(JSONObject json_seller, boolean isEmpty) {
        try {
            // Optional keys are checked before reading so their absence does not fail the whole
            // parse.
            if (json_seller.has("LastUserActivity") && !StringHelper.isNullOrEmpty(json_seller.getString("LastUserActivity"))) {
                setLastUserActivity(json_seller.getString("LastUserActivity"));
            }
            if (JSONHelper.IsNodeExist(json_seller, "Deliveries")) {
                Deliveries = new SellerDeliveries(json_seller.getJSONObject("Deliveries"));
            }
            Type = EntityTypes.fromString(json_seller.getString("EType"));
            Address = json_seller.getString("Address");
            Name = json_seller.getString("Name");
            Description = json_seller.getString("Description");
            setIsAd(json_seller.getBoolean("IsAd"));
            // ID arrives as text and is parsed with Integer.parseInt, so a non-numeric value
            // throws NumberFormatException, which the JSONException catch does not handle.
            ID = Integer.parseInt(json_seller.getString("ID"));
            PaymentAddress = json_seller.getString("PaymentAddress");
            RequireBuyerLocation = json_seller.getBoolean("RequireBuyerLocation");
            storeIsClosed = json_seller.getBoolean("StoreIsClosed");
            PrivacySwitchOff = json_seller.getBoolean("PrivacySwitchOff");
            newOrderNotification = json_seller.getBoolean("NewOrderNotification");
            CurrencyCode = json_seller.getString("CurrencyCode");
            Street1 = json_seller.getString("Street1");
            City = json_seller.getString("City");
            Country = json_seller.getString("Country");
            Email = json_seller.getString("Email");
            Phone = json_seller.getString("Phone");
            Website = json_seller.getString("Website");
            OtherInfo = json_seller.getString("OtherInfo");
            setLatitude(json_seller.getString("Latitude"));
            setLongitude(json_seller.getString("Longitude"));
            State = json_seller.getString("State");
            Zip = json_seller.getString("Zip");
            ImageName = json_seller.getString("ImageName");
            YoutubeVideoLink = StringHelper.getStringOrEmpty(json_seller.getString("YoutubeVideoLink"));
            setRatingVotes(json_seller.getInt("RatingVotes"));
            setRating(json_seller.getDouble("Rating"));
            // IsInit turns true once every required scalar field has been read; the optional lists
            // below are filled after this point.
            IsInit = true;
            reportAbuses.clear();
            JSONArray json_reports;
            if (JSONHelper.IsNodeExist(json_seller, "ReportAbuses")) {
                json_reports = json_seller.getJSONArray("ReportAbuses");
                for (int i = 0; i < json_reports.length(); i++) {
                    JSONObject json_report = json_reports.getJSONObject(i);
                    ReportAbuseModel report = new ReportAbuseModel(json_report);
                    reportAbuses.add(report);
                }
            }
            JSONObject json_oh;
            if (JSONHelper.IsNodeExist(json_seller, "OpeningHours")) {
                json_oh = json_seller.getJSONObject("OpeningHours");
                if (json_oh != null) {
                    WorkingHours = new OpeningHours(json_oh);
                }
            }

            // Reads the raw JSON values again rather than the stored fields, because the setters
            // have already replaced "null" with "0.0". Example: same longitude, latitudes 0 and 1
            // give a distance of about 111.19.
            if(!json_seller.getString("Latitude").equals("null") && !json_seller.getString("Longitude").equals("null")) {
                Distance = calcDistance(Share.cur_lat.floatValue(), Share.cur_lng.floatValue(), Float.parseFloat(json_seller.getString("Latitude")), Float.parseFloat(json_seller.getString("Longitude")));
            }
            else{
                Distance = 0;
            }
            // productNames and checkoutAltcoins are replaced with new lists on each parse rather
            // than cleared, so a list obtained earlier keeps the old contents.
            productNames = new ArrayList<>();
            JSONArray jsonArrayProductName;
            if(json_seller.has("ProductNames")) {
                jsonArrayProductName = json_seller.optJSONArray("ProductNames");
                // optJSONArray returns null when the value is missing or is not an array, so a
                // JSON null or a string skips the loop.
                if(jsonArrayProductName != null && !jsonArrayProductName.equals("null")) {
                    for (int i = 0; i < jsonArrayProductName.length(); i++) {
                        productNames.add(jsonArrayProductName.getString(i));
                    }
                }
            }
            checkoutAltcoins = new ArrayList<>();
            if(json_seller.has("CheckoutAltcoins")){
                JSONArray json_checkouts = json_seller.optJSONArray("CheckoutAltcoins");
                if(json_checkouts != null){
                    for(int i = 0; i < json_checkouts.length(); i++){
                        JSONObject json_checkout = json_checkouts.getJSONObject(i);
                        SellerCheckoutAltcoin checkout = new SellerCheckoutAltcoin(json_checkout);
                        checkoutAltcoins.add(checkout);
                    }
                }
            }
            // Everything below needs the full seller JSON; the short form used for seller lists
            // skips it.
            if (!isEmpty) {
                loadCatalogs(json_seller);
                Locations.clear();
                JSONArray json_locations;
                if (JSONHelper.IsNodeExist(json_seller, "Locations")) {
                    json_locations = json_seller.getJSONArray("Locations");
                    for (int i = 0; i < json_locations.length(); i++) {
                        JSONObject json_location = json_locations.getJSONObject(i);
                        SellerLocation location = new SellerLocation(
                                json_location, context);
                        Locations.add(location);
                    }
                }
                SellerUsers.clear();
                if (JSONHelper.IsNodeExist(json_seller, "Users")) {
                    JSONArray json_users = json_seller.getJSONArray("Users");
                    for (int i = 0; i < json_users.length(); i++) {
                        JSONObject json_user = json_users.getJSONObject(i);
                        SellerUser s_user = new SellerUser(json_user,
                                context);
                        SellerUsers.add(s_user);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IsInit = false;
            setErrorCode(R.string.error_code_2);
        }
    }
    public boolean hasImage(){
        // Check this before getImageURLFull, since String.concat rejects a null argument.
        return !StringHelper.isNullOrEmpty(ImageName);
    }

    public String getImageURLFull() {
        return ServiceURL.sellerIconsURL.concat(ImageName);
    }
    public static String getImageURLFull(String ImageName){
        return ServiceURL.sellerIconsURL.concat(ImageName);
    }

    /**
     * Great-circle distance by the spherical law of cosines: the cosine of the central angle comes
     * from both latitudes and the longitude difference.
     */
    public static Double calcDistance(
            float cur_lat_Source,
            float cur_lng_Source,
            float Latitude,
            float Longitude)

    {
        double theDistance =
                (Math.sin(Math.toRadians(cur_lat_Source)) * Math.sin(Math.toRadians(Latitude)) +
                        Math.cos(Math.toRadians(cur_lat_Source)) * Math.cos(Math.toRadians(Latitude)) *
                                Math.cos(Math.toRadians((cur_lng_Source - Longitude))));
        // acos gives the central angle in radians; it is converted to degrees and scaled by 69.09
        // and 1.6093, about 111.19 per degree. Example: points 1 degree apart on one meridian give
        // cos(1°), so 1 × 69.09 × 1.6093 ≈ 111.19.
        double kilometers = Math.toDegrees(Math.acos(theDistance)) * 69.09 * 1.6093;
        return new Double(kilometers);
    }
    /**
     * Sends the new seller's account and store details as form fields with action "create" through
     * createEntity, with no logged-in user.
     */
    public void Register(
            String login, String psw, String name, String description,
            String pAddress,String currencyCode) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("description", description));
        params.add(new BasicNameValuePair("psw", psw));
        params.add(new BasicNameValuePair("paymentAddress", pAddress));
        params.add(new BasicNameValuePair("currencyCode", currencyCode));
        params.add(new BasicNameValuePair("action", "create"));
        createEntity(null, params, EntityTypes.Seller);
    }

    public List<String> getCatalogs() {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < Catalogs.size(); i++) {
            ret.add(Catalogs.get(i).Name);
        }
        return ret;
    }

    public Catalog getDefaultCatalog() {
        for (Catalog cc : Catalogs) {
            if (cc.IsDefault) {
                return cc;
            }
        }
        return null;
    }

    private Catalog findCatalog(String catalogName) {
        for (Catalog cc : Catalogs) {
            if (cc.Name.equals(catalogName)) {
                return cc;
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when no catalog has that exact name.
     */
    public List<String> getCategoriesByCatalogName(String catalogName) {
        Catalog c = findCatalog(catalogName);
        return c != null ? c.getCategories() : null;
    }

    /**
     * Sends the catalog's name, its default flag and one "CatalogCategories" field per category.
     * An ID above 0 marks an existing catalog and sends an update with that id; 0 or less creates
     * a new one.
     */
    public void ManageCatalog(Catalog catalog, LocalUser user) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", catalog.Name));
        params.add(new BasicNameValuePair("isDefault", catalog.IsDefault
                .toString()));
        if (catalog.Categories != null) {
            for (int i = 0; i < catalog.Categories.size(); i++) {
                params.add(new BasicNameValuePair("CatalogCategories",
                        catalog.Categories.get(i).Name));
            }
        }
        if (catalog.ID > 0) {
            params.add(new BasicNameValuePair("id", Integer
                    .toString(catalog.ID)));
            UpdateEntity(user, params, EntityTypes.Catalog, catalog.ID);
        } else {
            createEntity(user, params, EntityTypes.Catalog);
        }

    }

    /**
     * Same create-or-update rule as ManageCatalog, keyed on location.ID, sending only the location
     * name.
     */
    public void ManageLocation(SellerLocation location, LocalUser user) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", location.getName()));
        if (location.ID > 0) {
            params.add(new BasicNameValuePair("id", Integer
                    .toString(location.ID)));
            UpdateEntity(user, params, EntityTypes.Location, location.ID);
        } else {
            createEntity(user, params, EntityTypes.Location);
        }
    }

    public void CreateCatalogCategory(String newCategory, LocalUser user) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", newCategory));
        createEntity(user, params, EntityTypes.CatalogCategory);
    }

    /**
     * Keeps the first context set; later calls do nothing while one is already held.
     */
    public void setContext(Context mContext) {
        if (context == null) {
            this.context = mContext;
        }
    }

    /**
     * deleteEntity uses the user field, so callers must set the local user first, as removeProduct
     * and removeCatalog do.
     */
    private void removeEntity(Entity entity) {
        this.deleteEntity(user, entity);

    }

    public void removeProduct(Product product, LocalUser user) {
        super.setLocalUser(user);
        removeEntity(product);
    }

    public void removeCatalog(Catalog catalog, LocalUser user) {
        super.setLocalUser(user);
        removeEntity(catalog);
    }

    public String[] getLocationsAsStringArray() {
        String[] ret = new String[Locations.size()];
        for (int i = 0; i < Locations.size(); i++) {
            ret[i] = Locations.get(i).getName();
        }
        return ret;
    }

    public CharSequence[] getProductAsStringArray() {
        CharSequence[] ret = new CharSequence[Products.size()];
        for (int i = 0; i < Products.size(); i++) {
            ret[i] = Products.get(i).Name;
        }
        return ret;
    }

    public SellerLocation FindLocationByName(String v) {
        for (SellerLocation sl : Locations) {
            if (sl.getName().equals(v)) {
                return sl;
            }
        }
        return null;
    }

    public Product findProductByName(CharSequence v) {
        for (Product p : Products) {
            if (p.Name.equals(v)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Sums getOrderTotalBTC over orders in OrdersAll created today. Only orders already loaded
     * into OrdersAll count, so unloaded pages are left out.
     */
    public BigDecimal getTotalToday() {
        BigDecimal total = BigDecimal.ZERO;
        for(Order o : OrdersAll) {
            if (DateTimeHelper.isToday(o.CreatedDate)) {
                total =total.add(o.getOrderTotalBTC());
            }
        }
        return total;
    }

    public Catalog findCatalogByName(String catalogName) {
        for (Catalog c : Catalogs) {
            if (c.Name.equals(catalogName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, not a copy. null maps to OrdersAll, Unpaid and Outstanding to
     * their own lists, and any other status falls back to OrdersAll unfiltered.
     */
    public List<Order> getOrdersByStatus(OrderStatuses currentStatus) {
         return currentStatus == null
            ? OrdersAll
                : currentStatus == OrderStatuses.Unpaid
                ? OrdersUnpaid
                : currentStatus == OrderStatuses.Outstanding
                ? OrdersOutstanding
                : OrdersAll;
    }



    /**
     * Looks up one location of this seller by its address, with the seller's Address as the parent
     * in the URL.
     */
    public SellerLocation getLocation(String address,Context applicationContext) {
        JSONParser jsonParser = new JSONParser();
        JSONObject json = jsonParser.JSONObjectFromUrlGet(ServiceURL.getSubEntityByIdURL(EntityTypes.Seller, Address, EntityTypes.Location, address));
        return new SellerLocation(json, applicationContext);
    }


    /**
     * Parses a JSON array text into full sellers. A null or empty array gives an empty list, and
     * an element that fails getJSONObject is logged and skipped while the rest are kept.
     */
    public static List<Seller> initSellers(String sellerList) {
        List<Seller> result=new ArrayList<>();
        JSONArray jsonList=JSONHelper.getArrayFromString(sellerList);
        if(jsonList !=null && jsonList.length()>0) {
            for (int i = 0; i < jsonList.length(); i++) {
                try {
                    JSONObject json_seller = jsonList.getJSONObject(i);
                    Seller seller=new Seller(json_seller,false);
                    result.add(seller);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

    public String getDeleteUrl() {
        return ServiceURL.serverURL.concat("Seller/").concat(String.valueOf(ID));
    }
    public static String getSellerListSearchUrl() {

        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/list/search");

    }
    public static String getSellerListBaseUrl() {
        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/List/Base");
    }

    public static String getSellerListFullUrl() {
        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/List/Full");
    }

    public static String getSellerUrl(String sellerAddress) {
        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/").concat(sellerAddress).concat("/");
    }

    public boolean isCatalogLoaded() {
        return Catalogs != null && Products != null && Catalogs.size() > 0 && Products.size() > 0;
    }

    /**
     * Builds the same "Seller/{ID}" URL as getDeleteUrl.
     */
    public String getSellerUpdateUrl() {
        return ServiceURL.serverURL.concat("Seller/").concat(String.valueOf(ID));
    }

    /**
     * Product names from the seller's "ProductNames" array, rebuilt on each parse.
     */
    public ArrayList<String> productNames;

    public double getDistance() {
        return Distance;
    }

    @Override
    public int compareTo(Object another) {
        // Ad sellers sort ahead of everything else, and non-ad sellers sort by ascending Distance.
        // Two ads compare equal, so they keep their order among themselves.
        int up = -1;
        int down = 1;

        // another must be a Seller; the cast throws ClassCastException otherwise.
        Seller f = (Seller) another;
        if(this.getIsAd() || f.getIsAd()) {
            if(this.getIsAd() && f.getIsAd()) {
                return 0;
            } else {
                if(this.getIsAd()) {
                    return up;
                }
                else {
                    return down;
                }
            }
        } else {
            if (this.Distance > f.getDistance())
                return down;
            else if (this.Distance < f.getDistance())
                return up;
            else
                return 0;
        }
    }

    public static Seller getSellerForSave(Seller s){
        // Returns the same instance it was given, not a copy.
        return s;
    }

    public String getUploadImageUrl() {
        return ServiceURL.serverURL.concat("Seller/").concat(Address).concat("/UploadImage/");
    }
    /**
     *
     * @return detailsize/name
     */
    public String getImageURLThumbDetails() {
        // A new random UUID in the query makes each returned URL different, so a response cached
        // under an earlier URL is not matched.
        UUID uuid = UUID.randomUUID();
        // The %1s to %4s specifiers are widths, not argument positions, so the four arguments are
        // used in order, giving sellerIconsURL, then "200/", then ImageName, then "?clearcach="
        // and the UUID.
        return String.format("%1s%2s/%3s?clearcach=%4s",
                ServiceURL.sellerIconsURL, "200", ImageName, uuid.toString());

    }
    public static String getImageURLThumbByName(String ImageName) {
        UUID uuid = UUID.randomUUID();
        return String.format("%1s%2s/%3s?clearcach=%4s",
                ServiceURL.sellerIconsURL, "200", ImageName, uuid.toString());

    }
    /**
     * Builds the next-page URL for the OrdersAll, OrdersUnpaid and OrdersOutstanding store. The
     * row offset is the size of the list matching status, so the URL must be built before that
     * page is added. Example: status Unpaid with 20 unpaid orders loaded and isFirstLoad false
     * gives {Address}/{Unpaid text}/20/{orderListPageSize}.
     */
    public static String getOrdersUrl(Seller s, OrderStatuses status,boolean isFirstLoad) {
        int currentRowIndex = 0;
        int pageSize = AppSettings.listDefaultPageSize;
        if (!isFirstLoad) {
            pageSize = AppSettings.orderListPageSize;
        }
        // Only null, Unpaid and Outstanding set an offset; any other status keeps offset 0.
        if (status == null)currentRowIndex=s.OrdersAll.size();
        if (status == OrderStatuses.Unpaid)currentRowIndex=s.OrdersUnpaid.size();
        if (status == OrderStatuses.Outstanding)currentRowIndex=s.OrdersOutstanding.size();
        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/").concat(s.Address)
                .concat("/").concat(status != null ? status.getText() + "/" : "")
                .concat(String.valueOf(currentRowIndex))
                .concat("/").concat(String.valueOf(pageSize));
    }
    /**
     * URL builder for the sellerOrders store that also changes state: on a first load it empties
     * sellerOrders and sellerOrdersIds, so it must run before parseOrders gets the first page.
     * dateFilter is appended right after the page size with no separator added.
     */
    public static String getOrdersUrlNew(Seller s, OrderStatuses status,String dateFilter,boolean isLoadFirst) {
        int currentRowIndex = 0;
        int pageSize = AppSettings.listDefaultPageSize;

        if (isLoadFirst){
            s.sellerOrders.clear();
            s.sellerOrdersIds.clear();
        }
        else {
            currentRowIndex = s.sellerOrders.size();
            pageSize = AppSettings.orderListPageSize;
        }
        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/").concat(s.Address)
                .concat("/").concat(status != null ? status.getText() + "/" : "")
                .concat(String.valueOf(currentRowIndex))
                .concat("/").concat(String.valueOf(pageSize)).concat(dateFilter);
    }
    /**
     * Appends one page of orders to sellerOrders and returns that shared list, not the page.
     * Orders with status Paid, Unpaid, Escrow_Paid or Confirmed are also entered in
     * sellerOrdersIds by ID, a repeated ID replacing the earlier entry.
     */
    public List<Order> parseOrders(JsonArray result, OrderStatuses type) {
        LinkedList<Order> mlist = new LinkedList<Order>();
        JSONArray json = JSONHelper.getArrayFromString(result.toString());
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject json_order = json.getJSONObject(i);
                Order orderTemp = new Order(json_order, true);
                mlist.add(orderTemp);
                if(orderTemp.Status.StatusName == OrderStatuses.Paid || orderTemp.Status.StatusName == OrderStatuses.Unpaid || orderTemp.Status.StatusName == OrderStatuses.Escrow_Paid || orderTemp.Status.StatusName == OrderStatuses.Confirmed) {
                    sellerOrdersIds.put(orderTemp.ID, orderTemp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A bad element ends the loop; orders parsed before it are still added.
                break;
            }
        }
        // A page shorter than orderListPageSize means the server has no more rows. Example: page
        // size 20 and 7 orders parsed sets the flag.
        if (mlist.size()<AppSettings.orderListPageSize){
            isOrderListFullyLoaded=true;
        }
        sellerOrders.addAll(mlist);
        return sellerOrders;
    }
    /**
     * Puts newly arrived orders in front of the existing sellerOrders, keeping their array order,
     * and tracks Paid, Unpaid and Confirmed ones in sellerOrdersIds.
     */
    public List<Order> parseNewOrders(JsonArray result) {
        LinkedList<Order> mlist = new LinkedList<Order>();
        JSONArray json = JSONHelper.getArrayFromString(result.toString());
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject json_order = json.getJSONObject(i);
                Order orderTemp = new Order(json_order, true);
                mlist.add(orderTemp);
                if(orderTemp.Status.StatusName == OrderStatuses.Paid || orderTemp.Status.StatusName == OrderStatuses.Unpaid || orderTemp.Status.StatusName == OrderStatuses.Confirmed) {
                    sellerOrdersIds.put(orderTemp.ID, orderTemp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        // The new orders are built in mlist and the old ones appended behind them, then copied
        // back, so the returned list object stays the same one callers already hold.
        mlist.addAll(sellerOrders);
        sellerOrders.clear();
        sellerOrders.addAll(mlist);
        return sellerOrders;
    }
    /**
     * Applies changed orders to the sellerOrders store. Each is marked new with the current time,
     * its sellerOrdersIds entry is added or removed by status, and it replaces the first order
     * with the same ID; an order not already in the list is not added.
     */
    public List<Order> parseUpdateOrders(JsonArray result) {
        JSONArray json = JSONHelper.getArrayFromString(result.toString());
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject json_order = json.getJSONObject(i);
                Order o = new Order(json_order, true);
                o.setNew(true);
                o.setChangedTime(System.currentTimeMillis());

                if (o.Status.StatusName != OrderStatuses.Paid && o.Status.StatusName != OrderStatuses.Unpaid && o.Status.StatusName != OrderStatuses.Confirmed ) {
                    // Once an order leaves Paid, Unpaid and Confirmed it is dropped from the
                    // tracked IDs; removing an absent ID does nothing.
                    sellerOrdersIds.remove(o.ID);
                } else {
                    sellerOrdersIds.put(o.ID, o);
                }
                for (int k = 0; k < sellerOrders.size(); k++) {
                    Order order = sellerOrders.get(k);
                    if (order.ID == o.ID) {
                        sellerOrders.set(k, o);
                        break;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sellerOrders;
    }

    public HashMap<Integer,Order> getSellerOrdersIds(){
        return sellerOrdersIds;
    }
    public static String loadFreshOrders(String firstOrderId) {
        return ServiceURL.serverURL.concat("OrderList/UpdatedOrders/After/").concat(firstOrderId);
    }

    public static String updateOrdersUrl() {
        return ServiceURL.serverURL.concat("OrderList/UpdatedOrders/");
    }

    public void setOrderList(JsonArray result, OrderStatuses type) {
        addOrdersToList(result, type);
    }
    /**
     * Applies changed orders to the OrdersAll store. Each is marked new with the current time, its
     * orderIds entry is added or removed by status, and the OrdersAll entry with the same ID is
     * replaced; orders not found in OrdersAll change none of the three lists.
     */
    public void updateOrderList(JsonArray result) {
        JSONArray json = JSONHelper.getArrayFromString(result.toString());

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject json_order = json.getJSONObject(i);
                Order o = new Order(json_order, true);
                o.setNew(true);
                o.setChangedTime(System.currentTimeMillis());

                if (o.Status.StatusName != OrderStatuses.Paid && o.Status.StatusName != OrderStatuses.Unpaid  && o.Status.StatusName != OrderStatuses.Confirmed) {
                    orderIds.remove(o.ID);
                } else {
                    orderIds.put(o.ID, o);
                }
                for (int k = 0; k < OrdersAll.size(); k++) {
                    Order order = OrdersAll.get(k);
                    if (order.ID == o.ID) {
                        OrdersAll.set(k, o);
                        // OrdersUnpaid.remove and OrdersOutstanding.remove below match by
                        // Order.equals against the new object, while OrdersOutstanding replacement
                        // matches by ID.
                        if (o.Status.StatusName != OrderStatuses.Unpaid){
                            OrdersUnpaid.remove(o);
                        }
                        // A non-Completed order replaces its Outstanding entry only if one with
                        // that ID is already there; it is not added otherwise.
                        if (o.Status.StatusName != OrderStatuses.Completed){
                            for (int j = 0; j < OrdersOutstanding.size(); j++) {
                                Order order1 = OrdersOutstanding.get(j);
                                if (order1.ID == o.ID) {
                                    OrdersOutstanding.set(j, o);
                                    break;
                                }
                            }

                        } else{
                            OrdersOutstanding.remove(o);
                        }

                        break;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Puts newly arrived orders at the front of OrdersAll, OrdersUnpaid for Unpaid ones and
     * OrdersOutstanding for every status but Completed. addFirst runs in array order, so [A, B]
     * leaves B ahead of A. Returns only the new orders.
     */
    public List<Order> setOrderListTop(JsonArray result) {
        List<Order> orders = new ArrayList<>();
        JSONArray json = JSONHelper.getArrayFromString(result.toString());
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject json_order = json.getJSONObject(i);
                Order o = new Order(json_order, true);
                o.setNew(true);
                o.setChangedTime(System.currentTimeMillis());
                orders.add(o);
                // The same Order object goes into every matching list, so later in-place changes
                // show in all of them.
                OrdersAll.addFirst(o);
                if (o.Status.StatusName == OrderStatuses.Unpaid) {
                    OrdersUnpaid.addFirst(o);
                }
                if (o.Status.StatusName != OrderStatuses.Completed) {
                    OrdersOutstanding.addFirst(o);
                }
                if (o.Status.StatusName == OrderStatuses.Paid || o.Status.StatusName == OrderStatuses.Unpaid || o.Status.StatusName == OrderStatuses.Confirmed) {
                    orderIds.put(o.ID, o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }
    /**
     * Parses one page and appends it to the list chosen by type: null to OrdersAll, Unpaid to
     * OrdersUnpaid, Outstanding to OrdersOutstanding; any other type adds to none. Returns just
     * the page.
     */
    public List<Order> addOrdersToList(JsonArray result, OrderStatuses type) {
        List<Order> orders = new ArrayList<Order>();
        JSONArray json = JSONHelper.getArrayFromString(result.toString());
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject json_order = json.getJSONObject(i);
                Order o = new Order(json_order, true);
                orders.add(o);
                if (o.Status.StatusName == OrderStatuses.Paid || o.Status.StatusName == OrderStatuses.Unpaid || o.Status.StatusName == OrderStatuses.Confirmed){
                    orderIds.put(o.ID,o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: with orderListPageSize 20, a page of 12 orders sets isProductListFullyLoaded.
        if (orders.size()<AppSettings.orderListPageSize){
            isProductListFullyLoaded=true;
        }
        if (type==null){
            OrdersAll.addAll(orders);
        }
        if (type==OrderStatuses.Unpaid){
            OrdersUnpaid.addAll(orders);
        }
        if (type==OrderStatuses.Outstanding){
            OrdersOutstanding.addAll(orders);
        }
        return orders;
    }

    public String getProductListLightUrl() {
        return ServiceURL.serverURL.concat(EntityTypes.Seller.getText()).concat("/").concat(Address)
                .concat("/").concat("Products/Light");
    }

    /**
     * Returns the live map, so changes made through it affect this seller.
     */
    public HashMap<Integer,Order> getOrderIds(){
        return orderIds;
    }

    public LinkedList<Order> getOrdersAll() {
        return OrdersAll;
    }

    public LinkedList<Order> getOrdersUnpaid() {
        return OrdersUnpaid;
    }

    public LinkedList<Order> getOrdersOutstanding() {
        return OrdersOutstanding;
    }

    public static Seller findSellerByName(List<Seller> sellers,String sellerName){
        for (Seller seller:sellers){
            if (seller.Name.equals(sellerName)){
                return seller;
            }
        }
        return null;
    }

    public Boolean getIsAd() {
        return isAd;
    }

    public void setIsAd(Boolean isAd) {
        this.isAd = isAd;
    }

    /**
     * True when at least one report was loaded; the reports' own contents are not checked.
     */
    public Boolean hasActiveReportAbuse() {
        return reportAbuses != null && reportAbuses.size() > 0 ? true : false;
    }

    public boolean hasValidPaymentAddress() {
        if (!StringHelper.isNullOrEmpty(PaymentAddress)) {
            Pattern p = Pattern.compile("^[13][a-km-zA-HJ-NP-Z0-9]{26,33}$");
            Matcher m = p.matcher(PaymentAddress);
            return m.matches();
        }
        return false;
    }

    @Override
    public int getRatingVotes() {
        return ratingVotes;
    }

    public void setRatingVotes(int ratingVotes) {
        this.ratingVotes = ratingVotes;
    }

    @Override
    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    @Override
    public String getFeedbacksURL() {
        return ServiceURL.serverURL.concat("feedback/seller/").concat(String.valueOf(ID));
    }
    /**
     * Returns the first user holding the role, in the order the "Users" array listed them, or
     * null.
     */
    public SellerUser getUser(UserRoles role){
        for (SellerUser user:SellerUsers){
            if(user.IsInRole(role)){
                return user;
            }
        }
        return null;
    }
    /**
     * Shipping depends only on a fixed-rate delivery being present.
     */
    public boolean hasShippingEnabled(){
        return this.Deliveries != null && this.Deliveries.getDeliveryFixedRate()!=null;
    }
    /**
     * True when a fixed rate exists and either its country equals the given one exactly or it
     * allows international delivery.
     */
    public boolean canShipToCountry(String country){
        return (this.Deliveries != null && this.Deliveries.getDeliveryFixedRate()!=null) && (this.Deliveries.getDeliveryFixedRate().getCountry().equals(country) || this.Deliveries.getDeliveryFixedRate().isHasIntenationalDelivery());
    }
    public String getDeliverySourceCountry(){
        // Empty string, not null, when there is no fixed rate.
        return this.Deliveries != null && this.Deliveries.getDeliveryFixedRate()!=null ? this.Deliveries.getDeliveryFixedRate().getCountry() : "";
    }
    public boolean hasInternationalShipping(){
        return (this.Deliveries != null && this.Deliveries.getDeliveryFixedRate()!=null) && this.Deliveries.getDeliveryFixedRate().isHasIntenationalDelivery();
    }


    public boolean hasLocations() {
        return this.Locations != null && this.Locations.size()>0;
    }
    public ArrayList<SellerCheckoutAltcoin> checkoutAltcoins;

    /**
     * Bitcoin goes to PaymentAddress. For another coin with no entry, a new entry marked available
     * is added with the address, even an empty one; for an existing entry an empty or null address
     * removes it and any other address replaces the old one.
     */
    public void setPaymentAddress(SupportedAltcoins coin, String address){
        if (coin == SupportedAltcoins.Bitcoin){
           this.PaymentAddress = address;
        }else{
            SellerCheckoutAltcoin checkout = getCheckoutAltcoin(coin);
            if (checkout == null) {
                checkout = new SellerCheckoutAltcoin();
                checkout.setCheckoutAvailable(true);
                checkout.setName(coin);
                checkout.setPaymentAddress(address);
                checkoutAltcoins.add(checkout);
            }else{
                if(StringHelper.isNullOrEmpty(address)){
                    removeCheckoutAltcoin(checkout);
                }else {
                    checkout.setPaymentAddress(address);
                }
            }
        }
    }

    /**
     * Matches by coin name, ignoring case; the first match wins.
     */
    public SellerCheckoutAltcoin getCheckoutAltcoin(SupportedAltcoins coin){
        for (SellerCheckoutAltcoin c: checkoutAltcoins){
            if(c.getName().getName().equalsIgnoreCase(coin.getName())){
                return c;
            }
        }
        return null;
    }
    /**
     * Bitcoin reads PaymentAddress; another coin with no entry gives an empty string.
     */
    public String getCheckoutAltcoinPaymentAddress(SupportedAltcoins coin){
       if (coin == SupportedAltcoins.Bitcoin) {
           return PaymentAddress;
       }
        SellerCheckoutAltcoin c = getCheckoutAltcoin(coin);
        return c != null ? c.getPaymentAddress() : "";

    }
    /**
     * Removes every entry whose name equals the given one through the iterator, which allows
     * removal while looping without ConcurrentModificationException.
     */
    private void removeCheckoutAltcoin(SellerCheckoutAltcoin checkout){
        if (checkoutAltcoins != null){
            Iterator<SellerCheckoutAltcoin> it = checkoutAltcoins.iterator();
            while(it.hasNext()){
                SellerCheckoutAltcoin coin = it.next();
                if (coin.getName().equals(checkout.getName()))it.remove();
            }
        }
    }
    public boolean isAltcoinCheckoutAvailable(){
        // Any entry counts, whatever its checkout-available flag says.
        return !checkoutAltcoins.isEmpty();
    }


}
