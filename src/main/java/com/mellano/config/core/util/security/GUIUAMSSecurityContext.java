/*
 * Logs in to the UAMS service through reflection when the object is built, then uses the resulting
 * ticket to encrypt values, decrypt them and test whether they are encrypted. The constructor sets
 * system properties, loads the UAMS classes through ConfigClassLoader and calls the credential
 * login service with the credentials file under the given home. It then checks the login status
 * and fetches the encryption service. The encrypt, decrypt, isEncrypted and logout methods reuse
 * the stored service objects and ticket. Each reflective failure is logged and rethrown as
 * ConfigException.
 */
package com.mellano.config.core.util.security;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigClassLoader;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GUIUAMSSecurityContext implements SecurityContext {
	
	
	/**
	 * Most of these fields are used only during construction; after it, only uamsLoginService,
	 * uamsEncryptService, uamsCredDirectLoginServiceClass, uamsContext, uamsTicket and the logger
	 * are read again.
	 */
	private Class uamsSystemClass = null;
	private Method uamsGetServiceMethod = null;
	private Object uamsLoginService = null;
	private Object uamsEncryptService = null;
	
	private Class uamsCredDirectLoginServiceClass = null;
	private Method uamsLoginMethod = null;
	
	private Object uamsContext = null;
	private String uamsTicket = null;
	
	private Class uamsDirectLoginContextClass = null;
	private Method uamsGetStatusMethod = null;
	private Object uamsStatus = null;
	
	private String uamsCredLoginFlag = null;
	
	/**
	 * Holds -1 until the constructor reads COMPLETE; the login status is compared against it.
	 */
	private int uamsCompleteStatusFlag = -1;
	
	private String uamsEncryptionFlag = null;
	
	private Method UamsGetErrorMethod = null;
	private Object UamsErrorDescription = null;
	
	private IConfigLogger m_securityLogger = null;
	
	private static final String CREDENTIALS_FILE = "uams_ctc.xml";
	
	
	
	/**
	 * ENVIRONMENT is the last login argument, and RESOURCE_NAME is passed to every encryptMsg,
	 * decryptMsg and isEncrypted call.
	 */
	private static final String ENVIRONMENT = "LE_Env_system";
	private static final String RESOURCE_NAME = "asc.sys.encryption";
	private static final String NO_PASSWORD = "none";
	
	
	
	
	
	
	
	
	
	/**
	 * UAMSHome becomes the home property and the directory of uams_ctc.xml, and UAMSTemplate
	 * becomes the config resource property. A login whose status is not COMPLETE, or any
	 * reflective failure, ends in ConfigException, so no object is returned.
	 */
	public GUIUAMSSecurityContext(String UAMSHome, String UAMSTemplate, String userName, String applicationID) throws ConfigException {
		
		String fileSeparator = System.getProperty("file.separator");
		// These are set before any UAMS class is initialised: the classes below are loaded with
		// initialize false, so initialisation first happens at the static field read.
		System.setProperty("mellano.system.home", UAMSHome);
		System.setProperty("mellano.uams.config.resource", UAMSTemplate);
		System.setProperty("mellano.uams.startup.password", NO_PASSWORD);
		System.setProperty("SESS_FACT_IDL_TIMOUT", "604800");
		System.setProperty("WL9_DISABLED", "1");
		System.setProperty("SESS_FACT_EXP_TIMOUT", "604800");
				
		
		// The path is read back from the property just set, so home /opt/app gives /opt/app plus
		// the separator plus uams_ctc.xml.
		File ctcFile = new File(System.getProperty("mellano.system.home") + fileSeparator + CREDENTIALS_FILE);
		
		// The logger is obtained before the try block because every catch handler below logs
		// through it.
		m_securityLogger = ConfigLogManager.getInstance().getLogger(getClass().getName());
		
		try {
			uamsSystemClass = Class.forName("mellano.uams.UamsSystem", false, ConfigClassLoader.getInstance());
			
			// Get the credential login service flag
			Field uamsCredLoginFlagField = uamsSystemClass.getField("LN_UAMS_CRED_LOGIN");
			// For a static field, Field.get ignores its argument, so the new String only fills the
			// parameter.
			uamsCredLoginFlag = (String) uamsCredLoginFlagField.get(new String());
			
			// Get Encryption Service Flag
			Field uamsEncryptionFlagField = uamsSystemClass.getField("LN_UAMS_ENCRYPTION");
			uamsEncryptionFlag = (String) uamsEncryptionFlagField.get(new String());
			
			
			uamsGetServiceMethod = uamsSystemClass.getMethod("getService", Object.class, String.class);
			// getService is static, so invoke gets a null receiver; its first argument is also
			// null and the flag selects the service.
			uamsLoginService = uamsGetServiceMethod.invoke(null, null, uamsCredLoginFlag); 
			
			
			
			uamsCredDirectLoginServiceClass = Class.forName("mellano.uamsimpl.client.login.direct.CredDirectLoginService", false, ConfigClassLoader.getInstance());
			
			uamsLoginMethod = uamsCredDirectLoginServiceClass.getMethod("login", String.class, File.class, String.class, String.class);
			// invoke throws IllegalArgumentException, caught below, if the returned service is not
			// a CredDirectLoginService; otherwise it returns the context whose status and ticket
			// are read next.
			uamsContext = uamsLoginMethod.invoke(uamsLoginService, userName, ctcFile, applicationID, ENVIRONMENT);
			
			
			uamsDirectLoginContextClass = Class.forName("mellano.uams.login.direct.UamsDirectLoginContext", false, ConfigClassLoader.getInstance());
			
			Field uamsCompleteStatusFlagField = uamsDirectLoginContextClass.getField("COMPLETE");
			uamsCompleteStatusFlag = uamsCompleteStatusFlagField.getInt(new Object());
			
			uamsGetStatusMethod = uamsDirectLoginContextClass.getMethod("getStatus");
			uamsStatus = uamsGetStatusMethod.invoke(uamsContext);
			
			Method uamsGetTicketMethod = uamsDirectLoginContextClass.getMethod("getTicket");
			// The ticket is read before the status check, so it is stored even for a failed login;
			// every later encryption call and logout pass it.
			uamsTicket = (String)uamsGetTicketMethod.invoke(uamsContext);
			
			int loginStatus = ((Integer)uamsStatus).intValue();
			// The ConfigException thrown here is caught by the Throwable handler below and
			// rethrown with config_SecurityInternalError, carrying this message as its text.
			if ( loginStatus != uamsCompleteStatusFlag){
				UamsGetErrorMethod = uamsDirectLoginContextClass.getMethod("getErrorMessage");
				UamsErrorDescription = UamsGetErrorMethod.invoke(uamsContext);
				String message = m_securityLogger.format ("config_SecurityInternalLoginFailed", String.valueOf(loginStatus), String.valueOf(UamsErrorDescription));
				throw new ConfigException(message);
			}
			
			// The encryption service is fetched only after a complete login, through the same
			// static getService method.
			uamsEncryptService = uamsGetServiceMethod.invoke(null, null, uamsEncryptionFlag);
			
		} catch (ClassNotFoundException e) {
			// A missing class is reported as a config_FailToFindClass message nested inside
			// config_SecurityInternalError.
			m_securityLogger.error("config_FailToFindClass", e.getMessage());
			String msg = m_securityLogger.format ("config_FailToFindClass", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", msg);
			throw new ConfigException(message, e);
		} catch (Throwable e) {
			m_securityLogger.error("config_SecurityInternalError", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", e.getMessage());
			throw new ConfigException(message, e);	
		} finally {
			// Only the home, config resource and startup password properties are removed, on
			// success and failure alike; the two timeout properties and WL9_DISABLED stay set.
			System.getProperties().remove("mellano.system.home");
			System.getProperties().remove("mellano.uams.config.resource");
			System.getProperties().remove("mellano.uams.startup.password");
		}
		
	}
	
	/**
	 * @see com.mellano.config.core.util.security.SecurityContext#encrypt(java.lang.String)
	 */
	public String encrypt(String value) throws ConfigException {
		if (uamsContext == null) {
			m_securityLogger.error("config_AsmNotInitialized");
			String message = m_securityLogger.format ("config_AsmNotInitialized");
			throw new ConfigException(message);
		}
		
		// Null and empty input both encrypt to the empty string without calling the service, and
		// decrypt maps them back to empty.
		if (value == null || value.equals("")){
			return "";
		}
		
		try {
			// The service class and its method are looked up again on every call.
			Class uamsEncryptionServiceClass = Class.forName("mellano.uams.crypto.UamsEncryptionService", false, ConfigClassLoader.getInstance());
			Method encryptMsgMethod = uamsEncryptionServiceClass.getMethod("encryptMsg", Object.class, String.class, byte[].class);
			// getBytes uses the platform default charset, and decrypt rebuilds the string with the
			// default charset, so a round trip returns the same text only under the same default.
			return (String)encryptMsgMethod.invoke(uamsEncryptService, uamsTicket, RESOURCE_NAME, value.getBytes());
		} catch (ClassNotFoundException e) {
			m_securityLogger.error("config_FailToFindClass", e.getMessage());
			String msg = m_securityLogger.format ("config_FailToFindClass", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", msg);
			throw new ConfigException(message);

		} catch (Throwable e) {
			m_securityLogger.error("config_SecurityInternalError", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", e.getMessage());
			throw new ConfigException(message, e);	
		}
	}
	
	
	/**
	 * Mirrors encrypt: the encrypted string is passed with the same ticket and resource name, and
	 * the returned bytes become the plain string.
	 */
	public String decrypt(String value) throws ConfigException {
		if (uamsContext == null) {
			m_securityLogger.error("config_AsmNotInitialized");
			String message = m_securityLogger.format ("config_AsmNotInitialized");
			throw new ConfigException(message);
		}
		
		try {
			if (value == null || value.equals("")){
				return "";
			}
			
			Class uamsEncryptionServiceClass = Class.forName("mellano.uams.crypto.UamsEncryptionService", false, ConfigClassLoader.getInstance());
			Method decryptMsgMethod = uamsEncryptionServiceClass.getMethod("decryptMsg", Object.class, String.class, String.class);
			
			byte []retVal = (byte[]) decryptMsgMethod.invoke(uamsEncryptService, uamsTicket, RESOURCE_NAME, value);
			return new String(retVal);
		} catch (ClassNotFoundException e) {
			m_securityLogger.error("config_FailToFindClass", e.getMessage());
			String msg = m_securityLogger.format ("config_FailToFindClass", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", msg);
			throw new ConfigException(message);
		} catch (Throwable e) {
			m_securityLogger.error("config_SecurityInternalError", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", e.getMessage());
			throw new ConfigException(message, e);	
		}
	}
	
	public void logout() throws ConfigException {
		// Both the login service and the context from construction are required before the ticket
		// can be logged out.
		if (uamsLoginService == null || uamsContext == null) {
			m_securityLogger.error("config_AsmNotInitialized");
			String message = m_securityLogger.format ("config_AsmNotInitialized");
			throw new ConfigException(message);

		}
		try {
			// logout is looked up on CredDirectLoginService and takes the stored ticket as its
			// only argument.
			Method uamsLogoutMethod = uamsCredDirectLoginServiceClass.getMethod("logout", String.class);
			Boolean resultOK = (Boolean)uamsLogoutMethod.invoke(uamsLoginService, uamsTicket);
			// A false result throws ConfigException, which the Throwable handler just below
			// catches and rethrows as config_SecurityInternalError with this message as its text.
			if ( ! resultOK.booleanValue()){
				m_securityLogger.error("config_SecurityLogoutNotSucceed");
				String message = m_securityLogger.format ("config_SecurityLogoutNotSucceed");
				throw new ConfigException(message);
			}
		} catch (Throwable e) {
			m_securityLogger.error("config_SecurityInternalError", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", e.getMessage());
			throw new ConfigException(message, e);	
		}
	}

	/**
	 * Unlike encrypt and decrypt, this method has no login-state check; null or empty input counts
	 * as not encrypted without calling the service.
	 */
	public boolean isEncrypted(String value) throws ConfigException{
		if (value == null || value.equals("")) 
			return false;
		
		try {
			Class uamsEncryptionServiceClass = Class.forName("mellano.uams.crypto.UamsEncryptionService", false, ConfigClassLoader.getInstance());
			Method isEncryptedMethod = uamsEncryptionServiceClass.getMethod("isEncrypted", Object.class,  String.class, String.class);
			Boolean ret = (Boolean) isEncryptedMethod.invoke(uamsEncryptService, uamsTicket, RESOURCE_NAME, value);
			
			return ret.booleanValue();
		} catch (ClassNotFoundException e) {
			m_securityLogger.error("config_FailToFindClass", e.getMessage());
			String msg = m_securityLogger.format ("config_FailToFindClass", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", msg);
			throw new ConfigException(message);
		} catch (Throwable e) {
			m_securityLogger.error("config_SecurityInternalError", e.getMessage());
			String message = m_securityLogger.format ("config_SecurityInternalError", e.getMessage());
			throw new ConfigException(message, e);	
		}
		
		
	}

}
