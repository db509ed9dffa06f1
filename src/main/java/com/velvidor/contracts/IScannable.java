package com.velvidor.contracts;

/**
 * Single method that takes QR content as a string.
 */
public interface IScannable {

    void Scan(String QRcontent);
}
