/*
 * Builds the message and numeric code, packed into a FixableType, that diff and merge validation
 * report for each kind of node difference: a segment change, a rename, a value change, a removal,
 * an inheritance removal and an addition. The public static methods choose a message key from the
 * node's name, its parent's or grandparent's name and flags such as isPhysical, isArrayElement and
 * isArrayTemplate, then fill the key's arguments with display names from ConfigUtil and format
 * them through the shared logger. The duringDiffMerge flag switches between diff keys, which carry
 * specific codes, and merge keys, which mostly keep the starting code 18. No state is shared
 * between calls except the static logger, and getNodeIncludeMetadata serves the expression
 * branches by climbing past metadata ancestors to a displayable node.
 */
package com.mellano.config.core.diff;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.FixableType;

import java.util.Iterator;
import java.util.List;

/**
 * Holds only static methods, so callers never create an instance. The error codes are literal
 * integers written at each branch, so a maintainer adding a case must choose its number by hand
 * and keep the key and the argument order of that key in step with each other.
 */
public class DiffMessagesFactory {
    
    /**
     * Every method formats its text through this one logger, calling format with a message key and
     * an Object array of arguments. The position of each argument in the array must match the
     * placeholders of that key, so reordering an array changes the text the user sees.
     */
    private static final IConfigLogger logger = ConfigLogManager.getInstance().getLogger("com.mellano.config.core.diff.validator");
    
    /**
     * Reports a change to an included segment of nodeName. In diff mode the segment string is
     * placed in one of two argument slots depending on whether it equals "remove". In merge mode a
     * separate merge key is used with only two arguments.
     */
    public static FixableType generateDiffChangeSegmentMessage(String nodeName, String changesegment, boolean duringDiffMerge) {
        String m_generatedMessage = null;
        // 18 is the code returned when no branch assigns another one; in this method that happens
        // only in merge mode.
        int errorCode = 18;
        
        if (!duringDiffMerge) {
            // changesegment is compared with equals, so it must be non-null in diff mode; the
            // comparison is exact and case-sensitive.
            if (changesegment.equals("remove")) {
                // A removal fills the third slot and leaves the second empty. For node "N" and
                // segment "remove" the arguments are {"N", "", "remove"}, while segment "add"
                // gives {"N", "add", ""} in the branch below.
                m_generatedMessage = logger.format("config_diffValidator_CHANGE_SEGMENT", new Object[] {nodeName, "", changesegment});
                errorCode = 413;
            } else {
                // Any value other than "remove" is treated as the non-removal case; both branches
                // end with code 413, the same code generateDiffChangeMessage uses for an
                // md:include change.
                m_generatedMessage = logger.format("config_diffValidator_CHANGE_SEGMENT", new Object[] {nodeName, changesegment, ""});
                errorCode = 413;
            }
        } else {
            // The merge key takes only the node name and the segment string, and errorCode stays
            // 18.
            m_generatedMessage = logger.format("config_mergeValidator_CHANGE_SEGMENT", new Object[] {nodeName, changesegment});            
        }
     
        return new FixableType(m_generatedMessage, errorCode);
    }
    
    
    /**
     * Reports that a node moved from oldPath to moveto. In diff mode a single rename message with
     * code 300 is returned. In merge mode the method first checks, through canRename, that the
     * node or its customized counterpart is prime, then picks one of four messages by priority,
     * and finally appends a note when the node has dependents.
     */
    public static FixableType generateDiffRenameMessage(MutableNode node, String moveto, MutableNode moveToNode, String oldPath, boolean duringDiffMerge) {
        
        String m_generatedMessage = null;
        int errorCode = 18;
        
        //Generate Rename message
        if (!duringDiffMerge) {
            // The diff key takes the old path first and the target second, and the code becomes
            // 300; no checks on the nodes are made in this mode.
            m_generatedMessage = logger.format("config_diffValidator_RENAME_CHANGE", new Object[]{oldPath, moveto});
            errorCode = 300;
        } else {
            // A node that cannot be renamed returns at once with code 18, so this message never
            // gets the dependents note added further down.
            if (!canRename(node)) {
                m_generatedMessage = logger.format("config_mergeValidator_RENAME_BUT_NOT_PRIME", new Object[]{oldPath, moveto, moveto});
                return new FixableType(m_generatedMessage, errorCode);
            }

            // The checks run in a fixed order: a move to a different parent wins over an existing
            // physical target, which wins over a physical source, and the last case covers a
            // source that is not physical.
            boolean isRenamedInsideRename = isRenameInsideRename(node, moveToNode);
            // The first three merge keys receive moveto twice, once in the second and once in the
            // third slot.
            if (isRenamedInsideRename) {
                m_generatedMessage = logger.format("config_mergeValidator_RENAME_INSIDE_RENAME", new Object[]{oldPath, moveto, moveto});
            } else if (moveToNode != null && moveToNode.isPhysical()) {
                // moveToNode may be null, so it is tested before isPhysical is called; a null
                // target falls through to the checks on the source node.
                m_generatedMessage = logger.format("config_mergeValidator_RENAME_EXIST", new Object[]{oldPath, moveto, moveto});
            } else if (node.isPhysical()) {
                // From this branch on the argument order flips to target first, then old path.
                m_generatedMessage = logger.format("config_mergeValidator_RENAME_CHANGE", new Object[]{moveto, oldPath});
            } else {
                m_generatedMessage = logger.format("config_mergeValidator_RENAME_NONE", new Object[]{moveto, oldPath});
            }
            
            // getDependentNodes may return null or an empty list, and both are treated as no
            // dependents.
            List depandents = node.getDependentNodes();
            if(depandents != null && depandents.size() > 0){
                // The dependents note is formatted from its key alone, with no arguments, and
                // joined to the chosen message with one space.
                m_generatedMessage += " " + logger.format("config_mergeValidator_RENAME_HAS_DEPANDENTS");
            } 
        }
        // In merge mode the code returned is always 18, whatever message was chosen.
        return new FixableType(m_generatedMessage, errorCode);
    }
    
    

    /**
     * Decides whether the node is prime, looking at the customized node when one exists and at the
     * node itself otherwise. A ConfigException from isPrime is swallowed and answered with false,
     * so the rename is then reported as not allowed.
     */
    private static boolean canRename(MutableNode node) {
        // The result of getCustomizedNode is cast to MutableNode, so it must be null or a
        // MutableNode.
        MutableNode custNode = (MutableNode) node.getCustomizedNode();

        try {
            // With no customized counterpart the node's own prime flag decides.
            if (custNode == null) {
                return node.isPrime();
            } else {
                return custNode.isPrime();
            }
        } catch (ConfigException e) {
            // Any failure while reading the prime flag is reported as not renamable instead of
            // being passed on to the caller.
            return false;
        }

    }
    
    /**
     * Tells whether the source and target of a rename sit under different parents. It returns
     * false when there is no target node, and false again if reading either parent throws a
     * ConfigException.
     */
    private static boolean isRenameInsideRename(MutableNode node, MutableNode moveToNode) {
        boolean isRenamedInsideRename = false;
        
        // Without a target node there is no second parent to compare, so the rename is not treated
        // as nested.
        if (moveToNode == null) {
            return false;
        }
        
        try {
            CNode nodeParent = null;
            CNode moveToParent = null;

            // The parents are read inside the try block because getParent may throw a
            // ConfigException.
            nodeParent = node.getParent();
            moveToParent = moveToNode.getParent();

            // Parents are compared by object identity with !=, so two distinct parent objects
            // count as different even if they stand for the same place in the tree.
            if (nodeParent != moveToParent) {
                isRenamedInsideRename = true;
            }

        } catch (ConfigException ce) {
            // A failed parent lookup is treated as not nested, which lets the caller go on to the
            // existence and physical checks.
            isRenamedInsideRename = false;
        }

        return isRenamedInsideRename;
    }
    
    /**
     * Builds the message for a value that changed from oldvalue to nodeValue. In diff mode a long
     * chain over the node name, and for some names the parent's name, returns a specific key and
     * code. Names without a branch fall through to the enum, array and generic checks at the end
     * of that block. The code after the diff block runs only in merge mode.
     */
    public static FixableType generateDiffChangeMessage(MutableNode node, String oldvalue, String nodeName, String nodeValue, boolean duringDiffMerge) throws ConfigException {
        
        String m_generatedMessage = null;
        // Stays 18 for every merge-mode result; each diff-mode branch sets its own code before
        // returning.
        int errorCode = 18;
        //Generate Change message
        if (!duringDiffMerge) {
            // Null values are turned into empty strings so that equals calls and message arguments
            // below never see null; an empty old value then reads as an addition and an empty new
            // value as a removal.
            if (oldvalue == null) {
                oldvalue = "";
            }
            if (nodeValue == null) {
                nodeValue = "";
            }
            // The descriptive texts md:description, md:display and md:comment are shown against
            // the parent node's display name with old value before new; codes 400, 401 and 402.
            if (node.getName().equals("md:description")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DESCRIPTION", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),oldvalue,nodeValue});
                errorCode = 400;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:display")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DISPLAY", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),oldvalue,nodeValue});
                errorCode = 401;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:comment")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_COMMENT", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),oldvalue,nodeValue});
                errorCode = 402;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:ishidden")) {
                // Only the exact string "true" selects the _TRUE key; "false", "", "TRUE" or any
                // other value selects the _FALSE key. The same rule holds for md:iscust,
                // md:isreadonly, md:ismandatory and md:issystem, with codes 403 to 412 in pairs.
                if (nodeValue.equals("true")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_HIDDEN_TRUE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 403;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_HIDDEN_FALSE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 404;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:iscust")) {
                if (nodeValue.equals("true")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_CUSTOMIZABLE_TRUE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 405;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_CUSTOMIZABLE_FALSE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 406;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:isreadonly")) {
                if (nodeValue.equals("true")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_READONLY_TRUE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 407;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_READONLY_FALSE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 408;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:ismandatory")) {
                if (nodeValue.equals("true")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_MANDATORY_TRUE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 409;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_MANDATORY_FALSE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 410;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:issystem")) {
                if (nodeValue.equals("true")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_SYSTEM_TRUE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 411;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_SYSTEM_FALSE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    errorCode = 412;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:include")) {
                // An md:include change reuses the segment key and code 413 of
                // generateDiffChangeSegmentMessage, with the parent's display name and the old and
                // new values.
                m_generatedMessage = logger.format("config_diffValidator_CHANGE_SEGMENT", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),oldvalue,nodeValue});
                errorCode = 413;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:inherit")) {
                // For md:inherit and md:instance the new value is passed before the old one, the
                // reverse of most other keys here; a key's placeholders depend on this order.
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_INHERIT", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),nodeValue,oldvalue});
                errorCode = 414;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:instance")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_INSTANCE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),nodeValue,oldvalue});
                errorCode = 415;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:type")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_TYPE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),oldvalue,nodeValue});
                errorCode = 416;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:max")) {
                // md:max and md:min are shown against the grandparent, the node that owns the
                // range element holding them, not against their direct parent.
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_RANGE_MAX", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                errorCode = 417;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:min")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_RANGE_MIN", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                errorCode = 418;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:increment")) {
                // The old value is tested first, so empty old means added (126) and empty new
                // means removed (232). With old "" and new "5" the result is the ADD key with
                // {"5", owner}; old "5" and new "" gives REMOVE with {"5", owner}; old "1" and new
                // "2" gives CHANGE with {owner, "1", "2"} and code 420. If both are empty the
                // addition wins.
                if (oldvalue.equals("")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_RANGE_INCREMENT", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 126;
                    return new FixableType(m_generatedMessage, errorCode);    
                } else if (nodeValue.equals("")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_RANGE_INCREMENT", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 232;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_RANGE_INCREMENT", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                    errorCode = 420;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:selectfrom")) {
                // For md:selectfrom the parent's name picks the group: md:reference,
                // md:childtemplate or md:proxy, each with add, remove and change codes; any other
                // parent gets the generic change message with code 459.
                if (node.getParent().getName().equals("md:reference")) {
                        if (oldvalue.equals("")) {
                            m_generatedMessage = logger.format("config_ValidateDiff_ADD_SELECTFROM_REFERENCE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                            errorCode = 103;
                            return new FixableType(m_generatedMessage, errorCode);
                        } else if (nodeValue.equals("")) {
                            m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_SELECTFROM_REFERENCE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                            errorCode = 210;
                            return new FixableType(m_generatedMessage, errorCode);
                        } else {
                            m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_SELECTFROM_REFERENCE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                            errorCode = 421;
                            return new FixableType(m_generatedMessage, errorCode);
                        }
                } else {
                    if (node.getParent().getName().equals("md:childtemplate")) {
                        // This group tests for a non-empty old value first, but the outcomes match
                        // the other groups: empty old means added (104) even when the new value is
                        // also empty, empty new means removed (211), and otherwise changed (422).
                        if (!oldvalue.equals("")) {
                            if (nodeValue.equals("")) {
                                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_SELECTFROM_CHILD_TEMPLATE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                                errorCode = 211;
                                return new FixableType(m_generatedMessage, errorCode);
                            } else {
                                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_SELECTFROM_CHILD_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                                errorCode = 422;
                                return new FixableType(m_generatedMessage, errorCode);
                            }
                        } else {
                            m_generatedMessage = logger.format("config_ValidateDiff_ADD_SELECTFROM_CHILD_TEMPLATE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                            errorCode = 104;
                            return new FixableType(m_generatedMessage, errorCode);
                        }
                    } else {
                        if (node.getParent().getName().equals("md:proxy")) {
                            if (oldvalue.equals("")) {
                                m_generatedMessage = logger.format("config_ValidateDiff_ADD_SELECTFROM_PROXY", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                                errorCode = 105;
                                return new FixableType(m_generatedMessage, errorCode);
                            } else if (nodeValue.equals("")) {
                                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_SELECTFROM_PROXY", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                                errorCode = 212;
                                return new FixableType(m_generatedMessage, errorCode);
                            } else {
                                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_SELECTFROM_PROXY", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                                errorCode = 423;
                                return new FixableType(m_generatedMessage, errorCode);
                            }
                        } else {
                            // The generic change key receives the caller's nodeName rather than a
                            // display name computed here, and code 459.
                            m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[] {nodeName,oldvalue,nodeValue});
                            errorCode = 459;
                            return new FixableType(m_generatedMessage, errorCode);
                        }
                    }
                }
            } else if (node.getName().equals("md:nameexpr")) {
                if (node.getParent().getName().equals("md:reference")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_NAME_EXPR_REFERENCE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 109;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NAME_EXPR_REFERENCE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 215;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_NAME_EXPR_REFERENCE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 424;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_NAME_EXPR_CHILD_TEMPLATE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 110;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NAME_EXPR_CHILD_TEMPLATE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 216;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_NAME_EXPR_CHILD_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 425;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else if (node.getParent().getName().equals("md:proxy")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_NAME_EXPR_PROXY", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 111;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NAME_EXPR_PROXY", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 217;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_NAME_EXPR_PROXY", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 426;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[] {nodeName,oldvalue,nodeValue});
                    errorCode = 459;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:actionname")) {
                // Has no proxy branch, so md:actionname under md:proxy falls to the generic change
                // message. A removal uses the same key and code as generateDiffForDiffRemoveMessage;
                // a change uses 442 under md:reference and 444 under md:childtemplate.
                if (node.getParent().getName().equals("md:reference")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_ACTION_NAME_REFERENCE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 107;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ACTION_NAME_REFERENCE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 213;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_ACTION_NAME_EXPR_REFERENCE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 442;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_ACTION_NAME_CHILD_TEMPLATE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 108;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ACTION_NAME_CHILD_TEMPLATE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 214;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_ACTION_NAME_EXPR_CHILD_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 444;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[] {nodeName,oldvalue,nodeValue});
                    errorCode = 459;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:exclude")) {
                if (node.getParent().getName().equals("md:reference")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXCLUDE_REFERENCE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 112;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXCLUDE_REFERENCE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 218;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXCLUDE_REFERENCE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 427;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXCLUDE_CHILD_TEMPLATE", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 113;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXCLUDE_CHILD_TEMPLATE", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 219;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXCLUDE_CHILD_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 428;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else if (node.getParent().getName().equals("md:proxy")) {
                    if (oldvalue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXCLUDE_PROXY", new Object[] {nodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 114;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else if (nodeValue.equals("")) {
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXCLUDE_PROXY", new Object[] {oldvalue,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                        errorCode = 220;
                        return new FixableType(m_generatedMessage, errorCode);
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXCLUDE_PROXY", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                        errorCode = 429;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[] {nodeName,oldvalue,nodeValue});
                    errorCode = 459;
                    return new FixableType(m_generatedMessage, errorCode);
                }
            } else if (node.getName().equals("md:extend")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXTEND", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                errorCode = 430;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:extendtype")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXTEND_TYPE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                errorCode = 431;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:packageversion")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_PKG_VERSION", new Object[] {oldvalue,nodeValue});
                errorCode = 432;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:checksum")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHECKSUM", new Object[] {oldvalue,nodeValue});
                errorCode = 433;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:dispalyasenum")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DISPLAY_AS_ENUM", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),oldvalue,nodeValue});
                errorCode = 434;
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:expression")) {
                // setting message
                MutableNode parent = (MutableNode) node.getParent();
                // The expression's parent decides the key: a non-metadata parent gives 435, a
                // metadata parent gives 436 with that parent's display name as an extra first
                // argument. A null parent matches neither and falls through to the array and
                // generic checks below.
                if ((parent != null) && !parent.isMetadata()) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXPRESSION", new Object[] {ConfigUtil.getNodeNameToDisplay(getNodeIncludeMetadata(node)),oldvalue,nodeValue});
                    errorCode = 435;
                    return new FixableType(m_generatedMessage, errorCode);
                } else {
                    if ((parent != null) && parent.isMetadata()) {
                        // getNodeIncludeMetadata climbs from the expression node past its metadata
                        // ancestors, so the second argument names the first non-metadata node
                        // above it.
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_EXPRESSION_OF_METADATA", new Object[] {ConfigUtil.getNodeNameToDisplay(parent),ConfigUtil.getNodeNameToDisplay(getNodeIncludeMetadata(node)),oldvalue,nodeValue});
                        errorCode = 436;
                        return new FixableType(m_generatedMessage, errorCode);
                    }
                }
             }
             // Reached only for names without a returning branch above. A node whose grandparent
             // is md:enum is the val or desc child of one entry; the entry's other child is read
             // for context, and the owner of the enum list, one level higher, is displayed.
             if(node.getParent() != null && (node.getParent().getParent()!=null) && node.getParent().getParent().getName().equals("md:enum")) {
                 if(node.getName().equals("val")){
                     // A changed val is shown with its sibling desc (437), and a changed desc with
                     // its sibling val (438). Any other child name under an enum entry falls
                     // through to the array checks.
                     m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_VALID_VALUE_VAL", new Object[]   {node.getParent().getChildNode("desc").getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent().getParent()),oldvalue,nodeValue});
                     errorCode = 437;
                     return new FixableType(m_generatedMessage, errorCode); 
                 }
                 else if(node.getName().equals("desc")) {
                     m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_VALID_VALUE_DESC", new Object[] {node.getParent().getChildNode("val").getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent().getParent()),oldvalue,nodeValue});
                     errorCode = 438;
                     return new FixableType(m_generatedMessage, errorCode);    
                 } 
             }
             // The array tests run in this order: the node is itself an array element (439), the
             // node is a cell inside an array element (440), or the node is a column of an array
             // template (441). The first match wins.
             if(node.isArrayElement()) {
                 m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_ARRAY_ELEMENT", new Object[] {ConfigUtil.getNodeNameToDisplay(node),oldvalue,nodeValue});
                 errorCode = 439;
                 return new FixableType(m_generatedMessage, errorCode);
             } else if ( (node.getParent() != null) && ((MutableNode)node.getParent()).isArrayElement()){
                 // The cell message names the row's display name first and the cell's second,
                 // while the column message below puts the column before the template.
                 m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_ARRAY_ELEMENT_CELL", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),ConfigUtil.getNodeNameToDisplay(node),oldvalue,nodeValue});
                 errorCode = 440;
                 return new FixableType(m_generatedMessage, errorCode);
             } else if ( (node.getParent() != null) && ((MutableNode)node.getParent()).isArrayTemplate()){
                 m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_ARRAY_COLUMN", new Object[] {ConfigUtil.getNodeNameToDisplay(node),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),oldvalue,nodeValue});
                 errorCode = 441;
                 return new FixableType(m_generatedMessage, errorCode);
             } else {
                // Every remaining diff-mode change ends here with code 459, so the diff block
                // always returns before the code below.
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[] {nodeName,oldvalue,nodeValue});
                errorCode = 459;
                return new FixableType(m_generatedMessage, errorCode);
             }
        }
        // Reached only when duringDiffMerge is true, since every diff-mode path above returns.
        // Physical nodes are split into array elements other than row nodes, md:isgroup and
        // everything else.
        if(node.isPhysical()) {
            // if this is array element and we don't change the row - all the array will be changed
            if(node.isArrayElement() && !node.getName().equals("row")) {
                // Array elements other than nodes named row get the element message with the node
                // name and the old value; a node named row takes the general branch further down.
                String msg = "";
                if (duringDiffMerge) {
                    msg = logger.format("config_ValidateMerge_CHANGE_CHANGE_ELEMENT", new Object[]{nodeName, oldvalue});    
                } else {
                    msg = logger.format("config_ValidateDiff_CHANGE_CHANGE_ELEMENT", new Object[]{nodeName, oldvalue});    
                }
                
                // If we are in validation rule and change values we want it to change all the array
                if (node.getName().equals("md:validation")) { 
                    // An md:validation element replaces the element message with one that names
                    // ConfigConstants.VALIDATION_RULE_LABEL instead of the node.
                    if (duringDiffMerge) {
                        msg = logger.format("config_ValidateMerge_CHANGE_CHANGE", new Object[]{ConfigConstants.VALIDATION_RULE_LABEL});                    
                    } else {
                        msg = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[]{ConfigConstants.VALIDATION_RULE_LABEL});
                    }
                }
                
                m_generatedMessage = msg;
            } else if (node.getName().equals("md:isgroup")) {
                // In merge mode oldvalue is used as given, with no null-to-empty step, so it must
                // be non-null here. An old value of exactly "true" means the group flag went to
                // false, and any other value means it went to true.
                if(oldvalue.equals("true")){
                    if (duringDiffMerge) {
                        m_generatedMessage = logger.format("config_ValidateMerge_CHANGE_GROUP_TO_FALSE",  new Object[]{ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_GROUP_TO_FALSE",  new Object[]{ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    }
                } else {
                    if (duringDiffMerge) {
                        m_generatedMessage = logger.format("config_ValidateMerge_CHANGE_GROUP_TO_TRUE",  new Object[]{ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    } else {
                        m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_GROUP_TO_TRUE",  new Object[]{ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    }
                }
            } else {
                // Every other physical node gets the merge change key with only the node name as
                // argument.
                if (duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateMerge_CHANGE_CHANGE", new Object[]{nodeName});
                } else if (node.getName().equals("md:ishidden")) { 
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGED_HIDDEN", new Object[]{node.getParent().getName(), !node.getBoolean()});
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE", new Object[]{nodeName});
                }
            }
        } else if (node.getName().equals("md:iscust")) {
            // Non-physical md:iscust nodes: in merge mode the outcome rests on
            // DiffValidator.changeWasDoneInCust for the parent. When it returns true the merge
            // CHANGE_NONE message is built with the new value before the old; when false the
            // message stays null.
            if (oldvalue.equals("false") && !duringDiffMerge) {
                MutableNode parent = (MutableNode) node.getParent();
                // setting message
                m_generatedMessage = ConfigUtil.getNodeNameToDisplay(parent) + " was changed to customizable";
            } else if (DiffValidator.changeWasDoneInCust((MutableNode) node.getParent())) {
                if (duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateMerge_CHANGE_NONE", new Object[] {nodeName, nodeValue,
                            oldvalue});
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_NONE", new Object[] {nodeName, nodeValue,
                            oldvalue});
                }
            } else {
                if (!duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE", new Object[] {nodeName});
                }
            }

        } else if (node.getName().equals("md:isreadonly")) {
            // Same pattern for md:isreadonly, but the parent is checked with
            // DiffValidator.changeWasDoneInValuesInCust instead.
            if (oldvalue.equals("true") && !duringDiffMerge) {
                MutableNode parent = (MutableNode) node.getParent();
                // setting message
                m_generatedMessage = ConfigUtil.getNodeNameToDisplay(parent) + " was changed to read only false";
            } else if (DiffValidator.changeWasDoneInValuesInCust((MutableNode) node.getParent())) {
                if (duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateMerge_CHANGE_NONE", new Object[] {nodeName, nodeValue,
                            oldvalue});
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_NONE", new Object[] {nodeName, nodeValue,
                            oldvalue});
                }
            } else {
                if (!duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE", new Object[] {nodeName});
                }
            }

        } else if (!duringDiffMerge) {
            // Any other non-physical node gets no message in merge mode, so the result carries a
            // null message and code 18.
            m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_NONE", new Object[] {nodeName, nodeValue, oldvalue});
        }

        // Unlike generateDiffAddMessage, this method has no fallback for a null message, so
        // callers of the merge path may receive a FixableType with null text.
        return new FixableType(m_generatedMessage, errorCode);
    }
    
    
    /**
     * Builds the diff message for a node that was removed, with no merge mode. The removed node's
     * name, and for some names its parent's name, picks the key and code. deletedNodeParent
     * supplies the display owner, and deletedNodeValue is the value that was removed. Names with
     * no branch of their own end at the generic removal message with code 200.
     */
    public static FixableType generateDiffForDiffRemoveMessage(MutableNode deletedNode, 
            String deletedNodeName,String deletedNodeValue,MutableNode deletedNodeParent) throws ConfigException {
        
        String m_generatedMessage = null;
        
            // Removing a descriptive text is reported with the change keys and codes 400 to 402 of
            // generateDiffChangeMessage, passing the removed value as old and "" as new.
            if (deletedNode.getName().equals("md:description")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DESCRIPTION", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent),deletedNodeValue,""});
                return new FixableType(m_generatedMessage,400);
            } else if (deletedNode.getName().equals("md:display")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DISPLAY", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent),deletedNodeValue,""});
                return new FixableType(m_generatedMessage,401);
            } else if (deletedNode.getName().equals("md:comment")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_COMMENT", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent),deletedNodeValue,""});
                return new FixableType(m_generatedMessage,402);
            } else if (deletedNode.getName().equals("md:ishidden")) {
                // A removed flag is reported through the opposite key of its removed value: a
                // removed "false" gives the _TRUE key, and any other value, including "true",
                // gives the _FALSE key. deletedNodeValue must be non-null for these equals calls.
                if (deletedNodeValue.equals("false")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_HIDDEN_TRUE",
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,403);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_HIDDEN_FALSE",
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,404);
                }
            } else if (deletedNode.getName().equals("md:iscust")) {
                if (deletedNodeValue.equals("false")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_CUSTOMIZABLE_TRUE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,405);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_CUSTOMIZABLE_FALSE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,406);
                }
            } else if (deletedNode.getName().equals("md:isreadonly")) {
                if (deletedNodeValue.equals("false")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_READONLY_TRUE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,407);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_READONLY_FALSE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,408);
                }
            } else if (deletedNode.getName().equals("md:ismandatory")) {
                if (deletedNodeValue.equals("false")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_MANDATORY_TRUE",
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,409);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_MANDATORY_FALSE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,410);
                }
            } else if (deletedNode.getName().equals("md:issystem")) {
                if (deletedNodeValue.equals("false")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_SYSTEM_TRUE",
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,411);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_CHANGE_SYSTEM_FALSE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,412);
                }
            } else if (deletedNode.getName().equals("md:include")) {
                m_generatedMessage = logger.format("config_diffValidator_CHANGE_SEGMENT",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent),deletedNodeValue,""});
                return new FixableType(m_generatedMessage,413);
                
            } else if (deletedNode.getName().equals("md:inherit")) {
                // The removed reference is a path relative to the parent's path;
                // relativeToAbsoluteConfig turns it into an absolute path before it is shown.
                // md:instance is handled the same way with code 451.
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_INHERIT",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent),
                        ConfigUtil.relativeToAbsoluteConfig(deletedNode.getParent().getPath(), deletedNode.getString())});
                return new FixableType(m_generatedMessage,450);
            } else if (deletedNode.getName().equals("md:instance")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_INSTANCE", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent),
                        ConfigUtil.relativeToAbsoluteConfig(deletedNode.getParent().getPath(), deletedNode.getString())});
                return new FixableType(m_generatedMessage,451);
            } else if (deletedNode.getName().equals("md:type")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_TYPE",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,457);
            } else if (deletedNode.getName().equals("md:range")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_RANGE",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,208);
            } else if (deletedNode.getName().equals("md:reference")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_REFERENCE", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,209);
            } else if (deletedNode.getName().equals("md:childtemplate")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHILD_TEMPLATE", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,452);
            } else if (deletedNode.getName().equals("md:proxy")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_PROXY", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,453);
            } else if (deletedNode.getName().equals("md:selectfrom")) {
                // The group is chosen from the removed node's own parent, while the owner shown is
                // the parent of the deletedNodeParent argument, so callers must pass the node's
                // real parent for the two to agree.
                if (deletedNode.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_SELECTFROM_REFERENCE", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,210);
                } else if (deletedNode.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_SELECTFROM_CHILD_TEMPLATE", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,211);
                } else if (deletedNode.getParent().getName().equals("md:proxy")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_SELECTFROM_PROXY", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,212);
                } else {
                    // A selectfrom under any other parent falls back to the generic removal key
                    // with the removed node's display name and code 200; md:actionname,
                    // md:nameexpr and md:exclude do the same below.
                    m_generatedMessage =  logger.format("config_ValidateDiff_REMOVE_CHANGED", new Object[] { ConfigUtil.getNodeNameToDisplay(deletedNode)});
                    return new FixableType(m_generatedMessage,200);
                }
            } else if (deletedNode.getName().equals("md:actionname")) {
                if (deletedNode.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ACTION_NAME_REFERENCE", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,213);
                } else if (deletedNode.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ACTION_NAME_CHILD_TEMPLATE",
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,214);
                } else {
                    m_generatedMessage =  logger.format("config_ValidateDiff_REMOVE_CHANGED",
                            new Object[] { ConfigUtil.getNodeNameToDisplay(deletedNode)});
                    return new FixableType(m_generatedMessage,200);
                }
            } else if (deletedNode.getName().equals("md:nameexpr")) {
                if (deletedNode.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NAME_EXPR_REFERENCE",
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,215);
                } else if (deletedNode.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NAME_EXPR_CHILD_TEMPLATE", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,216);
                } else if (deletedNode.getParent().getName().equals("md:proxy")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NAME_EXPR_PROXY",
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,217);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHANGED", new Object[] { ConfigUtil.getNodeNameToDisplay(deletedNode)});
                    return new FixableType(m_generatedMessage,200);
                }
            } else if (deletedNode.getName().equals("md:exclude")) {
                if (deletedNode.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXCLUDE_REFERENCE", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,218);
                } else if (deletedNode.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXCLUDE_CHILD_TEMPLATE", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,219);
                } else if (deletedNode.getParent().getName().equals("md:proxy")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXCLUDE_PROXY", 
                            new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                    return new FixableType(m_generatedMessage,220);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHANGED", new Object[] { ConfigUtil.getNodeNameToDisplay(deletedNode)});
                    return new FixableType(m_generatedMessage,200);
                }
            } else if (deletedNode.getName().equals("md:extend")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXTEND",
                        new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                return new FixableType(m_generatedMessage,221);
            } else if (deletedNode.getName().equals("md:isgroup")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_IS_GROUP",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,454);
            } else if (deletedNode.getName().equals("md:packageversion")) {
                // Package version and checksum removals show the node's own string value, read
                // with getString, not the deletedNodeValue argument.
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_PKG_VERSION", new Object[] {deletedNode.getString()});
                return new FixableType(m_generatedMessage,222);
            } else if (deletedNode.getName().equals("md:checksum")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHECKSUM", new Object[] {deletedNode.getString()});
                return new FixableType(m_generatedMessage,223);
            } else if (deletedNode.getName().equals("md:dispalyasenum")) {
                // Removing md:dispalyasenum is reported as a change from "true" to "false" with
                // code 434, the opposite of the add case in generateDiffAddMessage.
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DISPLAY_AS_ENUM", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent()),"true","false"});
                return new FixableType(m_generatedMessage,434);
            } else if (deletedNode.getName().equals("md:expression")) {
                // The expression's owner is found by climbing past metadata ancestors with
                // getNodeIncludeMetadata, and the removed value comes first.
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_EXPRESSION", 
                        new Object[] {deletedNodeValue,ConfigUtil.getNodeNameToDisplay(getNodeIncludeMetadata(deletedNode))});
                return new FixableType(m_generatedMessage,224);
            } else if ( (deletedNode.getParent() != null) && deletedNode.getParent().getName().equals("md:enum")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_VALID_VALUE", 
                        new Object[] {deletedNode.getChildNode("val").getString() , deletedNode.getChildNode("desc").getString() ,
                        ConfigUtil.getNodeNameToDisplay((MutableNode)deletedNodeParent.getParent())});
                return new FixableType(m_generatedMessage,225);
            } else if (deletedNode.isArrayElement() && !deletedNode.getName().equals("md:validation")) {
                // Builds a readable list of the removed element's cells. For cells displayed as
                // colA with value "1" and colB with a null value, the result is { colA="1" colB=""
                // }.
                List cells = deletedNode.getChildren();
                Iterator iter = cells.iterator();
                String cell = "{ ";
    
                // we support for one cell with put its name as the array instead of row
                if (cells.size() != 0) {
                    // Each child is cast to MutableNode, so all children of an array element must
                    // be MutableNode instances.
                    MutableNode tmp = null;
                    while (iter.hasNext()) {
                        tmp = (MutableNode) iter.next();
                        // metadata should be filtered
                        if (!tmp.isMetadata()) {
                            // Metadata children are skipped, so only data cells appear in the
                            // list; a null cell value is written as an empty pair of quotes.
                            cell += ConfigUtil.getNodeNameToDisplay(tmp) + "=\"";
    
                            String value = tmp.getString();
                            if (value == null) {
                                value = "";
                            }
                            cell += value + "\" ";
                        }
                    }
                } else {
                    // An element with no children is shown as a single pair made of its own
                    // display name and value, giving for example { el="x" }.
                    cell += ConfigUtil.getNodeNameToDisplay(deletedNode) + "=\"";
    
                    String value = deletedNode.getString();
                    if (value == null) {
                        value = "";
                    }
                    cell += value + "\" ";
                }
    
                // The closing brace completes the list, which is passed as the first argument with
                // the element's display name second; code 226.
                cell += "}";
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ARRAY_ELEMENT", 
                        new Object[] { cell , ConfigUtil.getNodeNameToDisplay(deletedNode)});
                return new FixableType(m_generatedMessage,226);
            } else if (deletedNode.getName().equals("md:isarray")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ARRAY_ARRAY",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,455);
            } else if (deletedNode.getName().equals("md:arrayAsNode")) {
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ARRAY_NODE",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,456);
            } else if ( (deletedNodeParent != null) && deletedNodeParent.isArrayTemplate()){
                m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ARRAY_COLUMN",
                        new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNode),ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                return new FixableType(m_generatedMessage,227);
            } else if (deletedNode.isArrayTemplate()) {
                // A template that has an md:arrayAsNode child is reported with the node-template
                // key (228), any other template with the plain template key (229).
                if (deletedNode.getChildNode("md:arrayAsNode")!= null) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ARRAY_NODE_TEMPLATE", 
                            new Object[] {ConfigUtil.getNodeNameToDisplay(deletedNode),ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,228);
                } else {
                    m_generatedMessage =  logger.format("config_ValidateDiff_REMOVE_ARRAY_TEMPLATE", 
                            new Object[] { ConfigUtil.getNodeNameToDisplay(deletedNode),ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,229);
                }
            } else if (deletedNode.getName().equals("md:validation")) {
                // An md:ignoreclass child takes precedence over md:rule. Both forms read
                // md:severity, and the rule form also reads md:description, so those children must
                // exist. A validation with neither child drops to the generic message.
                if (deletedNode.getChildNode("md:ignoreclass") != null) {    
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_VALIDATION_IGNORECLASS",
                            new Object[] { deletedNode.getChildNode("md:ignoreclass").getString(),deletedNode.getChildNode("md:severity").getString(),
                            ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,230);
                } else if (deletedNode.getChildNode("md:rule") != null) {
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_VALIDATION_RULE", 
                            new Object[] { deletedNode.getChildNode("md:rule").getString(),deletedNode.getChildNode("md:description").getString(),
                            deletedNode.getChildNode("md:severity").getString(),ConfigUtil.getNodeNameToDisplay(deletedNodeParent)});
                    return new FixableType(m_generatedMessage,231);
                }
            }
               
            // Catch-all for every removed node without a branch above, including a validation with
            // neither ignoreclass nor rule: the generic removal key with code 200.
            m_generatedMessage =  logger.format("config_ValidateDiff_REMOVE_CHANGED", new Object[] { ConfigUtil.getNodeNameToDisplay(deletedNode)});
            
            return new FixableType(m_generatedMessage, 200);
        }
    
    
    /**
     * Builds the removal message used in both diff and merge flows. The node is split first by
     * isPhysical, then by whether it is an array element other than a row, then by whether the
     * removed value is empty. Diff mode assigns codes 200 to 207 and 419 or 458, while every
     * merge-mode branch keeps code 18.
     */
    public static FixableType generateDiffRemoveMessage(MutableNode node, String nodeName, 
            String nodeValue, boolean duringDiffMerge) throws ConfigException {
        
        String m_generatedMessage = null;
        int errorCode = 18;
        
       
        // Physical nodes are handled here and the rest in the else part. Within each part, array
        // elements other than row nodes get element-specific keys.
        if(node.isPhysical()) {
            // A node named row is excluded from the element keys and takes the general branch
            // below.
            if(node.isArrayElement() && !node.getName().equals("row")) {
                if (duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_ELEMENT_CHANGE", new Object[] {nodeName, nodeValue});
                } else {
                    errorCode = 201;
                    m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ELEMENT_CHANGE", new Object[] {nodeName, nodeValue});
                }
            } else {
                // In merge mode any other physical node gets the single merge key with the node
                // name; diff mode splits further.
                if (duringDiffMerge) {
                    m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_CHANGED", new Object[] {nodeName});
                } else {
                    // A node that has an md:type child is reported as a removed parameter (202),
                    // before the name checks for md:ishidden and md:description.
                    if (node.getChildNode("md:type") != null) {
                        errorCode = 202;
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHANGED_PARAMETER", new Object[] {nodeName});
                    } else {
                        // The hidden message receives the parent's raw name and the negation of
                        // the node's boolean value; a node holding true is shown with false.
                        if (node.getName().equals("md:ishidden")) {
                            errorCode = 419;
                            m_generatedMessage = logger.format("config_ValidateDiff_CHANGED_HIDDEN", new Object[] {node.getParent().getName(), !node.getBoolean()});
                        }
                        else if (node.getName().equals("md:description")) {
                            errorCode = 203;
                            m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHANGED_DESCRIPTION", new Object[] {node.getParent().getName()});
                        } else {
                            errorCode = 200;
                            m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_CHANGED", new Object[] {nodeName});
                        }
                    }
                }
            }
        } else {
            // nodeValue is compared with equals, so it must be non-null; an empty value selects
            // the _NONE keys and any other value the _WITH_VALUE keys.
            if(nodeValue.equals("")){
                // An md:validation node is named by ConfigConstants.VALIDATION_RULE_LABEL instead
                // of its own name, and is tested before the array-element check.
                if (node.getName().equals("md:validation")) {
                    if (duringDiffMerge) {
                        m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_NONE", new Object[] {ConfigConstants.VALIDATION_RULE_LABEL});
                    } else {
                        errorCode = 204;
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NONE", new Object[] {ConfigConstants.VALIDATION_RULE_LABEL});
                    }
                } else {
                    // Array elements other than row nodes get the element key (205 in diff mode);
                    // any other node gets the general key (204).
                    if (node.isArrayElement() && !node.getName().equals("row")) {
                        if (duringDiffMerge) {
                            m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_ELEMENT_NONE", new Object[] {nodeName});
                        } else {
                            errorCode = 205;
                            m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ELEMENT_NONE", new Object[] {nodeName});
                        }
                    } else {
                        if (duringDiffMerge) {
                            m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_NONE", new Object[] {nodeName});
                        } else {
                            errorCode = 204;
                            m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NONE", new Object[] {nodeName});
                        }
                    }
                }
            } else {
                // With a value present, array elements other than row nodes show the name and the
                // removed value (206).
                if (node.isArrayElement() && !node.getName().equals("row")) {
                    if (duringDiffMerge) {
                        m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_ELEMENT_NONE_WITH_VALUE", new Object[] {nodeName, nodeValue});
                    } else {
                        errorCode = 206;
                        m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_ELEMENT_NONE_WITH_VALUE", new Object[] {nodeName, nodeValue});
                    }
                } else {
                    // A non-physical md:isgroup removal is reported as the group flag going to
                    // false (458 in diff mode) against the parent's display name; other nodes get
                    // the removed-with-value key (207).
                    if (node.getName().equals("md:isgroup")) {
                        if (duringDiffMerge) {
                            m_generatedMessage = logger.format("config_ValidateMerge_CHANGE_GROUP_TO_FALSE",  new Object[]{ConfigUtil.getNodeNameToDisplay(((MutableNode)node.getParent()))});
                        } else {
                            errorCode = 458;
                            m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_GROUP_TO_FALSE",  new Object[]{ConfigUtil.getNodeNameToDisplay(((MutableNode)node.getParent()))});
                        }
                    } else {
                        if (duringDiffMerge) {
                            m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_NONE_WITH_VALUE", new Object[] {nodeName, nodeValue});
                        } else {
                            errorCode = 207;
                            m_generatedMessage = logger.format("config_ValidateDiff_REMOVE_NONE_WITH_VALUE", new Object[] {nodeName, nodeValue});
                        }
                    }
                }
            }
        }

        // When duringDiffMerge is true no branch changes the code, so merge results always carry
        // 18.
        return new FixableType(m_generatedMessage, errorCode);
    }
    
    
    
    //Generate Remove Inheritance message
    public static FixableType generateDiffRemoveInheritanceMessage(MutableNode node, String nodeName) throws ConfigException {
        
        String m_generatedMessage = null;
        int errorCode = 18;
        
        // Picks the customized variant of the merge key for physical nodes and the plain one
        // otherwise; the code is always 18.
        if (node.isPhysical()) {
            m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_INHERITANCE_CUSTOMIZED", new Object[] {nodeName});
        } else {
            m_generatedMessage = logger.format("config_ValidateMerge_REMOVE_INHERITANCE", new Object[] {nodeName});
        }
        
        return new FixableType(m_generatedMessage, errorCode);
    }
    
    
    /**
     * Builds the message for an added node. In diff mode the chain over the node's name returns a
     * specific key and code; unmatched names get the special-element key with 106. In merge mode
     * the message depends on isPhysical, on whether the node has the same type as customNode, and
     * on array membership. Any path that leaves the message null or empty gets the default key
     * with code 499.
     */
    public static FixableType generateDiffAddMessage(MutableNode node, MutableNode customNode, String nodeName,  boolean duringDiffMerge) throws ConfigException {
        String m_generatedMessage = null;
        int errorCode = 18;
        
        if (!duringDiffMerge) {
            // The descriptive texts are reported with the change keys and codes of
            // generateDiffChangeMessage, with "" as the old value and the node's own string as the
            // new one.
            if (node.getName().equals("md:description")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DESCRIPTION", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),"",node.getString()});
                return new FixableType(m_generatedMessage,400);
            } else if (node.getName().equals("md:display")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DISPLAY", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),"",node.getString()});
                return new FixableType(m_generatedMessage,401);
            } else if (node.getName().equals("md:comment")) {
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_COMMENT", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),"",node.getString()});
                return new FixableType(m_generatedMessage,402);
            } else if (node.getName().equals("md:inherit")) {
                // The added path is resolved against the parent's path with
                // relativeToAbsoluteConfig, as the removal message does; md:instance uses code
                // 446.
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_INHERIT", 
                        new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),
                        ConfigUtil.relativeToAbsoluteConfig(node.getParent().getPath(), node.getString())});
                return new FixableType(m_generatedMessage,445);
            } else if (node.getName().equals("md:instance")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_INSTANCE",
                        new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),
                        ConfigUtil.relativeToAbsoluteConfig(node.getParent().getPath(), node.getString())});
                return new FixableType(m_generatedMessage,446);
            } else if (node.getName().equals("md:type")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_TYPE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()),node.getString()});
                return new FixableType(m_generatedMessage,447);
            } else if (node.getName().equals("md:range")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_RANGE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,101);
            } else if (node.getName().equals("md:reference")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_REFERENCE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,102);
            } else if (node.getName().equals("md:childtemplate")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_CHILD_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,448);
            } else if (node.getName().equals("md:proxy")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_PROXY", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,449);
            } else if (node.getName().equals("md:selectfrom")) {
                // The four groups md:selectfrom, md:actionname, md:nameexpr and md:exclude set the
                // code inside each branch and return once at the end of their block. md:actionname
                // has no md:proxy case.
                if (node.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_SELECTFROM_REFERENCE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 103;
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_SELECTFROM_CHILD_TEMPLATE",new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 104;
                } else if (node.getParent().getName().equals("md:proxy")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_SELECTFROM_PROXY",new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 105;
                } else {
                    // A parent of any other kind gives the special-element key with code 106, the
                    // same result as the final fallback of diff mode.
                    m_generatedMessage = logger.format("config_ValidateDiff_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                    errorCode = 106;
                }
              return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:actionname")) {
                if (node.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_ACTION_NAME_REFERENCE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 107;
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_ACTION_NAME_CHILD_TEMPLATE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 108;
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                    errorCode = 106;
                }
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:nameexpr")) {
                if (node.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_NAME_EXPR_REFERENCE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 109;
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_NAME_EXPR_CHILD_TEMPLATE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 110;
                } else if (node.getParent().getName().equals("md:proxy")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_NAME_EXPR_PROXY", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 111;
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                    errorCode = 106;
                }
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:exclude")) {
                if (node.getParent().getName().equals("md:reference")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXCLUDE_REFERENCE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 112;
                } else if (node.getParent().getName().equals("md:childtemplate")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXCLUDE_CHILD_TEMPLATE", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 113;
                } else if (node.getParent().getName().equals("md:proxy")) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXCLUDE_PROXY", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                    errorCode = 114;
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                    errorCode = 106;
                }
                return new FixableType(m_generatedMessage, errorCode);
            } else if (node.getName().equals("md:extend")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXTEND", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                return new FixableType(m_generatedMessage,115);
            } else if (node.getName().equals("md:isgroup")) {
                // The added group flag is shown against the parent's display name with code 442.
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_IS_GROUP", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,442);
            } else if (node.getName().equals("md:packageversion")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_PKG_VERSION", new Object[] {node.getString()});
                return new FixableType(m_generatedMessage,116);
            } else if (node.getName().equals("md:checksum")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_CHECKSUM", new Object[] {node.getString()});
                return new FixableType(m_generatedMessage,117);
            } else if (node.getName().equals("md:dispalyasenum")) {
                // Adding md:dispalyasenum is reported as a change from "false" to "true" with code
                // 434, the mirror of the removal case.
                m_generatedMessage = logger.format("config_ValidateDiff_CHANGE_DISPLAY_AS_ENUM", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent()),"false","true"});
                return new FixableType(m_generatedMessage,434);
            } else if (node.getName().equals("md:expression")) {
                // The added expression is shown first and its owner second, the owner found by
                // climbing past metadata ancestors.
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_EXPRESSION", new Object[] {node.getString(),ConfigUtil.getNodeNameToDisplay(getNodeIncludeMetadata(node))});
                return new FixableType(m_generatedMessage,118);
            } else if ( (node.getParent() != null) && node.getParent().getName().equals("md:enum")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_VALID_VALUE", new Object[] {node.getChildNode("val").getString() , node.getChildNode("desc").getString() ,ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent().getParent())});
                return new FixableType(m_generatedMessage,119);
            } else if (node.isArrayElement() && !node.getName().equals("md:validation")) {
                List cells = node.getChildren();
                Iterator iter = cells.iterator();
                String cell = "{ ";
    
                //we support for one cell with put its name as the array instead of row
                if(cells.size() != 0) {
                    // Children are cast to MutableNode and null cell values are shown as "",
                    // exactly as in the removal message.
                    MutableNode tmp = null;
                    while(iter.hasNext()) {
                        tmp = (MutableNode)iter.next();
                        //metadata should be filtered  
                        if(!tmp.isMetadata()){
                            cell += ConfigUtil.getNodeNameToDisplay(tmp) + "=\"";
                            
                            String value = tmp.getString();
                            if(value == null) {
                                value = "";
                            }
                            cell += value + "\" ";
                        }
                    }
                } else{
                    cell += ConfigUtil.getNodeNameToDisplay(node) + "=\"";
                    
                    String value = node.getString();
                    if(value == null) {
                        value = "";
                    }
                    cell += value + "\" ";
                }
                
                cell += "}";
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_ARRAY_ELEMENT", new Object[] { cell , ConfigUtil.getNodeNameToDisplay(node) });
                return new FixableType(m_generatedMessage,120);
            } else if (node.getName().equals("md:isarray")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_ARRAY_ARRAY", new Object[] {ConfigUtil.getNodeNameToDisplay(node)});
                return new FixableType(m_generatedMessage,443);
            } else if (node.getName().equals("md:arrayAsNode")) {
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_ARRAY_NODE", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,444);
            } else if ( (node.getParent() != null) && ((MutableNode)node.getParent()).isArrayTemplate()){
                m_generatedMessage = logger.format("config_ValidateDiff_ADD_ARRAY_COLUMN", new Object[] {ConfigUtil.getNodeNameToDisplay(node),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                return new FixableType(m_generatedMessage,121);
            } else if (node.isArrayTemplate()) {
                // The presence of an md:arrayAsNode child selects the node-template key (122) over
                // the plain template key (123).
                if (node.getChildNode("md:arrayAsNode")!= null) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_ARRAY_NODE_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay(node),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    return new FixableType(m_generatedMessage,122);
                } else {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_ARRAY_TEMPLATE", new Object[] {ConfigUtil.getNodeNameToDisplay(node),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    return new FixableType(m_generatedMessage,123);
                }    
            } else if (node.getName().equals("md:validation")) {
                // An md:ignoreclass child takes precedence over md:rule, and the children that are
                // read must exist. A validation with neither child falls through to the
                // special-element key.
                if (node.getChildNode("md:ignoreclass") != null) {    
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_VALIDATION_IGNORECLASS", new Object[] { node.getChildNode("md:ignoreclass").getString(),node.getChildNode("md:severity").getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    return new FixableType(m_generatedMessage,124);
                } else if (node.getChildNode("md:rule") != null) {
                    m_generatedMessage = logger.format("config_ValidateDiff_ADD_VALIDATION_RULE", new Object[] { node.getChildNode("md:rule").getString(),node.getChildNode("md:description").getString(),node.getChildNode("md:severity").getString(),ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent())});
                    return new FixableType(m_generatedMessage,125);
                }
            }
              
            // Every diff-mode addition without its own return ends here with code 106.
            m_generatedMessage = logger.format("config_ValidateDiff_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
            errorCode = 106;

        } else {
            // Merge mode. A physical node whose type differs from customNode, as
            // ConfigUtil.isSameType judges, gets the merge add-add key.
            if (node.isPhysical()) {
                if (!ConfigUtil.isSameType(node, customNode)) {
                    if (duringDiffMerge) {
                        m_generatedMessage = logger.format("config_ValidateMerge_ADD_ADD", new Object[] {nodeName});
                    } else {
                        if (node.getName().equals("md:description")) {
                            m_generatedMessage = logger.format("config_ValidateDiff_ADD_ADD_DESCRIPTION", new Object[] {node.getParent().getName()});    
                        } else {
                            m_generatedMessage = logger.format("config_ValidateDiff_ADD_ADD", new Object[] {nodeName});
                        }
                    }
                } else {
                    // The condition is true unless the node is an array element named
                    // md:validation; in the true case the merge add-add key is used, and only such
                    // a validation element gets the special-element merge key.
                    if (!node.isArrayElement() || !node.getName().equals("md:validation")) {
                        if (duringDiffMerge) {
                            m_generatedMessage = logger.format("config_ValidateMerge_ADD_ADD", new Object[] {nodeName});
                        }
                    } else {
                        m_generatedMessage =  logger.format("config_ValidateMerge_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                    }
                }
            } else {
                // Non-physical array elements other than row nodes are split by
                // DiffValidator.hasNewElement into the add-add and add-none array keys.
                if (node.isArrayElement() && !node.getName().equals("row")) {
                    if (DiffValidator.hasNewElement(node)) {
                        m_generatedMessage = logger.format("config_ValidateMerge_ARRAY_ELEMENT_ADD_ADD", new Object[] {nodeName});
                        // An md:validation element overwrites the array message just set: with the
                        // add-add key under ConfigConstants.VALIDATION_RULE_LABEL when it has new
                        // elements, and with the special-element key when it has none.
                        if (node.getName().equals("md:validation")) {
                            m_generatedMessage = logger.format("config_ValidateMerge_ADD_ADD", new Object[] {ConfigConstants.VALIDATION_RULE_LABEL});    
                        }
                        
                    } else {
                        m_generatedMessage = logger.format("config_ValidateMerge_ARRAY_ELEMENT_ADD_NONE", new Object[] {nodeName});
                        if (node.getName().equals("md:validation")) {
                            m_generatedMessage = logger.format("config_ValidateMerge_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                        }
                    }
                } else {
                    // Any other non-physical node gets no message here in merge mode and is handed
                    // to the default below.
                    if (!duringDiffMerge) {
                        m_generatedMessage =  logger.format("config_ValidateDiff_SPECIAL_ELEMENT_ADD_NONE", new Object[] {nodeName});
                    }
                }
            }
        } 
        // A null or empty message is replaced by the default key with code 499. For example, a
        // non-physical node in merge mode that is not an array element arrives here and leaves
        // with code 499.
        if(m_generatedMessage == null || m_generatedMessage.equals("")){
            m_generatedMessage =  logger.format("config_ValidateDiff_NoErrorMessage", new Object[] {nodeName});
            errorCode = 499;
        }
        return new FixableType(m_generatedMessage, errorCode);
    }
    
    
    /**
     * if this is metadata node we want the father that isn't metadata
     */
    public static MutableNode getNodeIncludeMetadata(MutableNode node) throws ConfigException {
        // A null node gives back null, which lets the recursion end safely at the top of the tree.
        if(null == node){
            return null;
        }
        // The parent is read before the metadata test, so getParent is called even for nodes that
        // are returned directly.
        MutableNode parent = (MutableNode)node.getParent();
        // The recursion climbs through consecutive metadata ancestors. For A (not metadata)
        // holding B (metadata) holding C (metadata), a call on C moves to B, then to A, and
        // returns A. A metadata node without a parent is returned as it is.
        if(node.isMetadata()) {
            if(parent != null){
                return getNodeIncludeMetadata(parent);
            }
        }
        // Non-metadata nodes, and metadata nodes at the root, are returned unchanged.
        return node;
    }
}
