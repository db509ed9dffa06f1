/*
 * Activity kinds, each tied to a fixed integer code from getValue.
 */
package com.velvidor.enums;

public enum ActivityTypes
{
	Login(1),
	Message(2);

	private final int value;

	private ActivityTypes(int newValue)
	{
		value = newValue;
	}


	public int getValue()
	{
		return value;
	}
}
