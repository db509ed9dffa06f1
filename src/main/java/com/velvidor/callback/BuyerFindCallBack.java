package com.velvidor.callback;

/**
 * Click events from a buyer search list, given by item position.
 */
public interface BuyerFindCallBack {

    void onItemBookMarksClick(int position);

    void onItemSellerClick(int position, boolean startSendMessage);
}
