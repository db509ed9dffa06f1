package com.velvidor.contracts;

import com.velvidor.model.Order;

/**
 * Single callback delivering one order.
 */
public interface IOrderCallback {

    void callBackWithNewOrder(Order order);

}
