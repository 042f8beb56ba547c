package com.mellano.config.core.externalvalidation;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.externalvalidation.data.ExternalValidationConfiguration;
import com.mellano.config.core.externalvalidation.data.ExternalValidationRule;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.FixableErrorList;

import java.util.Iterator;
import java.util.List;

/**
 * ExternalValidation class is responsible for executing all validations that
 * located in externalValidationRoot node
 */
public class ExternalValidation {
	private IConfigLogger m_logger;
	private ExternalValidationConfMngr m_externalValidationConfMngr;
	private ExternalValidationConfiguration m_externalValidationConfiguration;
	@SuppressWarnings("unused")
	private int m_successFlag;
	private MutableConfigManager m_configManager;
	private FixableErrorList m_validationErrorList = null;

	/**
	 * This method is responsible for executing all validations that located in
	 * externalValidationRoot node
	 * 
	 * @param mutableConfigManager
	 *            the configuration we want to validate
	 * @return the list of validation errors found
	 * @exception ConfigException
	 *                if it's failed to find the root node
	 * 
	 */
	public FixableErrorList validate(MutableConfigManager mutableConfigManager)
			throws ConfigException {
		// init replaces the logger, configuration and error list on every call, so each call
		// returns a new list and nothing carries over from an earlier run.
		init(mutableConfigManager);

		// A null configuration means the root is missing or ValidationList has no children; the
		// empty list is returned and the finish message is not logged.
		if (m_externalValidationConfiguration == null) {
			return m_validationErrorList;
		}
		List validationRules = m_externalValidationConfiguration
				.getValidations();
		Iterator iter = validationRules.iterator();
		while (iter.hasNext()) {
			ExternalValidationRule externalValidationRule = (ExternalValidationRule) iter
					.next();
			// Rules run in list order and each appends its errors to the shared list.
			externalValidationRule.validate(m_validationErrorList);
		}
		m_logger.info("config_ExternalValidationFinish");

		return m_validationErrorList;
	}

	private void init(MutableConfigManager mutableConfigManager)
			throws ConfigException {
		m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
		m_logger.info("config_ExternalValidationStart");
		m_configManager = mutableConfigManager;
		m_externalValidationConfMngr = new ExternalValidationConfMngr();
		m_externalValidationConfiguration = m_externalValidationConfMngr
				.getExternalValidationConfiguration(m_configManager);
		m_successFlag = 0;
		m_validationErrorList = new FixableErrorList();
	}
}
