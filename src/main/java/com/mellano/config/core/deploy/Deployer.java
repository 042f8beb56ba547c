/*
 * Runs a deployment over a MutableConfigManager: it makes sure the repository is loaded,
 * optionally validates it, gets the deployment units from a DepConfManager, then handles each unit
 * in turn. For each unit, a Generator named by class in its GeneratorData may build a map of
 * products, which a Transporter named in its TransporterData then delivers. Units run one at a
 * time against the same manager. A failed unit is recorded by name and the rest still run, so
 * deploy returns 0 or 1 instead of throwing.
 */
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.DeploymentConfiguration;
import com.mellano.config.core.deploy.data.DeploymentUnit;
import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigValidationException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigClassLoader;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Deployer {
	
  private DepConfManager m_deploymentDescriptor;
  /**
   * Replaced by loadDeploymentConfiguration; its failed-unit list is filled during
   * generateAndTransport and read at the end of deploy.
   */
  private DeploymentConfiguration m_deploymentConfiguration;
  private IConfigLogger m_logger = null;	
  private MutableConfigManager m_configManager = null;
  /**
   * 0 when every unit deployed, 1 when at least one failed; init resets it so a reused Deployer
   * starts at 0.
   */
  private int m_successFlag;
  

  /**
   * C'tor 
   * 
   */
  public Deployer() {
    m_deploymentDescriptor = null;
    m_deploymentConfiguration = null;
    m_successFlag = 0;
  }
  
  /**
   * Executes the whole deployment process
   *
   */
  public int deploy(MutableConfigManager mgr, List deployUnits, List excludeDeployUnits, 
          boolean forceDeploy, boolean enableExitPointValidation, boolean validateConfig)
  throws ConfigException {
    this.m_configManager = mgr;
    // init must run first: it creates the logger every later step uses, and it initializes the
    // manager when its root is still null, which validate reads.
    init();
    //1. validation
    if (validateConfig){
      // No generator name is passed, so messages refer to the whole configuration; with errors and
      // no force this throws and nothing is deployed.
      this.validate(this.m_configManager, forceDeploy, null, enableExitPointValidation);
    }
    //2. load the deployment configuration
    loadDeploymentConfiguration(deployUnits, excludeDeployUnits);
    
    //3. generate and transport each deployment unit
    generateAndTransport(forceDeploy, validateConfig);
    //4. Check the status of the deployment
    if (m_deploymentConfiguration.getFailedDeploymentUnits().isEmpty()) {
        this.m_logger.info("config_DeploySuccess");
    }
    else {
      // At least one unit failed; the failed names are logged and 1 is returned rather than an
      // exception.
      m_successFlag = 1;
      this.m_logger.warning("config_DeployPartialSuccess", m_deploymentConfiguration.getFailedDeploymentUnits().toString());
    }
	
    return m_successFlag; //0 on success, 1 on partial success
  }
  
  
  /**
   * Deploys units in list order, running generateUnit only when a unit has generator data and then
   * transportUnit, so a unit without a generator is transported with a null product map. A
   * ConfigException from either step adds the unit's name to the failed list and the loop goes on;
   * for units A, B, C where B's transporter fails, the list ends as [B].
   */
  private void generateAndTransport(boolean forceDeploy, boolean validateConfig){
    Iterator iter = this.m_deploymentConfiguration.getDeploymentUnits().iterator();
    DeploymentUnit deploymentUnit = null;
    Map generatorProduct = null;
    // Captured once before the loop so the manager is reset to it after every unit, whatever that
    // unit's generator or transporter changed.
    XMLToResource originalResource = this.m_configManager.getXmlToResource();
    new SegmentList();
    while(iter.hasNext()) {
      deploymentUnit = (DeploymentUnit)iter.next();
      GeneratorData generator = deploymentUnit.getGenerator();
      generatorProduct = null;
      try {
        if(generator != null) {
          generatorProduct = this.generateUnit(deploymentUnit);
        }              
        this.transportUnit(generatorProduct, deploymentUnit);
      } catch (ConfigException e) {
        //Failed to deploy a DeploymentUnit - add it to the failed list
        this.m_deploymentConfiguration.getFailedDeploymentUnits().add(deploymentUnit.getName());
        //log error with the related exception
        this.m_logger.error("config_DeployFailedDeployUnit", 
            new String[]{deploymentUnit.getName(), e.getMessage()}, e);
      } finally {
      	//restore the original xmlToResource and segment list after each unit
	    this.m_configManager.setXMLToResourceImpl(originalResource);
        // A failure to restore the segment list is only logged against the current unit; it
        // neither marks the unit failed nor stops the loop.
        try {
          this.m_configManager.setSegmentListToAnotherLocation(originalResource);
        }catch(ConfigException e) {
          //log error with the related exception
          this.m_logger.error("config_DeployFailedDeployUnit", 
                new String[]{deploymentUnit.getName(), e.getMessage()}, e);          	
        }
      }
    }
  }
  /**
   * Instantiates the generator class by name through its public no-argument constructor, trying
   * the default class loader first and ConfigClassLoader only when the class is not found there.
   * Any instantiation or execution failure becomes a ConfigException, which generateAndTransport
   * records as a failed unit.
   */
  private Map generateUnit(DeploymentUnit deploymentUnit) throws  ConfigException{
	Map generatorMap = null;
    Generator generator = null;
    GeneratorData generatorData = deploymentUnit.getGenerator();
    if (generatorData == null){
      return null;
    }
    try {
      generator = (Generator)Class.forName(generatorData.getGeneratorClass()).newInstance();
    } catch(ClassNotFoundException e) {
      try {
        // Passing false loads the class without initializing it; static initializers then run when
        // newInstance creates the object.
        generator = (Generator)Class.forName(generatorData.getGeneratorClass(), false, ConfigClassLoader.getInstance()).newInstance();
      } catch (ClassNotFoundException ce) {
        String message = this.m_logger.format("config_DeployGeneratorInstance", generatorData.getGeneratorClass());
        throw new ConfigException(message, e);
      }catch (Exception ce) {
        String message = this.m_logger.format("config_DeployGeneratorInstance", generatorData.getGeneratorClass());
        throw new ConfigException(message, ce);
      }
    } catch(Exception e) {
      String message = this.m_logger.format("config_DeployGeneratorInstance", generatorData.getGeneratorClass());
      throw new ConfigException(message, e);
    }
    try {
      generatorMap = generator.generateRuntimeFormat(generatorData, this.m_configManager);
      this.m_logger.info("config_DeployGeneratorExecutionSucceed", generatorData.getName());
    } catch (Exception e) {
      String message = this.m_logger.format("config_DeployGeneratorExecutionFailed", generatorData.getName());
      throw new ConfigException(message, e);
    }	
    return generatorMap;
  }	

  /**
   * Resets per-run state so each deploy call starts with a new descriptor, an empty configuration
   * and a success flag of 0.
   */
  private void init() throws ConfigException {
	this.m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	this.m_logger.info("config_DeployStart");
    this.m_deploymentDescriptor = new DepConfManager();
    this.m_deploymentConfiguration = new DeploymentConfiguration();
    this.m_successFlag = 0;
    try {
    	// The repository is loaded only when the manager has no root yet; an already loaded model
    	// is kept as is.
    	if(this.m_configManager.getRoot() == null) {
    		this.m_configManager.initialize();
    	}
    }
    catch(ConfigException e) {
        String message = this.m_logger.format("config_DeployFailedLoadRepository", this.m_configManager.getRootXmlURI().getFile());
        throw new ConfigException(message, e);
    }
  }
 
  private void loadDeploymentConfiguration(List deployUnits, List excludeDeployUnits) throws ConfigException {
	// Replaces the empty configuration made by init with the units DepConfManager selects for the
	// given include and exclude lists.
	this.m_deploymentConfiguration = this.m_deploymentDescriptor.getDeploymentConfiguration(this.m_configManager, deployUnits, excludeDeployUnits);	  
    this.m_logger.info("config_DeployLoadDepConfigSucc", this.m_deploymentConfiguration.toString());
  }
  
  /**
   * Uses the same loading steps as generateUnit for the transporter class: default class loader,
   * then ConfigClassLoader, with each failure wrapped in a ConfigException. The product map is
   * null when the unit has no generator.
   */
  private void transportUnit(Map generatorProduct, DeploymentUnit deploymentUnit) throws ConfigException {
    Transporter transporter = null;
    TransporterData transporterData = deploymentUnit.getTransporter();
    try {
      transporter = (Transporter)Class.forName(transporterData.getTransporterClass()).newInstance();
    } catch(ClassNotFoundException e) {
      try {
        transporter = (Transporter)Class.forName(transporterData.getTransporterClass(), false, ConfigClassLoader.getInstance()).newInstance();
      } catch (ClassNotFoundException ce) {
        String message = this.m_logger.format("config_DeployGeneratorInstance", transporterData.getTransporterClass());
        throw new ConfigException(message, e);
      }catch (Exception ce) {
        String message = this.m_logger.format("config_DeployGeneratorInstance", transporterData.getTransporterClass());
        throw new ConfigException(message, ce);
      }
    } catch(Exception e) {
      String message = this.m_logger.format("config_DeployTransporterInstance", transporterData.getName());
      throw new ConfigException(message, e);
    }
    try {
      transporter.transport(this.m_configManager, transporterData, generatorProduct);
      this.m_logger.info("config_DeployTransportExecutionSucceed", transporterData.getName());
    } catch (Exception e){
      String message = this.m_logger.format("config_DeployTransportExecutionFailed", 
                                                new String[]{transporterData.getName(), e.getMessage()});
      throw new ConfigException(message, e);
    }
  }
  
  /**
   * Validates the whole model from its root and decides whether deployment may continue. With
   * errors and no force, it throws ConfigValidationException carrying the error list. Otherwise it
   * only logs: the NotValidDeploy keys when forced, or their WithWarnings variants when not, at
   * warning level if any warning was found and at error level otherwise.
   */
  private void validate(MutableConfigManager configManager, boolean forceDeploy, String generatorName, boolean enableExitPointValidation) throws ConfigException {
    boolean isError = false;
    boolean isWarning = false;
    Validator validator = new Validator();
    FixableErrorList errorList = null;
    if(enableExitPointValidation){
       errorList = validator.validate(configManager.getRoot(), 0);
    }
    else{
      errorList = validator.validate(configManager.getRoot(), 1);
    }
    isError = errorList.isError();
    isWarning = errorList.isWarning();
   if (isError || isWarning) {
    	//errors without a forced deploy: throw an exception carrying the error list
    	if (!forceDeploy && isError) {
    		String message = null;
    		
    		if(generatorName != null) {
              message = this.m_logger.format("config_DeployGeneratorNotValid", generatorName);           	
    		}
    		else {
    			message = this.m_logger.format("config_DeployConfigurationNotValid");
    		}
    		throw new ConfigValidationException(message, errorList);
    	}
    	//configuration is not valid - deploy is forced or in warning only. 
    	//log messages  
    	String generatorNotValidDeployMsg = "config_DeployGeneratorNotValidDeploy";
    	String configurationNotValidDeployMsg = "config_DeployConfigurationNotValidDeploy";
    	//not forced - only warnings reach this point, so use the warning messages
    	if (!forceDeploy) {
    		generatorNotValidDeployMsg = "config_DeployGeneratorNotValidDeployWithWarnings";
        	configurationNotValidDeployMsg = "config_DeployConfigurationNotValidDeployWithWarnings";    		
    	}
    	if(generatorName != null) {
    		if (isWarning) {
    			this.m_logger.warning(generatorNotValidDeployMsg, generatorName);
    		}
    		else {
    			this.m_logger.error(generatorNotValidDeployMsg, generatorName);
    		}
    	}
    	else {
    		if (isWarning) {
    			this.m_logger.warning(configurationNotValidDeployMsg);
    		}
    		else {
    			this.m_logger.error(configurationNotValidDeployMsg);
    		}
    	}
      }		
	}
  
}
