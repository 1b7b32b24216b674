/*
 * Walks NetworkInterface.getNetworkInterfaces and stops at the first interface that is up and not
 * loopback.
 */
package com.pridaRa;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, from its own network interfaces.
 */
public class NetworkChecker
{
	/**
	 * True when an interface other than loopback is up.
	 */
	public static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The enumeration can be null when there are no interfaces, which the loop treats as
			// none.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interfaces can be read
		}
		return false;
	}
}
