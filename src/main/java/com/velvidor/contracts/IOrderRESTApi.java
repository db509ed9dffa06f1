package com.velvidor.contracts;

/**
 * Declares no methods, so implementing it requires no behavior.
 */
public interface IOrderRESTApi {

}
