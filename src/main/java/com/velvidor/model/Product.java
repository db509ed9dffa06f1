/*
 * Models a catalog product that loads itself from the service. Scan checks a scanned address, Init
 * fetches the product JSON for that address, and initFromJSON fills the fields, category,
 * attributes, images and, unless references are skipped, the seller. The parse shares Address, ID,
 * Type, IsInit and the error code with the Entity base, and on failure it records an error-code
 * string resource. getProducts builds light list products holding only an address and name. The
 * remaining methods build image URLs, query and clear attribute selections, and format option
 * text.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IRatingEntity;
import com.velvidor.enums.EntityTypes;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.JSONParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.service.ServiceResponse;
import com.service.ServiceURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product extends com.velvidor.model.Entity implements Serializable, IRatingEntity {

    public String Name = "";
    public String Description = "";
    public Price Price;
    public CatalogCategory Category;
    public Seller Seller;
    public String Catalog;
    public String SKU = "";
    public Boolean InStock;
	public Boolean IsStockAvailable;
    public Boolean StockOnlyOne;
    public int StockQuantity;
    private Boolean isEscrowAvailable;
    private String details;
    private int sortNumber;
    /**
     * Image entries; getDefaultImage picks the one flagged default or falls back to the first.
     */
    public ArrayList<Image> Images;
    /**
     * Set only when the JSON names a download file; hasDownload tests it.
     */
    public DownloadFile payForFileDownload;
    /**
     * Null until initFromJSON or an add method creates it. The query and clear methods below
     * iterate it directly, so it must be set before they are called.
     */
    public ArrayList<ProductAttribute> attributes;

    public String soundCloud = "";
    private String videoLink = "";

    private String docFileName;
    private String docFilePath;
    private double rating;
    private int ratingVotes;


    public Product(){}

    /**
     * Copies only the given entity's address and then loads everything from the service URL built
     * for it.
     */
    public Product(Entity e){
        this.Init(e.Address);
    }

    /**
     * When initWithoutReserences is true, the Seller is not built.
     */
    public Product(JSONObject json, boolean initWithoutReserences){
        this.initFromJSON(json, initWithoutReserences);
    }

    /**
     * Returns the first image flagged default, otherwise the first image. For example, with images
     * A and B where B is flagged, it gives B; with nothing flagged it gives A. It returns null for
     * a null or empty list.
     */
    public String getDefaultImage() {
        if ((this.Images != null) && (this.Images.size() > 0)) {
            for (Image img : this.Images) {
                if (img.isDefault()) return img.getName();
            }
            return this.Images.get(0).getName();
        }
        return null;
    }

    /**
     * Makes the same choice as getDefaultImage but returns an index. It gives 0 when nothing is
     * flagged and also when the list is null or empty.
     */
    public int getDefaultImagePosition(){
        if ((this.Images != null) && (this.Images.size() > 0)) {
            for (int i = 0; i < this.Images.size(); i++) {
                Image image = this.Images.get(i);
                if (image.isDefault())
                    return i;
            }
            return 0;
        }
        return 0;
    }


    public String getDetails() {
        // Null or empty details read as "", so callers never get null.
        return StringHelper.isNullOrEmpty(details) ? "" : details;
    }

    public void setDetails(String d) {
        details = d;
    }

	public int getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(int s) {
        this.sortNumber = s;
    }

    public void setVideoLink(String str) {
        this.videoLink = str;
    }

    public String getVideoLink() {
        return videoLink;
    }

    /**
     * Only a string accepted by CheckScannedString triggers a load. Otherwise the product is
     * marked not initialised and error_code_1 is recorded.
     */
    public void Scan(String address){
        if (StringHelper.CheckScannedString(address)) {
            this.Init(address);
        }
        else{
            IsInit = false;
            this.setErrorCode(R.string.error_code_1);// scan wrong format
        }
    }

    /**
     * Converts the Gson object to org.json through its text. If that fails, json stays null and
     * initFromJSON records error_code_3.
     */
    public void reloadProduct(JsonObject jsonProduct, boolean initWithoutReserences){
        JSONObject json = null;
        try {
            json = new JSONObject(jsonProduct.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.initFromJSON(json,initWithoutReserences);
    }

    /**
     * Reads only the address and name for list rows; other fields keep their defaults and IsInit
     * is left unset.
     */
    protected void initFromJSONLightProduct(JSONObject json){
        if (json != null) {
            try {
                Address = json.getString("Address");
                this.Name = json.getString("Name");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proceeds only when the success key reads "1"; otherwise error_code_3 is set and IsInit is
     * untouched. A missing required key throws JSONException, caught below, which clears IsInit
     * and sets error_code_2. Fields read before the failing key stay filled.
     */
    protected void initFromJSON(JSONObject json, boolean initWithoutReserences){
        try {
            if ((json != null) && (json.getString(ServiceResponse.KEY_SUCCESS) != null) && (json.getString(ServiceResponse.KEY_SUCCESS).equals("1"))) {
                Type = EntityTypes.fromString(json.getString("EType"));
                Address = json.getString("Address");
                this.Name = json.getString("Name");
                this.ID = Integer.parseInt(json.getString("ID"));
                this.Description = json.getString("Description");
                this.SKU = StringHelper.getStringOrEmpty(json.getString("SKU"));
                Price = new Price(json.getJSONObject("Price"));
                this.setVideoLink(json.getString("VideoLink"));
                this.setSoundCloud(json.getString("SoundCloud"));
                this.setDocFileName(setPropertyValue(json.getString("DocFileName")));
                this.setDocFilePath(this.setPropertyValue(json.getString("DocFilePath")));
                // A download exists only with a non-empty file name. Its URL is the download base
                // plus this product's ID, so ID must already be parsed, as it is above.
                if (!StringHelper.isNullOrEmpty(json.getString("DownloadFileName")))
                    this.payForFileDownload = new DownloadFile(json.getString("DownloadFileName"), json.getLong("DownloadFileSize"), (ServiceURL.productDownloadURL.concat(String.valueOf(ID))));

                this.InStock = json.getBoolean("InStock");
                this.setDetails(json.getString("Details"));
                this.setSortNumber(json.getInt("SortNumber"));
	            this.StockOnlyOne = json.getBoolean("StockOnlyOne");
                this.setIsEscrowAvailable(json.getBoolean("IsEscrowAvailable"));
				this.IsStockAvailable = json.getBoolean("IsStockAvailable");
                this.StockQuantity = Integer.parseInt(json.getString("StockQuantity"));
                this.setRatingVotes(json.getInt("RatingVotes"));
                this.setRating(json.getDouble("Rating"));

                // IsInit is set before the optional sections. A JSONException in catalog,
                // attributes, images or seller still clears it in the catch.
                IsInit  = true;

                // Catalog and category are optional; an absent key or JSON null keeps the previous
                // values.
                if (json.has("Catalog") && !json.isNull("Catalog")) {
                    JSONObject json_catalog  = json.getJSONObject("Catalog");
                    if (json_catalog != null){
                        this.Catalog = json_catalog.getString("Name");
                    }
                }

                if (json.has("CatalogCategory") && !json.isNull("CatalogCategory")) {
                    JSONObject json_catalog_category  = json.getJSONObject("CatalogCategory");
                    if (json_catalog_category != null){
                        this.Category = new CatalogCategory(json_catalog_category);
                    }
                }

                 // Attributes and images get fresh lists on every parse, so a reload discards
                 // earlier entries and any local checked state.
                 this.attributes = new ArrayList<ProductAttribute>();

                if ( JSONHelper.IsNodeExist(json, "Attributes")) {
                    JSONArray json_attr  = json.getJSONArray("Attributes");
                    for (int i = 0; i < json_attr.length(); i++){
                        JSONObject item = json_attr.getJSONObject(i);
                        ProductAttribute attribute = new ProductAttribute (item) ;
                        attributes.add(attribute);
                    }
                }

                this.Images = new ArrayList<Image>();
                if ( JSONHelper.IsNodeExist(json, "Images")) {
                    JSONArray json_images  = json.getJSONArray("Images");
                    if ((json_images != null) && (!json_images.equals("null"))){
                        for (int i = 0; i < json_images.length(); i++){
                            JSONObject item = json_images.getJSONObject(i);
                            Image img = new Image(item) ;
                            Images.add(img);
                        }
                    }
                }


                // The Seller is built with the inherited context. When it is skipped, a Seller
                // from an earlier load stays in place.
                if (!initWithoutReserences) {
                    if (json.has("Seller") && !json.isNull("Seller")) {
                        JSONObject json_seller  = json.getJSONObject("Seller");
                        if (json_seller != null){
                            this.Seller = new Seller(json_seller, context);
                        }
                    }
                }
            }
            else{
                this.setErrorCode(R.string.error_code_3);// product not found
            }

        } catch (JSONException e) {
            e.printStackTrace();
            IsInit = false;
            this.setErrorCode(R.string.error_code_2);
        }
    }

    /**
     * Always loads with references, so the seller is built too.
     */
    private void Init(String address)  {
        JSONParser jsonParser = new JSONParser();
        JSONObject json = jsonParser.JSONObjectFromUrlGet(ServiceURL.getEntityByIdURL(EntityTypes.Product, address));
        this.initFromJSON(json, false);
    }


    /**
     * A null or empty name clears the category. Otherwise the existing category is renamed in
     * place, or a new one is created from the name.
     */
    public void setCategoryName(String name){
        if (StringHelper.isNullOrEmpty(name)){
            Category = null;
        }
        else{
            if (Category == null){Category = new CatalogCategory(name);}
            else Category.Name = name;
        }
    }

    public String getCategoryName(){
        return Category == null ? "" : Category.Name;
    }

    /**
     * Copies a raw resource into app-private storage only once; a file already present under that
     * name is returned unchanged. The buffer is sized by available() and filled in one read. After
     * an IOException the returned File may not exist.
     */
    public File resToFile(int resourceID, String filename, Context context){
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            try {
                InputStream is = context.getResources().openRawResource(resourceID);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(buffer);
                fos.close();

                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Joins the icons base URL and the default image name.
     */
    public String getImageURLFull() {
        return ServiceURL.productIconsURL.concat(getDefaultImage());
    }

    /**
     * position indexes Images directly and must be within its size.
     */
    public String getImageURLFull(int position){
        return ServiceURL.productIconsURL.concat(this.Images.get(position).getName());
    }

    /**
     * Builds the base URL, then 400, a slash and the default image, plus a fresh random UUID query
     * value. For example, image a.jpg gives a URL ending in 400/a.jpg?clearcach= followed by the
     * UUID, which differs on every call.
     */
    public String getImageURLThumbDetails() {
        UUID uuid = UUID.randomUUID();
        return String.format("%1s%2s/%3s?clearcach=%4s", ServiceURL.productIconsURL, "400", getDefaultImage(), uuid.toString() );
    }

    /**
     * With useCache false, a random UUID query value is appended so every call yields a different
     * URL.
     */
    public String getImagePath(int position, boolean useCache) {
        String url = String.format("%1s%2s", ServiceURL.productIconsURL, Images.get(position).getName() );
        if (!useCache) url = url.concat("?clearcach=").concat(UUID.randomUUID().toString());
        return url;
    }

    /**
     * True only when getDefaultImage yields a non-empty name, so there must be at least one image.
     */
    public boolean hasImage(){
        return !StringHelper.isNullOrEmpty(getDefaultImage());
    }


    /**
     * Converts the Gson array to org.json through its text and builds light products. Null input
     * gives an empty list. A JSONException partway through returns the products parsed so far.
     */
    public static ArrayList<Product> getProducts(JsonArray result){
        ArrayList<Product> list = new ArrayList<Product>();
        try {
            if (result != null) {
                JSONArray json = JSONHelper.getArrayFromString(result.toString());
                for(int i = 0; i < json.length(); i++){
                    JSONObject item = json.getJSONObject(i);
                    Product product = new Product();
                    product.initFromJSONLightProduct(item);
                    list.add(product);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Creates the list on demand; null or empty input only makes sure it exists.
     */
    public void addNewAttributes(ArrayList<ProductAttribute> newAttributes){
        if (attributes == null) {attributes = new ArrayList<ProductAttribute>();}
        if ((newAttributes != null) && (newAttributes.size() > 0)) {
            attributes.addAll(newAttributes);
        }
    }

    public void addNewAttribute(ProductAttribute option){
        if (attributes == null) {attributes = new ArrayList<ProductAttribute>();}
        attributes.add(option);
    }

    public boolean hasAttributes(){
       return attributes.size() > 0;
    }

    public ArrayList<ProductAttribute> getProductAttributes(){
        return attributes;
    }

    /**
     * Filters by the multiple flag; for example, false returns the single-choice attributes.
     */
    public ArrayList<ProductAttribute> getProductAttribute(boolean multiple) {
        ArrayList<ProductAttribute> list = new ArrayList<ProductAttribute>();
        for(ProductAttribute attribute : attributes){
            if (multiple == attribute.isMultiple()) {
            list.add(attribute);
        }
      }
        return list;
    }

    /**
     * Unchecks the values of multiple-choice attributes only; single-choice values keep their
     * state.
     */
    public void clearCheckedProductAttribute(){
        for (ProductAttribute attribute : attributes){
            if (attribute.isMultiple()) {
                for (ProductAttributeValue value : attribute.getValues()) {
                    value.setChecked(false);
                }
            }
        }
    }
    /**
     * Returns the first multiple-choice attribute owning a value with this id, or null if none
     * matches.
     */
    public ProductAttribute getProductAttributeMulti(int id) {
        ProductAttribute result = null;
        for(ProductAttribute attribute : attributes){
            if (attribute.isMultiple()) {
                for (ProductAttributeValue value : attribute.getValues()) {
                    if (id == value.getId()) {
                        return attribute;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sums the value counts of attributes of the given kind. For example, two multiple attributes
     * with 3 and 2 values give 5.
     */
    public int getProductAttributeMultiValues(boolean multiple) {
        int result = 0;
        for(ProductAttribute attribute : attributes){
            if (multiple == attribute.isMultiple()) {
                result += attribute.getValues().size();
            }
        }
        return result;
    }

    public String getSoundCloud() {
        return soundCloud;
    }

    public void setSoundCloud(String soundCloud) {
        this.soundCloud = soundCloud;
    }

    /**
     * Builds "Name: a, b" lines. The final trim removes the last newline, e.g.
     * "Size: S\nColor: Red\n" becomes "Size: S\nColor: Red".
     */
    public String getOptionText(){
        String ret = "";
        if(attributes != null )
        {
            for(ProductAttribute attr : attributes)
            {
                ret = ret.concat(attr.getName()).concat(": ");
                if(attr.getValues() != null )
                {
                    for (ProductAttributeValue attrVal: attr.getValues())
                        ret = ret.concat(attrVal.getAttributeValue()).concat(", ");
                    // Drops the trailing ", " after the values. For an attribute with an empty
                    // value list it removes the ": " instead, so "Size: " becomes "Size".
                    ret = ret.substring(0,ret.length()-2 );
                }
                ret = ret.concat("\n");
            }
        }
        if (ret.length()>0)
            ret = ret.substring(0,ret.length()-1);

        return ret;

    }

    /**
     * Unflags every image, after which getDefaultImage falls back to the first image.
     */
    public void clearImageDefault() {
        for (Image image : this.Images){
            image.setDefault(false);
        }
    }
    
    public String getDocFileName() {
        return docFileName;
    }

    public void setDocFileName(String docFileName) {
        this.docFileName = docFileName;
    }

    public String getDocFilePath() {
        return docFilePath;
    }

    public void setDocFilePath(String docFilePath) {
        this.docFilePath = docFilePath;
    }

    public boolean hasDownload(){
        return payForFileDownload != null;
    }

    public int getRatingVotes() {
        return ratingVotes;
    }

    public void setRatingVotes(int ratingVotes) {
        this.ratingVotes = ratingVotes;
    }

    public double getRating() {
        return this.rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Joins the server URL, "feedback/product/" and the numeric ID.
     */
    public String getFeedbacksURL(){
        return ServiceURL.serverURL.concat("feedback/product/").concat(String.valueOf(ID));
    }

    public Boolean getIsEscrowAvailable() {
        return isEscrowAvailable;
    }

    public void setIsEscrowAvailable(Boolean escrowAvailable) {
        this.isEscrowAvailable = escrowAvailable;
    }

}
