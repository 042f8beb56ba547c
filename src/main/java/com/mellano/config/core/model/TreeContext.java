package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.events.ChangeListenersManager;
import com.mellano.config.core.events.listeners.IConfigChangeListener;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.inheritance.PhysicalDependenceMapBuilder;
import com.mellano.config.core.model.inheritance.TreeResolver;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigUtil;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a PAC instance and its relevant data.
 *
 */
public class TreeContext 
{
	
	private DependenceMap m_dependenceMap = null;
	/**
	 * Holds the manager's init counter at creation. The copy constructor keeps the original value
	 * instead of reading it again.
	 */
	private int m_configManagerInitCount  = 0;
	private ConfigManager m_configManager = null;	
	private SegmentList m_segmentList = null;
	private boolean m_flattenedTree = false; 
	private CNode m_root = null; // the root of the physical tree
	/**
	 * Stays false unless the two-argument constructor is given true.
	 */
	private boolean m_useCache = false;
  private boolean m_fullyResolved = false;
	
	private ChangeListenersManager m_changeListenerManager = new ChangeListenersManager();
	
	/**
	 * An access-ordered LinkedHashMap acts as a least-recently-used cache. At most 1000 entries
	 * are kept: the 1001st put evicts the entry read or written longest ago. Reads in
	 * getCachedNode also update this order.
	 */
	private Map cachedNode = new LinkedHashMap(100, 0.75f, true){
		protected boolean removeEldestEntry(java.util.Map.Entry eldest) {
			return size() > 1000; // number of cachedNode to store at a session
		};
	}; // a run time cache of nodes with their xpath as a key
	
	private PhysicalDependenceMapBuilder.PhysicalDependenceMap m_physicalDependenceMap;
	
	/**
	 * @param useCache - if should use cache for nodes, otherwise no cache
	 */
	public TreeContext(ConfigManager configManager, boolean useCache)
	{						
		m_configManager = configManager;
		m_configManagerInitCount  = m_configManager.getInitCounter();
		m_segmentList = new SegmentList();
		m_useCache = useCache;
	}
	
	/**
	 * No cache used.
	 */
	public TreeContext(ConfigManager configManager)
	{						
		m_configManager = configManager;
		m_configManagerInitCount  = m_configManager.getInitCounter();
		m_segmentList = new SegmentList();
	}
	
	/**
	 * Copy constructor.
	 * @param treeContext
	 */
	public TreeContext(TreeContext treeContext)	{
		// A copy shares only the manager and init count. The dependence map, root, cache, physical
		// map, resolver and listeners start fresh, and caching is off.
		m_dependenceMap			= null;
		m_configManagerInitCount= treeContext.m_configManagerInitCount;
		m_configManager			= treeContext.m_configManager;
		m_root = null;
		m_segmentList = new SegmentList();
	}
	
	/**
	 * @param create if true, creates a DependenceMap if not exists
	 * @return the DependenceMap,  may be null
	 */
	public DependenceMap getDependenceMap(boolean create) {
		// With create false this may return null. With true, the map is created once and then
		// reused.
		if ( create && m_dependenceMap == null){
			m_dependenceMap = new DependenceMap();
			
		}
		return m_dependenceMap;
	}
	
	public ConfigManager getConfigManager()
	{
		return m_configManager;
	}
	
	public int getInitCount()
	{
		return m_configManagerInitCount;
	}

	/**
	 * 
	 * @param aNode - get the root based on any node
	 * @return the root of this context
	 */
	public CNode getRoot(CNode aNode) {
		// The root is computed once from the first node passed in, by walking getParent up to the
		// top. Later arguments are ignored until resetRoot. The node must be a NodeImpl.
		if (m_root == null) {
			synchronized (this) {
				if (m_root == null) {
					CNode tmp = aNode;
					while (((NodeImpl) tmp).getParent() != null) {
						tmp = ((NodeImpl) tmp).getParent();
					}
					m_root = tmp;				
				}
			}
		}
		return m_root;
	}

	/**
	 *  Just return the current segment list.
	 * @return the segment list
	 */
	public SegmentList getSegmentListRaw() {
		return m_segmentList;
	}
	/**
	 * @return if the resolved nodes should be cached
	 */
	public boolean useCache() {
		return m_useCache;
	}

	/**
	 * Stores the node under its xpath expression. The eldest entry may be evicted as a result.
	 */
	public synchronized void cache(String xPathExpression, CNode node) {
		cachedNode.put(xPathExpression,node);
	}
	
	public synchronized CNode getCachedNode(String xPathExpression) {
		return (CNode)cachedNode.get(xPathExpression);
	}
	
	public synchronized void cleanCache() {
		cachedNode.clear();
	}
	
	public void resetRoot(){
		// The next getRoot call walks up from its argument again.
		m_root = null;
	}

	/**
	 * Set the physical map
	 * @param physicalDependenceMap
	 */
	public void setPhysicalDependenceMap(PhysicalDependenceMapBuilder.PhysicalDependenceMap physicalDependenceMap) {
		m_physicalDependenceMap = physicalDependenceMap;
	}
	
	/**
	 * Collect the nodes that has physical dependency
	 * @param root - run on all children under root
	 * @return the built physical dependence map
	 * @throws ConfigException 
	 */
	public PhysicalDependenceMapBuilder.PhysicalDependenceMap createPhysicalDependenceMap(ExpandedNodeImpl root) throws ConfigException {
		// Replaces any previous physical map with the one just built.
		PhysicalDependenceMapBuilder physicalDependenceMapBuilder =
			new PhysicalDependenceMapBuilder(root);
		
		setPhysicalDependenceMap( physicalDependenceMapBuilder.buildMap() );
		return m_physicalDependenceMap;
	}
	
	public PhysicalDependenceMapBuilder.PhysicalDependenceMap getPhysicalDependenceMap() {
		return m_physicalDependenceMap;
	}

	public void setTreeResolver(TreeResolver treeResolver) {
		m_treeResolver = treeResolver;
	}
	private TreeResolver m_treeResolver;

	public TreeResolver getTreeResolver() {
		return m_treeResolver;
	}
	
	public boolean isFullyResolved() {
	    // The lock is on ConfigManager.class, so it is shared by every TreeContext.
	    synchronized (ConfigManager.class) {
	        return m_fullyResolved;
        }
	}
	public void setFullyResolved(boolean fullyResolved) {
	    synchronized (ConfigManager.class) {
	        m_fullyResolved = fullyResolved;
        }
	}
	public void resolveIfNeeded(boolean fullyResolveInOtherThread,boolean collapse,MutableNodeImpl root) throws ConfigException {
		TreeResolver resolver;
		resolver = getTreeResolver();
		if (resolver != null){
			// The old resolver is only marked cancelled. It stays set when no new resolver is
			// started.
			resolver.markAsCancelled();
		}
		// The flag is cleared even when no new resolution starts.
		setFullyResolved(false);
		if (fullyResolveInOtherThread){
			// The resolver receives the negation of collapse.
			resolver = new TreeResolver(root,!collapse);
			setTreeResolver(resolver);
			resolver.resolve();
		}
	}
	/**
	 * suspend the tree resolver, if any
	 */
	public void suspendTreeResolver() {
		// Does nothing when no resolver has been set.
		if (m_treeResolver != null) {
			m_treeResolver.suspend();
		}
	}

	/**
	 * resume the tree resolver, if any
	 */
	public void resumeTreeResolver() {
		if (m_treeResolver != null) {
			m_treeResolver.resume();
		}
	}

	public void setFlattenedTree(boolean flattenedTree) {
		m_flattenedTree = flattenedTree;
	}
	
	public boolean isFlattenedTree() {
		return m_flattenedTree;
	}
	
	// maps thread ids to the node each thread is currently including
	Hashtable<Long,CNode> currentlyIncludeingThreads = new Hashtable<Long,CNode>();

	public void addIncludingThread(NodeImpl cNode, long threadId) {
		// One entry per thread id, so a second add from the same thread replaces the first. A null
		// node throws NullPointerException because this is a Hashtable.
		currentlyIncludeingThreads.put(threadId,cNode);
		
	}
	
	public CNode removeIncludingThread(long threadId) {
		return currentlyIncludeingThreads.remove(threadId);
	}

	public CNode getIncludingNodeThread(long threadId) {
		return currentlyIncludeingThreads.get(threadId);
	}

	public void setSegmentList(SegmentList segmentList) {
		m_segmentList = segmentList;
	}

	public void cleanSegmentList() {
		if (m_segmentList != null){
			m_segmentList.clearSegmentList();
		}
	}

	public SegmentList getSegmentList() throws ConfigException {
		// Unlike getSegmentListRaw, this first opens every include under the manager's absolute
		// root.
		return fillSegmentList();
	}

	public SegmentList fillSegmentList() throws ConfigException {
		ConfigUtil.openAllIncludes(m_configManager.getAbsoluteRoot());
		return getSegmentListRaw();
	}

	public void dispose() {
		// The cache, resolver and dependence map are left as they are.
		cleanSegmentList();
		m_physicalDependenceMap = null;
	}

	public void addChangeListener( IConfigChangeListener changeListener ) {
		m_changeListenerManager.addChangeListener( changeListener );
	}
	
	public ChangeListenersManager getChangeListenerManager() {
		return m_changeListenerManager;
	}
}
