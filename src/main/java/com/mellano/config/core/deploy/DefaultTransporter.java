/*
 * Copies a deploy unit's configuration into a directory. transport requires a non-empty
 * DestinationURL parameter and takes the file name of the manager's current file resource. It
 * saves the configuration under that name in the destination directory through saveAs, with the
 * transporter's expand and flatten flags. Any ConfigException from saving is rethrown wrapped in a
 * message naming the destination.
 */
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * This <code>Transporter</code> implementation is a default implementation<br>
 * that does no translation on the SSC format and saves it to the
 * destination directory under the same file name.
 *
 * @see DatabaseTransporter
 * @see Transporter
 */
public class DefaultTransporter implements Transporter {

    /**
     * Reassigned from the log manager at the start of every transport call, so it is null until
     * the first call on this instance.
     */
    private IConfigLogger m_logger = null;

    /**
     * @see Transporter#transport(MutableConfigManager,TransporterData,Map)
     */
    public void transport(MutableConfigManager deployUnitConfigManager,
                    TransporterData transporterData, Map generatorProduct)
                    throws ConfigException {

        m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());

        // Extracting the parameters for the File transporter
        // from the configuration object model.
        Properties transportParams = transporterData.getTransporterParams();

        if(transportParams == null) {
            String message =
                m_logger.format("config_DeployTransporterMissingParameter", "DestinationURL");
            throw new ConfigException(message);
        }

        String destinationURL = (String) transportParams.get("DestinationURL");

        if(destinationURL == null || destinationURL.equals("")) {
            String message =
                m_logger.format("config_DeployTransporterMissingParameter", "DestinationURL");
            throw new ConfigException(message);
        }

        try {
            // The cast requires the manager's current resource to be file-based; any other
            // implementation raises ClassCastException, which the ConfigException catch below does
            // not wrap.
            String configFileName =
                ((XMLFileToResourceImpl)deployUnitConfigManager.getXmlToResource()).getFileName();

            // For DestinationURL "/opt/out" and file name "main.xml" on a system whose separator
            // is "/", the target becomes "/opt/out/main.xml".
            XMLToResource destinationResource = new
                XMLFileToResourceImpl(destinationURL + File.separator + configFileName);

            boolean expand = transporterData.shouldExpand();
            boolean flatten = transporterData.shouldFlattenInclude();
            deployUnitConfigManager.saveAs(destinationResource, expand, flatten);

        } catch (ConfigException ce) {
            String message =
                m_logger.format("config_DeployTransporterFAiledDeploy", (destinationURL));
            throw new ConfigException(message, ce);
        }

    } // transport()

} // class
