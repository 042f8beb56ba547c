/*
 * Validates expression metadata with the inherited string checks, and offers a static helper that
 * evaluates an XPath expression against a parent node. The helper builds a dummy parameter
 * carrying the type, the expression and the computed value, collects errors into a fresh list, and
 * then runs the full validator on that parameter.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.util.Collection;
import java.util.List;

import org.jaxen.JaxenException;

/**
 * A plugin that validates a simple XPath expression.
 *
 */
public class ExpressionValidator extends MdStringValidator {

    public void validate(Validator parent, CNode exprNode, FixableErrorList retList, int options) throws ConfigException {

        super.validate(parent, exprNode, retList, options);

    }

    public static FixableErrorList validateExpression(Validator validator, CNode parent, String paramName, String typestr, String expr,
            int options) {
        // The dummy parameter lets the normal validator check the computed value against typestr
        // through md:type.
        DummyMutableNode param = new DummyMutableNode(paramName, parent);
        FixableErrorList retList = new FixableErrorList();
        try {
            param.setChildValue("md:type", typestr);
            param.setChildValue("md:expression", expr);
            CNode node = parent;
            Object result = ConfigXPathEng.evaluateXPath(node, expr);

            String value = null;
            // Any collection whose size is not one is a type error, for example an empty node set.
            // The value then stays null.
            if (result instanceof Collection && ((Collection) result).size() != 1) {
                retList.addError("config_ValidateExpressionTypeError", new Object[] {}, param, 11);
            } else if (result instanceof List) {
                List xpathResultLst = (List) result;
                if (xpathResultLst.get(0) instanceof String) {
                    value = (String) xpathResultLst.get(0);
                }

            } else {
                value = result.toString();
            }

            param.setValue(value);
        } catch (Throwable e) {
            Throwable e1 = e;
            // Unwrapping stops at the first JaxenException or at the end of the cause chain.
            while (e1.getCause() != null && e1.getCause() != e1 && !(e1 instanceof JaxenException)) {
                e1 = e1.getCause();
            }
            // With option bit 1 set, a Jaxen error whose message contains "exit" is suppressed;
            // every other failure is reported.
            if (!((options & 1) != 0 && e1 instanceof JaxenException && e1.getMessage().indexOf("exit") != -1))
                retList.addError("config_ValidateExpressionJaxenError",
                        new Object[] { expr, e1.getMessage() },
                        param,
                        13);
        }
        // Validation of the dummy parameter runs even after an evaluation error, so both kinds of
        // error can appear in one list.
        validatorValidate(validator, param, retList, options);

        return retList;
    }

    public static FixableErrorList validateExpression(Validator validator, CNode parent, String paramName, String typestr, String expr) {
        // Option value 0 means Jaxen "exit" errors are always reported.
        return validateExpression(validator, parent, paramName, typestr, expr, 0);
    }

}
