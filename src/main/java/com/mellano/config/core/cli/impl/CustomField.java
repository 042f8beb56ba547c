/*
 * Reads, sets or deletes custom attributes on the configuration nodes matched by the --nodepath
 * xpath. executeImpl first requires the path flag and at least one matching node, then chooses a
 * mode: --setfield runs setField, --delfield runs delField, and otherwise getField prints the
 * named fields to m_outputRes. Both writing modes reject --out and need --multi when the path
 * matches several nodes. They then validate the whole tree unless --novalidation is given, and
 * save it only when that result is 0. Read mode rejects --multi instead.
 */
package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomField extends CommandBase{
	public static final String NODE_NAME_SHORT = "-np";

	public static final String NODE_NAME_LONG = "--nodepath";

	public static final String SET_FIELD_SHORT = "-s";

	public static final String SET_FIELD_LONG = "--setfield";

	public static final String DEL_FIELD_SHORT = "-d";

	public static final String DEL_FIELD_LONG = "--delfield";

	public static final String NO_VALIDATION_SHORT = "-n";

	public static final String NO_VALIDATION_LONG = "--novalidation";

	public static final String MULTI_SHORT = "-mu";

	public static final String MULTI_LONG = "--multi";

	/**
	 * The three usage forms map to the three branches of executeImpl: plain names for reading,
	 * --setfield for name = value pairs and --delfield for names.
	 */
	public static final String HELP_LINE_HEADER = "Usage:" + "\n"
			+ "  acfg_customfield [options] --nodepath=<xpath> <name> [<name> ..]" + "\n" + "or:" + "\n"
			+ "  acfg_customfield [options] --nodepath=<xpath> --setfield <name> = <value> [<name> = <value> ..]" + "\n"
			+ "or:" + "\n"
			+ "  acfg_customfield [options] \u2013nodepath=<xpath> --delfield <name>  [<name>  ..]";

	/**
	 * @param argsLine
	 *            an array with all the command line arguments.
	 */
	public CustomField(final String[] argsLine) {
		super(argsLine);
	}

	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}

	@Override
	public FlagInfo[] getValidArgs() {
		final FlagInfo[] validArgs = { 
				new FlagInfo(NODE_NAME_LONG, NODE_NAME_SHORT, 
						true, true, null, m_cliLogger.format("config_CliCustomFieldNodeNameDesc")), 
				new FlagInfo(MULTI_LONG, MULTI_SHORT, 
						false, false, null, m_cliLogger.format("config_cliMultiNodeMatchesFlagDesc")),
				new FlagInfo(SET_FIELD_LONG, SET_FIELD_SHORT, 
						false, false, null, m_cliLogger.format("config_CliCustomFieldSetFieldDesc")),
				new FlagInfo(DEL_FIELD_LONG, DEL_FIELD_SHORT,
						false, false, null, m_cliLogger.format("config_CliCustomFieldDelFieldDesc")),
				new FlagInfo(NO_VALIDATION_LONG, NO_VALIDATION_SHORT, 
						false, false, null, m_cliLogger.format("config_CliNoValidationFlagDesc")),
				new FlagInfo("--out", "-o", 
						true, false, null, m_cliLogger.format("config_CliOutFlagDesc")) };
		return validArgs;
	}

	@Override
	public int executeImpl() throws ConfigException {
		int retCode = 0;

		// Without a node path nothing can be resolved, so the command stops with code 100 before
		// the configuration context is set up.
		if (!m_validOptions.isFlagUsedInCommand(NODE_NAME_SHORT)) {
			m_cliLogger.error("config_NodeNameNotProvided");
			return 100;
		}

		List nodePaths = m_validOptions.getPrm(NODE_NAME_SHORT);

		// Only the first --nodepath value is used; any further values are ignored.
		final String nodePath = (String) nodePaths.get(0);

		setLazyConfigContext();
		// In cli commands we want to get templates as well that are matched by RegEx.
		// There for we are providing to the method getNodesWithinEffRootNoMetadata the
		// parameter: false
		final List nodes = ((ExpandedNodeImpl) m_configRootNode).getNodesWithinEffRootNoMetadata(nodePath, false);
		if (ConfigUtil.isEmptyList(nodes)) {
			m_cliLogger.error("config_NodeNotFound", new Object[] { nodePath });
			return 100;
		}

		// Set is tested before delete, so when both -s and -d are given only setField runs.
		if (m_validOptions.isFlagUsedInCommand(SET_FIELD_SHORT)) {
			// Writing modes refuse --out with code 100, since setField and delField change the
			// tree and append nothing to m_outputRes.
			if (m_validOptions.isFlagUsedInCommand("-o")) {
				String[] optionsShowInMsg = {"--out" + "," + "-o" ,
											 SET_FIELD_LONG + "," + SET_FIELD_SHORT};				
				m_cliLogger.error("config_OutWithSet", optionsShowInMsg);
				return 100;
			}
			// A path matching several nodes changes all of them only with --multi; otherwise
			// MULTI_MATCHES is returned before any node is touched.
			if (nodes.size() > 1 && !m_validOptions.isFlagUsedInCommand(MULTI_SHORT)) {
				m_cliLogger.error("config_MultipleNodeMatchesWereFound", new Object[] { nodePath });
				return ReturnCodes.MULTI_MATCHES;
			}			
			retCode = setField(nodes);
		} else if (m_validOptions.isFlagUsedInCommand(DEL_FIELD_SHORT)) {
			if (m_validOptions.isFlagUsedInCommand("-o")) {
				String[] optionsShowInMsg = {"--out" + "," + "-o",
						 					 DEL_FIELD_LONG + "," + DEL_FIELD_SHORT};				
				m_cliLogger.error("config_OutWithSet", optionsShowInMsg);
				return 100;
			}
			if (nodes.size() > 1 && !m_validOptions.isFlagUsedInCommand(MULTI_SHORT)) {
				m_cliLogger.error("config_MultipleNodeMatchesWereFound", new Object[] { nodePath });
				return ReturnCodes.MULTI_MATCHES;
			}
			retCode = delField(nodes);
		} else {
			// In read mode --multi is rejected with code 100, because getField already lists every
			// matched node.
			if (m_validOptions.isFlagUsedInCommand(MULTI_SHORT)) {
				String[] optionsShowInMsg = {MULTI_LONG + "," + MULTI_SHORT ,
 						                     DEL_FIELD_LONG + "," + DEL_FIELD_SHORT + " , " + SET_FIELD_LONG + "," + SET_FIELD_SHORT};				
				m_cliLogger.error("config_MultiWithout", optionsShowInMsg);
				return 100;
			}
			retCode = getField(nodes);
		}

		return retCode;
	}

	/**
	 * For each node, appends its unique path and then one tab-separated name and value line per
	 * requested field; "*" lists every custom entry. A missing field does not stop the loop but
	 * makes the result MISSING_CUSTOM_FIELD, e.g. fields a and b with only a set print a's line
	 * and return that code.
	 */
	private int getField(final List nodes) throws ConfigException {

		int retVal = 0;

		final List fieldsNames = m_validOptions.getUnnamedPrmPathLst();

		for (Object nodeIter : nodes) {

			final MutableNode node = (MutableNode) nodeIter;

			m_outputRes.append(node.getUniquePath() + ": " + "\r\n");

			for (Object fieldIter : fieldsNames) {
				final String field = (String) fieldIter;
				CustomAttributesHandler handler = node.getCustomAttributesHandler();
				// A node without a handler keeps its path header but skips all its fields, and no
				// error code is set.
				if (handler == null) {
					break;
				}
				if (field.equals("*")) {
					final Set<Map.Entry<String, String>> customs = handler.getCustoms().entrySet();
					for(Map.Entry<String, String> iter: customs) {
						m_outputRes.append(iter.getKey() + "\t" + iter.getValue() + "\r\n");
					}
					continue;
				}
				final String value = handler.get(field);
				if (value != null) {
					m_outputRes.append(field + "\t" + value + "\r\n");
				} else {
					retVal = ReturnCodes.MISSING_CUSTOM_FIELD;
				}
			}
		}
		return retVal;
	}

	/**
	 * Names and values come from two parallel lists that are read again for each node, so every
	 * matched node receives the same pairs, e.g. color = red sets color to red on each node.
	 */
	private int setField(final List nodes) throws ConfigException {

		int retVal = 0;

		for (Object nodeIter : nodes) {
			final MutableNode node = (MutableNode) nodeIter;

			final Iterator fieldIter = m_validOptions.getUnnamedPrmPathLst().iterator();
			final Iterator valueIter = m_validOptions.getUnnamedPrmValueLst().iterator();
			while (fieldIter.hasNext()) {
				final String field = (String) fieldIter.next();
				final String value = (String) valueIter.next();

				// A missing value returns 100 at once, skipping the validation and saveTree steps
				// below.
				if (value == null) {
					m_cliLogger.error("config_CliSetCustomFieldNoParameters");
					return 100;
				}

				CustomAttributesHandler handler = node.getCustomAttributesHandler();
				if (handler == null) {
					break;
				}
				handler.set(field, value);

			}
		}

		// The whole tree from m_configMng's root is validated, not only the changed nodes, and a
		// nonzero result skips saving.
		if (!m_validOptions.isFlagUsedInCommand(NO_VALIDATION_SHORT)) {
			retVal = validateConfig(m_configMng.getRoot());
		}
		if (retVal == 0) {
			((MutableConfigManager) m_configMng).saveTree();
		}
		return retVal;
	}

	/**
	 * Removes each listed name from every matched node's custom attributes, with "*" removing each
	 * key returned by getCustoms; it then validates and saves exactly as setField does.
	 */
	private int delField(final List nodes) throws ConfigException {

		int retVal = 0;

		final List fieldsNames = m_validOptions.getUnnamedPrmPathLst();

		for (Object nodeIter : nodes) {

			final MutableNode node = (MutableNode) nodeIter;

			for (Object fieldIter : fieldsNames) {
				final String field = (String) fieldIter;
				CustomAttributesHandler handler = node.getCustomAttributesHandler();
				if (handler == null) {
					break;
				}
				if (field.equals("*")) {
					final Set<String> customs = handler.getCustoms().keySet();
					for(String iter: customs) {
						handler.remove(iter);
					}
					continue;
				}
				handler.remove(field);
			}
		}

		if (!m_validOptions.isFlagUsedInCommand(NO_VALIDATION_SHORT)) {
			retVal = validateConfig(m_configMng.getRoot());
		}
		if (retVal == 0) {
			((MutableConfigManager) m_configMng).saveTree();
		}
		return retVal;
	}

	
}
