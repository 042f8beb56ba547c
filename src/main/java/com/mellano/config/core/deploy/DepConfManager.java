/*
 * Builds the deployment plan from a configuration manager: each child of the
 * mellanoCommon/config/Deployer/DeploymentUnits node becomes a DeploymentUnit holding optional
 * generator data and required transporter data. The units are filtered by include and exclude name
 * lists. getDeploymentConfiguration first checks that every include or exclude entry other than
 * "*" names an existing unit, and aborts with NonExistingDeploymentUnitsException if one does not.
 * It then builds the units one by one, logging and recording the names of those whose
 * configuration fails instead of stopping. The same node lookup also serves getDeploymentUnitNames
 * for callers that only need the available names.
 */
package com.mellano.config.core.deploy;

import com.mellano.config.CNode;
import com.mellano.config.core.deploy.data.DeploymentConfiguration;
import com.mellano.config.core.deploy.data.DeploymentUnit;
import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.NoDeploymentUnitsToDeployException;
import com.mellano.config.core.exception.NonExistingDeploymentUnitsException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Handles building the <code>DeploymentConfiguration</code> object from a
 * <code>MutableConfigManager</code>.<br>
 * The building of the <code>DeploymentConfiguration</code> involves creating
 * a <code>DeploymentUnit</code> from each deployment-unit configuration branch
 * in the original configuration.
 *
 */
public class DepConfManager {

    /**
     * Created per instance at construction; used both for log entries and to format the messages
     * of thrown exceptions.
     */
    private IConfigLogger m_logger =
        ConfigLogManager.getInstance().getLogger(getClass().getName());

    /**
     * create deploymentConfiguration object
     */
    public DeploymentConfiguration getDeploymentConfiguration(MutableConfigManager manager,
                    List /*String*/ inDeployUnits, List /*String*/ excludeDeployUnits)
                    throws ConfigException {

        DeploymentConfiguration deploymentConfiguration = new DeploymentConfiguration();
        List deployUnits = new ArrayList();
        List failedDeploymentUnits = new ArrayList();

        // Throws ConfigException if the Deployer node is missing or has no deployment units, so
        // nothing below runs in that case.
        List children = getDeploymentUnits(manager);

        List /*String*/ availableDeploymentUnits = getDeploymentUnitNames(children);
        // Runs before any unit is built, so a single misspelt include or exclude name aborts the
        // whole call even when the other names are valid.
        setMissingDeploymentUnits(availableDeploymentUnits, inDeployUnits,
                        excludeDeployUnits, deploymentConfiguration);

        ExpandedNode child = null;
        // iterate on the units and construct the deployment-unit objects
        Iterator iter = children.iterator();
        while(iter.hasNext()) {
            child = (ExpandedNode)iter.next();
            DeploymentUnit deploymentUnit = null;
            try {
                deploymentUnit = createDeploymentUnit(child, inDeployUnits, excludeDeployUnits);
            } catch (ConfigException ce) {
                // A failed unit is only recorded and logged; the loop goes on, so one broken
                // branch does not block the others.
                failedDeploymentUnits.add(child.getName());
                // in case of failure in deployment unit configuration, we want to print the detailed failure message.
                m_logger.error("config_DeployFailedToLoadDepUnit", ce.getMessage());                
                continue;
            }
            // if the name of the deploymeny unit didn't appear in in-deploy-units
            // or in exclude- deploy units, then createDeploymentUnit() will return null,
            // so we will not add it to the list
            if(deploymentUnit != null) {
                deployUnits.add(deploymentUnit);
            }
        } // while

        deploymentConfiguration.setDeploymentUnits(deployUnits);
        deploymentConfiguration.setFailedDeploymentUnits(failedDeploymentUnits);
        // When no unit was built, the thrown type tells callers why.
        // NoDeploymentUnitsToDeployException means every unit was filtered out by the lists, and a
        // plain ConfigException means at least one unit failed to load. With exclude list ["*"],
        // every unit is filtered out before loading, so the first type is thrown.
        if(deploymentConfiguration.getDeploymentUnits().size() == 0) {
            String message = m_logger.format("config_DeployNoDeployUnitsToDeploy",
                            deploymentUnitsPath);
            if(failedDeploymentUnits.isEmpty()){
                throw new NoDeploymentUnitsToDeployException(message);
            }
            throw new ConfigException(message);

        }

        return deploymentConfiguration;
    } // getDeploymentConfiguration()

    /**
     * Collects the include and exclude names, apart from "*", that match no available unit. If any
     * are found, it stores both lists on the configuration and throws
     * NonExistingDeploymentUnitsException. The exception text joins the include message and the
     * exclude message with a line break, and either message is empty when its list had no misses.
     */
    private void 
    setMissingDeploymentUnits(List availableDeploymentUnits,
                                List inDeployUnits,
                                List excludeDeployUnits,
                                DeploymentConfiguration deploymentConfiguration) 
    throws  ConfigException {
        
        ArrayList missingIncludeDeployUnits = new ArrayList();
        ArrayList missingExcludeDeployUnits =  new ArrayList();       
        String missingExcludeMsg = "";
        String missingIncludeMsg = "";
        
        if (!ConfigUtil.isEmptyList(inDeployUnits)){
            StringBuffer missingDeployUnits = new StringBuffer();
            for(int i=0;i<inDeployUnits.size();i++){
                if (!inDeployUnits.get(i).equals("*")){
                    if (!availableDeploymentUnits.contains(inDeployUnits.get(i))){
                        missingIncludeDeployUnits.add(inDeployUnits.get(i));
                       // Entries are numbered by their position in the input list, not by their
                       // order among the misses: for includes ["a", "*", "zz"] with only "zz"
                       // unknown, the text gets "3. zz" followed by CRLF.
                       missingDeployUnits.append(i+1).append(". ").append(inDeployUnits.get(i)).append("\r\n");
                    }
                }
            }
            if (!ConfigUtil.isEmptyList(missingIncludeDeployUnits)){
                missingIncludeMsg =  m_logger.format("config_IncludeDeploymentUntisNotExist", new Object[]{missingDeployUnits});              
            }
            
        }
     
        
        if (!ConfigUtil.isEmptyList(excludeDeployUnits)){
            StringBuffer missingDeployUnits = new StringBuffer();
            for(int i=0;i<excludeDeployUnits.size();i++){
                if (!excludeDeployUnits.get(i).equals("*")){
                    if (!availableDeploymentUnits.contains(excludeDeployUnits.get(i)))
                       {
                    missingExcludeDeployUnits.add(excludeDeployUnits.get(i));
                            missingDeployUnits.append(i+1).append(". ").append(excludeDeployUnits.get(i)).append("\r\n");
                       }
                }
            }
            if (!ConfigUtil.isEmptyList(missingExcludeDeployUnits)){
                missingExcludeMsg = m_logger.format("config_ExcludeDeploymentUntisNotExist", new Object[]{missingDeployUnits});              
            }
        }
        
        if (!ConfigUtil.isEmptyList(missingIncludeDeployUnits) || !ConfigUtil.isEmptyList(missingExcludeDeployUnits)){
            // Both lists are stored before throwing so the caller can read them from the
            // configuration it passed in, even though one of them may be empty.
            deploymentConfiguration.setMissingExcludeDeployUnits(missingExcludeDeployUnits);
            deploymentConfiguration.setMissingIncludeDeployUnits(missingIncludeDeployUnits);
            throw new NonExistingDeploymentUnitsException(missingIncludeMsg + "\r\n" + missingExcludeMsg);
            
        }
    }
    
    /**
     *  retrieve all deployment units names
     * @param manager
     * @return
     * @throws ConfigException
     */  
    public ArrayList getDeploymentUnitNames(MutableConfigManager manager) throws ConfigException {
        // The "*" wildcard is placed first in the result; a null manager yields just that single
        // entry.
        ArrayList deploymentUnitNames =  new ArrayList();
        deploymentUnitNames.add("*");
        if (manager == null) return deploymentUnitNames;
        List children = getDeploymentUnits(manager);
        return getDeploymentUnitNames(children);
    }
    
    /**
     * retrieve the units names from the given children list
     * @param children
     * @return
     * @throws ConfigException
     */
    public ArrayList getDeploymentUnitNames(List children) throws ConfigException  {
        // A null list gives just ["*"]; otherwise names follow in the order of the children, with
        // duplicates kept.
        ArrayList deploymentUnitNames =  new ArrayList();
        deploymentUnitNames.add("*");
        ExpandedNode child = null;
        if( children!=null) {
        Iterator iter = children.iterator();
        while(iter.hasNext()) {
            child = (ExpandedNode)iter.next();           
            deploymentUnitNames.add(child.getName());
        } // while
        }      
        return deploymentUnitNames;
    }
    
    /**
     * retrieve the children list for the units names retrieval
     * @param manager
     * @return
     * @throws ConfigException
     */
    private List getDeploymentUnits(MutableConfigManager manager) throws ConfigException{
        // A manager with no root gives null rather than an exception; getDeploymentUnitNames(List)
        // accepts that and returns just the wildcard.
        if(manager.getRoot() == null) return null;
        CNode deploymentRoot = manager.getRoot().getNode(deployerPath);

        if(deploymentRoot == null) {
            String message = m_logger.format("config_DeployNoDeployerNode", deployerPath);
            throw new ConfigException(message);
        }
        // the deployment root is already expanded.
        //We may, consequently, convert
        // the deployment root to the expanded mode.
        ExpandedNode node = (ExpandedNode)deploymentRoot.getChildNode("DeploymentUnits");
        // An absent DeploymentUnits node and one with an empty child list are treated alike, both
        // as a configuration error.
        if(node == null || node.getChildren() == null || node.getChildren().size() == 0) {
            String message = m_logger.format("config_DeployNoDeployUnits", deploymentUnitsPath);
            throw new ConfigException(message);
        }

        return node.getChildren();
    }

    /**
     * create the DeploymentUnit object form the given parameters
     * @param child
     * @param inDeployUnits
     * @param excludeDeployUnits
     * @return
     * @throws ConfigException
     */
    private DeploymentUnit createDeploymentUnit(ExpandedNode child, List inDeployUnits,
                    List excludeDeployUnits) throws ConfigException {
        DeploymentUnit unit = null;
        String name = child.getName();
        // Filtering happens before any child node is read, so an excluded unit with broken
        // generator or transporter settings never fails.
        boolean shouldBeDeployed = shouldDeploy(name, inDeployUnits, excludeDeployUnits);
        if(!shouldBeDeployed) {
            m_logger.info("config_DeployExcludeDeployUnit",
                            name, "" + inDeployUnits, "" + excludeDeployUnits);
            return null;

        }

        ExpandedNode generatorNode = (ExpandedNode)child.getChildNode("Generator");
        GeneratorData generatorData = null;
        // The Generator node is optional; when it is absent or has no children, the unit gets null
        // generator data. Only its first child is read, and any further children are ignored.
        if(generatorNode != null) {

            List childLst = generatorNode.getChildren();
            if(!childLst.isEmpty()) {
                generatorData = loadGenerator((ExpandedNode)childLst.get(0));
            }

        }

        ExpandedNode transporterNode = (ExpandedNode)child.getNode("Transporter");
        if(transporterNode == null) {
            String message = m_logger.format("config_DeployConfMissing", "Transporter");
            throw new ConfigException(message);
        }
        // Unlike the generator, a transporter is required: a missing node or one without children
        // raises ConfigException, which the caller records as a failed unit. Only the first child
        // is used.
        List childLst = transporterNode.getChildren();
        if(childLst.isEmpty()) {
            String message = m_logger.format("config_DeployConfMissing", "Transporter");
            throw new ConfigException(message);
        }

        TransporterData transporterData = loadTransporter((ExpandedNode)childLst.get(0));

        unit = new DeploymentUnit(name, generatorData, transporterData);
        return unit;
    } // createDeploymentUint

    /**
     * Turns a generator entry into data: the entry's own name becomes the generator name, a child
     * named "Class" gives the class, and every other child becomes a parameter keyed by its name.
     */
    private GeneratorData loadGenerator(ExpandedNode generatorNode) throws ConfigException {

        GeneratorData generatorData = new GeneratorData();
        generatorData.setName(generatorNode.getName());
        Properties props = new Properties();

        List children = generatorNode.getChildren();

        Iterator iter = children.iterator();

        while(iter.hasNext()) {
            ExpandedNode child = (ExpandedNode)iter.next();
            String name = child.getName();
            if(name.equals("Class")) {
                generatorData.setGeneratorClass(child.getString());
            } else {
                String key = child.getName();
                String value = child.getString();
                // Properties, being a Hashtable, rejects null values, so a child without a string
                // value is stored as an empty string instead.
                if(value == null) value = "";
                props.put(key, value);
            }

        }

        generatorData.setGeneratorParams(props);
        return generatorData;
    } // loadGenerator()

    /**
     * Works like loadGenerator but also reads the Expand and FlattenInclude children as booleans.
     * These, like Class, are kept out of the parameter map from which transporters such as
     * DatabaseTransporter read JdbcURL or Username.
     */
    private TransporterData loadTransporter(ExpandedNode transporterNode)
                    throws ConfigException {
        TransporterData transporterData = new TransporterData();
        transporterData.setName(transporterNode.getName());
        Properties props = new Properties();

        List children = transporterNode.getChildren();

        Iterator iter = children.iterator();

        while(iter.hasNext()) {
            ExpandedNode child = (ExpandedNode)iter.next();
            String name = child.getName();
            if(name.equals("Class")) {
                transporterData.setTransporterClass(child.getString());
            } else if(name.equals("Expand")) {
                transporterData.setExpand(child.getBoolean());
            } else if(name.equals("FlattenInclude")) {
                transporterData.setFlattenInclude(child.getBoolean());
            } else {
                String key = child.getName();
                String value = child.getString();
                if(value == null) {
                    value = "";
                }
                props.put(key, value);
            }

        }

        transporterData.setTransporterParams(props);
        // Class is checked only after all children are read, so its position among them does not
        // matter; the message names the expected path, the entry path followed by "/Class".
        if(transporterData.getTransporterClass() == null) {
            String message =
                m_logger.format("config_DeployConfMissing", transporterNode.getPath()
                                + "/" + "Class");
            throw new ConfigException(message);
        }
        return transporterData;
    } // loadTransporter()

    /**
     * Exclusion wins over inclusion. A null or empty include list admits every name; otherwise a
     * name is admitted when the list holds it or "*". Any match for the name or "*" in the exclude
     * list then turns it off. For include ["*"] and exclude ["b"], unit "a" is deployed and "b" is
     * not.
     */
    private static boolean shouldDeploy(String name, List inDeployUnits, List excludeDeployUnits) {
        boolean shouldDeploy = false;
        Iterator iter = null;
        if(inDeployUnits == null || inDeployUnits.isEmpty()) {
            shouldDeploy = true;
        } else {
            iter = inDeployUnits.iterator();
            while(iter.hasNext()) {
                String inDepUnit = (String)iter.next();
                if(inDepUnit.equals("*") || inDepUnit.equals(name)) {
                    shouldDeploy = true;
                }
            }
        }

        if(excludeDeployUnits == null) {
            // shouldDeploy will have the value defined in the
            // previous if statement
            return shouldDeploy;
        } else {
            iter = excludeDeployUnits.iterator();
            while(iter.hasNext()) {
                String exDepUnit = (String)iter.next();
                if(exDepUnit.equals("*") || exDepUnit.equals(name)) {
                    shouldDeploy = false;
                }
            }
        }
        return shouldDeploy;
    } // shouldDeploy()

    /**
     * Static fields are initialized in textual order, so deploymentUnitsPath is built from this
     * value and equals mellanoCommon/config/Deployer/DeploymentUnits. Only deployerPath is used
     * for the node lookup; the longer path appears only in messages.
     */
    private static String deployerPath = "mellanoCommon/config/Deployer";
    private static String deploymentUnitsPath = deployerPath + "/" + "DeploymentUnits";

} // class
