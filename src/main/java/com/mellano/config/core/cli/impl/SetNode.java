package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.CreateMultipleNodesException;
import com.mellano.config.core.exception.MultipleNodesMatchesException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.Fixable;
import com.mellano.config.core.validator.Validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Update the value of a node or create new node.
 */
public class SetNode extends CommandBase {
  public static final String XPATH_VALUE_PAIR_SHORT = "-i";
  public static final String XPATH_VALUE_PAIR_LONG = "--input";
  public static final String NO_VALIDATION_SHORT = "-n";
  public static final String NO_VALIDATION_LONG = "--novalidation";
  public static final String MULTI_SHORT = "-mu";
  public static final String MULTI_LONG = "--multi";
  public static final String HELP_LINE_HEADER =
      "acfg_setnode [options] <xpath> [<xpath> ...] [<xpath><space char>=<space char><value> ...]";

  public SetNode(String[] argsLine) {
    super(argsLine);
  }

  @Override
  public String getHelpLineHeader() {
    return HELP_LINE_HEADER;
  }
  
  @Override
  public FlagInfo[] getValidArgs() {
    return new FlagInfo[] {
        new FlagInfo(XPATH_VALUE_PAIR_LONG, XPATH_VALUE_PAIR_SHORT, false, false, null,
            m_cliLogger.format("config_CliXpathValueFlagDesc")),
        new FlagInfo(MULTI_LONG, MULTI_SHORT, false, false, null,
            m_cliLogger.format("config_cliMultiNodeMatchesFlagDesc")),
        new FlagInfo("--enforcewrite", "-F", false, false, null,
            m_cliLogger.format("config_CliForceWriteFlagDesc")),
        new FlagInfo(NO_VALIDATION_LONG, NO_VALIDATION_SHORT, false, false, null,
            m_cliLogger.format("config_CliNoValidationFlagDesc")),
        new FlagInfo("--validateexitpoint", "-vep", false, false,
        		null, m_cliLogger.format("config_cliValidateExitPointFlagDesc")) };
  }

  /*********************************************************************************
   * Main function of this class. Performing the command operation
   * 
   * @return status code
   * @exception ConfigException
   *********************************************************************************/
  @Override
  public int executeImpl() throws ConfigException {
    int retCode = 0;
    List nodeNames = m_validOptions.getUnnamedPrmPathLst();

    if (!ConfigUtil.isEmptyList(nodeNames)) {
      setLazyConfigContext();

      retCode = setNodesValues();
    } else {
      m_cliLogger.error("config_EmptyNodeName");
      // 100 is the usage error code. 107 means several matches, 108 means creating under several
      // matches, and 1 means a value was rejected.
      retCode = 100;
    }
    return retCode;
  }

  /*********************************************************************************
   * Method change the node value based on the parameters the user entered in the command line.
   * 
   * @return status code
   * @exception ConfigException
   *********************************************************************************/
  private int setNodesValues() throws ConfigException {
    // Paths and values are read in pairs, so the value list must hold one entry, possibly null,
    // for each path.
    Iterator pathIter = m_validOptions.getUnnamedPrmPathLst().iterator();
    Iterator valueIter = m_validOptions.getUnnamedPrmValueLst().iterator();
    String node = "";
    String nodeName = "";
    Object nodeObj;
    String nodeVal = "";
    int retCode = 0;
    CNode tmpNode = null;
    List nodes = null;

    while (pathIter.hasNext()) {
      node = (String) pathIter.next();
      nodeObj = valueIter.next();

      if (ConfigUtil.isEmptyString(node)) {
        m_cliLogger.error("config_CliSetNodeNoParameters");
        return 100;
      }

      nodeName = node;
      nodeVal = (String) nodeObj;

      // With -i every path must carry a value. Without -i no path may carry one; each path is then
      // only located or created.
      if (m_validOptions.isFlagUsedInCommand(XPATH_VALUE_PAIR_SHORT)) {
        if (nodeVal == null) {
          m_cliLogger.error("config_CliSetNodeNoParameters");
          return 100;
        }
      } else {
        if (nodeVal != null) {
          m_cliLogger.error("config_CliSetNodeMissingInputFlag");
          return 100;
        }
        nodeName = node;
      }

      try {
        // -mu lets a path that matches several existing nodes update all of them instead of
        // failing.
        nodes = addAllNodesInPath(nodeName, m_validOptions.isFlagUsedInCommand(MULTI_SHORT));
      } catch (MultipleNodesMatchesException e2) {
        m_cliLogger.error("config_MultipleNodeMatchesWereFound", new Object[] {nodeName});
        return ReturnCodes.MULTI_MATCHES;
      } catch (CreateMultipleNodesException e2) {
        m_cliLogger.error("config_cliCreateMultipleNodes", new Object[] {nodeName});
        return ReturnCodes.CREATE_MULTI_NODES;
      }

      // An empty result also covers a single match that is not a CNode, for which
      // addAllNodesInPath returns null.
      if (ConfigUtil.isEmptyList(nodes)) {
        m_cliLogger.error("configInvalidNodeMatch", new Object[] {nodeName});
        return 100;
      }

      Iterator nodeIter = nodes.iterator();
      while (nodeIter.hasNext()) {
        tmpNode = (CNode) nodeIter.next();
        if (tmpNode == null)
          return 100;
        // Without -i, the nodes have only been found or created, and no value is written.
        if (m_validOptions.isFlagUsedInCommand(XPATH_VALUE_PAIR_SHORT)) {
          if (!tmpNode.setValue(nodeVal)) {
            m_cliLogger.error("config_CliNodeUpdateFailed", new Object[] {nodeName, nodeVal});
            return 1;
          }
        }
      }
    }
    // performing validation to configuration file
    if (!m_validOptions.isFlagUsedInCommand(NO_VALIDATION_SHORT)) {
      retCode = validateConfig(m_configMng.getRoot());
    }

    // actually performing addition to configuration file
    if (retCode == 0)
      ((MutableConfigManager) m_configMng).saveTree();
    return retCode;
  }

  /**
   * Method gets a path name from the command line and looks for all the nodes which match that
   * path. If found -- it simply returns them. If not found, it fills the path with missing
   * nodes(assuming that a non existing node can only be positioned at the end of the path), and
   * returns the newly created nodes.
   * 
   * @param path
   * @param isAllowMultiChange
   * @return List
   * @throws ConfigException
   */
  private List addAllNodesInPath(String path, boolean isAllowMultiChange) throws ConfigException {
    CNode tmpNode = null;
    boolean exit = false;
    ArrayList nodesToBeCreated = new ArrayList();

    // note that the stopper while loop returns or breaks somewhere inside
    String tmpNodeName = path;
    String createNodeName = "";
    List nodes = null;
    while (!exit) {
      // checking if there is anything to go over
      if (ConfigUtil.isEmptyString(tmpNodeName)) {
        exit = true;
        continue;
      }
      // fetching the nodes list that constitute the next segment, if found complete filling the
      // path, else, adding the node to the list of nodes that have to be created
      nodes = ((MutableNode) m_configRootNode).getNodesWithinEffRootAllChildrenNoTemplates(tmpNodeName);
      if (ConfigUtil.isEmptyList(nodes)) {
        if (ConfigUtil.isEmptyString(tmpNodeName)) {
          exit = true;
          continue;
        }
        int index = tmpNodeName.lastIndexOf("/");
        // A path with no slash is a top-level name, so it is created under the config root.
        if (index > -1) {
          createNodeName = tmpNodeName.substring(index + 1, tmpNodeName.length());
          tmpNodeName = tmpNodeName.substring(0, index);
          // Each queued segment is checked before anything is created. An invalid name throws, and
          // the tree stays unchanged.
          checkNodeName(createNodeName, path);
          nodesToBeCreated.add(createNodeName);
        } else {
          checkNodeName(tmpNodeName, path);
          // got a single, top level node (param) thats to be created
          nodesToBeCreated.add(tmpNodeName);
          exit = true;
        }

        continue;
      }
      // checking if the next matches list constitute 1 match only, if so, it is allowed to
      // continue
      if (nodes.size() == 1) {
        Object obj = nodes.get(0);
        if (obj instanceof CNode)
          tmpNode = (CNode) obj;
        else
          return null;
        exit = true;
        continue;
      } else {
        // if there is multi-matches, but create mode is set to on (via the -mu flag) it returns
        // the
        // results
        if (isAllowMultiChange) {
          // Several matches are returned only when the whole path exists. Creating children under
          // several parents is refused.
          if (ConfigUtil.isEmptyList(nodesToBeCreated))
            return nodes;
          else
            throw new CreateMultipleNodesException("");
        }
        // if there is multi-matches to find in, an exeption will be thrown back to the command
        // stopping the change
        else {
          // if we already have nodes to be created (partial start) a throw an exeption
          if (!ConfigUtil.isEmptyList(nodesToBeCreated)) {
            throw new CreateMultipleNodesException("");
          } else {
            throw new MultipleNodesMatchesException("");
          }
        }
      }
    }

    // exit conidtion has been reseted, and now all the
    // found nodes, and tmpNode will start to fill the gap
    // in the list and return it to the command (Fixing them one by one)
    for (int i = nodesToBeCreated.size() - 1; i >= 0; i--) {
      // Creation starts at the config root when no prefix of the path matched.
      if (tmpNode == null) {
        tmpNode = m_configRootNode;
      }
      tmpNode = ((MutableNode) tmpNode).createChildNode((String) nodesToBeCreated.get(i));

    }
    ArrayList res = new ArrayList();
    // When nothing was queued, this is the existing single match. An empty path yields an empty
    // list.
    if (tmpNode != null)
      res.add(tmpNode);
    return res;
  }

  /**
   * @param nodeName
   * @param path
   * @throws ConfigException
   */
  private void checkNodeName(String nodeName, String path) throws ConfigException {
    Fixable validerr = null;
    // validating the node creation name given
    validerr = Validator.isValidNodeName(m_configRootNode, nodeName);

    if (validerr != null) {
      // error were found in the validity of the param given, quiting
      String msg =
          m_cliLogger.format("config_CliInvalidNodeCreationName",
              new Object[] {path, validerr.getDescription()});
      m_cliLogger.error("config_CliInvalidNodeCreationName", new Object[] {path,
          validerr.getDescription()});

      throw new ConfigException(msg);
    }
  }

}
