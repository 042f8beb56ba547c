/*
 * Deletes each node named by the unnamed xpath arguments, or with --reset resets it instead.
 * executeImpl requires at least one path; deleteNodes then resolves each path in order and
 * requires --multi when a path matches several nodes. Removal stops at the first failing node with
 * an error code, before any validation or saving. Reset failures are instead collected and
 * reported together. The tree is saved only when no reset failed and validation, unless
 * --novalidation is given, returned 0.
 */
package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ResetHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteNode extends CommandBase {

	public static final String NO_VALIDATION_SHORT = "-n";

	public static final String NO_VALIDATION_LONG = "--novalidation";
	
	public static final String MULTI_SHORT = "-mu";

	public static final String MULTI_LONG = "--multi";

	public static final String RESET_SHORT = "-re";
	
	public static final String RESET_LONG = "--reset";

	public static final String HELP_LINE_HEADER = "Usage: acfg_delnode [options] <xpath> [<xpath> <xpath> ...]";

	public DeleteNode(final String[] argsLine) {
		super(argsLine);
	}

	/**
	 * execute function to delete AConfig nodes. </br>
	 * [Usage]: acfg_delnode [options] <xpath> [<xpath> <xpath> ...] </br>
	 * With [ --reset | -re ] the nodes are reset instead of being removed.
	 *
	 * @return retVal the run result.
	 * @throws ConfigException
	 *             if there is a problem with the XML.
	 */
	@Override
	public int executeImpl() throws ConfigException {

		// Paths are the unnamed arguments; with none, code 100 is returned before the context is
		// set up.
		final List nodeNames = m_validOptions.getUnnamedPrmPathLst();
		
		int retCode = 0;
		if (!ConfigUtil.isEmptyList(nodeNames)){
			setLazyConfigContext();
			retCode = deleteNodes(nodeNames);
		} else {
			m_cliLogger.error("config_EmptyNodeName");
			return 100;
		}
		return retCode;
	}

	/**
	 * Stops at the first path that matches nothing or matches several nodes without --multi,
	 * returning MISSING_NODE or MULTI_MATCHES; later paths are then not examined and validation
	 * and saving do not run.
	 */
	private int deleteNodes(final List nodesList) throws ConfigException {
		Iterator iter = nodesList.iterator();
		String nodeName = "";
		List nodes = null;
		CNode tmpNode = null;
		int retCode = 0;
		final ArrayList failedResetNodesList = new ArrayList();

		while (iter.hasNext()) {
			nodeName = (String) iter.next();
			// Template nodes are left out of the matches.
			nodes = ((MutableNode) m_configRootNode).getNodesWithinEffRootAllChildrenNoTemplates(nodeName);
			
			if (ConfigUtil.isEmptyList(nodes)) {
				m_cliLogger.error("config_NodeNotFound", new Object[]{nodeName});
				return ReturnCodes.MISSING_NODE;
			} else if (nodes.size() > 1 && !m_validOptions.isFlagUsedInCommand(MULTI_SHORT)){
				m_cliLogger.error("config_MultipleNodeMatchesWereFound", new Object[]{nodeName});
				return ReturnCodes.MULTI_MATCHES;
			}
			
			Iterator<CNode> nodeIter = nodes.iterator();

			while (nodeIter.hasNext()) {
				tmpNode = nodeIter.next();
				if (tmpNode != null) {
					if (m_validOptions.isFlagUsedInCommand(RESET_SHORT)) {
						ResetHandler resetHandler = ((MutableNode) tmpNode).getResetHandler();
						// A node is reset when it has a reflected node or its value can be reset
						// without its subtree; otherwise non-metadata names are collected as
						// failures and metadata nodes are skipped silently.
						if (((MutableNode) tmpNode).hasReflectedNode() || resetHandler.canResetNodeValueNoSubtree()) {
							resetHandler.resetAll();
						} else if (!((MutableNode) tmpNode).isMetadata()) {
							failedResetNodesList.add(tmpNode.getName());
						}
						// In reset mode the removal checks below never run for this node.
						continue;
					}
					// The first node that refuses removal ends the method with
					// NODE_VALUE_REMOVE_FAILED; nodes removed before it are not saved by this
					// method.
					if (!((MutableNode) tmpNode).canRemove()) {
						m_cliLogger.error("config_cliCanNotRemoveNode",
										  new Object[]{tmpNode.getName()});
						return ReturnCodes.NODE_VALUE_REMOVE_FAILED;
					}
					if (!((MutableNode) tmpNode).remove()) {
						m_cliLogger.error("config_NodeDeletionFailed", 
								          new Object[]{tmpNode.getName()});
						return 1;
					}				
				} else {
					return 1;
				}
			}
		}
		// Failed resets are listed together, numbered from 0, e.g. nodes a and b give "0. a" and
		// "1. b"; the tree is then neither validated nor saved.
		if(!failedResetNodesList.isEmpty()) {
			final StringBuffer resetNodes = new StringBuffer();
			for(int i=0; i<failedResetNodesList.size(); i++) {
				resetNodes.append(i).append(". ").append((String)failedResetNodesList.get(i)).
				append("\r\n");
			}
			m_cliLogger.error("config_cliFailToResetNode", 
					          new Object[]{resetNodes.toString()});

			return ReturnCodes.NODE_VALUE_RESET_FAILED;
		}
		else { //continue if validation was not disabled
			if (!m_validOptions.isFlagUsedInCommand(NO_VALIDATION_SHORT)) {
				retCode = validateConfig(m_configMng.getRoot());
			}
			//If there was no error, save the tree
			if (retCode == 0) {
				((MutableConfigManager) m_configMng).saveTree();
			}
		}
		return retCode;
	}

	@Override
	public FlagInfo[] getValidArgs() {
		final FlagInfo[] validArgs = { 
				new FlagInfo(RESET_LONG, RESET_SHORT, 
						     false, false, null, m_cliLogger
						     .format("config_cliResetNodeFlagDesc")), 
				new FlagInfo(MULTI_LONG, MULTI_SHORT, 
					         false, false, null, m_cliLogger
							.format("config_cliMultiNodeMatchesFlagDesc")), 
				new FlagInfo("--enforcewrite", "-F", 
					         false, false, null, m_cliLogger
							.format("config_CliForceWriteFlagDesc")),  
				new FlagInfo(NO_VALIDATION_LONG, NO_VALIDATION_SHORT, 
							 false, false, null, m_cliLogger
							.format("config_CliNoValidationFlagDesc")), 
				new FlagInfo("--validateexitpoint", "-vep",
						     false, false, null,
						     m_cliLogger.format("config_cliValidateExitPointFlagDesc")) };
		return validArgs;
	}

	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}
}
