package com.mellano.config.central.context;

/**
 * PropertiesConfigContextImpl provides implementation of what is described in the interface PropertiesConfigContext.
 */

public class PropertiesConfigContextImpl extends ConfigContextImpl implements PropertiesConfigContext {

}
