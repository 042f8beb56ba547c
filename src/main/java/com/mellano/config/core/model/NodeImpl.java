/*
 * A configuration tree node that wraps an IConfigJDomNode element and adds paths, array template
 * handling, metadata, value storage and lazy opening of included segments on top of it. Many
 * public accessors first call initChildren, which, under the config manager's lock, opens the
 * includes of the ancestors top-down and then this node's own through openInclude; the Raw
 * variants skip that step and read the element as it stands. Metadata is held either as md: child
 * nodes or, in no-metadata mode, in metadataMap, and most metadata methods branch on that mode. In
 * cache mode, lookups are cached per node and per tree context, and methods that add, rename,
 * remove or mark children call cleanCache on the parent to drop stale entries.
 */
package com.mellano.config.core.model;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.BadFormatException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.exception.IncludeFileNotFoundException;
import com.mellano.config.core.exception.NoValueException;
import com.mellano.config.core.importer.IncludePreparator;
import com.mellano.config.core.model.jdomhelpers.ConfigJDomElement;
import com.mellano.config.core.model.jdomhelpers.ConfigJDomFactory;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;
import com.mellano.config.core.model.metadata.BooleanMetaData;
import com.mellano.config.core.model.metadata.IComplexMetaData;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.model.metadata.IncludeMetaData;
import com.mellano.config.core.model.metadata.MetaDataFactory;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.model.simple.ConfigNodeFactory;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigator;
import com.mellano.config.core.segment.Segment;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.ordering.OrderConstraintList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class NodeImpl extends AbstractNode implements Cloneable {

    /**
     * Set while openInclude runs on this node and cleared in its finally block;
     * needInnerInitChildren uses it to make threads that do not hold the config manager lock wait
     * until the open has finished.
     */
    protected boolean m_duringOpenInclude = false;

    /**
     * True once openInclude has handled this node's include, or found none; initChildren does
     * nothing while it is true, and resetOpenInclude clears it so the include can be opened again.
     */
    protected boolean m_includeOpened = false;

    /**
     * The underlying element that owns the name, attributes, IDs and child list; it points back to
     * this node through getCNode, so clone and addChildNode keep that pairing by setting both
     * sides.
     */
    protected IConfigJDomNode m_JDomNode = null;

    /**
     * Cache for getAbsolutePath, cleared by clearPathCache and clearPathInSubtree.
     */
    private String m_absolutePath = null;

    /**
     * Node value. Null means no value, while the literal "" stored by setEmptyValue or
     * transformToInMemoryModel means an explicit empty value; getValueRaw and transformToXMLFormat
     * tell the two apart by identity.
     */
    private String m_value = null;

    private boolean m_isArrayTemplate;

    /**
     * Tri-state cache for isArrayElement: null until first computed, then TRUE or FALSE;
     * setAsArrayElementFromCopyRaw forces TRUE.
     */
    protected Boolean m_isArrayElement = null;

    private boolean m_isEffectiveRoot = false;

    /**
     * Result of the last getValue done by getStringForNavigator; reused while m_lastCalculated is
     * later than the manager's last update time.
     */
    protected String m_calculatedValue;

    /**
     * Time of m_calculatedValue in milliseconds; 0 means it was never calculated.
     */
    protected long m_lastCalculated = 0;

    /**
     * Per-node cache of nodes found by relative XPath expressions; created only when the manager
     * is in cache mode, which is why cache and getCachedNode check that mode before touching it.
     */
    protected Map cachedNode;

    private TreeContext m_treeContext;

    /**
     * Maps a child name to either a CNode or a NodeArray; read by getChildNode and
     * getChildNodeNoFilter and cleared per name by cleanCache.
     */
    HashMap cachedNodeOrList;

    HashMap cachedNodeOrListRaw;

    /**
     * Parent recorded by removeRaw before the element is detached, so getPath,
     * getAbsolutePathNoCache and getLayerRepresentation can still place a removed node.
     */
    private CNode m_deleted_parent = null;

    /**
     * Ordering rules read from an md:order child by transformToInMemoryModel.
     */
    private OrderConstraintList m_orderConstrains;

    protected CustomAttributesHandler customAttUtil = null;

    /**
     * Name to value pairs filled by getCustoms and read by getCustomValueByName; empty until
     * getCustoms has run.
     */
    protected Properties customMap = null;

    /**
     * Value to description pairs filled by getEnum and read by getEnumDescByValue and
     * getEnumValueByDesc.
     */
    protected Properties enumMap = null;

    /**
     * Cached result of getLayerRepresentation; -1 until computed.
     */
    protected int layerRepresentation = -1;

    /**
     * Metadata objects by type, used in no-metadata mode instead of md: child nodes; one entry per
     * type, so adding a second one of a type replaces the first.
     */
    protected Map<ConfigConstants.MetaDataTypes, IMetaData> metadataMap = new HashMap<ConfigConstants.MetaDataTypes, IMetaData>();

    /**
     * Value set by setPathMapping; when non-null, getPathMapping returns it without reading
     * include metadata.
     */
    private Map<String, String> pathMapping;

    /**
     * The tree context is assigned before getConfigManager is called because the manager is
     * reached through it; cachedNode exists only if the manager was in cache mode at construction.
     */
    public NodeImpl(IConfigJDomNode element, TreeContext treeContext) {
        this.m_JDomNode = element;
        m_treeContext = treeContext;
        logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
        if (getConfigManager().isCacheMode()) {
            cachedNode = new HashMap();
        }
        m_orderConstrains = new OrderConstraintList();
        this.pathMapping = null;
    }

    /**
     * Builds the path from the absolute root, going past effective roots, and caches it. The root
     * yields "/" whatever its name, and each level joins with "/" without doubling it: root gives
     * "/", its child a gives "/a", and a's child b gives "/a/b". The cached value goes stale if
     * the node moves, until clearPathCache is called.
     */
    public String getAbsolutePath() {
        if (m_absolutePath == null) {
            String path = getName();
            NodeImpl parent = (NodeImpl) getParentPastEffRoot();
            if (parent == null) {
                path = "/";
            } else {
                path = parent.getAbsolutePath();
                if (!path.equals("/")) {
                    path += "/";
                }
                path += getName();
            }
            m_absolutePath = path;
        }
        return m_absolutePath;
    }

    public String getAbsolutePathNoCache() {
        StringBuilder path = getAbsolutePathNoCacheInner();
        return path.toString();
    }

    /**
     * Rebuilds the path on every call without m_absolutePath and falls back to the deleted parent
     * for a removed node. The check for a lone "/" keeps the root level from producing "//": a
     * removed node b whose deleted parent is /a gives "/a/b".
     */
    private StringBuilder getAbsolutePathNoCacheInner() {
        StringBuilder retVal = null;
        NodeImpl parent = (NodeImpl) getParentPastEffRoot();
        if (parent == null) {
            parent = (NodeImpl) this.m_deleted_parent;
        }
        if (parent == null) {
            retVal = new StringBuilder();
            retVal.append("/");

        } else {
            retVal = parent.getAbsolutePathNoCacheInner();
            if ((retVal.length() != 1) || (retVal.charAt(0) != '/')) {
                retVal.append("/");
            }
            retVal.append(getName());
        }
        return retVal;

    }

    /**
     * Returns the IDs from the top level down to this node, preferring override IDs. The root
     * contributes nothing, so root, then a with ID 3, then b with override ID 7 gives [3, 7]; each
     * call builds a new list.
     */
    public ArrayList getIDPath() {
        String id = getOverrideID();
        if (id == null) {
            id = getID();
        }
        NodeImpl parent = (NodeImpl) getParentPastEffRoot();
        ArrayList list;
        if (parent == null) {
            list = new ArrayList();
        } else {
            list = parent.getIDPath();
            list.add(id);
        }
        return list;
    }

    /**
     * The child accessors that follow call initChildren first so includes are opened, then wrap
     * the element's list in JDomListWrapper.
     */
    public List getAllChildren() throws ConfigException
    {
        initChildren();
        List childs = this.m_JDomNode.getAllChildren();
        return new JDomListWrapper(childs);
    }

    public List getAllChildrenWithComments() throws ConfigException
    {
        initChildren();
        return getAllChildrenRawWithComments();
    }

    public List getAllChildrenNoTemplates() throws ConfigException {
        initChildren();
        List childs = this.m_JDomNode.getAllChildrenNoArrayTemplates();
        return new JDomListWrapper(childs);
    }

    public List getAllChildrenNoMetaData() throws ConfigException {
        initChildren();
        List childs = this.m_JDomNode.getAllChildrenNoMetaData();
        return new JDomListWrapper(childs);
    }

    /**
     * Reads the current children without opening includes.
     */
    public List getAllChildrenRawNoMetaData() throws ConfigException {
        List childs = this.m_JDomNode.getAllChildrenNoMetaData();
        return new JDomListWrapper(childs);
    }

    /**
     * A node is an array element when its parent has an array template of the same name and the
     * node is not itself a template; a node without a parent never is. The answer is computed once
     * under the node's lock and kept in m_isArrayElement.
     */
    public synchronized boolean isArrayElement() throws ConfigException {
        NodeImpl template;
        if (this.m_isArrayElement == null) {
            NodeImpl parent = (NodeImpl) getParentPastEffRoot();
            if (parent != null) {
                template = (NodeImpl) parent.getArrayTemplate(getName());
                this.m_isArrayElement = (((template != null) && (!isArrayTemplate())) ? Boolean.TRUE : Boolean.FALSE);
            } else {
                this.m_isArrayElement = Boolean.FALSE;
            }
        }
        return this.m_isArrayElement;
    }

    /**
     * Same rule as isArrayElement, but it uses the parent's raw template lookup, so no include is
     * opened; it returns a stored answer if there is one and does not store a newly computed one.
     */
    public boolean isArrayElementRaw() throws ConfigException {
        if (this.m_isArrayElement == null) {
            NodeImpl parent = (NodeImpl) getParentPastEffRoot();
            if (parent != null) {
                NodeImpl template = (NodeImpl) parent.getArrayTemplateRaw(getName());
                if ((template != null) && (!isArrayTemplate())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return this.m_isArrayElement;
        }
    }

    public synchronized void setAsArrayElementFromCopyRaw() {
        this.m_isArrayElement = Boolean.TRUE;
    }

    /**
     * Double-checked locking: the unlocked test lets the common, already initialized case skip the
     * lock, and the test is repeated inside the config manager lock because another thread may
     * have finished the work while this one waited.
     */
    public final void initChildren(boolean resolveVirtualsOnPrev) throws ConfigException {
        if (needInnerInitChildren()) {
            synchronized (getConfigManager()) {
                if (needInnerInitChildren()) {
                    innerInitChildren(resolveVirtualsOnPrev);
                }
            }
        }
    }

    /**
     * Shorthand that passes false for resolveVirtualsOnPrev.
     */
    final void initChildren() throws ConfigException {
        initChildren(false);
    }

    /**
     * Opens includes before looking up the template, so templates supplied by an included segment
     * are found.
     */
    public CNode getArrayTemplate(String name) throws ConfigException {
        initChildren();
        return getArrayTemplateRaw(name);
    }

    /**
     * Scans all children, including templates and removed ones, and keeps those with the given
     * name that are marked as removed; every child is cast to MutableNodeImpl.
     */
    public List<CNode> getRemovedArrayElements(String name) throws ConfigException {
        List<CNode> allRemovedArrayElement = new ArrayList<CNode>();
        Iterator<CNode> iter = getAllChildren().iterator();
        while (iter.hasNext()) {
            MutableNodeImpl row = (MutableNodeImpl) iter.next();
            if (row.getName().equals(name) && row.isRemovedArrayElement()) {
                allRemovedArrayElement.add(row);
            }
        }
        return allRemovedArrayElement;
    }

    public boolean isArrayTemplate() {
        return m_isArrayTemplate;
    }

    public List getArrayTemplateChildren() throws ConfigException {
        initChildren();
        return new JDomListWrapper(this.m_JDomNode.getArrayTemplatesChildren());
    }

    public List getRawArrayTemplateChildren() throws ConfigException {
        return new JDomListWrapper(this.m_JDomNode.getArrayTemplatesChildren());
    }

    /**
     * Null when the element has no array-template child of that name.
     */
    public CNode getArrayTemplateRaw(String name) {
        IConfigJDomNode match = this.m_JDomNode.getArrayTemplateChild(name);
        if (match == null) {
            return null;
        } else {
            return match.getCNode();
        }
    }

    public void setAsArray() throws ConfigException {
        if (isArrayTemplate()) {
            return;
        }
        setAsArrayRaw();
    }

    public void setAsArrayRaw() {
        this.m_isArrayTemplate = true;
    }

    /**
     * Either form counts: metadata of type IS_ATTRIBUTE, or an md:isattribute child whose boolean
     * value is read. Any ConfigException, including a badly formatted value, yields false.
     */
    public boolean isAttribute() {
        CNode isAttributeNode = null;
        try {
            if (hasMetadata(ConfigConstants.MetaDataTypes.IS_ATTRIBUTE)) {
                return true;
            }
            isAttributeNode = getChildNode("md:isattribute");
            if (isAttributeNode == null) {
                return false;
            } else {
                return isAttributeNode.getBoolean();
            }
        } catch (ConfigException e) {
            return false;
        }
    }

    /**
     * Opens the include so included children can be found, then looks up without filtering.
     */
    public CNode getChildNodeRawNoFilterWithInclude(String name) throws ConfigException {
        openInclude();
        return getChildNodeRawNoFilter(name);

    }

    /**
     * In cache mode, a cached entry for the name answers directly: a single node, the first
     * filtered array entry, or null when the filtered list is empty. Otherwise the first
     * array-aware child is returned, or null.
     */
    public CNode getChildNode(String name) throws ConfigException {
        // handle with cache
        if (getConfigManager().isCacheMode() && (cachedNodeOrList != null)) {
            Object obj = cachedNodeOrList.get(name);
            if (obj != null) {
                if (obj instanceof CNode) { // found node
                    return (CNode) obj;
                }
                NodeArray arr = (NodeArray) obj;
                if (arr.filteredArrayList.isEmpty()) {
                    return null;
                } else {
                    return (CNode) arr.filteredArrayList.get(0);
                }

            }

        }
        List childs = getChildren(name);
        if (childs.isEmpty()) {
            return null;
        } else {
            return (CNode) childs.get(0);
        }
    }

    /**
     * In no-metadata mode the value comes from the parent metadata object: boolean sub-metadata
     * becomes "true" or "false", string sub-metadata gives its value, and any other kind gives
     * null. Otherwise it is the string of the md: child under the md: parent node, with null when
     * either level is missing.
     */
    public String getMetadataChildString(String mdParent, String mdChild) throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            IComplexMetaData metadata = (IComplexMetaData) getMetadata(ConfigUtil.getMetadataType(mdParent));
            if (metadata != null) {
                IMetaData subMetadata = metadata.getSubMetadata(mdChild);
                if (subMetadata != null) {
                    if (subMetadata instanceof BooleanMetaData) {
                        return String.valueOf(((BooleanMetaData) subMetadata).getValue());
                    } else if (subMetadata instanceof StringMetaData) {
                        return ((StringMetaData) subMetadata).getValue();
                    }
                }
            }
            return null;
        }
        CNode parent = getChildNode(mdParent);
        if (parent == null) {
            return null;
        }
        CNode child = parent.getChildNode(mdChild);
        if (child == null) {
            return null;
        } else {
            return child.getString();
        }
    }

    /**
     * Cached children of one name: arrayList holds all of them and filteredArrayList the
     * array-aware subset; getChildNode reads the filtered list and getChildNodeNoFilter the full
     * one.
     */
    class NodeArray {

        final List arrayList;

        final List filteredArrayList;

        public NodeArray(List unfiltered, List filtered) {
            this.arrayList = unfiltered;
            this.filteredArrayList = filtered;
        }
    }

    /**
     * Like getChildNode, but reads the unfiltered list, so array templates and removed elements
     * can be returned.
     */
    public CNode getChildNodeNoFilter(String name) throws ConfigException {
        // handle with cache
        if (getConfigManager().isCacheMode() && (cachedNodeOrList != null)) {
            Object obj = cachedNodeOrList.get(name);
            if (obj != null) {
                if (obj instanceof CNode) { // found node
                    return (CNode) obj;
                }
                NodeArray arr = (NodeArray) obj;
                if (arr.arrayList.isEmpty()) {
                    return null;
                } else {
                    return (CNode) arr.arrayList.get(0);
                }

            }

        }
        List childs = getAllChildren(name);
        if (childs.isEmpty()) {
            return null;
        } else {
            return (CNode) childs.get(0);
        }
    }

    public List getChildren() throws ConfigException {
        initChildren();
        List children = this.m_JDomNode.getChildren();
        return new JDomListWrapper(children);
    }

    /**
     * get children of this CNode that match the name provided (array aware)
     * 
     * @param name
     * @return
     * @throws ConfigException
     */
    public List getChildren(String name) throws ConfigException {
        initChildren();
        return new JDomListWrapper(this.m_JDomNode.getChildren(name));
    }

    /**
     * Unlike getChildren(String), returns the children of that name without array filtering.
     */
    public List getAllChildren(String name) throws ConfigException {
        initChildren();
        return new JDomListWrapper(this.m_JDomNode.getChildrenNoFilter(name));
    }

    public List getChildrenRawNoFilter(String name) {
        return new JDomListWrapper(this.m_JDomNode.getChildrenNoFilter(name));
    }

    /**
     * Opens the include first, so children supplied by it are part of the result.
     */
    public List getChildrenRawNoFilterWithInclude(String name) throws ConfigException {
        openInclude();
        return new JDomListWrapper(this.m_JDomNode.getChildrenNoFilter(name));
    }

    /**
     * First child of the name, read without opening includes or filtering; null when there is
     * none.
     */
    public CNode getChildNodeRawNoFilter(String name) {
        List list = getChildrenRawNoFilter(name);
        if ((list == null) || (list.isEmpty())) {
            return null;
        } else {
            return (CNode) list.get(0);
        }
    }

    public ConfigManager getConfigManager() {
        return getTreeContext().getConfigManager();
    }

    public SegmentList getSegmentList() {
        return getTreeContext().getSegmentListRaw();
    }

    public String getComment() throws ConfigException {
        return getChildString("md:comment");
    }

    public String getDescription() throws ConfigException {
        return getChildString("md:description");
    }

    public String getDisplay() throws ConfigException {
        return getChildString("md:display");
    }

    /**
     * @return Returns the m_isEffectiveRoot.
     */
    public boolean isEffectiveRoot() {
        return this.m_isEffectiveRoot;
    }

    public String getExpression() throws ConfigException {
        return getChildString("md:expression");
    }

    public String getID() {
        return this.m_JDomNode.getID();
    }

    /**
     * In no-metadata mode the include value comes from INCLUDE metadata, otherwise from the raw
     * value of an md:include child; null when neither exists. No include is opened.
     */
    public String getIncludePath() {
        if (getConfigManager().isNoMetadataMode()) {
            StringMetaData includeMD = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE);
            if (includeMD != null) {
                return includeMD.getValue();
            }
            return null;
        } else {
            NodeImpl include = (NodeImpl) getChildNodeRawNoFilter("md:include");
            if (include != null) {
                return include.getValueRaw();
            }
            return null;
        }
    }

    /**
     * A mapping set through setPathMapping takes precedence. Otherwise, in no-metadata mode, the
     * INCLUDE metadata supplies the map; in node form each row under md:include/md:prefixmapping
     * adds key to val, rows missing either are skipped, and the map is rebuilt on every call. The
     * result is null without an include and an empty map for an include without prefix mapping.
     */
    public Map<String, String> getPathMapping() {

        if (this.pathMapping != null) {
            return this.pathMapping;
        }
        HashMap<String, String> mappings = new HashMap<String, String>();

        if (getConfigManager().isNoMetadataMode()) {
            IncludeMetaData includeMD = (IncludeMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE);
            if (includeMD == null) {
                return null;
            }
            return includeMD.getPathMappings();
        } else {
            CNode include = getChildNodeRawNoFilter("md:include");
            if (include != null) {
                NodeImpl prefixMapping = (NodeImpl) include.getChildNodeRawNoFilter("md:prefixmapping");
                if (prefixMapping != null) { // found prefix mapping
                    List<NodeImpl> rows = prefixMapping.getChildrenRawNoFilter("row");
                    for (NodeImpl row : rows) {
                        NodeImpl keyNode = (NodeImpl) row.getChildNodeRawNoFilter("key");
                        String key = null;
                        if (keyNode != null) {
                            key = keyNode.getValueRaw();
                        }
                        String value = null;
                        NodeImpl valNode = (NodeImpl) row.getChildNodeRawNoFilter("val");
                        if (valNode != null) {
                            value = valNode.getValueRaw();
                        }
                        if ((key != null) && (value != null)) {
                            mappings.put(key, value);
                        }
                    }

                }
                return mappings;
            }
            return null;
        }
    }

    public void setPathMapping(Map<String, String> pathMapping) {
        this.pathMapping = pathMapping;
    }

    public boolean isMetadata() {
        return this.m_JDomNode.isMetadata();
    }

    public String getName() {
        return this.m_JDomNode.getQualifiedName();

    }

    /**
     * Array elements and templates get a predicate holding the override ID, or the ID when the
     * override ID is null or empty: an element "row" with ID 5 becomes row[sourceid()='5']. Other
     * nodes keep the plain qualified name.
     */
    public String getUniqueName() throws ConfigException {
        StringBuffer name = new StringBuffer(this.m_JDomNode.getQualifiedName());
        if (isArrayElement() || isArrayTemplate()) {
            name.append("[");
            name.append("sourceid");
            name.append("()='");
            if ((getOverrideID() != null) && (!getOverrideID().equals(""))) {
                name.append(getOverrideID());
            } else {
                name.append(getID());
            }
            name.append("']");
        }
        return name.toString();
    }

    /**
     * Same format as getUniqueName, but it decides through the parent's raw template lookup, so no
     * include is opened.
     */
    public String getUniqueNameRaw() throws ConfigException {
        StringBuffer name = new StringBuffer(this.m_JDomNode.getQualifiedName());
        NodeImpl parent = (NodeImpl) getParentPastEffRoot();
        if ((parent != null) && (parent.getArrayTemplateRaw(getName()) != null)) {
            name.append("[");
            name.append("sourceid");
            name.append("()='");
            if ((getOverrideID() != null) && (!getOverrideID().equals(""))) {
                name.append(getOverrideID());
            } else {
                name.append(getID());
            }
            name.append("']");
        }
        return name.toString();
    }

    public void setNodeAsEffectiveRoot() {
        this.m_isEffectiveRoot = true;
    }

    public void resetEffectiveRoot() {
        this.m_isEffectiveRoot = false;
    }

    /**
     * get a node matching an xPath expression, entering effective root nodes
     * 
     * @param xPathExpression
     * @return
     * @throws ConfigException
     */
    public CNode getNodePastEffRoot(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodePastEffRoot(this, xPathExpression);
    }

    /**
     * The cast assumes the absolute root is an ExpandedNodeImpl.
     */
    public CNode getAbsoluteRoot() throws ConfigException {
        return (ExpandedNodeImpl) getNodePastEffRoot("/");
    }

    public String getOverrideID() {
        return this.m_JDomNode.getOverrideID();
    }

    public boolean removeOverrideID() {
        return this.m_JDomNode.removeAttribute("overrideid");
    }

    /**
     * Null at an effective root, so the path methods built on it stop there; getParentPastEffRoot
     * continues above it.
     */
    public CNode getParent() {
        CNode retParent = null;
        if (!isEffectiveRoot()) {
            retParent = getParentPastEffRoot();
        } else {
            retParent = null;
        }
        return retParent;
    }

    /**
     * A node belongs to the current tree only while its tree context was built at the manager's
     * present init count; getRefreshedNode uses the same test.
     */
    public boolean isUpToDate() {
        return getConfigManager().getInitCounter() == getTreeContext().getInitCount();
    }

    public CNode getParentPastEffRoot() {
        CNode retParent = null;
        IConfigJDomNode parent = this.m_JDomNode.getNodeParent();
        if (parent != null) {
            retParent = parent.getCNode();
        } else {
            retParent = null;
        }
        return retParent;

    }

    /**
     * Path up to the effective root, using the deleted parent for removed nodes: b under a under
     * the root gives "/a/b". It is recomputed on every call.
     */
    public String getPath() {
        StringBuffer buffer = new StringBuffer();
        String path = null;
        NodeImpl parent = (NodeImpl) getParent();
        if (parent == null) {
            parent = (NodeImpl) m_deleted_parent;
        }
        if (parent == null) {
            return "/";
        }

        path = parent.getPath();
        buffer.append(path);
        if (!path.equals("/")) {
            buffer.append("/");
        }
        buffer.append(getName());
        return buffer.toString();
    }

    /**
     * Like getPath, but each level uses getUniqueName, so array elements carry their ID predicate,
     * as in "/list/row[sourceid()='5']".
     */
    public String getUniquePath() throws ConfigException {
        String path = null;
        NodeImpl parent = (NodeImpl) getParent();
        if (parent == null) {
            path = "/";
        } else {
            path = parent.getUniquePath();
            if (!path.equals("/")) {
                path += "/";
            }
            path += getUniqueName();
        }
        return path;
    }

    /**
     * In no-metadata mode, ENUM metadata marks an enum; otherwise the presence of an md:enum child
     * does, whatever its value.
     */
    public boolean isEnum() throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            if (hasMetadata(ConfigConstants.MetaDataTypes.ENUM)) {
                return true;
            }
        } else {
            CNode isEnumNode = null;
            isEnumNode = getChildNode("md:enum");
            if (isEnumNode != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * In no-metadata mode only the presence of IS_GROUP metadata counts; otherwise the boolean
     * value of an md:isgroup child decides. Any exception yields false.
     */
    public boolean isGroup() {
        try {
            if (getConfigManager().isNoMetadataMode()) {
                if (hasMetadata(ConfigConstants.MetaDataTypes.IS_GROUP)) {
                    return true;
                }
                return false;
            }
            CNode isGroupNode = null;
            isGroupNode = getChildNode("md:isgroup");
            if (isGroupNode == null) {
                return false;
            }
            return isGroupNode.getBoolean();
        } catch (BadFormatException e) {
            return false;
        } catch (NoValueException e) {
            return false;
        } catch (ConfigException e) {
            return false;
        }
    }

    /**
     * The three flags that follow are inherited: the nearest node on the way up that has a value
     * decides, and false applies when none has one.
     */
    public boolean isHidden() throws ConfigException {
        return getInheritableBooleanMetadata("md:ishidden", false);
    }

    public boolean isMandatory() throws ConfigException {
        return getInheritableBooleanMetadata("md:ismandatory", false);
    }

    /**
     * a node is read only if its metadata attribute isReadonly is true
     * 
     * @return whether a node can be modified or not
     */
    public boolean isReadonly() throws ConfigException {
        return getInheritableBooleanMetadata("md:isreadonly", false);
    }

    public boolean isRemovedArrayElement() {
        return this.m_JDomNode.isRemovedArrayElement();
    }

    public boolean hasClosestInheritanceAttribute() {
        return this.m_JDomNode.hasClosestInheritanceAttribute();
    }

    public boolean getClosestInheritanceAttribute() {
        return this.m_JDomNode.getClosestInheritanceAttribute();
    }

    public void setClosestInheritanceAttribute(boolean isClosest) {
        this.m_JDomNode.setClosestInheritanceAttribute(isClosest);
    }

    public CNode getRoot() {
        return getTreeContext().getRoot(this);
    }

    public String getString() throws ConfigException {

        return getStringForNavigator(null);
    }

    /**
     * The expression comes from EXPRESSION metadata in no-metadata mode, otherwise from an
     * md:expression child. Without an expression the plain value is returned, served from
     * m_calculatedValue while that is newer than the manager's last update. With one, the
     * expression is evaluated through a navigator: a new one on this node, or one built from the
     * caller's navigator.
     */
    public String getStringForNavigator(ConfigNavigator navigator) throws ConfigException {
        initChildren();
        String expression = null;
        if (getConfigManager().isNoMetadataMode()) {
            StringMetaData expMD = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.EXPRESSION);
            if (expMD != null) {
                expression = expMD.getValue();
            }
        } else {
            NodeImpl exp = (NodeImpl) getChildNodeRawNoFilter("md:expression");
            if (exp != null) {
                expression = exp.getString();
            }
        }
        if (ConfigUtil.isEmptyString(expression)) {
            // Return value which was calculated previously.
            if (this.m_lastCalculated > getConfigManager().getLastUpdateTime()) {
                return this.m_calculatedValue;
            }
            // Getting Calculated value.
            String newString = getValue();
            // Setting to cache.
            setCalculatedValue(newString);
            return newString;
        } else {
            if (navigator == null)
                return getEvalXpathValue(new ConfigNavigator(this));
            else
                return getEvalXpathValue(new ConfigNavigator(navigator));
        }
    }

    /**
     * Opens includes before writing; opening a locally customized include later would overwrite
     * the value through setValueRaw. Always returns true.
     */
    public boolean setValue(String value) throws ConfigException {
        initChildren();
        setValueRaw(value);
        return true;
    }

    /**
     * the type of this CNode value
     * 
     * @param path
     *            - The path to the requested Node
     * @return the type of this CNode value
     * 
     */
    public int getValueType(String path) throws ConfigException {
        initChildren();
        return getNode(path).getValueType();
    }

    /**
     * the type of this CNode value
     * 
     * @return the type of this CNode value
     * 
     */
    public int getValueType() throws ConfigException {
        // md:type is read as a string and converted to a type constant by ConfigUtil.
        initChildren();
        String type = this.getChildString("md:type");
        return ConfigUtil.convertTypeStringToInt(type);
    }

    public void setOverrideID(String id) {
        this.m_JDomNode.setOverrideID(id);
    }

    public void setID(String id) {
        this.m_JDomNode.setID(id);
    }

    /**
     * Always throws; this class has no XML serialization.
     */
    public String asXMLstr(String encoding) throws ConfigException {
        throw new UnsupportedOperationException("asXMLstr method is not supported for NodeImpl class: "
                + this.getAbsolutePath());
    }

    /**
     * perform a clone operation in the context of a new Document
     * 
     * @param elem
     * @return a clone of this with a new context
     * @throws CloneNotSupportedException
     */
    public Object clone(IConfigJDomNode elem) throws CloneNotSupportedException {
        // Shallow clone bound to another element: the element is pointed at the clone, and the
        // cached absolute path is dropped because the new element may sit elsewhere.
        NodeImpl node = (NodeImpl) super.clone();
        elem.setCNode(node);
        node.m_JDomNode = elem;
        node.m_absolutePath = null;
        return node;
    }

    /**
     * The deep copy goes through the element, whose clone supplies the matching node; a
     * CloneNotSupportedException becomes a ConfigException.
     */
    public CNode cloneDeep() throws ConfigException {
        IConfigJDomNode cloneElm;
        try {
            cloneElm = (IConfigJDomNode) this.m_JDomNode.clone();
            return cloneElm.getCNode();
        } catch (CloneNotSupportedException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    public void collapseSegments() throws ConfigException {
        resetInitChildren();
    }

    public void markElementAsRemoved() throws ConfigException {
        markElementAsRemovedRaw();
    }

    /**
     * Visits every raw descendant through this same method; this implementation opens nothing
     * itself.
     */
    public void openAllSegmentsInTree() throws ConfigException {
        Iterator iter = getAllChildrenRaw().iterator();
        while (iter.hasNext()) {
            NodeImpl node = (NodeImpl) iter.next();
            node.openAllSegmentsInTree();
        }
    }

    /*
     * Reset all opened includes in this tree and return a Map holding all the
     * includes node removed (as nodes (not elements !) so it's good as
     * segmentMap)
     */
    public Map resetInitChildren() throws ConfigException {
        // The map is filled by the recursive resetOpenInclude with one detached tree per include
        // found.
        Map removedNodes = new HashMap();

        resetOpenInclude(removedNodes);

        return removedNodes;
    }

    public String toString() {
        String retval = getPath();
        if (retval == null) {
            retval = super.toString();
        }
        return retval;
    }

    public void transformToInMemoryModel() throws ConfigException {
        this.m_value = this.m_JDomNode.getText();
        if ((this.m_value.length() == 1) && (this.m_value.charAt(0) == '\u2400')) {
            this.m_value = "";
        } else {
            if (ConfigUtil.isEmptyString(this.m_value)) {
                this.m_value = null;
            }
        }
        // move md:isarray and md:order children into this node's fields
        NodeImpl arrayChild = null;
        NodeImpl order = null;
        Iterator children = getAllChildrenRaw().iterator();

        // IS_ARRAY metadata also sets the flag, so either representation marks a template.
        BooleanMetaData isArrayMD = (BooleanMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.IS_ARRAY);

        if ((isArrayMD != null) && isArrayMD.getValue()) {
            setAsArrayRaw();
        }
        while (children.hasNext()) {
            NodeImpl element = (NodeImpl) children.next();
            if (element.getName().equals("md:isarray")) {
                String val = element.m_JDomNode.getText();
                // Only the text "true", ignoring case, sets the flag; any other text leaves it
                // unset.
                if (Boolean.valueOf(val)) {
                    setAsArrayRaw();
                }
                arrayChild = element;
            } else if (element.getName().equals("md:order")) {
                String val = element.m_JDomNode.getText();
                if (!ConfigUtil.isEmptyString(val)) {
                    // A malformed order string only logs a warning, and loading continues with the
                    // constraints read so far.
                    try {
                        getOrderConstraints().readFromString(val);
                    } catch (Throwable t) {
                        logger.warning("config_ReadingOrderContraintsFailed", new Object[] { getPath(), t.getMessage() });
                    }
                }
                order = element;
            } else {
                element.transformToInMemoryModel();
            }
        }
        // Remove the md:isarray node once iteration is done
        if (arrayChild != null) {
            arrayChild.removeRaw();
        }

        // Remove the md:order node once iteration is done
        if (order != null) {
            order.removeRaw();
        }

    }

    public OrderConstraintList getOrderConstraints() {
        return this.m_orderConstrains;
    }

    /**
     * Reverses transformToInMemoryModel. Outside no-metadata mode, an array template gets an
     * md:isarray child with "true", inserted as its first child. The value is written back into
     * the element text: the identity test on "" sends only the explicit empty value to
     * setEmptyValue, while null and other values go through setNewValue. Children are processed
     * recursively.
     */
    public void transformToXMLFormat() throws ConfigException {
        if ((!getConfigManager().isNoMetadataMode()) && (isArrayTemplate())) {
            NodeImpl isArray = (NodeImpl) createChildNodeRawNoInit("md:isarray", 0);
            isArray.setValueRaw(Boolean.toString(true));
        }
        if (this.m_value == "") {
            this.m_JDomNode.setEmptyValue();
        } else {
            this.m_JDomNode.setNewValue(this.m_value);
        }
        // Elements
        Iterator children = getAllChildrenRaw().iterator();
        while (children.hasNext()) {
            NodeImpl element = (NodeImpl) children.next();
            element.transformToXMLFormat();
        }
    }

    public List getAllChildrenRaw() {
        List childs = this.m_JDomNode.getAllChildren();
        return new JDomListWrapper(childs);
    }

    public List getAllChildrenRawWithComments() {
        List childs = this.m_JDomNode.getAllChildrenWithComments();
        return new JDomListWrapper(childs);
    }

    public List getAllChildrenRawWithCommentsWithText() {
        List childs = this.m_JDomNode.getAllChildrenWithCommentsWithText();
        return new JDomListWrapper(childs);
    }

    /**
     * Opens the include, external ones included, before returning the raw children.
     */
    public List getAllChildrenRawWithInclude() throws ConfigException {
        return getAllChildrenRawWithInclude(true);
    }

    public List getAllChildrenRawWithInclude(boolean openExternal) throws ConfigException {
        openInclude(openExternal);
        return getAllChildrenRaw();
    }

    public List getAllChildrenRawWithIncludeWithComments() throws ConfigException {
        openInclude();
        return getAllChildrenRawWithComments();
    }

    public List getAllChildrenRawWithIncludeWithComments(boolean openExternal) throws ConfigException {
        openInclude(openExternal);
        return getAllChildrenRawWithComments();
    }

    /**
     * Runs under the manager lock. In no-metadata mode, when nodeName is a known metadata type,
     * the value becomes sub-metadata of the parent metadata object, which is created if missing.
     * Otherwise the md: parent node is fetched or created and the child value is set on it through
     * a cast to MutableNodeImpl. Always returns true.
     */
    protected boolean setMetadataChildValue(String mdPArent, String nodeName, String value) throws ConfigException {
        synchronized (getConfigManager()) {
            if (getConfigManager().isNoMetadataMode() && (ConfigUtil.getMetadataType(nodeName) != null)) {
                IComplexMetaData metadata = (IComplexMetaData) getMetadataRaw(ConfigUtil.getMetadataType(mdPArent));
                if (metadata == null) {
                    metadata = (IComplexMetaData) MetaDataFactory.createMetadata(this, mdPArent);
                }
                metadata.setSubMetadata(nodeName, value);
            } else {
                CNode metadata = getChildNode(mdPArent);
                if (metadata == null) {
                    metadata = createChildNode(mdPArent);
                }
                if (metadata != null) {
                    ((MutableNodeImpl) metadata).setChildValue(nodeName, value);
                }
            }
        }
        return true;
    }

    /**
     * Same branching as setMetadataChildValue. In node form, each call creates a new nodeName
     * child under the parent with one row per map entry, each row holding key and val, so calling
     * it twice adds a second mapping node.
     */
    protected boolean setMetadataChildValues(String mdPArent, String nodeName, Map<String, String> values) throws ConfigException {
        synchronized (getConfigManager()) {
            CNode metadata;
            if (getConfigManager().isNoMetadataMode() && (ConfigUtil.getMetadataType(nodeName) != null)) {
                IComplexMetaData metadataM = (IComplexMetaData) getMetadataRaw(ConfigUtil.getMetadataType(mdPArent));
                if (metadataM == null) {
                    metadataM = (IComplexMetaData) MetaDataFactory.createMetadata(this, mdPArent);
                }
                metadataM.setSubMetadata(nodeName, values);
            } else {
                metadata = getChildNode(mdPArent);
                if (metadata == null) {
                    metadata = createChildNode(mdPArent);
                }
                if (metadata != null) {
                    CNode mappingNode = ((MutableNodeImpl) metadata).createChildNode(nodeName);
                    for (String key : values.keySet()) {
                        MutableNodeImpl rowNode = (MutableNodeImpl) ((MutableNodeImpl) mappingNode).createChildNode("row");
                        rowNode.setChildValue("key", key);
                        rowNode.setChildValue("val", values.get(key));
                    }
                }
            }
        }
        return true;
    }

    /**
     * In no-metadata mode with a known metadata type, the value is written into the metadata
     * object, parsed with Boolean.parseBoolean for boolean metadata; other kinds are left
     * unchanged, and true is still returned. Otherwise a single matching child is updated, no
     * match creates the child, and several matches are logged and thrown as a ConfigException.
     */
    protected boolean setChildValue(String nodeName, String value) throws ConfigException {
        synchronized (getConfigManager()) {
            if (getConfigManager().isNoMetadataMode() && (ConfigUtil.getMetadataType(nodeName) != null)) {
                IMetaData metadata = getMetadataRaw(ConfigUtil.getMetadataType(nodeName));
                if (metadata == null) {
                    metadata = MetaDataFactory.createMetadata(this, nodeName);
                }
                if (metadata instanceof BooleanMetaData) {
                    ((BooleanMetaData) metadata).setValue(Boolean.parseBoolean(value));
                } else if (metadata instanceof StringMetaData) {
                    ((StringMetaData) metadata).setValue(value);
                }
                return true;
            } else {
                List mdTypeChildNodes = getChildren(nodeName);
                if ((mdTypeChildNodes != null) && (mdTypeChildNodes.size() == 1)) {
                    // already exists
                    return ((MutableNode) mdTypeChildNodes.get(0)).setValue(value);
                } else {
                    // new node
                    if (mdTypeChildNodes.size() > 1) {
                        logger.error("config_MultipleNodeMatchesWereFound", nodeName);
                        String message = logger.format("config_MultipleNodeMatchesWereFound", nodeName);
                        throw new ConfigException(message);
                    }
                    CNode md = createChildNode(nodeName);
                    if (md != null) {
                        return md.setValue(value);
                    } else {
                        logger.error("config_NoAddChildNode", nodeName, getPath());
                        String message = logger.format("config_NoAddChildNode", nodeName, getPath());
                        throw new ConfigException(message);
                    }
                }
            }
        }
    }

    /**
     * Walks up past effective roots until a node has its own value; the first one found wins, and
     * defaultValue applies at the top. In node form, a child whose string is null counts as
     * absent. Parents are cast to ExpandedNodeImpl.
     */
    public boolean getInheritableBooleanMetadata(String attributeName, boolean defaultValue) throws ConfigException {
        // the node's own value wins; otherwise it is inherited from the parent

        if (getConfigManager().isNoMetadataMode()) {
            BooleanMetaData md = (BooleanMetaData) getMetadata(ConfigUtil.getMetadataType(attributeName));
            if (md != null) {
                return md.getValue();
            }
            ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();
            if (parent != null) {
                return parent.getInheritableBooleanMetadata(attributeName, defaultValue);
            }
            return defaultValue;
        } else {
            ExpandedNode attribute = (ExpandedNode) getChildNode(attributeName);
            if ((attribute != null) && (attribute.getString() != null)) {
                return attribute.getBoolean();
            } else {
                ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();
                if (parent != null) {
                    return parent.getInheritableBooleanMetadata(attributeName, defaultValue);
                } else {
                    return defaultValue;
                }
            }
        }
    }

    protected CNode getNodePastEffRootAllChildren(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodePastEffRootAllChildren(this, xPathExpression);
    }

    protected List getNodesPastEffRoot(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeListPastEffRoot(this, xPathExpression);
    }

    protected List getNodesPastEffRootAllChildren(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeListPastEffRootAllChildren(this, xPathExpression);
    }

    public List getNodesWithinEffRootAllChildrenNoTemplates(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeListWithinEffRootAllChildrenNoTemplates(this, xPathExpression);
    }

    /**
     * First match, or null when nothing matches.
     */
    public CNode getNodeWithinEffRootAllChildren(String xPathExpression) throws ConfigException {
        List result = getNodesWithinEffRootAllChildren(xPathExpression);
        if ((result != null) && (result.size() > 0)) {
            return (CNode) result.get(0);
        }
        return null;
    }

    public List getNodesWithinEffRootAllChildren(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeListWithinEffRootAllChildren(this, xPathExpression);
    }

    /**
     * The engine's skip-errors setting is changed for this query only and restored in finally,
     * even when the query throws.
     */
    public List getNodesWithinEffRootNoMetadata(String xPathExpression, boolean skipErrors) throws ConfigException {
        boolean skipErrorsOld = ConfigXPathEng.getSkipErrors();
        List result;
        ConfigXPathEng.setSkipErrors(skipErrors);
        try {
            result = ConfigXPathEng.selectNodeListWithinEffRootNoMetaData(this, xPathExpression);
        } finally {
            ConfigXPathEng.setSkipErrors(skipErrorsOld);
        }
        return result;
    }

    public String getValue() throws ConfigException {
        return getValueRaw();
    }

    /**
     * Every write updates the manager's last update time, which makes the calculated value caches
     * of all nodes under that manager stale; empty input is then stored as null.
     */
    public void setValueRaw(String newValue) {
        this.m_value = newValue;
        updateLastUpdateTime();
        if (ConfigUtil.isEmptyString(this.m_value)) {
            this.m_value = null;
        }

    }

    /**
     * Empty values come back as null, except the literal "" stored by setEmptyValue, which the
     * identity comparison lets through as an explicit empty value.
     */
    public String getValueRaw() {
        if (ConfigUtil.isEmptyString(this.m_value) && (this.m_value != "")) {
            return null;
        }
        return this.m_value;
    }

    /**
     * Under the manager lock, clears the cached absolute path of this node and of every raw
     * descendant; needed after a subtree moves.
     */
    protected void clearPathInSubtree() throws ConfigException {
        synchronized (getConfigManager()) {
            clearPathCache();
            Iterator children = getAllChildrenRaw().iterator();
            while (children.hasNext()) {
                NodeImpl element = (NodeImpl) children.next();
                element.clearPathInSubtree();
            }
        }
    }

    public void clearPathCache() {
        m_absolutePath = null;
    }

    /**
     * An index of -1 appends the new child at the end.
     */
    public CNode createChildNode(String name) throws ConfigException {
        return createChildNodeRaw(name, -1);
    }

    /**
     * Like getUniquePath, but stops at the root of the current layer: a node listed among the
     * manager's layer roots yields "/".
     */
    public String getUniquePathOnCurrentLayer() throws ConfigException {
        String path = null;
        NodeImpl parent = (NodeImpl) getParent();
        if ((parent == null) || (getConfigManager().getLayersRoots().contains(this))) {
            path = "/";
        } else {
            path = parent.getUniquePathOnCurrentLayer();
            if (!path.equals("/")) {
                path += "/";
            }
            path += getUniqueName();
        }
        return path;
    }

    /**
     * Raw form of getUniquePathOnCurrentLayer, built from getUniqueNameRaw so no include is
     * opened.
     */
    public String getUniquePathOnCurrentLayerRaw() throws ConfigException {
        String path = null;
        NodeImpl parent = (NodeImpl) getParent();
        if ((parent == null) || (getConfigManager().getLayersRoots().contains(this))) {
            path = "/";
        } else {
            path = parent.getUniquePathOnCurrentLayerRaw();
            if (!path.equals("/")) {
                path += "/";
            }
            path += getUniqueNameRaw();
        }
        return path;
    }

    /**
     * Stops when the parent past effective roots is the absolute root, so top-level nodes yield
     * "/" and deeper paths are relative to them.
     */
    public String getPathOnCurrentLayer() throws ConfigException {
        String path = null;
        NodeImpl parent = (NodeImpl) getParent();
        if ((parent == null) || (this.getParentPastEffRoot() == this.getAbsoluteRoot())) {
            path = "/";
        } else {
            path = parent.getPathOnCurrentLayer();
            if (!path.equals("/")) {
                path += "/";
            }
            path += getName();
        }
        return path;
    }

    public List getNodesWithinEffRootAllChildrenRaw(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeListWithinEffRootAllChildrenRaw(this, xPathExpression);
    }

    /**
     * Opens includes first, so the new child joins the complete child list.
     */
    protected CNode createChildNodeRaw(String name, int index) throws ConfigException {
        initChildren();
        return createChildNodeRawNoInit(name, index);
    }

    /**
     * Under the manager lock, drops cached entries for the name and builds an element with either
     * the JDom factory or the simple node factory, depending on the manager's setting. An "md:"
     * name becomes a metadata object in no-metadata mode; otherwise it becomes an element with the
     * prefix stripped, in the config namespace on the JDom path, and gets an ID only where
     * ConfigUtil requires one. Ordinary children always get an ID. A negative index appends, any
     * other index inserts at that position, and a null name returns null.
     */
    protected CNode createChildNodeRawNoInit(String name, int index) {
        if (name == null) {
            return null;
        }
        synchronized (getConfigManager()) {
            IConfigJDomNode elm = null;
            cleanCache(name);
            NodeFactory nodeFactory = getConfigManager().getFactory(m_treeContext);
            if (getConfigManager().isUseJDom()) {
                ConfigJDomFactory factory = new ConfigJDomFactory(nodeFactory);
                if (name.startsWith("md:")) {
                    if (getConfigManager().isNoMetadataMode()) {
                        addMetadata(MetaDataFactory.createMetadata(this, name));
                    } else {
                        String nameTemp = name.substring("md:".length());
                        elm = (IConfigJDomNode) factory.element(nameTemp, ConfigConstants.CONFIG_NAMESPACE);
                        if (ConfigUtil.requiredIDForMetadata(nameTemp)) {
                            elm.addID();
                        }
                    }
                } else {
                    elm = (ConfigJDomElement) factory.element(name);
                    elm.addID();
                }
            } else {
                elm = new ConfigNodeFactory(nodeFactory).createNode(name);
                if (name.startsWith("md:")) {
                    if (getConfigManager().isNoMetadataMode()) {
                        addMetadata(MetaDataFactory.createMetadata(this, name));
                    } else {
                        String nameTemp = name.substring("md:".length());
                        if (ConfigUtil.requiredIDForMetadata(nameTemp)) {
                            elm.addID();
                        }
                    }
                } else {
                    elm.addID();
                }
            }
            if (index < 0) {
                this.m_JDomNode.addContent(elm);
            } else {
                this.m_JDomNode.addContent(index, elm);
            }
            return elm.getCNode();
        }
    }

    /**
     * Creates a child with the same name and moves all of copyFrom's children into it; the list is
     * copied first because removeContent empties the source. Metadata, IDs and flags then follow
     * through copyNodeMembers.
     */
    public CNode addChildNode(NodeImpl copyFrom) {
        NodeImpl childNode = (NodeImpl) createChildNodeRawNoInit(copyFrom.getName(), -1);
        List content = new LinkedList(copyFrom.m_JDomNode.getAllChildren());
        copyFrom.m_JDomNode.removeContent();
        for (Object o : content) {
            childNode.m_JDomNode.addContent((IConfigJDomNode) o);
        }
        childNode.copyNodeMembers(copyFrom);
        return childNode;
    }

    /**
     * Each metadata object is cloned and merged with any existing metadata of its type. The ID and
     * closest attributes are copied, and an overrideid on the source becomes this node's ID,
     * replacing a copied ID. The array template flag is carried over but never cleared.
     */
    public void copyNodeMembers(NodeImpl copyFrom) {
        IMetaData[] metadataArr = copyFrom.getMetadataArray();
        for (int i = 0; i < metadataArr.length; i++) {
            mergeMetadata((IMetaData) metadataArr[i].clone());
        }

        for (String attributeName : new String[] { "ID", "closest" }) {
            String value = copyFrom.m_JDomNode.getAttributeValue(attributeName);
            if (value != null) {
                m_JDomNode.setAttributeValue(attributeName, value);
                copyFrom.m_JDomNode.setAttributeValue(attributeName, value);
            }
        }
        String overrideID = copyFrom.m_JDomNode.getAttributeValue("overrideid");
        if (overrideID != null) {
            m_JDomNode.setAttributeValue("ID", overrideID);
        }
        if (copyFrom.isArrayTemplate()) {
            setAsArrayRaw();
        }
    }

    public void setAttribute(String attributeName, String value) {
        this.m_JDomNode.setAttributeValue(attributeName, value);
    }

    public String getAttributeValue(String attributeName) {
        return this.m_JDomNode.getAttributeValue(attributeName);
    }

    /**
     * Evaluates an XPath expression with this node as the context.
     * 
     * @param expression
     *            XPath expression
     * @return Evaluation result
     */
    public Object evaluateXPathExpression(String expression) throws ConfigException {
        Map variables = Collections.EMPTY_MAP;
        return evaluateXPathExpression(expression, variables);
    }

    /**
     * A null or blank expression evaluates to null without calling the engine.
     */
    protected Object evaluateXPathExpression(String expression, Map variables) throws ConfigException {
        if (expression == null || expression.trim().length() == 0) {
            return null;
        }
        return ConfigXPathEng.evaluateXPath(expression, this, variables);
    }

    /**
     * True when the include is not opened yet, or while it is being opened and the caller lacks
     * the manager lock. The opening thread holds that lock, so it gets false and does not start
     * the work again.
     */
    protected boolean needInnerInitChildren() {
        // While another thread opens this node's include, the caller waits for the lock.
        return !m_includeOpened || (m_duringOpenInclude && !Thread.holdsLock(getConfigManager()));
    }

    /**
     * Ancestors are initialized first, top-down, so their includes are opened before this node's
     * own.
     */
    protected void innerInitChildren(boolean resolveVirtualsOnPrev) throws ConfigException {
        NodeImpl parent = (NodeImpl) getParentPastEffRoot();
        if (parent != null) {
            parent.initChildren(resolveVirtualsOnPrev);
        }
        openInclude();
    }

    /**
     * Marks the element and drops the parent's cache entry for the name, so cached lookups see the
     * change.
     */
    public void markElementAsRemovedRaw() throws ConfigException {
        this.m_JDomNode.markElementAsRemoved();
        ((NodeImpl) getParent()).cleanCache(getName());

    }

    public void markElementAsNotRemovedRaw() throws ConfigException {
        this.m_JDomNode.removeAttribute("removed");
        ((NodeImpl) getParent()).cleanCache(getName());

    }

    /**
     * The parent is kept in m_deleted_parent before detaching, so the path methods still work on
     * the removed node.
     */
    public void removeRaw() {
        NodeImpl parent = (NodeImpl) getParent();
        if (parent != null) {
            this.m_deleted_parent = parent;
            parent.cleanCache(getName());
        }
        this.m_JDomNode.remove();
    }

    /**
     * Both names are dropped from the parent's cache: entries under the old name are stale, and
     * the new name now has another match.
     */
    public boolean renameRaw(String newName) throws ConfigException {
        String oldName = getName();
        this.m_JDomNode.rename(newName);
        NodeImpl parent = (NodeImpl) getParent();
        if (parent != null) {
            parent.cleanCache(newName);
            parent.cleanCache(oldName);
        }
        return true;
    }

    protected void cleanCache(String childName) {
        if (!getConfigManager().isCacheMode()) {
            return;
        }
        if (cachedNodeOrList != null) {
            cachedNodeOrList.remove(childName);
        }
        if (cachedNodeOrListRaw != null) {
            cachedNodeOrListRaw.remove(childName);
        }

        if (cachedNode != null) {
            cachedNode.remove(childName);
        }
    }

    /**
     * The index must be below the parent's raw child count, or a ConfigException reports the name,
     * index and count; the element is then detached and reinserted at that position of the
     * parent's content.
     */
    protected void reorderRaw(int index) throws ConfigException {
        NodeImpl parent = (NodeImpl) getParentPastEffRoot();
        if (parent != null) {
            if (parent.getAllChildrenRaw().size() <= index) {
                throw new ConfigException(logger.format("config_childIndexOutOfBounds", new Object[] { this.getName(), index,
                        parent.getAllChildrenRaw().size() }));
            }
            this.m_JDomNode.detachNode();
            parent.m_JDomNode.addContent(index, this.m_JDomNode);
        }
    }

    /**
     * Same as reorderRaw, except the bound is the child count including comments and text.
     */
    protected void reorderRawTextAware(int index) throws ConfigException {
        NodeImpl parent = (NodeImpl) getParentPastEffRoot();
        if (parent != null) {
            if (parent.getAllChildrenRawWithCommentsWithText().size() <= index) {
                throw new ConfigException(logger.format("config_childIndexOutOfBounds", new Object[] { this.getName(), index,
                        parent.getAllChildrenRaw().size() }));
            }
            this.m_JDomNode.detachNode();
            parent.m_JDomNode.addContent(index, this.m_JDomNode);
        }
    }

    protected void resetId() {
        this.m_JDomNode.resetId();
    }

    private String getEvalXpathValue(ConfigNavigator navigator) throws ConfigException {
        return getEvalXpathValue(this, navigator);
    }

    /**
     * 
     * @return Result of the expression
     * @throws ConfigException
     */
    protected String getEvalXpathValue(CNode context, ConfigNavigator navigator) throws ConfigException {
        // The expression is read again as the string of the md:expression child. A null result
        // stays null; an empty list logs a warning and gives null; a single entry is returned if
        // it is a String, otherwise null; several entries throw a ConfigException; any non-list
        // result is turned into a string with toString. Any error from the engine becomes a
        // ConfigException.
        Object xpathResult = null;
        String evalXpathValue = getChildString("md:expression");
        try {
            xpathResult = ConfigXPathEng.evaluateXPath(context, evalXpathValue, navigator);
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        }
        if (xpathResult == null) {
            return null;
        }
        if (xpathResult instanceof List) {
            List xpathResultLst = (List) xpathResult;
            switch (xpathResultLst.size()) {
            case 0: {
                logger.warning("config_NoResultInXPathEval", new Object[] { evalXpathValue, getPath() });
                return null;
            }
            case 1: {
                if ((xpathResultLst.get(0) instanceof String)) {
                    return (String) xpathResultLst.get(0);
                } else {
                    return null;
                }
            }
            default: {
                String errMsg = logger.format("config_MultiResultsInXpathEval", new Object[] { evalXpathValue, getPath() });
                throw new ConfigException(errMsg);
            }
            }
        } else {
            return xpathResult.toString();
        }
    }

    /************************************************************************************************************
     * methods used for segmentation *
     ***********************************************************************************************************/

    public boolean canCustomizeLocally() throws ConfigException {

        // The nearest node with an include decides, this node included, or the absolute root when
        // no node on the way has one.
        NodeImpl nodeWithInclude = (NodeImpl) getParentWithInclude();
        return nodeWithInclude.isCustomizeLocally();
    }

    /*
     * Whether the include of this node may be customized locally; an include
     * path containing '#' never may.
     */

    private boolean isCustomizeLocally() throws ConfigException {
        String includePath = getIncludePath();
        if ((includePath != null) && (includePath.indexOf("#") != -1)) {
            return false;
        } else {
            // Without include metadata the answer is true; otherwise a customizelocally flag
            // decides, and it defaults to true when absent.
            if (getConfigManager().isNoMetadataMode()) {
                IncludeMetaData includeMD = (IncludeMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE);
                if (includeMD == null) {
                    return true;
                }
                return includeMD.isCustomizeLocally();
            } else {
                CNode includeMD = getChildNodeRawNoFilter("md:include");
                if (includeMD == null) {
                    return true;
                }
                NodeImpl customizeLocallyMD = (NodeImpl) includeMD.getChildNodeRawNoFilter("md:customizelocally");
                if (customizeLocallyMD != null) {
                    return Boolean.valueOf(customizeLocallyMD.getValueRaw());
                }
                return true;
            }
        }
    }

    /**
     * Opens the include referenced by this node's include metadata, if any,
     * and attaches its content to this node. When the include can be
     * customized locally its content is merged into this node; otherwise the
     * external configuration is loaded and prepared under this node. The
     * include is registered in the segment list.
     * 
     * @throws ConfigException
     */
    public void openInclude() throws ConfigException {
        openInclude(true);
    }

    /**
     * Opens this node's include at most once. m_includeOpened is set before any loading, so an
     * initChildren call that the loading thread makes while the include is loading returns at once
     * and does not start it again; other threads wait for the lock. m_duringOpenInclude catches a
     * second open of the same node that gets past that flag, and reports it as an error instead of
     * recursing. Both checks repeat inside the lock on the config manager, which every thread
     * opening includes shares.
     */
    public void openInclude(boolean openExternal) throws ConfigException {
        // Unsynchronized fast path; the test is repeated under the lock.
        if (m_includeOpened) {
            return;
        }

        synchronized (getConfigManager()) {
            if (m_includeOpened) {
                return;
            }
            if (m_duringOpenInclude) {
                logger.error("config_initChildError", new String[] { getAbsolutePath() });
                String message = logger.format("config_initChildError", getAbsolutePath());
                throw new ConfigException(message);
            }
            try {
                // Setting m_includeOpened before the work means every early return below, including
                // the same-XML and ignored-missing-file cases, leaves the include marked as opened.
                // It is not retried. m_duringOpenInclude is set first, so no other thread sees the
                // include opened before it is marked as in progress.
                m_duringOpenInclude = true;
                m_includeOpened = true;
                Segment segmentOverride = null;

                // An include is processed only when an include value exists and the tree is not
                // flattened; otherwise the node is simply left marked as opened.
                String includePath = getIncludePath();
                if ((!ConfigUtil.isEmptyString(includePath)) && !getTreeContext().isFlattenedTree()) {
                    Map<String, Segment> segementOverrideMap = getConfigManager().getSegmentsOverride();
                    if (segementOverrideMap != null) {
                        // Looks for a segment override registered under this node's layer path
                        // whose include matches according to checkIncludeOverride; the first match
                        // is used, and a non-matching entry for the same path is dropped.
                        Iterator<String> iter = segementOverrideMap.keySet().iterator();
                        while (iter.hasNext()) {
                            String path = iter.next();
                            if (ConfigUtil.getLayerPath(this).equals(path)) {
                                segmentOverride = segementOverrideMap.get(path);
                                if (checkIncludeOverride(segmentOverride.getIncludeValue(), includePath)) {
                                    break;
                                } else {
                                    segmentOverride = null;
                                }
                            }
                        }
                    }

                    String pathToNode;
                    String confFilePath;
                    XMLToResource includedResource;
                    // An override supplies the resource, include value, node path and file path;
                    // without one they are derived from the include value, and a new resource is
                    // created.
                    if (segmentOverride != null) {
                        includedResource = segmentOverride.getResource();
                        includePath = segmentOverride.getIncludeValue();
                        pathToNode = segmentOverride.getIncludedNodePath();
                        confFilePath = segmentOverride.getIncludeFilePath();
                    } else {
                        confFilePath = ConfigUtil.getIncludeFilePath(includePath);
                        // node path part of the include value
                        pathToNode = ConfigUtil.getIncludeNodePath(includePath);
                        // Normal open
                        includedResource = XMLToResourceFactory.newInstance(confFilePath, getConfigManager(),
                                getConfigManager().getXmlToResource());
                    }
                    NodeImpl node = null;

                    SegmentList segmentList = getConfigManager().getSegmentListRaw();
                    // An include that points back at the manager's own root XML is skipped,
                    // leaving the node marked as opened and not registered as a segment.
                    if (includedResource.getXMLURL().equals(getConfigManager().getRootXmlURI())) {
                        // Reference to the same XML. No need to open it
                        return;
                    }
                    // A locally customizable include is parsed into this tree context and merged
                    // into this node.
                    if (canCustomizeLocally()) {
                        // just open base segment

                        InputStream inputStream;
                        try {

                            inputStream = includedResource.getXMLInputStream();
                            try {
                                // get actual node from tree
                                node = (NodeImpl) getConfigManager().buildTree(inputStream, m_treeContext);
                            } finally {
                                // The stream is closed even when parsing fails.
                                inputStream.close();
                            }
                            // The parsed root is replaced by its first child, the node that
                            // corresponds to this one; this call can open includes inside the
                            // parsed tree as well.
                            if ((node != null) && (node.getAllChildrenRawWithInclude().size() > 0)) {
                                node = (NodeImpl) node.getAllChildrenRawWithInclude().get(0);
                            }
                            assert ConfigUtil.isEmptyString(pathToNode);
                        } catch (IncludeFileNotFoundException e) {
                            // A missing file is tolerated only when the manager ignores missing
                            // segment files, and the include then stays marked as opened; a
                            // missing resource is otherwise logged and rethrown as
                            // IncludeFileNotFoundException.
                            if (getConfigManager().isIgnoreMissingSegmentFiles()) {
                                return;
                            } else {
                                throw e;
                            }
                        } catch (ConfigResourceNotFoundException e) {
                            m_includeOpened = true;
                            if (getConfigManager().isIgnoreMissingSegmentFiles()) {
                                return;
                            } else {
                                logger.error("config_FileNotFound", new Object[] { confFilePath }, e);
                                throw new IncludeFileNotFoundException(logger.format("config_FileNotFound",
                                        new Object[] { confFilePath }));
                            }
                        } catch (IOException e) {
                            throw new ConfigException(e.getMessage());
                        }
                        // The included node's closest flag and value replace this node's, its
                        // children are moved here after any existing ones, and its metadata is
                        // cloned in, replacing metadata of the same types.
                        if (node != null) {
                            // setting virtual attribute of node if customize
                            // locally override
                            if (node.hasClosestInheritanceAttribute()) {
                                setClosestInheritanceAttribute(node.getClosestInheritanceAttribute());
                            }
                            // setting value
                            setValueRaw(node.getValueRaw());

                            List content = new LinkedList(node.m_JDomNode.getAllChildren());
                            node.m_JDomNode.removeContent();
                            for (Object child : content) {
                                m_JDomNode.addContent((IConfigJDomNode) child);
                            }
                            IMetaData[] metadataArr = node.getMetadataArray();
                            for (int i = 0; i < metadataArr.length; i++) {
                                addMetadata((IMetaData) metadataArr[i].clone());
                            }
                        }
                        // Registered with the customized flag set, unless a segment already exists
                        // at this node's path.
                        if (!segmentList.containsKey(this.getAbsolutePathNoCache())) {
                            segmentList.add(includePath, this, includedResource, true);
                        }
                        return;
                    } else {
                        // External includes start with the flag cleared. With openExternal false
                        // it stays false, so a later call with openExternal true still loads the
                        // content, while the segment below is registered either way.
                        m_includeOpened = false;

                        if (openExternal) {
                            try {

                                // Getting current segement
                                Segment currentSeg = getConfigManager().getSegmentListRaw().getSegment(this.getPath());
                                // The external file is loaded only when no opened segment exists
                                // at this path. A separate manager of the same kind gets this
                                // manager's missing-file setting and lookup paths plus the
                                // overriding segments below this node, and layer number caching is
                                // off during its initialization and turned back on afterwards.
                                if ((currentSeg == null) || (!currentSeg.isOpened())) {
                                    Map<String, Segment> overridingSegments = getOverridingSegment(getConfigManager()
                                            .getSegmentListRaw().getExternallyIncludedUpperSegmentsMap());
                                    ConfigManager confg = getConfigManager().getSimilarInstance(null);
                                    boolean isIgnoreMissingSegmentFiles = getConfigManager().isIgnoreMissingSegmentFiles();
                                    confg.setIgnoreMissingSegmentFiles(isIgnoreMissingSegmentFiles);
                                    confg.setXMLToResourceImpl(includedResource);
                                    confg.setConfigLookupPathsByTarget(getConfigManager());
                                    confg.setSegmentsOverride(overridingSegments);
                                    confg.setCacheLayerNumber(false);
                                    if (confg instanceof MutableConfigManager) {
                                        ((MutableConfigManager) confg).initialize(false);
                                    } else {
                                        confg.initialize();
                                    }
                                    node = (NodeImpl) confg.getRoot();
                                    // When the loaded root is its manager's absolute root, has
                                    // children, and the node path is empty or "/", the name of its
                                    // first top-level child becomes the node path.
                                    if ((node != null) && (node.getConfigManager().getAbsoluteRoot() == node)
                                            && (node.getAllChildrenRawWithInclude().size() > 0)
                                            && (ConfigUtil.isEmptyString(pathToNode) || pathToNode.equals("/"))) {
                                        pathToNode = ((CNode) node.getAllChildrenRawWithInclude().get(0)).getName();
                                    }
                                    Map<String, String> pathMapping = getPathMapping();
                                    IncludePreparator includePreparator = new IncludePreparator(node, pathToNode, this,
                                            pathMapping);
                                    // including external XML
                                    if (!m_includeOpened) {
                                        // Runs only if the flag is still false after the
                                        // sub-manager's initialization.
                                        includePreparator.execute();
                                    }

                                    confg.setCacheLayerNumber(true);
                                }
                            } catch (ConfigException e) {
                                // Any load failure is tolerated when missing files are ignored;
                                // otherwise it becomes IncludeFileNotFoundException naming the
                                // node path, the file and the cause.
                                if (getConfigManager().isIgnoreMissingSegmentFiles()) {
                                    return;
                                } else {
                                    throw new IncludeFileNotFoundException(logger.format(
                                            "config_OpenIncludeLoadFailedLookUpPath", new Object[] { getPath(), confFilePath,
                                                    e.getMessage() }));
                                }
                            } finally {
                                // The finally block marks the override segment and the include as
                                // opened whether or not loading succeeded, so a failed external
                                // load is not retried.
                                if (segmentOverride != null) {
                                    segmentOverride.setOpened(true);
                                }
                                m_includeOpened = true;
                            }
                        }
                        // adding segement

                        if (!segmentList.containsKey(this.getAbsolutePath())) {
                            segmentList.add(includePath, this, includedResource, false);
                        }
                    }
                }

            } finally {
                // Cleared on every exit, including early returns and exceptions, so the node can
                // be opened again after resetOpenInclude.
                m_duringOpenInclude = false;
            }
        }
    }

    /**
     * Two include values match when their node path parts are equal and their file names are equal
     * once trailing digits before ".conf" are removed, so file names seg3.conf and seg.conf count
     * as the same.
     */
    public boolean checkIncludeOverride(String overridingIncludePath, String includePath) {
        // first we'll test name of nodes, if not the same return false
        if (!ConfigUtil.getIncludeNodePath(overridingIncludePath).equals(ConfigUtil.getIncludeNodePath(includePath))) {
            return false;
        }
        String overridingFilePath = ConfigUtil.getIncludeFilePath(overridingIncludePath);
        String FilePath = ConfigUtil.getIncludeFilePath(includePath);
        String overridingFileName = ConfigUtil.getIncludeFileName(overridingFilePath);
        String FileName = ConfigUtil.getIncludeFileName(FilePath);
        if (!stripNumber(overridingFileName).equals(stripNumber(FileName))) {
            return false;
        }
        return true;
    }

    /**
     * Removes the digits just before a ".conf" ending and returns what precedes them. For
     * "seg12.conf" the index starts at 5; "2" and "12" parse as numbers and "g12" does not, so the
     * result is "seg". Parsing serves only as a digit test.
     */
    private String stripNumber(String FileName) {
        // removes ending number of file name
        int index = FileName.length() - ".conf".length();
        int end = FileName.length() - ".conf".length();
        try {
            while (index > 0) {
                Integer.parseInt(FileName.substring(index - 1, end));
                index--;
            }
        } catch (NumberFormatException e) {

        }
        return FileName.substring(0, index);
    }

    /**
     * Keeps the entries below this node's layer path. Each key loses its first path segment, so
     * "/L1/a/b" becomes "/a/b", and the entry is kept under that shortened key when it starts with
     * the layer path and is not equal to it.
     */
    private Map<String, Segment> getOverridingSegment(Map<String, Segment> map) {
        String overridePath;
        Map<String, Segment> overridingSegments = new HashMap<String, Segment>();
        String layerPath = ConfigUtil.getLayerPath(this);
        Set<String> paths = map.keySet();
        Iterator<String> iter = paths.iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            overridePath = path.substring(1);
            overridePath = overridePath.substring(overridePath.indexOf("/"));
            if (overridePath.startsWith(layerPath) && !overridePath.equals(layerPath)) {
                overridingSegments.put(overridePath, map.get(path));
            }
        }
        return overridingSegments;
    }

    /**
     * Detaches all children of the element and returns them.
     */
    protected List removeChildrenRaw() {
        return this.m_JDomNode.removeContent();

    }

    /**
     * Only clears the flag; content opened earlier stays in place.
     */
    protected void resetOpenInclude() {
        this.m_includeOpened = false;
    }

    /**
     * For a node with an include: the include is opened, and a deep clone receives this node's
     * children without the include definition, under a fresh root from ConfigParser. That tree
     * goes into removedNodes keyed by the include value, so a later include with the same value
     * replaces the earlier entry. This node keeps only a rebuilt include with the same value and
     * is marked as not opened. Nodes without an include pass the call to their raw children, so
     * each branch stops at its first include.
     */
    private Map resetOpenInclude(Map removedNodes) throws ConfigException {

        boolean includeExist = false;
        String includeStr = null;
        if (getConfigManager().isNoMetadataMode()) {
            IncludeMetaData includeMD = (IncludeMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE);
            if (includeMD != null) { // found include
                includeExist = true;
                includeStr = includeMD.getValue();
            }
        } else {
            CNode include = getChildNodeRawNoFilter("md:include");
            if (include != null) { // found include
                includeExist = true;
                includeStr = include.getString();
            }
        }
        if (includeExist) {

            openInclude();
            NodeImpl segmentNode;
            NodeImpl includeNode = null;
            IncludeMetaData includeMD = null;
            // The clone is taken before the children are removed, so it copies this node's own
            // attributes and metadata; its cloned children are then discarded in favour of the
            // originals.
            segmentNode = (NodeImpl) cloneDeep();
            // move this node's children into the clone
            List content = removeChildrenRaw();
            segmentNode.m_JDomNode.removeContent();

            for (Object child : content) {
                segmentNode.m_JDomNode.addContent((IConfigJDomNode) child);
            }

            if (getConfigManager().isNoMetadataMode()) {
                includeMD = (IncludeMetaData) segmentNode.removeMetadata(ConfigConstants.MetaDataTypes.INCLUDE);
            } else {
                includeNode = (NodeImpl) segmentNode.getChildNodeRawNoFilter("md:include");
                includeNode.removeRaw();
            }

            ConfigParser parser = new ConfigParser(getConfigManager().getFactory(m_treeContext));
            parser.setUseJDom(getConfigManager().isUseJDom());
            NodeImpl mellanoConfigNode = (NodeImpl) parser.newRootTree(null);

            mellanoConfigNode.m_JDomNode.removeContent();
            mellanoConfigNode.m_JDomNode.addContent(segmentNode.m_JDomNode);

            removedNodes.put(includeStr, mellanoConfigNode);
            // The rebuilt include keeps the removed one's sub-values: in no-metadata mode by
            // merging, in node form by copying each child's string value.
            if (getConfigManager().isNoMetadataMode()) {
                IncludeMetaData metadata = (IncludeMetaData) MetaDataFactory.createMetadata(this,
                        ConfigConstants.MetaDataTypes.INCLUDE);
                metadata.merge(includeMD);
                metadata.setValue(includeStr);
                addMetadata(metadata);
            } else {
                NodeImpl newInclude = (NodeImpl) createChildNodeRawNoInit("md:include", -1);
                List includeChilds = includeNode.getAllChildrenRaw();
                Iterator iter = includeChilds.iterator();
                while (iter.hasNext()) {
                    NodeImpl child = (NodeImpl) iter.next();
                    NodeImpl newchild = (NodeImpl) newInclude.createChildNode(child.getName());
                    newchild.setValueRaw(child.getString());

                }
                if (newInclude != null) {
                    newInclude.setValueRaw(includeStr);
                }
            }
            this.m_includeOpened = false;

        } else { // else go down a level
            Iterator children = getAllChildrenRaw().iterator();
            while (children.hasNext()) {
                NodeImpl node = (NodeImpl) children.next();
                node.resetOpenInclude(removedNodes);
            }
        }
        return removedNodes;
    }

    /**
     * Returns this node when its tree is current; otherwise resolves the array-aware path against
     * the manager's current root.
     */
    public CNode getRefreshedNode() throws ConfigException {
        if (getConfigManager().getInitCounter() == getTreeContext().getInitCount()) {
            return this;
        }
        String path = getPathArrayAware();
        CNode root = getConfigManager().getRoot();
        return root.getNode(path);
    }

    private String getPathArrayAware() throws ConfigException {
        if (this.isEffectiveRoot()) {
            return ".";
        } else if (this.getParentPastEffRoot() == null) {
            return ".";
        } else {
            String overrideId = "";
            if (this.isArrayElement() || this.isArrayTemplate()) {
                overrideId = this.getOverrideID();
                if (overrideId == null) {
                    overrideId = this.getID();
                }
                overrideId = "[@overrideid=\"" + overrideId + "\"]";
            }
            return ((NodeImpl) this.getParentPastEffRoot()).getPathArrayAware() + "/" + this.getName() + overrideId;
        }
    }

    public TreeContext getTreeContext() {
        return m_treeContext;
    }

    /**
     * Stores the literal "", so getValueRaw returns it instead of null and transformToXMLFormat
     * writes it as an empty value.
     */
    public boolean setEmptyValue() {
        this.m_value = "";
        updateLastUpdateTime();
        return true;
    }

    protected void updateLastUpdateTime() {
        getConfigManager().updateLastUpdateTime();
    }

    /**
     * Records the value with the current time, so getStringForNavigator can reuse it until the
     * next manager update.
     */
    protected String setCalculatedValue(String value) {
        m_calculatedValue = value;
        Date d = new Date();
        m_lastCalculated = d.getTime();
        return m_calculatedValue;
    }

    /**
     * In cache mode, NodeImpl results of absolute expressions are shared through the tree context
     * and those of relative ones are kept on this node; other kinds of CNode are not cached.
     */
    protected synchronized void cache(String xPathExpression, CNode node) {
        if (!getConfigManager().isCacheMode()) {
            return;
        }
        if (node instanceof NodeImpl) {
            if (isAbsolutePath(xPathExpression)) {
                getTreeContext().cache(xPathExpression, node);
            } else {
                cachedNode.put(xPathExpression, node);
            }
        }
    }

    private boolean isAbsolutePath(String xpath) {
        return xpath.startsWith("/");
    }

    protected CNode getCachedNode(String xPathExpression) {
        if (!getConfigManager().isCacheMode()) {
            return null;
        }
        if (isAbsolutePath(xPathExpression)) {
            return getTreeContext().getCachedNode(xPathExpression);
        } else {
            return (CNode) cachedNode.get(xPathExpression);
        }
    }

    /**
     * Returns the include value of the nearest node with an include, without any "#" part:
     * "a.conf#/x" gives "a.conf", while a value starting with "#" is kept whole. Without include
     * data the manager's XML URL is returned; in node form, an md:include without a value returns
     * null.
     */
    public String getNodeSegment() {
        NodeImpl parentWithInclude = (NodeImpl) getParentWithInclude();
        if (getConfigManager().isNoMetadataMode()) {
            IncludeMetaData includeMD = (IncludeMetaData) parentWithInclude.getMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE);
            if (includeMD != null) {
                String includeValue = includeMD.getValue();
                if (includeValue != null) {
                    int index = includeValue.indexOf("#"); // chop name node
                    if (index > 0) {
                        return includeValue.substring(0, index);
                    }
                    return includeValue;
                }
            }
        } else {
            CNode include = parentWithInclude.getChildNodeRawNoFilter("md:include");
            if (include != null) {
                String includeValue = ((NodeImpl) include).getValueRaw();
                if (includeValue != null) {
                    int index = includeValue.indexOf("#"); // chop name node
                    if (index > 0) {
                        return includeValue.substring(0, index);
                    }
                }
                return includeValue;
            }
        }

        return getConfigManager().getXmlToResource().getXMLURL().toString();
    }

    /**
     * Walks up through getParent, so it stops at an effective root, and checks this node first;
     * when no node on the way has an include, the manager's absolute root is returned.
     */
    public CNode getParentWithInclude() {
        boolean includeExist = false;
        if (getConfigManager().isNoMetadataMode()) {
            if (hasMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE)) { // found include
                includeExist = true;
            }
        } else {
            if (getChildNodeRawNoFilter("md:include") != null) { // found include
                includeExist = true;
            }
        }
        NodeImpl current = this;
        while (!includeExist && (current != null)) {
            current = (NodeImpl) current.getParent();
            if (current != null) {
                if (getConfigManager().isNoMetadataMode()) {
                    if (current.hasMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE)) { // found include
                        includeExist = true;
                    }
                } else {
                    if (current.getChildNodeRawNoFilter("md:include") != null) {
                        includeExist = true;
                    }
                }
            }
        }
        if (includeExist) {
            return current;
        }
        return getConfigManager().getAbsoluteRoot();
    }

    public CNode getDeletedParent() {
        return m_deleted_parent;
    }

    /**
     * Created on first request and kept afterwards.
     */
    public CustomAttributesHandler getCustomAttributesHandler() {
        if (customAttUtil == null) {
            customAttUtil = new CustomAttributesHandler(this);
        }
        return customAttUtil;
    }

    public boolean hasCustomFields() throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            return hasMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
        } else {
            CNode isCustomNode = null;
            isCustomNode = getChildNode("md:custom");
            return isCustomNode != null;
        }
    }

    /**
     * Null in no-metadata mode. Otherwise returns the md:custom rows that have name and val
     * children and records them in customMap as name to val, a null val falling back to the name;
     * without md:custom the list is empty.
     */
    public List<CNode> getCustoms() throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            return null;
        } else {
            if (customMap == null) {
                customMap = new Properties();
            }
            String[] propertiesList = { "md:custom", "row", "name", "val" };
            List<CNode> customList = null;
            if (hasCustomFields()) {
                customList = getEnumCustomList(customMap, propertiesList);
            }
            return (customList == null) ? (new ArrayList<CNode>()) : customList;
        }
    }

    /**
     * Reads customMap only, so it returns null until getCustoms has filled it, and always returns
     * null in no-metadata mode.
     */
    public String getCustomValueByName(String name) {
        if (getConfigManager().isNoMetadataMode()) {
            return null;
        }
        if (customMap == null) {
            customMap = new Properties();
        }
        return customMap.getProperty(name);
    }

    /**
     * Uses the first child named propertiesList[0] and walks its rows, skipping array templates,
     * removed elements and md:diff entries. A row counts only when both inner children exist and
     * the first has a value; a null second value is replaced by the first. Pairs are added to map
     * and never removed, so entries of rows deleted later remain.
     */
    protected List<CNode> getEnumCustomList(Properties map, String[] propertiesList) throws ConfigException {
        String parentProperty = propertiesList[0];
        CNode enumCustomNode;
        List<CNode> childs = getChildren(parentProperty);
        List<CNode> enumCustomRows = new ArrayList<CNode>();
        if (childs.isEmpty()) {
            return enumCustomRows;
        }
        enumCustomNode = childs.get(0);
        List<CNode> rows = enumCustomNode.getAllChildren();
        Iterator<CNode> iter = rows.iterator();
        while (iter.hasNext()) {
            NodeImpl row = (NodeImpl) iter.next();
            if (row.isArrayTemplate() || row.isRemovedArrayElement() || (row.getName().equals("md:diff"))) {
                continue;
            }
            NodeImpl firstInnerProperty = (NodeImpl) row.getChildNode(propertiesList[2]);
            NodeImpl secondInnerProperty = (NodeImpl) row.getChildNode(propertiesList[3]);
            if ((firstInnerProperty == null) || (secondInnerProperty == null) || (firstInnerProperty.getString() == null)) {
                continue;
            }
            String secondInnerPropertyVal = secondInnerProperty.getString();
            if (secondInnerPropertyVal == null) {
                secondInnerPropertyVal = firstInnerProperty.getString();
            }
            map.put(firstInnerProperty.getString(), secondInnerPropertyVal);
            enumCustomRows.add(row);
        }
        return enumCustomRows;
    }

    public boolean isDuringOpenInclude() {
        return m_duringOpenInclude;
    }

    /**
     * True only when the tree context has registered this node as the one being included by the
     * current thread.
     */
    public boolean isExternallyIncludingNodeOnCurrentThread() {
        CNode includingNode = getTreeContext().getIncludingNodeThread(Thread.currentThread().getId());
        return this == includingNode;
    }

    public boolean isChildTemplate() throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            return hasMetadata(ConfigConstants.MetaDataTypes.CHILDTEMPLATE);
        } else {
            CNode isChildTemplateNode = null;
            isChildTemplateNode = getChildNode("md:childtemplate");
            if (isChildTemplateNode == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void setTreeContext(TreeContext treeContext) {
        m_treeContext = treeContext;
    }

    /**
     * Opens the include and copies the child list under the manager lock, so later changes to the
     * children do not affect the returned list.
     */
    public List getPotentialIncludeNodes() throws ConfigException {
        ArrayList list;
        synchronized (getConfigManager()) {
            list = new ArrayList(getAllChildrenRawWithInclude());
        }
        return list;
    }

    /**
     * Drops references held by the node; methods that reach the manager through the tree context
     * fail afterwards.
     */
    protected void destroy() {
        this.m_JDomNode = null;
        cachedNode = null;
        cachedNodeOrList = null;
        cachedNodeOrListRaw = null;
        m_deleted_parent = null;
        m_orderConstrains = null;
        clearPathCache();
        customMap = null;
        customAttUtil = null;
        m_treeContext = null;
    }

    /**
     * Top-level nodes, and nodes with neither a parent nor a deleted parent, take their layer from
     * the manager's layers map, or 0 when absent; deeper nodes inherit their parent's layer. The
     * cached value is used only when it is above 0 and caching is enabled, so layer 0 is
     * recomputed on every call.
     */
    public int getLayerRepresentation() throws ConfigException {

        int layer = -1;
        if ((layerRepresentation > 0) && getConfigManager().isCacheLayerNumber()) {
            return layerRepresentation;
        }
        CNode parent = getParentPastEffRoot();
        if (parent == null) {
            parent = getDeletedParent();
        }

        if ((parent == getAbsoluteRoot()) || (parent == null)) {
            if (getConfigManager().getLayersMap().containsKey(this)) {
                layer = getConfigManager().getLayersMap().get(this);
            } else {
                layer = 0;
            }
        } else {
            layer = ((ExpandedNodeImpl) parent).getLayerRepresentation();
        }
        if (getConfigManager().isCacheLayerNumber()) {
            layerRepresentation = layer;
        }
        return layer;
    }

    /**
     * Sets this node as the owner and replaces any metadata of the same type.
     */
    public IMetaData addMetadata(IMetaData metadata) {
        metadata.setParentNode(this);
        metadataMap.put(metadata.getType(), metadata);
        return metadata;
    }

    /**
     * The new metadata is merged with the existing metadata of its type before taking its place in
     * the map.
     */
    public IMetaData mergeMetadata(IMetaData metadata) {
        metadata.setParentNode(this);
        IMetaData oldMetadata = metadataMap.get(metadata.getType());
        if (oldMetadata != null) {
            metadata.merge(oldMetadata);
        }
        metadataMap.put(metadata.getType(), metadata);
        return metadata;
    }

    public IMetaData removeMetadata(ConfigConstants.MetaDataTypes type) {
        return metadataMap.remove(type);
    }

    public boolean hasMetadataRaw(ConfigConstants.MetaDataTypes type) {
        return metadataMap.containsKey(type);
    }

    public IMetaData getMetadataRaw(ConfigConstants.MetaDataTypes type) {
        return metadataMap.get(type);
    }

    /**
     * These accessors open includes first, so metadata from included segments is present.
     */
    public IMetaData getMetadata(ConfigConstants.MetaDataTypes type) throws ConfigException {
        initChildren();
        return metadataMap.get(type);
    }

    public boolean hasMetadata(ConfigConstants.MetaDataTypes type) throws ConfigException {
        initChildren();
        return metadataMap.containsKey(type);
    }

    /**
     * Snapshot array in the map's iteration order.
     */
    public IMetaData[] getMetadataArray() {
        return metadataMap.values().toArray(new IMetaData[0]);
    }

    /**
     * Null in no-metadata mode; otherwise the md:enum rows with val and desc children, recorded in
     * enumMap as val to desc, with desc falling back to val.
     */
    public List<CNode> getEnum() throws ConfigException {
        List<CNode> enums = null;
        if (!getConfigManager().isNoMetadataMode()) {
            String[] propertiesList = { "md:enum", "row", "val", "desc" };
            if (enumMap == null) {
                enumMap = new Properties();
            }
            if (this.isEnum()) {
                enums = getEnumCustomList(enumMap, propertiesList);
            } else {
                enums = new ArrayList<CNode>();
            }
        }
        return enums;
    }

    public String getEnumDescByValue(String value) {
        if (enumMap == null) {
            enumMap = new Properties();
        }
        return enumMap.getProperty(value);
    }

    /**
     * Linear search for the first value whose description equals desc; returns "" when none
     * matches, which includes every call made before getEnum has filled the map.
     */
    public String getEnumValueByDesc(String desc) {
        if (enumMap == null) {
            enumMap = new Properties();
        }
        Iterator iter = enumMap.keySet().iterator();
        while (iter.hasNext()) {
            String value = (String) iter.next();
            if (enumMap.getProperty(value).equals(desc)) {
                return value;
            }
        }
        return "";
    }

    public boolean hasRange() throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            return hasMetadata(ConfigConstants.MetaDataTypes.RANGE);
        } else {
            CNode isRangeNode = null;
            isRangeNode = getChildNode("md:range");
            if (isRangeNode == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Empty in no-metadata mode; otherwise a new list of the array-aware md:validation children.
     */
    public List getValidationList() throws ConfigException {
        List validations = new ArrayList();
        if (getConfigManager().isNoMetadataMode()) {
            return validations;
        }
        List validationChilds = getChildren("md:validation");
        if (validationChilds.isEmpty()) {
            return validations;
        }
        Iterator iter = validationChilds.iterator();
        while (iter.hasNext()) {
            validations.add(iter.next());
        }
        return validations;
    }

    /**
     * Returns a Range when at least one of min, max and increment is present, and null otherwise.
     */
    public Range getRange() throws ConfigException {
        if (hasRange()) {
            String min = getMetadataChildString("md:range", "md:min");
            String max = getMetadataChildString("md:range", "md:max");
            String inc = getMetadataChildString("md:range", "md:increment");
            if ((min != null) || (max != null) || (inc != null)) {
                return new Range(min, max, inc);
            }
        }
        return null;
    }

    /**
     * Inherited through getParent, stopping at the effective root; "relative" applies when no node
     * on the way sets md:referenceValueType.
     */
    public String getReferenceValueType() throws ConfigException {
        String refValueTypeMDStr = getChildString("md:referenceValueType");
        if (refValueTypeMDStr != null) {
            return refValueTypeMDStr;
        }
        NodeImpl parent = (NodeImpl) getParent();
        if (parent != null) {
            return parent.getReferenceValueType();
        }
        return "relative";
    }
}
