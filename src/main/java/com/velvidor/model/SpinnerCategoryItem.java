package com.velvidor.model;

/**
 * One entry of the category spinner: its title and the list position to scroll to.
 */
public class SpinnerCategoryItem {
    private int position;
    private String title;

    public SpinnerCategoryItem(int position, String title) {
        this.position = position;
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
