package com.mellano.config.core.model.protocols.ejb;

import com.mellano.config.core.util.ConfigConstants;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for ejb: configuration URLs. The connection class, a ConfigURLConnection, ships
 * outside this library, so it is loaded by the name in ConfigConstants.EJB_CONNECTION_CLASS and
 * created through its public (URL) constructor.
 */
public class Handler extends URLStreamHandler {

	public Handler() {
	}

	/**
	 * @throws IOException if the connection class cannot be loaded or created
	 */
	protected URLConnection openConnection(URL u) throws IOException {
		try {
			return (URLConnection) Class.forName(ConfigConstants.EJB_CONNECTION_CLASS)
					.getConstructor(URL.class).newInstance(u);
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot create " + ConfigConstants.EJB_CONNECTION_CLASS + " for " + u, e);
		}
	}
}
