/*
 * A validation finding that describes one difference between configuration trees. Its kind is
 * encoded in the hundreds digit of the error class: 1xx added, 2xx removed, 3xx renamed, 4xx
 * changed. The constructors only forward to Fixable. The is-methods and name getters derive
 * everything from that error class and the stored node.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.quickfix.QuickFix;

/**
 * Inherits node unwrapping, severity, status and quick-fix handling from Fixable, and adds only
 * classification by error class.
 */
public class Difference extends Fixable
{
	/*** Possible attributes of a difference type node */

    public static final int NoErrorMessage = 499;  
    
    //Add Difference Codes
    public static final int ADD_RANGE = 101;  
    /**
     * Codes 101 to 126 describe additions; for each of them error class / 100 is 1, so isAdded is
     * true.
     */
    public static final int ADD_REFERENCE = 102;
    public static final int ADD_SELECTFROM_REFERENCE = 103;
    public static final int ADD_SELECTFROM_CHILD_TEMPLATE = 104;
    public static final int ADD_SELECTFROM_PROXY = 105;
    public static final int SPECIAL_ELEMENT_ADD_NONE = 106;
    public static final int ADD_ACTION_NAME_REFERENCE = 107;
    public static final int ADD_ACTION_NAME_CHILD_TEMPLATE = 108;
    public static final int ADD_NAME_EXPR_REFERENCE = 109;
    public static final int ADD_NAME_EXPR_CHILD_TEMPLATE = 110;
    public static final int ADD_NAME_EXPR_PROXY = 111;
    public static final int ADD_EXCLUDE_REFERENCE = 112;
    public static final int ADD_EXCLUDE_CHILD_TEMPLATE = 113;
    public static final int ADD_EXCLUDE_PROXY = 114;
    public static final int ADD_EXTEND = 115;
    public static final int ADD_PKG_VERSION = 116;
    public static final int ADD_CHECKSUM = 117;
    public static final int ADD_EXPRESSION = 118;
    public static final int ADD_VALID_VALUE = 119;
    public static final int ADD_ARRAY_ELEMENT = 120;
    public static final int ADD_ARRAY_COLUMN = 121;
    public static final int ADD_ARRAY_NODE_TEMPLATE = 122;
    public static final int ADD_ARRAY_TEMPLATE = 123;
    public static final int ADD_VALIDATION_IGNORECLASS = 124;
    public static final int ADD_VALIDATION_RULE = 125;
    public static final int ADD_RANGE_INCREMENT = 126;
    
    //***For Remove***
    public static final int REMOVE_CHANGED = 200;
    /**
     * Codes 200 to 232 describe removals, and isDeleted is true for every one of them.
     */
    public static final int REMOVE_ELEMENT_CHANGE = 201;
    public static final int REMOVE_CHANGED_PARAMETER = 202;
    public static final int REMOVE_CHANGED_DESCRIPTION = 203;
    public static final int REMOVE_NONE = 204;
    public static final int REMOVE_ELEMENT_NONE = 205;
    public static final int REMOVE_ELEMENT_NONE_WITH_VALUE = 206;
    public static final int REMOVE_NONE_WITH_VALUE = 207;
    public static final int REMOVE_RANGE = 208;
    public static final int REMOVE_REFERENCE = 209;
    public static final int REMOVE_SELECTFROM_REFERENCE = 210;
    public static final int REMOVE_SELECTFROM_CHILD_TEMPLATE = 211;
    public static final int REMOVE_SELECTFROM_PROXY = 212;
    public static final int REMOVE_ACTION_NAME_REFERENCE = 213;
    public static final int REMOVE_ACTION_NAME_CHILD_TEMPLATE = 214;
    public static final int REMOVE_NAME_EXPR_REFERENCE = 215;
    public static final int REMOVE_NAME_EXPR_CHILD_TEMPLATE = 216;
    public static final int REMOVE_NAME_EXPR_PROXY = 217;
    public static final int REMOVE_EXCLUDE_REFERENCE = 218;
    public static final int REMOVE_EXCLUDE_CHILD_TEMPLATE = 219;
    public static final int REMOVE_EXCLUDE_PROXY = 220;
    public static final int REMOVE_EXTEND = 221;
    public static final int REMOVE_PKG_VERSION = 222;
    public static final int REMOVE_CHECKSUM = 223;
    public static final int REMOVE_EXPRESSION = 224;
    public static final int REMOVE_VALID_VALUE = 225;
    public static final int REMOVE_ARRAY_ELEMENT = 226;
    public static final int REMOVE_ARRAY_COLUMN = 227;
    public static final int REMOVE_ARRAY_NODE_TEMPLATE = 228;
    public static final int REMOVE_ARRAY_TEMPLATE = 229;
    public static final int REMOVE_VALIDATION_IGNORECLASS = 230;
    public static final int REMOVE_VALIDATION_RULE = 231;
    public static final int REMOVE_RANGE_INCREMENT = 232;
    
    //***For Rename***
    public static final int RENAME_CHANGE = 300;
    
    //***For Changed***
    public static final int CHANGE_DESCRIPTION = 400;
    /**
     * Codes 400 to 459 describe changes to a node. NoErrorMessage (499) also falls in this band,
     * so isNodeChanged and Fixable.isDiffError are true for it too.
     */
    public static final int CHANGE_DISPLAY = 401;
    public static final int CHANGE_COMMENT = 402;
    public static final int CHANGE_CHANGE_HIDDEN_TRUE = 403;
    public static final int CHANGE_CHANGE_HIDDEN_FALSE = 404;
    public static final int CHANGE_CHANGE_CUSTOMIZABLE_TRUE = 405;
    public static final int CHANGE_CHANGE_CUSTOMIZABLE_FALSE = 406;
    public static final int CHANGE_CHANGE_READONLY_TRUE = 407;
    public static final int CHANGE_CHANGE_READONLY_FALSE = 408;
    public static final int CHANGE_CHANGE_MANDATORY_TRUE = 409;
    public static final int CHANGE_CHANGE_MANDATORY_FALSE = 410;
    public static final int CHANGE_CHANGE_SYSTEM_TRUE = 411;
    public static final int CHANGE_CHANGE_SYSTEM_FALSE = 412;
    public static final int CHANGE_SEGMENT = 413;
    public static final int CHANGE_INHERIT = 414;
    public static final int CHANGE_INSTANCE = 415;
    public static final int CHANGE_TYPE = 416;
    public static final int CHANGE_RANGE_MAX = 417;
    public static final int CHANGE_RANGE_MIN = 418;
    public static final int CHANGED_HIDDEN = 419;
    public static final int CHANGE_RANGE_INCREMENT = 420;
    public static final int CHANGE_SELECTFROM_REFERENCE = 421;
    public static final int CHANGE_SELECTFROM_CHILD_TEMPLATE = 422;
    public static final int CHANGE_SELECTFROM_PROXY = 423;
    public static final int CHANGE_NAME_EXPR_REFERENCE = 424;
    public static final int CHANGE_NAME_EXPR_CHILD_TEMPLATE = 425;
    public static final int CHANGE_NAME_EXPR_PROXY = 426;
    public static final int CHANGE_EXCLUDE_REFERENCE = 427;
    public static final int CHANGE_EXCLUDE_CHILD_TEMPLATE = 428;
    public static final int CHANGE_EXCLUDE_PROXY = 429;
    public static final int CHANGE_EXTEND = 430;
    public static final int CHANGE_EXTEND_TYPE = 431;
    public static final int CHANGE_PKG_VERSION = 432;
    public static final int CHANGE_CHECKSUM = 433;
    public static final int CHANGE_DISPLAY_AS_ENUM = 434;
    public static final int CHANGE_EXPRESSION = 435;
    public static final int CHANGE_EXPRESSION_OF_METADATA = 436;
    public static final int CHANGE_VALID_VALUE_VAL = 437;
    public static final int CHANGE_VALID_VALUE_DESC = 438;
    public static final int CHANGE_ARRAY_ELEMENT = 439;
    public static final int CHANGE_ARRAY_ELEMENT_CELL = 440;
    public static final int CHANGE_ARRAY_COLUMN = 441;
    public static final int CHANGE_ADD_IS_GROUP = 442;
    public static final int CHANGE_ADD_ARRAY_ARRAY = 443;
    public static final int CHANGE_ADD_ARRAY_NODE = 444;
    public static final int CHANGE_ADD_INHERIT = 445;
    public static final int CHANGE_ADD_INSTANCE = 446;
    public static final int CHANGE_ADD_TYPE = 447;
    public static final int CHANGE_ADD_CHILD_TEMPLATE = 448;
    public static final int CHANGE_ADD_PROXY = 449;
    public static final int CHANGE_REMOVE_INHERIT = 450;
    public static final int CHANGE_REMOVE_INSTANCE = 451;
    public static final int CHANGE_REMOVE_CHILD_TEMPLATE = 452;
    public static final int CHANGE_REMOVE_PROXY = 453;
    public static final int CHANGE_REMOVE_IS_GROUP = 454;
    public static final int CHANGE_REMOVE_ARRAY_ARRAY = 455;
    public static final int CHANGE_REMOVE_ARRAY_NODE = 456;
    public static final int CHANGE_REMOVE_TYPE = 457;
    public static final int CHANGE_GROUP_TO_FALSE = 458;
    public static final int CHANGE_CHANGE = 459;
    /**
     * Equal to CHANGE_ADD_IS_GROUP and CHANGE_ADD_ARRAY_NODE respectively, so a comparison against
     * the value matches either name.
     */
    public static final int CHANGE_ACTION_NAME_EXPR_REFERENCE = 442; //Duplicates  
    public static final int CHANGE_ACTION_NAME_EXPR_CHILD_TEMPLATE = 444;  //Duplicates  

    /**
     * Takes an already formatted description; Fixable unwraps the node and records its path.
     */
    public Difference(String description, CNode node, int severity, int errorClass) 
    {
        super(description, node, severity, errorClass);
    }

    /**
     * Formats messageCode with params through Validator.logger before storing the result as the
     * description.
     */
    public Difference(String messageCode, Object[] params, CNode node, int severity, int errorClass)
    {
        super(messageCode, params, node, severity, errorClass);
    }

    /**
     * Like the message-code form, plus a quick fix that getQuickFix offers until the status
     * becomes STATUS_HANDLED.
     */
    public Difference(String messageCode, Object[] params, CNode node, int severity, int errorClass, QuickFix quickFixNode)
    {
        super(messageCode, params, node, severity, errorClass, quickFixNode);
    }

    /**
     * Description form with a quick fix attached.
     */
    public Difference(String description, CNode node, int severity, int errorClass, QuickFix quickFixNode) 
    {
        super(description, node, severity, errorClass, quickFixNode);
    }

    
    public boolean isAdded()
    {
    	// Integer division keeps the hundreds digit. For example 118 / 100 = 1, while a plain
    	// validation class such as 13 gives 0 and is never added.
    	if (getErrorClass()/100==1)
    		return true;
    	return false;
    }
    
    public boolean isDeleted()
    {
    	// For example REMOVE_RANGE gives 208 / 100 = 2.
    	if (getErrorClass()/100==2)
    		return true;
    	return false;
    }
    
    public boolean isRenamed()
    {
    	// Only classes 300 to 399 qualify; RENAME_CHANGE (300) is the one such code declared here.
    	if (getErrorClass()/100==3)
    		return true;
    	return false;
    }
    
    public boolean isNodeChanged()
    {
    	// For example CHANGE_RANGE_MAX gives 417 / 100 = 4.
    	if (getErrorClass()/100==4)
    		return true;
    	return false;
    }
    
    public String getAddedNodeName()
    {
    	// Gives the name of the stored node, which Fixable unwrapped at construction; any other
    	// kind of difference gives null.
    	if (isAdded())
    		return getNode().getName();
    	return null;
    }

    public String getDeltedNodeName()
    {
    	// Same lookup for removals; any other kind gives null.
    	if (isDeleted())
    		return getNode().getName();
    	return null;
    }

    public String getOldNodeValue()
    {
    	// For 4xx differences the result is the stored node's name; other kinds give null.
    	if (isNodeChanged())
    		return getNode().getName();
    	return null;
    }

    public String getOldNodeName()
    {
    	// For 3xx differences the result is the stored node's name; other kinds give null.
    	if (isRenamed())
    		return getNode().getName();
    	return null;
    }

}
