/*
 * Validates a child-template metadata node against the other children of its owner. It first
 * checks the template itself: allowed metadata children, exactly one of extend or select-from, a
 * known extend type, and a name expression that yields a valid name. It then walks each
 * non-metadata, non-parameter sibling. For each sibling it finds the path in its inherit or
 * instance link, either directly or through its reflected nodes, and resolves that path. It
 * reports the sibling when the target does not derive from the extend template or from any
 * select-from template, or when the name expression gives a different name.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.ValidationError;
import com.mellano.config.core.validator.Validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jaxen.JaxenException;

/**
 * md:childtemplate
 *
 */
public class ChildtemplateValidator extends MdNameValidatorPlugin {

    public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException {

        if (!(subtree instanceof ExpandedNode)) {
            return;
        }

        Validator.fillIgnoreClasses(retList, subtree, options);

        CNode parentNode = subtree.getParent();
        if (parentNode == null) {
            return;
        }

        // The owner carrying a type alongside the template is reported against the owner, not the
        // template node.
        CNode typeNode = parentNode.getChildNode("md:type");
        if (typeNode != null) {
            retList.addError("config_ValidateChildTemplate_CannotHaveType",
                    new Object[] { parentNode.getName() },
                    parentNode,
                    19);
        }

        // Any other child of the template node is reported by the inherited extra-parameter check.
        checkExtraParams(subtree, retList, new String[] {
                "md:selectfrom", "md:exclude", "md:extend", "md:extendtype", "md:actionname", "md:nameexpr", "md:issticky", "md:validation",
                "md:nameexprdisp", "md:dispalyasenum" });

        CNode selectFromNode = subtree.getChildNode("md:selectfrom");
        CNode extendNode = subtree.getChildNode("md:extend");
        CNode excludeNode = subtree.getChildNode("md:exclude");

        // Because && binds tighter than ||, this is three alternatives: if any of select-from,
        // extend or exclude exists but is not physical, every later check is skipped.
        if (selectFromNode != null && !((ExpandedNode) selectFromNode).isPhysical() || extendNode != null
                && !((ExpandedNode) extendNode).isPhysical() || excludeNode != null && !((ExpandedNode) excludeNode).isPhysical()) {
            return;
        }

        boolean isAbsoluteReference = false;
        // Select-from is read here with the final flag false and is used for the presence checks
        // and messages. It is read again with true before the candidate set is built.
        String selectfromNoExpr = getSubNode(subtree, "md:selectfrom", retList, false, false);
        String extendStr = getSubNode(subtree, "md:extend", retList, false);
        String nameExpr = getSubNode(subtree, "md:nameexpr", retList, false);
        CNode templateExtend = null;
        CNode origtree = subtree;

        // A non-empty exclude is only meaningful together with select-from, so its absence is only
        // warned about.
        if (excludeNode != null && !ConfigUtil.getStringNoNull(excludeNode.getString()).equals("")) {
            if (selectfromNoExpr == null) {
                retList.addWarning("config_ValidateChildTemplateExcludeNoSelectFrom",
                        new Object[0],
                        subtree,
                        19);
            }
        }

        // The extend path is resolved from the prime node and must match exactly one node. Zero or
        // several matches warn and leave templateExtend null.
        origtree = ((ExpandedNode) origtree).getPrimeNode();
        if (extendStr != null && !extendStr.equals("")) {
            List templateExtends = origtree.getNodes(extendStr);
            // An absolute extend or select-from path sets isAbsoluteReference, which later makes
            // inherited link paths be rebased onto each child.
            if (ConfigUtil.isAbsolute(extendStr)) {
                isAbsoluteReference = true;
            }
            if (templateExtends == null || templateExtends.size() != 1) {
                retList.addWarning("config_ValidateChildtemplateExtendInvalid",
                        new Object[] { extendStr },
                        subtree,
                        19);
            } else {
                templateExtend = (CNode) templateExtends.get(0);
            }

        }

        // Neither extend nor select-from is an error here. Both set is reported by the next check,
        // so exactly one of them is accepted.
        if ((selectfromNoExpr == null || selectfromNoExpr.equals("")) && (extendStr == null || extendStr.equals(""))) {
            retList.addError("config_ValidateChildTemplateEitherExtendOrSelectFrom",
                    new Object[0],
                    subtree,
                    19);
        }

        if (selectfromNoExpr != null && !selectfromNoExpr.equals("")) {
            if (extendStr != null && !extendStr.equals("")) {
                retList.addError("config_ValidateChildTemplateBothExtendAndSelectFrom",
                        new Object[0],
                        subtree,
                        19);
            }
        }

        // An absent extend type or "inherit" keeps inherit mode, and "instance" switches to
        // instance mode. Any other text is an error but still leaves inherit mode.
        String extendType = getSubNode(subtree, "md:extendtype", retList, false);
        boolean extendInherit = true;
        if (extendType != null) {
            if (extendType.equals("instance")) {
                extendInherit = false;
            } else {
                if (!extendType.equals("inherit")) {
                    retList.addError("config_ValidateChildTemplateInvalidExtendType",
                            new Object[] { extendType },
                            subtree,
                            19);
                }
            }
        }

        boolean reportedNameExprXpathError = false;
        // The template-level name-expression check runs only when select-from is absent or has no
        // expression. An XPath error reported by ReferenceValidator clears nameExpr, so the
        // per-child name check below is skipped too.
        if (selectFromNode == null || !ConfigUtil.hasExpression(selectFromNode)) {
            reportedNameExprXpathError = ReferenceValidator.validateSelectfromExcludeNameExpr(subtree, subtree, false, null, retList);

            if (reportedNameExprXpathError) {
                nameExpr = null;
            } else {
                String nameexpr = getSubNode(subtree, "md:nameexpr", retList, false);
                if (!ConfigUtil.getStringNoNull(nameexpr).equals("")) {

                    // Here $selected is the template node itself, and a non-empty string result
                    // must pass the node-name rules.
                    HashMap map = new HashMap();
                    map.put("selected", subtree);
                    Object ret = ConfigXPathEng.evaluateXPath(nameexpr, subtree, map);
                    if (ret instanceof String && !ConfigUtil.isEmptyString((String) ret)) {
                        ValidationError error = Validator.isValidNodeName(subtree, (String) ret);
                        if (error != null) {
                            retList.addError(error.getDescription(), subtree, 12);
                        }
                    }
                }
            }
        }

        if (reportedNameExprXpathError) {
            nameExpr = null;
        }

        String selectfrom = null;
        boolean ignoreSelectFromErrors = false;
        // The dummy error probes whether category 23 is ignored for this node. If it is, no
        // select-from set is built and children are never checked against select-from.
        ValidationError dummyError = new ValidationError("", subtree, 2, 23);
        if (retList.isIgnored(dummyError)) {
            ignoreSelectFromErrors = true;
        }

        HashSet templateSelectFromSet = null;
        if (selectfromNoExpr != null && !ignoreSelectFromErrors) {
            selectfrom = getSubNode(subtree, "md:selectfrom", retList, false, true);
            templateSelectFromSet = new HashSet(ReferenceValidator.getSelectFromList(subtree, subtree, null, null, selectfrom));

            if (ConfigUtil.isAbsolute(selectfromNoExpr)) {
                isAbsoluteReference = true;
            }
        }

        // The loop walks the children of the owner, so the template node itself is skipped only as
        // metadata.
        for (Iterator iter = subtree.getParent().getChildren().iterator(); iter.hasNext();) {
            CNode node = (CNode) iter.next();

            if (ConfigUtil.isMetadata(node)) {
                continue;
            }

            if (ConfigUtil.isParameter(node)) {
                continue;
            }

            // A child whose own link kind contradicts the extend type is reported and receives no
            // further checks.
            if (node.getChildNode("md:inherit") != null && !extendInherit) {
                retList.addError("config_ValidateChildTemplateExtendTypeNoMatch",
                        new Object[] { "instance" },
                        node,
                        19);
                continue;
            }
            if (node.getChildNode("md:instance") != null && extendInherit) {
                retList.addError("config_ValidateChildTemplateExtendTypeNoMatch",
                        new Object[] { "inheritance" },
                        node,
                        19);
                continue;
            }

            CNode ext = extendInherit ? node.getChildNode("md:inherit") : node.getChildNode("md:instance");
            String relativePath = null;
            if (ext == null) {
                // Without a direct link, reflected nodes are searched from index 1. The first one
                // holding either link kind decides. If it holds only the other kind, ext is null
                // and the break leaves relativePath null, which leads to the NoExtend error.
                List refNodes = ((ExpandedNode) node).getReflectedNode();
                NodeImpl refNode = null;
                if (refNodes != null && refNodes.size() > 1) {
                    for (int i = 1; i < refNodes.size(); i++) {
                        refNode = (NodeImpl) refNodes.get(i);
                        if (refNode.getChildNodeRawNoFilter("md:inherit") != null
                                || refNode.getChildNodeRawNoFilter("md:instance") != null) {
                            ext = extendInherit ? refNode.getChildNodeRawNoFilter("md:inherit")
                                    : refNode.getChildNodeRawNoFilter("md:instance");
                            if (ext == null) {
                                break;
                            }
                            relativePath = ext.getString();

                            // With absolute references, the link path is relative to the reflected
                            // node's layer. It is made absolute from that layer's path and then
                            // relative to this child, so node.getNode resolves it from the child.
                            if (isAbsoluteReference) {
                                String path = refNode.getPathOnCurrentLayer();
                                String absoluteInheritFromPath = ConfigUtil.relativeToAbsoluteConfig(path, relativePath);

                                relativePath = ConfigUtil.absoluteToRelativeConfig(node.getPath(), absoluteInheritFromPath);
                            } else {
                                relativePath = ext.getString();
                            }

                            break;
                        }
                    }
                }
            } else {
                relativePath = ext.getString();
            }

            if (relativePath == null) {
                retList.addError("config_ValidateChildTemplateNoExtend",
                        new Object[] { extendInherit ? "inherit" : "instance" },
                        node,
                        19);
                continue;
            }

            boolean checkNameExpr = true;
            // If extend is set, the resolved target must be templateExtend or reflect it. A null
            // target always fails.
            CNode extendedNode = node.getNode(relativePath);
            if (extendStr != null && (extendedNode == null || !inheritsFrom(extendedNode, templateExtend))) {
                retList.addError("config_ValidateChildTemplateChildNoMatch",
                        new Object[] { extendInherit ? "inherit" : "instance", relativePath, extendStr },
                        node,
                        19);
                checkNameExpr = false;
            }

            // A mismatch against select-from always disables the name check for this child. It is
            // only reported when select-from has no expression.
            if (selectfromNoExpr != null && !ignoreSelectFromErrors
                    && (extendedNode == null || !inheritsAnyOf(extendedNode, templateSelectFromSet))) {
                if (selectFromNode == null || !ConfigUtil.hasExpression(selectFromNode)) {
                    retList.addError("config_ValidateChildTemplateChildNoMatch",
                            new Object[] { extendInherit ? "inherit" : "instance", relativePath, selectfromNoExpr },
                            node,
                            23);
                }
                checkNameExpr = false;
            }

            if (nameExpr != null && checkNameExpr) {
                // Each child's expected name is evaluated against the template node with $selected
                // bound to the child's resolved target. An empty result is not compared.
                HashMap params = new HashMap();
                params.put("selected", extendedNode);
                try {
                    String name = String.valueOf(ConfigXPathEng.evaluateXPath(nameExpr, subtree, params));

                    if (!ConfigUtil.isEmptyString(name) && !node.getName().equals(name)) {
                        retList.addError("config_ValidateChildTemplateNameExprNoMatch",
                                new Object[] { name },
                                node,
                                19);
                    }

                } catch (ConfigException e) {
                    // The cause chain is unwrapped past Jaxen and nested config exceptions to
                    // reach the underlying message. Clearing nameExpr afterwards means only the
                    // first failing child reports the invalid expression.
                    Throwable cause = e.getCause();
                    while (cause.getCause() != null && cause.getCause() != cause
                            && (cause instanceof JaxenException || cause.getCause() instanceof ConfigException)) {
                        cause = cause.getCause();
                    }
                    retList.addError("config_ValidateNameExprInvalid",
                            new Object[] { nameExpr, cause.getMessage() },
                            node,
                            19);
                    nameExpr = null;
                }
            }

        }
    }

    /**
     * The check uses identity only: the node itself or one of its reflected nodes must be the very
     * same object as ancestor, so null ancestor or null reflected list gives false unless node is
     * also null.
     */
    private static boolean inheritsFrom(CNode node, CNode ancestor) throws ConfigException {
        if (node == ancestor)
            return true;

        List reflectedNodes = ((ExpandedNode) node).getReflectedNode();
        if (reflectedNodes == null)
            return false;

        ExpandedNode reflectedNode = null;
        for (int i = 0; i < reflectedNodes.size(); i++) {
            reflectedNode = (ExpandedNode) reflectedNodes.get(i);
            if (reflectedNode == ancestor)
                return true;
        }

        return false;
    }

    /**
     * An empty set yields false, so every child fails the select-from check when the select-from
     * path matches nothing.
     */
    private static boolean inheritsAnyOf(CNode node, Set ancestors) throws ConfigException {
        for (Iterator iter = ancestors.iterator(); iter.hasNext();) {
            CNode ancestor = (CNode) iter.next();
            if (inheritsFrom(node, ancestor)) {
                return true;
            }
        }
        return false;
    }

}
