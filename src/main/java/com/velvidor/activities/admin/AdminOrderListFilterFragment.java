/*
 * Builds a filter panel for the admin order list, presetting its status, time and seller spinners
 * and escrow checkbox from static indices and the filter map on AdminOrderListActivity. On Save it
 * writes the chosen positions back and adds or removes each filter. The seller names are requested
 * from the server only while the static sellerNames cache is null, and "ALL" is put first so that
 * position 0 means no seller filter. Both buttons clear isFilterFragment and notify the host
 * through FragmentCallBack.onProgress, so the host activity must implement that interface or the
 * cast throws.
 */
package com.velvidor.activities.admin;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.velvidor.browser.v1.R;
import com.velvidor.callback.FragmentCallBack;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.utils.DateTimeUtils;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdminOrderListFilterFragment extends android.app.Fragment {

    private Spinner spinnerStatus, spinnerTime, spinnerSeller;
    private CheckBox chIsEscrow;
    private Button btnSave, btnCancel;
    private DateTimeUtils dt;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dt = new DateTimeUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.admin_fragment_filter, container, false);

        spinnerStatus = (Spinner) rootView.findViewById(R.id.spinner_status);
        spinnerTime = (Spinner) rootView.findViewById(R.id.spinner_time);
        spinnerSeller = (Spinner) rootView.findViewById(R.id.spinner_seller);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        chIsEscrow = (CheckBox) rootView.findViewById(R.id.chIsEscrowOrders);

        // Restores the earlier choices for status and time; the seller index is applied later in
        // loadSellerSpinner, because that spinner has no adapter until the names are available.
        spinnerStatus.setSelection(AdminOrderListActivity.StatusSelectedIndex);
        spinnerTime.setSelection(AdminOrderListActivity.TimeSelectedIndex);

        // The stored value is compared as text, so a Boolean true or the string "true" both tick
        // the box, while null or any other value leaves it unchecked.
        Object isEscrowSelected = AdminOrderListActivity.getValue(AdminOrderListActivity.FILTER_ESCROW);
        chIsEscrow.setChecked(isEscrowSelected != null && "true".equals(String.valueOf(isEscrowSelected)));

        // May finish asynchronously, so the seller spinner can stay empty for a while after the
        // view is returned.
        loadSellerList();

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The positions are saved before the filters are rebuilt, so reopening the panel
                // shows the same selections.
                AdminOrderListActivity.StatusSelectedIndex = spinnerStatus.getSelectedItemPosition();
                AdminOrderListActivity.TimeSelectedIndex = spinnerTime.getSelectedItemPosition();
                AdminOrderListActivity.SellerSelectedIndex = spinnerSeller.getSelectedItemPosition();

                // Position 0 of each spinner means no filter: status position 0 removes
                // FILTER_STATUS, while position 2 stores that item's text as the filter value.
                if(AdminOrderListActivity.StatusSelectedIndex > 0)
                    AdminOrderListActivity.addFilter(AdminOrderListActivity.FILTER_STATUS, spinnerStatus.getSelectedItem().toString());
                else
                    AdminOrderListActivity.removeFilter(AdminOrderListActivity.FILTER_STATUS);

                if(AdminOrderListActivity.TimeSelectedIndex > 0)
                    AdminOrderListActivity.addFilter(AdminOrderListActivity.FILTER_DATES, spinnerTime.getSelectedItem().toString());
                else
                    AdminOrderListActivity.removeFilter(AdminOrderListActivity.FILTER_DATES);

                // For sellers, position 0 is the "ALL" entry added in loadSellerList; if the names
                // have not loaded, the spinner has no selection, its position is
                // AdapterView.INVALID_POSITION and the seller filter is removed.
                if(AdminOrderListActivity.SellerSelectedIndex > 0)
                    AdminOrderListActivity.addFilter(AdminOrderListActivity.FILTER_SELLER, spinnerSeller.getSelectedItem().toString());
                else
                    AdminOrderListActivity.removeFilter(AdminOrderListActivity.FILTER_SELLER);

                if(chIsEscrow.isChecked())
                    AdminOrderListActivity.addFilter(AdminOrderListActivity.FILTER_ESCROW, "true");
                else
                    AdminOrderListActivity.removeFilter(AdminOrderListActivity.FILTER_ESCROW);

                // Save passes true to onProgress and Cancel passes false, which is how the host
                // tells the two buttons apart.
                AdminOrderListActivity.isFilterFragment = false;
                ((FragmentCallBack) getActivity()).onProgress(true);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves every stored index and filter as it was.
                AdminOrderListActivity.isFilterFragment = false;
                ((FragmentCallBack) getActivity()).onProgress(false);
            }
        });

        return rootView;
    }

    /**
     * Uses the cached sellerNames when present; otherwise it requests AdminSeller/?field=name with
     * an Authorization header built from the stored login and password. The spinner is filled only
     * on success, so after a failed request the cache stays null and the next opening tries again.
     */
    private void loadSellerList() {
        if (AdminOrderListActivity.sellerNames == null) {
            final LocalUser localUser = new LocalUser(getActivity().getApplicationContext());
            Ion.with(getActivity())
                    .load("GET", ServiceURL.serverURL.concat("AdminSeller/?field=name"))
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            if (e == null && HttpResponseHelper.isResponseJsonArrayOk(result)) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<String>>() {
                                }.getType();
                                // The JSON array is read as a list of strings, and "ALL" is
                                // inserted at index 0 so positions line up with the Save checks: a
                                // reply of ["A","B"] becomes ["ALL","A","B"], and picking "B"
                                // gives position 2 and filter value "B".
                                AdminOrderListActivity.sellerNames = gson.fromJson(result.getResult(), type);
                                AdminOrderListActivity.sellerNames.add(0, "ALL");
                                loadSellerSpinner();
                            }
                        }
                    });
        } else {
            loadSellerSpinner();
        }
    }

    /**
     * Binds the cached names to the seller spinner; sellerNames must be non-null when this runs.
     */
    private void loadSellerSpinner() {
        ArrayAdapter<String> sellerAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.spinner_simple_item, AdminOrderListActivity.sellerNames);
        sellerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_simple_item);
        spinnerSeller.setAdapter(sellerAdapter);
        // Selection is set after the adapter, so the saved position refers to the new list.
        spinnerSeller.setSelection(AdminOrderListActivity.SellerSelectedIndex);
    }
}
