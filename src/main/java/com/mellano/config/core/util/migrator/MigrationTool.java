package com.mellano.config.core.util.migrator;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A utility class for migrating old version configuration data.
 */
public class MigrationTool {

	/**
	 * This is the latest version.
	 */
	public static String CURRENT_VERSION = "1.1";
	
	//this holds all the migrators to be executed!!
	private static Migrator[] migratorList = {new PhysicalTemplatesMigrator()};

	private static IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(MigrationTool.class.getName());


	/**
	 * This function is the entry point for migration.
	 * 
	 * @param mngr ConfigManager for this store
	 * @return false if a migrator did not succeed
	 * @throws ConfigException
	 */
	public static boolean execute(ConfigManager mngr) throws ConfigException {
		
		m_logger.info("config_MigrationTool_Start");
		
		// Every resource is checked for writability before any migrator runs, so a read-only file
		// stops migration before anything is changed.
		try {
			//check read-only files in advance
			checkReadOnlyFiles(mngr);
		
			// Migrators run in array order, and the first one returning false ends the run.
			// PhysicalTemplatesMigrator returns false for an up-to-date tree, so that case also
			// yields false here.
			for (Migrator migrator: migratorList) {
				
			if (!migrator.execute(mngr) ) {//migrator failed
				m_logger.info("config_MigrationTool_EndNoSuccess");
				return false;
			}
		  }		
		} catch (ConfigException e) {
			// A ConfigException from the check or from a migrator is logged as an unsuccessful end
			// and rethrown unchanged.
			m_logger.info("config_MigrationTool_EndNoSuccess");
			throw e;
		}
		
		m_logger.info("config_MigrationTool_EndSuccess");
		return true;
	}

	/**
     * Checks if all last version files are not read-only. Throws an exception if one is.
     * 
     * @param mngr	for the config to verify.
     * @throws ConfigException if we find a read-only file!
     */
	private static void checkReadOnlyFiles(ConfigManager mngr)
			throws ConfigException {
	
		// A HashSet, so a resource shared by several segments is checked once, as judged by its
		// equals and hashCode.
		Set<XMLToResource> resources = getLocallyIncludedResources(mngr);
		
		Iterator<XMLToResource> itr = resources.iterator();
		while (itr.hasNext()) {
			XMLToResource next = itr.next();
			// The first read-only resource throws, and the message names its XML location.
			if (!next.canSaveURL()) {
				String message = m_logger.format("config_MigrationTool_ReadOnly",new Object[] {next.getXMLLocation()});
				throw new ConfigException(message);
			}
		}
		
	}

	
	
	
	
	/**
	 * This method returns the resources (files, URLs) of the segments in the
	 * manager's segment list.
	 * 
	 * @param mngr the manager with the segment list
	 * @return set of resources (files, URLs)
	 */
	private static Set<XMLToResource> getLocallyIncludedResources(ConfigManager mngr) throws ConfigException {
	
		Set<XMLToResource> includedResources = new HashSet<XMLToResource>();
		SegmentList segmentList = mngr.getSegmentList();
		
		Iterator<String> iter = segmentList.keySet().iterator();

		while (iter.hasNext()) {
			String key = iter.next();
			XMLToResource includedResource = segmentList.getResource(key);
			// skip segments without a resource
			if (includedResource != null) {
				includedResources.add(includedResource);	
			}
		}

		return includedResources;
	}
	
}
