package com.mellano.config.central.context;

/**
 * DataConfigContextImpl provides implementation of what is described in the interface DataConfigContext.
 */

public class DataConfigContextImpl extends ConfigContextImpl implements DataConfigContext {

}
