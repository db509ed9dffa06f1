/*
 * Sets up the buyer checkout steps in onCreate. After the base setup it reads the serialized order
 * from the launching intent, the device id and the stored bitcoin preference, so subclasses can
 * use these fields once super.onCreate has returned.
 */
package com.velvidor.activities.base;

import android.os.Bundle;

import com.velvidor.helpers.DeviceHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;
import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Base of the buyer checkout steps: holds the order passed as "order_obj".
 */
public abstract class BaseBuyerActivity extends BaseActivity {
    protected Order order;
    protected BitcoinLevel BitcoinLevelSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent has no "order_obj" extra.
        order = (Order) getIntent().getSerializableExtra("order_obj");
        DeviceID = DeviceHelper.id(getApplicationContext());
        BitcoinLevelSetting = UserPreferences.GetBitcoinPreference(getApplicationContext());
    }

    protected void ShowScanner() {
        // IntentIntegrator delivers the scan result back to this activity's onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }//ShowScanner

}//BaseBuyerActivity
