/*
 * Abstract URLConnection that adds checks for whether the target exists and can be saved, plus a
 * raw byte read.
 */
package com.mellano.config.core.connection;

import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;

public abstract class ConfigURLConnection extends URLConnection
{
	protected ConfigURLConnection(URL url) {
		super(url);
	}

	public abstract boolean exists();

	public abstract boolean canSaveURL();
	public abstract byte[] getBytes() throws RemoteException; 
}
