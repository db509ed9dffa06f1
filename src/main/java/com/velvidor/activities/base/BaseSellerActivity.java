package com.velvidor.activities.base;

import android.app.Activity;
import android.os.Bundle;

import com.velvidor.model.LocalUser;
import com.velvidor.utils.AppSettings;

/**
 * Base of the seller screens that need no login, such as the registration.
 */
public abstract class BaseSellerActivity extends Activity {
    protected LocalUser localUser;

    /**
     * Orientation and the local user are set before the subclass layout is inflated, so subclass
     * code after super.onCreate finds localUser ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setOrientation(this);
        localUser = new LocalUser(getApplicationContext());
        setContentView(getLayoutResourceId());
    }

    /**
     * Provides the resource id for the layout file
     * @return id of the layout file
     */
    protected abstract int getLayoutResourceId();

}//BaseSellerActivity
