/*
 * Builds a "merge" layer in a new configuration tree that records, as md:diff child nodes, how the
 * old core differs from the new one, and then puts the old customization layer back on top of it.
 * The diff overload that takes two nodes works on an already loaded new tree. The overload that
 * takes a manager initializes that manager with MergeLayerHook, which creates the merge layer
 * during initialization. Both paths set the root fields, walk the old core against the merge layer
 * through compareNode (whose base walk calls back into markAsAdded, markAsRemove, markAsRenamed
 * and compareValue), re-parent the customization layer, restore the old effective root, and mark
 * segments new to the new tree as dirty. Every failure sets the inherited m_successFlag to 1
 * before throwing ConfigException.
 */
package com.mellano.config.core.diff;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.inheritance.InheritanceUtils;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.MergeLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible to create a merge configuration layer between two different versions.
 */
public class DiffMergeTool extends DiffTool {
  /**
   * Manager of the tree being upgraded; its context is reused for registering the new manager and
   * its segment list is the baseline for new-segment detection.
   */
  private MutableConfigManager m_oldTreeManager;
  /**
   * The layer the old customization root customizes; compareNode starts its walk here and its
   * absolute root supplies md:effectiveroot.
   */
  private MutableNode m_oldCoreRoot;
  private MutableConfigManager m_newTreeManager;
  /**
   * Absolute root of the new tree, under which the merge and customization layers are created as
   * siblings of the core layers.
   */
  private MutableNode m_absoluteRootOfNewCore;
  /**
   * Null until createNewConfFile or initializeTree runs; every diff node is created somewhere
   * beneath it.
   */
  private MutableNode m_mergeLayerRoot;
  private String m_oldCustomLayerRootName;
  /**
   * Chooses between reusing an existing customization layer in the new tree and creating a fresh
   * one; only MergeLayerHook assigns it here.
   */
  public boolean m_useNewCustLayer;

  /**
   * Constructor
   */
  public DiffMergeTool() {
    m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
  }

  /**
   * Constructor
   * @param useNewCoreCustLayer currently ignored
   */
  public DiffMergeTool(boolean useNewCoreCustLayer) {
    this();
  }

  /**
   * Syntax for different core versions
   * @param customLayerRoot old core+cust layer
   * @param newCoreRoot new core layer
   * @return the success flag
   * @throws ConfigException
   */
  @Override
  public int diff(MutableNode customLayerRoot, MutableNode newCoreRoot) throws ConfigException {
    // The call order matters: init fills the fields, createNewConfFile needs
    // m_absoluteRootOfNewCore and m_oldCustomLayerRootName, and compareNode needs
    // m_mergeLayerRoot.
    this.m_logger.info("config_DiffMergeStart");
    MergeLogger.getInstance().info("config_DiffMergeTool_StartApplyingAutomaticFix");
    init(customLayerRoot, newCoreRoot);
    createNewConfFile(customLayerRoot);
    compareNode(m_oldCoreRoot, m_mergeLayerRoot);
    setCustAsEffectiveRoot(customLayerRoot);

    // Registers the new manager under the old manager's context and gives it the old root XML URI.
    ConfigManager.setConfigManager(m_oldTreeManager.getContext(), m_newTreeManager);
    m_newTreeManager.setRootXmlURI(m_oldTreeManager.getRootXmlURI());

    // Runs after the effective root is restored, because it resolves segment paths through the new
    // manager's current root.
    markNewSegmentsAsDirty();

    MergeLogger.getInstance().info("config_DiffMergeTool_FinishApplyingAutomaticFix");
    // Failures throw instead of returning, so a normal return carries whatever flag value is
    // already set.
    return this.m_successFlag;
  }

  /**
   * Syntax for merge layer model
   * @param customLayerRoot
   * @param newMgr
   * @throws ConfigException
   */
  public void diff(MutableNode customLayerRoot, MutableConfigManager newMgr) throws ConfigException {
    // Same flow as the other overload, except that the merge layer comes from MergeLayerHook and
    // the customization layer is copied after the comparison; failures are reported only by
    // exception.
    this.m_logger.info("config_DiffMergeStart");
    MergeLogger.getInstance().info("config_DiffMergeTool_StartApplyingAutomaticFix");
    initializeTree(customLayerRoot, newMgr);
    compareNode(m_oldCoreRoot, m_mergeLayerRoot);
    addCustLayer(customLayerRoot);
    ConfigManager.setConfigManager(m_oldTreeManager.getContext(), m_newTreeManager);
    m_newTreeManager.setRootXmlURI(m_oldTreeManager.getRootXmlURI());
    markNewSegmentsAsDirty();

    MergeLogger.getInstance().info("config_DiffMergeTool_FinishApplyingAutomaticFix");
  }

  /**
   * Initialization of tree by initializing configmanager and roots
   * @param oldCustomRoot
   * @param newMgr
   * @throws ConfigException
   */
  private void initializeTree(MutableNode oldCustomRoot, MutableConfigManager newMgr) throws ConfigException {
    // Checked before any field is touched, because initialize below needs the resource mapping.
    if (newMgr.getXmlToResource() == null) {
      String message = this.m_logger.format("config_DiffMergeTool_XMLToResNotSet");
      this.m_successFlag = 1;
      throw new ConfigException(message);
    }

    m_newTreeManager = newMgr;
    m_oldTreeManager = (MutableConfigManager) oldCustomRoot.getConfigManager();
    m_oldCustomLayerRootName = oldCustomRoot.getName();
    // The old core is whatever node the old customization root customizes; a root that customizes
    // nothing cannot be merged.
    m_oldCoreRoot = (MutableNode) oldCustomRoot.getCustomizedNode();
    if (m_oldCoreRoot == null) {
      String message = this.m_logger.format("config_DiffFailedLoadOldCore");
      this.m_successFlag = 1;
      throw new ConfigException(message);
    }

    // The hook reads m_oldCoreRoot and m_oldCustomLayerRootName, so both are assigned above before
    // it is passed in.
    m_newTreeManager.initialize(newMgr.getXmlToResource(), true, true, true, new MergeLayerHook());

    // Runs after initialize, because it reads the layers that initialization loaded into the new
    // manager.
    validateLayers(m_newTreeManager);

    m_absoluteRootOfNewCore = (MutableNode) m_newTreeManager.getAbsoluteRoot();
    // getRoot is the effective root, which the hook switched to "merge".
    m_mergeLayerRoot = (MutableNode) m_newTreeManager.getRoot();
  }

  /**
   * validate that all old layers exist in the new tree
   * @param m_newTreeManager
   * @throws ConfigException
   */
  private void validateLayers(MutableConfigManager m_newTreeManager) throws ConfigException {
    // The parameter shadows the field of the same name; both hold the same manager when called
    // from initializeTree.
    List oldCoreLayers = m_oldTreeManager.getAbsoluteRoot().getChildren();
    List newCoreLayers = m_newTreeManager.getAbsoluteRoot().getChildren();
    List newCoreLayersNames = new ArrayList();
    MutableNode layer;

    // Getting new layers names
    for (int i = 0; i < newCoreLayers.size(); i++) {
      MutableNode layerFromNewCore = (MutableNode) newCoreLayers.get(i);
      newCoreLayersNames.add(layerFromNewCore.getName());
    }

    // Verifying that all old layers exist under new core layers
    for (int i = 0; i < oldCoreLayers.size(); i++) {
      layer = (MutableNode) oldCoreLayers.get(i);
      // The old effective root's own layer is exempt. For example, with old layers "core" and
      // "cust" and effective root "cust", only "core" must appear in the new tree.
      if (!layer.getName().equals(m_oldTreeManager.getRoot().getName()) && !newCoreLayersNames.contains(layer.getName())) {
        String message = this.m_logger.format("config_DiffLayerMissingInNewCore", new Object[]{layer.getName()});
        this.m_successFlag = 1;
        throw new ConfigException(message);
      }
    }
  }

  /**
   * Marks a node as renamed by adding a moveto diff to the old node in the merge layer
   *
   * @param newChild This child is the new child in new core model
   * @param oldChild this child is old child in older core model
   * @exception ConfigException
   */
  @Override
  protected void markAsRenamed(MutableNode newChild, MutableNode oldChild) throws ConfigException {
    // The copy goes under the new child's parent in the merge layer, so the moveto diff sits
    // beside the node's new location.
    MutableNode parent = (MutableNode) newChild.getParent();
    MutableNode renamedNode = this.copySubtreeToMergeIfNeeded(parent, oldChild);
    // Array elements are copied or located, but they never get a moveto diff.
    if (!oldChild.isArrayElement()) {
      createRenameDiffNode(renamedNode, newChild.getPath());
    }
  }

  private MutableNode copySubtreeToMergeIfNeeded(MutableNode parent, MutableNode oldChild) throws ConfigException {
    String oldPath = oldChild.getPath();
    // Drops the first path segment by searching for a slash from index 2; for example "/core/a/b"
    // becomes "/a/b", a path relative to the layer.
    oldPath = oldPath.substring(oldPath.indexOf("/", 2));
    MutableNode renamedNode = null;
    // Array templates and elements are found by name under their resolved parent rather than by
    // path.
    if (oldChild.isArrayTemplate()) {
      parent = this.getParentForArrayTemplateAndElements(oldPath, oldChild, parent);
      oldPath = oldChild.getName();
      renamedNode = (MutableNode) parent.getArrayTemplate(oldPath);
    } else if (oldChild.isArrayElement()) {
      parent = this.getParentForArrayTemplateAndElements(oldPath, oldChild, parent);
      oldPath = oldChild.getName();
      List arrayElements = parent.getArrayElements(oldPath);
      Iterator it = arrayElements.iterator();
      while (it.hasNext()) {
        MutableNode element = (MutableNode) it.next();
        // Elements are matched by source id; if several match, the last one wins.
        if (element.getSourceId().equals(oldChild.getSourceId())) {
          renamedNode = element;
        }
      }
    } else {
      renamedNode = (MutableNode) parent.getNode(oldPath);
    }
    // Nothing equivalent exists in the merge layer yet, so the old subtree is copied raw under
    // parent.
    if (renamedNode == null) {
      renamedNode = ConfigUtil.copyRAWTree(oldChild, parent, true, false, true);
    }
    return renamedNode;
  }

  private MutableNode getParentForArrayTemplateAndElements(String oldPath, MutableNode oldChild, MutableNode parent) throws ConfigException {
    String oldParent = oldPath;
    // A single-segment path such as "/a" already belongs to parent; otherwise the last segment is
    // cut, so "/a/b/c" resolves "/a/b" from parent.
    if (oldParent.lastIndexOf("/") == 0) {
      return parent;
    }
    oldParent = oldPath.substring(0, oldPath.lastIndexOf("/"));
    return (MutableNode) ((NodeImpl) parent).getNodeWithinEffRootAllChildren(oldParent);
  }

  @Override
  protected void markAsAdded(MutableNode oldCore, MutableNode newChild) throws ConfigException {
    // An added include changes the segment layout, so the diff goes on the include's parent rather
    // than on the include itself.
    if (newChild.getName().equals("md:include")) {
      MutableNode parent = (MutableNode) newChild.getParent();
      createChangeSegmentDiffNode(parent, "add");
    } else if (hasDefaultValue(newChild.getName())) {
      String newCoreValue = newChild.getString();

      // For a defaulted name, an empty old value or an unchanged value produces no diff. For
      // example, old "5" and new "7" gives md:diff "oldvalue=5".
      String oldCoreValue = getParentValue(newChild.getName(), oldCore);
      if (!oldCoreValue.equals("") && !newCoreValue.equals(oldCoreValue)) {
        createChangeDiffNode(newChild, oldCoreValue);
        newChild.setValue(newCoreValue);
      }
    } else if (!newChild.getName().equals("md:validation") || !newChild.isArrayTemplate()) {
      createAddDiffNode(newChild);
    }
  }

  @Override
  protected void markAsRemove(MutableNode oldCore, MutableNode newCore) throws ConfigException {
    List oldCoreChildren = oldCore.getAllChildren();
    Iterator iter = oldCoreChildren.iterator();
    MutableNode newChild = null;
    MutableNode oldChild = null;

    // Each old child with no match in the new node is copied into the merge layer so that a
    // removal diff has a node to attach to.
    while (iter.hasNext()) {
      oldChild = (MutableNode) iter.next();
      newChild = getMatchNode(newCore, oldChild);
      if (newChild == null) {
        newChild = copySubtreeToMergeIfNeeded(newCore, oldChild);
        if (newChild != null) {
          if (newChild.getName().equals("md:include")) {
            // A removed include is taken out of the merge tree, and its parent records
            // changesegment=remove instead.
            newChild.remove();
            createChangeSegmentDiffNode(newCore, "remove");
          } else if (!newChild.getName().equals("md:validation") || !newChild.isArrayTemplate()) {
            createRemoveDiffNode(newChild);
          }
        }
      }
    }
  }

  @Override
  protected void compareNode(MutableNode oldCore, MutableNode newCore) throws ConfigException {
    // When the old node carried inheritance metadata and the new core node behind newCore has
    // none, a single removeinheritance diff replaces the whole recursive comparison.
    if ((InheritanceUtils.getInheritanceMDNode(oldCore) != null) && (InheritanceUtils.getInheritanceMDNode((MutableNode) newCore.getCustomizedNode()) == null)) {
      createRemoveInheritanceDiffNode(newCore);
    } else {
      super.compareNode(oldCore, newCore);
      // Cleanup runs after the base comparison, because it inspects the diffs that comparison
      // produced.
      this.removeDiffResultFromRename(newCore);
    }
  }

  protected void removeDiffResultFromRename(MutableNode newCore) throws ConfigException {
    // Collects every md:diff under newCore, itself included, within the effective root.
    List mdDiffList = ConfigXPathEng.selectNodeListWithinEffRootAllChildren(newCore, "descendant-or-self::md:diff", false);
    Iterator iter = mdDiffList.iterator();
    MutableNode mddiffChild = null;
    MutableNode mddiffParent = null;
    String oldValue = null;
    while (iter.hasNext()) {
      mddiffChild = (MutableNode) iter.next();
      mddiffParent = (MutableNode) mddiffChild.getParent();

      if (!this.needToRemoveChangeDiff(mddiffParent)) {
        continue;
      }

      oldValue = mddiffChild.getString();
      if (oldValue != null) {
        // The text after the first "=" is taken as a path; for example "oldvalue=/a/b" yields
        // "/a/b". Without an "=", the whole string is used.
        oldValue = oldValue.substring(oldValue.indexOf("=") + 1);
        MutableNode mddiffParentParent = (MutableNode) mddiffParent.getParent();
        // The path is resolved from the node that owns the inheritance metadata, and the change
        // diff is dropped only if that target itself carries a moveto diff.
        MutableNode oldNode = (MutableNode) mddiffParentParent.getNodePastEffRoot(oldValue);
        MutableNode node = oldNode == null ? null : (MutableNode) oldNode.getChildNode("md:diff");

        if (node != null && node.getString().startsWith("moveto")) {
          mddiffChild.forceRemove();
        }
      }
    }
  }

  /**
   * Only inheritance-style metadata nodes (md:inherit, md:instance, md:extend, md:reference) have
   * their change diffs reconsidered.
   */
  protected boolean needToRemoveChangeDiff(MutableNode parent) {
    String name = parent.getName();
    if (!name.equals("md:inherit") && !name.equals("md:instance") && !name.equals("md:extend") && !name.equals("md:reference")) {
      return false;
    }
    return true;
  }

  @Override
  protected void compareValue(MutableNode oldCore, MutableNode newCore) throws ConfigException {
    // Values are compared without expressions, and the old value stored in the diff is that
    // expression-free form.
    String newCoreValue = getValueNoExpression(newCore);
    String oldCoreValue = getValueNoExpression(oldCore);
    boolean isDiffValue = compareValue(newCoreValue, oldCoreValue);
    if (isDiffValue) {
      createChangeDiffNode(newCore, oldCoreValue);
    }
  }

  private void createNewConfFile(MutableNode oldCoreEffectiveRoot) throws ConfigException {
    // The merge layer customizes the same layer that the old customization root names in its
    // md:customize child, so it slots in where the old customization sat.
    m_mergeLayerRoot = (MutableNode) m_absoluteRootOfNewCore.createChildNode("merge");
    m_mergeLayerRoot.setCustomizedFrom(oldCoreEffectiveRoot.getChildNode("md:customize").getString());
    if (m_useNewCustLayer) {
      m_absoluteRootOfNewCore.getChildNode(m_oldCustomLayerRootName);
    } else {
      // A fresh layer is created only when the new tree has no layer with that name; an existing
      // one aborts the merge.
      if (m_absoluteRootOfNewCore.getChildNode(oldCoreEffectiveRoot.getName()) != null) {
        m_successFlag = 1;
        throw new ConfigException(m_logger.format("config_DiffCustomizationLayerExistInNewCore",oldCoreEffectiveRoot.getName()));
      }
      m_absoluteRootOfNewCore.createChildNode(m_oldCustomLayerRootName);
    }
    try {
      if (!m_useNewCustLayer) {
        ConfigUtil.copyRAWTree(oldCoreEffectiveRoot, m_absoluteRootOfNewCore);
      } else { // ignore duplicated include mds
        ConfigUtil.copyRAWTreeIgnoreDupInclude(oldCoreEffectiveRoot, m_absoluteRootOfNewCore);
      }
    } catch (ConfigException ce) {
      // When an existing customization layer is reused, copy errors are swallowed and the merge
      // continues.
      if (!m_useNewCustLayer) {
        m_successFlag = 1;
        throw new ConfigException(m_logger.format("config_DiffFailedDuringCopy", ce.getMessage()));
      }
    }
    // compareNode needs a fully resolved tree. The resolver is polled every 200 ms, and an
    // interrupt fails the merge.
    m_newTreeManager.setEffectiveRoot("merge");
    // wait for resolver to create raw
    while (!((MutableNodeImpl) m_absoluteRootOfNewCore).getTreeContext().isFullyResolved()) {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ConfigException("Merge interrupted while waiting for the tree to be resolved");
      }
    }
    oldCoreEffectiveRoot = null;
  }

  /**
   * Used by the manager-based path, where the merge layer already exists, so the copied layer can
   * be customized from it right away.
   */
  private void copyOldCustToNewTree(MutableNode oldCustRoot) throws ConfigException {

    if (!(m_useNewCustLayer)) {
      if (m_absoluteRootOfNewCore.getChildNode(m_oldCustomLayerRootName) != null) {
        m_successFlag = 1;
        throw new ConfigException(m_logger.format("config_DiffCustomizationLayerExistInNewCore",m_oldCustomLayerRootName));
      }
      m_absoluteRootOfNewCore.createChildNode(m_oldCustomLayerRootName);
    }
    String path = m_mergeLayerRoot.getAbsolutePath();
    MutableNode newCustRoot = (MutableNode) m_absoluteRootOfNewCore.getChildNode(m_oldCustomLayerRootName);
    // The customization layer is pointed at the merge layer before the copy, so the copied content
    // resolves on top of the merge diffs.
    newCustRoot.setCustomizedFrom(path);
    try {
      if (!(m_useNewCustLayer)) {
        ConfigUtil.copyRAWTree(oldCustRoot, m_absoluteRootOfNewCore);
      } else { // ignore duplicated include mds
        ConfigUtil.copyRAWTreeIgnoreDupInclude(oldCustRoot, m_absoluteRootOfNewCore);
      }
    } catch (ConfigException ce) {
      if (!(m_useNewCustLayer)) {
        m_successFlag = 1;
        throw new ConfigException(m_logger.format("config_DiffFailedDuringCopy", ce.getMessage()));
      }
    }
  }

  private void setCustAsEffectiveRoot(MutableNode customLayerRoot) throws ConfigException {

    // If the merge layer can be removed, the customization layer is re-pointed to what the merge
    // layer customized and the merge layer is dropped; otherwise the customization layer
    // customizes the merge layer.
    if (DiffActionsProcessor.canRemove(m_mergeLayerRoot)) {
      String path = m_mergeLayerRoot.getChildNode("md:customize").getString();
      ((MutableNode) m_absoluteRootOfNewCore.getChildNode(m_oldCustomLayerRootName)).setCustomizedFrom(path);
      ((MutableNodeImpl) m_mergeLayerRoot).removeMergeLayer();
    } else {
      String path = m_mergeLayerRoot.getAbsolutePath();
      ((MutableNode) m_absoluteRootOfNewCore.getChildNode(m_oldCustomLayerRootName)).setCustomizedFrom(path);
    }
    // Restores whichever effective root the old tree declared in its md:effectiveroot node.
    String oldEffectiveRoot = m_oldCoreRoot.getAbsoluteRoot().getChildNode("md:effectiveroot").getString();
    m_newTreeManager.setEffectiveRoot(oldEffectiveRoot);

    // wait for resolver to create raw
    while (!((MutableNodeImpl) m_absoluteRootOfNewCore).getTreeContext().isFullyResolved()) {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ConfigException("Merge interrupted while waiting for the tree to be resolved");
      }
    }
  }

  /**
   * append old customer layer to the new tree where merge layer is the customized node
   * @throws ConfigException
   */
  private void addCustLayer(MutableNode customLayerRoot) throws ConfigException {
    copyOldCustToNewTree(customLayerRoot);
    MutableNode newCustRoot = (MutableNode) m_absoluteRootOfNewCore.getChildNode(m_oldCustomLayerRootName);
    // Same removal shortcut as setCustAsEffectiveRoot, except that the layer is not re-pointed
    // when the merge layer stays, because copyOldCustToNewTree already pointed it there.
    if (DiffActionsProcessor.canRemove(m_mergeLayerRoot)) {
      String path = m_mergeLayerRoot.getChildNode("md:customize").getString();
      newCustRoot.setCustomizedFrom(path);
      ((MutableNodeImpl) m_mergeLayerRoot).removeMergeLayer();
    }
    ExpandedNodeImpl absoluteRoot = (ExpandedNodeImpl) m_newTreeManager.getAbsoluteRoot();
    // Rebuilds the physical dependence map over the whole tree after layers were added or removed,
    // before the effective root changes.
    absoluteRoot.getTreeContext().createPhysicalDependenceMap(absoluteRoot);
    String oldEffectiveRoot = m_oldCoreRoot.getAbsoluteRoot().getChildNode("md:effectiveroot").getString();
    m_newTreeManager.setEffectiveRoot(oldEffectiveRoot, false, false);
  }

  protected void init(MutableNode oldCustomRoot, MutableNode newCoreRoot) throws ConfigException {
    //Ensure not run twice
    MutableNode mergeNode = (MutableNode) oldCustomRoot.getAbsoluteRoot().getChildNode("merge");
    if (mergeNode != null) {
      String message = this.m_logger.format("config_DiffAlreadyRun");
      this.m_successFlag = 1;
      throw new ConfigException(message);
    }

    m_oldTreeManager = (MutableConfigManager) oldCustomRoot.getConfigManager();
    m_oldCoreRoot = (MutableNode) oldCustomRoot.getCustomizedNode();
    if (m_oldCoreRoot == null) {
      String message = this.m_logger.format("config_DiffFailedLoadOldCore");
      this.m_successFlag = 1;
      throw new ConfigException(message);
    }
    // Unlike initializeTree, the new manager here is taken from the already loaded new core node.
    m_newTreeManager = (MutableConfigManager) newCoreRoot.getConfigManager();

    List oldCoreLayers = m_oldTreeManager.getAbsoluteRoot().getChildren();
    List newCoreLayers = m_newTreeManager.getAbsoluteRoot().getChildren();
    List newCoreLayersNames = new ArrayList();
    MutableNode layer;

    // Getting new layers names
    for (int i = 0; i < newCoreLayers.size(); i++) {
      MutableNode layerFromNewCore = (MutableNode) newCoreLayers.get(i);
      newCoreLayersNames.add(layerFromNewCore.getName());
    }

    // Verifying that all old layers exist under new core layers
    for (int i = 0; i < oldCoreLayers.size(); i++) {
      layer = (MutableNode) oldCoreLayers.get(i);
      if (!layer.getName().equals(m_oldTreeManager.getRoot().getName()) && !newCoreLayersNames.contains(layer.getName())) {
        String message = this.m_logger.format("config_DiffLayerMissingInNewCore", new Object[]{layer.getName()});
        this.m_successFlag = 1;
        throw new ConfigException(message);
      }
    }

    // The customization layer name is recorded last; createNewConfFile depends on it.
    m_absoluteRootOfNewCore = (MutableNode) newCoreRoot.getAbsoluteRoot();
    m_oldCustomLayerRootName = oldCustomRoot.getName();
  }

  private MutableNode createDiffNode(MutableNode parent) throws ConfigException {
    // Returns null when MergeUtils reports a remove diff among the node's origins, so every caller
    // null-checks before setting a value.
    if (MergeUtils.isOriginsHasRemoveDiff(parent)) {
      return null;
    }

    MutableNode diffNode = (MutableNode) parent.createChildNode("md:diff");
    MutableNode custNode = (MutableNode) parent.getCustomizedNode();
    if (custNode != null) {
      // The customized counterpart in the core is marked dirty in the raw segment list, so the
      // segment holding it is treated as changed.
      m_newTreeManager.getSegmentListRaw().setDirty((NodeImpl) custNode);
    }
    return diffNode;
  }

  private MutableNode createRemoveDiffNode(MutableNode parent) throws ConfigException {
    // Diffs on nodes that physically depend on the removed subtree are deleted first, leaving only
    // the remove diff.
    HashSet<ExpandedNode> dependencies = InheritanceUtils.getAllPhysicalDependenciesOnSubtree(parent);

    // remove dependent diffs
    ExpandedNode dependent;
    MutableNode dependentDiff;
    for (Iterator<ExpandedNode> nodeIt = dependencies.iterator(); nodeIt.hasNext(); ) {
      dependent = nodeIt.next();
      dependentDiff = (MutableNode) dependent.getChildNode("md:diff");
      if (dependentDiff != null) {
        dependentDiff.remove();
      }
    }

    MutableNode diffNode = createDiffNode(parent);
    if (diffNode != null) {
      diffNode.setValue("remove");
    }
    // The core counterpart of the removed node's parent is marked dirty, because its child list
    // changes.
    ExpandedNodeImpl parentOfDeleted = (ExpandedNodeImpl) parent.getParent();
    ExpandedNodeImpl parentOfDeletedInCore = (ExpandedNodeImpl) parentOfDeleted.getCustomizedNode();
    if (parentOfDeletedInCore != null) {
      m_newTreeManager.getSegmentListRaw().setDirty(parentOfDeletedInCore);
    }
    return diffNode;
  }

  private MutableNode createRemoveInheritanceDiffNode(MutableNode parent) throws ConfigException {
    MutableNode diffNode = createDiffNode(parent);
    if (diffNode != null) {
      diffNode.setValue("removeinheritance");
    }
    ExpandedNodeImpl parentOfDeleted = (ExpandedNodeImpl) parent.getParent();
    ExpandedNodeImpl parentOfDeletedInCore = (ExpandedNodeImpl) parentOfDeleted.getCustomizedNode();
    if (parentOfDeletedInCore != null) {
      m_newTreeManager.getSegmentListRaw().setDirty(parentOfDeletedInCore);
    }
    return diffNode;
  }

  private MutableNode createAddDiffNode(MutableNode parent) throws ConfigException {
    MutableNode diffNode = this.createDiffNode(parent);
    if (diffNode  != null) {
      diffNode.setValue("add");
    }
    return diffNode;
  }

  private MutableNode createChangeDiffNode(MutableNode parent, String oldValue) throws ConfigException {

    MutableNode diffNode = this.createDiffNode(parent);
    if (diffNode != null) {
      // Diff values follow a "kind=argument" form that removeDiffResultFromRename parses at the
      // first "=".
      diffNode.setValue("oldvalue=" + oldValue);
    }
    return diffNode;
  }

  private MutableNode createRenameDiffNode(MutableNode parent, String path) throws ConfigException {
    MutableNode diffNode = this.createDiffNode(parent);
    if (diffNode != null) {
      diffNode.setValue("moveto=" + path);
    }
    return diffNode;
  }

  private MutableNode createChangeSegmentDiffNode(MutableNode parent, String segmentChangeType) throws ConfigException {
    MutableNode diffNode = this.createDiffNode(parent);
    if (diffNode != null) {
      diffNode.setValue("changesegment=" + segmentChangeType);
    }
    return diffNode;
  }


  /**
   * Segment keys are node paths; each path present in the new list but not in the old one is
   * marked dirty, and so is its parent node.
   */
  private void markNewSegmentsAsDirty() throws ConfigException {
    SegmentList newSegmentList = m_newTreeManager.getSegmentListRaw();
    SegmentList oldSegmentList = m_oldTreeManager.getSegmentListRaw();

    for (Iterator iter = newSegmentList.keySet().iterator(); iter.hasNext(); ) {
      String nodePath = (String) iter.next();
      if (!oldSegmentList.containsKey(nodePath)) {
        newSegmentList.setDirty(nodePath);
        // Resolved past the effective root, so segments in any layer can be found.
        MutableNode segmentNode = (MutableNode) ((MutableNode) m_newTreeManager.getRoot()).getNodePastEffRoot(nodePath);

        MutableNode parent = (MutableNode) segmentNode.getParent();
        if (parent != null)
          newSegmentList.setDirty((MutableNodeImpl) parent);
      }
    }
  }

  /**
   * Non-static, so hook reads and writes DiffMergeTool's fields; it must be created after
   * m_oldCoreRoot and m_oldCustomLayerRootName are set.
   */
  public class MergeLayerHook implements MutableConfigManager.PreResolvingHook {
    public MergeLayerHook() {
    }

    @Override
    public void hook(MutableConfigManager manager) throws ConfigException {
      // The field m_mergeLayerRoot is assigned later from manager.getRoot(), after this hook has
      // made "merge" the effective root.
      CNode mergeLayerRoot = ((MutableNode) manager.getAbsoluteRoot()).createChildNode("merge");
      // Read before switching, so this is the effective root that the new repository was loaded
      // with.
      ExpandedNode effectiveOfNewRepository = (ExpandedNode) manager.getRoot();
      String oldCoreRootName = m_oldCoreRoot.getName();
      String newRepRootName = manager.getRoot().getName();

      // The existing layer is reused only when the new effective root has the old customization
      // layer's name and itself customizes something. For example, old "cust" over "core" with new
      // effective root "cust" over "core" gives true.
      m_useNewCustLayer = m_oldCustomLayerRootName.equals(effectiveOfNewRepository.getName()) && (effectiveOfNewRepository.getCustomizedNode() != null);

      // Otherwise the new effective root must be the same core layer; with old core "core" and new
      // root "core2", the merge fails.
      if (!m_useNewCustLayer && !newRepRootName.equals(oldCoreRootName)) {
        String message = m_logger.format("config_DiffFailedBaseNotCommon", new String[]{oldCoreRootName, newRepRootName});
        m_successFlag = 1;
        throw new ConfigException(message);
      }

      ((MutableNode) mergeLayerRoot).setCustomizedFrom("../" + oldCoreRootName);
      // The "../" prefix makes the merge layer customize its sibling core layer under the same
      // absolute root.
      manager.setEffectiveRoot("merge", false, false);
    }
  }
}
