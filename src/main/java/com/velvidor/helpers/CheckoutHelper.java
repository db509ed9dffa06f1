package com.velvidor.helpers;

import com.service.ServiceURL;

public class CheckoutHelper {

    /**
     * Answers 200 while checkout is open.
     */
    public static String getCheckoutAvailableUrl() {
        return ServiceURL.serverURL.concat("Checkout/Available/");
    }

    /**
     * Answers the coin nodes as [{CoinName, IsAvailable}].
     */
    public static String getNodeAvailableUrl() {
        return ServiceURL.serverURL.concat("Checkout/Nodes/");
    }
}
