package com.velvidor.contracts;

/**
 * Single callback that hands a string to an activity.
 */
public interface ActivityCommunicator {
    void passDataToActivity(String text);
}
