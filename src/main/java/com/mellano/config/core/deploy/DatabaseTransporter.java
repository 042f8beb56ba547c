/*
 * Uploads a deploy unit's configuration into a database resource. transport reads JdbcURL,
 * TableProperties, Username and Password from the transporter parameters and rejects a missing or
 * empty required value with a ConfigException. It then composes a destination address from the
 * URL, the table properties and the root resource name. A database resource built from that
 * address goes to the manager's forceSave with the unit's expand and flatten flags. The logger is
 * fetched afresh on each call and kept in the instance field.
 */
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.db.XMLClobToResourceImpl;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.Map;
import java.util.Properties;

/**
 * This <code>Transporter</code> implementation uploads the resource to
 * a database.
 * It expects a JDBC URL, a user name and an encrypted password.
 *
 * @see Transporter
 */
public class DatabaseTransporter implements Transporter {

    /**
     * Assigned at the start of every transport call, so it stays null until the first call and
     * afterwards holds the logger fetched by the latest call.
     */
    private IConfigLogger m_logger = null;

    /**
     * @see Transporter#transport(MutableConfigManager,TransporterData,Map)
     */
    public void transport(MutableConfigManager deployUnitConfigManager,
                    TransporterData transporterData, Map generatorProduct)
                    throws ConfigException {

        m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());

        // Extracting the parameters for the DataBase transporter
        // from the configuration object model.
        Properties transportParams = transporterData.getTransporterParams();

        if(transportParams == null) {
            String message =
                m_logger.format("config_DeployTransporterMissingParameter",
                                        "DestinationURL");
            throw new ConfigException(message);
        }

        String jdbcURL = (String) transportParams.get("JdbcURL");

        if(jdbcURL == null || jdbcURL.equals("")) {
            String message = m_logger.format("config_DeployTransporterMissingParameter", "JdbcURL");
            throw new ConfigException(message);
        }

        String tableProperties = (String) transportParams.get("TableProperties");
        tableProperties = ConfigUtil.combineValidTablePropertiesString(tableProperties);

        // The address grows in two steps: the table-property string goes after a "!" here, and the
        // root resource name is appended right after it with no separator. For JdbcURL "jdbc:x",
        // combined properties "P" and resource name "main.xml", the result is "jdbc:x!Pmain.xml".
        jdbcURL += "!" + tableProperties;

        if(deployUnitConfigManager.getXmlToResource() == null || deployUnitConfigManager.getXmlToResource().getResourceName() == null) {
            String message = m_logger.format("config_DeployTransporterUnableToGetNameOfRootConfigurationFile");
            throw new ConfigException(message);
        }

        jdbcURL += deployUnitConfigManager.getXmlToResource().getResourceName();

        String username = (String) transportParams.get("Username");
        if(username == null || username.equals("")) {
            String message =
                m_logger.format("config_DeployTransporterMissingParameter", "Username");
            throw new ConfigException(message);
        }

        String password = (String) transportParams.get("Password");

        if(password == null || password.equals("")) {
            String message =
                m_logger.format("config_DeployTransporterMissingParameter", "Password");
            throw new ConfigException(message);
        }

        try {
            // Decryption sits inside the try, so a ConfigException it raises is wrapped as well;
            // the wrapping message names the fully composed address, not the bare JdbcURL.
            password = deployUnitConfigManager.decrypt(password);

            Properties prop = new Properties();
            prop.put("username", username);
            prop.put("password", password);

            XMLClobToResourceImpl destinationResource = new
                XMLClobToResourceImpl(jdbcURL, prop);

            boolean expand = transporterData.shouldExpand();
            boolean flatten = transporterData.shouldFlattenInclude();
            deployUnitConfigManager.forceSave(destinationResource, expand, flatten);

        } catch (ConfigException ce) {
            String message =
                m_logger.format("config_DeployTransporterFAiledDeploy", (jdbcURL));
            throw new ConfigException(message, ce);
        }

    } // transport()

} // class
