package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;

import java.util.Map;

/**
 * This <code>Generator</code> implementation is a default implementation - a
 * NullGenerator<br>
 * that generates no runtime format and returns <code>null</code>.
 * This NullGenerator is associated for example with Transporters which
 * manage to live without Generators, because they don't have to translate
 * the SSC format to a runtime format.
 *
 * @see Generator
 */

public class DefaultGenerator implements Generator {

    /**
     * Always returns null, whatever the inputs. Neither DefaultTransporter nor DatabaseTransporter
     * reads its generatorProduct argument, so pairing them with this generator loses nothing.
     */
    public Map generateRuntimeFormat(GeneratorData generatorData,
                    MutableConfigManager configManager)
                    throws ConfigException {

        return null;
    }

} // class
