package com.velvidor.contracts;

/**
 * Contract for entities that report an error state and its message, and accept an error code.
 */
public interface IEntity {

    Boolean HasError();

    String getErrorMessage();

    void setErrorCode(int errorCode);

}
