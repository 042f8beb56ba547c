/*
 * Validates md:reference metadata. The referencing node's value should resolve to another node,
 * its md:type must convert to 13, and the md:selectfrom, md:exclude, md:nameexpr and
 * md:nameexprdisp XPath expressions must evaluate cleanly. validate resolves the value to refval
 * and hands it to validateSelectfromExcludeNameExpr. That method uses getSelectFromList to compute
 * the selectable nodes and record problems in a ReferenceErrors holder, then turns them into
 * errors and warnings. validateReference builds a DummyMutableNode from the given expressions and
 * runs the validator on it.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffActionsProcessor;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.ValidationError;
import com.mellano.config.core.validator.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jaxen.XPathSyntaxException;

public class ReferenceValidator extends MdNameValidatorPlugin {

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {

		checkExtraParams(subtree, retList, new String[] { "md:selectfrom",
				"md:exclude", "md:nameexpr", "md:actionname",
				"md:dispalyasenum", "md:validation" });
		
		CNode reference = subtree.getParent();

		// A null or empty value skips resolution, leaving refval null so no select-list membership
		// is checked later.
		String valstr = reference.getString();
		CNode refval = null;
		if (valstr != null && !valstr.equals("")) {
			// Try to see if the reference points to another node
			if (ConfigUtil.isNumber(valstr)) {
				// A numeric value is only warned about and never looked up as a path.
				retList.addWarning("config_ValidateReferenceValueNumber",
						new Object[] { valstr }, subtree,
						10);
			} else {
				try {
					refval = reference.getNode(valstr);
					if (refval == null) {
						retList.
								addWarning("config_ValidateReferenceValueInvalid",
								new Object[] {}, subtree,
								10);
					}
				} catch (ConfigException e) {
					// A lookup that throws gets the same warning key as a numeric value, with the
					// value text as argument.
					retList.addWarning("config_ValidateReferenceValueNumber",
							new Object[] { valstr }, subtree,
							10);
				}
			}
		}

		String type = getSubNode(reference, "md:type", retList, false);

		// Any md:type that does not convert to 13 is an error carrying a quick fix. The cast
		// requires the subtree to be an ExpandedNode.
		if (ConfigUtil.convertTypeStringToInt(type) != 13) {
			QuickFix quickFix = DiffActionsProcessor.getQuickFix(25,
					(ExpandedNode) subtree);
			retList.addError("config_ValidateReference_MustHaveType",
					new Object[] {}, reference,
					12, quickFix);
		}

		validateSelectfromExcludeNameExpr(subtree, reference, true, refval,
				retList);
	}

	public static FixableErrorList validateReference(Validator validator,
			CNode parent, String name, String selectFrom, String exclude,
			String nameexpr) {
		FixableErrorList retList = new FixableErrorList();
		try {
			DummyMutableNode d = new DummyMutableNode(name, parent);
			// Each child is looked up before it is created, so an md:reference or expression child
			// already present on the dummy is updated rather than duplicated.
			MutableNode ref = (MutableNode) d
					.getChildNode("md:reference");
			if (ref == null) {
				ref = (MutableNode) d.createChildNode("md:reference");
			}
			CNode sf = ref.getChildNode("md:selectfrom");
			if (sf == null)
				sf = ref.createChildNode("md:selectfrom");
			sf.setValue(selectFrom);
			// Type 13 lets the dummy pass validate's type check, so the result depends on the
			// expressions.
			d.setType(13);
			// Null or blank exclude and nameexpr values are not written, which leaves those
			// children absent.
			if (exclude != null && exclude.trim().length() > 0) {
				CNode exl = ref.getChildNode("md:exclude");
				if (exl == null)
					exl = ref.createChildNode("md:exclude");
				exl.setValue(exclude);
			}
			if (nameexpr != null && nameexpr.trim().length() > 0) {
				CNode nexp = ref.getChildNode("md:nameexpr");
				if (nexp == null)
					nexp = ref.createChildNode("md:nameexpr");
				nexp.setValue(nameexpr);
			}
			validatorValidate(validator, d, retList, 0);
		} catch (ConfigException e) {
			// Errors are reported against parent rather than the dummy node.
			retList.addExceptionError(parent, e, 0);
		}
		return retList;
	}

	/**
	 * Holds the outcome of getSelectFromList, so the caller decides which problems become errors
	 * and which become warnings; all fields start as null or false.
	 */
	static class ReferenceErrors {

		String selectfromXpathErr; // XPathErr on selectFrom
		String excludeXpathErr; // XPathErr on exclude
		boolean referenceInExcludeList; // Refval is excluded by exclude list
		boolean referenceNotInSelectFromList; // Refval is not in the selectFrom
										// list
		boolean selectFromEmpty; // SelectFrom list is empty
	}

	public static List getSelectFromList(CNode subtree, CNode reference,
			CNode refVal, ReferenceErrors retErrors, String selectFromStr)
			throws ConfigException {

		// With a null holder, a local one is used and its flags are discarded, so callers can pass
		// null when they only need the list.
		if (retErrors == null)
			retErrors = new ReferenceErrors();

		CNode exclude = subtree.getChildNode("md:exclude");
		String excludeStr = null;
		if (exclude != null)
			excludeStr = exclude.getString();

		List selectNodes;

		// Calculate list of select nodes
		try {
			// Any exception from the selectfrom expression ends the method with an empty list. The
			// message comes from an XPathSyntaxException cause when there is one.
			selectNodes = reference.getNodes(selectFromStr);
		} catch (Exception e) {
			Throwable ex = e;
			if (ex.getCause() instanceof XPathSyntaxException)
				ex = e.getCause();
			retErrors.selectfromXpathErr = ex.getMessage();
			return Collections.EMPTY_LIST;
		} // Error

		// Without an exclude expression, the selected nodes are returned as computed, after noting
		// whether refval is among them.
		if (excludeStr == null || excludeStr.equals("")) {
			if (refVal != null && !selectNodes.contains(refVal)) {
				retErrors.referenceNotInSelectFromList = true;
			}

			return selectNodes;
		}

		// The copy lets excluded nodes be removed without changing the list returned by getNodes.
		ArrayList ret = new ArrayList(selectNodes);

		List excludeNodes;

		try {
			// Unlike selectfrom, a failing exclude expression does not end the method. It is
			// recorded and treated as excluding nothing, so the full select list is returned.
			excludeNodes = reference.getNodes(excludeStr);
		} catch (ConfigException e) {
			Throwable ex = e;
			if (ex.getCause() instanceof XPathSyntaxException)
				ex = e.getCause();
			retErrors.excludeXpathErr = ex.getMessage();
			excludeNodes = Collections.EMPTY_LIST;
		}

		Set excludedSet = new HashSet(excludeNodes);
		// Exclusion is tested first, so a refval that is both excluded and outside selectfrom sets
		// only referenceInExcludeList. Example: selectfrom yields A and B and exclude yields B;
		// refval B sets referenceInExcludeList and the result is just A, while refval C sets
		// referenceNotInSelectFromList.
		if (refVal != null) {
			if (excludedSet.contains(refVal)) {
				retErrors.referenceInExcludeList = true;
			} else if (!selectNodes.contains(refVal)) {
				retErrors.referenceNotInSelectFromList = true;
			}
		}

		// Remove all nodes that should be excluded.
		for (Iterator iter = ret.iterator(); iter.hasNext();) {
			CNode node = (CNode) iter.next();
			if (excludedSet.contains(node))
				iter.remove();
		}
		return ret;
	}

	/**
	 * @param refval
	 *            can be null if the reference does not have any value (and then
	 *            we won't have any reason to check if the select_from will
	 *            choose the subnode pointed by the reference value.
	 */
	static boolean validateSelectfromExcludeNameExpr(CNode subtree,
			CNode reference, boolean forceSelectFrom,
			CNode refval, FixableErrorList retList)
			throws ConfigException {
		// Name expressions are test-evaluated with the reference node itself bound under the name
		// selected.
		CNode sampleSelected = reference;

		boolean nameexprError = false;

		// Loads the ignore settings for the subtree into retList. The dummy error carries code 23,
		// the code used by the select-list messages below, and tests whether they are ignored; if
		// so, only the name expressions are checked.
		Validator.fillIgnoreClasses(retList, subtree, 0);
		ValidationError dummyError = new ValidationError("", subtree,
				2,
				23);
		if (!retList.isIgnored(dummyError)) {

			String selectFrom = getSubNode(subtree, "md:selectfrom",
					retList, forceSelectFrom);

			if (selectFrom != null && !selectFrom.equals("")) {
				try {
					ReferenceErrors errors = new ReferenceErrors();
					List selected = getSelectFromList(subtree, reference, refval,
							errors, selectFrom);
					// Only one of these three is reported: an XPath error hides an empty result,
					// and an empty result hides the membership warning.
					if (errors.selectfromXpathErr != null) {
						retList.addError("config_ValidateXPathError",
								new Object[] { errors.selectfromXpathErr },
								subtree, 23);
					} else if (selected.size() == 0) {
						CNode exclude = subtree
								.getChildNode("md:exclude");
						String excludeStr = null;
						if (exclude != null)
							excludeStr = exclude.getString();

						// The message names the exclude expression too when one is set, since it
						// may be what emptied the list.
						if (excludeStr != null && !excludeStr.equals(""))
							retList
									.addWarning(
											"config_ValidateSelectFromAndExcludeWithNoValues",
											new Object[] { selectFrom,
													excludeStr }, subtree,
											16);
						else
							retList.addWarning(
									"config_ValidateSelectFromWithNoValues",
									new Object[] { selectFrom }, subtree,
									16);
					} else if (errors.referenceNotInSelectFromList) {
						// Attached to subtree's parent rather than to subtree itself.
						retList
								.addWarning(
										"config_ValidateReferenceValueNotInSelectrfrom",
										new Object[0], subtree.getParent(),
										23);
					}

					// These two checks run independently of the chain above, so they can accompany
					// an empty-list or membership message. A failing exclude expression is only a
					// warning, while an excluded refval is an error.
					if (errors.excludeXpathErr != null) {
						retList.addWarning("config_ValidateXPathError",
								new Object[] { errors.excludeXpathErr },
								subtree, 23);
					}

					if (errors.referenceInExcludeList) {
						retList.addError("config_ValidateReferenceValueExcluded",
								new Object[0], subtree.getParent(),
								23);
					}
				} catch (ConfigException e) {
					// Catches a ConfigException not absorbed by getSelectFromList, such as one
					// raised while reading md:exclude, and reports it with both the message and
					// the selectfrom text.
					retList.addError("config_ValidateXPathError", new Object[] {
							e.getMessage(), selectFrom }, subtree,
							23);
				}
			}
		}

		// Both name expression checks run even when the select-list checks are ignored. The
		// returned flag is true if either expression failed to evaluate.
		nameexprError = validateNameExpr(subtree, reference, retList,
				sampleSelected, nameexprError);

		nameexprError = validateDispNameExpr(subtree, reference, retList,
				sampleSelected, nameexprError);
		return nameexprError;
	}

	/**
	 * Validates the name expression of the reference.
	 */
	private static boolean validateNameExpr(CNode subtree, CNode reference,
			FixableErrorList retList, CNode sampleSelected,
			boolean nameexprError) throws ConfigException {
		String nameexpr = getSubNode(subtree, "md:nameexpr", retList, false);
		if (!ConfigUtil.getStringNoNull(nameexpr).equals("")) {
			HashMap map = new HashMap();
			map.put("selected", sampleSelected);
			try {
				Object ret = ConfigXPathEng.evaluateXPath(nameexpr, reference, map);
				// The result must be a String. An empty ArrayList is also accepted, while any
				// other result, such as a non-empty list, is an error.
				if (!(ret instanceof ArrayList && ((ArrayList<?>) ret).isEmpty())
						&& !(ret instanceof String)) {
					retList.addError("config_ValidateNameExprNotString",
							new Object[0], subtree,
							12);
				}
			} catch (ConfigException e) {
				Throwable e1 = e;
				// Walks the cause chain until it reaches an XPathSyntaxException, a self-caused
				// throwable or the end, and reports that throwable's message.
				while (e1.getCause() != e1
						&& !(e1 instanceof XPathSyntaxException)
						&& e1.getCause() != null) {
					e1 = e1.getCause();
				}
				retList.addError("config_ValidateNameExprInvalid",
						new Object[] { e1.getMessage() }, subtree,
						12);
				nameexprError = true;
			} catch (NullPointerException ex) {
				// Check parent in case do nothing
				if (subtree.getParent().getString() != null)
					throw ex;
			}
		}
		return nameexprError;
	}

	/**
	 * Validates the presentation name expression of the reference.
	 */
	private static boolean validateDispNameExpr(CNode subtree, CNode reference,
			FixableErrorList retList, CNode sampleSelected,
			boolean nameexprError) throws ConfigException {
		String nameexpr;
		nameexpr = getSubNode(subtree, "md:nameexprdisp", retList, false);
		if (!ConfigUtil.getStringNoNull(nameexpr).equals("")) {
			@SuppressWarnings("unchecked")
			HashMap map = new HashMap();
			map.put("selected", sampleSelected);
			try {
				Object ret = ConfigXPathEng.evaluateXPath(nameexpr, reference, map);
				// An empty ArrayList is accepted unchecked. Otherwise the rule is the same as for
				// md:nameexpr, and a String that is blank after trimming is also an error.
				if (!(ret instanceof ArrayList && ((ArrayList<?>) ret).isEmpty())) {
					if (!(ret instanceof String)) {
						retList.addError("config_ValidateDisplayNameExprNotString",
										new Object[0], subtree,
										12);
					} else if (((String) ret).trim().equals(""))
						retList.addError("config_ValidateDisplayNameExprInvalid",
										new Object[] { nameexpr }, subtree,
										12);
				}

			} catch (ConfigException e) {
				Throwable e1 = e;
				while (e1.getCause() != e1
						&& !(e1 instanceof XPathSyntaxException)
						&& e1.getCause() != null) {
					e1 = e1.getCause();
				}
				retList.addError("config_ValidateDisplayNameExprInvalid",
						new Object[] { e1.getMessage() }, subtree,
						12);
				nameexprError = true;
			} catch (NullPointerException ex) {
				// Check parent
				if (subtree.getParent().getString() != null) {
					// As in validateNameExpr, a NullPointerException during evaluation is
					// swallowed only when the referencing node has no value; otherwise it is
					// rethrown.
					throw ex;
				}
			}
		}
		return nameexprError;
	}
}
