/*
 * Deploys deployment units through Deployer, passing the -du include list, the -xd exclude list
 * and the force, exit-point and no-validation flags. executeImpl rejects any unnamed argument,
 * copies the options into fields, sets the lazy context and calls deploy. Its result is returned
 * unchanged unless an exception maps to another code. Validation problems become VALIDATOR_ERROR
 * or VALIDATOR_WARNING, unknown units become 100, and having no units to deploy only logs a
 * warning.
 */
package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.deploy.Deployer;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigValidationException;
import com.mellano.config.core.exception.NoDeploymentUnitsToDeployException;
import com.mellano.config.core.exception.NonExistingDeploymentUnitsException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;

import java.util.Iterator;
import java.util.List;

public class Deploy extends CommandBase{
    
    /**
     * These fields are filled from the parsed options in executeImpl and passed straight to
     * Deployer.deploy.
     */
    private List m_deployUnits;
    private List m_excludeDeployUnits;
    private boolean m_forceDeploy;
    /**
     * True when --novalidation was given, so executeImpl passes its negation as shouldValidate.
     */
    private boolean m_validateConfig;
    private boolean m_enableExitPointValidation;
	
	public static final String DEPLOY_UNITS_SHORT = "-du";
	
	public static final String DEPLOY_UNITS_LONG = "--deployunits";
	
	public static final String EXCLUDE_DEPLOY_UNITS_SHORT = "-xd";
	
	public static final String EXCLUDE_DEPLOY_UNITS_LONG = "--excludedeployunits";
	
	public static final String FORCE_DEPLOY_SHORT = "-fd";
	
	public static final String FORCE_DEPLOY_LONG = "--enforcedeploy";
    
	public static final String NO_VALIDATION_SHORT = "-n";

	public static final String NO_VALIDATION_LONG = "--novalidation";
	
	public static final String HELP_LINE_HEADER = "Usage: acfg_deploy [options]";

	public Deploy(final String[] argsLine) {
		super(argsLine);
	}

	/**
	 *execute function to deploy deployment units. </br> 
	 * [Usage]: acfg_deploy [options] </br>
	 * Options: </br>
     * [ --deployunits | -du <unit names>] : The names of the deploy units the command would deploy. </br> 
     * [ --excludedeployunits, -xd  <unit names>] : The names of the deploy units the command would exclude. </br> 
     * [ --enforcedeploy | -fd] : Flag to enforce the deployment units to deploy.</br> 
     * [-validateexitpoint |-vep] : Enables exit point validation. </br>
     * [ --novalidation | -n ] : Deploys without validating the configuration.</br> 
	 * @return retVal the run result.
	 * @throws ConfigException if there is a problem with the XML.
	 */
	@Override
	public int executeImpl() throws ConfigException {

		int successFlag = 0;
		final List args = m_validOptions.getUnnamedPrmPathLst();

        // Unnamed arguments are joined into one string, e.g. a and b give " a b", trimmed to "a
        // b", and are reported with the command name and code 100.
        if (! ConfigUtil.isEmptyList(args)){
			final Iterator iter = args.iterator();
            StringBuffer argsList = new StringBuffer();

			while (iter.hasNext()) {
				argsList.append(" ").append((String) iter.next());
			}
			// unnamed arguments are not accepted by this command
			m_cliLogger.error("config_CliInvalidArgument", new Object[] {argsList.toString().trim(), 
					          m_validOptions.getCommandName()});
			return 100;
        }
        
        m_deployUnits = m_validOptions.getPrm(DEPLOY_UNITS_SHORT);
        m_excludeDeployUnits = m_validOptions.getPrm(EXCLUDE_DEPLOY_UNITS_SHORT);
        m_forceDeploy = m_validOptions.isFlagUsedInCommand(FORCE_DEPLOY_SHORT);
        m_enableExitPointValidation = m_validOptions.isFlagUsedInCommand("-vep");
        m_validateConfig = m_validOptions.isFlagUsedInCommand(NO_VALIDATION_SHORT);
        
        final Deployer deployer = new Deployer();
        // The context is set up only after the arguments pass and before deploy receives
        // m_configMng.
        setLazyConfigContext();
        
        try{    
             successFlag = deployer.deploy((MutableConfigManager)m_configMng, m_deployUnits, m_excludeDeployUnits,
              	  				               m_forceDeploy, m_enableExitPointValidation, !m_validateConfig/*shouldValidate*/);
        } catch (final ConfigValidationException e){
           	final FixableErrorList err = e.getErrList();
            // Errors take precedence over warnings, so a list holding both returns
            // VALIDATOR_ERROR; a list with neither falls through to return successFlag, still 0
            // because deploy did not return.
            if (err.isError()){
            	m_cliLogger.error("config_cliValidationProblemsDeploy", ConfigUtil.formatValidatorMessages(err));
    			return ReturnCodes.VALIDATOR_ERROR;
            }
            if(err.isWarning()){
                m_cliLogger.warning("config_cliValidationProblemsDeploy", ConfigUtil.formatValidatorMessages(err));
    			return ReturnCodes.VALIDATOR_WARNING;	
            }		
       } catch (final NoDeploymentUnitsToDeployException e){
            // Having no units to deploy is only a warning; the method then returns successFlag,
            // which is 0 because the assignment above never completed.
            m_cliLogger.warning("config_CliErrorMessages", new Object[]{e.getMessage()});
        } catch (final NonExistingDeploymentUnitsException e){
        	// Naming units that do not exist is an error and returns 100.
        	m_cliLogger.error("config_CliErrorMessages", new Object[]{e.getMessage()});
			return 100;      
        } 
		
		return successFlag;
	}

	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}       

	@Override
	public FlagInfo[] getValidArgs() {
		// The two unit-list flags use the longer FlagInfo constructor; -vep is named by literal
		// strings both here and in executeImpl, so the two must change together.
		final FlagInfo[] validArgs = { 
                new FlagInfo(DEPLOY_UNITS_LONG,
		                     DEPLOY_UNITS_SHORT,
				             true, 
				             false, 
				             "*",
				             m_cliLogger.format("config_CliDeployUnitsDesc"), 
				             null,
				             true),
                new FlagInfo(EXCLUDE_DEPLOY_UNITS_LONG, 
		                     EXCLUDE_DEPLOY_UNITS_SHORT, 
	  			             true, 
				             false, 
				             null,
				             m_cliLogger.format("config_CliDeployExcludeDeployDesc"), 
				             null,
				             true), 
			    new FlagInfo(FORCE_DEPLOY_LONG, 
		                     FORCE_DEPLOY_SHORT,
				             false, 
				             false, 
				             null,
				             m_cliLogger.format("config_CliDeployForceDeployDesc"), 
				             null),
                new FlagInfo("--validateexitpoint", 
		                     "-vep",
		                     false, 
		                     false, 
		                     null, 
		                     m_cliLogger.format("config_cliValidateExitPointFlagDesc")), 
	            new FlagInfo(NO_VALIDATION_LONG, 
		                     NO_VALIDATION_SHORT,
				             false, 
				             false, 
				             null, 
				             m_cliLogger.format("config_CliNoValidationFlagDesc"))
		};
		return validArgs;
	}

}
