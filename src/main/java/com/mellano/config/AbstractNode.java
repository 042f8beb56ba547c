/*
 * Supplies the shared behaviour of a configuration tree node. Subclasses provide the node's raw
 * string, children, parent and path, and this class turns that string into typed values, resolves
 * slash-separated and XPath paths, and wraps encryption. Each typed getter comes in four forms:
 * the no-argument form parses this node's own string, and the path form resolves the node through
 * getNode and throws NodeNotFoundException when it is absent. The two defaulting forms catch
 * failures and return the caller's fallback. setTypedValue and getTypedValue switch on the integer
 * from getValueType to choose the conversion, and the encryption methods create and log out a
 * temporary security context when the config manager supplies none.
 */
package com.mellano.config;

import com.mellano.config.core.exception.BadFormatException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.NoValueException;
import com.mellano.config.core.exception.NodeNotFoundException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.metadata.BooleanMetaData;
import com.mellano.config.core.model.metadata.EnumMetaData;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.security.SecurityContext;
import com.mellano.config.core.util.security.UAMSSecurityContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Leaves structure (children, parent, path, raw string, storage) to subclasses and builds all
 * typed access and path handling on top of those few primitives.
 */
public abstract class AbstractNode implements CNode {

    /**
     * Every failure path builds its message through logger.format and the encryption fallbacks log
     * warnings through it, so a subclass must assign it before any getter or setter can fail; it
     * is not assigned in this class.
     */
    protected IConfigLogger logger;

    public abstract boolean isAttribute();

    public abstract CNode getChildNode(String childName) throws ConfigException;

    /**
     * In no-metadata mode the child name is first mapped to a metadata type. If this node holds
     * BooleanMetaData or StringMetaData of that type, that value is returned without any child
     * lookup. A null result or any other metadata kind falls through to the ordinary child lookup.
     */
    public String getChildString(String childName) throws ConfigException {
        if (getConfigManager().isNoMetadataMode()) {
            IMetaData metadata = getMetadata(ConfigUtil.getMetadataType(childName));
            if (metadata != null) {
                if (metadata instanceof BooleanMetaData) {
                    return String.valueOf(((BooleanMetaData) metadata).getValue());
                } else if (metadata instanceof StringMetaData) {
                    return ((StringMetaData) metadata).getValue();
                }
            }
        }
        CNode node = getChildNode(childName);

        // A missing child yields null rather than an exception, unlike the typed path getters.
        if (node != null) {
            return node.getString();
        }
        else {
            return null;
        }
    }

    public abstract List getChildren() throws ConfigException;

    public abstract List getChildren(String name) throws ConfigException;

    public abstract boolean isEffectiveRoot();

    public abstract String getName();

    public abstract void setNodeAsEffectiveRoot();

    public abstract CNode getParent() throws ConfigException;

    public abstract String getPath();

    public abstract CNode getRoot() throws ConfigException;

    /**
     * This is the single source that every typed getter parses, so its result decides what counts
     * as empty or malformed.
     */
    public abstract String getString() throws ConfigException;

    public abstract String asXMLstr(String prefix) throws ConfigException;

    /**
     * Array elements are simply the same-named children, in whatever order the subclass's
     * getChildren(name) returns them.
     */
    public List getArrayElements(String name) throws ConfigException {
        return getChildren(name);
    }

    /**
     * Returns the fallback when the path resolves to nothing, when the value is empty or not a
     * boolean word, and when lookup itself throws any exception.
     */
    public boolean getBoolean(String path, boolean missingNodeValue) {
        try {
            CNode node = getNode(path);
            if (node == null) {
                return missingNodeValue;
            }

            return node.getBoolean();
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    public boolean getBoolean(boolean missingNodeValue) {
        try {
            return getBoolean();
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    /**
     * Parsing is case-insensitive: "TRUE" and "False" are accepted. "yes", "1" or " true" with a
     * leading space all raise BadFormatException, because only exact lowercase matches are
     * checked.
     */
    public boolean getBoolean() throws NoValueException, ConfigException {
        String val = getString();
        // Must come before toLowerCase so that a null string becomes a NoValueException instead of
        // a NullPointerException.
        checkForNoValue(val);
        val = val.toLowerCase();

        if (val.equals("true")) {
            return true;
        }

        if (val.equals("false")) {
            return false;
        }

        throw new BadFormatException(logger.format("config_CanNotParseToBool", val));
    }

    /**
     * Resolves through getNode (XPath), then parses on the found node, so any NoValueException
     * message names the found node's path rather than this node's.
     */
    public boolean getBoolean(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getBoolean();

    }

    /**
     * Any exception from lookup or parsing, checked or unchecked, is mapped to the fallback.
     */
    public byte getByte(String path, byte missingNodeValue) {
        try {
            return getByte(path);
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    public byte getByte(byte missingNodeValue) {
        try {
            return getByte();
        } catch (Exception e) {
            return missingNodeValue;
        }
    }

    /**
     * Byte.parseByte accepts only -128 to 127 with no decimal fallback, so "200" and "5.0" both
     * fail. The NumberFormatException is rewrapped as BadFormatException and kept as the cause.
     */
    public byte getByte() throws NoValueException, ConfigException {
        try {
            String val = getString();
            checkForNoValue(val);

            return Byte.parseByte(val);
        } catch (NumberFormatException e) {
            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public byte getByte(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getByte();
    }

    public char getChar(String path, char missingNodeValue) {
        try {
            return getChar(path);
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    public char getChar(char missingNodeValue) {
        try {
            return getChar();
        } catch (Exception e) {
            return missingNodeValue;
        }
    }

    /**
     * Only the first character is returned, so "abc" yields 'a'. The emptiness check beforehand
     * guarantees that charAt(0) is in range.
     */
    public char getChar() throws NoValueException, ConfigException {
        try {
            String str = getString();
            checkForNoValue(str);

            return str.charAt(0);
        } catch (NumberFormatException e) {
            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public char getChar(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getChar();
    }

    /**
     * Only ConfigException and its subclasses become the fallback here; unchecked exceptions from
     * lookup still propagate.
     */
    public Date getDate(String path, Date missingNodeValue) {
        try {
            return getDate(path);
        } catch (ConfigException ex) {
            return missingNodeValue;
        }
    }

    public Date getDate(Date missingNodeValue) {
        try {
            return getDate();
        } catch (ConfigException ex) {
            return missingNodeValue;
        }
    }

    /**
     * Values use the fixed 14-digit pattern year(4) month day hour minute second, the same pattern
     * setValue(Date) writes, so they round-trip to the second. A new formatter is created per call
     * because SimpleDateFormat is not safe to share between threads. Its default lenient mode
     * rolls out-of-range fields over instead of rejecting them, and the default time zone applies.
     */
    public Date getDate() throws NoValueException, ConfigException {
        try {
            String val = getString();
            checkForNoValue(val);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            return formatter.parse(val);
        } catch (NumberFormatException e) {
            throw new BadFormatException(e.getMessage(), e);
        } catch (ParseException e) {
            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public Date getDate(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getDate();
    }

    /**
     * When getNode returns null, the chained getDouble call throws NullPointerException, which the
     * catch turns into the fallback, so a missing node still yields the default.
     */
    public double getDouble(String path, double missingNodeValue) {
        try {
            return getNode(path).getDouble();
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    public double getDouble(double missingNodeValue) {
        try {
            return getDouble();
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    /**
     * Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3" and "NaN",
     * so these pass as valid doubles.
     */
    public double getDouble() throws NoValueException, ConfigException {
        try {
            String strVal = getString();
            checkForNoValue(strVal);

            return Double.parseDouble(strVal);
        }
        catch (NumberFormatException e) {
            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public double getDouble(String path) throws NoValueException,
            ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getDouble();
    }

    public float getFloat(String path, float missingNodeValue) {
        try {
            return getFloat(path);
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    public float getFloat(float missingNodeValue) {
        try {
            return getFloat();
        } catch (Exception e) {
            return missingNodeValue;
        }
    }

    /**
     * Out-of-range text does not fail: "1e40" parses to Float.POSITIVE_INFINITY.
     */
    public float getFloat() throws NoValueException, ConfigException {
        try {
            String val = getString();
            checkForNoValue(val);

            return Float.parseFloat(val);
        } catch (NumberFormatException e) {
            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public float getFloat(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getFloat();
    }

    public int getInt(String path, int missingNodeValue) {
        try {
            return getInt(path);
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    /**
     * Only ConfigException and its subclasses are mapped to the fallback; other exceptions
     * propagate.
     */
    public int getInt(int missingNodeValue) {
        try {
            return getInt();
        } catch (ConfigException e) {
            return missingNodeValue;
        }
    }

    /**
     * Tries an exact integer parse first. On failure it reparses as a double and accepts it only
     * when the fraction left after truncation toward zero is under 0.0001. "42.00001" gives delta
     * 0.00001 and returns 42. "-3.00005" truncates to -3 with delta -0.00005 and returns -3.
     * "42.99999" truncates to 42 with delta 0.99999 and fails, so near-integers are not rounded
     * up. "3e9" clamps to 2147483647, leaving a huge delta, and fails.
     */
    public int getInt() throws NoValueException, ConfigException {
        String val = getString();

        try {
            // A NoValueException thrown here is not a NumberFormatException, so it escapes the
            // catch unchanged.
            checkForNoValue(val);

            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            try {
                Double v = Double.parseDouble(val);

                double delta = v.doubleValue() - v.intValue();
                double precision = 0.0001;

                if (Math.abs(delta) < precision) {
                    return v.intValue();
                }
            } catch (NumberFormatException e1) {
                // Both failure exits report the message and cause of the first, integer parse
                // error, not of the double reparse.
                throw new BadFormatException(e.getMessage(), e);
            }

            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public int getInt(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getInt();
    }

    public long getLong(String path, long missingNodeValue) {
        try {
            return getLong(path);
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    /**
     * Only ConfigException and its subclasses are mapped to the fallback.
     */
    public long getLong(long missingNodeValue) {
        try {
            return getLong();
        } catch (ConfigException e) {
            return missingNodeValue;
        }
    }

    /**
     * Same near-integer rule as getInt, at long width: "7.00002" returns 7, while "7.5" raises
     * BadFormatException.
     */
    public long getLong() throws NoValueException, ConfigException {
        String val = getString();

        try {
            checkForNoValue(val);

            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            try {
                Double v = Double.parseDouble(val);

                double delta = v.doubleValue() - v.longValue();
                double precision = 0.0001;

                if (Math.abs(delta) < precision) {
                    return v.longValue();
                }
            } catch (NumberFormatException e1) {
                throw new BadFormatException(e.getMessage(), e);
            }

            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public long getLong(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getLong();
    }

    /**
     * Walks the path one slash-separated segment at a time. StringTokenizer drops empty segments,
     * so "a//b" acts as "a/b". Absolute paths start from getNodePastEffRoot("/"); relative ones
     * start here. This node must be a NodeImpl or the cast throws. Intermediate segments pick one
     * child through getChildNodeNoFilter, and the last named segment returns every child of that
     * name.
     */
    public List getNodesByPath(String path) throws ConfigException {
        StringTokenizer tok = new StringTokenizer(path, "/");
        NodeImpl context;

        if (ConfigUtil.isAbsolute(path)) {
            context = (NodeImpl) (((NodeImpl) this).getNodePastEffRoot("/"));
        } else {
            context = (NodeImpl) this;
        }

        // The loop ends early when an intermediate child is missing. It also ends after a trailing
        // "." or "..", as in "a/..", and both cases fall through to return null.
        while (context != null && tok.hasMoreTokens()) {
            String p = tok.nextToken();

            if (p.equals(".")) {
                continue;
            }

            if (p.equals("..")) {
                context = (NodeImpl) context.getParentPastEffRoot();
                continue;
            }

            if (!tok.hasMoreTokens()) {
                return context.getAllChildren(p);
            } else {
                context = (NodeImpl) context.getChildNodeNoFilter(p);
            }
        }

        return null;
    }

    /**
     * Same walk as getNodesByPath, but intermediate steps use the filtered getChildNode and the
     * final segment collects raw children including included ones. A missing intermediate child
     * returns null at once.
     */
    public List getRawNodesByPath(String path) throws ConfigException {
        StringTokenizer tok = new StringTokenizer(path, "/");
        NodeImpl context;

        if (ConfigUtil.isAbsolute(path)) {
            context = (NodeImpl) (((NodeImpl) this).getNodePastEffRoot("/"));
        } else {
            context = (NodeImpl) this;
        }

        while (tok.hasMoreTokens()) {
            String p = tok.nextToken();

            if (p.equals(".")) {
                continue;
            }

            if (p.equals("..")) {
                context = (NodeImpl) context.getParentPastEffRoot();
                continue;
            }

            if (!tok.hasMoreTokens()) {
                return context.getChildrenRawNoFilterWithInclude(p);
            } else {
                context = (NodeImpl) context.getChildNode(p);
                if (context == null) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Resolves every segment to a single node. A segment containing '@' is split at its last '@'
     * into a child name and an id, and the same-named child with that id is chosen. "server@main"
     * looks for children named "server" with id "main", and "a@b@c" splits into name "a@b" and id
     * "c". A path with no tokens, such as "/", returns the starting context itself.
     */
    public CNode getNodeByPath(String path) throws ConfigException {
        StringTokenizer tok = new StringTokenizer(path, "/");
        NodeImpl context;

        if (ConfigUtil.isAbsolute(path)) {
            context = (NodeImpl) (((NodeImpl) this).getNodePastEffRoot("/"));
        } else {
            context = (NodeImpl) this;
        }

        while (tok.hasMoreElements()) {
            String p = tok.nextToken();

            if (p.equals(".")) {
                continue;
            }

            if (p.equals("..")) {
                context = (NodeImpl) context.getParentPastEffRoot();
                continue;
            }

            int index = p.lastIndexOf("@");

            if (index > -1) {
                String name = p.substring(0, index);
                String id = p.substring(index + 1);

                List childrenWithSameName = context.getAllChildren(name);
                context = findMatchingNodeByID(childrenWithSameName, id);
            } else {
                context = (NodeImpl) context.getChildNode(p);
            }

            if (context == null) {
                return null;
            }
        }

        return context;
    }

    /**
     * Raw counterpart of getNodeByPath: lookups go through the include-aware, unfiltered child
     * accessors.
     */
    public CNode getRawNodeByPath(String path) throws ConfigException {
        StringTokenizer tok = new StringTokenizer(path, "/");
        NodeImpl context;

        if (ConfigUtil.isAbsolute(path)) {
            context = (NodeImpl) (((NodeImpl) this).getNodePastEffRoot("/"));
        } else {
            context = (NodeImpl) this;
        }

        // The literal path "/" returns this node itself, not the absolute context computed just
        // above.
        if (path.equals("/")) {
            return this;
        }

        while (tok.hasMoreElements()) {
            String p = tok.nextToken();

            if (p.equals(".")) {
                continue;
            }

            if (p.equals("..")) {
                context = (NodeImpl) context.getParentPastEffRoot();
                continue;
            }

            int index = p.lastIndexOf("@");

            if (index > -1) {
                String name = p.substring(0, index);
                String id = p.substring(index + 1);

                List childrenWithSameName = context.getChildrenRawNoFilterWithInclude(name);
                context = findMatchingNodeByID(childrenWithSameName, id);
            } else {
                context = (NodeImpl) context.getChildNodeRawNoFilterWithInclude(p);
            }

            if (context == null) {
                return null;
            }
        }

        return context;
    }

    /**
     * Scans in list order and, for each candidate, compares the override ID before the regular ID,
     * so the first node matching either one wins. Every element must be an ExpandedNodeImpl or the
     * cast throws, and idToSearch must be non-null because equals is called on it. An empty list
     * returns null.
     */
    public ExpandedNodeImpl findMatchingNodeByID(List nodesWithTheSameName, String idToSearch) {
        for (int i = 0; i < nodesWithTheSameName.size(); i++) {
            ExpandedNodeImpl candidate = (ExpandedNodeImpl) nodesWithTheSameName.get(i);

            if (idToSearch.equals(candidate.getOverrideID())) {
                return candidate;
            }

            if (idToSearch.equals(candidate.getID())) {
                return candidate;
            }
        }

        return null;
    }

    public CNode getNode(String xPathExpression) throws ConfigException {
        // A cache hit skips XPath evaluation entirely.
        CNode retNode = getCachedNode(xPathExpression);
        if (retNode != null) {
            return retNode;
        }
        retNode = ConfigXPathEng.selectNode(this, xPathExpression);
        // A null result fails instanceof, so only found nodes are cached and a miss is
        // re-evaluated on every call.
        if (retNode instanceof CNode) {
            cache(xPathExpression, retNode);
            return retNode;
        } else {
            return null;
        }
    }

    /**
     * Hook paired with getCachedNode. In this class it stores nothing, so getNode always evaluates
     * the XPath unless a subclass overrides both.
     */
    protected synchronized void cache(String xPathExpression, CNode retNode) {
    }

    /**
     * Always null here, which sends every getNode call to the XPath engine.
     */
    protected CNode getCachedNode(String xpathExpression) {
        return null;
    }

    /**
     * Unlike getNode, list queries bypass the cache hooks and always evaluate.
     */
    public List getNodes(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeList(this, xPathExpression);
    }

    /**
     * gets nodes given xpath expression, in case we are at effective root gets
     * the nodes also from upper configurations and parents of exposed nodes
     */
    public List getAllNodes(String xPathExpression) throws ConfigException {
        return ConfigXPathEng.selectNodeListPastEffRootAllChildren(this, xPathExpression);
    }

    /**
     * Any exception from lookup or parsing is mapped to the fallback.
     */
    public short getShort(String path, short missingNodeValue) {
        try {
            return getShort(path);
        } catch (Exception ex) {
            return missingNodeValue;
        }
    }

    public short getShort(short missingNodeValue) {
        try {
            return getShort();
        } catch (Exception e) {
            return missingNodeValue;
        }
    }

    /**
     * Same near-integer rule at short width: "12.00003" returns 12. For "40000.0", shortValue
     * narrows through int to -25536, leaving a delta of 65536, so it fails rather than wrapping
     * silently.
     */
    public short getShort() throws NoValueException, ConfigException {
        String val = getString();

        try {
            checkForNoValue(val);

            return Short.parseShort(val);
        } catch (NumberFormatException e) {
            try {
                Double v = Double.parseDouble(val);

                double delta = v.doubleValue() - v.shortValue();
                double precision = 0.0001;

                if (Math.abs(delta) < precision) {
                    return v.shortValue();
                }
            } catch (NumberFormatException e1) {
                throw new BadFormatException(e.getMessage(), e);
            }

            throw new BadFormatException(e.getMessage(), e);
        }
    }

    public short getShort(String path) throws NoValueException, ConfigException {
        CNode node = getNode(path);
        if (node == null) {
            String message = logger.format("config_NodeNotFound", path);
            throw new NodeNotFoundException(message);
        }

        return node.getShort();
    }

    /**
     * A missing node and a node whose string is null both yield the fallback, but an empty string
     * is returned as is.
     */
    public String getString(String path, String missingNodeValue) {
        try {
            String val = getString(path);
            if (val != null) {
                return val;
            } else {
                return missingNodeValue;
            }
        } catch (Exception ex) {

            return missingNodeValue;
        }
    }

    /**
     * Returns null for a missing node instead of throwing, unlike the typed path getters.
     */
    public String getString(String path) throws ConfigException {
        CNode node = getNode(path);
        if (node != null) {
            return getNode(path).getString();
        } else {
            return null;
        }
    }

    /**
     * Every typed setter converts with String.valueOf and funnels into setValue(String). A double
     * 1.0 is therefore stored as "1.0", which getInt later reads back as 1 through its decimal
     * fallback.
     */
    public boolean setValue(boolean newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    public boolean setValue(int newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    public boolean setValue(double newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    /**
     * A null Date passes a null string through to setValue(String). Otherwise it uses the same
     * pattern getDate parses, so milliseconds are dropped on the round trip.
     */
    public boolean setValue(Date newValue) throws ConfigException {
        String strDate = null;
        if (newValue != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            strDate = formatter.format(newValue);
        }
        return setValue(strDate);
    }

    public boolean setValue(byte newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    public boolean setValue(float newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    public boolean setValue(long newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    public boolean setValue(short newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    public boolean setValue(char newValue) throws ConfigException {
        return setValue(String.valueOf(newValue));
    }

    /**
     * The single storage primitive that all setValue overloads and setTypedValue end in; its
     * boolean result is passed straight back to their callers.
     */
    public abstract boolean setValue(String newValue) throws ConfigException;

    /**
     * A null value, or one whose String.valueOf is empty, is stored as null whatever the value
     * type. Otherwise the Java class of val must match the type code exactly, with no widening: an
     * Integer passed for code 11 (handled as Long) is rejected. Codes 4, 7 and 9 all take a
     * String, and code 9 also takes a Class and stores its getName(), so String.class becomes
     * "java.lang.String".
     */
    public void setTypedValue(Object val) throws ConfigException {
        int valueType = getValueType();

        if (val == null || String.valueOf(val).length() == 0) {
            // A typed null local makes the call resolve to setValue(String); a bare null literal
            // would be ambiguous between the String and Date overloads.
            String nullAsStringObj = null;
            setValue(nullAsStringObj);
        } else {
            switch (valueType) {
                case 1:
                    if (val instanceof Boolean) {
                        setValue(((Boolean) val).booleanValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Boolean", String.valueOf(val)));
                    }

                    break;
                case 2:
                    if (val instanceof Integer) {
                        setValue(((Integer) val).intValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Integer", String.valueOf(val)));
                    }

                    break;
                case 3:
                    if (val instanceof Double) {
                        setValue(((Double) val).doubleValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Double", String.valueOf(val)));
                    }

                    break;
                case 4:
                    if (val instanceof String) {
                        setValue((String) val);
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "String", String.valueOf(val)));
                    }

                    break;
                case 6:
                    if (val instanceof Date) {
                        setValue((Date) val);
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Date", String.valueOf(val)));
                    }

                    break;
                case 8:
                    if (val instanceof Byte) {
                        setValue(((Byte) val).byteValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Integer", String.valueOf(val)));
                    }

                    break;
                case 10:
                    if (val instanceof Float) {
                        setValue(((Float) val).floatValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Integer", String.valueOf(val)));
                    }

                    break;
                case 11:
                    if (val instanceof Long) {
                        setValue(((Long) val).longValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Integer", String.valueOf(val)));
                    }

                    break;
                case 12:
                    if (val instanceof Short) {
                        setValue(((Short) val).shortValue());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Integer", String.valueOf(val)));
                    }

                    break;
                case 5:
                    if (val instanceof Character) {
                        setValue(val.toString());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Character", String.valueOf(val)));
                    }

                    break;
                case 7:
                    if (val instanceof String) {
                        setValue((String) val);
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Encrypted", String.valueOf(val)));
                    }

                    break;
                case 9:
                    if (val instanceof String) {
                        setValue((String) val);
                    } else if (val instanceof Class) {
                        setValue(((Class) val).getName());
                    } else {
                        throw new ConfigException(logger.format("config_TypeMismatch", "Encrypted", String.valueOf(val)));
                    }

                    break;
                // Any code outside 1 to 12, such as 0 or 13, raises ConfigException naming both
                // the code and the value.
                default:
                    throw new ConfigException(logger.format("config_IllegalVariable", "AbstractNode.setNodeValue()", "valueType", String.valueOf(valueType) + ":" + String.valueOf(
                            val)));
            }
        }
    }

    /**
     * Maps the type code to a boxed value through the matching typed getter. Empty values
     * (NoValueException) and unparsable ones (BadFormatException) are returned as null rather than
     * thrown, while the unknown-code ConfigException and any other ConfigException still
     * propagate. Codes 4, 7 and 9 return the stored string as is, with no decryption.
     */
    public Object getTypedValue() throws ConfigException {
        Object val = null;

        int valueType = getValueType();

        try {
            switch (valueType) {
                case 1:
                    val = getBoolean() ? Boolean.TRUE : Boolean.FALSE;

                    break;
                case 2:
                    val = getInt(); // Object of type Integer

                    break;
                case 3:
                    val = new Double(getDouble());

                    break;
                case 4:
                    val = getString();

                    break;
                case 6:
                    val = getDate();

                    break;
                case 8:
                    val = getByte();

                    break;
                case 10:
                    val = new Float(getFloat());

                    break;
                case 11:
                    val = getLong();

                    break;
                case 12:
                    val = getShort();

                    break;
                // Yields a Character holding the first character. For an empty string, val stays
                // the empty String itself rather than becoming a Character, so callers can receive
                // either type for this code.
                case 5:
                    val = getString();
                    if (val != null && String.valueOf(val).length() > 0)
                        val = new Character(((String) val).charAt(0));

                    break;
                case 7:
                    val = getString();

                    break;
                case 9:
                    val = getString();

                    break;
                default:
                    throw new ConfigException(logger.format("config_IllegalVariable", "AbstractNode.getNodeValue()", "valueType", String.valueOf(valueType) + ":" + String.valueOf(val)));
            }
        } catch (BadFormatException e) {
            val = null;
        } catch (NoValueException nve) {
            val = null;
        }

        return val;
    }

    /**
     * Treats null and "" as absent. Whitespace-only text such as " " passes and is left for the
     * parser to judge. The message carries getPath() of the node doing the parsing.
     */
    private void checkForNoValue(Object val) throws NoValueException {
        if (val == null || String.valueOf(val).length() == 0) {
            throw new NoValueException(logger.format("config_NoValue", getPath()));
        }
    }

    /**
     * This base class supports no custom attributes; a subclass that has them must override this.
     */
    public CustomAttributesHandler getCustomAttributesHandler() {
        throw new UnsupportedOperationException();
    }

    /**
     * A null context from the manager triggers the local fallback in the overload.
     */
    public String getDecryptedValue() throws ConfigException {
        return getDecryptedValue(getConfigManager().getSecurityContext());
    }

    /**
     * With a context, decryption is simply delegated and its exceptions pass through unchanged.
     * Otherwise a UAMSSecurityContext is built with fixed arguments for this call only. Any
     * Throwable from construction or decryption is wrapped in a ConfigException whose message
     * includes the stored value and toString().
     */
    public String getDecryptedValue(SecurityContext context) throws ConfigException {
        String val = getString();
        if (context != null) {
            return context.decrypt(val);
        } else {
            UAMSSecurityContext asmContext = null;
            try {
                asmContext = new UAMSSecurityContext("SysCtcUser",
                        "ASC");
                return asmContext.decrypt(val);
            } catch (Throwable t) {
                String message = logger.format("config_DecryptrionFailed", val, toString());
                throw new ConfigException(message, t);
            } finally {
                // Logs the temporary context out only if it got initialized, whether decryption
                // returned or threw. A ConfigException from logout is only logged as a warning, so
                // it neither hides the result nor replaces the original error.
                if (asmContext != null && asmContext.isInitialized()) {
                    try {
                        asmContext.logout();
                    } catch (ConfigException ce) {
                        logger.warning("config_EncryptrionLogoutFailed", ce.
                                getStackTrace());
                    }
                }
            }
        }
    }

    /**
     * A null context from the manager triggers the local fallback in the overload.
     */
    public boolean isEncrypted() throws ConfigException {
        return isEncrypted(getConfigManager().getSecurityContext());
    }

    /**
     * Follows the same delegate-or-temporary-context pattern as getDecryptedValue, including
     * wrapping any Throwable and the guarded logout.
     */
    public boolean isEncrypted(SecurityContext context) throws ConfigException {
        String val = getString();
        if (context != null) {
            return context.isEncrypted(val);
        } else {
            UAMSSecurityContext asmContext = null;
            try {
                asmContext = new UAMSSecurityContext("SysCtcUser",
                        "ASC");
                return asmContext.isEncrypted(val);
            } catch (Throwable t) {
                String message = logger.format("config_EncryptrionCheckFailed", val, toString());
                throw new ConfigException(message, t);
            } finally {
                if (asmContext != null && asmContext.isInitialized()) {
                    try {
                        asmContext.logout();
                    } catch (ConfigException ce) {
                        logger.warning("config_EncryptrionLogoutFailed", ce.
                                getStackTrace());
                    }
                }
            }
        }
    }

    /**
     * A null context from the manager triggers the local fallback in the overload.
     */
    public void encryptAndSetValue(String plainText) throws ConfigException {
        encryptAndSetValue(plainText, getConfigManager().getSecurityContext());
    }

    /**
     * With a context, encryption and storing run outside any try, so their exceptions propagate as
     * thrown. In the fallback both steps are inside the try, so even a failure in setValue is
     * reported through the encryption-failed message.
     */
    public void encryptAndSetValue(String plainText, SecurityContext context) throws ConfigException {
        String encryptedVal = null;
        if (context != null) {
            encryptedVal = context.encrypt(plainText);
            setValue(encryptedVal);
        } else {
            UAMSSecurityContext asmContext = null;
            try {
                asmContext = new UAMSSecurityContext("SysCtcUser",
                        "ASC");
                encryptedVal = asmContext.encrypt(plainText);
                setValue(encryptedVal);
            } catch (Throwable t) {
                // the plain text is masked so it never reaches the message
                String message = logger.format("config_EncryptrionFailed", "****", toString());
                throw new ConfigException(message, t);
            } finally {
                // Same guarded logout as the other fallbacks; a ConfigException from logout
                // becomes only a warning.
                if (asmContext != null && asmContext.isInitialized()) {
                    try {
                        asmContext.logout();
                    } catch (ConfigException ce) {
                        logger.warning("config_EncryptrionLogoutFailed", ce.
                                getStackTrace());
                    }
                }
            }
        }
    }

    /**
     * Builds a description-to-value map. In no-metadata mode it reads the fields of this node's
     * ENUM metadata, which must be an EnumMetaData or the cast throws. Otherwise it reads each
     * node from getEnum through its "desc" and "val" children. Being a HashMap, it keeps no order,
     * and a repeated description keeps the last value put.
     */
    public Map<String, String> getEnums() throws ConfigException {
        Map<String, String> enums = new HashMap<String, String>();
        if (getConfigManager().isNoMetadataMode()) {
            EnumMetaData enumMD = (EnumMetaData) getMetadata(ConfigConstants.MetaDataTypes.ENUM);
            if (enumMD != null) {
                Collection<EnumMetaData.EnumField> enumFields = enumMD.getEnumFields();
                for (EnumMetaData.EnumField enumField : enumFields) {
                    enums.put(enumField.getDescription(), enumField.getValue());
                }
            }
        }
        else {
            List<CNode> enumList = getEnum();

            for (CNode node : enumList) {
                enums.put(node.getChildString("desc"),
                        node.getChildString("val"));
            }
        }
        return enums;
    }

    /**
     * This base version returns a fresh empty list, so getEnums gives an empty map here unless a
     * subclass overrides it. Because the list is new on every call, callers may modify it freely.
     */
    public List<CNode> getEnum() throws ConfigException {
        return new ArrayList<CNode>();
    }
}
