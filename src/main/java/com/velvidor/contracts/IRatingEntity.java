package com.velvidor.contracts;

/**
 * Read-only access to a rating value, its vote count and a feedbacks URL.
 */
public interface IRatingEntity {

    String getFeedbacksURL();

    double getRating();

    int getRatingVotes();
}
