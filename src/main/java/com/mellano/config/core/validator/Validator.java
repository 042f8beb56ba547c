/*
 * Validates a configuration node tree by handing the root of each subtree to one plugin chosen
 * from static registries, and it collects every problem in a FixableErrorList instead of throwing.
 * The main entry, validate(CNode, List, int), gives delete-only, single create, rename and
 * rename-column actions their own checks. In other cases it wraps the tree in an ActionNode so the
 * plugins see the pending actions. It then runs the plugins named "root-…", compares the version
 * attribute of each locally included XML resource with ASC_UPDATED_VERSION, and dispatches the
 * tree. The registries are filled once by a static initializer and are shared by all instances, as
 * is the exit-point flag of ConfigXPathEng, which is set only for one validation and then
 * restored.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffValidator;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.logging.log4j.MessagesRepository;
import com.mellano.config.core.validator.plugins.ChecksumValidator;
import com.mellano.config.core.validator.plugins.ChildtemplateValidator;
import com.mellano.config.core.validator.plugins.CommentValidator;
import com.mellano.config.core.validator.plugins.CustomValidator;
import com.mellano.config.core.validator.plugins.CustomizeValidator;
import com.mellano.config.core.validator.plugins.DescriptionValidator;
import com.mellano.config.core.validator.plugins.DisplayValidator;
import com.mellano.config.core.validator.plugins.EffectiveRootValidator;
import com.mellano.config.core.validator.plugins.EnumValidator;
import com.mellano.config.core.validator.plugins.ExpressionValidator;
import com.mellano.config.core.validator.plugins.IncludeValidator;
import com.mellano.config.core.validator.plugins.InheritValidator;
import com.mellano.config.core.validator.plugins.InstanceValidator;
import com.mellano.config.core.validator.plugins.IsArrayValidator;
import com.mellano.config.core.validator.plugins.IsAttributeValidator;
import com.mellano.config.core.validator.plugins.IsCustValidator;
import com.mellano.config.core.validator.plugins.IsGroupValidator;
import com.mellano.config.core.validator.plugins.IsHiddenValidator;
import com.mellano.config.core.validator.plugins.IsMandatoryValidator;
import com.mellano.config.core.validator.plugins.IsReadonlyValidator;
import com.mellano.config.core.validator.plugins.IsSystemValidator;
import com.mellano.config.core.validator.plugins.MdBooleanValidator;
import com.mellano.config.core.validator.plugins.MdStringValidator;
import com.mellano.config.core.validator.plugins.PackageVersionValidator;
import com.mellano.config.core.validator.plugins.ProxyValidator;
import com.mellano.config.core.validator.plugins.RangeValidator;
import com.mellano.config.core.validator.plugins.ReferenceValidator;
import com.mellano.config.core.validator.plugins.StickyReferenceValidator;
import com.mellano.config.core.validator.plugins.SystemNodesValidator;
import com.mellano.config.core.validator.plugins.TypeValidator;
import com.mellano.config.core.validator.plugins.ValidationValidator;
import org.jdom.Verifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The only per-instance state is the TreeDiffValidator; everything that picks plugins is static,
 * so plugins registered at run time affect every Validator.
 */
public class Validator
{
    /**
     * Options are bit flags combined with |, and each flag uses its own bit, so OPTION_NOEXITPOINT
     * | OPTION_NOMANDATORY gives 0x03.
     */
    public static final int OPTION_NOOPTIONS = 0;
    /**
     * When set, validate records the options in hex as an info entry, and each subtree dispatch
     * records which plugin it chose.
     */
    public static final int OPTION_DEBUG = 0x1000;
    /**
     * When set, validate turns on ConfigXPathEng's skip of exit-point errors for the duration of
     * the call.
     */
    public static final int OPTION_NOEXITPOINT = 0x01;
    public static final int OPTION_NOMANDATORY = 0x02;
    public static final int OPTION_IGNOREREADONLY = 0x04;
    /**
     * option for validating partial tree. will make that missing (uncustomized)
     * files will not be reported
     */
    public static final int OPTION_IGNOREMISSINGFILES = 0x08;
    public static final int OPTION_IGNORENONCUSTOMIZED = 0x10;
    /**
     * Parsed as a double and compared numerically with the version attribute of every locally
     * included resource in validateConfigTreeVersion.
     */
    public static final String ASC_UPDATED_VERSION = "1.1";
    /**
     * Holds the only names parseOptionsString accepts, matched exactly and case-sensitively;
     * tokens are not trimmed, so " readonly" with a leading space is rejected.
     */
    private static HashMap optionsNames = new HashMap();
    static
    {
        // negative values are inverted options: naming them clears the bit
        optionsNames.put("mandatory", new Integer(-OPTION_NOMANDATORY));
        optionsNames.put("readonly", new Integer(-OPTION_IGNOREREADONLY));
        optionsNames.put("exitpoint", new Integer(-OPTION_NOEXITPOINT));
    }

    /**
     * Parse options string
     * 
     * @param cmd
     *            the command separated options strings e.g:
     *            mandatory,+readonly,-exitpoint
     * @param defaultOptions
     *            the default options, usually OPTION_NOOPTIONS
     * @return the resulting options integer value to use as the 'options'
     *         argument of {@link #validate(CNode, ValidationAction, int)}
     */
    public static int parseOptionsString(String cmd, int defaultOptions)
    {
        // An empty cmd yields no tokens, so defaultOptions comes back unchanged.
        int options = defaultOptions;
        StringTokenizer tok = new StringTokenizer(cmd, ",");
        while (tok.hasMoreTokens()) {
            String opt = tok.nextToken();
            boolean clear = false;
            // A leading "-" is stripped first and a "+" after it, so "-+readonly" is accepted,
            // while "--readonly" leaves "-readonly", which is not in the map.
            if (opt.startsWith("-")) {
                clear = true;
                opt = opt.substring(1);
            }
            if (opt.startsWith("+")) {
                opt = opt.substring(1);
            }
            Integer val = (Integer) optionsNames.get(opt);
            if (null == val) {
                // One unknown token rejects the whole string, and no partial result is returned.
                throw new IllegalArgumentException("unknown option " + opt);
            }
            int v = val.intValue();
            // A negative map value flips the sense of clear. For "mandatory,-exitpoint" with
            // default 0, "mandatory" maps to -0x02 and clears bit 0x02, giving 0. "-exitpoint"
            // maps to -0x01, and the two inversions cancel, so bit 0x01 is set and the result is
            // 0x01.
            if (v < 0) {
                v = -v;
                clear = !clear;
            }
            if (clear) {
                options &= ~v;
            } else {
                options |= v;
            }
        }
        return options;
    }

    /**
     * Used when findValidatorPlugin finds nothing for a node; it is also registered in the normal
     * way as the first plugin.
     */
    private static ValidatorPlugin defaultPlugin;
    /**
     * Exact node name to plugin; this is consulted before any match-based plugin, so a name entry
     * always wins.
     */
    private static HashMap pluginsByNodeName = new HashMap();
    /**
     * Plugins without a matched node name, tried in registration order; the first whose match
     * returns true is used.
     */
    static ArrayList pluginsByMatch = new ArrayList();
    /**
     * Plugin name, or class name when the plugin has no name, to plugin; used to skip duplicate
     * registrations and to find the "root-" plugins.
     */
    private static HashMap pluginsByName = new HashMap();

    static
    {
        defaultPlugin = new DefaultValidatorPlugin();
        // The order of these calls is the order in which match-based plugins are tried for nodes
        // that have no exact-name entry.
        addValidatorPlugin(defaultPlugin);
        addValidatorPlugin(new UnnamedMdValidator());
        addValidatorPlugin(new SystemNodesValidator());
        addValidatorPlugin(new UntypedValueValidatorPlugin());
        addValidatorPlugin(new InstanceValidator());
        addValidatorPlugin(new IsArrayValidator());

        // addNamedValidatorPlugin throws IllegalArgumentException on a repeated node name, so a
        // duplicate key in this block would make class initialisation fail. The same plugin class
        // may appear under several names as separate instances.
        addNamedValidatorPlugin("md:arrayAsNode", new MdBooleanValidator());
        addNamedValidatorPlugin("md:childtemplate", new ChildtemplateValidator());
        addNamedValidatorPlugin("md:comment", new CommentValidator());
        addNamedValidatorPlugin("md:customize", new CustomizeValidator());
        addNamedValidatorPlugin("md:description", new DescriptionValidator());
        addNamedValidatorPlugin("md:display", new DisplayValidator());
        addNamedValidatorPlugin("md:custom", new CustomValidator());
        addNamedValidatorPlugin("md:effectiveroot", new EffectiveRootValidator());
        addNamedValidatorPlugin("md:enum", new EnumValidator());
        addNamedValidatorPlugin("md:expression", new ExpressionValidator());
        addNamedValidatorPlugin("md:include", new IncludeValidator());
        addNamedValidatorPlugin("md:inherit", new InheritValidator());
        addNamedValidatorPlugin("md:stickyreference", new StickyReferenceValidator());
        addNamedValidatorPlugin("md:instance", new MdStringValidator());
        addNamedValidatorPlugin("md:isarray", new MdBooleanValidator());
        addNamedValidatorPlugin("md:isattribute", new IsAttributeValidator());
        addNamedValidatorPlugin("md:iscust", new IsCustValidator());
        addNamedValidatorPlugin("md:isgroup", new IsGroupValidator());
        addNamedValidatorPlugin("md:ishidden", new IsHiddenValidator());
        addNamedValidatorPlugin("md:ismandatory", new IsMandatoryValidator());
        addNamedValidatorPlugin("md:isreadonly", new IsReadonlyValidator());
        addNamedValidatorPlugin("md:issystem", new IsSystemValidator());
        addNamedValidatorPlugin("md:proxy", new ProxyValidator());
        addNamedValidatorPlugin("md:range", new RangeValidator());
        addNamedValidatorPlugin("md:reference", new ReferenceValidator());
        addNamedValidatorPlugin("md:type", new TypeValidator());
        addNamedValidatorPlugin("md:validation", new ValidationValidator());
        addNamedValidatorPlugin("md:diff", new DiffValidator());
        addNamedValidatorPlugin("md:checksum", new ChecksumValidator());
        addNamedValidatorPlugin("md:packageversion", new PackageVersionValidator());
    }

    final static IConfigLogger logger = ConfigLogManager.getInstance().getLogger(Validator.class.getName());

    /**
     * Validate configuration tree. Convenience version of
     * {@link #validate(CNode, ValidationAction, int)} with 'action' parameter
     * set to null.
     * 
     * @param tree
     *            - tree to validate
     * @param options
     *            options bitfield to this etc... please use only flags
     *            provided by this class.
     */
    public FixableErrorList validate(CNode tree, int options)
    {
        // The cast picks the List overload; a bare null would be ambiguous between the
        // ValidationAction and List versions.
        return validate(tree, (List) null, options);
    }

    /**
     * Validate one node and all its affected nodes. This should be used for
     * online validation on user set of a parameter.
     */
    public FixableErrorList validateAllAffected(CNode node, int options)
    {
        FixableErrorList retList = new FixableErrorList();
        try {
            // Unlike the full validate, this path does not wrap the node in an ActionNode and does
            // not run the "root-" plugins.
            validateConfigTreeVersion(node, retList, options, false);
            this.validate(this, node, retList, options);
            // Affected nodes are revalidated only for an ExpandedNode that has a parent, so
            // calling this on the tree root validates the root alone.
            if (node instanceof ExpandedNode) {
                if (node.getParent() != null) {
                    List list = ((ExpandedNode) node).getAffectedNodes();
                    if (list != null) {
                        Iterator iter = list.iterator();
                        while (iter.hasNext()) {
                            CNode node1 = (CNode) iter.next();
                            // Each affected node goes through the full per-subtree dispatch, which
                            // also records it as validated and fills its ancestors' ignore
                            // classes.
                            this.validate(this, node1, retList, options);
                        }
                    }
                }
            }
        } catch (ConfigException e) {
            // A ConfigException from any step, including getAffectedNodes, is recorded against the
            // starting node, and the remaining affected nodes are skipped.
            retList.addExceptionError(node, e, options);
        }
        return retList;
    }

    /**
     * Fill ignore classes from parent down to the root. this indeed *should* be
     * used only for the top node.
     * 
     * @param retList
     *            a ValidationErrorList to contain validation errors
     * @param node
     *            the node where the validation extension originates - typically
     *            the top node to be validated
     * @param options
     *            options bitfield to this etc... please use only flags
     *            provided by this class.
     */
    public static void fillParentIgnoreClasses(FixableErrorList retList, CNode node, int options)
    {
        try {
            // The walk starts at the parent, so the node's own md:validation children are not
            // added here; for a root node the parent is null and nothing is added.
            CNode parent = node.getParent();
            fillIgnoreClasses(retList, parent, options);
        } catch (ConfigException e) {
            retList.addExceptionError(node, e, options);
        }
    }

    /**
     * Fill ignore classes from the node up to the root. Should not be used for
     * top nodes to be validated.
     * 
     * @param retList
     *            a ValidationErrorList to contain validation errors
     * @param node
     *            the node where the validation extension originates - typically
     *            the top node to be validated
     * @param options
     *            options bitfield to this etc... please use only flags
     *            provided by this class.
     */
    public static void fillIgnoreClasses(FixableErrorList retList, CNode node, int options)
    {
        try {
            // At each level from the given node up to the root, every md:validation array element
            // registers its ignore class in retList.
            while (node != null) {
                List validations = node.getArrayElements("md:validation");
                if (validations != null) {
                    Iterator iter = validations.iterator();
                    while (iter.hasNext()) {
                        CNode validation = (CNode) iter.next();
                        // Passes 0 as options, whatever options the caller gave.
                        ValidationValidator.addIgnoreClass(validation, retList, 0);
                    }
                }
                node = node.getParent();
            }
        } catch (ConfigException e) {
            // By this point node refers to the level that failed, so the error is attached there
            // and the upward walk stops.
            retList.addExceptionError(node, e, options);
        }
    }

    /**
     * Validate configuration tree. Use this method for validations where only
     * one action should be applied on tree. For multiple actions use
     * {@link #validate(CNode, List, int)} method.
     * 
     * @param tree
     *            - tree to validate
     * @param action
     *            an associated ValidationAction. null means 'dummy' validation.
     * @param options
     *            options bitfield to this etc... please use only flags
     *            provided by this class.
     */
    public FixableErrorList validate(CNode tree, ValidationAction action, int options)
    {

        // A non-null action becomes a fixed-size singleton list; null stays null, so no action
        // handling takes place.
        return validate(tree, action == null ? (List) null : Arrays.asList(new Object[] { action }), options);
    }

    /**
     * Validate configuration tree. Use this method for validations where one or
     * more actions should be applied on tree.
     * 
     * @param tree
     *            - tree to validate
     * @param actions
     *            one or more an associated ValidationActions. null means
     *            'dummy' validation.
     * @param options
     *            options bitfield to this etc... please use only flags
     *            provided by this class.
     */
    public FixableErrorList validate(CNode tree, List actions, int options)
    {
        FixableErrorList errors = new FixableErrorList();
        if ((options & OPTION_DEBUG) != 0) {
            errors.addInfo("config_ValidateDebugModeOptions", new Object[] { Integer.toHexString(options) }, null);
        }
        // An empty list is treated the same as null: plain validation of the unwrapped tree.
        if (actions != null && !actions.isEmpty()) {
            // A list made up entirely of deletes gets only the delete checks; no plugin validation
            // runs and no ActionNode is built.
            if (deleteMultipleNodesAction(actions)) {
                this.validateDeleteOperation(actions, tree, errors, options);
                return errors;
            } else if (actions.size() == 1) {
                ValidationAction first = (ValidationAction) actions.get(0);
                switch (first.getAction()) {
                case 1: // create
                    this.validateCreateOperation(first.getNode(), first.getTargetValue(), tree, errors, options);
                    if (errors.isError())
                        return errors;
                    break;
                case 4: // rename
                    this.validateRenameOperation(first.getNode(), first.getTargetValue(), tree, errors, options);
                    return errors;
                case 6: // rename column
                    this.validateRenameColumnOperation(first.getNode(), first.getTargetValue(), tree, errors, options, first.getPropsList(), first.getPropsListToRemove(), first.getPropsMapToRename());
                    return errors;
                default:
                    break;
                }
            }
            final ValidationActionList list = new ValidationActionList(actions);
            Iterator iter = actions.iterator();
            // Reaching this loop with a rename means the list has several actions, and with a
            // delete means the deletes are mixed with other actions; both are reported for each
            // such action, but processing goes on. Any copy action aborts the whole call with an
            // exception.
            while (iter.hasNext()) {
                ValidationAction action = (ValidationAction) iter.next();
                switch (action.getAction()) {
                case 5: // copy
                    throw new UnsupportedOperationException("copy action not implemented yet");
                case 4: // rename
                case 3: // delete
                    errors.addError("config_ValidateRename_MixWithOtherActions", action.getNode(), 13);
                    break;
                default:
                    break;
                }
            }
            // From here on, the root plugins, the version check and plugin dispatch all see the
            // tree as the ActionNode, with the pending actions applied.
            final ActionNode actionNode = new ActionNode(tree, list);
            tree = actionNode;
            actionNode.clearWrapperCache(); // force XPath engine to create new
            // ExpandedNodes for ActionNode tree
        }
        // The flag is static in the XPath engine, so the previous value is saved and put back
        // after validation. The option can only turn skipping on; it never turns off an already
        // active skip.
        boolean oldExitPointErrors = ConfigXPathEng.getSkipExitPointErrors();
        if ((options & OPTION_NOEXITPOINT) != 0) {
            ConfigXPathEng.setSkipExitPointErrors(true);
        }
        // The order is fixed: the "root-" plugins, then the resource version warnings, then the
        // per-subtree plugin dispatch.
        this.validateRoot(tree, errors, options);
        validateConfigTreeVersion(tree, errors, options, false);
        validate(this, tree, errors, options);
        ConfigXPathEng.setSkipExitPointErrors(oldExitPointErrors);
        return errors;
    }

    private void validateRenameColumnOperation(final CNode node, final String newName, CNode tree, FixableErrorList retList, int options, List propsList,
            List propsListToRemove, HashMap<Object, String> propsMapToRename)
    {
        // An invalid name is recorded, but the duplicate checks still run, so one call can report
        // several errors.
        ValidationError err = isValidNodeName(node, newName);
        if (err != null)
            retList.add(err);
        if (propsList != null) {
            Iterator<ExpandedNode> iter = propsList.iterator();
            while (iter.hasNext()) {
                ExpandedNode existingNode = iter.next();

                // Compares by identity, so the column being renamed never clashes with itself.
                // Another column of the same name is a clash unless it is listed for removal in
                // the same operation.
                if ((existingNode != node) && existingNode.getName().equals(newName)) {
                    if (propsListToRemove == null || !propsListToRemove.contains(existingNode))
                        retList.addError("config_ValidateRename_AlreadyExists", new Object[] { newName }, node,
                                13);
                }
            }
        }
        // Any other pending rename whose target is newName is also reported as an existing name.
        Iterator<String> renameIter = propsMapToRename.values().iterator();
        while (renameIter.hasNext()) {
            String existingNode = renameIter.next();
            if (existingNode.equals(newName))
                retList.addError("config_ValidateRename_AlreadyExists", new Object[] { newName }, node, 13);

        }
    }

    private boolean deleteMultipleNodesAction(List actions)
    {
        Iterator iter = actions.iterator();

        while (iter.hasNext()) {
            ValidationAction action = (ValidationAction) iter.next();
            // Returns false at the first action that is not a delete; the caller passes only
            // non-empty lists, so true means every action is a delete.
            if (action.getAction() != 3) // delete
                return false;
        }

        return true;
    }

    /*
     * Validate a new value for parameter (param) against the parameter's
     * value type.
     */
    public FixableErrorList validateValue(CNode param, String newVal) throws ConfigException
    {
        FixableErrorList retList = new FixableErrorList();
        String typestr;
        CNode typeNode = null;

        if (typeNode == null) {
            // The node's integer value type is converted to its type name, and TypeValidator
            // checks newVal against that name; a ConfigException from reading the type reaches the
            // caller.
            typestr = ConfigUtil.convertTypeIntToString(param.getValueType());
        } else {
            typestr = typeNode.getString();
        }

        TypeValidator.validateValue(param, newVal, typestr, retList);

        return retList;
    }

    public static FixableErrorList validateRange(String val, String typestr, double min, double max, double step, CNode node)
    {
        FixableErrorList retList = new FixableErrorList();
        // Errors go into a fresh list and are not linked to any tree validation.
        TypeValidator.validateNumberInRange(node, val, typestr, retList, min, max, step, false);

        return retList;
    }

    public FixableErrorList validateCreate(CNode parentNode, String newSubNodeName, CNode root)
    {
        FixableErrorList retList = new FixableErrorList();
        // Runs only the structural and name checks for a create, with options 0, without
        // validating the rest of the tree.
        validateCreateOperation(parentNode, newSubNodeName, root, retList, 0);
        return retList;
    }

    private void validateCreateOperation(CNode parentNode, String newSubNodeName, CNode tree, FixableErrorList retList, int options)
    {
        // The parent must be an ExpandedNode; any other CNode fails this cast with
        // ClassCastException before any check runs.
        ExpandedNode mnode = (ExpandedNode) parentNode;
        try {
            // A parent that is an instantiated node, an implicit instance or an array element may
            // not receive extra children.
            if ((mnode.getInstantiatedNodePath() != null) || mnode.isImplicitInstance(false) || (mnode.isArrayElement())) {
                retList.addError("config_ValidateInstanceExtrachild", new Object[] { mnode.getPath() }, mnode, 15);
            }
            // Adding md:range is rejected when the parent already has md:enum, when its value type
            // is one of the listed codes, or when the value type is 0.
            if ("md:range".equals(newSubNodeName)) {

                if (mnode.getChildNode("md:enum") != null) {
                    retList.addError("config_ValidateRangeWithEnum", new Object[] {}, mnode, 12);
                }

                if (mnode.getValueType() == 4 || mnode.getValueType() == 13 || mnode.getValueType() == 7 || mnode.getValueType() == 6
                        || mnode.getValueType() == 9 || mnode.getValueType() == 5 || mnode.getValueType() == 1) {
                    String typeOfParameter = (mnode.getChildNode("md:type").getString() != null) ? mnode.getChildNode("md:type").getString() : "";
                    retList.addError("config_ValidateRangeWithWrongParameterType", new Object[] { typeOfParameter }, mnode, 12);
                }

                if (mnode.getValueType() == 0) {
                    retList.addError("config_ValidateRangeWithNode", new Object[] {}, mnode, 12);
                }
            }

            // Any error so far stops the name and duplicate checks, so the caller sees the
            // structural problem alone.
            if (retList.isError())
                return;

            // A null name means only the structural checks above apply.
            if (newSubNodeName == null)
                return;

            // A bad name is recorded but does not stop the duplicate checks.
            ValidationError err = isValidNodeName(parentNode, newSubNodeName);
            if (err != null)
                retList.add(err);

            // first lets check if the node is an Array Node.
            if (parentNode instanceof ExpandedNode) {
                ExpandedNode parent = (ExpandedNode) parentNode;
                // An array template that already uses the name counts as a duplicate, and checking
                // stops there.
                CNode duplicateArrayNode = parent.getArrayTemplate(newSubNodeName);
                if (duplicateArrayNode != null) {
                    retList.addError("config_ValidateDuplicateNodeName", new Object[] { newSubNodeName }, duplicateArrayNode, 13);
                    return;
                }
            }

            // the parent must not already have a child with the new name
            CNode duplicateNode = parentNode.getChildNode(newSubNodeName);
            if (duplicateNode == null) {
                // check that none of the parent's inherited nodes has a child
                // with the same name
                List inheritedParentNodes = getRecursiveInheritedNodesOf(tree, parentNode);
                // Only the first clashing node found among the parent's affected nodes is
                // reported, because the loop breaks on it.
                Iterator iter = inheritedParentNodes.iterator();
                while (iter.hasNext()) {
                    CNode pnode = (CNode) iter.next();
                    CNode pnodeChild = pnode.getChildNode(newSubNodeName);
                    // fall back to an array template with the same name
                    if (pnodeChild == null)
                        pnodeChild = pnode.getArrayTemplate(newSubNodeName);

                    if (pnodeChild != null) {
                        retList.addError("config_Validate_AlreadyExistsInherited", new Object[] { newSubNodeName }, pnodeChild, 13);
                        break;
                    }
                }
            } else {
                retList.addError("config_ValidateDuplicateNodeName", new Object[] { newSubNodeName }, duplicateNode, 13);
            }
        } catch (ConfigException e) {
            // Errors raised while reading node state are attached to the tree, not to the parent
            // node.
            retList.addExceptionError(tree, e, options);
        }
    }

    public static ValidationError isValidNodeName(CNode context, String name)
    {
        // name must be non-null. A colon is allowed only in the "md:" prefix, which is stripped
        // before the XML name check; for example "x:y" fails as an invalid namespace, while
        // "md:range" is checked as "range".
        if (name.indexOf(':') != -1) {
            final String mdPrefix = "md:";
            if (name.startsWith(mdPrefix)) {
                name = name.substring(mdPrefix.length());
            } else {
                return new ValidationError("config_ValidateInvalidNamespace", new Object[] { name }, context, 2, 13);
            }
        }

        // JDOM returns null for a legal element name and otherwise a message, which becomes the
        // error text here; for example "1abc" fails because XML names may not start with a digit.
        String err = Verifier.checkElementName(name);
        if (err != null) {
            return new ValidationError(err, context, 2, 13);
        }
        return null;
    }

    // validates renaming a node
    private void validateRenameOperation(CNode node, final String newName, CNode tree, FixableErrorList retList, int options)
    {
        // The node must be an ExpandedNode, since isPrime is read through this cast.
        ExpandedNode mnode = (ExpandedNode) node;
        try {
            ValidationError err = isValidNodeName(node, newName);
            if (err != null)
                retList.add(err);

            // Only prime nodes may be renamed; for any other node the clash checks are not run.
            boolean isPrime = mnode.isPrime();
            if (isPrime == false) {
                // We do not allow rename of Inherited Nodes
                retList.addError("config_ValidateRename_InheritedNode", node, 13);
                return;

            }

            // test if change the node name to exist name
            CNode parent = node.getParent();
            // A node with no ordinary parent is looked up past the effective root, which requires
            // the node to be a MutableNodeImpl.
            if (parent == null)
                parent = ((MutableNodeImpl) node).getParentPastEffRoot();
            CNode brother = parent.getChildNode(newName);
            // Finding the node itself under newName means the name is unchanged, which is allowed;
            // only a different sibling is a clash.
            if (brother != node && brother != null) {
                retList.addError("config_ValidateRename_AlreadyExists", new Object[] { newName }, node, 13);
                return;
            }

            // in case that the parent of the node we try to rename has some
            // inheritance and the node is already exist in one of the
            // inheritances
            // we will notify : '$1: This node already exist inherited'
            List inheritedParentNodes = getRecursiveInheritedNodesOf(tree, parent);
            Iterator iter = inheritedParentNodes.iterator();
            while (iter.hasNext()) {
                CNode pnode = (CNode) iter.next();
                CNode pnodeChild = pnode.getChildNode(newName);
                if (pnodeChild == null)
                    pnodeChild = pnode.getArrayTemplate(newName);

                if (pnodeChild != null) {
                    retList.addError("config_Validate_AlreadyExistsInherited", new Object[] { newName }, pnodeChild, 13);
                    break;
                }
            }
            if (retList.isError())
                return;
        } catch (ConfigException e) {
            retList.addExceptionError(node, e, options);
        }

    }

    // returns the nodes affected by the given node
    private static List getRecursiveInheritedNodesOf(CNode root, CNode node) throws ConfigException
    {
        // The root argument is not used; the result is the node's own affected-node list.
        if (node instanceof ExpandedNode) {
            List ret = ((ExpandedNode) node).getAffectedNodes();
            if (ret != null)
                return ret;
        }
        // A DummyMutableNode has no affected nodes, so an empty list lets the callers' loops do
        // nothing.
        if (node instanceof DummyMutableNode)
        {
            return Collections.EMPTY_LIST;
        }
        // Any other node, or an ExpandedNode whose list is null, raises a RuntimeException;
        // because it is not a ConfigException, the callers' catch blocks do not absorb it.
        throw new RuntimeException("Unable to scan non-ExpandedNode " + node);
    }

    private static boolean isChanged(ExpandedNode inode) throws ConfigException
    {
        // A node counts as changed exactly when it is physical, which is what makes deleting its
        // source worth a warning.
        if (inode.isPhysical()) {
            return true;
        }
        return false;
    }

    private void validateDeleteOperation(List actions, CNode tree, FixableErrorList retList, int options)
    {
        Iterator actionsIter = actions.iterator();
        // Each delete is checked on its own; an exception on one is recorded against that node,
        // and the others are still checked.
        while (actionsIter.hasNext()) {
            ValidationAction validationAction = (ValidationAction) actionsIter.next();
            try {
                // The action's node must be a MutableNode; its delete permission is read before
                // the inheritance check.
                final MutableNode enode = (MutableNode) (validationAction.getNode());
                String hasWritePermission;
                hasWritePermission = enode.hasWritePermissionsToDelete();

                // An inherited element that is not an array element can be deleted only when its
                // prime node, or an ancestor of that prime node, is in the same batch.
                if (enode.isPrime() == false && enode.isArrayElement() == false && !inTheValidationActionList(enode.getPrimeNode(), actions)) {
                    retList.addError("config_ValidateDelete_InheritedNode", null, enode, 13);
                    continue;
                } else if (hasWritePermission != null && !hasWritePermission.equals("")) {
                    retList.addError(hasWritePermission, enode, 13);
                    continue;
                } else {
                    // The set is seeded with the deleted node and is fresh for each action, so
                    // warnings from one delete do not hide those of another.
                    Collection reportedTrees = new HashSet();
                    reportedTrees.add(enode);
                    reportModifiedInheritedRecursive(tree, enode, retList, reportedTrees, actions);
                }
            } catch (ConfigException e) {
                retList.addExceptionError(validationAction.getNode(), e, options);
            }
        }
    }

    private static boolean inTheValidationActionList(CNode node, List actions)
    {

        // True when node is one of the action nodes or lies below one, so deleting a parent covers
        // all its descendants.
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            ValidationAction validationAction = (ValidationAction) iter.next();
            if (validationAction.getNode() == node)
                return true;
            if (isParentOf(validationAction.getNode(), node))
                return true;
        }

        return false;
    }

    private static boolean isParentOf(CNode parent, CNode child)
    {
        // Ancestor-or-self test: the child is walked up one parent per recursion until it meets
        // parent or runs out at the root.
        if (parent == child)
            return true;

        try {
            CNode childParent = child.getParent();
            if (childParent == null)
                return false;
            return isParentOf(parent, childParent);
        } catch (ConfigException e) {
            // A failure while reading a parent is printed and treated as "not an ancestor".
            e.printStackTrace();
        }

        return false;
    }

    public static void reportModifiedInheritedRecursive(CNode tree, CNode node, FixableErrorList retList, Collection reportedTrees, List actions) throws ConfigException
    {
        // Pre-order walk: the node's own affected nodes are handled before those of its children,
        // so the top-most modified copies enter reportedTrees first.
        reportModifiedInherited(tree, node, retList, reportedTrees, actions);
        List subNodes = node.getChildren();
        Iterator iter = subNodes.iterator();
        while (iter.hasNext()) {
            CNode inode = (CNode) iter.next();
            reportModifiedInheritedRecursive(tree, inode, retList, reportedTrees, actions);
        }
    }

    private static void reportModifiedInherited(CNode tree, CNode node, FixableErrorList retList, Collection reportedTrees, List actions) throws ConfigException
    {
        // getting all inherited nodes
        List inheritedNodes = getRecursiveInheritedNodesOf(tree, node);
        Iterator iter = inheritedNodes.iterator();
        while (iter.hasNext()) {

            CNode inode = (CNode) iter.next();
            // A copy below one already reported is skipped. For example, if deleting A warns for
            // its physical copy B, then A's child c later finds B/c under B and gives no second
            // warning.
            if (descendantOfAnyOf(inode, reportedTrees))
                continue;
            // The affected nodes must be ExpandedNodes for this cast.
            if (!isChanged((ExpandedNode) inode)) {
                continue;
            }

            // A copy that is itself being deleted in the same batch needs no warning.
            if (inTheValidationActionList(inode, actions))
                continue;

            if (reportedTrees != null) {
                // Recording the copy means none of its descendants is warned about again for this
                // delete.
                reportedTrees.add(inode);
            }
            retList.addWarning("config_ValidateDeleteModifiedInheritedNode", new Object[] { inode.getPath(), node.getPath() }, inode, 14);
        }
    }

    private static boolean descendantOfAnyOf(CNode node, Collection parentList) throws ConfigException
    {
        // A null collection means nothing has been reported, so every node counts as new.
        if (parentList == null) {
            return false;
        }
        while (node != null) {
            // Membership uses the collection's contains, so a node matches if it equals any stored
            // node or any of its ancestors does.
            if (parentList.contains(node)) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    private void validateRoot(CNode tree, FixableErrorList retList, int options)
    {
        // Only plugins listed by name are considered, and HashMap iteration order is unspecified,
        // so the "root-" plugins run in no guaranteed order.
        Iterator iter = pluginsByName.values().iterator();
        while (iter.hasNext()) {
            ValidatorPlugin plugin = (ValidatorPlugin) iter.next();
            String name = plugin.getName();
            if (name != null && name.startsWith("root-")) {
                try {
                    plugin.validate(this, tree, retList, options);
                } catch (ConfigException e) {
                    // A failing root plugin is recorded against the tree, and the remaining root
                    // plugins still run.
                    retList.addExceptionError(tree, e, options);
                }
            }
        }
    }

    /**
     * Validate Subtree to test the all subtree for sanity.
     * 
     * @param parent
     *            the validator excution entrypoint
     * @param subtree
     *            the node (root of subtree) to validate
     * @param retList
     *            a ValidationErrorList to contain validation errors
     * @param options
     *            options bitfield to this etc... please use only flags
     *            provided by this class.
     */
    protected void validate(Validator parent, CNode subtree, FixableErrorList retList, int options)
    {
        try {
            // The subtree is recorded as validated before any plugin runs, so it stays recorded
            // even if validation fails.
            retList.addValidatedTree(subtree);
            // The ancestors' ignore classes must be in retList before the plugin runs, so that
            // errors they exclude are filtered.
            fillParentIgnoreClasses(retList, subtree, options);
            ValidatorPlugin plugin = findValidatorPlugin(subtree);
            // When no registered plugin claims the node, the default plugin validates it.
            if (plugin == null)
                plugin = defaultPlugin;

            if ((options & OPTION_DEBUG) != 0) {
                retList.addInfo("config_ValidateDebugPlugin", new Object[] { plugin.toString() }, subtree);
            }
            plugin.validate(this, subtree, retList, options);

        } catch (ConfigException e) {
            retList.addExceptionError(subtree, e, options);
        }
    }

    public ValidatorPlugin findValidatorPlugin(CNode node) throws ConfigException
    {
        String name = node.getName();

        // An exact name entry wins without consulting any match method.
        ValidatorPlugin plugin = (ValidatorPlugin) pluginsByNodeName.get(name);
        if (plugin != null)
            return plugin;

        // The first plugin to match wins, so registration order decides between overlapping
        // matchers; null means none matched.
        Iterator iter = pluginsByMatch.iterator();
        while (iter.hasNext()) {
            plugin = (ValidatorPlugin) iter.next();
            if (plugin.match(node))
                return plugin;
        }

        return null;
    }

    public static ValidatorPlugin getPluginByName(String name)
    {
        return (ValidatorPlugin) pluginsByName.get(name);
    }

    /**
     * Adding new Validator plugins to the system. the active match methoads of
     * each ValidatorPlufins decide if this plugins is relevant to the node.
     * 
     * @param plugin
     *            the new plugin
     */
    public static void addValidatorPlugin(ValidatorPlugin plugin)
    {
        // Without a name, the class name becomes the key, so a second instance of the same unnamed
        // class is silently ignored.
        String name = plugin.getName();
        if (name == null)
            name = plugin.getClass().getName();
        if (getPluginByName(name) != null)
            return;
        if (plugin.getMatchedNodeName() != null) {
            // A plugin with a matched node name goes only into the exact-name map and replaces any
            // entry already there for that node name.
            pluginsByNodeName.put(plugin.getMatchedNodeName(), plugin);
        } else {
            pluginsByMatch.add(plugin);
        }
        pluginsByName.put(name, plugin);
    }

    public static void addNamedValidatorPlugin(String name, ValidatorPlugin plugin)
    {
        // Unlike addValidatorPlugin, a repeated node name is an error rather than ignored. The
        // plugin is never put into the match list, so it is reached only by exact node name.
        if (pluginsByNodeName.get(name) != null)
            throw new IllegalArgumentException("Already added plugin for node name: " + name);
        pluginsByNodeName.put(name, plugin);
        // An unnamed plugin is not put into the name map, so it cannot act as a "root-" plugin or
        // be found by getPluginByName.
        if (plugin.getName() != null)
            pluginsByName.put(plugin.getName(), plugin);
    }

    public static ValidatorPlugin getDefaultPlugin()
    {
        return defaultPlugin;
    }

    /**
     * @return a TreeDiffValidator
     */
    public TreeDiffValidator getTreeDiffValidator()
    {
        return m_treeDiffValidator;
    }

    /**
     * Each Validator owns its own TreeDiffValidator, created with the instance.
     */
    private TreeDiffValidator m_treeDiffValidator = new TreeDiffValidator();

    static boolean once = false;

    public static void validateConfigTreeVersion(CNode tree, FixableErrorList retList, int options, boolean ignoreNewerVersion)
    {
        // A tree not attached to a config manager has no resources to check, so nothing is
        // reported.
        if (tree == null || tree.getConfigManager() == null) {
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            // external entities and DTDs are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Only resources included locally by this tree's segment list are parsed; a new
            // factory and builder are built for each call.
            Set<XMLToResource> allResources = tree.getConfigManager().getSegmentListRaw().getLocallyIncludedResources();
            DocumentBuilder db = dbf.newDocumentBuilder();
            for (XMLToResource toResource : allResources) {
                InputStream inputStream = toResource.getXMLInputStream();
                // The try block wraps the whole loop, so a parse or read failure on one resource
                // stops the checks for all the resources after it.
                Document doc = db.parse(inputStream);
                String ver = doc.getDocumentElement().getAttributes().getNamedItem("version").getNodeValue();
                // Versions are compared as doubles, not as strings. With "1.1" as the reference,
                // "1.0" and "1.02" give the older-version warning, "1.10" counts as equal and
                // gives none, and "1.2" gives the newer-version warning.
                double version = Double.parseDouble(ver);
                double updatedVersion = Double.parseDouble(ASC_UPDATED_VERSION);

                if (updatedVersion > version) {
                    // The message is formatted here with the resource URL and passed to addWarning
                    // as text, so the warning is attached to the tree, not to the resource.
                    String msg = MessagesRepository.getInstance().getFormattedMessage("config_Validate_Old_ASC_Version",
                            new Object[] { ver, ASC_UPDATED_VERSION, toResource.getXMLURL() });
                    retList.addWarning(msg, tree, 13);
                } else if (updatedVersion < version && (!ignoreNewerVersion)) {
                    String msg = MessagesRepository.getInstance().getFormattedMessage("config_Validate_New_ASC_Version",
                            new Object[] { ver, ASC_UPDATED_VERSION, toResource.getXMLURL() });
                    retList.addWarning(msg, tree, 13);
                }
            }
        } catch (ConfigResourceNotFoundException e) {
            // missing resources are not reported
        } catch (ParserConfigurationException e) {
            retList.addExceptionError(tree, e, options);
        } catch (SAXException e) {
            retList.addExceptionError(tree, e, options);
        } catch (IOException e) {
            retList.addExceptionError(tree, e, options);
        } catch (ConfigException e) {
            retList.addExceptionError(tree, e, options);
        }

    }
}
