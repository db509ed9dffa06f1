/*
 * Single callback taking a flag that tells whether something is in progress.
 */
package com.velvidor.callback;

public interface FragmentCallBack {

    void onProgress(boolean inProgress);

}
