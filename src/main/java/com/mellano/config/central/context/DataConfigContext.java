package com.mellano.config.central.context;

/**
 * DataConfigContext holds the configuration processing context and controller data that relevant for PLAIN and PROPERTIES configuration.
 */

public interface DataConfigContext extends ConfigContext {

}
