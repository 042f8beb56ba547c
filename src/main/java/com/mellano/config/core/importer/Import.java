/*
 * Copies a source configuration subtree into a target location, optionally renaming its root. It
 * reuses matching nodes that already exist there and creates the rest. execute() clears the
 * source's resolved inheritance, maps every source ID to its node, then walks the tree depth
 * first. importNode places each node after its parent, recording per source node whether and where
 * it landed. setImportedNode then carries over values, path-bearing expressions, inherit and
 * instance links, includes and array status. The visitedByImport and importedIds maps are shared
 * by all of these calls and persist for the life of one Import instance.
 */
package com.mellano.config.core.importer;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.plugins.InheritValidator;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Import {
    /**
     * Starts as ID to source node, filled by createIDMap; each imported node then overwrites its
     * source ID's entry with the target node, so later lookups can see the target-side node.
     */
    private Map<String, ExpandedNode> importedIds = new HashMap<String, ExpandedNode>();
    /**
     * Keyed by identity, so distinct nodes that compare equal still get separate entries; an entry
     * with a null target node means the source node was visited but not placed.
     */
    private Map<CNode, ImportedNodeData> visitedByImport = new IdentityHashMap<CNode, ImportedNodeData>();
    private String newRootName = null;

    private ExpandedNode sourceRoot; // the root of the imported tree
    private ExpandedNode targetLocation; // the location we import to

    /**
     * Honoured only for the first array template or element importNode reaches, because importNode
     * clears it there.
     */
    private boolean duplicateArrayElemets = false; // only for array elements
    /**
     * When false, an md:include on a source node is re-created on the target under an unused
     * segment file name; when true, includes are left alone.
     */
    private boolean isInclude = true;
    private IConfigLogger logger = ConfigLogManager.getInstance().getLogger(getClass().getName());

    /**
     * Shorthand for a plain import that neither duplicates array-as-node elements nor skips
     * includes.
     */
    public Import(String rootName, ExpandedNode sourceRoot, ExpandedNode targetLocation) {
        this(rootName, sourceRoot, targetLocation, false, false);
    }

    public Import(String rootName, ExpandedNode sourceRoot, ExpandedNode targetLocation,
            boolean duplicateNodeArrayElements, boolean isInclude) {
        // An empty or missing rootName keeps the source root's own name for the imported copy.
        if (ConfigUtil.isEmptyString(rootName)) {
            this.newRootName = sourceRoot.getName();
        } else {
            this.newRootName = rootName;
        }
        this.sourceRoot = sourceRoot;
        this.targetLocation = targetLocation;
        this.duplicateArrayElemets = duplicateNodeArrayElements;
        this.isInclude = isInclude;

        // Seeds the walk: the source root's parent is treated as already imported, mapped to the
        // target location and marked not new, so the root is matched or created directly under the
        // target location.
        ImportedNodeData rootData = new ImportedNodeData(this.targetLocation, false);
        visitedByImport.put(((NodeImpl) sourceRoot).getParentPastEffRoot(), rootData);
    }

    public void execute() throws ConfigException {
        execute(true);
    }

    /**
     * The order matters: inheritance is reset before reading children, and the ID map must be
     * complete before any node is imported so override IDs can be resolved; withExportedFile
     * chooses restoreXPaths over fixPath when paths are rewritten.
     */
    public void execute(boolean withExportedFile) throws ConfigException {
        ((ExpandedNodeImpl) sourceRoot).resetInheritance();
        createIDMap(sourceRoot);
        importTree(sourceRoot, withExportedFile);
    }

    /**
     * Pre-order walk; when a node is not placed in the target, none of its descendants are visited
     * from here, although importNode may still have been reached for them through reflected nodes.
     */
    private void importTree(ExpandedNode source, boolean exportFile) throws ConfigException {
        boolean success = importNode(source, exportFile);
        if (!success) {
            return;
        }
        Iterator childs = null;

        childs = source.getAllChildren().iterator();

        ExpandedNode child = null;
        while (childs.hasNext()) {
            child = (ExpandedNode) childs.next();
            importTree(child, exportFile);
        }
    }

    /**
     * Recursively records every node under the source root that has a non-null ID; duplicate IDs
     * keep the node visited last.
     */
    private void createIDMap(ExpandedNode importedNode) throws ConfigException {
        String id = ((NodeImpl) importedNode).getID();
        if (id != null) {
            importedIds.put(id, importedNode);
        }
        Iterator iter = importedNode.getAllChildren().iterator();
        while (iter.hasNext()) {
            createIDMap((ExpandedNode) iter.next());
        }
    }

    /*
     * Imports a single node (after its parent), reusing a matching node under the target
     * location or creating a new one. Returns whether the node exists in the target tree.
     */
    private boolean importNode(ExpandedNode source, boolean exportFile) throws ConfigException {
        // A null node is reported as not imported, which also ends the parent-first recursion
        // above the top of the tree.
        if (source == null) {
            return false;
        }
        // md:ABSConv nodes are skipped without being recorded, so every request for them returns
        // false again.
        if (source.getName().equals("md:ABSConv")) {
            return false;
        }

        // check if node already handled, and make sure its parent is handled first
        if (visitedByImport.containsKey(source)) {
            // Repeated requests, including those coming from parent-first recursion or from
            // reflected nodes, reuse the first outcome.
            return visitedByImport.get(source).isNodeImported();
        }
        ExpandedNode parent = (ExpandedNode) ((NodeImpl) source).getParentPastEffRoot();
        importNode(parent, exportFile);

        // Recorded as visited before any further check, so a node that fails below stays marked
        // not imported and recursion through reflected nodes cannot loop back into it.
        ImportedNodeData data = new ImportedNodeData();
        visitedByImport.put(source, data);

        ImportedNodeData importedParentNodeData = visitedByImport.get(((ExpandedNodeImpl) source).getParentPastEffRoot());
        // The parent was placed by the call just above (or by the constructor's seed for the
        // root); if it was not placed, this node cannot be either.
        if (!importedParentNodeData.isNodeImported()) {
            return false;
        }

        // check reflected nodes before this node
        List reflected = source.getReflectedNode();
        if (reflected != null) {
            Iterator iter = reflected.iterator();
            while (iter.hasNext()) {
                ExpandedNode origin = (ExpandedNode) iter.next();
                // Only reflected origins that lie inside the source root, following getParent, are
                // imported first; origins outside the imported tree are ignored.
                if (shouldImport(origin)) {
                    importNode(origin, exportFile);
                }
            }
        }

        ExpandedNode node = null;
        boolean isNewNode = false;
        // These metadata nodes are never copied as nodes; setImportedNode applies them while
        // handling their owning node.
        if (source.getName().equals("md:inherit") || source.getName().equals("md:instance") || source.getName().equals("md:include")) {
            return false;
        }

        // set the override id according to the id of the overridden node in the imported tree
        if (((NodeImpl) source).getOverrideID() != null) {
            // If the overridden node was already imported, its importedIds entry is the target
            // node, so the override ID is rewritten to the target-side ID; otherwise the source's
            // own ID is kept.
            NodeImpl primeNode = (NodeImpl) importedIds.get(((NodeImpl) source).getOverrideID());
            if (primeNode != null) {
                String overrideIDInImportedTree = primeNode.getID();
                if (overrideIDInImportedTree != null && !overrideIDInImportedTree.equals("")) {
                    ((MutableNodeImpl) source).setOverrideID(overrideIDInImportedTree);
                }
            }
        }
        // find name of node to create
        String name = null;
        // Only the source root takes the new name; every other node keeps its source name, which
        // is also the name searched for under the target parent.
        if (source.equals(sourceRoot)) {
            name = newRootName;
        } else {
            name = source.getName();
        }

        ExpandedNode childNode = null;
        ExpandedNode parentTo = importedParentNodeData.getNodeInTargetTree();
        List childrenWithSameName = null;
        childrenWithSameName = ((NodeImpl) parentTo).getAllChildren(name);
        // Array nodes are matched among same-named siblings by findMatchingArrayElement rather
        // than simply taking the first one.
        if (source.isArrayTemplate() || source.isArrayElement()) {
            childNode = (ExpandedNode) source.findMatchingArrayElement(childrenWithSameName, source);

            if (source.isArrayElement() && duplicateArrayElemets) {
                // array elements that are array-as-node are always created as new nodes
                if (source.getChildNode("md:arrayAsNode") != null || source.hasMetadata(ConfigConstants.MetaDataTypes.IS_ARRAY_AS_NODE)) {
                    childNode = null;
                }
            }

            // An array template with no match falls back to the target parent's own template; if
            // there is none but a plain child of that name exists, the import of this branch
            // stops.
            if (childNode == null && source.isArrayTemplate()) {
                childNode = (ExpandedNode) parentTo.getArrayTemplate(name);
                if (childNode == null && parentTo.getChildNode(name) != null) {
                    // Array template child and old node exists in current location
                    return false;
                }
            }
            // Cleared after the first array node, so nested array elements are matched rather than
            // duplicated.
            duplicateArrayElemets = false; // reset flag, so in children won't duplicate
        } else {
            if (childrenWithSameName.size() > 0) { // search single node by node name
                childNode = (ExpandedNode) childrenWithSameName.get(0);
            }
        }
        boolean isNewParent = importedParentNodeData.isNewNode();
        // in md:type , the imported and target nodes should be identical
        if (!isNewParent && name.equals("md:type")) {
            // Under an existing parent, md:type is never written: a missing target type or a
            // differing value only logs a warning, and a matching one is simply not re-imported.
            if (childNode == null) {
                logger.warning("config_Import_Bad_Type", source.getString(), source.getPath());
                return false;
            }
            if (!source.getString().equals(childNode.getString())) {
                logger.warning("config_Import_Bad_Type", source.getString(), source.getPath());
            }
            return false;
        }
        // No match, so a new child is created unless one of the checks below refuses it.
        if (childNode == null) {
            if (!isNewParent
                    && (source.getName().equals("md:inherit") || source.getName().equals("md:instance") || source.getName().equals(
                            "md:isarray"))) {
                return false;
            }
            // A simple parameter can only take metadata children, so ordinary children are refused
            // with a warning.
            if (ConfigUtil.isSimpleParameter(parentTo) && !source.isMetadata()) {
                logger.warning("config_Import_Subnodes_Param", parentTo.getName());
                return false;
            }
            if (source.isArrayElement() && parentTo.getArrayTemplate(name) == null) {
                logger.warning("config_ImportArrayTemplateNotExist", name);
                return false;
            }

            // we will not import array templates that already exist
            if (parentTo.getArrayTemplate(name) != null && source.isArrayTemplate()) {
                return false;
            }
            // The new node is flagged new, which later lets setImportedNode set inherit and
            // instance links and lets canSetImportValue always accept the value.
            node = (ExpandedNode) ((ExpandedNodeImpl) parentTo).createChildNode(name);
            isNewNode = true;
        } else {
            if (source.isArrayElement() && parentTo.getArrayTemplate(name) == null) {
                logger.warning("config_ImportArrayTemplateNotExist", name);
                return false;
            }
            node = childNode;
        }

        // From here on, lookups of this source ID yield the target node; a node without an ID is
        // stored under the null key.
        importedIds.put(((NodeImpl) source).getID(), node);
        setImportedNode(source, node, isNewNode, exportFile);
        data.setNodeInTargetTree(node);
        data.setIsNewNode(isNewNode);
        return true;
    }

    /**
     * Walks up with getParent, not getParentPastEffRoot, and returns true on the first ancestor
     * identical to the source root, the node itself included.
     */
    private boolean shouldImport(ExpandedNode source) throws ConfigException {

        CNode parent = source;
        while (parent != null) {
            if (sourceRoot == parent) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Applies the source node's content to its target counterpart; exactly one of the expression,
     * path-node, include, inherit and instance branches runs, and array status is applied at the
     * end.
     */
    private void setImportedNode(ExpandedNode from, ExpandedNode node, boolean isNewNode, boolean exportFile) throws ConfigException {
        // setting inherits/instances
        ExpandedNode targetMdInherit = (ExpandedNode) ((ExpandedNodeImpl) node).getChildNodeRawNoFilter("md:inherit");
        ExpandedNode targetMdInstance = (ExpandedNode) node.getChildNodeRawNoFilter("md:instance");
        ExpandedNode targetMdInclude = (ExpandedNode) node.getChildNodeRawNoFilter("md:include");
        ExpandedNode targetMdIsCustomize = (ExpandedNode) node.getChildNodeRawNoFilter("md:iscust");

        ExpandedNode sourceMdInherit = (ExpandedNode) from.getChildNodeRawNoFilter("md:inherit");
        ExpandedNode sourceMdInstance = (ExpandedNode) from.getChildNodeRawNoFilter("md:instance");
        ExpandedNode sourceMdInclude = (ExpandedNode) from.getChildNodeRawNoFilter("md:include");
        ExpandedNode sourceMdIsCustomize = (ExpandedNode) from.getChildNodeRawNoFilter("md:iscust");
        // customizability
        if (targetMdIsCustomize != null || sourceMdIsCustomize != null) {
            ((MutableNode) node).setCustomize(from.isCustomizable());
        }
        // Expression values contain paths, so they are rewritten relative to the target instead of
        // copied verbatim.
        if (from.getName().equals("md:expression")) {
            ExpandedNode parent = (ExpandedNode) from.getParent();
            ExpandedNode targetParent = (ExpandedNode) node.getParent();
            // For an expression under md:extend, md:selectfrom or md:exclude, paths are resolved
            // against the node that owns that wrapper, on both sides.
            if (parent.getName().equals("md:extend") || parent.getName().equals("md:selectfrom")
                    || parent.getName().equals("md:exclude")) {
                parent = (ExpandedNode) parent.getParent();
                targetParent = (ExpandedNode) targetParent.getParent();
            }
            String restoredValue = "";
            // Without an exported file the path is mapped from the source root onto the target;
            // with one, restoreXPaths rebuilds it against the target parent.
            if (!exportFile) {
                restoredValue = ConfigUtil.fixPath(from, parent, sourceRoot, targetParent);
            } else {
                restoredValue = ConfigUtil.restoreXPaths(targetParent, from);
            }
            // The value is written only when the rewritten value differs; a null result clears an
            // existing target value, and both null leaves it untouched.
            if (restoredValue != null || ((MutableNodeImpl) node).getValue() != null) {
                if (restoredValue == null || !restoredValue.equals(((MutableNodeImpl) node).getValue())) {
                    node.setValue(restoredValue);
                }
            }
        } else {
            // These path nodes keep their value; a wrapper sitting under md:reference first gets
            // the value of the reference parameter above it rewritten.
            if (from.getName().equals("md:extend") || from.getName().equals("md:selectfrom") || from.getName().equals("md:exclude")) {

                MutableNodeImpl parent = (MutableNodeImpl) node.getParent();
                ExpandedNodeImpl sourceParent = (ExpandedNodeImpl) from.getParent();

                if (parent.getName().equals("md:reference")) {
                    ExpandedNodeImpl importedRefParam = (ExpandedNodeImpl) from.getParent().getParent();
                    String importedRefParamValue = importedRefParam.getValue();
                    parent = (MutableNodeImpl) parent.getParent();
                    sourceParent = (ExpandedNodeImpl) sourceParent.getParent();
                    String refParamValue = parent.getValue();

                    if (!exportFile) {
                        importedRefParamValue = ConfigUtil.fixPath(importedRefParam, importedRefParam, sourceRoot, parent);
                    } else {
                        importedRefParamValue = ConfigUtil.restoreXPaths(parent, importedRefParam);
                    }
                    // A reference value that cannot be rewritten empties the target's existing
                    // value instead of leaving the old path behind.
                    if (importedRefParamValue == null && refParamValue != null) {
                        parent.setValue("");
                    }
                    if (importedRefParamValue != null && !importedRefParamValue.equals(refParamValue)) {
                        parent.setValue(importedRefParamValue);
                    }
                }
                String fromPath = ((MutableNodeImpl) from).getValue();
                String nodePath = ((MutableNodeImpl) node).getValue();
                // Nothing to do when both sides are unset; a missing source value against a set
                // target value is treated as empty so the target gets cleared below.
                if (fromPath == null && nodePath == null) {
                    return;
                }
                if (fromPath == null && nodePath != null) {
                    fromPath = "";
                }

                // md:selectfrom and md:exclude paths are rewritten; md:extend values are copied as
                // they stand.
                if (from.getName().equals("md:selectfrom") || from.getName().equals("md:exclude")) {
                    if (!exportFile) {
                        fromPath = ConfigUtil.fixPath(from, sourceParent, sourceRoot, parent);
                    } else {
                        fromPath = ConfigUtil.restoreXPaths(parent, from);
                    }
                    // A selectfrom or exclude path that cannot be rewritten clears any target
                    // value and stops.
                    if (fromPath == null) {
                        if (nodePath != null) {
                            node.setValue("");
                        }
                        return;
                    }
                }
                // No write when the path already equals the target's raw value or its string form.
                if (fromPath.equals(nodePath) == true) {
                    return;
                }
                if (fromPath.equals(node.getString()) == true) {
                    return;
                }
                node.setValue(fromPath);
            } else if (sourceMdInclude != null && targetMdInclude == null) {
                // if the include may be customized locally, a free segment file name is used
                if (!isInclude) {
                    String filePath = sourceMdInclude.getString();
                    CNode custLocalyNode = sourceMdInclude.getChildNode("md:customizelocally");
                    // A missing md:customizelocally child counts as allowing local customization,
                    // so a fresh file name is picked; an explicit false keeps the source file
                    // name.
                    if (custLocalyNode == null || custLocalyNode.getBoolean()) {
                        filePath = findAvaliableSegmentFileName(sourceMdInclude.getConfigManager(), sourceMdInclude.getString());
                    }
                    boolean customizable = ((ExpandedNodeImpl) sourceMdInclude).canCustomizeLocally();
                    ((ExpandedNodeImpl) node).setInclude(filePath, null, customizable, customizable);
                }
            } else if (sourceMdInherit != null && targetMdInherit == null) {
                // Inherit links are set only on newly created nodes and only when the target path
                // resolves. An absolute path such as /a/b is first made relative to the new node's
                // path.
                String fromPath = sourceMdInherit.getValueRaw();
                if (!exportFile) {
                    fromPath = ConfigUtil.fixPath(sourceMdInherit, from, sourceRoot, node);
                }
                if (fromPath != null && fromPath.startsWith("/")) {
                    fromPath = ConfigUtil.absoluteToRelativeConfig(node.getPath(), fromPath);
                }
                if (isNewNode && fromPath != null) {
                    if (node.getNode(fromPath) != null) {
                        ExpandedNode inheritedNode = (ExpandedNode) node.getNode(fromPath);
                        // A link that would make the node inherit from one of its own ancestors is
                        // refused with a warning instead of being set.
                        if (inheritedNode != null && causesLoop(node, inheritedNode)) {
                            logger.warning("config_ImportLoop", new Object[] {node});
                        } else {
                            ((ExpandedNodeImpl) node).setInheritFrom(fromPath);
                            ((ExpandedNodeImpl) node).unresolveInheritance();
                            ((ExpandedNodeImpl) node).getAllChildren();
                        }
                    } else {
                        logger.warning("config_ImportPathNotExist", new Object[] {node});
                    }
                }
            } else if (sourceMdInstance != null && targetMdInstance == null) {
                // Same handling as inherit above, but for md:instance, setting an instance link
                // instead.
                String fromPath = sourceMdInstance.getValueRaw();
                if (!exportFile) {
                    fromPath = ConfigUtil.fixPath(sourceMdInstance, from, sourceRoot, node);
                }
                if (fromPath != null && fromPath.startsWith("/")) {
                    fromPath = ConfigUtil.absoluteToRelativeConfig(node.getPath(), fromPath);
                }
                if (isNewNode && fromPath != null) {
                    if (node.getNode(fromPath) != null) {
                        ExpandedNode instanceNode = (ExpandedNode) node.getNode(fromPath);
                        if (instanceNode != null && causesLoop(node, instanceNode)) {
                            logger.warning("config_ImportLoop", new Object[] {node});
                        } else {
                            ((ExpandedNodeImpl) node).setInstanceOf(fromPath);
                            ((ExpandedNodeImpl) node).unresolveInheritance();
                            ((ExpandedNodeImpl) node).getAllChildren();
                        }
                    } else {
                        logger.warning("config_ImportPathNotExist", new Object[] {node});
                    }
                }
            }
            // set value;
            String nodeValue = null;
            nodeValue = ((MutableNodeImpl) node).getValue();
            String fromValue = ((MutableNodeImpl) from).getValue();
            // Proceeds only when the two raw values differ, counting one null against a non-null
            // value as a difference.
            if ((nodeValue == null || fromValue == null || !nodeValue.equals(fromValue))
                    && (nodeValue != null || fromValue != null)) {
                if (canSetImportValue(from, node, isNewNode)) {
                    // An empty source value is not copied onto an array element, nor onto metadata
                    // whose target has no reflected node, so existing target values survive.
                    if (ConfigUtil.isEmptyString(fromValue)) {
                        if (from.isArrayElement()) {
                            return;
                        } else if (!node.hasReflectedNode() && from.isMetadata()) {
                            return;
                        }
                    }
                    node.setValue(fromValue);
                } else {
                    logger.warning("config_Import_Value_Node", from.getString(), node.getPath());
                }
            }
        }
        // A node created from an array template is turned into an array on the target side.
        if (isNewNode && from.isArrayTemplate()) {
            ((ExpandedNodeImpl) node).setAsArray();
        }
    }

    /**
     * Builds the ancestor list of the node's parent and lets InheritValidator report whether
     * linking to the given node closes a loop; any reported error counts as a loop.
     */
    private boolean causesLoop(ExpandedNode node, ExpandedNode inheritedNode) throws ConfigException {
        List parents = InheritValidator.getParents(node.getParent());
        FixableErrorList errors = new FixableErrorList();
        InheritValidator.validateLoop(inheritedNode, parents, errors);
        if (errors.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds a segment file name, based on the original name, that is not used yet.
     *
     * @param configManager
     * @param originalName
     * @return
     */
    public String findAvaliableSegmentFileName(ConfigManager configManager, String originalName) {
        // Appends _1, _2 and so on before the last dot until neither a resource nor an existing
        // segment has the name. For example, with a.xml and a_1.xml taken, the loop tries a.xml,
        // then a_1.xml, and returns a_2.xml.
        String currentName = originalName;
        XMLToResource resource = null;
        try {
            resource = configManager.getXmlToResource();
            // With no dot the suffix is appended at the end, so seg becomes seg_1.
            int indexOfExtension = originalName.lastIndexOf(".");
            String shortName = originalName;
            String extension = "";
            if (indexOfExtension >= 0) {
                shortName = originalName.substring(0, indexOfExtension);
                extension = originalName.substring(indexOfExtension);
            }
            SegmentList existingSegments = configManager.getSegmentListRaw();
            boolean isExists = true;
            int i = 1;
            while (isExists) {
                if (resource.exists(currentName) || existingSegments.containsSegmentName(currentName)) {
                    // The candidate is always rebuilt from the short name, so suffixes do not pile
                    // up, as in a_1_2.
                    String ending = "_" + String.valueOf(i) + extension;
                    currentName = shortName + ending;
                    i++;
                } else {
                    isExists = false;
                }
            }
        } catch (ConfigException e) {
            // On failure the last candidate reached is returned, which is the original name if the
            // resource lookup itself failed.
            e.printStackTrace();
        }
        return currentName;
    }

    /**
     * Decides whether an existing target node may take the source value. New nodes, metadata,
     * simple and array parameters, array templates, and sources whose string value is empty always
     * may.
     */
    private boolean canSetImportValue(ExpandedNode from, ExpandedNode node, boolean isNewNode) throws ConfigException {
        if (isNewNode) {
            return true;
        } else if (ConfigUtil.isMetadata(node)) {
            return true;
        } else if (ConfigUtil.isSimpleParameter(node) || ConfigUtil.isArrayParameter(node)) {
            return true;
        } else if (from.isArrayTemplate()) {
            return true;
        } else if (ConfigUtil.isEmptyString(from.getString())) {
            return true;
        } else {// array element with template
            // Otherwise the value is accepted only when the target node sits inside an array
            // element whose array has a template.
            MutableNodeImpl parent = (MutableNodeImpl) node.getParent();
            if (parent != null && parent.isArrayElement()) {
                MutableNodeImpl grandParent = (MutableNodeImpl) parent.getParent();
                MutableNodeImpl template = (MutableNodeImpl) grandParent.getArrayTemplate(parent.getName());
                if (template != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Import state of one source node; a null target node means it was not placed, and isNewNode
     * tells whether the import created it.
     */
    public class ImportedNodeData {
        ExpandedNode nodeInTargetTree = null;
        boolean isNewNode;

        public ImportedNodeData() {
        }

        public ImportedNodeData(ExpandedNode nodeAfterImport, boolean isNewNode) {
            this.nodeInTargetTree = nodeAfterImport;
            this.isNewNode = isNewNode;
        }

        public ExpandedNode getNodeInTargetTree() {
            return nodeInTargetTree;
        }

        public boolean isNewNode() {
            return isNewNode;
        }

        public void setNodeInTargetTree(ExpandedNode node) {
            nodeInTargetTree = node;
        }

        public void setIsNewNode(boolean isNew) {
            isNewNode = isNew;
        }

        /**
         * Being imported means a target node was assigned; a freshly recorded entry counts as not
         * imported until importNode finishes successfully.
         */
        public boolean isNodeImported() {
            return nodeInTargetTree != null;
        }

    }
}
