/*
 * Carries a generator's name, fully qualified class name and Properties parameters. Deployer
 * instantiates the named class, so it must implement Generator and have a public no-argument
 * constructor, and passes this object to it.
 */
package com.mellano.config.core.deploy.data;

import java.util.Properties;

public class GeneratorData {
  private String m_name;
  private String m_generatorClass;
  private Properties m_generatorParams;

  public GeneratorData() {
  }

  public GeneratorData(String name, String generatorClass, Properties props) {
    this.m_name = name;
    this.m_generatorClass = generatorClass;
    this.m_generatorParams = props;
  }

  public void setGeneratorClass(String generatorClass) {
    this.m_generatorClass = generatorClass;
  }

  public String getGeneratorClass() {
    return m_generatorClass;
  }

  public void setGeneratorParams(Properties params) {
    this.m_generatorParams = params;
  }

  public Properties getGeneratorParams() {
    return this.m_generatorParams;
  }
  public void setName(String name) {
  	this.m_name = name;
  }
  
  public String getName() {
  	return this.m_name;
  }
  /**
   * Compares name, class and parameters using equals called on this object's fields, so all three
   * must be non-null here; the argument's fields may be null.
   */
  public boolean isSame(GeneratorData generatorData) {
  	boolean equals = false;
  	if( m_name.equals(generatorData.getName())
  		&& m_generatorClass.equals(generatorData.getGeneratorClass())
  		&& m_generatorParams.equals(generatorData.getGeneratorParams())) {
  		equals = true;	
  	}
  	
    return equals;
  }
  public String toString() {
  	StringBuffer sb = new StringBuffer();
  	sb.append("name = ");
  	sb.append(m_name);
  	sb.append("; generator Class = ");
  	sb.append(m_generatorClass);
  	sb.append("; generator Params = ");
  	sb.append(m_generatorParams);
  	
    return sb.toString();	
  }

}
