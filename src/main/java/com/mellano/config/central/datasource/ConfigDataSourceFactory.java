package com.mellano.config.central.datasource;

public class ConfigDataSourceFactory {

	public final static int DB_CONFIG_DATA_LAYER = 1;
	public final static int FILE_CONFIG_DATA_LAYER = 2;

	/**
	 * Return a DB config data source, configured by the system properties.
	 * 
	 * @return ConfigDataSource
	 */
	public static ConfigDataSource getConfigDataSource() {
		return new DBConfigDataSource();
	}

	/**
	 * Get ConfigDataSource by type (null for an unknown type)
	 * 
	 * @param type
	 *            the type of the data source
	 * @return ConfigDataSource
	 */
	public static ConfigDataSource getConfigDataSourceByType(int type) {
		// Only the two constants map to a source; any other value returns null, so callers must
		// check the result.
		switch (type) {
		case DB_CONFIG_DATA_LAYER:
			return new DBConfigDataSource();
		case FILE_CONFIG_DATA_LAYER:
			return new FileConfigDataSource();
		default:
			return null;
		}
	}
}
