package com.service;

/**
 * Location holder referenced by velvidorService; it carries no state.
 */
public class LocationUtil {
}
