package com.mellano.config;

import com.mellano.config.core.exception.BadFormatException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.NoValueException;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;
import com.mellano.config.core.util.security.SecurityContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface CNode {
	/**
	 * Interface fields are implicitly public static final, so these type codes are compile-time
	 * constants copied into every caller. Renumbering one means recompiling all users.
	 * NodeReference compares getValueType() and ConfigUtil.convertTypeStringToInt results against
	 * REFERENCE (13).
	 */
	int NOTYPE    = 0;
	int BOOLEAN   = 1;
	int INTEGER   = 2;
	int DOUBLE    = 3;
	int STRING    = 4;
	int CHARACTER = 5;
	int DATE      = 6;
	int ENCRYPTED = 7;
	int BYTE       = 8;
	int CLASS      = 9;
	int FLOAT      = 10;
	int LONG      = 11;
	int SHORT      = 12;
	int REFERENCE = 13;

	/**
	 *
	 * Returns XPath expression globally unique within current model.
	 * Expression targets exactly one node - current node.
	 *
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 * @return String
	 */

	public String getExpression () throws ConfigException;
			
	/**
	 * Returns List of ICNode in which indexes are significant.
	 * Empty List is legible return value.
	 *
	 * @param exp is a String with XPath expression which should return array elements
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 * @return List
	 */
	public List getArrayElements( String exp ) throws ConfigException;

	/**
	 * Returns true if and only if current node is an attribute.
	 * @return boolean
	 */
	public boolean isAttribute();

	/**
	 *
	 * Returns true if and only if current node is an array element.
	 *
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 * @return boolean
	 */
	public boolean isArrayElement() throws ConfigException;
	
	/**
	 *
	 * Returns true if and only if current node is a child template.
	 *
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 * @return boolean
	 */
	public boolean isChildTemplate() throws ConfigException;
	/**
	 * Needed in node resolving, in order to avoid multiple 
	 * lookups within config for the template element.
	 * @param suffix rest of expression
	 * @return ICNode array element template or this, if current node - original.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public CNode getArrayTemplate(String suffix) throws ConfigException;

	public CNode getArrayTemplateRaw(String suffix) throws ConfigException;
	/**
	 * Returns true if node is array with elements.
	 * Should be insensitive to node element type (should be ARRAY element)
	 * or representation as ExpandedNode or Template+position
	 *
	 * @return boolean
	 */
	public boolean isArrayTemplate();
	
        /**
         * Evaluate XPath expression and return result of given type.
         * @param exp expression to be evaulated.
         * @return result of expression.
         */
        public Object evaluateXPathExpression(String exp) throws ConfigException;

	/**
	 * Fetches child node by name "boolean"
	 * 
	 * @param childName child tag name to fetch.
	 * @param dflt default value to return in case of problems
	 * @return fetched boolean
	 */
        public boolean getBoolean(String childName, boolean dflt);

	/**
	 * Returns current node value as boolean.
	 * @param dflt default value to return in case of problems
	 * @return fetched boolean
	 */
        public boolean getBoolean(boolean dflt);

	/**
	 * Returns current node value as boolean.
	 * @return boolean
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean getBoolean() throws BadFormatException, NoValueException, ConfigException;


	/**
	 * Fetches child node by name
	 * 
	 * @return fetched boolean
     * @param str child tag name to fetch
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean getBoolean(String str) throws BadFormatException, NoValueException, ConfigException;

        /**
         * Byte accessors follow the same four overloads as getBoolean: child with default, self
         * with default, self, and child. The forms taking a default declare no checked exception,
         * so an implementation cannot let a ConfigException escape from them.
         */
        public byte getByte(String str, byte n);
	
        public byte getByte(byte n);
	
        public byte getByte() throws NoValueException, ConfigException;
	
        public byte getByte(String str) throws NoValueException, ConfigException;
	
        /**
         * Character accessors use the same overload pattern as getByte. Only the two forms without
         * a default can throw.
         */
        public char getChar(String childName, char dflt);
	
        public char getChar(char dflt);

        public char getChar() throws NoValueException, ConfigException;

        public char getChar(String childName) throws NoValueException, ConfigException;

	/**
	 * Returns child of this node with given name 
	 * (null if no child found)
	 *
	 * @param name
	 * @return ICNode
	 * @exception ConfigException is thrown in case of errors
	 */
	public CNode getChildNode( String name ) throws ConfigException;
	/**
	 * Returns child of this node with given name 
	 * (null if no child found)
     * returns even include tags.
	 *
	 * @param name
	 * @return ICNode
	 */
	public CNode getChildNodeRawNoFilter( String name );

	/**
	 * Returns indexed by position list of all children of current node.
	 * Empty List is legal value.
	 *
	 * @return List
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public List getAllChildren() throws ConfigException;

	public List getAllChildren(String name) throws ConfigException;
        
	/**
	 * Returns indexed by position list of all children of current node.
	 * Empty List is legal value.
	 * This method returns all the children nodes without the metadata
	 *
	 * @return List
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public List getAllChildrenNoMetaData() throws ConfigException;

	/**
	 * Returns indexed by position list of choosen(active) children of current node.
	 * Empty List is legal value.
	 *
	 * @return List
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public List getChildren() throws ConfigException;

	/**
	 * Returns config manager for given node. Relevant only for file nodes.
	 *
	 * @return ConfigManager or null.
	 */
	public ConfigManager getConfigManager();

	/**
	 * Returns comment of current node, if such is defined, otherwise null.
	 *
	 * @return String
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public String getComment() throws ConfigException;

	/**
	 * Date accessors use the same overload pattern. Here the default is an object reference, not a
	 * primitive.
	 */
	public Date getDate( String name , Date date );
	
	public Date getDate( Date date );

	public Date getDate() throws NoValueException, ConfigException;

	public Date getDate(String name) throws NoValueException, ConfigException;

	/**
	 *
	 * Returns description of current node, if such is defined, otherwise null.
	 *
	 * @exception com.mellano.config.core.exception.ConfigException
	 * @return String
	 */
	public String getDescription() throws ConfigException;

	/**
	 * Returns display name of current node, if such is defined, otherwise null.
	 *
	 * @return String
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public String getDisplay() throws ConfigException;

	/**
	 * Of the double accessors, only the child-name form without a default declares
	 * BadFormatException. The self form declares only NoValueException and ConfigException.
	 */
	public double getDouble( String childName, double dflt );

	public double getDouble( double dflt );

	public double getDouble() throws NoValueException, ConfigException;

	public double getDouble(String str) throws BadFormatException, NoValueException, ConfigException;

	/**
	 * Float accessors use the same pattern as getByte. No form declares BadFormatException.
	 */
	public float getFloat( String childName, float dflt );

	public float getFloat( float dflt );

	public float getFloat() throws NoValueException, ConfigException;

	public float getFloat(String str) throws NoValueException, ConfigException;
        
	/**
	 * Fetches child node by name "Int"
	 * 
	 * @param str child tag name to fetch
	 * @param dflt default value to return in case of problems
	 * @return fetched Int
	 */
	public int getInt( String str, int dflt );

	/**
	 * Returns current node value as int
	 * 
	 * @param dflt default value to return in case of problems
	 * @return fetched Int
	 */
	public int getInt( int dflt );

	/**
	 * Returns current node value as int.
	 * 
	 * @return current node value as int.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public int getInt() throws NoValueException, ConfigException;

	/**
	 * Like getBoolean(String) and getDouble(String), this child-name form declares
	 * BadFormatException. getInt() does not.
	 */
	public int getInt(String str) throws BadFormatException, NoValueException, ConfigException;

	/**
	 * Long accessors use the same pattern as getFloat.
	 */
	public long getLong( String childName, long dflt );

	public long getLong( long dflt );

	public long getLong() throws NoValueException, ConfigException;

	public long getLong(String str) throws NoValueException, ConfigException;

	/**
	 * Returns name of this node.
	 *
	 * @return name
	 */
	public String getName();
	
	public String getUniqueName() throws ConfigException;

	/**
	 * NodeReference passes paths built by ConfigUtil.absoluteToRelativeConfig and resolves them
	 * from the referencing node. NodeReference also compares the result with == against a renamed
	 * node. A lookup that does not return the same instance therefore defeats reference renaming.
	 */
	public CNode getNode(String exp) throws ConfigException;

	/**
	 * NodeReference puts these results into a HashSet to exclude nodes. Exclusion therefore
	 * depends on the equals and hashCode of the returned nodes, and the order of this list is the
	 * order callers see.
	 */
	public List getNodes(String exp) throws ConfigException;

	/**
	 * Returns parent node.
	 *
	 * @return parent node or null.
	 */
	public CNode getParent() throws ConfigException;

	/**
	 * Returns functional path to current node (for example AccountSchema/Processes/Process[Name=UPF]/...)
	 *
	 * @return unique path to current node
	 */
	public String getPath();
	
	public String getUniquePath() throws ConfigException;
	
	/**
	 * Returns true if current node is readOnly.
	 *
	 * @return boolean
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public boolean isReadonly() throws ConfigException;

	public boolean isEnum() throws ConfigException;

	/**
	 * returns true only for Group.
	 *
	 * @return boolean
	 */
	public boolean isGroup();

	public boolean isHidden() throws ConfigException;

	/**
	 * Returns true if current node is mandatory option.
	 *
	 * @return boolean
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public boolean isMandatory() throws ConfigException;

	public boolean isMetadata();

	/**
	 * Returns child node value of meta data tag.
	 * 
	 * @param childName
	 * @return String 
	 * @exception com.mellano.config.core.exception.ConfigException is thrown is case of errors
	 */
	public String getChildString(String childName) throws ConfigException;

	/**
	 * Returns root node of this node tree.
	 *
	 * @return root node.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public CNode getRoot() throws ConfigException ;

	/**
	 * Returns absolute root node of this node tree.
	 * this will return the FileNode we currently are in.
	 * @return absolute root node.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public CNode getAbsoluteRoot() throws ConfigException;

	public String getAbsolutePath();

	/**
	 * Short accessors use the same pattern as getByte.
	 */
	public short getShort( String str, short n );

	public short getShort( short n );
	
	public short getShort() throws NoValueException, ConfigException;

	public short getShort(String str) throws NoValueException, ConfigException;

	/**
	 * The default-taking string form declares no checked exception, unlike getString() and
	 * getString(String).
	 */
	public String getString( String str, String deflt );

	/**
	 * Returns string representation of current node value.
	 * @return String
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public String getString() throws ConfigException;
	
	/**
	 * Returns string representation of current node child, identified by String parameter.
	 * Returns mandatory ConfigException if child not found.
	 * @param str 
	 * @return String
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
	public String getString(String str) throws ConfigException;
	
	/**
	 *
	 * Sets correct subtype for received parameter.
	 * Value can be String, Number or Date.
	 *
	 * @param obj
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public void setTypedValue(Object obj) throws ConfigException;

	/**
	 * Counterpart of setTypedValue.
	 */
	public Object getTypedValue() throws ConfigException;
	/**
	 * Sets current node value as string.
	 * @param value node target value.
	 * @return true if success.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean setValue(String value) throws ConfigException;
	/**
	 * Sets current node value as boolean.
	 * @param value node target value.
	 * @return true if success.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean setValue(boolean value) throws ConfigException;
	/**
	 * Sets current node value as int.
	 * @param value node target value.
	 * @return true if success.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean setValue(int value) throws ConfigException;
	/**
	 * Sets current node value as double.
	 * @param value node target value.
	 * @return true if success.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean setValue(double value) throws ConfigException;
	/**
	 * Sets current node value as date.
	 * @param value node target value.
	 * @return true if success.
	 * @exception com.mellano.config.core.exception.ConfigException is thrown in case of errors
	 */
        public boolean setValue(Date value) throws ConfigException;

        /**
         * The remaining primitive setters. Each returns true on success, like setValue(String),
         * and declares ConfigException.
         */
        public boolean setValue(byte value) throws ConfigException;

        public boolean setValue(float value) throws ConfigException;

        public boolean setValue(long value) throws ConfigException;

        public boolean setValue(short value) throws ConfigException;

        public boolean setValue(char value) throws ConfigException;

	/**
	 * Compared against the type codes declared on this interface. NodeReference treats REFERENCE
	 * as meaning the node's own value is a reference path. It treats any other type as meaning the
	 * path sits in a metadata child.
	 */
	public int getValueType() throws ConfigException;
	/**
	 * Refreshes the node internally making sure it always reflects the latest changes.
	 * Use if a node was stored in a variable somewhere previously than was refereshed.
	 * always use <node>.getRefreshedNode().setValue(<value>) instead of <node>.setValue(<value>)
	 *
	 * @return the refreshed parent node.
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public CNode getRefreshedNode() throws ConfigException;

	/**
	 * Checks whther the UniquePath of the CNode still exists as before, this method can be used to make sure // expressions remain valid.
	 * Note that if the attribute or the value was changed for example levels, values, and filters, this will still return true.
	 * @return true is path is still present, false if changed or if the node is no longer present in the config.
	 */
	public boolean isUpToDate();
	
	
	/**
	 * Returns the custom attributes handler for the node, if the node is part of the
	 * actual tree and not provisional the handler will be a regular handler,
	 * If the node does not have a tree parent or the tree has no corresponding config manager then a provisional node will be
	 * returned for in memory management of the attributes.
	 * Exception is thrown if the created provisional node should have a corresponding location in the tree (e.g. when the node has a parent,
	 * but no node could be found matching its path).
	 * @return custom attribute handler for the node, never null.
	 */
	public CustomAttributesHandler getCustomAttributesHandler() ;


	/**
	 * Retrieves the decrypted value of this node, assumes the node contains encrypted value but
	 * will still use the value as if it is plain text.
	 * @return the node unencrypted value.
	 * @throws ConfigException
	 */
	public String getDecryptedValue() throws ConfigException;
	
	/**
	 * Retrieves the decrypted value of this node, assumes the node contains encrypted value but
	 * will still use the value as if it is plain text.
	 * @param securityContext used for encryption
	 * @return the node unencrypted value.
	 * @throws ConfigException
	 */
	public String getDecryptedValue(SecurityContext securityContext) throws ConfigException;

	
	
	/**
	 * check if this node is encrypted
	 * @return true if the meta data says to use encryption, will also return true if encryption is wrong (used wrong key etc)
	 * @throws ConfigException
	 */
	public boolean isEncrypted() throws ConfigException ;
	
	/**
	 * check if this node is encrypted
	 * @param securityContext
	 * @return true if the meta data says to use encryption, will also return true if encryption is wrong (used wrong key etc)
	 * @throws ConfigException
	 */
	public boolean isEncrypted(SecurityContext securityContext) throws ConfigException;
	
	/**
	 * Encrypt and set the given plain value as this node value.
	 * @param value plain text to be encrypted and set as this node value.
	 * @throws ConfigException in case of any error during the encryption.
	 */
	public void encryptAndSetValue(String value) throws ConfigException;

	
	/**
	 * Encrypt and set the given plain value as this node value.
	 * if a non null security context is given the encryption will be done using the security context parameters and algorithms.
	 * @param value plain text to be encrypted and set as this node value.
	 * @param securityContext
	 * @throws ConfigException in case of any error during the encryption.
	 */
	public void encryptAndSetValue(String value, SecurityContext securityContext) throws ConfigException;
	
	/**
	 * Checks if the given node can customize its value locally. 
	 * compared to the parent and per the node layer (GA, virtual, ... ) of the current 
	 * config 
	 * @return true if the node is "settable"
	 */
	public boolean canCustomizeLocally() throws ConfigException;
	
	
	/**
	 * Gets the current layer representation (and not originated layer) for current node.
	 *  
	 * @return layer represented by this node.
	 * @throws ConfigException in case we try to figure out the layer in case of multiple products or something else we cant resolve
	 */
	public int getLayerRepresentation() throws ConfigException;
	
	/**
	 * Add a metadata element - please note that if the given metadata is already set in the node (by type) the new one will override the old one.
	 *
	 * @param metaData meta data element to set
	 * @return null or the previous matching metadata which already existed
	 */
	public IMetaData addMetadata(IMetaData metaData);
	
	/**
	 * remove meta data element of the given type, will not resolve any layer or missing meta data issues
	 * but return the actual member in this exact level (or null if does not exist in this level
	 * @param type type of node to remove.
	 * @return the removed element if existed in this level.
	 */
	public IMetaData removeMetadata(ConfigConstants.MetaDataTypes type);
	
	/**
	 * Returns a flag pointing at whether or not the node has meta data of the given type.
	 * This method will return false for any missing / included tags, will return any matching
	 * metadata in this node alone, and will NOT resolve layered / missing issues
	 * for translation of the original value - please use {@link #hasMetadata(com.mellano.config.core.util.ConfigConstants.MetaDataTypes)}
	 * for that, for inheritance hierarchy the returned value is the most representative value per
	 * layer policies.
	 * @param type - type of metadata.
	 * @return true if has any non null metadata.
	 */
	public boolean hasMetadataRaw(ConfigConstants.MetaDataTypes type);
	
	
	/**
	 * if the current node has any metadata available in this specific location in layer (or model) will return it, does not resolve missing or layered
	 * cases - please use {@link #getMetadata(com.mellano.config.core.util.ConfigConstants.MetaDataTypes)} for this case.
	 * The returned value can be null. translation of non returned meta data will not take place using this method, and
	 * the whole hierarchy will not be followed. please use {@link #getMetadata} to get most representative metadata per inheeritance hierarchy.
	 * @param type meta data type.
	 * @return null or metadata element of specific requested type.
	 */
	public IMetaData getMetadataRaw(ConfigConstants.MetaDataTypes type);
	
	
	
	/**
	 * Get Metadata raw value, as an array, package view, for iterators for speed iterations
	 * will be used for constructors for screen initialization or other display related classes.
	 *
	 * @return array of all meta data members of this node (which are not null)
	 */
	public IMetaData[] getMetadataArray() ;
	
	
	
	/**
	 * Get metadata which represents this node. this method will Traverse from current level up until
	 * there exists a metadata, and will return the first to exist.
	 *
	 * @param type meta data type.
	 * @return metadata which answers the policy of traversal up in case of rignt state
	 * @exception com.mellano.config.core.exception.ConfigException
	 */
	public IMetaData getMetadata(ConfigConstants.MetaDataTypes type) throws ConfigException;
        
	
        /**
         * indicates whether such metadata (and the local meta data position) exists in the meta data entry for the current node
         *
         * @param type meta data type.
         * @return boolean
         * @exception com.mellano.config.core.exception.ConfigException
         */
        public boolean hasMetadata(ConfigConstants.MetaDataTypes type) throws ConfigException;
		
	        
	/**
	 * Returns the set of enums defined on current node. Empty map for no enums defined.
	 *
	 * @return map of (String, String) Name/Value pairs of defined enumerations.
	 */
	public Map<String, String> getEnums() throws ConfigException;
	
	/**
	 * NodeReference calls this with "md:reference" and a child such as "md:nameexpr". It reads a
	 * null result as "child not defined" and then falls back to the node name.
	 */
	public String getMetadataChildString(String metaDataElement, String childName) throws ConfigException;

	public String getReferenceValueType() throws ConfigException;
	
}
