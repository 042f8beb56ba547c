package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToOutputStreamResource;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.ConfigUtil;

import java.util.List;

/** The acfg_export command of the Configuration CLI. */
public class Export extends CommandBase {

	public static final String HELP_LINE_HEADER = "Usage: acfg_export [options] <xpath>";

	/** {@inheritDoc} */
	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}

	/** CTOR for Export. Passes the given arguments array to it's super class to parse it.
	 * 
	 * @param argsLine - CLI arguments for the tool */
	public Export(String[] argsLine) {
		super(argsLine);
	}

	/** The acfg_export valid arguments. */
	@Override
	public FlagInfo[] getValidArgs() {
		return new FlagInfo[] {new FlagInfo("--out", "-o", true, false, null,
				m_cliLogger.format("config_CliImportExportOutFlagDesc", new Object[] { "export.conf" })),
				new FlagInfo("--noexpr", "-E", false, false, null,
						m_cliLogger.format("config_CliNoExpressionFlagDesc"))};
	}

	/** {@inheritDoc} */
	@Override
	public int executeImpl() throws ConfigException {
		int retCode = 0;
		// Based on the parsed args, run the necessary flow.
		List nodeNameToExport = m_validOptions.getUnnamedPrmPathLst();

		// Exactly one node name is accepted.
		if (!ConfigUtil.isEmptyList(nodeNameToExport)) {
			// Exactly one positional xpath is accepted. None or several both end with exit code
			// 100 before any configuration is loaded.
			if (nodeNameToExport.size() == 1) {
				// The configuration context is set here, ahead of exportTree, which reads the root
				// node.
				setLazyConfigContext();
				retCode = exportTree(nodeNameToExport);
			} else {
				m_cliLogger.error("config_MultipleNodeNamesError");
				return 100;
			}
		} else {
			m_cliLogger.error("config_NodeNameMissing");
			return 100;
		}
		return retCode;
	}

	/** Given the ConfigManager Root node and the name of the node to export, calls the
	 * externalization package API.
	 * 
	 * @param nodeNameToExport - The name of the node to export from the ConfigManager.
	 * @return 0 for success.
	 * @throws ConfigException */
	private int exportTree(List nodeNameToExport) throws ConfigException {
		String nodeToExport = (String) nodeNameToExport.get(0);

		// This is an export operation. First, get the named node.
		MutableNode node = (MutableNode) ((MutableNode) m_configRootNode).getNode(nodeToExport);
		// An xpath that matches no node is reported and gives 100, and nothing is written.
		if (node == null) {
			m_cliLogger.error("config_NodeNameNotExist", nodeToExport);
			return 100;
		}

		// The -E (--noexpr) flag is passed as the second argument of the export call.
		MutableNode exportedTreeNode = (MutableNode) ((MutableConfigManager) m_configMng).export(
				node, m_validOptions.isFlagUsedInCommand("-E"));

		// Create the interface which will save the Node hierarchy as XML, to a file or to standard output.
		List outputFile = m_validOptions.getPrm("-o");
		XMLToResource xmlToResource = null;
		if (!ConfigUtil.isEmptyList(outputFile)) {
			String outFileName = (String) outputFile.get(0);
			// Only the first -o value counts. A value not ending in ".conf" is taken as a
			// directory, so "out" becomes "out/export.conf", while "a.conf" is used as given.
			if (!outFileName.endsWith(".conf")) {
				outFileName += "/export.conf";
			}

			xmlToResource = new XMLFileToResourceImpl(outFileName);
		} else {
			// Without -o the XML goes to standard output.
			xmlToResource = new XMLToOutputStreamResource(System.out);
		}

		xmlToResource.saveXML(exportedTreeNode);
		return 0;
	}
}
