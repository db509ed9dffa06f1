/*
 * Holds the data for one printable ticket: the QR code content, title, subtitle, price and footer
 * strings, a width and a file path, each read and written through plain getters and setters.
 */
package com.velvidor.bt_print.model;

public class Ticket {
    private String mTicketPath;
    /**
     * The width is stored as given, with no range check, so zero and negative values are kept.
     */
    private int mTicketWidth;
    private String mQRCodeString;
    private String mTitle;
    private String mSubTitle;
    private String mPrice;
    private String mFooter;

    /**
     * Leaves every field null or zero until the setters fill them.
     */
    public Ticket() {}

    /**
     * Sets every field but the path, which stays null until setTicketPath assigns it.
     */
    public Ticket(String qrString, String title, String subTitle, String price, String footer, int width) {
        this.mQRCodeString = qrString;
        this.mTicketWidth = width;
        this.mTitle = title;
        this.mSubTitle = subTitle;
        this.mPrice = price;
        this.mFooter = footer;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getFooter() {
        return mFooter;
    }

    public String getTicketPath() {
        return mTicketPath;
    }

    public int getTicketWidth() {
        return mTicketWidth;
    }

    public String getQRCodeString() {
        return mQRCodeString;
    }


    public void setTicketPath(String ticketPath) {
        this.mTicketPath = ticketPath;
    }

    public void setTicketWidth(int width) {
        this.mTicketWidth = width;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setSubTitle(String subTitle) {
        this.mSubTitle = subTitle;
    }

    public void setPrice(String price) {
        this.mPrice = price;
    }

    public void setFooter(String footer) {
        this.mFooter = footer;
    }

    public void setQRCodeString(String qrCodeString) {
        this.mQRCodeString = qrCodeString;
    }
}
