/*
 * Contract for a pluggable step that turns generator settings and the configuration model into a
 * map of runtime products.
 */
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;

import java.util.Map;

public interface Generator 
{
  public Map generateRuntimeFormat(GeneratorData generatorData, MutableConfigManager configManager) throws ConfigException;
}
