/*
 * Holds shared string keys for success, error and error-message response fields.
 */
package com.service;

public class ServiceResponse
{
	public static String KEY_SUCCESS = "Success";
	public static String KEY_ERROR = "Error";
	public static String KEY_ERROR_MSG = "ErrorMsg";
}
