package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.exception.ReadOnlyConfigResourceException;
import com.mellano.config.core.exception.RootResourceNotFoundException;
import com.mellano.config.core.model.ConfigParser;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceFactory;
import com.mellano.config.core.model.db.XMLClobToResourceImpl;
import com.mellano.config.core.model.jdomhelpers.ExpandedNodeFactory;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;
import com.mellano.config.core.model.jdomhelpers.NodeImplFactory;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.segment.Segment;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigLookupPath;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ShellCommands;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.security.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Document;

/**
 * ConfigManager is the main interface for getting a tree (singleton).
 */
public class ConfigManager {

	/** the root node with all the layers */
	protected CNode m_absoluteRoot;
	
	/** The node that we should really give the user */
	protected CNode m_effectiveRoot = null;
	
	/** The implementation that can convert from Xml Resource to CNode **/
	protected XMLToResource m_rootXmlToResource;
	
	/** Tells you if the Manager is initialized or not */
	protected boolean m_isInitialized = false;
	
	private IConfigLogger m_logger;
	
	/** used to encrypt and decrypt values */
	private SecurityContext m_securityContext;

	/** the context name - the umbilical cord between the tree and the manager */
	private String m_context = "";

	/** whether the tree is built with expanded nodes; null until the root document is parsed */
	protected Boolean m_expandedMode = null;
	
	/**
	 * whether the tree should be marked as expanded
	 */
	private boolean m_markTreeAsExpanded = false;
	
	private boolean m_ignoreMissingSegmentFiles = false; 
	
	/** number of initializes to the ConfigManager, used to know if tree has been refreshed */
	private int m_initCounter = 0;
	
	protected TreeContext m_treeContext = null;

	private long m_last_update = 0L;
	
	/**
	 * Layer root mapped to its 1-based position in layer order. Rebuilt by initialize and
	 * setEffectiveRoot.
	 */
	private HashMap<CNode, Integer> m_layersMap;		
	
	private static boolean s_useCache = false;
	
	/** true if there is [merge] in the layers */
	private boolean m_during_diff_merge = false;
	
	private ConfigLookupPath m_configLookupPath;
	
	protected XPathVariablesResolver m_xPathVariablesResolver;
	
	/** Should we use JNDILookup **/
	private boolean m_JNDILookup = true;

	/** Use JDOM for parsing **/
	private boolean useJDom = false;
	
	/** segments overriding the loaded ones **/
	private Map<String, Segment> segmentsOverride = null;  
	
	/** by default, activated the in cacheMode **/
	private boolean m_cacheMode = true;
	
	/** by default, activated the compute dependencies mode **/
	private boolean m_computeDependencies = true;
	
	/** by default activate the cache Layer Number */
	private boolean m_cacheLayerNumber = true;
	
	private boolean noMetadata = false;

	/** paths that should be excluded from dependencies calculating */
	private List<String> m_dependenciesExcludePaths = new ArrayList<String>();

	protected static final String DEFAULT_INSTANCE_CONTEXT = "";
	
	/**
	 * Returns the init counter - number of initializes on the underlying model.
	 * Useful to know whether tree has been refreshed
	 * @return this.m_initCounter
	 */
	public int getInitCounter() {
		return this.m_initCounter;
	}
	
	/** 
	 * Constructor. Loads the logger and builds a ConfigLookupPath instance
	 */
	protected ConfigManager() {
		// Load the logger
		this.m_logger = ConfigLogManager.getInstance().getLogger(ConfigManager.class.getName());
		
		// Create a configLookUpPath reference
		m_configLookupPath = new ConfigLookupPath(this);
	}
	
	
	public static ConfigManager getInstance(){
		return getInstance(DEFAULT_INSTANCE_CONTEXT);
	}

	public NodeFactory getFactory(TreeContext treeContext) {
		// An unknown mode is handled like expanded mode, so a document parsed before the mode is
		// set gets an ExpandedNodeFactory.
		if (m_expandedMode == null) {
			return new ExpandedNodeFactory(treeContext);
		} else if (m_expandedMode) { // expanded mode
			return new ExpandedNodeFactory(treeContext);
		}
		return new NodeImplFactory(treeContext);
	
	}
	
	/*
	 * Method in which a new manager is returned with a given absolute root and DEFAULT_INSTANCE_CONTEXT 
	 * context.
	 * @param root
	 * @return ConfigManager
	 */
	public static ConfigManager getIndependentInstance(CNode root) {
		// Independent instances are not put in instancesMap, so getInstance never returns them.
		ConfigManager aConfigManager = new ConfigManager();
		aConfigManager.setRoot(root);
		return aConfigManager;
	}
	
	/*
	 * Method in which a new manager is returned with a given absolute root and concrete context.
	 * @param root
	 * @return ConfigManager
	 */
	public static ConfigManager getIndependentInstance(CNode root, String context) {
		ConfigManager aConfigManager = getIndependentInstance(root);
		aConfigManager.setContext(context);
		return aConfigManager;
	}

	/**
	 * Return a new instance of ConfigManager.
	 * This instance will let you later set an ABSOLUTE root through setRoot(CNode root) 
	 * and a default rootXmlToResource
	 * @return an new Instance of ConfigManager
	 */
	public static ConfigManager getIndependentInstance() {
		return getIndependentInstance(null, DEFAULT_INSTANCE_CONTEXT);
	}
	
	/*
	 * Return a new independent instance of ConfigManager.
	 * @return an new Instance of ConfigManager
	 */
	public ConfigManager getSimilarInstance(CNode root) {
		// Only the cache, metadata and JDOM settings are copied. Security context, lookup paths
		// and the other flags keep their defaults.
		ConfigManager independentInstance = getIndependentInstance(root);
		independentInstance.setCacheMode(this.m_cacheMode);
		independentInstance.setNoMetadataMode(this.noMetadata);
		independentInstance.setUseJDom(this.useJDom);
		return independentInstance;
	}
	
	
	/**
	 * Retrieves the ConfigManager instance. (singleton !)
	 * 
	 * @return the ConfigManager instance
	 */
	public static ConfigManager getInstance(String context){
	    // Fast path without the lock. The second lookup inside the lock makes two threads asking
	    // for the same new context share one instance.
	    ConfigManager aConfigManager = instancesMap.get(context);
	    if (aConfigManager != null) {
	      return aConfigManager;
	    }

	    synchronized (ConfigManager.class) {
	      aConfigManager = instancesMap.get(context);
	      if (aConfigManager == null) {
	        aConfigManager = new ConfigManager();
	        aConfigManager.setContext(context);
	        instancesMap.put(context, aConfigManager);
	      }
	      return aConfigManager;
	    }
	 }

	  /**
	   * Removes the instance registered for the given context.
	   *
	   * @return the removed instance
	   */
	  public static ConfigManager resetInstance(String context) {
	    // After removal, the next getInstance for this context creates a fresh manager.
	    synchronized (ConfigManager.class) {
	      if (instancesMap != null) {
	        return instancesMap.remove(context);
	      }
	    }
	    return null;
	  }
	  
	  public static ConfigManager resetInstance(){
		return resetInstance(DEFAULT_INSTANCE_CONTEXT);  
	  }

	  public static void setConfigManager(String context, ConfigManager newConfigManager){
		  if (context != null && !newConfigManager.equals("")){
			  instancesMap.put(context, newConfigManager);
		  }
		  else {
			  instancesMap.put("", newConfigManager);
		  }
	  }
	  
	public void setIgnoreMissingSegmentFiles(boolean missingSegmentFiles) {
		m_ignoreMissingSegmentFiles = missingSegmentFiles;
	}
	
	
	public void setJNDILookupInd(boolean JNDILookup) {
		m_JNDILookup = JNDILookup;
	}
	
	public boolean isJNDILookupOn(){
		return m_JNDILookup;
	}
	
	public boolean isIgnoreMissingSegmentFiles() {
		return m_ignoreMissingSegmentFiles;
	}
	
	/**
	 * Return the effective root, which is the composition of all
	 * the layers from the effective root to the root 
	 * This is the ROOT that should be given to the USER !!!
	 * @return the root as user sees it
	 */
	public CNode getRoot() {
		return m_effectiveRoot;
	}

	/**
	 * Sets the main root xml.
	 * 
	 * This method should be used before initialize()
	 * 
	 * @param location
	 *            the path to the root xml
	 * @throws ConfigException
	 *             if location is null
	 */
	public void setRootXmlLocation(String location) throws ConfigException {
		if (location == null){
			this.m_logger.error("config_GenNullParameter", new Object[] { "first"});
			String message = this.m_logger.format("config_GenNullParameter", new Object[] { "first"});
			throw new ConfigException(message);
		}
		m_rootXmlToResource = XMLToResourceFactory.newInstance(location);
	}
	
	/**
	 * Sets the main root xml.
	 * @param location
	 *            the path to the root xml
	 * @param mappingProperties file that maps server ids to host specific settings
	 * @throws ConfigException
	 *             if location is null
	 */
	public void setRootXmlLocation(String location, Properties mappingProperties) throws ConfigException {
		if (location == null){
			this.m_logger.error("config_GenNullParameter", new Object[] { "first"});
			String message = this.m_logger.format("config_GenNullParameter", new Object[] { "first"});
			throw new ConfigException(message);
		}
		m_rootXmlToResource = XMLToResourceFactory.newInstance(location, mappingProperties);
	}
	
	public String getRootXmlLocation() {
		return  m_rootXmlToResource.getXMLLocation();
	}
	
	public synchronized void setRootXmlURI(URL location) throws ConfigException {
		if (location == null){
			this.m_logger.error("config_GenNullParameter", new Object[] { "first"});
			String message = this.m_logger.format("config_GenNullParameter", new Object[] { "first"});
			throw new ConfigException(message);
		}
		
		if (m_rootXmlToResource == null){	
			m_rootXmlToResource = XMLToResourceFactory.newInstance(location.toString());
		} else {
			// update the segment list too
			SegmentList segmentList = getSegmentListRaw();
			// When the segment list holds the old root location, the root's segment entry is moved
			// to the new URL, so the segment list and the resource agree. This branch needs a tree
			// context.
			String oldLocation = m_rootXmlToResource.getXMLURL().toString();
			if (segmentList != null && segmentList.containsSegmentName(oldLocation)) {
				segmentList.replaceSegmentLocation(((NodeImpl) m_absoluteRoot).getAbsolutePath(), location, location.toString());
			}
			m_rootXmlToResource.setXMLURL(location);
		}		
	}
	
	public URL getRootXmlURI() {
		return  m_rootXmlToResource.getXMLURL();
	}
	
	public void setSecurityContext (SecurityContext context){
		m_securityContext = context;
	}
	
	public SecurityContext getSecurityContext (){
		return m_securityContext;
	}
	
	public void setXMLToResourceImpl (XMLToResource xmlResources){
		m_rootXmlToResource = xmlResources;
	}

	public XMLToResource getXmlToResource() {
		return m_rootXmlToResource;
	}
	
	public CNode buildTree(InputStream xml, final TreeContext treeContext) throws ConfigException {
		final ConfigParser parser = new ConfigParser(null);
		parser.setUseJDom(useJDom);
		parser.setNoMetaDataMode(noMetadata);
		final NodeImpl root = (NodeImpl)parser.loadTree(xml, new ConfigParser.PostLoadHook() {
			
			@Override
			public void postLoadDoc(Document doc) {
				// The expanded mode is decided once, from the root element's isexpanded attribute.
				// Later documents parsed by this manager keep it until reloadTree resets it to
				// null.
				if (m_expandedMode == null) {
					String expanded = doc.getDocumentElement().getAttribute("isexpanded");
					if (expanded != null && Boolean.valueOf(expanded)) {
						m_expandedMode = Boolean.FALSE;
					} else {
						m_expandedMode = Boolean.TRUE;
					}
				}
				// The factory is chosen only after the mode is known, so the rest of the tree is
				// built with the matching node type.
				parser.setFactory(getFactory(treeContext));
			}
		});
		root.transformToInMemoryModel();
		return root; // return absoluteRoot
	}
	
	
	public String decrypt(String value) throws ConfigException{
		if (m_securityContext != null){
			return m_securityContext.decrypt(value);
		}
		else{
			String message = this.m_logger.format("config_NoSecurityContextErr");
			throw new ConfigException(message);
		}
	}
	
	public String encrypt(String value) throws ConfigException{
		if (m_securityContext != null){
			return m_securityContext.encrypt(value);
		}
		else{
			String message = this.m_logger.format("config_NoSecurityContextErr");
			throw new ConfigException(message);
		}
	}
	
	public synchronized void initialize(XMLToResource xmlToRes) throws ConfigException {
		initialize(xmlToRes, true);
	}

	/**
	 * Initializes the ConfigManager. This method should be called immediately after the ConfigManager instantiation, otherwise no
	 * data will be available for the ConfigManager client.
	 * 
	 * @param xmlToRes
	 *            The XMLToResource implementation with the main xml
	 * @throws ConfigException
	 *             If the reading of the xml has failed
	 */
	public synchronized void initialize(XMLToResource xmlToRes, boolean loadFromFile) throws ConfigException {
		initialize(xmlToRes, loadFromFile, false);
	}
	
	/**
	 * Initializes the ConfigManager. This method should be called immediately after the ConfigManager instantiation, otherwise no
	 * data will be available for the ConfigManager client.
	 * 
	 * @param rootFileOnly 
	 *            Should this ConfigIntance contain only the root model
	 * @param xmlToRes
	 *            The XMLToResource implementation with the main xml
	 * @throws ConfigException
	 *             If the reading of the xml has failed
	 */
	public synchronized void initialize(XMLToResource xmlToRes, boolean loadFromFile, boolean rootFileOnly) throws ConfigException {
		
		if (loadFromFile){
			if (xmlToRes == null){
				this.m_logger.error("config_GenNullParameter", new Object[] { "first"});
				String message = this.m_logger.format("config_GenNullParameter", new Object[] {	"first"});
				throw new ConfigException(message);
			}
				
			// The given resource replaces the current one before it is read, so a failed read
			// leaves this resource in place.
			m_rootXmlToResource = xmlToRes;

			// no location given: fall back to the system property, the environment or the current directory
			if (xmlToRes.getXMLURL() == null && xmlToRes.getXMLLocation() == null){
				String configPath = System.getProperty("mellano.config.path");
				if (configPath == null){
					configPath = ShellCommands.getEnvVar("ACFG_PATH");
					if (configPath == null)
							configPath = "./";
				}
				
				try{
					// The fallback path is used as a URL when it parses as one; otherwise it is
					// set as a plain location.
					URL urlPath = new URL (configPath);
					m_rootXmlToResource.setXMLURL(urlPath);
				} catch (MalformedURLException mue1){
					m_rootXmlToResource.setXMLLocation(configPath);
				}
			}
	
			InputStream resStrm = null;
			try {
				resStrm = m_rootXmlToResource.getXMLInputStream();
			} catch (ConfigResourceNotFoundException confResNotFoundExc) {
				// Rethrown as RootResourceNotFoundException so callers can tell a missing root
				// file from other configuration errors.
				throw new RootResourceNotFoundException(confResNotFoundExc.getMessage());
			}
			
			// The counter goes up as soon as the root stream opens, before parsing, so a parse
			// that fails still counts.
			m_initCounter++;
			
			// Each load gets a fresh tree context, so cached nodes and the segment list of an
			// earlier tree are dropped.
			m_treeContext = new TreeContext(this, s_useCache);
			this.m_absoluteRoot = (AbstractNode)buildTree(resStrm, m_treeContext);
			
			try {
				resStrm.close();
			} catch (IOException ioExc) {
				throw new ConfigException(ioExc.getMessage());
			}
			
			// fill in segment list
			initializeSegmentList();
		}
		else{
			// With loadFromFile false, layers and effective root are recomputed over the tree
			// already loaded. Before the first successful load this call does nothing.
			if (!m_isInitialized)
				return;
		}

		// map the layer roots to their order
		fillLayersMap();
		
		this.m_effectiveRoot = getEffectiveRoot(this.m_absoluteRoot);
		
		if (!rootFileOnly) {
			fillPhysicalSegments((NodeImpl)m_absoluteRoot);
		}
		
		
		// this line should always be at the end of this method
        m_isInitialized = true;
        
	}
	
	private void fillPhysicalSegments(NodeImpl root) throws ConfigException {
		final List children = root.getAllChildrenRawWithInclude(false);
		for (int j=0;j<children.size(); j++) {
			NodeImpl child = (NodeImpl) children.get(j);
			fillPhysicalSegments(child);
		} 
	}

	private void fillLayersMap() throws ConfigException {
		m_during_diff_merge = false;
		// Layer roots are numbered from 1 in layer order. The LinkedHashMap keeps that order for
		// getLayersRoots. A layer named "merge" turns on diff-merge mode.
		m_layersMap = new LinkedHashMap<CNode, Integer>(3);
		
		List<String> children = getLayersList();
		for (int i= 0; i< children.size(); i++) {	
			String layer = children.get(i);
			CNode layerNode = m_absoluteRoot.getChildNodeRawNoFilter(layer);
			if(layer.equals("merge")) { 
				m_during_diff_merge = true;
			}
			m_layersMap.put(layerNode, i+1);
		}		
	} 

	/**
	 * Builds the layer order from each layer's customize path, whose last "/" part names the layer
	 * it customizes; a layer without one is stored under the null key. The result runs from the
	 * base layer outward. For example, base (no customize), a customizing base and b customizing a
	 * give [base, a, b]. Metadata roots are skipped.
	 */
	public List<String> getLayersList() throws ConfigException {
		List<CNode> layerRoots = ((NodeImpl)m_absoluteRoot).getAllChildrenRawWithInclude();
		HashMap<String,ArrayList<ArrayList<String>>> custMap = new HashMap<String, ArrayList<ArrayList<String>>>();
		String mergeNeighbor = "";
		
		// Go on all the layer roots, except the Metadata
		for (int i=layerRoots.size()-1; i>=0; i--) {
			CNode layerRoot = layerRoots.get(i); 
			if (!ConfigUtil.isMetadata(layerRoot)) {
				String custFromName = null;
				String custPath = null;
				if (isNoMetadataMode()) {
					StringMetaData custMetadata = (StringMetaData) layerRoot.getMetadata(ConfigConstants.MetaDataTypes.CUSTOMIZE);
					if (custMetadata != null) {
						custPath = custMetadata.getValue();					
					}
				} else {
					CNode customizeMD =  layerRoot.getChildNode("md:customize");
					if (customizeMD != null) {
						custPath = customizeMD.getString();
					}
				}
				if (custPath != null ) { 
					custFromName = custPath.substring(custPath.lastIndexOf("/")+1);
				}
				String name = layerRoot.getName();
				ArrayList<String> value = new ArrayList<String>();
				value.add(name);
				ArrayList<ArrayList<String>> values;
				// Two layers may not customize the same layer unless one of them is "merge"; any
				// other pair throws config_LayersDuplicate. The sibling of "merge" is kept in
				// mergeNeighbor.
				if (custMap.containsKey(custFromName)) {
					String prevName = "";
					if (custFromName != null) {
						ArrayList<String> custFromList = custMap.get(custFromName).get(0);
						if(custFromList.size()>0) {
							prevName = custFromList.get(0);						
						}
						if (name.equals("merge")) {
							values = custMap.get(custFromName);
							mergeNeighbor = prevName;
						} else if (prevName.equals("merge")) {
							values = custMap.get(custFromName);
							// A later layer takes the place of "merge" at the head of the chain;
							// "merge" is added back in front of its neighbor once the chains are
							// joined.
							custFromList.set(0, name);
							mergeNeighbor = name;
						} else {
							String message = m_logger.format("config_LayersDuplicate"
									,new Object[] {prevName,name,custFromName});
							throw new ConfigException(message);
						}
					} else {
						values = custMap.get(custFromName);
					}
				} else {
					values = new ArrayList<ArrayList<String>>();
				}
				// Layer roots are read from last to first and each is put at index 0, so each list
				// keeps document order.
				values.add(0, value);
				custMap.put(custFromName, values);
			}
		}
		
		Set<String> keys = custMap.keySet();
		if(keys.size()== 0) {
			return Collections.emptyList();
		}
		ArrayList<String> keysToRemove = null;
		// Joins the chains until one key is left. A chain whose last layer is itself customized
		// gets that layer's first chain appended, and that key is dropped. Keys already marked for
		// removal in this pass are skipped so their chains are not joined twice. A pass that joins
		// nothing while more than one key is left means the layers do not form one sequence, and
		// it throws.
		while(keys.size()>1) {
			Iterator<String> iter = keys.iterator();
			keysToRemove = new ArrayList<String>();
			while(iter.hasNext()) {//O(n^3)  
				String key = iter.next();
				if (keysToRemove.contains(key)) {
					continue;
				}
				ArrayList<ArrayList<String>> values = custMap.get(key);
				for(int i=0;i<values.size();i++) {
					ArrayList<String> value = values.get(i); 
					String lastVal = value.get(value.size()-1);
					if (custMap.containsKey(lastVal)) {
						ArrayList<String> custFromValues = custMap.get(lastVal).get(0);
						value.addAll(custFromValues);
						keysToRemove.add(lastVal);
					}
				}
			}
			if (keysToRemove.isEmpty()) {			 
				throw new ConfigException(m_logger.format("config_LayersNoSequence"));				
			}
			for(int i=0;i<keysToRemove.size();i++) {
				custMap.remove(keysToRemove.get(i));
			}	
			keys = custMap.keySet();
		}
		String key = custMap.keySet().iterator().next();
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<ArrayList<String>> values = custMap.get(key);
		for(int i=0; i<values.size(); i++) {
			ArrayList<String> value = values.get(i);
			result.addAll(value);
		}
		// "merge" goes just before the layer it shares a customized layer with. If that layer is
		// not in the result, "merge" is left out.
		if (!mergeNeighbor.equals("")) {
			int mergeIndex = result.indexOf(mergeNeighbor);
			if (mergeIndex>=0) {
				result.add(mergeIndex, "merge");
			} 
		}

		return result;
	}
	
	public Map<CNode, Integer> getLayersMap() {
		return m_layersMap;
	} 
	 
	/**
	 * Linear search by layer number; returns null when no layer has that number.
	 */
	public CNode getLayerRootNodeByRepresentation(int key) {
			Set entries = m_layersMap.entrySet();
			for (Iterator iter = entries.iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if(entry.getValue().equals(key)) {
					return (CNode) entry.getKey();
				}
			}
			return null;
		}
	
	public List getLayersRoots(){
		 return new ArrayList(m_layersMap.keySet());
	 }
	 
	 public synchronized void initializeSegmentList() throws ConfigException {

			cleanSegmentList();

			// add root to segment list
			getSegmentListRaw().add(getRootXmlURI().toString(), (NodeImpl)m_absoluteRoot, m_rootXmlToResource, false, true, true);
		}
		
		public synchronized void initializeTreeContext() throws ConfigException {
			m_treeContext = new TreeContext(this, s_useCache);
		}
		
	 
	/**
	 * Initializes the ConfigManager, using an instance of <code>XMLFileToResourceImpl</code> as the XMLToResource
	 * implementation.
	 * 
	 * @throws ConfigException
	 *             if error occurred.
	 */
	public void initialize() throws ConfigException {
		if (m_rootXmlToResource == null) {
			initialize(new XMLFileToResourceImpl());
		} else {
			initialize(m_rootXmlToResource);
		}
	}

	public static void reset() {
		instancesMap.clear();
		
	}

	public synchronized boolean isUpToDate() throws ConfigException {
		// Returns false at the first included resource that is out of date.
		for (XMLToResource aResource : getSegmentList().getIncludedResources()) {
			if (!aResource.isUpToDate()) {
				return false;
			}
		}

		return true;
	}

	public synchronized void reloadTree() throws ConfigException {

			// release the old tree
			m_effectiveRoot = null;
			m_absoluteRoot = null;
			// Cleared so the reloaded root document decides the expanded mode again.
			m_expandedMode = null;

			initialize();

	}

	public SegmentList getSegmentListRaw() {
		return m_treeContext.getSegmentListRaw();
	}

	public void setSegmentList(SegmentList segmentList) {
		m_treeContext.setSegmentList(segmentList);

	}

	protected void setContext(String context){
	   m_context = context;
	} 
	
	public String getContext() {
		return m_context;
	}
	
	protected void setRoot (CNode root){
		m_absoluteRoot = root;
		m_effectiveRoot = root;
	}
	
	/**
	 * The layer name is written into the effectiveroot metadata before the roots are swapped, so a
	 * saved tree and getEffectiveRootPath both read the new layer. A missing layer or a missing
	 * metadata entry throws before any state changes.
	 */
	public void setEffectiveRoot(String newLayerName) throws ConfigException {

		NodeImpl newEffectiveRoot = (NodeImpl) getAbsoluteRoot().getChildNode(newLayerName);
		if (newEffectiveRoot == null) {
			this.m_logger.error("config_changeLayerNotExist", new Object[] {newLayerName});
			String message = this.m_logger.format("config_changeLayerNotExist", new Object[] {newLayerName});
			throw new ConfigException(message);
		} else {
			if (isNoMetadataMode()) {
				StringMetaData effectiveRootMD = (StringMetaData) getAbsoluteRoot().getMetadataRaw(ConfigConstants.MetaDataTypes.EFFECTIVE_ROOT);
				if (effectiveRootMD != null) {
					effectiveRootMD.setValue(newLayerName);
				} else {
					this.m_logger.error("config_EffectiveRootNodeNotExist", new Object[] {"md:effectiveroot"});
					String message = this.m_logger.format("config_EffectiveRootNodeNotExist", new Object[] {"md:effectiveroot"});
					throw new ConfigException(message);				
				}
			} else {			
				CNode mdEffective = getAbsoluteRoot().getChildNodeRawNoFilter("md:effectiveroot");
				if (mdEffective != null) {
					mdEffective.setValue(newLayerName);
				} else {									
					this.m_logger.error("config_EffectiveRootNodeNotExist", new Object[] {"md:effectiveroot"});
					String message = this.m_logger.format("config_EffectiveRootNodeNotExist", new Object[] {"md:effectiveroot"});
					throw new ConfigException(message);				
				}
			}
		}

		NodeImpl oldEffectiveRoot = (NodeImpl)getRoot();
		if(oldEffectiveRoot != null) {
			// The old root is unmarked before the new one is marked.
			oldEffectiveRoot.resetEffectiveRoot();
		}
		
		
		newEffectiveRoot.setNodeAsEffectiveRoot();

		this.m_effectiveRoot = newEffectiveRoot;

		// Cached lookups were resolved against the old effective root, so the cache is cleared and
		// the layers map rebuilt.
		m_treeContext.resetRoot();
		m_treeContext.cleanCache();

		// fill layers map
		fillLayersMap();
	}
	
	/**
	 * Saves the ConfigTree to the file from where it was loaded
	 * (which may include Segment files from the local resources).
	 * 
	 * @throws ConfigException if it is unable to save.
	 */
	protected void saveTree() throws ConfigException {
		saveAs(null);
	}
	
	
	/**
	 * Saves the ConfigTree, neither expanded nor flattened, to the given resource
	 * or, if none is given, to the location where it was loaded.
	 * 
	 * @throws ConfigException if it is unable to save.
	 */
	public void saveAs(XMLToResource saveAsResource) throws ConfigException {
		saveAs(saveAsResource, false, false);
	}
	
	/**
	 * Saves the ConfigTree to the file where it originally was loaded,
	 * overriding segment files (except for external includes files).
	 * 
	 * @param saveAsResource - if provided then save as to given resource, treated as inlined file
	 * @param expand
	 * @param flattenInclude - if true then save inlined files, not segments
	 * @throws ConfigException if it is unable to save.
	 */
	public void saveAs(XMLToResource saveAsResource, boolean expand, boolean flattenInclude) throws ConfigException {
		saveCopyToAnotherLocation (saveAsResource, flattenInclude, expand, false, false);
	}
	
	/**
	 * Saves the ConfigTree to the file where it originally was loaded,
	 * overriding segment files (except for external includes files).
	 * 
	 * @param saveAsResource - if provided then save as to given resource, treated as inlined file
	 * @param expand
	 * @param flattenInclude - if true then save inlined files, not segments
	 * @param saveExternalSegments
	 * @throws ConfigException if it is unable to save.
	 */
	public void saveAs(XMLToResource saveAsResource, boolean expand, boolean flattenInclude, boolean saveExternalSegments) throws ConfigException {
		saveCopyToAnotherLocation (saveAsResource, flattenInclude, expand, false, saveExternalSegments);
	}
	

	public void forceSave(XMLClobToResourceImpl saveAsResource, boolean expand, boolean flattenInclude)
			throws ConfigException {
		saveCopyToAnotherLocation(saveAsResource, flattenInclude, expand, true, false);
	}

	/**
	 * 
	 * Save as including the list of nodes which contains include files.
	 * @param includedNodes
	 * @throws ConfigException 
	 */
	public void saveAs(XMLToResource saveAsResource, boolean expand, boolean flattenInclude, boolean saveExternalSegments,
			List<String> includedNodes) throws ConfigException {
		saveCopyToAnotherLocation (saveAsResource, flattenInclude, expand, false, saveExternalSegments, includedNodes);
	}

	private void saveCopyToAnotherLocation (XMLToResource saveAsResource, boolean flattenInclude, 
			boolean expand, boolean duringDeploy, boolean saveExternalSegments) throws ConfigException {
		saveCopyToAnotherLocation(saveAsResource, flattenInclude, expand, duringDeploy, saveExternalSegments, null);
	}

	/**
	 * Saves the tree to its own location or to another one.
	 *
	 * The tree resolver is suspended while saving.
	 * @param saveAsResource defines target location; null saves the dirty segments in place
	 * @param duringDeploy true - a CLOB target decides by itself whether it can be saved
	 * @param includedNodes
	 * @throws ConfigException
	 */
	private void saveCopyToAnotherLocation(XMLToResource saveAsResource, boolean flattenInclude,
			boolean expand, boolean duringDeploy, boolean saveExternalSegments,
			List<String> includedNodes) throws ConfigException {
		SegmentList oldSegmentList = null;

		// The resolver is suspended for the whole save and resumed in the finally block, including
		// after an early return or an exception.
		m_treeContext.suspendTreeResolver();
		try {
			SegmentList segmentList = null;
			if (saveAsResource != null) {
				// build the segment list from scratch
				oldSegmentList = m_treeContext.fillSegmentList();
				segmentList = setSegmentListToAnotherLocation(saveAsResource);
			} else {
				segmentList = getSegmentListRaw();
			}

			// A tree whose expanded mode was set to false is never saved.
			if ( m_expandedMode != null && m_expandedMode == false) {
				this.m_logger.error("config_ExpandedSaveNotAllowed");
				String message = this.m_logger.format("config_ExpandedSaveNotAllowed");
				throw new ConfigException(message);
			}
			
			// if not already explicitly flatten, we need to save external segments
			if (saveExternalSegments && expand &&
					!flattenInclude && !segmentList.getExternallyIncludedResources().isEmpty())
				flattenInclude = true;
		
			// A flattened save to a target writes the whole absolute root into that one resource.
			// No segment is written separately and the dirty flags are left alone.
			if (flattenInclude && saveAsResource != null) {
				saveAsResource.saveXML((ExpandedNode) getAbsoluteRoot(), true, expand);
				return;
			}
		
			// get all locally included segments
			Map<CNode, Segment> segments = getLocalSegmentsToSave(saveAsResource, duringDeploy);
			Iterator<CNode> iter = segments.keySet().iterator();
			XMLToResource xmlToResource = null;
			while (iter.hasNext()) {
				NodeImpl segmentNode = (NodeImpl) iter.next();
				Segment segment = segments.get(segmentNode);
				xmlToResource = segment.getResource();
				xmlToResource.saveXML((ExpandedNode) segmentNode, false, expand);
			}

			if (saveExternalSegments && saveAsResource != null) {
				boolean found = false;
				String segmentName = null;
				// External segments are copied as their stored bytes, not from the in-memory tree.
				// Only file targets are supported; any other target throws
				// UnsupportedOperationException. A non-null includedNodes limits the copy to the
				// segment names it lists.
				for (Segment segment : oldSegmentList.getExternallyIncludedSegments()) {
					segmentName = segment.getSegmentName();
					// verify also if this external file is included by one of included nodes
					if (includedNodes != null && !includedNodes.contains(segmentName))
						continue;
					
					XMLToResource fromResource = segment.getResource();
					XMLToResource toResource = saveAsResource.createResource(segmentName);
					if (xmlToResource == null || fromResource == null)
						continue;
					if (toResource instanceof XMLFileToResourceImpl) {
						((XMLFileToResourceImpl)toResource).saveXML(fromResource.getXMLInputStream());
					} else {
						throw new UnsupportedOperationException("saveXML on" + xmlToResource.getClass().getName());
					}
				}
			}

			// An in-place save clears the dirty flags. A save to a target makes that target the
			// root resource, so a later saveTree writes there.
			if (saveAsResource == null)
				segmentList.resetDirty();
			else	
				setXMLToResourceImpl(saveAsResource);
		} finally {
			m_treeContext.resumeTreeResolver();
		}
	}

	/**
	 * Copies the stored bytes of every included segment, not the in-memory tree, and only to file
	 * targets. Segments without a resource are skipped.
	 */
	public void saveOriginalCopy(XMLToResource saveAsResource) throws ConfigException {
		SegmentList segmentList = null;

		m_treeContext.suspendTreeResolver();
		try {
			// build the segment list from scratch
			segmentList = m_treeContext.fillSegmentList();

			if (saveAsResource != null) {
				// get all the segments and save them to new location
				for (Segment segment :segmentList.getIncludedSegments()) {
					XMLToResource fromResource = segment.getResource();
					XMLToResource toResource = saveAsResource.createResource(segment.getSegmentName());
					if (fromResource == null)
						continue;
					if (toResource instanceof XMLFileToResourceImpl) {
						((XMLFileToResourceImpl)toResource).saveXML(fromResource.getXMLInputStream());
					} else {
						throw new UnsupportedOperationException("saveXML on" + toResource.getClass().getName());
					}
				} 
			}
		} finally {
			m_treeContext.resumeTreeResolver();
		}
	}
	
	private List<CNode> getAllSegments(XMLToResource saveAsResource, boolean duringDeploy, boolean saveExternalSegments) throws ConfigException {
		SegmentList segList = getSegmentListRaw();
		Iterator iter = segList.keySet().iterator();
		List<CNode> segments = new ArrayList<CNode>();
		
		while (iter.hasNext()) {
			String nodePath = (String) iter.next();
			String segmentName = segList.getSegmentName(nodePath);
			boolean canSave = false;
			boolean isRelevantSegment = false;
			
			// should include non local external segments when requested
			if (saveExternalSegments && !segList.canCustomizeLocally(nodePath) ) {
				isRelevantSegment = true;
			}
			
			if (segList.canCustomizeLocally(nodePath)){
				isRelevantSegment = true;
			}
			
			if (!(saveAsResource == null && !segList.isDirty(nodePath)) && isRelevantSegment) {
				if (duringDeploy && saveAsResource instanceof XMLClobToResourceImpl)
					canSave = ((XMLClobToResourceImpl)saveAsResource).reallyCanSave(null);
				else
					canSave = segList.getResource(nodePath).canSaveURL();

				if (canSave) {
					if (nodePath.length() > 1 &&
							(nodePath.charAt(0) == '/' || nodePath.charAt(0) == '\\')) 
						nodePath = nodePath.substring(1, nodePath.length());
	
					CNode segNode = ((NodeImpl)m_absoluteRoot).getRawNodeByPath(nodePath);
					if (segNode != null)
						segments.add(segNode);
				} else {
					this.m_logger.error("config_GenFileIsNotWriteable", segmentName);
					String message = this.m_logger.format("config_GenFileIsNotWriteable", segmentName);
					throw new ReadOnlyConfigResourceException(message);
				}
			}
		}

		return segments;
	}
	
	private Map<CNode, Segment> getLocalSegmentsToSave(XMLToResource saveAsResource, boolean duringDeploy) throws ConfigException {
		Map<CNode, Segment> segments = new HashMap<CNode, Segment>();

		Map<String, Segment> allSegments = getSegmentListRaw().getLocallyIncludedSegmentsMap();
		Iterator<String> iter = allSegments.keySet().iterator();
		while (iter.hasNext()) {
			String nodePath = iter.next();
			Segment segment = allSegments.get(nodePath);
			String segmentName = segment.getSegmentName();
			
			boolean canSave = false;
			// An in-place save (no target) takes only dirty segments; a save to a target takes
			// every locally included segment. During deploy a CLOB target decides writability
			// itself instead of each segment's resource.
			if (!(saveAsResource == null && !segment.isDirty())) {
				if (duringDeploy && saveAsResource instanceof XMLClobToResourceImpl)
					canSave = ((XMLClobToResourceImpl)saveAsResource).reallyCanSave(null);
				else
					canSave = segment.getResource().canSaveURL();

				if (canSave) {
					CNode segNode = ((NodeImpl)m_absoluteRoot).getRawNodeByPath(ConfigUtil.getRootRelativePath(nodePath));
					
					// Segments whose path no longer resolves to a node are skipped silently.
					if (segNode != null)  
						segments.put(segNode, segment);
				} else {
					this.m_logger.error("config_GenFileIsNotWriteable", segmentName);
					String message = this.m_logger.format("config_GenFileIsNotWriteable", segmentName);
					throw new ReadOnlyConfigResourceException(message);
				}
			}
		}

		return segments;
	}
	
	
	/*
	 * Resolves the effective root from the path stored in the repository,
	 * the system property (or else JNDI) and the context, and marks it as effective root.
	 * 
	 * @param absoluteRoot
	 */
	private CNode getEffectiveRoot(CNode absoluteRoot) throws ConfigException {
		
		// The effective root path is built from up to three parts, joined with a single "/": the
		// repository value, then the system property or else the JNDI entry, then the context. For
		// example, "/main" + "dev" + "ctx" gives "/main/dev/ctx".
		String repositoryEffRootPath = getEffectiveRootPath((AbstractNode)absoluteRoot);
		String effectiveRootPath = "";
		
		
		if (repositoryEffRootPath != null) {
			effectiveRootPath += repositoryEffRootPath;
		}
		
		String syspropEffectiveRoot = System.getProperty("mellano.config.effectiveroot");
		
		if (syspropEffectiveRoot != null && !syspropEffectiveRoot.trim().equals("") ) {
			if (!syspropEffectiveRoot.startsWith("/") && !effectiveRootPath.endsWith("/")) {
				effectiveRootPath += "/";
			}
			effectiveRootPath +=syspropEffectiveRoot;
		} else {
			// JNDI is looked up only when the system property is unset or blank. A NamingException
			// leaves the path as it was.
			if(isJNDILookupOn()){
				try {
					InitialContext ctx = new InitialContext();
					String JNDIeffectiveRoot = (String)ctx.lookup("java:/comp/env/config/effectiveRoot");
					if (!ConfigUtil.isEmptyString(JNDIeffectiveRoot)) {
						if (!JNDIeffectiveRoot.startsWith("/") && !effectiveRootPath.endsWith("/")) {
							effectiveRootPath += "/";
						}
						effectiveRootPath +=JNDIeffectiveRoot;
					}
				} catch (NamingException e) {  
					//just ignore; means JNDI Lookup not needed
				}				
			} // if isJNDILookupOn()
		} // else
			
		
		if (m_context != null && !m_context.trim().equals("") ) {
			if (!m_context.startsWith("/") && !effectiveRootPath.endsWith("/")) {
				effectiveRootPath += "/";
			}
			effectiveRootPath +=m_context;
		}
		
		// With no part given, "." is used.
		if (ConfigUtil.isEmptyString(effectiveRootPath)) {
			effectiveRootPath = ".";
		}
		
		AbstractNode effRootNode = null;
		effRootNode = (AbstractNode)absoluteRoot.getNode(effectiveRootPath);
		
		// A path that matches no node stops initialization, and no root is marked.
		if ( effRootNode == null ){
			this.m_logger.fatal("config_EffectiveRootNodeNotExist", new Object[] {effectiveRootPath});
			String message = this.m_logger.format("config_EffectiveRootNodeNotExist", new Object[] {effectiveRootPath});
			throw new ConfigException(message);
		}
		
		effRootNode.setNodeAsEffectiveRoot();
		return effRootNode;
	} 
	

	/* Static method to get effectiveRootPath from source tree */
	public static String getEffectiveRootPath(CNode absoluteRoot) {
		// The mode is read from the root's own manager. Returns null when the tree has no
		// effective root entry.
		if (absoluteRoot.getConfigManager().isNoMetadataMode()) {
			StringMetaData effRootMD = (StringMetaData) absoluteRoot.getMetadataRaw(ConfigConstants.MetaDataTypes.EFFECTIVE_ROOT);
			if (effRootMD == null) {
				return null;
			} else {
				return effRootMD.getValue();
			}	
		} else {		
			NodeImpl effroot = (NodeImpl)absoluteRoot.getChildNodeRawNoFilter("md:effectiveroot");
			if(effroot == null) {
				return null;
			}
			return effroot.getValueRaw();
		}
	}
	
	/**
	 * The instances by context.
	 */
	protected static Map<String, ConfigManager> instancesMap = new HashMap<String, ConfigManager>();

	/**
	 * Get the last tree update time.
	 * @return the update time.
	 */
	public long getLastUpdateTime(){
		return m_last_update;
	}
	
	/**
	 * Last tree update happen now.
	 */
	public void updateLastUpdateTime(){
		m_last_update = System.currentTimeMillis();
	}
	 
	public static void setUseCache(boolean useCache){
		s_useCache = useCache;
	}
	
	public CNode getAbsoluteRoot() {
		return this.m_absoluteRoot;
	}
	
	public SegmentList setSegmentListToAnotherLocation(XMLToResource targetRootResource) throws ConfigException {
		SegmentList segmentList = getSegmentListRaw();
		segmentList = segmentList.copySegmentListToAnotherLocation(targetRootResource);
		m_treeContext.setSegmentList(segmentList);
		return segmentList;
	}
	
	
	/**
	 * Gets the {@link SegmentList}  of segments
	 * @throws ConfigException
	 * @return segmentList
	 */
	public SegmentList getSegmentList() throws ConfigException {
		return m_treeContext.getSegmentList();
	}
	
	private void cleanSegmentList() {
		m_treeContext.cleanSegmentList();
	}
	
	/**
	 * Marks the tree as expanded.
	 */
	public void markTreeAsExpanded() {
		m_markTreeAsExpanded = true;
	}
	
	/**
	 * Tells whether the tree is marked as expanded.
	 * @return true if the tree is marked as expanded
	 */
	public boolean shouldMarkTreeAsExpanded() {
		return m_markTreeAsExpanded;
	}

	public boolean isDuringDiffMerge() {
		return m_during_diff_merge;
	}
	
	public void setDuringDiffMerge(boolean duringDiffMerge) {
		this.m_during_diff_merge = duringDiffMerge;
	}

	/**
	 * This method is responsible for setting configLookupPath.
	 * 
	 * @param lookupPathList - configLookupPath List object
	 */
	public void setConfigLookupPaths(List<String> lookupPathList){
		m_configLookupPath.setConfigLookupPathList(lookupPathList);
	}
	
	/**
	 * This method is responsible for setting configLookupPath from other ConfigManager instance.
	 */
	public void setConfigLookupPathsByTarget(ConfigManager mngr){
		m_configLookupPath.setConfigLookupPathListNoValidate(mngr.getConfigLookupPaths());
	}
	
	/**
	 * This method is responsible for getting configLookupPath list. 
	 */
	public List<String> getConfigLookupPaths(){
		return this.m_configLookupPath.getConfigLookupPathList();
	}
	
	public ConfigLookupPath getConfigLookUp() {
		return this.m_configLookupPath;
	}
	
	public void setxPathVariablesResolver(
			XPathVariablesResolver xPathVariablesResolver) {
		this.m_xPathVariablesResolver = xPathVariablesResolver;
	}
	
	public XPathVariablesResolver getxPathVariablesResolver() {
		return m_xPathVariablesResolver;
	}
	
	public Set<XMLToResource> getLocallyIncludedResources() throws ConfigException {
		SegmentList segmentList = getSegmentList();
		if (segmentList==null)
			return Collections.emptySet();	
		
		return segmentList.getLocallyIncludedResources();
	}
	
	public Set<XMLToResource> getIncludedResources() throws ConfigException {
		SegmentList segmentList = getSegmentList();
		if (segmentList==null)
			return Collections.emptySet();	
		
		return segmentList.getIncludedResources();
	}

	public Set<XMLToResource> getExternallyIncludedResources() throws ConfigException {
		SegmentList segmentList = getSegmentList();
		if (segmentList==null)
			return Collections.emptySet();	
		
		return segmentList.getExternallyIncludedResources();
	}
	
	public void setSegmentsOverride(Map<String, Segment> segmentsOverride) {
		this.segmentsOverride = segmentsOverride;
	}
	
	public Map<String, Segment> getSegmentsOverride() {
		return this.segmentsOverride;
	}
	
	public boolean isCacheMode() {
		return m_cacheMode;
	}

	public void setCacheMode(boolean cacheMode) {
		this.m_cacheMode = cacheMode;
	}

	
	public boolean isDependenciesMode() {
		return m_computeDependencies;
	}

	public void setDependenciesMode(boolean computeDependencies) {
		this.m_computeDependencies = computeDependencies;
	}
	
	public void setUseJDom(boolean useJDom) {
		this.useJDom = useJDom;
	}

	public boolean isUseJDom() {
		return useJDom;
	}
	
	public void setCacheLayerNumber(boolean storePathCache) {
		this.m_cacheLayerNumber = storePathCache;
	}

	public boolean isCacheLayerNumber() {
		return m_cacheLayerNumber;
	}

	public void setNoMetadataMode(boolean noMetadata) {
		this.noMetadata = noMetadata;
	}
	
	public boolean isNoMetadataMode() {
		return noMetadata;
	}

	public List<String> getDependenciesExcludePaths() {
		return this.m_dependenciesExcludePaths;
	}
	
	public void addDependencyExcludePath(String excludePath) {
		this.m_dependenciesExcludePaths.add(excludePath);
	}
}
