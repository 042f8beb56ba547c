/*
 * Holds the result of choosing units for one deployment: the units to run, the names of units that
 * failed, and lists of missing include and exclude units. Setters store the caller's list itself
 * rather than a copy. Deployer adds failed names directly into the list returned by
 * getFailedDeploymentUnits.
 */
package com.mellano.config.core.deploy.data;

import java.util.ArrayList;
import java.util.List;

public class DeploymentConfiguration {
  private List m_deploymentUnits; //contains DeploymentUnit	 
  private List m_failedDeployUnits; //contains DeploymentUnit names
  private List m_missingExcludeDeployUnits;
  private List m_missingIncludeDeployUnits;
  
  
  /**
   * Only the two main lists start empty; the missing-unit lists stay null until their setters are
   * called.
   */
  public DeploymentConfiguration() {
    super();
    this.m_deploymentUnits = new ArrayList();
    this.m_failedDeployUnits = new ArrayList();
  }
  
  public void setDeploymentUnits(List units) {
  	this.m_deploymentUnits = units;
  }
  
  public List getDeploymentUnits() {
  	return this.m_deploymentUnits;
  }
  
  public void setFailedDeploymentUnits(List units) {
  	this.m_failedDeployUnits = units;
  }
  public List getFailedDeploymentUnits() {
  	return this.m_failedDeployUnits;
  }
  
  /**
   * Writes a header and then each entry for every non-empty list, with entries joined without
   * separators; an empty configuration gives an empty string.
   */
  public String toString() {
  	StringBuffer sb = new StringBuffer();
  	DeploymentUnit du = null;
  	
    if(this.m_deploymentUnits.size() > 0) {
    	sb.append("Deployment Units: \n");
    	for(int i = 0; i < this.m_deploymentUnits.size(); i++) {
    		du = (DeploymentUnit)this.m_deploymentUnits.get(i);
    		sb.append(du);
    	}
    }
    if(this.m_failedDeployUnits.size() > 0) {
    	sb.append("FAiled Deployment Units: \n");
    	for(int i = 0; i < this.m_failedDeployUnits.size(); i++) {
    		sb.append((String)this.m_failedDeployUnits.get(i));
    	}	
    }
    
    return sb.toString();
  }

public List getMissingExcludeDeployUnits() {
	return m_missingExcludeDeployUnits;
}

public void setMissingExcludeDeployUnits(List excludeDeployUnits) {
	m_missingExcludeDeployUnits = excludeDeployUnits;
}

public List getMissingIncludeDeployUnits() {
	return m_missingIncludeDeployUnits;
}

public void setMissingIncludeDeployUnits(List includeDeployUnits) {
	m_missingIncludeDeployUnits = includeDeployUnits;
}
   	
}
