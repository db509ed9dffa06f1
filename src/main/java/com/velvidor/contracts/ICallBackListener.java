package com.velvidor.contracts;

/**
 * Single callback that receives a position and a checked flag.
 */
public interface ICallBackListener {

    void callBack(int position, boolean isChecked);
}
