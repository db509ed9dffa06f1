/*
 * Receives the list position to scroll to when a category is chosen.
 */
package com.velvidor.adapters;

public interface CategorySelectedListener {
    void onScroll(int position);
}
