/*
 * Models a marketplace order: it parses the order from the server's JSON reply, holds its items,
 * payments, fees, location and seller, computes fiat and BTC totals, and builds request bodies and
 * service URLs for it. Every constructor calls init() before anything else, so the list fields and
 * the location are non-null from the start, and initFromJSON clears and refills Payments, Fees and
 * Items each time it runs, so a reparse replaces the lists rather than adding to them. While a
 * cart is built, AddProductItem, setSeller, setEscrowCheckoutMode and setOrderShippingLocation
 * keep Items and Fees consistent with one another. getJson then serializes that state for create
 * and update requests. The two refreshOrder methods and setFeedback call the server asynchronously
 * through Ion and report back through callbacks that the calling activity or context must
 * implement.
 */
package com.velvidor.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.contracts.IOrderCallback;
import com.velvidor.enums.EntityTypes;
import com.velvidor.enums.FeeTypes;
import com.velvidor.enums.OrderItemStatuses;
import com.velvidor.enums.OrderItemTrackingStatus;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.request.FeedbackRequest;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceResponse;
import com.service.ServiceURL;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The capitalized public fields are read and assigned directly by other classes, while the private
 * state below is reached only through the accessors in this class.
 */
public class Order extends Entity implements Serializable
{

    /**
     * Used as the payment address in getQRPaymentString.
     */
    public String TempPaymentAddress;
    public String RefundAddress;
    public String Comment;
    public boolean sharedOrder;
    public String OrderCurrency;
    /**
     * Keeps the raw OrderCreated text exactly as received; CreatedDate holds the same value after
     * parsing.
     */
    public String Created;
    public String escrowTx;
    public Feedback feedback;
    public Calendar CreatedDate;
    public Seller Seller;
    public OrderLocation OrderLocation;
    public OrderStatus Status;
    /**
     * getPaymentTransaction treats the last element of this list as the most recent payment.
     */
    public List<Payment> Payments;
    public List<OrderItem> Items;
    /**
     * Locally added fees are kept to one per type, because setEscrowFee and
     * setOrderShippingLocation remove the existing fee of that type before adding a new one; fee
     * lists parsed from the server are taken as they arrive.
     */
    public List<OrderFee> Fees;
    /**
     * Going through setEscrowCheckoutMode also adds or removes the Escrow fee, whereas
     * initFromJSON assigns this field directly and leaves Fees alone.
     */
    private boolean escrowCheckoutMode;
    /**
     * When this is null, getCheckoutCurrency reports Bitcoin.
     */
    private SupportedAltcoins checkoutCurrency;
    private int confirmations;
    /**
     * isNewTimer recomputes this flag from changedTime, overwriting whatever setNew stored.
     */
    private boolean isNew;
    private long changedTime;
    /**
     * Taken from the server's UpdateTime value in initFromJSON.
     */
    private long updateTime;

    public int getConfirmations()
    {
        return confirmations;
    }

    public void setConfirmations(int val)
    {
        confirmations = val;
    }


    /**
     * A feedback object whose id is zero or negative does not count, so an unsaved Feedback reads
     * as no feedback.
     */
    public boolean hasFeedback()
    {
        return feedback != null && feedback.getId() > 0;
    }


    /**
     * Returns a new empty order on every call rather than a shared instance.
     */
    public static Order getCurrentOrder()
    {
        return new Order();
    }

    /**
     * Converts the Gson object to an org.json object through its string form, so both JSON
     * libraries share the single parser in initFromJSON.
     */
    public Order(JsonObject json, boolean initWithoutReserences)
    {
        this(JSONHelper.getObjectFromString(json.toString()), initWithoutReserences);
    }

    /**
     * When initWithoutReserences is true, initFromJSON leaves the Seller field as it is instead of
     * building a new one from the reply.
     */
    public Order(JSONObject json, boolean initWithoutReserences)
    {
        init();
        initFromJSON(json, initWithoutReserences);
    }

    /**
     * Refills this order from the server's reply to creation and passes true, so the Seller
     * already set on the cart is kept.
     */
    public void fillOrderCreated(JsonObject json)
    {
        initFromJSON(JSONHelper.getObjectFromString(json.toString()), true);
    }


    /**
     * Returns the transactionId of the last payment, or null when there are no payments yet.
     */
    public String getPaymentTransaction()
    {
        return Payments.size() > 0
                ? Payments.get(Payments.size() - 1).transactionId
                : null;
    }

    /**
     * Reads the success flag first. On success it assigns the scalar fields, sets IsInit, and then
     * rebuilds the nested objects and lists. Otherwise it records an error code and, on the
     * generic path, marks the order as not initialized.
     */
    @Override
    protected void initFromJSON(JSONObject item, boolean initWithoutReserences)
    {
        try
        {
            // org.json's getString throws when a key is absent, so a reply with no success key
            // goes straight to the JSONException handler and never reaches the error branches
            // below.
            if (item.getString(ServiceResponse.KEY_SUCCESS) != null &&
                    item.getString(ServiceResponse.KEY_SUCCESS).equals("1")
                    )
            {

                this.Type = EntityTypes.fromString(item.getString("EType"));
                // The confirmation count arrives as a string and is parsed here.
                setConfirmations(Integer.parseInt(item.getString("Confirmations")));
                this.Address = item.getString("Address");
                this.ID = Integer.parseInt(item.getString("ID"));
                this.Created = item.getString("OrderCreated");
                this.CreatedDate = DateTimeHelper.getDateTime(item.getString("OrderCreated"));
                this.Comment = item.getString("Comment");
                this.TempPaymentAddress = item.getString("TempPaymentAddress");
                this.RefundAddress = item.getString("RefundAddress");
                this.sharedOrder = item.getBoolean("SharedOrder");
                this.updateTime = item.getLong("UpdateTime");
                this.escrowCheckoutMode = item.getBoolean("IsEscrowOrder");
                this.escrowTx = StringHelper.getStringOrEmpty(item.getString("EscrowTX"));

                // CheckoutCurrency is optional in the reply; when it is absent the order defaults
                // to Bitcoin.
                if (JSONHelper.IsNodeExist(item, "CheckoutCurrency"))
                    this.setCheckoutCurrency(SupportedAltcoins.fromString(item.getString("CheckoutCurrency")));
                else
                    this.setCheckoutCurrency(SupportedAltcoins.Bitcoin);

                //region SELLER

                IsInit = true;

                // The seller is rebuilt only when references are wanted and the node exists, and
                // its catalogs are then loaded from that same JSON object.
                if (!initWithoutReserences && JSONHelper.IsNodeExist(item, "Seller"))
                {
                    JSONObject json_seller =
                            item.getJSONObject("Seller");

                    if (json_seller != null)
                    {
                        Seller = new Seller(json_seller, true);
                        Seller.loadCatalogs(json_seller);
                    }
                }

                //endregion


                //region STATUS

                if (JSONHelper.IsNodeExist(item, "Status"))
                {
                    JSONObject json_status =
                            item.getJSONObject("Status");

                    if (json_status != null)
                    {
                        Status = new OrderStatus(json_status);
                    }
                }
                //endregion


                //region LOCATION

                if (JSONHelper.IsNodeExist(item, "Location"))
                {
                    JSONObject json_order_location =
                            item.getJSONObject("Location");

                    if (json_order_location != null)
                    {
                        OrderLocation = new OrderLocation(json_order_location);
                    }
                }
                //endregion

                //region PAYMENTS
                Payments.clear();
                // Because Payments was cleared just above, a reply without a Payments node leaves
                // the list empty instead of keeping the old payments.
                if (JSONHelper.IsNodeExist(item, "Payments"))
                {
                    JSONArray json_order_payments =
                            item.getJSONArray("Payments");

                    if (json_order_payments != null)
                    {
                        for (int i = 0; i < json_order_payments.length(); i++)
                        {
                            JSONObject json_order_payment =
                                    json_order_payments.getJSONObject(i);
                            Payment p = new Payment(json_order_payment);

                            Payments.add(p);
                        }
                    }
                }
                //endregion

                //region FEEDBACK

                if (JSONHelper.IsNodeExist(item, "Feedback"))
                {
                    JSONObject json_rating =
                            item.getJSONObject("Feedback");

                    if (json_rating != null)
                    {
                        // feedback is not cleared beforehand, so a reply without a Feedback node
                        // keeps any feedback already held.
                        feedback = new Feedback(json_rating);
                    }
                }
                //endregion

                //region FEES

                Fees.clear();
                // Fees is cleared first, so any Escrow or Shipping fee added locally is dropped
                // and replaced by the server's fee list.
                if (JSONHelper.IsNodeExist(item, "Fees"))
                {
                    JSONArray json_order_fees =
                            item.getJSONArray("Fees");

                    for (int i = 0; i < json_order_fees.length(); i++)
                    {
                        JSONObject json_fee = json_order_fees.getJSONObject(i);
                        OrderFee f = new OrderFee(json_fee);
                        Fees.add(f);
                    }
                }

                //endregion

                //region ITEMS

                Items.clear();
                // Items is cleared the same way, so the server's OrderItems become the whole cart.
                if (JSONHelper.IsNodeExist(item, "OrderItems"))
                {
                    JSONArray orderItems =
                            item.getJSONArray("OrderItems");

                    for (int i = 0; i < orderItems.length(); i++)
                    {
                        JSONObject json_order_item = orderItems.getJSONObject(i);
                        OrderItem ordreItem = new OrderItem(json_order_item);

                        Items.add(ordreItem);
                    }
                }
                //endregion

                return;
            } else if (item.getString(ServiceResponse.KEY_ERROR).equals("1"))
            {
                // The server reported an error, so its message text becomes the error code and
                // IsInit is not changed here.
                setErrorCode(item.getString(ServiceResponse.KEY_ERROR_MSG));
            } else
            {
                // Neither flag is "1", so the order is marked uninitialized with generic error
                // code 3.
                setErrorCode(R.string.error_code_3);
                this.IsInit = false;
            }
        } catch (JSONException e)
        {
            // Any missing key or wrongly typed value lands here; fields assigned before the
            // failing key keep their new values.
            e.printStackTrace();
            this.IsInit = false;

            setErrorCode(R.string.error_code_2);
        }
    }

    /**
     * Shared by every constructor, so Items, Payments, Fees and OrderLocation are never null once
     * an Order exists.
     */
    private void init()
    {
        OrderLocation = new OrderLocation();
        this.Items = new ArrayList<OrderItem>();
        this.Payments = new ArrayList<Payment>();
        this.Fees = new ArrayList<OrderFee>();
    }

    public Order()
    {
        init();
    }

    public Order(int order_id)
    {
        init();
    }

    /**
     * @return Order item that holds the added product
     */
    public OrderItem AddProductItem(Product p, int qty)
    {

        // setSeller empties Items when the product's seller differs from the current one, so the
        // cart only ever holds one seller's products.
        if (p.Seller != null)
            setSeller(p.Seller);

        // Items are merged by ProductID alone, so adding 3 of a product already in the cart with
        // Qty 2 gives a single line with Qty 5, whatever attributes either line has.
        OrderItem orderItem = findOrderItemByProduct(p);

        if (orderItem == null)
        {
            orderItem = new OrderItem(p);
            orderItem.Qty = qty;
            Items.add(orderItem);
        } else
        {
            orderItem.Qty += qty;
        }

        return orderItem;
    }

    /**
     * With isSelectedOptions true, every call adds a separate line so that different option
     * choices stay apart. Otherwise quantity is merged only into an existing line for the product
     * that has no attribute values, and in any other case a new line is added.
     */
    public OrderItem AddProductItem(Product p, int qty, boolean isSelectedOptions)
    {

        if (p.Seller != null)
            setSeller(p.Seller);

        OrderItem orderItem = findOrderItemByProduct(p);

        if (isSelectedOptions )
        {
            orderItem = new OrderItem(p);
            orderItem.Qty = qty;
            Items.add(orderItem);
        } else
        if (orderItem != null && orderItem.getAttributeValueIds().isEmpty())
        {
            orderItem.Qty += qty;
        } else
        {
            orderItem = new OrderItem(p);
            orderItem.Qty = qty;
            Items.add(orderItem);
        }

        return orderItem;
    }

    /**
     * Scans in list order and returns the first line with the product's ID, or null when there is
     * none.
     */
    private OrderItem findOrderItemByProduct(Product p)
    {

        for (OrderItem orderItem : Items)
        {
            if (orderItem.ProductID == p.ID)
            {
                return orderItem;
            }

        }
        return null;
    }



    /**
     * Returns true for an empty cart, because no item rejects escrow.
     */
    public boolean isEscrowAvailable()
    {
        for (OrderItem orderItem : Items)
        {
            if (!orderItem.getIsEscrowAvailable())
                return false;

        }
        return true;
    }

    /**
     * Items without feedback are skipped. The argument must not be null, since its id is read on
     * every comparison.
     */
    public OrderItem findOrderItemByFeedback(Feedback feedback)
    {

        for (OrderItem orderItem : Items)
        {
            if (orderItem.feedback != null && orderItem.feedback.getId() == feedback.getId())
            {
                return orderItem;
            }

        }
        return null;
    }

    /**
     * Picks a flat escrow amount from the fiat item total, with fees excluded: 25 up to 5000, 50
     * up to 20000, and 100 above that. For example, 5000 gives 25, 5000.01 gives 50 and 20001
     * gives 100. compareTo ignores scale, so 5000.00 still counts as 5000.
     */
    public BigDecimal calculateTotalEscrow()
    {
        BigDecimal total = getOrderItemTotalAmount();

        if (total.compareTo(new BigDecimal(5000)) <= 0)
            return new BigDecimal(25);

        else if (total.compareTo(new BigDecimal(20000)) <= 0)
            return new BigDecimal(50);

        else
        {
            return new BigDecimal(100);
        }
    }

    /**
     * Converts the escrow tier to BTC using the rate of the last item. The result is zero when the
     * cart is empty or that item's rate is not positive.
     */
    public BigDecimal calculateTotalEscrowBTC()
    {
        BigDecimal total = BigDecimal.ZERO;

        if (Items.size() > 0 && Items.get(Items.size() - 1).Price.Rate.compareTo(BigDecimal.ZERO) > 0)
            total = Price.calculateBTCPrice(calculateTotalEscrow(), Items.get(Items.size() - 1).Price.Rate);

        return total;
    }

    /**
     * Only the last item's rate is used, and the result is zero when the cart is empty or that
     * rate is not positive.
     */
    public BigDecimal getOrderPriceRate()
    {
        BigDecimal total = BigDecimal.ZERO;

        if (Items.size() > 0 && Items.get(Items.size() - 1).Price.Rate.compareTo(BigDecimal.ZERO) > 0)
            total = Items.get(Items.size() - 1).Price.Rate;

        return total;
    }

    // ORDER PRICES (SUM)
    public BigDecimal getOrderTotal()
    {
        // Adds every fee in Fees to the item total, including any Escrow and Shipping fees held
        // there.
        BigDecimal amt = getOrderItemTotalAmount();
        if (this.Fees != null)
        {
            for (OrderFee fee : Fees)
            {
                amt = amt.add(fee.getAmount());
            }
            return amt;
        }
        return amt;
    }

    /**
     * A saved order (ID > 0) trusts each item's own getPriceTotalBTC. An unsaved cart instead
     * takes each item's base AmountBTC, adds the extra BTC price of every attribute value chosen
     * for it, and multiplies by Qty. For example, a base of 0.01 plus an option of 0.002, at Qty
     * 3, gives 0.036.
     */
    private BigDecimal getOrderItemTotalAmountBTC()
    {
        BigDecimal amt = BigDecimal.ZERO;

        if (this.ID > 0)
        {
            for (OrderItem orderItem : this.Items)
            {
                amt = amt.add(orderItem.getPriceTotalBTC());
            }
            return amt;
        } else
        {
            BigDecimal amt_item;
            for (OrderItem orderItem : this.Items)
            {
                amt_item = orderItem.Price.AmountBTC;

                if (orderItem.getProduct() != null)
                {
                    for (ProductAttribute productAttribute : orderItem.getProduct().getProductAttributes())
                    {
                        for (ProductAttributeValue productAttributeValue : productAttribute.getValues())
                        {
                            if (orderItem.isExistNewAttributeValueId(productAttributeValue.getId()))
                            {
                                amt_item = amt_item.add(productAttributeValue.getAdditionalPriceBTC());
                            }
                        }
                    }
                }

                amt_item = amt_item.multiply(new BigDecimal(orderItem.Qty));
                amt = amt.add(amt_item);
            }
        }
        return amt;
    }

    /**
     * This is the fiat counterpart of the BTC method above. For an unsaved cart, a price of 10
     * with a selected +2 option at Qty 3 adds (10 + 2) × 3 = 36.
     */
    private BigDecimal getOrderItemTotalAmount()
    {
        BigDecimal amt = BigDecimal.ZERO;

        if (this.ID > 0)
        {
            for (OrderItem orderItem : this.Items)
            {
                amt = amt.add(orderItem.getPriceTotal());
            }
            return amt;
        } else
        {
            BigDecimal amt_item;
            for (OrderItem orderItem : this.Items)
            {
                // BigDecimal is immutable, so the additions below build new values and leave the
                // item's stored price unchanged.
                amt_item = orderItem.Price.Amount;

                if (orderItem.getProduct() != null)
                {
                    for (ProductAttribute productAttribute : orderItem.getProduct().getProductAttributes())
                    {
                        for (ProductAttributeValue productAttributeValue : productAttribute.getValues())
                        {
                            if (orderItem.isExistNewAttributeValueId(productAttributeValue.getId()))
                            {
                                amt_item = amt_item.add(productAttributeValue.getAdditionalPrice());
                            }
                        }
                    }
                }


                amt_item = amt_item.multiply(new BigDecimal(orderItem.Qty));
                amt = amt.add(amt_item);
            }
        }

        return amt;
    }

    /**
     * Adds the escrow tier, freshly recomputed rather than read from Fees, and the Shipping fee
     * only; other fee types are ignored. For example, items of 100 in escrow mode with shipping of
     * 10 give 100 + 25 + 10 = 135.
     */
    public BigDecimal getOrderTotalWithFees()
    {
        BigDecimal amt = getOrderItemTotalAmount();

        if (this.isEscrowCheckoutMode() && amt != BigDecimal.ZERO)
            amt = amt.add(calculateTotalEscrow());

        OrderFee shipping = getOrderFee(FeeTypes.Shipping);

        if (shipping != null)
            amt = amt.add(shipping.getAmount());

        return amt;
    }

    /**
     * Returns the first fee of the given type, or null when there is none.
     */
    public OrderFee getOrderFee(FeeTypes type)
    {
        for (OrderFee fee : this.Fees)
            if (fee.getType() == type)
                return fee;

        return null;
    }


    /**
     * BTC counterpart of getOrderTotalWithFees, using the BTC escrow conversion and the shipping
     * fee's BTC amount.
     */
    public BigDecimal getOrderTotalWithFeesBTC()
    {
        BigDecimal amt = getOrderItemTotalAmountBTC();

        if (this.isEscrowCheckoutMode() && amt != BigDecimal.ZERO)
            amt = amt.add(calculateTotalEscrowBTC());

        OrderFee shipping = getOrderFee(FeeTypes.Shipping);

        if (shipping != null)
            amt = amt.add(shipping.getAmountBTC());

        return amt;
    }

    /**
     * Unlike getOrderTotalWithFeesBTC, this adds the BTC amount of every fee held in Fees.
     */
    public BigDecimal getOrderTotalBTC()
    {
        BigDecimal amt = getOrderItemTotalAmountBTC();

        if (this.Fees != null)
        {
            for (OrderFee fee : this.Fees)
            {
                amt = amt.add(fee.getAmountBTC());
            }
            return amt;
        }
        return amt;
    }


    /**
     * Collects the download of each item whose hasDownload() is true, keeping item order.
     */
    public ArrayList<DownloadFile> getOrderDownloads()
    {
        ArrayList<DownloadFile> result = new ArrayList<DownloadFile>();

        for (OrderItem orderItem : this.Items)
        {
            if (orderItem.hasDownload())
                result.add(orderItem.payForFileDownload);

        }
        return result;
    }

    public boolean hasOrderDownloads()
    {


        for (OrderItem orderItem : this.Items)
        {
            if (orderItem.hasDownload())
                return true;

        }
        return false;
    }

    /**
     * Sums item quantities; for example, lines with Qty 2 and 3 give 5.
     */
    public BigDecimal getTotalCount()
    {
        BigDecimal amt = BigDecimal.ZERO;
        for (OrderItem orderItem : this.Items)
        {
            amt = amt.add(BigDecimal.valueOf(orderItem.Qty));
        }
        return amt;
    }

    /**
     * Only the first item's price symbol is consulted; an empty cart gives an empty string.
     */
    public String getOrderCurrencySymbol()
    {

        if (Items.size() > 0)
            return Items.get(0).Price.Symbol;
        else
            return "";

    }

    /**
     * Relies on List.remove and therefore on OrderItem equality, whereas RemoveItem matches on
     * ItemID instead.
     */
    public void Remove(OrderItem oi)
    {

        Items.remove(oi);
    }

    public void RemoveItem(OrderItem oi)
    {

        for (OrderItem orderItem : Items)
        {
            // The break straight after removal matters: continuing a for-each loop over a list
            // that was just modified would throw ConcurrentModificationException.
            if (orderItem.ItemID.equals(oi.ItemID))
            {
                Items.remove(orderItem);
                break;
            }

        }

    }

    /**
     * Returns the index the removed line had, for example 1 for the second line, or -1 when no
     * line has that ItemID.
     */
    public int removeOrderItem(OrderItem oi)
    {
        for (int i = 0; i < Items.size(); i++)
        {
            OrderItem orderItem = Items.get(i);

            if (orderItem.ItemID.equals(oi.ItemID))
            {
                Items.remove(orderItem);
                return i;
            }
        }

        return -1;
    }


    /**
     * A non-null seller with a different ID, or the first seller set, clears Items before it is
     * stored. The same seller or a null argument changes nothing, so items from the same seller
     * are kept.
     */
    public void setSeller(Seller seller)
    {

        if (seller != null && (this.Seller == null || seller.ID != this.Seller.ID))
        {
            this.Items.clear();
            this.Seller = seller;
        }
    }

    /**
     * Each element must be a JSON object, because getAsJsonObject throws otherwise, and each order
     * is built with its Seller reference.
     */
    public static List<Order> initOrders(JsonArray json) {
        List<Order> orders = new ArrayList<Order>();

        for (JsonElement j : json){

            JsonObject item = j.getAsJsonObject();
            Order order = new Order(item, false);
            orders.add(order);

        }
        return orders;
    }

    /**
     * A seller pickup location counts only when it has a non-empty name.
     */
    public Boolean hasSellerLocation()
    {
        return OrderLocation != null && OrderLocation.SellerLocation != null
                && !(StringHelper.isNullOrEmpty(OrderLocation.SellerLocation.getName())) ?
                true : false;

    }

    public Boolean hasBuyerLocation()
    {
        return (OrderLocation != null && !StringHelper.isNullOrEmpty(OrderLocation.getBuyerAddress1())) ? true : false;
    }

    /**
     * Builds a bitcoin payment URI from the temporary address and getOrderTotalBTC, which includes
     * every fee held in Fees.
     */
    public String getQRPaymentString()
    {
        return String.format("bitcoin:%1s?amount=%2s", TempPaymentAddress, getOrderTotalBTC());
    }

    /**
     * Matches on the int ID and changes only the first matching line.
     */
    public void ChangeOrderItemStatus(OrderItem oi, OrderItemStatuses status)
    {
        for (OrderItem orderItem : Items)
        {
            if (orderItem.ID == oi.ID)
            {
                orderItem.Status.changeTo(status.getText());
                break;
            }
        }
    }

    /**
     * Request body identifying a shared order by its address, together with this device's id.
     */
    public static JsonObject getSharedOrderJson(Context cntx, String orderAddress)
    {


        JsonObject json = new JsonObject();

        json.addProperty("orderAddress", orderAddress);

        json.addProperty("deviceId", DeviceHelper.id(cntx));

        return json;

    }

    /**
     * Builds the create or update request body from the current state. A seller location takes
     * precedence over buyer address fields, the Fees array is sent only when fees exist, and the
     * items array is always sent, even when empty.
     */
    public JsonObject getJson(Context cntx)
    {


        JsonObject json = new JsonObject();

        json.addProperty("deviceID", DeviceHelper.id(cntx));

        json.addProperty("sharedOrder", this.sharedOrder);

        json.addProperty("escrowCheckoutMode", this.escrowCheckoutMode);

        json.addProperty("escrowTx", this.escrowTx);

        json.addProperty("checkoutCurrency", this.getCheckoutCurrency().getName());

        // When both a seller location and buyer fields are present, only sellerlocationid is sent
        // and the buyer fields are left out.
        if (this.OrderLocation != null && this.OrderLocation.SellerLocation != null)
        {
            json.addProperty("sellerlocationid", String.valueOf(this.OrderLocation.SellerLocation.ID));
        } else if (this.hasBuyerLocation())
        {
            json.addProperty("names", this.OrderLocation.getBuyerNames());
            json.addProperty("buyeraddress1", this.OrderLocation.getBuyerAddress1());
            json.addProperty("buyeraddress2", this.OrderLocation.getBuyerAddress2());
            json.addProperty("buyercity", this.OrderLocation.getBuyerCity());
            json.addProperty("buyercountry", this.OrderLocation.getBuyerCountry());
            json.addProperty("buyerzip", this.OrderLocation.getBuyerZip());
            json.addProperty("buyerstate", this.OrderLocation.getBuyerState());
            json.addProperty("buyertel", this.OrderLocation.getBuyerTel());
            json.addProperty("buyeremail", this.OrderLocation.getBuyerEmail());
            json.addProperty("buyerotherinfo", this.OrderLocation.getBuyerOtherInfo());
        }


        if (this.Fees.size() > 0)
        {
            JsonArray fees = new JsonArray();

            for (int i = 0; i < this.Fees.size(); i++)
            {
                JsonObject fee = new JsonObject();
                fee.addProperty("Type", this.Fees.get(i).getType().getText());
                fee.addProperty("Amount", this.Fees.get(i).getAmount());
                fee.addProperty("AmountBTC", this.Fees.get(i).getAmountBTC());
                fees.add(fee);
            }

            json.add("Fees", fees);
        }


        JsonArray orderItems = new JsonArray();

        for (int i = 0; i < this.Items.size(); i++)
        {
            JsonObject items = new JsonObject();

            items.addProperty("ID", String.valueOf(this.Items.get(i).ID));
            items.addProperty("ProductId", String.valueOf(this.Items.get(i).ProductID));
            items.addProperty("Qty", String.valueOf(this.Items.get(i).Qty));
            // Each item's Status object is read here, so it must be non-null; StatusName itself is
            // optional.
            if (this.Items.get(i).Status.StatusName != null)
            {
                items.addProperty("Status", String.valueOf(this.Items.get(i).Status.StatusName.name()));
            }
            if (this.Items.get(i).getAttributeValueIds() != null)
            {
                JsonArray orderItemsAttributeValueIds = new JsonArray();

                for (Integer val : this.Items.get(i).getAttributeValueIds()) {
                    // Each attribute value id is parsed back into a JSON number rather than added
                    // as a string.
                    orderItemsAttributeValueIds.add(new JsonParser().parse(String.valueOf(val)));

                }
                items.add("attributeValueIds",orderItemsAttributeValueIds);
            }

            orderItems.add(items);
        }

        if (this.Status != null)
        {
            // When Status is set, its StatusName must also be set, because name() is called on it.
            json.addProperty("orderstatus", this.Status.StatusName.name());
        }

        json.addProperty("comment", this.Comment);

        if (this.Seller != null)
        {
            json.addProperty("sellerID", String.valueOf(this.Seller.ID));
        }

        json.add("items", orderItems);

        return json;
    }

    /**
     * Every URL builder below appends to ServiceURL.serverURL; this one yields the same path as
     * getOrderURL.
     */
    public String getUpdateUrl()
    {
        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID));
    }


    public String getUpdateStatusUrl(String deviceId)
    {
        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID)).concat("/ChangeStatus/").concat(deviceId);
    }

    public String getUpdateStatusUrlAdmin()
    {
        return ServiceURL.serverURL.concat("AdminDashboard/").concat("/ChangeStatus/").concat(String.valueOf(this.ID));
    }

    public String getCreateUrl()
    {
        return ServiceURL.serverURL.concat("Order/");
    }


    /**
     * With an empty transaction id the URL lists all payments. Otherwise it targets one
     * transaction; for example, ID 42 with "abc" gives serverURL +
     * "Order/42/Payments/Transaction/abc".
     */
    public String getCheckPaymentAddress(String trId)
    {
        return StringHelper.isNullOrEmpty(trId) ? ServiceURL.serverURL.concat("Order/")
                .concat(String.valueOf(this.ID).concat("/Payments")) :
                ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID).concat("/Payments/Transaction/")).concat(trId);
    }

    public String getGetConfirmationNumber()
    {
        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID).concat("/Confirmations"));
    }

    public String getUpdatePaymentDate()
    {
        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID).concat("/ResetPaymentTime"));
    }

    public String getOrderURL()
    {
        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID));
    }

    public static String getOrderURL(int id)
    {
        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(id));
    }

    public static String getOrderByDeviceId(String id)
    {
        return ServiceURL.serverURL.concat("Order/GetOrdersByDevice/").concat(String.valueOf(id));
    }

    /**
     * Copies the payment's confirmation count, and moves a Paid order to Confirmed only when there
     * are more than one: 1 stays Paid, 2 becomes Confirmed. Status must be non-null.
     */
    public void updateConfirmation(Payment payment)
    {
        this.setConfirmations(payment.getConfirmations());

        if (this.getConfirmations() > 1 && this.Status.StatusName ==  OrderStatuses.Paid)
            this.Status.StatusName = OrderStatuses.Confirmed;
    }

    /**
     * The first page starts at row 0 with listDefaultPageSize. Once orders are loaded, the offset
     * becomes their count and the size becomes orderListPageSize; with 20 loaded, the path ends in
     * /20/ followed by that size.
     */
    public static String getOrderByDeviceId(String id, List<Order> loadedOrders)
    {
        int currentRowIndex = 0;
        int pageSize = AppSettings.listDefaultPageSize;

        if (loadedOrders != null && loadedOrders.size()  > 0)
        {
            currentRowIndex = loadedOrders.size();
            pageSize = AppSettings.orderListPageSize;
        }

        return ServiceURL.serverURL.concat("Order/GetOrdersByDevice/").concat(String.valueOf(id)).concat("/").
                concat(String.valueOf(currentRowIndex)).concat("/")
                .concat(String.valueOf(pageSize));
    }


    public long getUpdateTime()
    {
        return updateTime;
    }

    public static String updateBuyerOrdersUrl(String deviceId)
    {
        return ServiceURL.serverURL.concat("OrderList/UpdatedOrders/Device/").concat(deviceId);
    }

    /**
     * Like updateBuyerOrdersUrl, but limited to orders after the given order id.
     */
    public static String loadFreshOrdersBuyer(String deviceId, String orderID)
    {
        return ServiceURL.serverURL.concat("OrderList/UpdatedOrders/Device/").concat(deviceId).concat("/After/").concat(orderID);
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public void setChangedTime(long changedTime)
    {
        this.changedTime = changedTime;
    }

    /**
     * For example, with changedTime t, a call at t + 3000 returns true and a call at t + 6000
     * returns false. If setChangedTime was never called, the field is 0 and the result is false.
     */
    public boolean isNewTimer()
    {
        isNew = System.currentTimeMillis() < changedTime + 5000; // 5 seconds to check
        
        return this.isNew;
    }

    /**
     * Only builds the delete URL; no request is sent here.
     */
    public String DeleteOrder(String deviceID)
    {

        return ServiceURL.serverURL.concat("Order/").concat(String.valueOf(this.ID)).concat("/?deviceId=").concat(deviceID);
    }

    public static String getOrderURL(String orderAddress)
    {
        return ServiceURL.serverURL.concat("Order/Address/").concat(orderAddress);
    }

    public static String getSharedOrderUrl()
    {
        return ServiceURL.serverURL.concat("SharedOrder/");
    }

    /**
     * The context must implement IOrderCallback, because the callback casts it. The callback
     * receives a newly parsed Order rather than an update of the passed one, and only when the
     * request succeeds with an OK response. On any failure the dialog just closes, and without a
     * network only a message is shown.
     */
    public static void refreshOrder(final Context context, Order order)
    {
        if (Utils.isNetworkAvailable(context))
        {
            // The dialog is dismissed on success and on failure alike.
            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(context, "Loading order information...");

            Ion.with(context).load(order.getOrderURL())
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>()
                    {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result)
                        {
                            progressDialog.dismiss();
                            if (e == null)
                            {
                                if (HttpResponseHelper.isResponseJsonOk(result))
                                {
                                    Order newOrder = new Order(result.getResult(), false);

                                    ((IOrderCallback) context).callBackWithNewOrder(newOrder);


                                }
                            }
                        }
                    });
        } else
        {
            Utils.showMessage(context, context.getString(R.string.err_network));
        }
    }


    /**
     * Passing a null item makes this feedback about the whole order.
     */
    public void setFeedback(final Context activity, int rating, String _comment, final ICallBackListener iCallBackListener)
    {
        setFeedback(activity, rating, _comment, iCallBackListener, null);
    }

    /**
     * Exactly one of orderId or orderItemId is filled in, depending on whether an item is given.
     * The listener is called only when the request completes without an exception, with code 0 and
     * whether the response was OK.
     */
    public void setFeedback(final Context activity, int rating, String _comment, final ICallBackListener iCallBackListener, OrderItem orderItem)
    {
        FeedbackRequest feedback = new FeedbackRequest();

        feedback.rating = rating;
        feedback.deviceId = DeviceHelper.id(activity.getApplicationContext());
        feedback.comment = _comment;

        if (orderItem == null)
            feedback.orderId = this.ID;
        else
            feedback.orderItemId = orderItem.ID;

        final ProgressDialog progressDialog = ControlHelper.showCustomDialog(activity, "Adding feedback");

        Ion.with(activity).load("POST",  OrderItem.getNewFeedbackURL())
                .setJsonObjectBody(feedback).asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result)
                    {
                        progressDialog.dismiss();

                        if (e == null)
                        {
                            result.getHeaders();

                            iCallBackListener.callBack(0, HttpResponseHelper.isResponseJsonOk(result));

                        }
                    }
                });
    }

    public boolean isEscrowCheckoutMode()
    {
        return escrowCheckoutMode;
    }

    /**
     * Setting the mode also rebuilds the Escrow fee from the current items, so the stored fee
     * reflects the cart at the time of this call and does not follow later item changes.
     */
    public void setEscrowCheckoutMode(boolean escrowCheckoutMode)
    {
        this.escrowCheckoutMode = escrowCheckoutMode;

        setEscrowFee(escrowCheckoutMode);
    }

    /**
     * For each item, takes the first tracking entry with the given status and links it back to
     * that item; items without such an entry add nothing.
     */
    public ArrayList<OrderItemTracking> getTracking(OrderItemTrackingStatus status)
    {
        ArrayList<OrderItemTracking> art = new ArrayList<OrderItemTracking>();

        for (OrderItem orderItem : Items)
        {
            for (OrderItemTracking t : orderItem.tracking)
            {
                if (t.getStatus() == status)
                {
                    t.setOrderItem(orderItem);
                    art.add(t);
                    break;
                }
            }
        }
        return art;
    }

    public OrderItemTrackingStatus getShippingTrackingStatus()
    {
        OrderItemTrackingStatus status = null;

        for (OrderItem orderItem : Items)
        {

            // The first item sets Shipped or Not_Shipped; any later item that differs from it
            // makes the status Part_Shipped, whatever the item order.
            if (orderItem.hasStatus(OrderItemTrackingStatus.Shipped) && status != OrderItemTrackingStatus.Not_Shipped)
            {
                status = OrderItemTrackingStatus.Shipped;
            } else if (status == OrderItemTrackingStatus.Shipped || orderItem.hasStatus(OrderItemTrackingStatus.Shipped))
            {
                status = OrderItemTrackingStatus.Part_Shipped;
                break;
            } else
            {
                status = OrderItemTrackingStatus.Not_Shipped;
            }

        }

        // An empty cart never enters the loop and so leaves status null, which is reported as
        // Not_Shipped.
        if (status == null)
            status = OrderItemTrackingStatus.Not_Shipped;

        return status;
    }

    /**
     * An item with no tracking entries, or with none marked Shipped, makes the result false; an
     * empty cart returns true.
     */
    public boolean isAllShipped()
    {
        for (OrderItem orderItem : Items)
        {

            if (orderItem.tracking.size() == 0)
                return false;

            boolean isItemSent = false;

            for (OrderItemTracking t : orderItem.tracking)
            {
                if (t.getStatus() == OrderItemTrackingStatus.Shipped)
                    isItemSent = true;
            }

            if (!isItemSent)
                return false;

        }

        return true;
    }

    /**
     * Same rules as isAllShipped, applied to Received entries.
     */
    public boolean isAllReceived()
    {

        for (OrderItem orderItem : Items)
        {

            if (orderItem.tracking.size() == 0)
                return false;


            boolean isItemReceived = false;

            for (OrderItemTracking t : orderItem.tracking)
            {
                if (t.getStatus() == OrderItemTrackingStatus.Received)
                    isItemReceived = true;

            }

            if (!isItemReceived)
                return false;
        }

        return true;
    }

    /**
     * Updates this order in place, passing true so the current Seller is kept. The activity must
     * implement ICallBackListener, and it is called with callBackCode only after an OK response.
     * No dialog or network check is involved.
     */
    public void refreshOrder(final Activity activity, final int callBackCode)
    {
        Ion.with(activity).load(getOrderURL())
                .asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result)
                    {
                        if (e == null)
                        {

                            if (HttpResponseHelper.isResponseJsonOk(result))
                            {
                                Order.this.initFromJSON(JSONHelper.getObjectFromString(result.getResult().toString()), true);

                                ((ICallBackListener) activity).callBack(callBackCode, HttpResponseHelper.isResponseJsonOk(result));
                            }
                        }
                    }
                });
    }

    /**
     * Lists the enum names in declaration order, skipping four statuses. Each enum constant occurs
     * once in values(), so the array sized length - 4 is filled exactly.
     */
    public String[] getStatusAsStringArray(){
        OrderStatuses[] list = OrderStatuses.values();
        String[] result = new String[list.length - 4];
        int j = 0;

        for (int i = 0; i < list.length; i++)
        {
            if (!list[i].getName().equals(OrderStatuses.Incomplete.getName()) &&
                    !list[i].getName().equals(OrderStatuses.Outstanding.getName()) &&
                    !list[i].getName().equals(OrderStatuses.All.getName()) &&
                    !list[i].getName().equals(OrderStatuses.Escrow_Paid.getName())
                    )
            {
                result[j++] = list[i].getName();
            }
        }

        return result;
    }


    /**
     * Removes only the first fee of the given type.
     */
    private void removeOrderFee(FeeTypes type)
    {
        OrderFee f = this.getOrderFee(type);
        if (f != null)
            Fees.remove(f);
    }

    /**
     * Removing the old fee first keeps at most one Escrow fee. The new amounts come from the
     * current tier and its BTC conversion.
     */
    private void setEscrowFee(boolean isEscrow)
    {
        removeOrderFee(FeeTypes.Escrow);

        if (isEscrow)
        {
            OrderFee escrow = new OrderFee();
            escrow.setAmount(calculateTotalEscrow());
            escrow.setAmountBTC(calculateTotalEscrowBTC());

            escrow.setType(FeeTypes.Escrow);

            Fees.add(escrow);
        }
    }

    /**
     * Replaces the location and drops the old Shipping fee. A new fee is added only for a buyer
     * address with a non-empty country that the seller ships to. The fee is a fixed rate for the
     * first unit plus a per-item rate for each further unit. For example, a domestic rate of 5
     * with 2 per item and 3 units in total gives 5 + 2 × 2 = 9.
     */
    public void setOrderShippingLocation(OrderLocation l)
    {

        this.OrderLocation = l;
        removeOrderFee(FeeTypes.Shipping);


        // Because of short-circuiting, Seller is touched only when there is no seller location and
        // a country is given; in that case it must be non-null.
        if (l.SellerLocation == null && !StringHelper.isNullOrEmpty(l.getBuyerCountry())
                && Seller.canShipToCountry(l.getBuyerCountry()))
        {

            OrderFee shippingFee = new OrderFee();
            int qty = 0;

            for (OrderItem item : Items)
                qty += item.Qty;


            // Counts the units beyond the first. It is applied only when qty > 1, so an empty cart
            // (qty 0) is charged just the base rate.
            BigDecimal bQty = new BigDecimal(qty - 1);

            shippingFee.setType(FeeTypes.Shipping);

            // Delivery counts as domestic when the buyer country string equals the fixed rate's
            // country exactly; international rates apply otherwise.
            if (l.getBuyerCountry().equals(Seller.Deliveries.getDeliveryFixedRate().getCountry()))
            {

                // The order's price rate, taken from the last item, is passed along with each
                // amount.
                shippingFee.setAmount(Seller.Deliveries.getDeliveryFixedRate().getRate(), this.getOrderPriceRate());
                if (qty > 1)
                    shippingFee.setAmount(shippingFee.getAmount().add(bQty.multiply(Seller.Deliveries.getDeliveryFixedRate().getRateForItem())), this.getOrderPriceRate());

            } else
            {
                shippingFee.setAmount(Seller.Deliveries.getDeliveryFixedRate().getInternationalRate(), this.getOrderPriceRate());
                if (qty > 1)
                    shippingFee.setAmount(shippingFee.getAmount().add(bQty.multiply(Seller.Deliveries.getDeliveryFixedRate().getInternationalRateForItem())), this.getOrderPriceRate());
            }

            Fees.add(shippingFee);
        }
    }

    /**
     * Returns a new location pointing at the seller location, without attaching it to this order.
     */
    public OrderLocation changeOrderLocation(Context cntx, SellerLocation loc)
    {


        OrderLocation o = new OrderLocation();
        o.SellerLocation = loc;

        return o;
    }


    /**
     * Returns a new buyer location filled from the arguments, without attaching it to this order.
     */
    public OrderLocation changeOrderLocation(String address1, String name, String address2, String city, String state, String country,
                                                                                           String zip, String phone, String email, String other)
    {


        OrderLocation o = new OrderLocation();
        o.setBuyerNames(name);
        o.setBuyerAddress1(address1);
        o.setBuyerAddress2(address2);
        o.setBuyerCity(city);
        o.setBuyerState(state);
        o.setBuyerCountry(country);
        o.setBuyerZip(zip);
        o.setBuyerTel(phone);
        o.setBuyerEmail(email);
        o.setBuyerOtherInfo(other);

        return o;
    }

    /**
     * Defaulting to Bitcoin means getJson always has a currency name to send.
     */
    public SupportedAltcoins getCheckoutCurrency()
    {
        return checkoutCurrency == null ? SupportedAltcoins.Bitcoin : checkoutCurrency;
    }

    public void setCheckoutCurrency(SupportedAltcoins checkoutCurrency)
    {
        this.checkoutCurrency = checkoutCurrency;
    }
}
