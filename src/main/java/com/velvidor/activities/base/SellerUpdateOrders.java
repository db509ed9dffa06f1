package com.velvidor.activities.base;

/**
 * Request body listing the seller's loaded orders with their last update times; index i of both
 * arrays is the same order.
 */
public class SellerUpdateOrders {
    public int[] orderIds;
    public long[] updateTimes;

    /**
     * The arrays are stored as given, not copied, and must have the same length.
     */
    public SellerUpdateOrders(int[] orderIds, long[] updateTimes) {
        this.orderIds = orderIds;
        this.updateTimes = updateTimes;
    }
}
