package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.diff.DiffMergeTool;
import com.mellano.config.core.diff.MergePolicyReport;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.RootResourceNotFoundException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceFactory;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.upgrade.Upgrader;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationAction;
import com.mellano.config.core.validator.Validator;

import java.io.File;
import java.util.List;

/**
 * Command for installing a package directory into a repository.
 * <p/>
 * Usage: acfg_install [options]
 * <p/>
 * Options include:
 * <ul>
 * <li> 1) command --srcdir -s (mandatory) - the path of the configuration folder 
 * to be installed into the repository.
 * <li> 2) command --layername -l (optional) - the effective root of the packaged configuration
 * to be renamed in the repository.
 * <li> 3) command --applypolicy -ap (optional). if this command
 * present, applies conflict resolutions according to the given ASC conflict
 * resolution policy file.
 * <li> 4) command --ignoremiss -i (optional). It is only relevant in case the 
 * --applypolicy command is used, and in this case it changes how conflicts
 * missing from the policy file are handled.
 * </ul>
 */
public class Install extends CommandBase {

    private static final String ASC_DEFAULT_POLICY = "ASCDefault";
    private static final String DEF_REP_PATH_PFX = "asc_repository_";
    private FixableErrorList mergeErrors;

    // Commands
    /**
     * Enable specification of the path of the configuration folder 
     * to be installed into the repository in the short format.
     */
    public static final String PACKAGED_CONFIGURATION_PATH_SHORT = "-s";
    /**
     * Enable specification of the path of the configuration folder 
     * to be installed into the repository in the long format.
     */
    public static final String PACKAGED_CONFIGURATION_PATH_LONG = "--srcdir";
    /**
     * Enable specification of the name of the last layer 
     * (effective root) of the packaged configuration in the short format.
     */
    public static final String NEXT_LAYER_NAME_SHORT = "-l";
    /**
     * Enable specification of the name of the last layer 
     * (effective root) of the packaged configuration in the long format.
     */
    public static final String NEXT_LAYER_NAME_LONG = "--layername";
    /**
     * Enable specification of the path of the configuration policy file in the 
     * short format.
     */
    public static final String APPLY_POLICY_SHORT = "-ap";
    /**
     * Enable specification of the path of the configuration policy file in the 
     * long format.
     */
    public static final String APPLY_POLICY_LONG = "--applypolicy";

    /**
     * Apply conflict resolution as in case of no policy using short format
     */
    public static final String IGNORE_POLICY_MISS_SHORT = "-i";
    /**
     * Apply conflict resolution as in case of no policy using long format
     */
    public static final String IGNORE_POLICY_MISS_LONG = "--ignoremiss";

    // Command line help strings.
    /**
     * Usage string.
     */
    public static final String HELP_LINE_HEADER = "Usage: acfg_install [options]";

    /**
     * Constructor.
     *
     * @param argsLine command arguments.
     */
    public Install(String argsLine[]) {
        super(argsLine);
    }

    /**
     * Defines CLI command(s) usage string.
     *
     * @return CLI command(s) usage string.
     */
    public String getHelpLineHeader() {
        return HELP_LINE_HEADER;
    }

    /**
     * @return An array of the valid flags that belongs to this command.
     */
    public FlagInfo[] getValidArgs() {
        return (new FlagInfo[]{
            new FlagInfo(Install.PACKAGED_CONFIGURATION_PATH_LONG,
            Install.PACKAGED_CONFIGURATION_PATH_SHORT,
            true, // take parameter
            false, // optional
            null, // default param
            m_cliLogger.format("config_installSrcDirFlagDesc")),
            new FlagInfo(Install.NEXT_LAYER_NAME_LONG,
            Install.NEXT_LAYER_NAME_SHORT,
            true, // take parameter
            false, // optional
            null, // default param
            m_cliLogger.format("config_installNextLayerNameFlagDesc")),
            new FlagInfo(Install.APPLY_POLICY_LONG,
            Install.APPLY_POLICY_SHORT,
            true, // take parameter
            false, // optional
            null, // default param
            m_cliLogger.format("config_installApplyPolicyDesc")),
            new FlagInfo(Install.IGNORE_POLICY_MISS_LONG,
            Install.IGNORE_POLICY_MISS_SHORT,
            false, // dont take parameter
            false, // optional
            null, // default param
            m_cliLogger.format("config_installIgnoreConflictOnMiss"))
        });
    }

    /**
     * The command's main engine.
     *
     * @return Exit code for successful/failure execution of the command.
     * @throws ConfigException If a problem occurs.
     */
    public int executeImpl() throws ConfigException {

        // Exit codes: 0 success, 1 corrupted input or unresolved conflicts, 51 manual merge fix
        // needed, 52 base layers differ, 53 layer name conflict, 54 repository folder missing, 100
        // bad source or rename.
        String acfgPath = null;
        String srcPkgPath = null;
        List srcPkgLst = null;

        // srcPkgPath
        srcPkgLst = m_validOptions.getPrm(PACKAGED_CONFIGURATION_PATH_SHORT);
        // --srcdir is declared optional in getValidArgs but is enforced here. Only the first value
        // is used.
        if (!ConfigUtil.isEmptyList(srcPkgLst)) {
            // indicate package for install
            srcPkgPath = (String) srcPkgLst.get(0);
            // check that the package source directory exists
            File pkgFile = new File(srcPkgPath);
            // Fails before the repository is touched.
            if (!pkgFile.isDirectory()) {
                m_cliLogger.error(
                        "config_installSourceDirNotFound",
                        new Object[]{srcPkgPath});
                return 100;
            }
        } else {
            m_cliLogger.error(
                    "config_installPkgSourceFlagError",
                    PACKAGED_CONFIGURATION_PATH_SHORT);
            return 100;
        }

        // configManager
        try {
            setConfigContext(true);
        } catch (RootResourceNotFoundException e) {
            // The root file could not be loaded, so its folder is derived from the configured
            // location. For example, "/opt/acfg/root.conf" becomes "/opt/acfg". Only '/' is
            // treated as a separator.
            String location = m_configMng.getRootXmlLocation();
            if (!ConfigUtil.isEmptyString(location)) {
                // trim root.conf for the path of the ACFG folder            
                int index = location.lastIndexOf('/');
                if (index > -1) {
                    location = location.substring(0, index);
                }
                File acfgFile = new File(location);
                // Returns 54 when the location is not an existing folder. Otherwise the folder is
                // kept for creating a new root.conf.
                if (!acfgFile.isDirectory()) {
                    m_cliLogger.error(
                            "config_installRepositoryNotExist",
                            new Object[]{location}, e);
                    return ReturnCodes.REPOSITORY_NOT_EXIST;
                } else {
                    acfgPath = location;
                }
            }
        }

        if (m_configRootNode != null) {
            // existing global configuration
            List rootChilds = null;
            try {
                rootChilds = m_configRootNode.getChildren();
            } catch (ConfigException e) {
                m_cliLogger.error("config_installBadOrCorruptedRepository", e);
                return 1;
            }
            // A repository holding only an empty "MellanoConfig" root counts as empty. The package
            // is written over it directly, with no version check and no merge.
            if (m_configRootNode.getName().equals("MellanoConfig")
                    && ConfigUtil.isEmptyList(rootChilds)) {
                return saveConfigToRepository(m_configMng.getRootXmlLocation(), srcPkgPath);
            } else {
                acfgPath = m_configMng.getRootXmlLocation();
                // checkBaseVersion must run before diffMerge. In Scenario 2 it rebuilds the
                // repository into base and overlay layers and saves it, and diffMerge then merges
                // against that layered tree.
                int chkRetCode = checkBaseVersion(srcPkgPath);
                if (chkRetCode != 0) {
                    return chkRetCode;
                } else {
                    return diffMerge(srcPkgPath);
                }
            }
        } else {
            // repository not valid - crate new
            m_cliLogger.info("config_installRepositoryLocation", new Object[]{acfgPath});
            // A new repository is created as root.conf inside the derived folder.
            return saveConfigToRepository(acfgPath + '/' + "root" + ".conf", srcPkgPath);
        }

    }

    /**
     * Save package config to a repository.
     *
     * @param repositoryPath The path to save the repository configuration
     * @param srcPkgPath Package configuration folder path.
     * @return Exit code for successful/failure execution of the command.
     * @throws ConfigException If a problem occur while trying to install.
     */
    private int saveConfigToRepository(String repositoryPath, String srcPkgPath) throws ConfigException {
        // Check that it is a directory
        File pkgFile = new File(srcPkgPath);
        if (pkgFile.isDirectory()) {
            try {
                // Replaces the current context with the package's configuration. From here,
                // m_configRootNode and m_configMng refer to the package, so saveAs writes the
                // package content to repositoryPath.
                setConfigContext(srcPkgPath, null, true);
                XMLFileToResourceImpl destResource = new XMLFileToResourceImpl(repositoryPath);
                // Check if layer name specified
                List nextLayerLst = m_validOptions.getPrm(NEXT_LAYER_NAME_SHORT);
                if (!ConfigUtil.isEmptyList(nextLayerLst)) {
                    String nextLayerName = (String) nextLayerLst.get(0);
                    // The absolute root is kept so the effective-root metadata can be updated to
                    // match the renamed node.
                    MutableNodeImpl newAbsRootNode = (MutableNodeImpl) ConfigXPathEng.selectNodePastEffRoot(m_configRootNode, "/");
                    FixableErrorList validationErrors = validateNewName(m_configRootNode, nextLayerName);
                    // Only lists flagged as errors block the rename. Nothing is saved on this
                    // path.
                    if (!ConfigUtil.isEmptyList(validationErrors) && validationErrors.isError()) {
                        m_cliLogger.info("config_installFailToRenameLayer",
                                new Object[]{m_configRootNode.getName(), nextLayerName,
                                    ConfigUtil.formatValidatorMessages(validationErrors
                                )});
                        return 100;
                    }
                    // rename the root node in XML
                    ((MutableNodeImpl) m_configRootNode).forceRename(nextLayerName);
                    // A root that includes other files is stored as its own segment named after
                    // the layer, for example "custA" becomes "custA.conf".
                    if (m_configRootNode.getChildNode("md:include") != null) {
                        ((MutableNodeImpl) m_configRootNode).setNodeAsSegment(nextLayerName + ".conf");
                    }
                    MutableNodeImpl effRootMDnode = (MutableNodeImpl) newAbsRootNode.getEffectiveRootMDnode();
                    // Keeps md:effectiveroot equal to the new root name.
                    effRootMDnode.setValue(nextLayerName);
                }

                m_configMng.saveAs(destResource);
                return 0;

            } catch (ConfigException e) {
                m_cliLogger.info("config_installPkgSourceDirError", new Object[]{srcPkgPath});
                // Logged with the source path and then rethrown to the caller.
                throw e;
            }
        } else {
            m_cliLogger.error("config_installSourceDirNotFound", new Object[]{srcPkgPath});
            return 100;
        }
    }

    /**
     * Perform the diff merge process.
     *
     * @param pkgConfigPath Package configuration path.
     * @return Command execution status.
     * @throws ConfigException If a problem occur while trying to install.
     */
    private int diffMerge(String pkgConfigPath) throws ConfigException {

        //Instantiate base services
        new DiffMergeTool(true);
        try {
            //Get newCore configuration object
            MutableConfigManager newCoreConfigManager = MutableConfigManager.getIndependentInstance(null);
            // An independent instance keeps the package tree apart from the repository held by the
            // shared manager.
            newCoreConfigManager.initialize(XMLToResourceFactory.newInstance(pkgConfigPath), false);

            // Verify base version for merge
            String repositoryEffRootName = m_configRootNode.getName();
            MutableNode newCoreRoot = (MutableNode) newCoreConfigManager.getRoot();
            // The package root is renamed to the repository's effective root name so the merge
            // compares roots with the same name. md:effectiveroot is updated first, then the tree
            // is saved and reloaded so the new name takes effect. newCoreConfigManager was loaded
            // from pkgConfigPath, so this save rewrites the package folder on disk.
            if (!repositoryEffRootName.equals(newCoreRoot.getName())) {
                MutableNode newCoreAbstRoot = (MutableNode) newCoreRoot.getAbsoluteRoot().getChildNode("md:effectiveroot");
                newCoreAbstRoot.setValue(repositoryEffRootName);

                //rename config root
                newCoreRoot.rename(repositoryEffRootName);

                //Save the new core repository.
                newCoreConfigManager.saveTree();
                //reload repository with upcoming effective name
                newCoreConfigManager.reloadTree();
            }

            // Acquire a path from input
            // If a policy file specified, use TRUE ucase.
            Upgrader upgrader;
            // Captured before the merge because m_configMng is replaced by the singleton
            // afterwards. Both saves target this original repository location.
            XMLToResource originXMLToResource = m_configMng.getXmlToResource();
            if (m_validOptions.isFlagUsedInCommand(APPLY_POLICY_SHORT)) {
                List policyLst = m_validOptions.getPrm(Install.APPLY_POLICY_LONG);
                String policyPath = (String) policyLst.get(0);
                // When the parameter is exactly this keyword, no policy file is read and
                // --ignoremiss has no effect.
                if (ASC_DEFAULT_POLICY.equals(policyPath)) {
                    upgrader = new Upgrader((MutableNode) m_configRootNode, newCoreConfigManager, true);
                } else {
                    boolean useDefaultOnMiss = true;
                    // --ignoremiss only changes how conflicts absent from the policy file are
                    // resolved. By default they fall back to the no-policy handling.
                    if (m_validOptions.isFlagUsedInCommand(IGNORE_POLICY_MISS_SHORT)) {
                        useDefaultOnMiss = false;
                    }
                    upgrader = new Upgrader((MutableNode) m_configRootNode, newCoreConfigManager, policyPath, useDefaultOnMiss);
                }
            } else {
                // No policy given: the Upgrader runs without a policy file.
                upgrader = new Upgrader((MutableNode) m_configRootNode, newCoreConfigManager, false);
            }

            //perform the merge operation
            MergePolicyReport report = upgrader.execute();

            //Save the new core repository.
            m_configMng = MutableConfigManager.getInstance();
            // The repository is saved before the report is checked, so the merged state is kept
            // even when the method returns 51 or 1.
            m_configMng.saveAs(originXMLToResource);

            // No report: a "merge" node left under the absolute root means conflicts remain for
            // manual fixing. The context is reloaded first so the check reads the saved tree.
            if (report == null) {

                //no report, check whether a merge section is left for manual fixing
                setLazyConfigContext();
                CNode rootNode = ((MutableNodeImpl) m_configRootNode).getAbsoluteRoot();
                MutableNode mergeNode = (MutableNode) rootNode.getChildNode("merge");
                if (mergeNode != null) {
                    m_cliLogger.info("config_installMergeNeedManulFix");
                    return ReturnCodes.MERGE_CONFLICTS_WERE_FOUND;
                }
            } else if (report != null && !report.allConflictsResolved()) {
                return 1;
            }

            //Save the new core repository.
            m_configMng.saveAs(originXMLToResource);
            return 0;
        } catch (ConfigException e) {
            m_cliLogger.error("config_installDiffMergeError", e);
            throw e;
        }
    }

    /**
     * Check that the packaged configuration and the repository are based on the
     * same version.
     *
     * @param pkgConfigPath Package configuration path.
     * @return 0 if successful, or different code if not.
     * @throws ConfigException If a problem accured while trying to install.
     */
    private int checkBaseVersion(String pkgConfigPath) throws ConfigException {

        try {
            // Base node name in package configuration
            String pkgBaseLayerName;

            // Retrieve the base node name in the package configuration
            MutableConfigManager pkgConfigMng = MutableConfigManager.getIndependentInstance(null);
            pkgConfigMng.setRootXmlLocation(pkgConfigPath);
            pkgConfigMng.initialize();
            // Get package root node
            MutableNode pkgRoot = (MutableNode) pkgConfigMng.getRoot();
            MutableNode repositoryRoot = (MutableNode) m_configRootNode.getRoot();
            if (pkgRoot != null) {
                // Set all children of the effective root
                pkgRoot.getAllChildren();
                // Get the customize node
                CNode custNode = pkgRoot.getCustomizedNode();
                if (custNode != null) {
                    // Get base layer name
                    pkgBaseLayerName = custNode.getName();
                } else {
                    pkgBaseLayerName = null;
                }
            } else {
                pkgBaseLayerName = null;
            }

            // Base node name in repository
            String repositoryBaseLayerName = null;

            // Retrieve the base node name in repository
            if (repositoryRoot != null) {
                // Set all children of the effective root
                repositoryRoot.getAllChildren();
                // Get the customize node
                CNode repCustNode = repositoryRoot.getCustomizedNode();
                if (repCustNode != null) {
                    // Get base layer name
                    repositoryBaseLayerName = repCustNode.getName();
                } else {
                    repositoryBaseLayerName = null;
                }
            } else {
                repositoryBaseLayerName = null;
            }

            // Scenario 1 -  package and repository both based on overlay        
            if (pkgBaseLayerName != null && repositoryBaseLayerName != null) {

                // if next layer name specified, check that it matches the current repository layer name
                List nextLayerLst = m_validOptions.getPrm(NEXT_LAYER_NAME_SHORT);
                if (!ConfigUtil.isEmptyList(nextLayerLst)) {
                    String nextLayerName = (String) nextLayerLst.get(0);
                    if (repositoryRoot.getName().equals(nextLayerName)) {
                        return 0;
                    } else {
                        m_cliLogger.error("config_installLayerNameConfilict", new Object[]{nextLayerName});
                        return ReturnCodes.LAYERNAME_CONFLICT;
                    }
                } // Check if they are based on the same base layer
                else if (repositoryBaseLayerName.equals(pkgBaseLayerName)) {
                    return 0;
                } else {
                    m_cliLogger.error("config_installUnableToMerge", new Object[]{pkgBaseLayerName, repositoryBaseLayerName});
                    return ReturnCodes.UNABLE_TO_MERGE_ERROR;
                }
            } // Scenario 2 - Repository at base layer and package on overlay
            // ACFG is composed of root node only.
            // Hence, copy root node to base node and create a customized node
            // Use the effective root node name from the package.

            // Every project has at least a root node.
            // The root node can be base layer node or effective root
            // Check if node is effective root.
            else if (repositoryBaseLayerName == null && m_configRootNode == ((MutableNode) m_configRootNode).getAbsoluteRoot()) {

                // Make sure we deal with the effective root node.
                // Cast to MutableNode to be more flexible
                MutableNode mutableAbsRoot = (MutableNode) m_configRootNode;

                // verify that the manifest file includes a base layer name
                if (pkgBaseLayerName != null) {
                    mutableAbsRoot.createChildNode(pkgBaseLayerName);
                    // Create the effective root node (use the name from the package)
                    MutableNode effRootNode = (MutableNode) mutableAbsRoot.createChildNode(pkgRoot.getName());
                    // Create a customize node
                    MutableNode custNode = (MutableNode) effRootNode.createChildNode("md:customize");
                    // Points the overlay at its base layer as a sibling path.
                    custNode.setValue("../" + pkgBaseLayerName);
                    // Modify the effective root node name to reflect the pkg
                    // effective root.
                    MutableNode mdeffRootNode = (MutableNode) mutableAbsRoot.createChildNode("md:effectiveroot");
                    mdeffRootNode.setValue(pkgRoot.getName());
                    // Persist
                    ((MutableConfigManager) m_configMng).saveTree();
                    //clear out old tree
                    setLazyConfigContext();
                    return 0;
                } else {
                    // The repository has no layers and the package has no base layer, so there is
                    // nothing to attach the package to.
                    m_cliLogger.error("config_installPkgSourceCorrupted");
                    return 1;
                }
            } // Scenario 3  - ACFG at base layer and package at overlay.
            // unable to merge such scenario
            else {
                // Scenario 3: any other mix of layered and unlayered configurations cannot be
                // merged.
                m_cliLogger.info("config_installDiffRepositoryAndPkgBaseLayer");
                return ReturnCodes.UNABLE_TO_MERGE_ERROR;
            }

        } catch (ConfigException e) {
            m_cliLogger.error("config_CliErrorMessages", e);
            throw e;
        }
    }

    /**
     * Runs the rename validation for node and text. The caller decides whether the returned list
     * blocks the rename.
     */
    private FixableErrorList validateNewName(CNode node, String text) {
        // get a validator instance
        ValidationAction validatorAction = ValidationAction.renameNode(node, text);
        Validator validator = new Validator();
        return validator.validate(node, validatorAction, 0);
    }
}
