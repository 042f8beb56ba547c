package com.mellano.config.core.util.migrator;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.Fixable;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.util.Iterator;
import java.util.List;

public class PhysicalTemplatesMigrator implements Migrator{

	/**
	 * Written into the root's "version" attribute. It matches MigrationTool.CURRENT_VERSION.
	 */
	private static String TARGET_VERSION = "1.1";

	private IConfigLogger m_logger = ConfigLogManager.getInstance()
			.getLogger(this.getClass().getName());

	/**
	 * Kept in a field because the recursive traversal needs it. It is reassigned on every execute
	 * call.
	 */
	private ConfigManager mngr;
	
	public String getUpdateVersionXML() {
		return TARGET_VERSION;
	}

	/**
	 * This function is the entry point for that migrator!!
	 * 
	 * @param manager
	 *            this is the configuration manager
	 * @return whether the migration was successful (false if an error occurred, or the tree is already up to date)
	 */
	@SuppressWarnings("unchecked")
	public boolean execute(ConfigManager manager) {

		mngr = manager; 
		
		m_logger.info("config_PhysicalTemplatesMigrator_Start");
		
		FixableErrorList retList = new FixableErrorList();
		Validator.validateConfigTreeVersion(mngr.getRoot(), retList,
				(short) 0, true);
		// An empty validation list is treated as up to date and reported as false, not as success.
		if (retList.size() == 0) {
			m_logger.info("config_PhysicalTemplatesMigrator_UpToDate");
			return false;
		} else {
			// A non-empty list without errors falls through and the migration runs. With errors,
			// only severity-2 entries are logged and nothing is changed.
			if (retList.isError()) {
				Iterator<Fixable> itr =retList.iterator();
				while (itr.hasNext()) {
					Fixable next = itr.next();
					//errors only
					if (next.getSeverity() == 2)
						m_logger.error(next.getException().getMessage());
				}
				m_logger.info("config_PhysicalTemplatesMigrator_EndNoSuccess");
  				return false;
			}	
		}
		
		// The version is set before the traversal. If the traversal throws, false is returned with
		// the version attribute already changed in memory.
		CNode root = mngr.getAbsoluteRoot();
		// change version
		((NodeImpl)root).setAttribute("version", String
				.valueOf(TARGET_VERSION));
		
		try {
 			fixVirtualTemplateNodes(root);
		} catch (ConfigException e) {
			m_logger.error(e.getMessage()); // no need for detailed exception in this level..
			m_logger.info("config_PhysicalTemplatesMigrator_EndNoSuccess");
			return false;
		}		
		
		//fix root also
		mngr.getSegmentListRaw().setDirty((NodeImpl)root); // make it dirty!
		
		m_logger.info("config_PhysicalTemplatesMigrator_EndSuccess");
		

		return true;
	}
	
	/**
	 *  This function performs a depth first traversal of all nodes under root and turns virtual array templates into physical ones.
	 * 
	 * @param root Current root to handle.
	 * @throws ConfigException
	 */
	private void fixVirtualTemplateNodes(CNode root) throws ConfigException {
		
		// a root with an md:include child or include metadata is marked dirty
		// so that it will be saved again later on
		
		if ((((ExpandedNodeImpl)root).getChildNode("md:include") != null)
			||  root.hasMetadata(ConfigConstants.MetaDataTypes.INCLUDE)) {
			// Nodes that include other content are marked dirty so they are saved again.
			mngr.getSegmentListRaw().setDirty((NodeImpl)root); // make it dirty!
		}
		
		// Only physical children are visited. Every child is recursed into, array element or not,
		// so recursion depth equals tree depth.
		List<CNode> children = ((ExpandedNodeImpl)root).getAllPhysicalChildren();
		for (CNode node : children){
			String arrayElemName = node.getName();
			if (node.isArrayElement()) {
				// The template is looked up on the parent by the element's name, so elements of
				// the same array share one template.
				ExpandedNodeImpl arrayTemplate = (ExpandedNodeImpl)root.getArrayTemplate(arrayElemName);
				if (arrayTemplate.isVirtual()) {
					m_logger.info("config_PhysicalTemplatesMigrator_Fix", new Object [] {arrayTemplate.getAbsolutePath()});
					arrayTemplate.setPhysicalArrayAware(); 
					// Marked dirty through the template's own manager so that its segment is
					// saved.
					arrayTemplate.getConfigManager().getSegmentListRaw().setDirty(arrayTemplate); // this will cause a save of the segment..
				}
			}	
			fixVirtualTemplateNodes(node);
		}
		
	}
	
}
