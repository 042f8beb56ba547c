package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ConfigParser;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToOutputStreamResource;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.jdomhelpers.MutableNodeFactory;
import com.mellano.config.core.util.ConfigUtil;

import java.util.List;

/**
 * Import command class for Command Line
 * Usage: acfg_import [options] &lt;srcfile&gt;
 */
public class Import extends CommandBase {
	
	public static final String SRC_PATH_SHORT = "-s";
	public static final String SRC_PATH_LONG = "--src";
	public static final String DEST_PATH_SHORT = "-d";
	public static final String DEST_PATH_LONG = "--dest";
	public static final String COMMIT_INTO_REPOSITORY_SHORT = "-c";
	public static final String COMMIT_INTO_REPOSITORY_LONG = "--commit";
	public static final String DUMP_PATH_SHORT = "-r";
	public static final String DUMP_PATH_LONG = "--dumproot";
	public static final String NODE_NAME_SHORT = "-N";
	public static final String NODE_NAME_LONG = "--nodename";
	public static final String NO_VALIDATION_SHORT = "-n";
	public static final String NO_VALIDATION_LONG = "--novalidation";
	
	public static final String HELP_LINE_HEADER = "Usage: acfg_import [options] <srcfile>";

	/**
	 * Public constructor
	 * @param argsLine arguments
	 */
	public Import(String[] argsLine) {
		super(argsLine);
	}

	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}

	@SuppressWarnings("nls")
	@Override
	public FlagInfo[] getValidArgs() {
		
		return new FlagInfo[] 
       {
				/* long flag , short flag , has value , is leading optional, default values, description */ 
				new FlagInfo(SRC_PATH_LONG, SRC_PATH_SHORT, true, false, null, m_cliLogger.format("config_CliImportSourceFlagDesc")),
				new FlagInfo(DEST_PATH_LONG, DEST_PATH_SHORT, true, false, null, m_cliLogger.format("config_CliImportDestinationFlagDesc")),
				new FlagInfo(COMMIT_INTO_REPOSITORY_LONG, COMMIT_INTO_REPOSITORY_SHORT, false, false, null, m_cliLogger.format("config_CliImportCommitFlagDesc")),
				new FlagInfo(DUMP_PATH_LONG, DUMP_PATH_SHORT, true, false, null, m_cliLogger.format("config_CliImportDumpFlagDesc")),
				new FlagInfo("--out", "-o", true, false, null, m_cliLogger.format("config_CliImportExportOutFlagDesc", new Object[] {"importresult.conf"})),
				new FlagInfo(NODE_NAME_LONG, NODE_NAME_SHORT, true, false, null, m_cliLogger.format("config_CliImportNodeNameFlagDesc")),
				new FlagInfo(NO_VALIDATION_LONG, NO_VALIDATION_SHORT, false, false, null, m_cliLogger.format("config_CliNoValidationFlagDesc"))
		  };
	}

	@Override
	public int executeImpl() throws ConfigException {
		int retCode = 0;
		List srcFileToImport = m_validOptions.getUnnamedPrmPathLst();
		
		// Exactly one source file is accepted. Zero or several return 100 before any config
		// context is set.
		if (!ConfigUtil.isEmptyList(srcFileToImport)) {
			// we have source file
			if (srcFileToImport.size() == 1) {
				setConfigContext(true);
				retCode = importSubTree((String)srcFileToImport.get(0));
			} else {
				m_cliLogger.error("config_CliImportMultipleFileNamesError");
				return 100;
			}
		} else {
			// got no source file
			m_cliLogger.error("config_CliImportFileNameMissing");
			return 100;
		}
		
		return retCode;
	}
	
	private int importSubTree(String srcFile) throws ConfigException {
		int retCode = 0;
		MutableNode srcNode = null; 
		// get with default values if missing
		// root node
		MutableNode root = (MutableNode) m_configRootNode;
		// source node
		List srcNodeList = m_validOptions.getPrm(SRC_PATH_SHORT);
		// Without -s the whole source tree "/" is taken. Only the first -s value is used.
		String srcNodeName = "/";
		
		if (!ConfigUtil.isEmptyList(srcNodeList)) {
			srcNodeName = (String) srcNodeList.get(0);
		}
		
		// target node
		List targetNodeList = m_validOptions.getPrm(DEST_PATH_SHORT);
		// Without -d the import goes under the root "/". Only the first value is used.
		String targetNodeName = "/";
		
		if (!ConfigUtil.isEmptyList(targetNodeList)) {
			targetNodeName = (String) targetNodeList.get(0);
		}
		
		List newNodeNameList = m_validOptions.getPrm(NODE_NAME_SHORT);
		// Stays null when -N is absent and is passed to importNode as null.
		String newNodeName = null;
		
		if (!ConfigUtil.isEmptyList(newNodeNameList)) {
			newNodeName = (String) newNodeNameList.get(0);
		}
		
		// check if node name exist
		List targetNodelist = root.getNodes(targetNodeName);
		
		// The target path must match exactly one node: none returns 100, several return 107. The
		// same rule applies to the source and dump paths below.
		if (ConfigUtil.isEmptyList(targetNodelist)) {
			m_cliLogger.error("config_NodeNameNotExist", new Object[]{targetNodeName});
			return 100;
		}
		// if we get more then 1 node then we can't process this request
		if (targetNodelist.size() > 1) {
			// multiple node match were found
			m_cliLogger.error("config_CliImportMultipleNodeMatchesWereFound", new Object[]{targetNodeName});
			return ReturnCodes.MULTI_MATCHES;
		}
		
		MutableNode targetNode = (MutableNode) targetNodelist.get(0);
		
		// load the xml file
		if (!srcFile.endsWith(".conf")) {
			srcFile = srcFile.concat("/export.conf");
		}
		XMLToResource xmlToResource = new XMLFileToResourceImpl(srcFile );
		srcNode = (MutableNode) ConfigUtil.getNodeForImport(xmlToResource, m_configMng);
		
		List sourceNodeList = srcNode.getNodes(srcNodeName);
		
		if (ConfigUtil.isEmptyList(sourceNodeList)) {
			// we can't find node so no node name found
			m_cliLogger.error("config_NodeNameNotExist", new Object[]{srcNodeName});
			return 100;
		} else if (sourceNodeList.size() > 1) {
			// multiple node match were found
			m_cliLogger.error("config_CliImportMultipleNodeMatchesWereFound", new Object[]{srcNodeName});
			return ReturnCodes.MULTI_MATCHES;
		}
		
		srcNode = (MutableNode) sourceNodeList.get(0);
		
		// check that we did not get MellanoConfig node
		if (srcNode.getName().equals("MellanoConfig")) {
			List srcChildNodes = srcNode.getAllChildren();
			
			if (ConfigUtil.isEmptyList(srcChildNodes)) {
				// we can't find node, via the /MellanoConfig/ the node list is empty 
				m_cliLogger.error("config_CliEmptyImportFile", new Object[]{srcFile});
				return 100;
			}
			
			// we have the source node for the import
			srcNode = (MutableNode) srcChildNodes.get(0);
		}

		// import the node into the config
		((MutableConfigManager)m_configMng).importNode(targetNode, srcNode, newNodeName);
		
		// validate unless disabled by flag
		if (!m_validOptions.isFlagUsedInCommand(NO_VALIDATION_SHORT)) {
			// Validation covers the whole config root, not only the imported subtree.
			retCode = validateConfig(m_configMng.getRoot());
		}
		
		if (retCode == 0) {
			// check for commit
			if (m_validOptions.isFlagUsedInCommand(COMMIT_INTO_REPOSITORY_SHORT)) {
				((MutableConfigManager)m_configMng).saveTree();
			} else {
				// dump the node tree
				MutableNode dumpTreeNode = targetNode;
				List dumpRoot = m_validOptions.getPrm(DUMP_PATH_SHORT);
				
				if (!ConfigUtil.isEmptyList(dumpRoot)) {
					// we have a dump root node
					List dumpRootList = m_configRootNode.getNodes((String)dumpRoot.get(0));
					
					if (ConfigUtil.isEmptyList(dumpRootList)) {
						m_cliLogger.error("config_NodeNameNotExist", new Object[]{(String) dumpRoot.get(0)});
						
						return 100;
					}
					// if we get more then 1 node then we can't process this request
					if (dumpRootList.size() > 1) {
						// multiple node match were found
						m_cliLogger.error("config_CliImportMultipleNodeMatchesWereFound", new Object[]{(String) dumpRoot.get(0)});
						
						return ReturnCodes.MULTI_MATCHES;
					}
					
					dumpTreeNode = (MutableNode) dumpRootList.get(0);
				}
				
				List outputFile = m_validOptions.getPrm("-o");
				TreeContext treeContext = new TreeContext(m_configMng);
				XMLToResource xmlToResourceOut;
				
				if (!ConfigUtil.isEmptyList(outputFile)) {
					// we want to export to a file
					String outFileName = (String)outputFile.get(0);
					
					// Same directory rule as the source file: "out" becomes
					// "out/importresult.conf".
					if (!outFileName.endsWith(".conf")) {
						outFileName = outFileName.concat("/importresult.conf");
					}
					
					xmlToResourceOut = new XMLFileToResourceImpl(outFileName);
					ConfigParser parser = new ConfigParser(new MutableNodeFactory(treeContext));
					parser.setUseJDom(treeContext.getConfigManager().isUseJDom());
					treeContext.setFullyResolved(true);
					
					// The dump subtree is copied into a new root tree instead of writing the live
					// node. Both branches build it the same way and differ only in where the XML
					// goes. The copy is written, so that only the dumped subtree goes out.
					MutableNode mellanoConfigNode = (MutableNode) parser.newRootTree(null);
					MutableNode dumpCopy = ConfigUtil.copyRAWTree(dumpTreeNode, mellanoConfigNode);
					
					xmlToResourceOut.saveXML(dumpCopy);
				} else {
					xmlToResourceOut = new XMLToOutputStreamResource(System.out);
					ConfigParser parser = new ConfigParser(new MutableNodeFactory(treeContext));
					parser.setUseJDom(treeContext.getConfigManager().isUseJDom());
					treeContext.setFullyResolved(true);
					
					MutableNode mellanoConfigNode = (MutableNode) parser.newRootTree(null);
					MutableNode dumpCopy = ConfigUtil.copyRAWTree(dumpTreeNode, mellanoConfigNode);
					
					// Without -o the same XML goes to standard output, in UTF-8.
					xmlToResourceOut.saveXML(dumpCopy);
				}
			}
		}
		
		return retCode;
	}
}
