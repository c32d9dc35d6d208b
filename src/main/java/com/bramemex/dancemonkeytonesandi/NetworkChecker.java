/*
 * Reports a network as up when an interface is up and not loopback. It does not test whether any
 * host can be reached.
 */
package com.bramemex.dancemonkeytonesandi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is up
 */

public class NetworkChecker
{
	public static boolean isAvailable()
	{
		Enumeration<NetworkInterface> interfaces;
		NetworkInterface networkInterface;
		try
		{
			interfaces=NetworkInterface.getNetworkInterfaces();
			while ((interfaces!=null)&&(interfaces.hasMoreElements()))
			{
				networkInterface=interfaces.nextElement();
				if ((networkInterface.isUp())&&(!networkInterface.isLoopback()))
					{ return true; }
			} // each interface
		}
		catch (SocketException e)
			{ }
		// Also the answer when listing interfaces throws a SocketException or when none qualify.
		return false;
	} // isAvailable
} // NetworkChecker
