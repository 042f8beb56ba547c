/*
 * Evaluates the node-search XPath function for a single configuration node and returns
 * Boolean.TRUE or Boolean.FALSE. call copies its nine arguments into instance fields, then picks
 * one test by search type: the name or display text plus a value filter, the description or
 * comment, the value alone, or the encrypted value type. The private helpers read those fields
 * instead of taking parameters, so call must fill them before any helper runs. Value filtering
 * maps the node's integer value type onto numeric, string, date and encrypted code sets, then
 * compares by the chosen operator.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.NoValueException;
import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import java.util.Date;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * This class is a concrete implementation for jaxen's Function
 * interface. It searches for a node which has the searched text in its properties/description/comment/values.     
 */
public class ConfigSearchFunction implements Function {

	/**
	 * Per-call state: call overwrites every field before use, and the helpers read these fields
	 * rather than taking arguments.
	 */
	CNode m_node = null;
	String m_searchedNodeName = "";
	boolean m_isCaseSensitive = false;
	boolean m_isWholeWord = false;
	String m_searchType = "";
	String m_nodeVal = "";
	String m_operator = "";
	String m_nodeType = "";
	String m_dateFormat = "";

	public Object call(Context context, List args) throws FunctionCallException {
		/**
		 * 0 - node
		 * 1 - search text
		 * 2 - case sensitive
		 * 3 - whole word
		 * 4 - search type
		 * 5 - operator
		 * 6 - node value
		 * 7 - node type
		 * 8 - date format
		 */
		m_node = getNode(args.get(0));
		m_searchedNodeName = (String) args.get(1);
		// new Boolean(String) gives true only for "true" in any letter case, so any other text or
		// a null argument turns the option off.
		m_isCaseSensitive = new Boolean((String) args.get(2));
		m_isWholeWord = new Boolean((String) args.get(3));
		m_searchType = (String) args.get(4);
		m_operator = (String) args.get(5);
		m_nodeVal = (String) args.get(6);
		m_nodeType = (String) args.get(7);
		m_dateFormat = (String) args.get(8);
		if (m_searchType.equals(ConfigConstants.SEARCH_NODE)) {
			try {
				// A name or display-text hit still has to pass the value filter; with an empty
				// node value isMatchValue returns true, so the name alone decides.
				if (m_node != null && (isMatchText(m_node.getName(), m_searchedNodeName) || isMatchText(m_node.getDisplay(), m_searchedNodeName))) {
					if (isMatchValue()) {
						return Boolean.TRUE;
					} else {
						return Boolean.FALSE;
					}
				} else {
					return Boolean.FALSE;
				}
			} catch (ConfigException e) {
				return Boolean.FALSE;
			}
		} else if (m_searchType.equals(ConfigConstants.SEARCH_TEXT)) {
			try {
				if (m_node != null && (isMatchText(m_node.getDescription(), m_searchedNodeName) || isMatchText(m_node.getComment(), m_searchedNodeName))) {
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			} catch (ConfigException e) {
				return Boolean.FALSE;
			}
		} else if (m_searchType.equals(ConfigConstants.SEARCH_VALUE)) {
			if (m_node != null && isMatchValue()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (m_searchType.equals(ConfigConstants.SEARCH_ENCRYPTED_TYPE)) {
			if (m_node != null && isMatchEncryptedType()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}
		// An unknown search type matches nothing.
		return Boolean.FALSE;
	}

	/**
	 * Every occurrence is examined in turn. With whole word on, "category cat" searched for "cat"
	 * gives true, because the later hit at index 9 stands alone.
	 */
	private boolean isMatchText(String text, String searchKey) {
		// An empty text or an empty search key never matches.
		if (!ConfigUtil.isEmptyString(text) && !ConfigUtil.isEmptyString(searchKey)) {
			// The first pass starts from index + 1 = 0, the start of the text; each later pass
			// resumes one position after the previous hit.
			int index = -1;
			while (true) {
			if (m_isCaseSensitive) {
				index = text.indexOf(searchKey, index + 1);
			} else {
				// Both strings are lower-cased on every pass, so the index found is the same one a
				// case-insensitive search would report in the original text.
				index = text.toLowerCase().indexOf(searchKey.toLowerCase(), index + 1);
			}

			if (index > -1) {
				if (m_isWholeWord) {
					// Positions outside the text count as spaces, so a hit at the very start or
					// end can still be a whole word, e.g. "my-cat" searched for "cat" is true
					// because '-' comes before and the end comes after.
					char beforeString = ' ';
					char afterString = ' ';
					if (index > 0)
						beforeString = text.charAt(index - 1);
					if (text.length() > (index + searchKey.length()))
						afterString = text.charAt(index + searchKey.length());

					if (!Character.isLetterOrDigit(beforeString) && !Character.isLetterOrDigit(afterString)) {
						return true;
					} else {
						continue;
					}
				} else {
					return true;
				}
			} else {
				// No further occurrence remains, so every earlier hit failed the whole-word test.
				return false;
			}
			}
		} else {
			return false;
		}
	}

	/**
	 * Unwraps nested lists by always taking the first element, so a node-set [[n]] yields n;
	 * anything that is neither a CNode nor a list yields null.
	 */
	private CNode getNode(Object obj) {
		if (obj instanceof CNode) {
			return (CNode) obj;
		} else if (obj instanceof List) {
			List l = (List) obj;
			Object o = l.get(0);
			return (getNode(o));
		} else {
			return null;
		}
	}

	private boolean isMatchValue() {
		if (ConfigUtil.isEmptyString(m_nodeVal))
			return true;
		try {
			int nodeType = m_node.getValueType();
			// An explicit type only matches nodes of that kind; an unparsable search number ends
			// in the NumberFormatException handler and returns false.
			if (m_nodeType.equals("Numeric")) {
				if (isNumeric(nodeType)) {
					return isMatchValueNumber(m_node.getDouble(), Double.parseDouble(m_nodeVal));
				} else {
					return false;
				}
			} else if (m_nodeType.equals("String")) {
				if (isString(nodeType)) {
					return isMatchValueString(m_node.getString(), m_nodeVal);
				} else {
					return false;
				}
			}
			else if (m_nodeType.equals("Date")) {
				if (isDate(nodeType)) {
					return isMatchValueDate(m_node.getString(), m_nodeVal);
				} else {
					return false;
				}
			} else {
				// With no recognised type, the node's own value type picks string or numeric
				// comparison; dates and encrypted values match nothing here.
				if (isString(nodeType)) {
					return isMatchValueString(m_node.getString(), m_nodeVal);
				} else  if (isNumeric(nodeType)) {
					return isMatchValueNumber(m_node.getDouble(), Double.parseDouble(m_nodeVal));
				}
				else {
					return false;
				}
			}

		} catch (NoValueException e) {
			return false;
		} catch (ConfigException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Round-trips the stored value through m_dateFormat so that fields the format lacks are
	 * dropped; with "yyyyMMdd" the time becomes midnight and the 14-digit number ends in six
	 * zeros. The searched value must already be in the 14-digit yyyyMMddHHmmss form to compare
	 * numerically.
	 */
	private boolean isMatchValueDate(String currentVal, String searchedVal) {
		try {
			if (ConfigUtil.isEmptyString(currentVal))
				return false;
			Date tempValDate = ConfigUtil.parseDate(currentVal, "yyyyMMddHHmmss");
			if(tempValDate == null) {
				return false;
			}
			String tempNewCurrentVal = ConfigUtil.formatDate(tempValDate, m_dateFormat);
			if(ConfigUtil.isEmptyString(tempNewCurrentVal)) {
				return false;
			}
			Date currentValDate = ConfigUtil.parseDate(tempNewCurrentVal, m_dateFormat);
			
			if(currentValDate == null) {
				return false;
			}
			String newCurrentVal = ConfigUtil.formatDate(currentValDate, "yyyyMMddHHmmss");
			if(ConfigUtil.isEmptyString(newCurrentVal)) {
				return false;
			}
			return isMatchValueNumber(Double.parseDouble(newCurrentVal), Double.parseDouble(searchedVal));
		}catch(ConfigException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean isMatchValueString(String currentVal, String searchedVal) {
		if (ConfigUtil.isEmptyString(currentVal) || ConfigUtil.isEmptyString(searchedVal))
			return false;
		// "=" is a substring or whole-word search, not equality, while "!=" compares whole
		// strings, so "server01" against "server" is true for both operators.
		if (m_operator.equals("=")) {
			return isMatchText(currentVal, searchedVal);
		} else if (m_operator.equals("!=")) {
			if (m_isCaseSensitive) {
				return !(currentVal.equals(searchedVal));
			} else {
				return !(currentVal.equalsIgnoreCase(searchedVal));
			}
		} else if (m_operator.equals(">")) {
			// Ordering operators compare lexicographically, so "10" < "9" because '1' sorts before
			// '9'.
			int res;
			if (m_isCaseSensitive) {
				res = currentVal.compareTo(searchedVal);
			} else {
				res = currentVal.compareToIgnoreCase(searchedVal);
			}
			if (res > 0)
				return true;
			else
				return false;
		} else if (m_operator.equals("<")) {
			int res;
			if (m_isCaseSensitive) {
				res = currentVal.compareTo(searchedVal);
			} else {
				res = currentVal.compareToIgnoreCase(searchedVal);
			}
			if (res < 0)
				return true;
			else
				return false;
		} else if (m_operator.equals(">=")) {
			int res;
			if (m_isCaseSensitive) {
				res = currentVal.compareTo(searchedVal);
			} else {
				res = currentVal.compareToIgnoreCase(searchedVal);
			}
			if (res >= 0)
				return true;
			else
				return false;
		} else if (m_operator.equals("<=")) {
			int res;
			if (m_isCaseSensitive) {
				res = currentVal.compareTo(searchedVal);
			} else {
				res = currentVal.compareToIgnoreCase(searchedVal);
			}
			if (res <= 0)
				return true;
			else
				return false;
		}
		// An unknown operator never matches.
		return false;
	}

	private boolean isMatchValueNumber(double currentVal, double searchedVal) {
		if (m_operator.equals("=")) {
			// Exact double equality, so the stored and searched numbers must parse to the same
			// double.
			return (currentVal == searchedVal);
		} else if (m_operator.equals("!=")) {
			return (currentVal != searchedVal);
		} else if (m_operator.equals(">")) {
			return (currentVal > searchedVal);
		} else if (m_operator.equals("<")) {
			return (currentVal < searchedVal);
		} else if (m_operator.equals(">=")) {
			return (currentVal >= searchedVal);
		} else if (m_operator.equals("<=")) {
			return (currentVal <= searchedVal);
		}
		return false;
	}
	
	private boolean isMatchEncryptedType() {
		try {
			int nodeType = m_node.getValueType();
			// Any requested type other than "Encrypted" lets every node pass; only "Encrypted"
			// restricts the match to that value type.
			if(!m_nodeType.equals("Encrypted")) {
				return true;
			}
			else if (isEncrypted(nodeType)) {
				return true;
			}
		} catch (ConfigException e) {
			return false;
		}
		return false;
	}
	
	/**
	 * The numeric, string, date and encrypted code sets below do not overlap, and a code outside
	 * all of them fails every typed comparison.
	 */
	private boolean isNumeric(int nodeType) {
		if ((nodeType == 2) || (nodeType == 3) || (nodeType == 8)
				|| (nodeType == 10) || (nodeType == 11)
				|| (nodeType == 12)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isString(int nodeType) {
		if ((nodeType == 1) || (nodeType == 4)
				|| (nodeType == 9) || (nodeType == 0)
				|| (nodeType == 5)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isDate(int nodeType) {
		if (nodeType == 6) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isEncrypted(int nodeType) {
		if (nodeType == 7) {
			return true;
		} else {
			return false;
		}
	}
}
