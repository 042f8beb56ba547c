package com.mellano.config.central.context;

/**
 * ASCConfigContextImpl provides implementation of what is described in the interface ASCConfigContext.
 */

public class ASCConfigContextImpl extends ConfigContextImpl implements ASCConfigContext {

    /**
     * Is the context independent.
     */
    private boolean independent = true;

    /**
     * Should ignore missing files.
     */
    private boolean ignoreMissingFiles = true;

    /**
     * Starts as an empty string rather than null, so getContext never returns null unless null is
     * set.
     */
    private String m_configManagerContext = "";

    /**
     * Getter for mIsIndependant.
     */
    public boolean isIndependent() {
        // Defaults to true until a caller sets it to false.
        return independent;
    }

    /**
     * Setter for mIsIndependant.
     */
    public void setIndependent(boolean mIsIndependant) {
        this.independent = mIsIndependant;
    }

    /**
     * Getter for IsIgnoreMissingFiles.
     */
    public boolean isIgnoreMissingFiles() {
        // Defaults to true until a caller sets it to false.
        return ignoreMissingFiles;
    }

    /**
     * Setter for IsIgnoreMissingFiles.
     */
    public void setIgnoreMissingFiles(boolean mIsIgnoreMissingFiles) {
        this.ignoreMissingFiles = mIsIgnoreMissingFiles;
    }

    /**
     * context parameter for configuration management.
     */
    public void setContext(String mContext) {
        // Null is stored as given, and getContext then returns null.
        this.m_configManagerContext = mContext;
    }

    /**
     * context parameter for configuration management.
     */
    public String getContext() {
        return this.m_configManagerContext;
    }
}
