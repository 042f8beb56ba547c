/*
 * A stand-in for the client of the configuration server behind ejb: URLs, which can't be had here.
 * It keeps each document as a file in the folder named by the system property
 * mellano.config.ejb.dir (the working directory when unset): ejb:root.conf and
 * ejb://host:port/root.conf are both <folder>/root.conf; the host and port are ignored.
 */
package com.mellano.config.ejb.client;

import com.mellano.config.core.connection.ConfigURLConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;

public class EjbURLConnection extends ConfigURLConnection {

	/** The system property that names the folder holding the documents. */
	public static final String DIR_PROPERTY = "mellano.config.ejb.dir";

	private final File file;

	public EjbURLConnection(URL url) {
		super(url);
		String path = url.getPath();
		while (path.startsWith("/"))
			path = path.substring(1);
		file = new File(System.getProperty(DIR_PROPERTY, System.getProperty("user.dir")), path);
	}

	public void connect() {
		connected = true;
	}

	public boolean exists() {
		return file.isFile();
	}

	/** A document can be saved when its file, or the folder for a new one, is writable. */
	public boolean canSaveURL() {
		return file.exists() ? file.canWrite() : file.getAbsoluteFile().getParentFile().canWrite();
	}

	public byte[] getBytes() throws RemoteException {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new RemoteException("Cannot read " + file, e);
		}
	}

	/** Replaces the document; a FileNotFoundException when it can't be written. */
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file);
	}
}
