package com.mellano.config.central.context;

import com.mellano.config.central.context.security.ISecurityContext;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.exceptions.DoxConfigException;

/**
 * Context Hold the configuration processing context and controller data that is relevant for all config types, that should be given by the client.
 */

public interface ConfigContext {

    /**
     * Setter for security context.
     */
    public void setSecurityContext(ISecurityContext securityContext);

    /**
     * Getter for mSecurityContext.
     */
    public ISecurityContext getSecurityContext();
    
    /**
     * Returns the entry data as the client should see it. ConfigContextImpl decrypts it when the
     * entry is marked encrypted.
     */
    public String getEntryDataByContext(DataConfigEntry entry) throws DoxConfigException;

}
