/*
 * Shows the sellers of a scanned product in a list and returns the tapped one to the buyer screen.
 * The entities come from the "scan_entities" extra and are shown through EntityAdapter with the
 * stored this-seller-only setting. The choice is handed over through the static Share.entity
 * rather than an intent extra.
 */
package com.velvidor.activities.buyer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.adapters.EntityAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IEntity;
import com.velvidor.utils.AppPreferences;

import java.util.ArrayList;

/**
 * Lets the buyer pick which seller's offer of a scanned product to open ("scan_entities", the
 * products of several sellers). The chosen product goes back to BuyerActivity through
 * Share.entity.
 */
public class ScanSellerActivity extends BaseActionBarActivity {

    ListView lvScanEntities;
    EntityAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void init() {
        ArrayList<IEntity> entities = (ArrayList<IEntity>) getIntent().getSerializableExtra("scan_entities");

        adapter = new EntityAdapter(this, entities, AppPreferences.getInstance(this).isThisSellerOnly());
        lvScanEntities = (ListView) findViewById(R.id.lvScanEntities);
        lvScanEntities.setAdapter(adapter);

        lvScanEntities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must be set before BuyerActivity starts, because the ACTION_SCAN_SELLER_FOUND
                // intent carries no extra.
                Share.entity = adapter.getItem(position);
                Intent i = new Intent(ScanSellerActivity.this, BuyerActivity.class);
                i.setAction(BuyerActivity.ACTION_SCAN_SELLER_FOUND);
                // CLEAR_TOP removes the activities above an existing BuyerActivity in the task,
                // and finish also closes this list.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_scan_seller;
    }
}
