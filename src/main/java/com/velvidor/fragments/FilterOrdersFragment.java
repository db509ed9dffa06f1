package com.velvidor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.QueryStringFilterHelper;

/**
 * Filter panel for the seller order list. The choices are kept in static fields of
 * SellerOrdersActivity and applied by the list when it is shown again.
 */
public class FilterOrdersFragment extends Fragment {

    /** Positions match SellerOrdersFragment.filterOrders. */
    private static final String[] STATUSES = {"All", "Unpaid", "Paid", "Confirmed", "Completed"};

    private Spinner spinnerStatus, spinnerTime;
    private Button btnSave, btnCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filter_orders, container, false);

        spinnerStatus = (Spinner) rootView.findViewById(R.id.spinner_status);
        spinnerTime = (Spinner) rootView.findViewById(R.id.spinner_time);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);

        spinnerStatus.setAdapter(createAdapter(STATUSES));
        spinnerTime.setAdapter(createAdapter(getResources().getStringArray(R.array.orderTimeFilter)));
        spinnerStatus.setSelection(SellerOrdersActivity.StatusSelectedIndex);
        spinnerTime.setSelection(SellerOrdersActivity.TimeSelectedIndex);

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SellerOrdersActivity.StatusSelectedIndex = spinnerStatus.getSelectedItemPosition();
                SellerOrdersActivity.TimeSelectedIndex = spinnerTime.getSelectedItemPosition();
                String dates = QueryStringFilterHelper.getFilterParamsByDate(SellerOrdersActivity.TimeSelectedIndex);
                SellerOrdersActivity.dateFilterParams = dates.isEmpty() ? "" : "?" + dates;
                SellerOrdersActivity.isFilterChage = true;
                SellerOrdersActivity.isFilterFragment = false;
                getActivity().onBackPressed();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SellerOrdersActivity.isFilterFragment = false;
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    private ArrayAdapter<String> createAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
