package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.externalvalidation.ExternalValidation;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;

import java.util.List;

/** The acfg_extvalidate command of the Configuration CLI. */
public class ExtValidate extends CommandBase {
	
	public static final String HELP_LINE_HEADER = "Usage: acfg_extvalidate [options]";
	
	/** {@inheritDoc} */
	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}

	/** CTOR for ExtValidate. Passes the given arguments array to it's super class to parse it.
	 * 
	 * @param argsLine - CLI arguments for the tool */
	public ExtValidate(String[] argsLine) {
		super(argsLine);
	}

	/** The acfg_extvalidate valid arguments. */
	@Override
	public FlagInfo[] getValidArgs() {
		return new FlagInfo[] {};
	}

	/** {@inheritDoc} */
	@Override
	public int executeImpl() throws ConfigException {
		int retCode = 0;

		List arguments = m_validOptions.getUnnamedPrmPathLst();

		// This command takes no positional arguments. Any argument given ends with 100 and skips
		// validation.
		if (ConfigUtil.isEmptyList(arguments)) {
			// The context must be loaded before validateExtConfiguration, which takes the manager
			// from the root node.
			setConfigContext(true);
			retCode = validateExtConfiguration();
		} else {
			m_cliLogger.error("config_NotNeededArguments");
			return 100;
		}

		return retCode;
	}

	/** External validation flow.
	 * 
	 * @return - The exit code of the tool, 0 means OK, otherwise NOK.
	 * @throws ConfigException */
	private int validateExtConfiguration() throws ConfigException {
		ExternalValidation extValidation = new ExternalValidation();

		MutableConfigManager mutableConfigManager = (MutableConfigManager) ((MutableNode) m_configRootNode)
				.getConfigManager();
		FixableErrorList errorList = extValidation.validate(mutableConfigManager);

		// Errors take precedence over warnings. Any error gives 42, warnings alone give 41, and an
		// empty list gives 0; messages are logged at the matching level.
		if (errorList.isError()) {
			m_cliLogger.error("config_cliValidationProblemsExtValidator", ConfigUtil.formatValidatorMessages(errorList));
			return ReturnCodes.VALIDATOR_ERROR;
		} else if (errorList.isWarning()) {
			m_cliLogger.warning("config_cliValidationProblemsExtValidator", ConfigUtil.formatValidatorMessages(errorList));
			return ReturnCodes.VALIDATOR_WARNING;
		}
		
		return 0;
	}
}
