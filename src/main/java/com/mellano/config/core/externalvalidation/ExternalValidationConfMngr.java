/*
 * Reads the rule nodes under the ValidationList child of the external validation node in a
 * manager's tree and turns each into a rule object. getExternalValidationConfiguration gets those
 * nodes from getExternalValidations. For each one, createExternalValidationRule picks a type code
 * from the node's reflected nodes, asks ExternalValidationRule for an instance, initializes it and
 * keeps it only when it is enabled. A rule that throws ConfigException is logged and skipped so
 * the remaining rules still load.
 */
package com.mellano.config.core.externalvalidation;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.externalvalidation.data.ExternalValidationConfiguration;
import com.mellano.config.core.externalvalidation.data.ExternalValidationRule;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class reads the external validation data from the configuration.
 * It retrieves only the information that is related to rules definitions, 
 * since the function will be called only from the ExternalValidation class.
 */
public class ExternalValidationConfMngr {
	
     public static String externalValidationPath = "mellanoCommon/config/ExternalValidation";
     /**
      * Resolves to "mellanoCommon/config/ExternalValidation/ValidationList"; it is used only in
      * log and error messages, while the lookup itself goes through
      * getChildNode("ValidationList").
      */
     private static String externalValidationsPath =
             ExternalValidationConfMngr.externalValidationPath + "/" + "ValidationList";

    private IConfigLogger m_logger;
    
	public ExternalValidationConfMngr() {
		m_logger = ConfigLogManager.getInstance().getLogger( getClass().getName() );
	}

	/**
	 * This method will retrieve the external validation rules from the given manager
	 * 
	 * @return ExternalValidationConfiguration with all enabled rules, or null if
	 *         there are no rules to load
	 */
	public ExternalValidationConfiguration getExternalValidationConfiguration(
			MutableConfigManager manager) throws ConfigException {
		ExternalValidationConfiguration externalValidationConfiguration = new ExternalValidationConfiguration();
		List externalValidations = new ArrayList();

		List children = getExternalValidations(manager);
		// A null result (no tree root, or an empty rule list) makes the whole method return null,
		// and ExternalValidation.validate then returns its empty error list.
		if (children == null)
			return null;
		
		ExpandedNode child=null;
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			child = (ExpandedNode) iter.next();
			ExternalValidationRule externalValidationRule = null;
			try {
				externalValidationRule = createExternalValidationRule(child);
				if (externalValidationRule != null)
					externalValidations.add(externalValidationRule);
			} catch (ConfigException ce) {
				// Logging instead of rethrowing lets one broken rule node fail alone without
				// stopping the loop.
				m_logger.error(
						"config_ExternalValidationFailedToLoadValidationRule",
						new String[] { child.getName() }, ce);
			}
		}

		externalValidationConfiguration.setValidations(externalValidations);

		// The configuration is still returned with an empty list, for example when every rule is
		// disabled or has no instance for its type.
		if (externalValidations.size() == 0) {
			m_logger.info("config_ExternalValidationsNoexternalValidationsToRun",
					externalValidationsPath); //$NON-NLS-1$
		}
		return externalValidationConfiguration;
	}

	private List getExternalValidations(MutableConfigManager manager)
	throws ConfigException {
		// A manager with no tree root is treated as having nothing to validate rather than as an
		// error.
		if (manager.getRoot() == null)
			return null;
		
		CNode externalValidationRoot=
			manager.getRoot().getNode(
					externalValidationPath);

		// A missing ExternalValidation or ValidationList node is a hard error, unlike an empty
		// list, which only warns.
		if (externalValidationRoot == null) {
			String message = m_logger.format(
					"config_ExternalValidationNoexternalValidationRootNode",
					externalValidationPath);
			throw new ConfigException(message);
		}

		ExpandedNode node = (ExpandedNode)externalValidationRoot.getChildNode("ValidationList");
	
		if (node == null) {
			String message = m_logger.format(
					"config_ExternalValidationNoValidationRulesNode",
					externalValidationsPath);
			throw new ConfigException(message);
		}
		
		if (node.getChildren() == null || node.getChildren().size()==0)
		{
			m_logger.warning(
					"config_ExternalValidationNoValidationRules");
			return null;
		}
		
		return node.getChildren();
	}

	

	private ExternalValidationRule createExternalValidationRule(
			ExpandedNode externalValidationRuleNode)
			throws ConfigException {
		/*
		 * get the external validation rule type - this defines the instance of
		 * the validation rule
		 */
		int validationRuleType = getExternalValidationType(externalValidationRuleNode);

		ExternalValidationRule externalValidationRule = ExternalValidationRule
				.getInstance(validationRuleType);

		// Returning null rather than throwing means the caller skips this node without logging the
		// load-failure message.
		if (externalValidationRule == null) {
			m_logger.error(
					"config_ExternalValidationNoExternalValidationInstance", //$NON-NLS-1$
					"" + externalValidationRuleNode.getName()); //$NON-NLS-1$
			return null;
		}

		externalValidationRule.initialize(externalValidationRuleNode);

		// Only enabled rules are kept; a disabled rule returns null and is left out of the list.
		if (externalValidationRule.isEnabled())
			return externalValidationRule;
		else
			return null;
	}

	private int getExternalValidationType(
			ExpandedNode externalValidationRuleNode)
	throws ConfigException {
		// The first reflected node whose name matches wins; reflected nodes [Base, DBValidation,
		// XMLValidation] give 2.
		List reflectedNodes = externalValidationRuleNode.getReflectedNode();
		for (Iterator iter = reflectedNodes.iterator(); iter.hasNext();) {
			ExpandedNode baseRule = (ExpandedNode) iter.next();
			String name = baseRule.getName();
			// rule type codes: 1 = XML, 2 = DB, 3 = property
			if (name.equals("XMLValidation"))
				return 1;
			else if (name.equals("DBValidation"))
				return 2;
			else if (name.equals("PropertyValidation"))
				return 3;
		}

		// -1 means no known base rule was found among the reflected nodes.
		return -1;
	}

}
