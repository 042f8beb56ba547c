/*
 * Contract for a pluggable step that delivers a generator's product map, which may be null, using
 * transporter settings and the configuration model.
 */
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;

import java.util.Map;

public interface Transporter 
{
	public void transport(MutableConfigManager configManager, TransporterData transporterData, Map generatorProduct) throws ConfigException;
}
