/*
 * Lists a seller's orders with number, creation date, total in the checkout currency and a status
 * circle, and lets the user change an order's status from that circle. Tapping the circle opens a
 * single-choice dialog of status names. Picking one updates the Order in place and posts its JSON
 * to the order's update URL with Ion, showing a progress dialog until the request finishes. The
 * adapter keeps its own LinkedList and overrides getCount and getItem to read it, so the add
 * methods and updateValues change what is shown.
 */
package com.velvidor.activities.listviewadapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.browser.v1.R;
import com.velvidor.customControls.OrderStatusCircleTextView;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Order;
import com.velvidor.model.Seller;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.LinkedList;
import java.util.List;

public class OrderListAdapter extends ArrayAdapter<Order> {

    Context context;
    int resource;
    /**
     * The list read by getCount, getItem and getView; it starts as the list passed to the
     * constructor and is replaced by updateValues.
     */
    LinkedList<Order> values;
    /**
     * Built from the context once; it supplies the login and password for the Authorization header
     * of each status update.
     */
    LocalUser localUser;
    Seller seller;

    public void addToList(List<Order> ol) {
        // Null or empty input is ignored without a refresh; otherwise the orders go to the end of
        // the list in their given order.
        if (ol != null && ol.size() > 0) {
            this.values.addAll(ol);
            this.notifyDataSetChanged();
        }
    }

    public void addToTopList(List<Order> ol) {
        // push puts each order at the head, so the batch ends up reversed on top: adding [A, B] to
        // [C] gives [B, A, C].
        for (Order order : ol) {
            values.push(order);
        }

        this.notifyDataSetChanged();
    }

    public OrderListAdapter(Context cntx, int resource_id,
                            LinkedList<Order> values, Seller seller) {
        super(cntx, resource_id, values);
        this.context = cntx;
        this.resource = resource_id;
        this.values = values;
        this.localUser = new LocalUser(context);
        this.seller = seller;
    }

    static class ViewHolder {
        TextView txtOrderNumber;
        TextView txtOrderDate;
        TextView txtOrderTotal;
        OrderStatusCircleTextView txtStatus;
    }

    /**
     * Only this field is replaced; getCount and getItem read it too, not the list handed to the
     * ArrayAdapter constructor, so every row comes from the new list.
     */
    public void updateValues(LinkedList<Order> fullList) {
        this.values = fullList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Order getItem(int position) {
        return values.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // recycle views
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.resource, parent, false);
            // get view elements to local holder
            holder = new ViewHolder();
            holder.txtOrderNumber = (TextView) rowView.findViewById(R.id.tvListOrderNumber);
            holder.txtOrderDate = (TextView) rowView.findViewById(R.id.tvListOrderDate);
            holder.txtOrderTotal = (TextView) rowView.findViewById(R.id.tvListOrderTotal);
            holder.txtStatus = (OrderStatusCircleTextView) rowView.findViewById(R.id.tvListOrderStatus);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        //get order object
        final Order order = values.get(position);

        // set data
        holder.txtOrderNumber.setText(String.valueOf(order.ID));
        holder.txtStatus.setContent(order);
        holder.txtOrderDate.setText(DateTimeHelper.getDateTimeStringByFormat(order.CreatedDate, "dd MMM yyyy"));
        holder.txtOrderTotal.setText(StringHelper.getPriceStringAltcoin(context, order.getOrderTotalBTC(), order.getCheckoutCurrency()));

        holder.txtStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String[] items = order.getStatusAsStringArray();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Change Status");
                // The current status name is looked up in the same status array so the dialog
                // opens with it checked.
                int selected_pos = StringHelper.getArrayPosition(order.getStatusAsStringArray(), order.Status.StatusName.getName());
                builder.setSingleChoiceItems(items, selected_pos,

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The Order shown in the row is changed before the request is
                                // sent, so the new status stays in memory whatever the server
                                // answers.
                                order.Status.changeTo(items[which]);
                                SaveOrderDetails(order);
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // An order gets a gray row when both isNew and isNewTimer hold; any other order is
        // YELOWORANGE in escrow checkout mode and WHITE otherwise. Each case sets a color, so a
        // recycled row never keeps the previous one.
        if (order.isNew() && order.isNewTimer()) {
            rowView.setBackgroundColor(Color.GRAY);
        } else {

            final int escrow_clr = order.isEscrowCheckoutMode() ? context.getResources().getColor(R.color.YELOWORANGE) : context.getResources().getColor(R.color.WHITE);
            rowView.setBackgroundColor(escrow_clr);
        }

        return rowView;
    }

    /**
     * POSTs the JSON from getJson to getUpdateUrl, with an Authorization header built by
     * SecurityHelper from the local user's login and password. The progress dialog is dismissed
     * first in the callback, so it closes on both success and failure. A failure only shows a
     * short toast with error_code_10, and a completed response is passed to
     * HttpResponseHelper.isResponseJsonOk.
     */
    private void SaveOrderDetails(Order order) {
        String url = order.getUpdateUrl();
        String method = "POST";

        final ProgressDialog dialog = ControlHelper.showCustomDialog(context, R.string.updatingorder);

        Ion.with(context)
                .load(method, url)
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .setJsonObjectBody(order.getJson(context)).asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        dialog.dismiss();
                        if (e != null) {
                            Toast.makeText(context,
                                    StringHelper.getErrorMessage(R.string.error_code_10, context),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            result.getHeaders();
                            HttpResponseHelper.isResponseJsonOk(result);
                        }
                    }
                });

    }
}
