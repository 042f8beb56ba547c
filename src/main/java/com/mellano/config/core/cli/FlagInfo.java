/*
 * Describes one command-line flag; CommandDesc stores each instance under both its long and short
 * name, so either spelling reaches the same settings.
 */
package com.mellano.config.core.cli;

public class  FlagInfo {


	public String  m_longName;
	public String  m_shortName;
	/**
	 * CommandDesc.getPrm returns this as a one-item list when the flag has no recorded values.
	 */
	public String  m_defaultVal = null;
	public String  m_helpLine;
	/**
	 * Names of flags that may not appear together with this one; any such pair fails parsing.
	 */
	public String[] m_bannedFlags = null;
	public boolean m_hasValues = false;
	public boolean m_isDefaultFlag = false;
	/**
	 * When false, a repeated occurrence makes CommandDesc throw ArgumentsException.
	 */
	boolean m_hasMultiOcurrances = false;

	public FlagInfo(String longName, String shortName, String helpLine) {
		m_longName =  longName;
		m_shortName = shortName;
		m_helpLine  = helpLine;

	}

	public FlagInfo(String longName, String shortName, boolean hasValues, boolean isDefaultFlag, String defaultVal, String helpLine) {
		m_longName  = longName;
		m_shortName = shortName;
		m_hasValues = hasValues;
		m_defaultVal = defaultVal;
		m_helpLine  = helpLine;
		m_isDefaultFlag = isDefaultFlag;
	}

	public FlagInfo(String longName, String shortName, boolean hasValues, boolean isDefaultFlag, String defaultVal, String helpLine, String[] bannedFlags) {
		this(longName,shortName,hasValues,isDefaultFlag,defaultVal,helpLine);
		m_bannedFlags = bannedFlags;
	}
	
	public FlagInfo(String longName, String shortName, boolean hasValues, boolean isDefaultFlag, String defaultVal, String helpLine, String[] bannedFlags, boolean hasMultiOcurrances) {
		this(longName,shortName,hasValues,isDefaultFlag,defaultVal,helpLine,bannedFlags);
		m_hasMultiOcurrances = hasMultiOcurrances;
	}


}
