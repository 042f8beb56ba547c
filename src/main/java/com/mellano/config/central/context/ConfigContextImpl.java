package com.mellano.config.central.context;

import com.mellano.config.central.context.security.ISecurityContext;
import com.mellano.config.central.context.security.impl.ASMTicketSecurityContext;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.security.UAMSSecurityContext;

/**
 * ConfigContextImpl provides implementation of what is described in the interface ConfigContext.
 */

public class ConfigContextImpl {

    /**
     * When this is null, each decryption logs in with its own UAMSSecurityContext.
     */
    private ISecurityContext mSecurityContext;

    private IConfigLogger logger = ConfigLogManager.getInstance().getLogger(ConfigContextImpl.class.getName());

    /**
     * Getter for the security context.
     */
    public ISecurityContext getSecurityContext() {
        return mSecurityContext;
    }

    /**
     * Setter for the security context.
     */
    public void setSecurityContext(ISecurityContext securityContext) {
        mSecurityContext = securityContext;
    }

    /**
     * Returns the entry data, decrypted if the entry is encrypted.
     * 
     * @param entry the configuration entry
     * @return String
     */

    public String getEntryDataByContext(DataConfigEntry entry) throws DoxConfigException {
        return getDataByContext(entry.getEntryData(), entry.isEncrypted());
    }

    /**
     * Returns the data, decrypted if it is encrypted. When the client context holds a security context, it is used for
     * decryption. Otherwise a UAMSSecurityContext is created for the call, its ticket is used through an
     * ASMTicketSecurityContext, and it is logged out afterwards.
     */

    public String getDataByContext(String data, boolean isEncrypted) throws DoxConfigException {

        // Unencrypted data, including null, is returned untouched without any login.
        if (!isEncrypted) {
            return data;
        }
        String s;
        UAMSSecurityContext internalSecurityContext = null;
        try {            
            // A client-supplied security context takes precedence. The finally block still runs,
            // but with no internal context there is nothing to log out.
            if (mSecurityContext != null) {
                return mSecurityContext.decrypt(data);
            }
            try {
                // A new login is made on every encrypted value, so each call pays for a login and
                // a logout.
                internalSecurityContext = new UAMSSecurityContext (
                    "SysCtcUser", "ASC");
                ASMTicketSecurityContext securityContextAdapter = new ASMTicketSecurityContext(internalSecurityContext
                    .getAsmTicket());
                
                 s = securityContextAdapter.decrypt(data);
            } catch (ConfigException e) {
                throw new DoxConfigException("Cannot decrypt data using given ticket",e);
           } 
        } finally {
            // Logs out only a context that was created and initialized. This runs whether
            // decryption returned or threw, so no internal session stays open.
            if(internalSecurityContext!=null &&
                    internalSecurityContext.isInitialized()) {
                try {
                    // A logout failure does not replace the decrypted result or the original
                    // exception.
                    internalSecurityContext.logout();
                } catch (ConfigException ce) {
                    logger.warning("config_EncryptrionLogoutFailed", ce.getStackTrace());
                }
                }
        }
        // Every path that reaches here has assigned s. The other paths return or throw.
        return s;
    }
}
