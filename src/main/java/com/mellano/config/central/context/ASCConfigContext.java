package com.mellano.config.central.context;

/**
 * ASCConfigContext holds the configuration processing context and controller data that relevant for TREE configuration.
 */

public interface ASCConfigContext extends ConfigContext {
    /**
     * Getter for independant.
     */
    public boolean isIndependent();

    /**
     * Setter for independant.
     */
    public void setIndependent(boolean mIsIndependant);

    /**
     * Getter for IsIgnoreMissingFiles.
     */
    public boolean isIgnoreMissingFiles();

    /**
     * Setter for IsIgnoreMissingFiles.
     */
    public void setIgnoreMissingFiles(boolean mIsIgnoreMissingFiles);

    /**
     * return the context set for substitution in configuration entries.
     */
    public String getContext();

    /**
     * set the context for substitution.
     * @param mContext the context
     */
    public void setContext(String mContext);
}
