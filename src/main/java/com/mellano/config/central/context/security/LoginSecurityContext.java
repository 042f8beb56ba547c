/*
 * Logs in to UAMS with a user name and password. It reaches every UAMS class and member by
 * reflection from class-name strings. The constructor stores the password and sets system
 * properties. startASM builds a password credential and passes it to the static UamsSystem.start.
 * prepareLogin loads UamsSystem, reads the login-type and encryption flags, and obtains the login
 * service. login invokes that service with user, password and application ID, and keeps the result
 * in mUamsContext. login depends on mUamsLoginService, so prepareLogin must run first.
 */
package com.mellano.config.central.context.security;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.security.AbstractAPISecurityContext;
import com.mellano.config.core.util.security.SecurityContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * LoginSecurityContext handles login with user and password credentials during runtime.
 */

public class LoginSecurityContext extends AbstractAPISecurityContext implements SecurityContext {

    protected static final String APPLICATION_ID = "ASC";

    /**
     * login password.
     */
    private String mLoginPassword = null;

    /**
     * Name of the UamsSystem field holding the direct login type.
     */
    protected static final String UAMS_LOGIN_TYPE = "LN_UAMS_DIRECT_LOGIN";

    /**
     * These two fields are static, so all instances share them. Each call to startASM replaces
     * them with that instance's start method and credential.
     */
    private static Method mStartMethod;
    private static Object mCred;

    private Class mUamsCredentialClass;

    protected static final String ENCRYPTION_FIELD = "LN_UAMS_ENCRYPTION";

    public LoginSecurityContext(String userName, String password) {
        super(userName, APPLICATION_ID);
        // The checks only run when assertions are enabled. Otherwise a null or empty user name or
        // password gets through.
        assert (userName != null && !userName.equals(""));
        assert (password != null && !password.equals(""));
        // Stored per instance, so login uses this instance's password.
        mLoginPassword = password;
        mSecurityLogger = ConfigLogManager.getInstance().getLogger(getClass().getName());
        // The same properties are set again in prepareLogin, so they are in place before login
        // even if another call has changed them in between.
        setASMSystemPoperties();
    }

    /**
     * Starts the UAMS system with a password credential.
     */
    protected void startASM() throws ConfigException {
        try {

            mUamsCredentialClass = loadClass("mellano.uams.UamsCredential");
            Class<?> uamsPasswordCredentialClass = loadClass("mellano.uams.UamsPasswordCredential");
            // Builds UamsPasswordCredential(password) through its single-String constructor. The
            // object is later passed where a UamsCredential parameter is expected.
            mCred = uamsPasswordCredentialClass.getConstructor(String.class).newInstance(mLoginPassword);

            mStartMethod = mUamsSystemClass.getMethod("start", mUamsCredentialClass);
            // The null receiver makes this a static call. Any failure, including an exception
            // thrown inside start, becomes a ConfigException that carries only the message text.
            mStartMethod.invoke(null, mCred);
        } catch (Exception e) {
            throw new ConfigException(e.getMessage());
        }
    }

    protected void prepareLogin() throws ClassNotFoundException, SecurityException, NoSuchMethodException,
        IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException,
        NoSuchFieldException, ConfigException {

        setASMSystemPoperties();
        // init method values for initializing logins...
        mUamsSystemClass = loadClass("mellano.uams.UamsSystem");
        // Reads a static String constant from UamsSystem whose name comes from getUAMSLoginType. A
        // subclass that overrides that method selects a different login type.
        mUamsCredLoginFlag = (String) mUamsSystemClass.getField(getUAMSLoginType()).get(null);
        mUamsEncryptionFlag = (String) mUamsSystemClass.getField(ENCRYPTION_FIELD).get(null);
        // Looks up the static getService(Object, String). The next statement calls it with a null
        // first argument and the login flag.
        mUamsGetServiceMethod = mUamsSystemClass.getMethod("getService", Object.class, String.class);
        // obtain the login service for the configured login type
        mUamsLoginService = mUamsGetServiceMethod.invoke(null, null, mUamsCredLoginFlag);
    }

    /**
     * Sets the ASM session factory idle and expiry timeouts to one week and disables WL9.
     */
    private void setASMSystemPoperties() {
        System.setProperty("SESS_FACT_IDL_TIMOUT", "604800");
        System.setProperty("WL9_DISABLED", "1");
        System.setProperty("SESS_FACT_EXP_TIMOUT", "604800");
    }

    protected void login() throws ClassNotFoundException, SecurityException, NoSuchMethodException,
        IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        mUamsCredDirectLoginServiceClass = loadClass("mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper");
        mUamsLoginMethod = mUamsCredDirectLoginServiceClass.getMethod("login", String.class, String.class, String.class);
        // The login is called on the service instance from prepareLogin, with the user name, the
        // stored password and the application ID.
        mUamsContext = mUamsLoginMethod.invoke(mUamsLoginService, mUserName, mLoginPassword, mApplicationID);
    }

    /**
     * An overridable hook that names the UamsSystem field read in prepareLogin.
     */
    protected String getUAMSLoginType() {
        return UAMS_LOGIN_TYPE;
    }

}
