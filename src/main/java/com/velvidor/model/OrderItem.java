/*
 * Models one line of an order, built either locally from a Product while the buyer picks options
 * or from server JSON for a saved order. Items built from a Product copy its display fields and
 * price, and keep a list of chosen attribute value ids that the price totals and getOptionText
 * read. Parsed items carry their own attribute list, tracking entries, status and feedback
 * instead. setFeedback and setItemReceived post to the service with Ion, show a progress dialog
 * until the reply comes, and report the result through an ICallBackListener. The tracking setters
 * change only the in-memory tracking list.
 */
package com.velvidor.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.enums.OrderItemStatuses;
import com.velvidor.enums.OrderItemTrackingStatus;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.request.FeedbackRequest;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem implements Serializable
{
    /**
     * Set only through setProduct, so items parsed from JSON leave it null; the unsaved-price
     * totals and getOptionText read its attributes.
     */
    private Product product;
    public int ID;
    public int ProductID;
    public UUID ItemID;
    public String ProductAddress;
    public String ProductName;
    public String ProductDescription;
    public String ProductSKU;
    public String ImageName;
    public int Qty;
    /**
     * Ids of the option values the buyer picked, kept free of duplicates by the add methods. Only
     * the Product constructor creates it (empty); the JSON constructor leaves it null.
     */
    private List<Integer> attributeValueIds;
    public OrderItemStatus Status;
    public Price Price;
    public DownloadFile payForFileDownload;
    public String ProductDetails;
    public Feedback feedback;
    public String VideoLink;
    /**
     * Option attributes as sent by the server, filled only by the JSON constructor and read by
     * getOptionTextByAttributes.
     */
    private ArrayList<ProductAttribute> attributes;
    /**
     * Tracking entries per status, searched by findTrackingItem and hasStatus; the Product
     * constructor does not create this list.
     */
    public List<OrderItemTracking> tracking;
    /**
     * A Boolean copied from the product, so it can be null as well as true or false.
     */
    private Boolean isEscrowAvailable;

    /**
     * Feedback counts only once it has a positive id, so a Feedback object whose id is still zero
     * or below reports false.
     */
    public boolean hasFeedback() {
        return feedback != null && feedback.getId() > 0;
    }

    public boolean hasAttributes() {
        return attributes != null && attributes.size() > 0;
    }

    public ArrayList<ProductAttribute> getAttributes() {
        return attributes;
    }

    public List<Integer> getAttributeValueIds()
    {
        return attributeValueIds;
    }
    /**
     * Adds the id once; repeated calls with the same id still leave a single entry.
     */
    public void setNewAttributeValueId(int attributeValueId)
    {
        if(!attributeValueIds.contains(attributeValueId))
            attributeValueIds.add(attributeValueId);
    }
    /**
     * Merges the given ids, skipping any already present, including repeats inside the argument
     * itself.
     */
    public void setNewAttributeValuesId(ArrayList<Integer> attributeValueIds)
    {
        for (Integer i : attributeValueIds){
            if(!this.attributeValueIds.contains(i))
                this.attributeValueIds.add(i);
        }
    }
    /**
     * The parameter is an Integer, so List.remove(Object) removes the first element equal to that
     * value; an int argument would select remove(int) and remove by index instead.
     */
    public void removeNewAttributeValueId(Integer attributeValueId)
    {
        attributeValueIds.remove(attributeValueId);
    }

    public boolean hasImage()
    {
        return !StringHelper.isNullOrEmpty(ImageName);
    }

    /**
     * Starts an unsaved item: ID and Qty stay 0 until set, ItemID is random, and Status is still
     * null at this point, so it always becomes Created.
     */
    public OrderItem(Product product)
    {
        this.attributeValueIds = new ArrayList<>();
        this.setProduct(product);
        ItemID = UUID.randomUUID();

        if (Status == null)
            Status = new OrderItemStatus(OrderItemStatuses.Created);


    }
    public Product getProduct()
    {
        return this.product;
    }
    /**
     * p must be non-null because its fields are read directly; Price is assigned by reference, so
     * the item and the product share one Price object.
     */
    public void setProduct(Product p) {
        this.product = p;

        this.ProductName = p.Name;
        this.ProductDescription = p.Description;
        this.ProductSKU = p.SKU;
        this.ProductAddress = p.Address;
        this.ProductID = p.ID;
        this.Price = p.Price;
        this.VideoLink = p.getVideoLink();
        this.ImageName = p.getDefaultImage();
        this.ProductDetails = p.getDetails();
        this.setIsEscrowAvailable(p.getIsEscrowAvailable());
    }

    /**
     * Same calculation as getPriceTotal, but on AmountBTC and each value's additional BTC price.
     */
    public BigDecimal getPriceTotalBTC()
    {
        // ID 0 or below marks an item not yet saved, whose price is built from the chosen options
        // on the linked product.
        if (this.ID <= 0)
        {
            BigDecimal totalPriceBTC = Price.AmountBTC;
            for (ProductAttribute productAttribute : product.getProductAttributes())
            {
                for (ProductAttributeValue productAttributeValue : productAttribute.getValues())
                {
                    if(this.isExistNewAttributeValueId(productAttributeValue.getId()))
                    {
                        totalPriceBTC = totalPriceBTC.add(productAttributeValue.getAdditionalPriceBTC());
                    }
                }
            }
            // Options are added per unit before multiplying, e.g. AmountBTC 0.5 plus extras 0.1
            // and 0.2 with Qty 3 gives (0.5+0.1+0.2)×3 = 2.4.
            totalPriceBTC = totalPriceBTC.multiply(new BigDecimal(Qty));
            return totalPriceBTC;
        }
        else
        {
            // A saved item multiplies the stored price by Qty without adding option extras; Qty 0
            // gives zero.
            return Price.AmountBTC.multiply(new BigDecimal(Qty));
        }
    }
    /**
     * Unsaved items sum the base Amount and the additional price of every product attribute value
     * whose id was selected, then multiply by Qty, e.g. Amount 10 with extras 2 and 3 and Qty 2
     * gives (10+2+3)×2 = 30.
     */
    public BigDecimal getPriceTotal()
    {
        if (this.ID <= 0)
        {
            BigDecimal totalPrice = Price.Amount;
            for (ProductAttribute productAttribute : product.getProductAttributes())
            {
                for (ProductAttributeValue productAttributeValue : productAttribute.getValues())
                {
                    if(this.isExistNewAttributeValueId(productAttributeValue.getId()))
                    {
                        totalPrice = totalPrice.add(productAttributeValue.getAdditionalPrice());
                    }
                }
            }
            totalPrice = totalPrice.multiply(new BigDecimal(Qty));
            return totalPrice;
        }
        else
        {
            return Price.Amount.multiply(new BigDecimal(Qty));
        }
    }

    /**
     * Builds a saved line from the server JSON, with its own random ItemID. A missing text key
     * reads as empty; a JSONException on another key stops parsing there and leaves the later
     * fields at their defaults, such as a null Status, with no error for the caller.
     */
    public OrderItem(JSONObject pJsonObject) {
        ItemID = UUID.randomUUID();
        try {
            this.ID = Integer.parseInt(pJsonObject.getString("ID"));
            this.Qty = Integer.parseInt(pJsonObject.getString("Qty"));
            this.Price = new Price(pJsonObject.getJSONObject("Price"));
            this.ProductID = Integer.parseInt(pJsonObject.getString("ProductID"));

            // A download is built only when a file name is present; its size key is then read with
            // getLong, and a missing size ends parsing at this point.
            if(!StringHelper.isNullOrEmpty(pJsonObject.optString("DownloadFileName")))
            {
                // The download URL is the product download base followed by the product id, e.g.
                // id 42 appends "42".
                this.payForFileDownload = new DownloadFile(pJsonObject.getString("DownloadFileName"),
                        pJsonObject.getLong("DownloadFileSize"),
                        ServiceURL.productDownloadURL.concat(String.valueOf(this.ProductID)));
            }
            this.ProductAddress = pJsonObject.optString("ProductAddress");
            this.ProductName = pJsonObject.optString("ProductName");
            this.ProductDescription = pJsonObject.optString("ProductDescription");
            this.ProductSKU = pJsonObject.optString("ProductSKU");
            this.ImageName = pJsonObject.optString("ImageName");

            // Created before the key check, so a parse that gets this far always leaves an empty
            // list rather than null when "Attributes" is absent.
            this.attributes = new ArrayList<ProductAttribute>();
            if(JSONHelper.IsNodeExist(pJsonObject,"Attributes"))
            {
                JSONArray json_attr = pJsonObject.getJSONArray("Attributes");
                for (int i = 0; i < json_attr.length(); i++) {
                    JSONObject json_one_attr = json_attr.getJSONObject(i);
                    ProductAttribute na = new ProductAttribute(json_one_attr);
                    this.attributes.add(na);
                }
            }

            tracking = new ArrayList<>();
            if(JSONHelper.IsNodeExist(pJsonObject, "Trackings")) {
                JSONArray json_tracker = pJsonObject.getJSONArray("Trackings");
                for (int i=0;i<json_tracker.length();i++)
                {
                    JSONObject json_one_tracking = json_tracker.getJSONObject(i);
                    OrderItemTracking oit = new OrderItemTracking(json_one_tracking);
                    tracking.add(oit);
                }
            }

            // Defaults to a status with a null StatusName when the server sends no
            // "OrderItemStatus" node.
            this.Status = new OrderItemStatus();
            if(JSONHelper.IsNodeExist(pJsonObject,"OrderItemStatus"))
            {
                JSONObject json_status = pJsonObject.getJSONObject("OrderItemStatus");
                if(json_status != null)
                    this.Status = new OrderItemStatus(json_status);
            }

            if(JSONHelper.IsNodeExist(pJsonObject,"Feedback"))
            {
                JSONObject json_rating = pJsonObject.getJSONObject("Feedback");
                if(json_rating != null)
                    this.feedback = new Feedback(json_rating);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean hasDownload()
    {
        return (this.payForFileDownload != null);
    }

    public boolean isExistNewAttributeValueId(int attributeValueId)
    {
        return attributeValueIds.contains(attributeValueId);
    }

    public void clearNewAttributeValueId()
    {
        this.attributeValueIds.clear();
    }

    /**
     * ItemID is random per constructed object, so two items built separately from the same data
     * compare unequal; a serialized copy keeps its ItemID and still compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        OrderItem orderItem = (OrderItem) o;

        if (ID != orderItem.ID)
            return false;
        if (ProductID != orderItem.ProductID)
            return false;
        if (!ItemID.equals(orderItem.ItemID))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal items get equal hash codes.
        int result = ID;
        result = 31 * result + ItemID.hashCode();
        result = 31 * result + ProductID;
        return result;
    }

    /**
     * Lists the selected values per product attribute, one line each, e.g. "Color: Red,
     * Blue\nSize: M\n"; every line, the last included, ends in "\n", and attributes with no
     * selected value are skipped.
     */
    public String getOptionText()
    {
        String retStr = "";
        if(this.attributeValueIds != null)
        {
            for (ProductAttribute productAttribute : getProduct().attributes)
            {
                ArrayList<ProductAttributeValue> pAttributeValues = checkAttribute(productAttribute);
                if(!pAttributeValues.isEmpty())
                {
                    retStr = retStr.concat(productAttribute.getName()).concat(": ");
                    for (ProductAttributeValue attributeValue : pAttributeValues)
                    {
                        retStr = retStr.concat(attributeValue.getAttributeValue()).concat(", ");
                    }
                    // Cuts the trailing ", " left after the last value before ending the line.
                    retStr = retStr.substring(0, retStr.length() - 2).concat("\n");
                }
            }
        }
        return retStr;
    }

    /**
     * Formats the server-sent attributes as "Name: v1, v2" lines joined by "\n", with no newline
     * after the last, e.g. "Color: Red\nSize: M".
     */
    public String getOptionTextByAttributes() {
        String retStr = "";
        int i=0;
        if(this.attributes != null) {
            for (ProductAttribute pa : this.attributes) {
                i++;
                retStr = retStr.concat(pa.getName()).concat(": ");
                if( pa.getValues() != null ) {
                    for (ProductAttributeValue pv : pa.getValues()) {
                        retStr = retStr.concat(pv.getAttributeValue()).concat(", ");
                    }
                    // With an empty but non-null value list, this cut removes the ": " instead,
                    // leaving just the attribute name.
                    retStr = retStr.substring(0, retStr.length() - 2);
                }
                // The counter i tells the last attribute apart, so no newline is added after it.
                if(i != this.attributes.size())
                    retStr = retStr.concat("\n");
            }
        }
        return retStr;
    }

    /**
     * Collects the values of this attribute whose ids were selected, in the order of
     * attributeValueIds; an attribute with none gives an empty list.
     */
    private ArrayList<ProductAttributeValue> checkAttribute(ProductAttribute productAttribute)
    {
        ArrayList<ProductAttributeValue> productAttributeValues = new ArrayList<ProductAttributeValue>();
        for (Integer ai : this.attributeValueIds)
        {
            for (ProductAttributeValue attributeValue : productAttribute.getValues())
            {
                if(ai == attributeValue.getId())
                {
                    productAttributeValues.add(attributeValue);
                }
            }
        }
        return productAttributeValues;

    }

    /**
     * Turns null or empty input into "" and returns any other string unchanged.
     */
    protected String setPropertyValue(String val)
    {
        return StringHelper.isNullOrEmpty(val) ? "" : val;
    }

    public static String getNewFeedbackURL() {
        return ServiceURL.serverURL.concat("Feedback/");
    }

    /**
     * Posts a FeedbackRequest carrying the rating, the comment, this device's id and this item's
     * ID, which must already come from the server.
     */
    public void setFeedback(Context activity, int rating, String _comment, final ICallBackListener iCallBackListener) {
        FeedbackRequest feedback = new FeedbackRequest();
        feedback.rating = rating;
        feedback.deviceId = DeviceHelper.id(activity.getApplicationContext());
        feedback.comment = _comment;
        feedback.orderItemId = this.ID;

        final ProgressDialog progressDialog = ControlHelper.showCustomDialog(activity, "Adding feedback");

        Ion.with(activity)
                .load("POST", getNewFeedbackURL())
                .setJsonObjectBody(feedback)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // Dismissed before the error check, so the dialog closes on failure as
                        // well as on success.
                        progressDialog.dismiss();

                        // When the request fails with an exception, the listener is never called.
                        if (e == null) {

                            result.getHeaders();

                            // Always passes code 0, together with whether the JSON reply was
                            // judged OK.
                            iCallBackListener.callBack(0, HttpResponseHelper.isResponseJsonOk(result));
                        }

                    }
                });
    }

    public Boolean getIsEscrowAvailable() {
        return isEscrowAvailable;
    }

    public void setIsEscrowAvailable(Boolean isEscrowAvailable) {
        this.isEscrowAvailable = isEscrowAvailable;
    }

    /**
     * When an entry for this status exists, its note and tracking number are overwritten, even
     * with empty values, and its company is replaced only by a non-empty name; otherwise a new
     * entry is appended.
     */
    public void setTracking(OrderItemTrackingStatus status, String company, String tNumber, String note) {
        OrderItemTracking trackingItem = findTrackingItem(status);
        if(trackingItem != null) {
            if(trackingItem.getShippingInfo()==null) {
                trackingItem.setShippingInfo(new ShippingInfo());
            }
            trackingItem.getShippingInfo().setNote(note);
            trackingItem.getShippingInfo().setTrackingNumber(tNumber);
            if(!StringHelper.isNullOrEmpty(company)) {
                ShippingCompany c = new ShippingCompany();
                c.CompanyName = company;
                trackingItem.getShippingInfo().setCompany(c);
            }
        } else {
            // With no company, number or note there is nothing to record, so no empty entry is
            // added.
            if(StringHelper.isNullOrEmpty(company)
                && StringHelper.isNullOrEmpty(tNumber)
                && StringHelper.isNullOrEmpty(note))
                return;
            OrderItemTracking t = new OrderItemTracking();
            t.setStatus(status);
            ShippingInfo info = new ShippingInfo();
            info.setTrackingNumber(tNumber);
            info.setNote(note);
            ShippingCompany c = new ShippingCompany();
            c.CompanyName = company;
            info.setCompany(c);
            t.setShippingInfo(info);
            tracking.add(t);
        }
    }

    /**
     * True when any tracking entry has exactly this status; the entries are compared by reference.
     */
    public boolean hasStatus(OrderItemTrackingStatus status) {
        for(OrderItemTracking t : tracking) {
            if(t.getStatus() == status) return true;
        }
        return false;
    }

    /**
     * Returns the first entry with the given status, or null when none matches or when the
     * tracking list does not exist.
     */
    public OrderItemTracking findTrackingItem(OrderItemTrackingStatus s) {
        if(tracking==null) return null;
        for(OrderItemTracking t : tracking) {
            if(t.getStatus() == s) return t;
        }
        return null;
    }

    /**
     * Shipping details live on the Shipped tracking entry; null when there is no such entry.
     */
    public ShippingInfo findShippingInfo() {
        OrderItemTracking tracking = findTrackingItem(OrderItemTrackingStatus.Shipped);
        if(tracking != null)
            return tracking.getShippingInfo();
        return null;
    }

    /**
     * Posts a one-element list holding a Received entry tied to this item's ID, with the device id
     * in the URL.
     */
    public void setItemReceived(final Activity activity, final int code) {
        OrderItemTracking tracking = new OrderItemTracking();
        tracking.setStatus(OrderItemTrackingStatus.Received);
        tracking.setOrderItem(this);
        List<OrderItemTracking> trackings = new ArrayList<>();
        trackings.add(tracking);
        final ProgressDialog progressDialog = ControlHelper.showCustomDialog(activity, activity.getResources().getString(R.string.updating));

        Ion.with(activity)
                .load("POST", getOrderItemReceivedUrl(DeviceHelper.id(activity)))
                .setJsonObjectBody(trackings)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        if (e == null) {
                            // Only a successful reply reaches the listener, so its flag is always
                            // true; activity must implement ICallBackListener, or the cast throws
                            // ClassCastException.
                            if (HttpResponseHelper.isResponseJsonOk(result)) {
                                ((ICallBackListener)activity).callBack(code, HttpResponseHelper.isResponseJsonOk(result));
                            }
                        }
                    }
                });
    }

    /**
     * The device id is appended after the last slash, e.g. "abc" gives
     * ".../ItemReceiveConfirmation/abc".
     */
    private String getOrderItemReceivedUrl(String deviceId) {
        return ServiceURL.serverURL.concat("OrderItemTracking/ItemReceiveConfirmation/").concat(deviceId);
    }
}
