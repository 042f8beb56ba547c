package com.mellano.config.central.context;

/**
 * PropertiesConfigContext holds the configuration processing context and controller data that relevant for PLAIN and PROPERTIES configuration.
 */

public interface PropertiesConfigContext extends ConfigContext {

}
