/*
 * Collects the buyer's shipping address for the order and prefills the form from any saved buyer
 * location. On continue it stores a new OrderLocation on the order and opens the confirmation step
 * with it. With international shipping, the country field opens the Country picker and takes the
 * picked name back through onActivityResult. Otherwise the field is fixed to the seller's delivery
 * source country. ControlHelper checks the required fields before anything is saved.
 */
package com.velvidor.activities.buyer;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.activities.base.BaseBuyerActivity;
import com.velvidor.activities.common.Country;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.OrderLocation;

import java.util.ArrayList;

public class BuyerOrderLocationStepActivity extends BaseBuyerActivity {
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_location;
    }
    EditText etShippingAddress1;
    LinearLayout llLocationHolder;
    EditText etShippingEmail;
    EditText etShippingCountry;
    /**
     * Request code for the Country picker; onActivityResult matches results against it.
     */
    final  int RESULT_COUNTRY=112;
    EditText etShippingCity;
    LinearLayout lnScanLocation;
    EditText etShippingState;
    EditText etShippingTel;
    EditText etShippingAddress2;
    OrderLocation location;
    EditText etShippingZip;
    EditText etShippingContactName;
    LinearLayout llLocationActionButtons;
    LinearLayout llShippingAddressHolder;
    EditText etShippingOther;
    LinearLayout llLocationActionButtonsBottom;
    LinearLayout lnLocationEntered;
    LinearLayout lnLocationScanned;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etShippingCountry=(EditText)findViewById(R.id.etShippingCountry);
        // When the seller ships internationally, the buyer picks the country from the picker.
        if(order.Seller.hasInternationalShipping()){
            // TYPE_NULL keeps the soft keyboard away, so the field is filled only through the
            // picker.
            etShippingCountry.setInputType(InputType.TYPE_NULL);
            etShippingCountry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent m = new Intent(BuyerOrderLocationStepActivity.this, Country.class);
                    startActivityForResult(m, RESULT_COUNTRY);

                }
            });
            // Focus also opens the picker, so reaching the field by moving focus leads there as
            // well.
            etShippingCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        Intent m = new Intent(BuyerOrderLocationStepActivity.this, Country.class);
                        startActivityForResult(m, RESULT_COUNTRY );

                    }
                }
            });
        }
        else{
            // Without international shipping, the country is fixed to the seller's source country
            // and can't be edited, and the availability notice is made visible.
            etShippingCountry.setText(order.Seller.getDeliverySourceCountry());
            etShippingCountry.setFocusable(false);
            TextView tvCountryAvailableTo=(TextView)findViewById(R.id.tvCountryAvailableTo);
            tvCountryAvailableTo.setVisibility(View.VISIBLE);
            etShippingCountry.setFocusable(false);
        }
        etShippingContactName=(EditText)findViewById(R.id.etShippingContactName);
        etShippingAddress1=(EditText)findViewById(R.id.etShippingAddress1);
        etShippingAddress2=(EditText)findViewById(R.id.etShippingAddress2);
        etShippingCity=(EditText)findViewById(R.id.etShippingCity);
        etShippingZip=(EditText)findViewById(R.id.etShippingZip);
        etShippingTel=(EditText)findViewById(R.id.etShippingTel);
        etShippingEmail=(EditText)findViewById(R.id.etShippingEmail);
        etShippingOther=(EditText)findViewById(R.id.etShippingOther);
        etShippingState=(EditText)findViewById(R.id.etShippingState);
        // Runs after all the fields are found, because it writes into every one of them.
        this.fillLocationForm();

    }
    private void fillLocationForm(){
        // Prefills only when a buyer location exists and has a country; a location without a
        // country leaves the whole form blank, including its other saved fields.
        if(order.OrderLocation==null||StringHelper.isNullOrEmpty(order.OrderLocation.getBuyerCountry()))
        {
            return;
        }
        etShippingContactName.setText(order.OrderLocation.getBuyerNames());
        etShippingAddress1.setText(order.OrderLocation.getBuyerAddress1());
        etShippingAddress2.setText(order.OrderLocation.getBuyerAddress2());
        etShippingCity.setText(order.OrderLocation.getBuyerCity());
        etShippingZip.setText(order.OrderLocation.getBuyerZip());
        etShippingTel.setText(order.OrderLocation.getBuyerTel());
        etShippingEmail.setText(order.OrderLocation.getBuyerEmail());
        etShippingOther.setText(order.OrderLocation.getBuyerOtherInfo());
        etShippingState.setText(order.OrderLocation.getBuyerState());
        // A saved country replaces the seller's source country set in onCreate.
        etShippingCountry.setText(order.OrderLocation.getBuyerCountry());

    }


    public void onOrderViewClick(View v)
    {

        ArrayList<View> requiredFields=new ArrayList<>();
        requiredFields.add(etShippingContactName);
        requiredFields.add(etShippingAddress1);
        requiredFields.add(etShippingCity);
        requiredFields.add(etShippingZip);
        requiredFields.add(etShippingState);
        requiredFields.add(etShippingCountry);
        if (ControlHelper.checkRequiredFields(requiredFields,getApplicationContext()))
        {

            // A new OrderLocation is built each time, so earlier buyer values carry over only
            // through what is still in the form fields.
            OrderLocation l=new OrderLocation();
            l.setBuyerNames(etShippingContactName.getText().toString());
            l.setBuyerAddress1(etShippingAddress1.getText().toString());
            l.setBuyerAddress2(etShippingAddress2.getText().toString());
            l.setBuyerState(etShippingState.getText().toString());
            l.setBuyerCity(etShippingCity.getText().toString());
            l.setBuyerCountry(etShippingCountry.getText().toString());
            l.setBuyerZip(etShippingZip.getText().toString());
            l.setBuyerTel(etShippingTel.getText().toString());
            l.setBuyerEmail(etShippingEmail.getText().toString());
            l.setBuyerOtherInfo(etShippingOther.getText().toString());
            // The order is updated before it is passed on, so the confirmation screen sees the new
            // address; this screen is not finished, so Back returns to the form.
            order.setOrderShippingLocation(l);
            Intent i=new Intent(getApplicationContext(),BuyerOrderConfirmationStepActivity.class);
            i.putExtra("order_obj", order);
            startActivity(i);
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result without a data Intent, as a cancelled pick usually returns, leaves the field
        // unchanged; resultCode is not checked.
        if (intent != null) {
            switch (requestCode) {

                case RESULT_COUNTRY:
                    if(requestCode == RESULT_COUNTRY){
                        // Sets the string the picker returned under country; a missing extra gives
                        // null, which leaves the field empty.
                        etShippingCountry.setText(intent.getStringExtra("country"));
                    }

                    break;

            }
        }
    }
}
