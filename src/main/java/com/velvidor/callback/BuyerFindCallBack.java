package com.velvidor.callback;

/**
 * Bookmark button clicks from the buyer's seller lists.
 */
public interface BuyerFindCallBack {

    void onItemBookMarksClick(int bookmarkId);

    void onItemSellerClick(int sellerOrBookmarkId, boolean addBookmark);
}
