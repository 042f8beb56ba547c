/*
 * Checks that a node's value text fits the type named by its type subnode, reporting every problem
 * to a shared FixableErrorList. validate reads the type string from the subtree and the value from
 * its parent. For expanded nodes it compares the declared type with the type of the last reflected
 * origin. It then either requires an md:reference child or calls validateValue, which dispatches
 * on the type code to format checks, validateEncrypted, or validateNumber. validateNumber picks a
 * {min, max, step} range and hands it to validateNumberInRange, whose boolean result depends on
 * whether the error count grew during the call.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffActionsProcessor;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.NoChildrenPlugin;
import com.mellano.config.core.validator.Validator;

import java.util.List;

public class TypeValidator extends MdNameValidatorPlugin {
	// long bounds kept 512 inside the limits of Long
	private static final long LONG_MAXVALUE = 9223372036854775807L - 512;
	private static final long LONG_MINVALUE = -9223372036854775807L + 512;

	/**
	 * Validates the given value and type
	 * 
	 * @param node
	 *            the node holding the value
	 * @param val
	 *            the value to validate
	 * @param typestr
	 *            the type to validate against
	 * @param retList
	 *            the FixableErrorList to report errors to
	 * @return true if validated, false on errors
	 * @throws ConfigException
	 */
	public static boolean validateValue(CNode node, String val, String typestr, FixableErrorList retList) throws ConfigException {

		int type = ConfigUtil.convertTypeStringToInt(typestr);
		// An empty value is rejected here only when the type string maps to code 0; a non-empty
		// value with an unmapped code reaches the default branch instead.
		if (((val == null) || val.equals("")) && (type == 0) && (typestr != null)) {
			retList.addError("config_ValidateInvalidTypeName", new Object[] { typestr }, node, 12);
			return false;
		}
		boolean valid = true;
		// Null or empty values skip every format check and pass.
		if (val != null && val.length() > 0) {
			try {
				switch (type) {
				case 1:
					valid = false;
					String v = val.toLowerCase();
					if (v.equals("true") || v.equals("false")) {
						valid = true;
					}
					break;
				case 6:
					// The date check parses the node's own string rather than val; a parse failure
					// surfaces as a ConfigException caught below.
					if (node.getString() != null && !node.getString().equals("")) {
						node.getDate();
					}
					break;
				case 5:
					if (val.length() != 1) {
						valid = false;
					}
					break;
				// These codes, and 13 below, accept any non-empty text; for 13, validate checks
				// for an md:reference child instead.
				case 4:
				case 9:
					break;
				case 12:
				case 8:
				case 10:
				case 2:
				case 11:
				case 3:
					// Numeric problems are added to retList inside validateNumber, so valid stays
					// true and no second, generic error is added here.
					validateNumber(node, val, retList, type, typestr);
					break;
				case 13:
					break;
				case 7:
					validateEncrypted(node, val, retList, type, typestr);
					break;
				default:
					retList.addError("config_ValidateInvalidTypeName", new Object[] { typestr }, node, 12);
					return false;
				}
			}

			catch (ConfigException e) {
				// Any ConfigException raised by a check, such as an unparseable date, becomes the
				// generic invalid-value error below.
				valid = false;
			}
		}
		if (!valid) {
			// Nodes with an expression get a message that also quotes the expression.
			if (ConfigUtil.isEmptyString(node.getExpression())) {
				retList.addError("config_ValidateInvalidValueForType", new Object[] { typestr, val }, node, 10);
			} else {
				retList.addError("config_ValidateInvalidExpressionForType", new Object[] { typestr, val, node.getExpression() }, node,
						10);
			}

			return false;
		}
		return true;
	}

	private static void validateEncrypted(CNode node, String val, FixableErrorList retList, int type, String typestr) throws ConfigException {
		// Only expanded nodes know which parameter their value came from; other nodes pass without
		// a warning.
		if (!(node instanceof ExpandedNode)) {
			return;
		}
		ExpandedNode expNode = (ExpandedNode) node;
		CNode valueSourceOrigin = expNode.getOriginParamterValue();
		// Gives only a warning, not an error, when the value came from a node whose value type is
		// not 7.
		if (valueSourceOrigin != null && valueSourceOrigin.getValueType() != 7) {
			retList.addWarning("config_ValidateEncryptedPlainTextValue", new Object[] { val, valueSourceOrigin.getPath() }, node,
					10);
		}
	}

	@Override
	public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException {
		// subtree is the type subnode; the value being typed belongs to its parent.
		String typestr = subtree.getString();
		if (typestr == null) {
			retList.addError("type missing value", subtree.getParent(), 12);
		} else {
			CNode node = subtree.getParent();
			String val;
			try {
				val = node.getString();
			} catch (ConfigException e) {
				throw e;
			}
			int type = ConfigUtil.convertTypeStringToInt(typestr);
			if (node instanceof ExpandedNode) {
				int primeType;
				// The last reflected node decides the prime type; with no reflected nodes, the
				// declared type is used.
				List origins = ((ExpandedNode) node).getReflectedNode();
				if (origins == null || origins.isEmpty()) {
					primeType = type;
				} else {
					CNode origin = (CNode) origins.get(origins.size() - 1);
					primeType = origin.getValueType();
				}
				if (primeType != 0) {

					// When the origin's type is 7, the declared type may only be 4 or 7.
					if (primeType == 7 && type != 4 && type != 7) {
						retList.addError("config_ValidateTypeNotPrime", new Object[] { node.getName(), "string", "encrypted" }, node, 12);
					}

					// Otherwise the node's value type must equal the prime type, unless that value
					// type is 7.
					if (primeType != 7 && node.getValueType() != primeType && node.getValueType() != 7) {
						retList.addError("config_ValidateTypeNotPrime",
								new Object[] { node.getName(), "encrypted", ConfigUtil.convertTypeIntToString(primeType) }, node, 12);
					}
				}
			}

			if (type == 13) {
				CNode ref = node.getChildNode("md:reference");
				if (ref == null) {
					retList.addError("config_ValidateMissingMandatorySubNode", new Object[] { "md:reference", node.getName() }, node, 12);
				}
			} else
				validateValue(node, val, typestr, retList);

			// validate no nested members
			NoChildrenPlugin.svalidate(node, retList, options);
		}
	}

	/**
	 * Validates a number against the range of the given type
	 */
	public static boolean validateNumber(CNode node, String valStr, FixableErrorList retList, int type, String typeStr) throws ConfigException {
		/*
		 * validation of incremental type
		 */
		double[] range;
		// Integral ranges use step 1 so fractions are rejected; the floating ranges use step 0,
		// which skips the increment test.
		switch (type) {
		case 12:
			range = new double[] { Short.MIN_VALUE, Short.MAX_VALUE, 1d };
			break;
		case 8:
			range = new double[] { Byte.MIN_VALUE, Byte.MAX_VALUE, 1d };
			break;
		case 10:
			range = new double[] { -Float.MAX_VALUE, Float.MAX_VALUE, 0d };
			break;
		case 2:
			range = new double[] { Integer.MIN_VALUE, Integer.MAX_VALUE, 1d };
			break;
		case 11:
			range = new double[] { LONG_MINVALUE, LONG_MAXVALUE, 1d };
			break;
		case 3:
			range = new double[] { -Double.MAX_VALUE, Double.MAX_VALUE, 0d };
			break;
		default:
			// Unknown codes get a quick fix built for the parent node, and the method returns true
			// even though an error was added.
			QuickFix quickFix = DiffActionsProcessor.getQuickFix(25,node.getParent());
			retList.addError("config_ValidateInvalidTypeName", new Object[] { typeStr }, node, 12,quickFix);
			return true;
		}
		// Passing true selects the type-specific messages in validateNumberInRange.
		return validateNumberInRange(node, valStr, typeStr, retList, range[0], range[1], range[2], true);
	}

	/**
	 * Method that validates given number type to be in passed valid range
	 * 
	 * @param node
	 *            node holding the value
	 * @param valStr
	 *            value to validate
	 * @param typestr
	 * @param retList
	 * @param min
	 *            minimum value
	 * @param max
	 *            maximum value
	 * @param step
	 *            increment the value must follow, 0 for none
	 * @param isNativeRange
	 *            whether the range is the native range of the type
	 * @return true if value passed validation, otherwise false
	 */
	public static boolean validateNumberInRange(CNode node, String valStr, String typestr, FixableErrorList retList, double min, double max, double step,
			boolean isNativeRange) {
		// val stays NaN when valStr is empty or unparseable; because every comparison with NaN is
		// false, the later range and step tests add no further errors. For example, "abc" yields
		// only one invalid-value error.
		double val = Double.NaN;
		// The count taken before any checks lets the end of the method tell whether this call
		// added errors.
		int errorcount = retList.countErrors();
		if (valStr != null && valStr.length() != 0) {
			try {
				val = Double.parseDouble(valStr);
			} catch (Exception e) {
				// A parse failure is reported only for native ranges.
				if (isNativeRange)
					try {
						if (ConfigUtil.isEmptyString(node.getExpression())) {
							retList.addError("config_ValidateInvalidValueForType", new Object[] { typestr, valStr }, node, 10);
						} else {
							retList.addError("config_ValidateInvalidExpressionForType", new Object[] { typestr, valStr, node.getExpression() }, node,
									10);
						}
					} catch (ConfigException e1) {
						// ignored
					}
			}
		}

		// The checks run in order and stop at the first failure: a sane min/max pair, the value
		// inside the range, a step no wider than the range, and finally the increment.
		if (min >= max)
			retList.addError("config_ValidateRange_minMaxError", new Object[] { new Double(min), new Double(max) }, node, 12);
		else if (val < min || val > max) {
			if (isNativeRange)
				retList.addError("config_ValidateValueOutOfRangeForType", new Object[] { valStr, typestr }, node, 10);
			else
				retList.addError("config_ValidateRangeValueOutOfRange", new Object[] { valStr }, node, 10);
		} else if (step > (max - min) * 1.00001)
			retList.addError("config_ValidateRange_stepError", new Object[] { new Double(min), new Double(max), new Double(step) }, node,
					12);
		else if (step != 0) {
			// Near the Long limits, val − min is so large that every double there is a whole
			// number, so "3.5" would pass. Dividing val itself gives 3.5 and a delta of 0.5, which
			// is caught.
			double v;
			// in case of type Long there is rounding problem when
			// direct comparison is made
			// solution is to divide by step
			if (min == -9223372036854775000.0)
				v = (val / step);
			else
				v = ((val - min) / step);

			// For example, Short "3.5" gives v = (3.5 + 32768) / 1 = 32771.5, which rounds to
			// 32772, so the delta of 0.5 exceeds 0.001 and the value is rejected.
			double delta = Math.rint(v) - v;

			if (Math.abs(delta) > 0.001) {

				if (isNativeRange) {
					try {
						if (ConfigUtil.isEmptyString(node.getExpression()))
							retList.addError("config_ValidateInvalidValueForType", new Object[] { typestr, valStr }, node, 10);
						else
							retList.addError("config_ValidateInvalidExpressionForType", new Object[] { typestr, valStr, node.getExpression() }, node,
									10);
					} catch (Exception e) {
						// ignored
					}
				} else
					retList.addError("config_ValidateRangeInvalidValueIncrement", new Object[] { valStr }, node, 10);

			}
		}

		// The result is false whenever this call added an error, including an error from an
		// unparseable value.
		if (val == Double.NaN)
			return false;
		else if (errorcount != retList.countErrors())
			return false;
		else
			return true;

	}
}
