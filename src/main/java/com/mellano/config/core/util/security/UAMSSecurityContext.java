package com.mellano.config.core.util.security;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Extends the AbstractAPISecurityContext and provides the specific Login mechanism
 *
 */


public class UAMSSecurityContext extends AbstractAPISecurityContext implements SecurityContext {
	private File mCtcFile = null;
	private static final String CREDENTIALS_FILE = "uams_ctc.xml";
	protected static final String UAMS_LOGIN_TYPE = "LN_UAMS_CRED_LOGIN";

	public UAMSSecurityContext(String userName, String applicationID) {
		super(userName, applicationID);
	}

	/**
	 * Login using the ctc file
	 */	
	protected void login() throws	
									ClassNotFoundException, 
									SecurityException, 
									NoSuchMethodException, 
									IllegalArgumentException,
									IllegalAccessException, 
									InvocationTargetException, 
									InstantiationException {
		String fileSeparator = File.separator;
		mCtcFile = new File(System.getProperty("mellano.system.home") + fileSeparator + CREDENTIALS_FILE);

		// Falls back to mellano.security.root only when the file is missing under the home
		// directory and that property is set. Otherwise the home path is used even if the file is
		// absent.
		if (!mCtcFile.exists() && System.getProperty("mellano.security.root") != null) {
			mCtcFile = new File(System.getProperty("mellano.security.root") + fileSeparator + CREDENTIALS_FILE);
		}

		// The one-argument Class.forName initializes the class and uses the caller's loader.
		mUamsCredDirectLoginServiceClass = Class.forName("mellano.uamsimpl.client.login.direct.CredDirectLoginService");
		mUamsLoginMethod = mUamsCredDirectLoginServiceClass.getMethod("login", String.class, File.class, String.class, String.class);
		// mUamsLoginService is set in prepareLogin, so prepareLogin must run before this.
		mUamsContext = mUamsLoginMethod.invoke(mUamsLoginService, mUserName, mCtcFile, mApplicationID, "LE_Env_system");		
	}
	
	/**
	 * Prepare for UAMS login
	 * Used by the super class - AbstractAPISecurityContext
	 */
	protected void prepareLogin() throws ClassNotFoundException,
			SecurityException, NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, InstantiationException {	
		mUamsSystemClass = Class.forName("mellano.uams.UamsSystem");
		// Subclasses choose the login service by overriding getUAMSLoginType.
		uamsCredLoginFlagField = mUamsSystemClass.getField(getUAMSLoginType());
		mUamsCredLoginFlag = (String) uamsCredLoginFlagField.get(new String());
		uamsEncryptionFlagField = mUamsSystemClass.getField("LN_UAMS_ENCRYPTION");
		mUamsEncryptionFlag = (String) uamsEncryptionFlagField.get(new String());
		mUamsGetServiceMethod = mUamsSystemClass.getMethod("getService", Object.class, String.class);
		mUamsLoginService = mUamsGetServiceMethod.invoke(null, null, mUamsCredLoginFlag);
	}

	/**
	 * return the String which identifies the login type we use
	 */
	protected String getUAMSLoginType(){
		// Must name a public static String field of UamsSystem, or getField throws.
		return UAMS_LOGIN_TYPE;
	}
}
