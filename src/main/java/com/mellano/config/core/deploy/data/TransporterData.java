/*
 * Carries a transporter's name, class name and Properties parameters, plus expand and
 * flatten-include flags that default to false and are read through the should methods. Deployer
 * instantiates the named class, which must implement Transporter with a public no-argument
 * constructor, and passes this object to its transport call.
 */
package com.mellano.config.core.deploy.data;

import java.util.Properties;

public class TransporterData {

  private String m_name;
  private String m_transporterClass;
  private Properties m_transporterParams;
  /**
   * The three-argument constructor leaves both flags false; they change only through their
   * setters.
   */
  private boolean expand = false;
  private boolean flattenInclude = false;

  public TransporterData() {
  	
  }

  public TransporterData(String name, String transporterClass, Properties props) {
    this.m_name = name;
    this.m_transporterClass = transporterClass;
    this.m_transporterParams = props;
  }

  public void setName(String name) {
  	this.m_name = name;
  }
  
  public void setExpand(boolean expand) {
	  this.expand = expand;
  }
  
  public boolean shouldExpand() {
	  return expand;
  }
  
  public void setFlattenInclude(boolean flattenInclude) {
	  this.flattenInclude = flattenInclude;
  }
  
  public boolean shouldFlattenInclude() {
	  return flattenInclude;
  }
  public String getName() {
  	return this.m_name;
  }
  public void setTransporterClass(String transporterClass) {
    this.m_transporterClass = transporterClass;
  }

  public String getTransporterClass() {
    return m_transporterClass;
  }

  public void setTransporterParams(Properties params) {
    this.m_transporterParams = params;
  }

  public Properties getTransporterParams() {
    return this.m_transporterParams;
  }

  public String toString() {
  	StringBuffer sb = new StringBuffer();
  	sb.append(this.m_name);
  	sb.append(": transporter Class = ");
  	sb.append(this.m_transporterClass);
  	sb.append("; transporter Params = ");
  	sb.append(this.m_transporterParams);
  	
    return sb.toString();	
  }

}
