package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;

import java.util.Iterator;
import java.util.List;

/**
 * GetNode command class for Command Line
 * Usage: acfg_getnode [options] &lt;xpath&gt; [&lt;xpath&gt; ..]
 */
public class GetNode extends CommandBase {
	
	public static final String GET_VALUE_SHORT = "-v";
	public static final String GET_VALUE_LONG = "--val";
	public static final String CHECK_NODE_EXIST_SHORT = "-c";
	public static final String CHECK_NODE_EXIST_LONG = "--check";
	public static final String LIST_PARAMETERS_SHORT = "-l";
	public static final String LIST_PARAMETERS_LONG = "--list";
	
	public static final String HELP_LINE_HEADER = "Usage: acfg_getnode [options] <xpath> [<xpath> ..]";

	/**
	 * Public constructor 
	 * @param argsLine arguments
	 */
	public GetNode(String[] argsLine) {
		super(argsLine);
	}

	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}

	@SuppressWarnings("nls")
	@Override
	public FlagInfo[] getValidArgs() {
		
		// -c cannot be combined with -v or -l, and -v and -l each exclude -c. Only -o takes a
		// value.
		return new FlagInfo[] 
		  {
				  /* long flag , short flag , has value , is leading optional, default values, description, excluded flags */ 
				  new FlagInfo(GET_VALUE_LONG, GET_VALUE_SHORT , false, true, null, m_cliLogger.format("config_CliGetNodeValueFlagDesc"), new String[] {CHECK_NODE_EXIST_SHORT} ),
				  /* long flag , short flag , has value , is leading optional, default values, description, excluded flags */
				  new FlagInfo(CHECK_NODE_EXIST_LONG, CHECK_NODE_EXIST_SHORT , false, false, null, m_cliLogger.format("config_CliCheckNodeExistFlagDesc"), new String[] {GET_VALUE_SHORT, LIST_PARAMETERS_SHORT} ),
				  /* long flag , short flag , has value , is leading optional, default values, description, excluded flags */
				  new FlagInfo(LIST_PARAMETERS_LONG, LIST_PARAMETERS_SHORT , false, false, null, m_cliLogger.format("config_CliListParamsFlagDesc"), new String[] {CHECK_NODE_EXIST_SHORT} ),
				  new FlagInfo("--out", "-o" , true, false, null, m_cliLogger.format("config_CliOutFlagDesc") ),
		  };
	}

	@Override
	public int executeImpl() throws ConfigException {
		int retCode = 0;
		List nodeNames = m_validOptions.getUnnamedPrmPathLst();
		
		// None of -v, -l or -c was given, so the -v and -l flag infos are registered as defaults
		// before the lookup runs.
		if (!m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT) &&
			!m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT) &&
			!m_validOptions.isFlagUsedInCommand(CHECK_NODE_EXIST_SHORT)
			) { // case we run the command only with path
			
			if (!ConfigUtil.isEmptyList(nodeNames)) { // we have node paths
				// do the default flags
				m_validOptions.addDefaultFlags(new FlagInfo[] {
						/* long flag , short flag , has value , is leading optional, default values, description, excluded flags */
						new FlagInfo(GET_VALUE_LONG, GET_VALUE_SHORT , false, true, null, m_cliLogger.format("config_CliGetNodeValueFlagDesc"), new String[] {CHECK_NODE_EXIST_SHORT} ),
						/* long flag , short flag , has value , is leading optional, default values, description, excluded flags */
						new FlagInfo(LIST_PARAMETERS_LONG, LIST_PARAMETERS_SHORT , false, false, null, m_cliLogger.format("config_CliListParamsFlagDesc"), new String[] {CHECK_NODE_EXIST_SHORT} )
				});
				setConfigContext(false);
				retCode = retrieveNodesValues(nodeNames);
			} else { // no default must be set
				//print error and return
				m_cliLogger.error("config_EmptyNodeName");
				// 100 is returned whenever no node path is given, both here and in the flagged
				// branch.
				retCode = 100;
			}
		} else { // we have flags
				
				setConfigContext(false);
				
				if (ConfigUtil.isEmptyList(nodeNames)) {
					m_cliLogger.error("config_EmptyNodeName");
					retCode = 100;
				} else {
					retCode = retrieveNodesValues(nodeNames);
				}
		}

		return retCode;
	}
	
	/**
	 * Appends output for every path in order. An empty path stops at once with 100, and output
	 * already appended for earlier paths is kept. A path with no match sets 11 but the loop goes
	 * on, and a later match never resets it, so any single miss makes the whole command return 11.
	 */
	private int retrieveNodesValues(List path) throws ConfigException {
		Iterator iter = path.iterator();
		String nodeName = "";
		int retCode = 0;
		
		while (iter.hasNext()) {
			nodeName = (String) iter.next();
			
			if (ConfigUtil.isEmptyString(nodeName)) {
				m_cliLogger.error("config_EmptyNodeName");
				return 100;
			}
			
			List res = ((ExpandedNode) m_configRootNode).getNodesWithinEffRootAllChildrenNoTemplates(nodeName);

			if (ConfigUtil.isEmptyList(res)) {
				// With -c a missing node is an expected answer, so it is logged as info rather
				// than error. The return code is still 11.
				if (!m_validOptions.isFlagUsedInCommand(CHECK_NODE_EXIST_SHORT)) {
					m_cliLogger.error("config_NodeNotFound", new Object[] {nodeName});
				} else {
					m_cliLogger.info("config_NodeNotFound", new Object[] {nodeName});
				}
				
				retCode = ReturnCodes.MISSING_NODE;
				
			} else { // we found the node
				// With -c nothing is written to the output, and the result is carried only by the
				// return code.
				if (!m_validOptions.isFlagUsedInCommand(CHECK_NODE_EXIST_SHORT)) {
					Iterator iterNodesVal = res.iterator();
					CNode tmpNode = null;
					while (iterNodesVal.hasNext()) {
						tmpNode = (CNode) iterNodesVal.next();
						String nodeVal = tmpNode.getString();
						
						// Empty values are normalized to "", so each matched node still gets its
						// own output line.
						if (ConfigUtil.isEmptyString(nodeVal)) {
							nodeVal = "";
						}

						// default should be getvalue only
						// if both -v and -l flags are supplied then disply node path and then value
						// if only value flag is supplied display only the node value
						
						if (m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT) && m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) {
							// Lines use a tab separator and always end in CRLF, whatever the
							// platform.
							m_outputRes.append(tmpNode.getPath()).append("\t").append(nodeVal).append("\r\n");
						} else if (m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT)) {
							m_outputRes.append(nodeVal).append("\r\n");
						} else if (m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) { // only list parameters flag
							// If neither -v nor -l is set, nothing is appended for this node.
							m_outputRes.append(tmpNode.getPath()).append("\r\n");
						}

					}		
				}
			}
		}

		return retCode;
	}
}
