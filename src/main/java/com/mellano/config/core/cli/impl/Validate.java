package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;

import java.util.List;

/**
 * The validate command enables the user to validate the configuration element
 * matching a single xpath entered on the command line.
 */
public class Validate extends CommandBase {
  public static final String HELP_LINE_HEADER = "Usage: acfg_validate [options] <xpath>";

  public Validate(String[] argsLine) {
    super(argsLine);
  }

  @Override
  public String getHelpLineHeader() {
    return HELP_LINE_HEADER;
  }

  @Override
  public FlagInfo[] getValidArgs() {
    return new FlagInfo[] { 
    		new FlagInfo("--validateexitpoint", "-vep", false, false,
            null, m_cliLogger.format("config_cliValidateExitPointFlagDesc")) };
  }
  
  /*********************************************************************************
   * Perform validate command
   *
   * @return status code
   */
  @Override
  public int executeImpl() throws ConfigException {
    List nodeNames = m_validOptions.getUnnamedPrmPathLst();
    int retCode = 0;

    if (!ConfigUtil.isEmptyList(nodeNames)) {
    	
    	// Only one xpath is accepted, and extra ones are rejected with code 100.
    	if (nodeNames.size() > 1) {
    		m_cliLogger.error("config_cliOnlyOneNodeNameIsExpected");
    		return 100;
    	}
    	
    	setConfigContext(true);
      
      retCode = validateConfiguration((String) nodeNames.get(0));
    } else {
      m_cliLogger.error("config_EmptyNodeName");
      retCode = 100;
    }

    return retCode;
  }
  /*********************************************************************************
   *  Method validate the configuration based on the xpath given by the parameters the user entered in the command line.
   *
   *
   * @param  nodeName
   * @exception ConfigException
   * @return status code
   *********************************************************************************/
  private int validateConfiguration(String nodeName) throws ConfigException {
    List nodes;
    nodes = ((ExpandedNode) m_configRootNode).getNodesWithinEffRootAllChildren(nodeName);
    
    // No match returns 11.
    if (ConfigUtil.isEmptyList(nodes)) {
    	m_cliLogger.error("config_NodeNotFound",new Object[]{nodeName});
    	return ReturnCodes.MISSING_NODE;
    } else if(nodes.size() > 1) {
    	m_cliLogger.error("config_MultipleNodeMatchesWereFound",new Object[]{nodeName});
      return ReturnCodes.MULTI_MATCHES;
    }
    
    // Exactly one match remains, and only its subtree is validated.
    CNode tree = (CNode) nodes.get(0);
    return validateConfig(tree);
    
  }
}
