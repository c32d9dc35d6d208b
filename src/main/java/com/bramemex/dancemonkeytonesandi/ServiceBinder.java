package com.bramemex.dancemonkeytonesandi;

import android.os.Binder;

/**
 * Hands a service to the client that binds to it
 */

public class ServiceBinder<T> extends Binder
{
	/**
	 * Every client that binds gets this same instance from getService.
	 */
	private final T service;

	public ServiceBinder(T service)
	{
		this.service=service;
	} // ServiceBinder

	public T getService()
	{
		return service;
	} // getService
} // ServiceBinder
