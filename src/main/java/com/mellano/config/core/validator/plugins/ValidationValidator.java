package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.ValidationError;
import com.mellano.config.core.validator.Validator;

import java.util.HashMap;

public class ValidationValidator extends MdNameValidatorPlugin {

	@Override
	public void validate(Validator parent, CNode validation, FixableErrorList retList, int options) throws ConfigException {
		// An array template is only checked for allowed sub-nodes; its rule is not run.
		if (validation.isArrayTemplate()) {
			checkExtraParams(validation, retList, new String[] { "md:rule", "md:description", "md:severity", "md:ignoreclass" });
			return;
		} else if (validation instanceof NodeImpl && ((NodeImpl) validation).isRemovedArrayElement())
			return;

		// compute ignore
		if (addIgnoreClass(validation, retList, options))
			return;

		// get the rule
		String rule = getSubNode(validation, "md:rule", retList, true);

		// get severity
		String sevStr = getSubNode(validation, "md:severity", retList, false);
		int severity = getSeverityCode(validation, retList, sevStr);

		String description = getSubNode(validation, "md:description", retList, false);
		if (ConfigUtil.isEmptyString(description)) {
			// The default description is built before the null-rule check, so it always names a
			// non-null rule when used.
			description = "Rule failed: " + rule;
		}
		if (rule == null) {
			return;
		}

		// TODO change to more generic way to ignore validation?
		CNode node = validation.getParent();
		if (ConfigUtil.inArrayTempalte(node))
			return;

		// get the value
		String val;
		// val is never null past here: both a read failure and a missing value become "", so the
		// rule always gets a string.
		try {
			val = node.getString();
		} catch (ConfigException e) {
			val = "";
		}
		if (val == null) {
			val = "";
		}

		// run the rule (xpath validation)
		HashMap vars = new HashMap();
		// The rule expression sees the node's value through the XPath variable "val".
		vars.put("val", val);
		try {
			Object result = ConfigXPathEng.evaluateXPath(rule, node, vars, ConfigXPathFunctionContext.getValidationFunctionContext());
			boolean success = ConfigXPathEng.toBoolean(result);
			if (!success) {
				retList.add(description, node, severity, 11);
			}

		} catch (Throwable e) {
			retList.addExceptionError(node, e, options);
		}
	}

	/**
	 * Returns true if was handled as Ignore Class
	 * 
	 * @param validation
	 * @param retList
	 * @param options
	 * @return
	 * @throws ConfigException
	 */
	public static boolean addIgnoreClass(CNode validation, FixableErrorList retList, int options) throws ConfigException {
		// get ignore class
		String ignoreclassStr = getSubNode(validation, "md:ignoreclass", retList, false);
		String sevStr = getSubNode(validation, "md:severity", retList, false);

		if (ignoreclassStr == null)
			return false;

		int severity = getSeverityCode(validation, retList, sevStr);

		// Upper-casing makes the class name case-insensitive. An unknown name gives -1.
		int ignoreclass = ValidationError.getErrorClassFromString(ignoreclassStr.toUpperCase());
		if (ignoreclass == -1) {
			retList.addError("config_ValidateValidationInvalidIgnoreClass", new Object[] { ignoreclassStr }, validation, 12);
		} else
			retList.addIgnoreClass(validation.getParent(), ignoreclass, severity);
		// This returns true even for an invalid class, so the rule is skipped either way.
		return true;
	}

	/**
	 * Returns the severity code for the given string, 2 if none is given; if the string is not a valid severity, -1 is returned
	 * and an error is reported
	 */
	private static int getSeverityCode(CNode validation, FixableErrorList retList, String sevStr) {
		// Without md:severity, severity 2 is used. An unrecognised severity yields -1 and reports
		// an error, and that -1 is still returned to the caller.
		int severity = 2;
		if (sevStr != null) {
			severity = ValidationError.getSeverityFromString(sevStr.toUpperCase());
		}
		if (severity == -1) {
			retList.addError("config_ValidateValidationInvalidSeverity", new Object[] { sevStr }, validation, 12);
		}
		return severity;
	}
}
