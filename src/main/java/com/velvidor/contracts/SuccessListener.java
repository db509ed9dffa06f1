package com.velvidor.contracts;

/**
 * Simple interface when just a success / error situation occurs instead
 * of a returning object.
 */
public interface SuccessListener<T> {

    /**
     * Called with the result when the operation succeeds.
     */
    public void onSuccess(T success);

}
