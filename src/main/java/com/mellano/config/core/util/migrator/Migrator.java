/*
 * A migration step; MigrationTool runs each in turn and stops at the first whose execute returns
 * false.
 */
package com.mellano.config.core.util.migrator;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

public interface Migrator {
	
	public String getUpdateVersionXML();
	
	public boolean execute(ConfigManager mngr) throws ConfigException;

}
