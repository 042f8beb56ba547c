/*
 * Compares configuration either between two nodes of the current tree or between the current root
 * and a tree loaded from the file given by --origfile. executeImpl checks the argument shape and
 * sets the configuration context only when the shape is valid. With -of there must be no unnamed
 * arguments and exactly one file; otherwise there must be exactly two paths. Both diff methods
 * pass the original side first to DiffTool. They report either that nothing differs or the
 * formatted differences, and return DIFFERENCES_EXIST when any difference is found.
 */
package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.diff.DiffTool;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.RootResourceNotFoundException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;

import java.util.List;

/**
 * The Diff command perform a diff between two nodes within the AConfig tree.</br> 
 * [Usage]: the format of the command is acfg_diff [options] <newpath> <origpath> or  acfg_diff -of <file>  the last option is to do diff with original file.</br> 
 */
public class Diff extends CommandBase{
	
	public static final String ORIGINAL_FILE_SHORT = "-of";

	public static final String ORIGINAL_FILE_LONG = "--origfile";
	
	public static final String HELP_LINE_HEADER = "Usage:" + "\n" + 
		"  acfg_diff  [options] [<newpath> <origpath>]" + "\n" + "or:" + 
		"\n" + "  acfg_diff  [options] --origfile=file";

	public Diff(final String[] argsLine) {
		super(argsLine);
	}
    
    @Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}    

	@Override
	public FlagInfo[] getValidArgs() {
		final FlagInfo[] validArgs = { 
			new FlagInfo(ORIGINAL_FILE_LONG, 
			             ORIGINAL_FILE_SHORT,
					     true, 
					     false, 
					     null, 
					     m_cliLogger.format("config_CliDiffOriginalFileDesc")),
		    new FlagInfo("--out",
		                 "-o",
				         true,
				         false,
				         null,
				         m_cliLogger.format("config_CliOutFlagDesc"))
		};
		return validArgs;
	}

	/**
	 *execute function - difference between two nodes are printed out to the
	 * terminal screen.</br> 
	 * The format of the command is ".acfg_diff [node1] [node2] or .acfg_diff -of <origFile>" 
	 * the last option is to do diff with original file.</br>
	 * @return retVal the run result.
	 * @throws ConfigException if there is a problem with the XML.
	 */
	@Override
	public int executeImpl() throws ConfigException {

		int retCode = 0;
		final List<String> nodeNames = m_validOptions.getUnnamedPrmPathLst();

		// File mode takes its input from the flag value, so any node paths given with it are a
		// format error.
		if(m_validOptions.isFlagUsedInCommand(ORIGINAL_FILE_SHORT)){
			
			if(!ConfigUtil.isEmptyList(nodeNames)){
				m_cliLogger.error("config_DiffWrongFormat");
				retCode = 100;
			} else {
				final List<String> fileDiffWith = m_validOptions.getPrm(ORIGINAL_FILE_SHORT);
				if (!ConfigUtil.isEmptyList(fileDiffWith)){
					// Exactly one file name is accepted; several give code 100, and none gives a
					// separate missing-name error.
					if(fileDiffWith.size() == 1){
						// The context is set up only after the argument checks pass, in both
						// branches.
						setConfigContext(true);
						try{
							retCode = diffWithFile(fileDiffWith.get(0));
						} catch(final RootResourceNotFoundException e){//original file was not found
							m_cliLogger.error("config_DiffOriginFileNotFound",fileDiffWith.get(0));
							retCode = 100;
						} catch(final Exception e){//fail to open original file
							m_cliLogger.error("config_CliErrorMessages", e.getMessage());
							retCode = 100;
						}
					} else {
						m_cliLogger.error("config_CliDiffMultipleFileNamesError");
						retCode = 100;
					}
				} else {
					m_cliLogger.error("config_CliDiffFileNameMissing");
					retCode = 100;
				}
			}
		} else {//diff with node
			if (ConfigUtil.isEmptyList(nodeNames)) {
				m_cliLogger.error("config_DiffWrongFormat");
				retCode = 100;
			} else if (nodeNames.size() != 2) {
				m_cliLogger.error("config_DiffOnlyTwoNodesExpected");
				retCode = 100;
			} else {
				setConfigContext(true);
				retCode = diffWithNode(nodeNames);
			}
		}
		return retCode;
	}

	/**
	 * A second MutableConfigManager is initialized from the file, and its root is the original
	 * side of the diff while the current root is the new side. retCode keeps DiffTool's own result
	 * when no differences are listed and becomes DIFFERENCES_EXIST otherwise.
	 */
	private int diffWithFile(final String filePath) throws ConfigException{
		int retCode = 0;
		final MutableConfigManager origFileConfigManager = MutableConfigManager.getIndependentInstance();
		final XMLToResource xmlToResource = new XMLFileToResourceImpl(filePath);
		origFileConfigManager.initialize(xmlToResource);
		final DiffTool diffTool = new DiffTool();		
		retCode = diffTool.diff((MutableNode)origFileConfigManager.getRoot(),(MutableNode)m_configRootNode);		
		final FixableErrorList errorList = diffTool.getDifferencesList();
		if(errorList.isEmpty()){
			m_cliLogger.info("config_DiffNoDifferencesWereFound");
		} else {
			// With --out the formatted differences go to m_outputRes and are printed at once;
			// otherwise they are logged at info level.
			if(m_validOptions.isFlagUsedInCommand("--out")){
				m_outputRes.append(ConfigUtil.formatValidatorMessages(errorList));
				printOutput();
			} else {
				m_cliLogger.info("config_DiffFollowDifferencesWereFound", ConfigUtil.formatValidatorMessages(errorList));
			}
			retCode = ReturnCodes.DIFFERENCES_EXIST;			
		}				
		return retCode;
	}
	
	/**
	 * The first path is the new node and the second the original, so acfg_diff a b passes b and
	 * then a to DiffTool.diff. Checks run in a fixed order: empty names, new path missing,
	 * original missing, then multiple matches for the new and then the original path, each
	 * returning its own code.
	 */
	private int diffWithNode(final List nodesPath) throws ConfigException{		
		final String newNodeName = (String)nodesPath.get(0);
		final String origNodeName = (String)nodesPath.get(1);
		int retCode = 0;
		if (ConfigUtil.isEmptyString(newNodeName) || ConfigUtil.isEmptyString(origNodeName)) {
			m_cliLogger.error("config_EmptyNodeName");
			return 100;
		} else {
			final List resNewNode = ((MutableNode) m_configRootNode).getNodesWithinEffRootAllChildrenNoTemplates(newNodeName);
			final List resOrigNode = ((MutableNode) m_configRootNode).getNodesWithinEffRootAllChildrenNoTemplates(origNodeName);
			if (ConfigUtil.isEmptyList(resNewNode)) {
				m_cliLogger.error("config_NodeNotFound", new Object[]{newNodeName});
				return ReturnCodes.MISSING_NODE;
			} else 
				if (ConfigUtil.isEmptyList(resOrigNode)) {
					m_cliLogger.error("config_NodeNotFound", new Object[]{origNodeName});
					return ReturnCodes.MISSING_NODE;
				} 
				else if (resNewNode.size() > 1){
					m_cliLogger.error("config_DiffMultipleNodeMatchesWereFound", new Object[]{newNodeName});
					return ReturnCodes.MULTI_MATCHES;
				} 
				else if (resOrigNode.size() > 1){
					m_cliLogger.error("config_DiffMultipleNodeMatchesWereFound", new Object[]{origNodeName});
					return ReturnCodes.MULTI_MATCHES;
				} else {
					//perform the diff
					final MutableNode newNode = (MutableNode)resNewNode.get(0);
					final MutableNode origNode = (MutableNode)resOrigNode.get(0);
					DiffTool diffTool = new DiffTool();
					retCode = diffTool.diff(origNode, newNode);
					FixableErrorList errorList = diffTool.getDifferencesList();
					if(errorList.isEmpty()){
						m_cliLogger.info("config_DiffNoDifferencesWereFound");
					} else {
						if(m_validOptions.isFlagUsedInCommand("--out")){
							m_outputRes.append(ConfigUtil.formatValidatorMessages(errorList));
							printOutput();
						} else {
							m_cliLogger.info("config_DiffFollowDifferencesWereFound",
									         ConfigUtil.formatValidatorMessages(errorList));
						}
						retCode = ReturnCodes.DIFFERENCES_EXIST;			
					}	
					return retCode;
				}
		}			
	}
}
