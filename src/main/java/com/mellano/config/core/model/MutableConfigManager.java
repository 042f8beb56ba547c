package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.jdomhelpers.MutableNodeFactory;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;

import java.util.HashMap;

/**
 * MutableConfigManager
 * A mutable config manager.
 * 
 */
public class MutableConfigManager extends ConfigManager
{

	/**
	 * @param aNode
	 * @return an independent instance based on the given contents.
	 * (Should be used only for temporary or local copies)
	 */
	static public MutableConfigManager getIndependentInstance(CNode aNode) {
		// Each call builds a new manager that is never put in instancesMap, so getInstance never
		// returns it.
		MutableConfigManager aConfigManager;
		aConfigManager = new MutableConfigManager();
		aConfigManager.setRoot(aNode);
		return(aConfigManager);
	}
	
	/**
	 * The context is set on the new manager but it is not registered under that context, so
	 * getInstance(context) still returns a different manager.
	 */
	static public MutableConfigManager getIndependentInstance(CNode aNode, 
																    String context) 
	{
		MutableConfigManager aConfigManager = getIndependentInstance(aNode);
		aConfigManager.setContext( context );
		return (aConfigManager);
	}

	/**
	 * @return an independent instance based on empty context
	 */
	static public MutableConfigManager getIndependentInstance() {
		// The manager starts with a null root and the empty context.
		return ( getIndependentInstance((CNode)null, "") );
	}

	/**
	 * <p>
	 * Get an independent instance based on the contents of the given root.
	 * The new instance should be used only for temporary or local copies.
	 * @param aNode
	 * @return an independent instance based on the contents of the given root.
	 */
	public MutableConfigManager getSimilarInstance(CNode aNode) {
		// This delegates to the static one-argument form, so the result has no context set, even
		// when this manager has one.
		return getIndependentInstance(aNode);
	}
	
	/**
	 * 
	 * @return the instance of this class that is associated
	 * with the given context.
	 */
	static public MutableConfigManager getInstance()
	{
		return getInstance("");
	}

	/**
	 * Keeps one manager per context string, created on the first request and returned again on
	 * later ones. A plain ConfigManager stored under the context (by ConfigManager.getInstance)
	 * is replaced by a new MutableConfigManager.
	 */
	static public MutableConfigManager getInstance(String context) {
		MutableConfigManager aConfigManager = null;
		
		if ( instancesMap.isEmpty() ) instancesMap = new HashMap();
		
		if ( ! (instancesMap.get(context) instanceof MutableConfigManager) ) {
			aConfigManager = new MutableConfigManager();
			aConfigManager.setContext( context );
			instancesMap.put(context, aConfigManager);
		} else {
			aConfigManager = (MutableConfigManager) instancesMap.get(context);
		}
		return(aConfigManager);
	}
	
	
	/**
	 * Each call returns a new factory bound to the given tree context.
	 */
	public NodeFactory getFactory(TreeContext treeContext) {
		return new MutableNodeFactory(treeContext);
	}

	
	
	/**
	 * Load the configuration tree from the current source, or from a file if no source is set.
	 * @param fullyResolveInOtherThread if true then the tree is fully resolved by a tree resolver.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void initialize(boolean fullyResolveInOtherThread) throws ConfigException {
		// With no source set, the tree is loaded from a new XMLFileToResourceImpl. Both paths
		// always collapse and load from file.
		if (m_rootXmlToResource == null) {
			initialize(new XMLFileToResourceImpl(),true,true,fullyResolveInOtherThread);	
		}
		else {
			initialize(m_rootXmlToResource,true,true,fullyResolveInOtherThread);
		}
	} 
	
	/**
	 * Load the configuration tree.
	 * @param xmlToRes The object that is responsible to load the XML.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void initialize(XMLToResource xmlToRes) throws ConfigException {
		// collapse defaults to true.
		initialize(xmlToRes, true);  
	} // initialize(XMLToResource)

	
	/**
	 * Load the configuration tree.
	 * @param xmlToRes The object that is responsible to load the XML.
	 * @param collapse passed on to the tree resolution.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void initialize(XMLToResource xmlToRes, boolean collapse) throws ConfigException {
		// Loading from file and resolving in another thread both default to true.
		initialize(xmlToRes, collapse, true, true);  
	} // initialize(XMLToResource, boolean)

	/**
	 * Load the configuration tree.
	 * @param xmlToRes The object that is responsible to load the XML.
	 * @param collapse passed on to the tree resolution.
	 * @param loadFromFile passed on to the super class initialization.
	 * @param fullyResolveInOtherThread if true then the tree is fully resolved by a tree resolver.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void initialize(XMLToResource xmlToRes, boolean collapse, boolean loadFromFile, boolean fullyResolveInOtherThread) throws ConfigException {
		initialize(xmlToRes, collapse, loadFromFile, fullyResolveInOtherThread, null);
	} // initialize(XMLToResource, boolean, boolean, boolean)
	
	/**
	 * Called with this manager after the tree is loaded and before any dependence map is built. An
	 * exception thrown here stops initialize before resolution starts.
	 */
	public interface PreResolvingHook {
		public void hook(MutableConfigManager cfgMgr) throws ConfigException;
	}
	
	
	
	/**
	 * Load the configuration tree.
	 * @param xmlToRes The object that is responsible to load the XML.
	 * @param collapse passed on to the tree resolution.
	 * @param loadFromFile passed on to the super class initialization.
	 * @param fullyResolveInOtherThread if true then the tree is fully resolved by a tree resolver.
	 * @param hook runnig user code between super.initialize() and the tree resolution.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void initialize(XMLToResource xmlToRes, boolean collapse, boolean loadFromFile, boolean fullyResolveInOtherThread, PreResolvingHook hook) throws ConfigException {
		// The order matters. The tree is loaded, then the hook may change it, then the dependence
		// maps are built from the result, and only then does resolution start.
		super.initialize(xmlToRes, loadFromFile);  
		if (hook != null){
			hook.hook(this);
		}
		((MutableNodeImpl) m_effectiveRoot).createDependenceMap();// register tree for inheritance resolver
		TreeContext treeContext = ((NodeImpl)m_effectiveRoot).getTreeContext();

		// The physical map covers the whole absolute root, not only the effective layer.
		treeContext.createPhysicalDependenceMap((ExpandedNodeImpl) m_absoluteRoot);
		// Any resolver already running for this tree context is cancelled first. A new one is
		// started only when fullyResolveInOtherThread is true.
		treeContext.resolveIfNeeded(fullyResolveInOtherThread,collapse,(MutableNodeImpl) m_effectiveRoot);
		// The effective root is looked up again by its absolute path, so that m_effectiveRoot is
		// the node the absolute root now holds at that path.
		String effectiveRootPath = ((MutableNode)m_effectiveRoot).getAbsolutePath();
		m_effectiveRoot = m_absoluteRoot.getNode(effectiveRootPath);
	} // initialize(XMLToResource, boolean, boolean, boolean, PreResolvingHook)
	

	/**
	 * See super class API doc.
	 * @param newLayerName
	 * @param resetInheritance if true the inheritance of the new effective root is reset, otherwise it is unresolved.
	 * @param fullyResolveInThread if true (and the inheritance is reset) the tree is initialized again.
	 * @exception ConfigException
	 */
	public void setEffectiveRoot(String newLayerName, boolean resetInheritance, boolean fullyResolveInThread)
		throws ConfigException
	{
		// newLayerName must name a direct child of the absolute root, because the lookup below
		// uses getChildNode on that root.
		super.setEffectiveRoot(newLayerName);
		NodeImpl newEffectiveRoot = (NodeImpl) getAbsoluteRoot().getChildNode(newLayerName);
		((MutableNodeImpl) m_effectiveRoot).createDependenceMap();// register tree for new inheritance resolver
		
		// After a reset the tree can be initialized again without loading from file, with collapse
		// on and resolution in another thread.
		if (resetInheritance) {
			((ExpandedNodeImpl) newEffectiveRoot).resetInheritance();
			if (fullyResolveInThread){
				initialize(null,true,false,true);
			}
		} else {	
			((ExpandedNodeImpl) newEffectiveRoot).unresolveInheritance();
		}
		
		// This runs after both the reset branch and the unresolve branch.
		newEffectiveRoot.clearPathInSubtree();
	} // setEffectiveRoot(String, boolean, boolean)
	
	/**
	 * By default the inheritance is reset and the tree is not initialized again.
	 */
	public void setEffectiveRoot(String newLayerName) throws ConfigException {
		setEffectiveRoot(newLayerName,true,false);
	}

	/**
	 * Reload the configuration tree.
	 * @attention All information on the current tree is lost.
	 * @param xmlToRes The object that is responsible to load the XML.
	 * @param collapse passed on to the tree resolution.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void reloadTree(XMLToResource xmlToRes, boolean collapse) throws ConfigException {
		// All three fields are cleared first, so initialize starts without references to the old
		// tree.
		m_effectiveRoot = null;
		m_absoluteRoot = null;
		m_expandedMode = null;
		initialize(xmlToRes, collapse);
	} // reloadTree(XMLToResource, boolean)
	
	/**
	 * Reload the configuration tree.
	 * @attention All information on the current tree is lost.
	 * @param fullyResolveInOtherThread if true then the tree is fully resolved by a tree resolver.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void reloadTree(boolean fullyResolveInOtherThread) throws ConfigException {
		// This is the same clearing as the other overload. The source is then chosen by
		// initialize(boolean).
		m_effectiveRoot = null;
		m_absoluteRoot = null;
		m_expandedMode = null;
		initialize(fullyResolveInOtherThread);
		
	} // reloadTree(boolean)
	

	/**
	 * Save the content of the tree to a different location.
	 * @param newLocation An object that identifies the new location.
	 */
	public void saveAs(XMLToResource newLocation) throws ConfigException {
		super.saveAs(newLocation);
	}

	/**
	 * Save the content of the tree to the default source location.
	 */
	public void saveTree() throws ConfigException {
		super.saveTree();
	}

	/**
	 * Exports a tree node.
	 * 
	 * @param fromNode the node to export
	 * @param resolveIncludes should #include directive be resolved
	 * @return the exported node
	 * @throws ConfigException
	 */
	public CNode export(MutableNode fromNode, boolean resolveIncludes) 
			throws ConfigException {
		// The exported node must be a NodeImpl, or this cast throws ClassCastException.
		return (NodeImpl)fromNode.getExportedTreeNode(resolveIncludes);
	}

	/**
	 * Import an exported tree node into the given node.
	 * 
	 * @param toNode node to import to
	 * @param fromSubtree an export of a tree. see also #getExportedTreeNode
	 * @param newName the name of the imported node
	 * @throws ConfigException 
	 */
	public void importNode(MutableNode toNode, MutableNode fromSubtree, String newName) 
			throws ConfigException  {
		toNode.importNode(fromSubtree, newName);
	}

}
