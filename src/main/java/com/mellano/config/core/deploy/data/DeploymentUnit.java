/*
 * Pairs a unit name with the transporter that delivers it and an optional generator, which
 * Deployer skips when null. toString gives "u1: transporter = [T] generator = [G]", with T and G
 * being those objects' strings, and drops the generator part when it is null.
 */
package com.mellano.config.core.deploy.data;

public class DeploymentUnit {
	
  private String m_name;
  private GeneratorData m_generator;
  private TransporterData m_transporter;
	
  public DeploymentUnit(String name, GeneratorData generator, TransporterData transporter) {
    this.m_name = name;
    this.m_generator = generator;
    this.m_transporter = transporter;
  }
  
  public GeneratorData getGenerator() {
    return m_generator;
  }

  public String getName() {
    return m_name;
  }

  public TransporterData getTransporter() {
    return m_transporter;
  }

  public String toString() {
  	StringBuffer sb = new StringBuffer();
  	sb.append(this.m_name);
  	sb.append(": transporter = [");
  	sb.append(this.m_transporter);
  	if(this.m_generator != null) {
  	  sb.append("] generator = [");
  	  sb.append(this.m_generator);
  	}
  	sb.append("]");
  	
    return sb.toString();	
  }

}
