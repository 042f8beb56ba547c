/*
 * A validation error tied to a node, with a severity, an error class from the codes below and
 * optionally a quick fix; the constructors only forward to Fixable.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.quickfix.QuickFix;

public class ValidationError extends Fixable {

	/**
	 * Error class codes are plain ints passed as errorClass, so a new one must not reuse any value
	 * here, including the 20 of CLASS_ALL.
	 */
	public static final int CLASS_PARAM = 10;
	public static final int CLASS_EXPR = 11;
	public static final int CLASS_META = 12;
	public static final int CLASS_GENERAL = 13;
	public static final int CLASS_DELETE = 14;
	public static final int CLASS_CUST = 15;
	public static final int CLASS_NOREF = 16;
	public static final int CLASS_MANDATORY = 17;
	public static final int CLASS_DIFF_MERGE = 18;
	public static final int CLASS_CHILD_TEMPLATE = 19;
	public static final int CLASS_SELECTFROM = 23;

	public static final int CLASS_ALL = 20;

	/**
	 * Two constructors take a message code with parameters and two take a finished description,
	 * each with or without a quick fix.
	 */
	public ValidationError(String messageCode, Object[] params, CNode node,
			int severity, int errorClass, QuickFix quickFixNode) {
		super(messageCode, params, node, severity, errorClass, quickFixNode);
	}

	public ValidationError(String messageCode, Object[] params, CNode node,
			int severity, int errorClass) {
		super(messageCode, params, node, severity, errorClass);
	}

	public ValidationError(String description, CNode node, int severity,
			int errorClass) {
		super(description, node, severity, errorClass);
	}

	public ValidationError(String description, CNode node, int severity,
			int errorClass, QuickFix quickFixNode) {
		super(description, node, severity, errorClass, quickFixNode);
	}
}
