package com.mellano.config.core.externalvalidation.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the external validation data stored in configuration.
 * This class holds the list of validations that are defined in the configuration under
 * ExternalValidation
 * But when reading the data from the configuration only the information that is related to rules 
 * will be returned and the 'connections' member will be empty, since the function will be called only
 * from ExternalValidation class.
 */
public class ExternalValidationConfiguration {

	/**
	 * Null until setValidations is called; ExternalValidationConfMngr always sets a list here,
	 * though the list may be empty.
	 */
	private List m_validationRules = null;

	/**
	 * ExternalValidationConfMngr never sets this, so it stays null in the configurations it
	 * builds.
	 */
	private Map m_connections = null;

	public Map getConnections() {
		return m_connections;
	}

	public void setConnections(Map connections) {
		m_connections = connections;
	}

	public void setValidations(List externalValidations) {
		m_validationRules = externalValidations;
	}
	
	public List getValidations()
	{
		return m_validationRules;
	}

	@Override
	public String toString() {
		// Each rule is printed on its own line; a null list prints only the header.
		StringBuffer externalValidationRulesString = new StringBuffer(
				"validation rules: \n");

		if (m_validationRules != null) {
			for (Iterator iter = m_validationRules.iterator(); iter.hasNext();) {
				ExternalValidationRule externalValidationRule = (ExternalValidationRule) iter
						.next();
				externalValidationRulesString.append(externalValidationRule);
				externalValidationRulesString
						.append("\n");
			}
		}

		return externalValidationRulesString.toString();
	}
}
