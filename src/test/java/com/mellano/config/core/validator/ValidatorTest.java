/*
 * Runs the rules of the validator plug-ins over small configurations: each test writes a root file
 * with a chosen version into the temporary folder, loads it through an independent
 * MutableConfigManager and validates a subtree with Validator. The helper at keeps only the
 * entries reported on one exact node path and strips their location suffix, so each assertion
 * compares the full messages for that node, with "" meaning none. Each test loads only once,
 * because load makes root.conf with newFile, which throws when the file already exists.
 */
package com.mellano.config.core.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.model.MutableConfigManager;

/**
 * The validator plug-ins' rules, run by Validator over small configurations loaded the way the
 * program loads them.
 */
public class ValidatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CNode load(String version, String body) throws Exception {
		File file = folder.newFile("root.conf");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MellanoConfig xmlns:md=\"mellano.com\" version=\""
				+ version + "\">\n" + body + "\n</MellanoConfig>\n";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		ConfigManager mgr = MutableConfigManager.getIndependentInstance();
		// The root location is given as a file URL string rather than a plain path.
		mgr.setRootXmlLocation(file.toURI().toURL().toString());
		mgr.initialize();
		return mgr.getRoot();
	}

	private static FixableErrorList validate(CNode root, String path, int options) throws Exception {
		// The options value is passed through unchanged; most tests pass 1, and one passes
		// OPTION_NOEXITPOINT instead.
		return new Validator().validate(root.getNode(path), options);
	}

	/** The entries reported on one node, each as "Error: text" or "Warning: text". */
	private static String at(FixableErrorList list, String path) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			String s = list.getError(i).toString();
			// Matching " @" plus the whole path keeps entries of other nodes out; for path /x/b an
			// entry ending in " @/x/ab" does not match, nor does one on /x/b/c.
			if (s.endsWith(" @" + path)) {
				// Cuts off the path and its two leading characters; "Error: bad @/x/a" with path
				// /x/a becomes "Error: bad".
				sb.append(s, 0, s.length() - path.length() - 2).append('\n');
			}
		}
		// trim drops the final newline, so one entry compares as a plain string and several
		// entries stay joined by "\n" in list order.
		return sb.toString().trim();
	}

	private static final String INT = "<md:type>integer</md:type>";

	@Test
	public void typeRangeAndEnumRules() throws Exception {
		// ok passes and step fails with minimum 1 and increment 3, so 7 fits the increment and 5
		// does not; 70000 exceeds the largest short, 32767; inverted has a minimum above its
		// maximum.
		CNode root = load("1.1", "<x>"
				+ "<ok>" + INT + "<md:range><md:min>1</md:min><md:max>10</md:max><md:increment>3</md:increment></md:range>7</ok>"
				+ "<word>" + INT + "abc</word>"
				+ "<big><md:type>short</md:type>70000</big>"
				+ "<flag><md:type>boolean</md:type>yes</flag>"
				+ "<bogus><md:type>bogus</md:type>1</bogus>"
				+ "<untyped>v</untyped>"
				+ "<out>" + INT + "<md:range><md:min>1</md:min><md:max>10</md:max></md:range>11</out>"
				+ "<step>" + INT + "<md:range><md:min>1</md:min><md:max>10</md:max><md:increment>3</md:increment></md:range>5</step>"
				+ "<inverted>" + INT + "<md:range><md:min>10</md:min><md:max>1</md:max></md:range>5</inverted>"
				+ "<lvl><md:type>string</md:type><md:enum><row><val>A</val><desc>a</desc></row>"
				+ "<row><val>B</val><desc>b</desc></row></md:enum>B</lvl>"
				+ "<bad><md:type>string</md:type><md:enum><row><val>A</val><desc>a</desc></row>"
				+ "<row><val>A</val><desc>again</desc></row></md:enum>C</bad>"
				+ "</x>");
		FixableErrorList list = validate(root, "/x", 1);
		assertEquals("", at(list, "/x/ok"));
		assertEquals("", at(list, "/x/lvl"));
		assertEquals("Error: Invalid integer value abc.", at(list, "/x/word"));
		assertEquals("Error: The value 70000 is out of range for the type short.", at(list, "/x/big"));
		assertEquals("Error: Invalid boolean value yes.", at(list, "/x/flag"));
		assertEquals("Error: Invalid type name bogus.", at(list, "/x/bogus"));
		assertEquals("Error: node with value should have a type", at(list, "/x/untyped"));
		assertEquals("Error: The value 11 is out of range.", at(list, "/x/out"));
		assertEquals("Error: The value 5 does not fit the range increment.", at(list, "/x/step"));
		assertEquals("Error: The range minimum 10 is greater than the maximum 1.", at(list, "/x/inverted"));
		assertEquals("Error: The value C is not in the enum list.", at(list, "/x/bad"));
		// The duplicate enum value is reported on the row node, separately from the value C
		// reported on the node itself.
		assertEquals("Error: The enum value A is not unique.", at(list, "/x/bad/md:enum/row"));
	}

	@Test
	public void mandatoryReferenceAndInheritRules() throws Exception {
		CNode root = load("1.1", "<x>"
				+ "<base><p>" + INT + "1</p><s><md:type>encrypted</md:type></s></base><other><p>" + INT + "2</p></other>"
				+ "<must>" + INT + "<md:ismandatory>true</md:ismandatory></must>"
				+ "<ref><md:type>reference</md:type><md:reference><md:selectfrom>../base|../other</md:selectfrom>"
				+ "</md:reference>../base</ref>"
				+ "<dangling><md:type>reference</md:type><md:reference><md:selectfrom>../base</md:selectfrom>"
				+ "</md:reference>../nothere</dangling>"
				+ "<outside><md:type>reference</md:type><md:reference><md:selectfrom>../base</md:selectfrom>"
				+ "</md:reference>../other</outside>"
				+ "<excluded><md:type>reference</md:type><md:reference><md:selectfrom>../base|../other</md:selectfrom>"
				+ "<md:exclude>../other</md:exclude></md:reference>../other</excluded>"
				+ "<badxpath><md:type>reference</md:type><md:reference><md:selectfrom>../base[</md:selectfrom>"
				+ "</md:reference>../base</badxpath>"
				+ "<untypedref><md:type>string</md:type><md:reference><md:selectfrom>../base</md:selectfrom>"
				+ "</md:reference>../base</untypedref>"
				+ "<heir><md:inherit>../base</md:inherit></heir>"
				+ "<lost><md:inherit>../nothere</md:inherit></lost>"
				+ "<abs><md:inherit>/x/base</md:inherit></abs>"
				+ "<retyped><md:inherit>../base</md:inherit><p><md:type>string</md:type>v</p><s>" + INT + "</s></retyped>"
				+ "</x>");
		FixableErrorList list = validate(root, "/x", 1);
		// Concatenating the three results checks, in one assertion, that none of these nodes has
		// an entry.
		assertEquals("", at(list, "/x/ref") + at(list, "/x/ref/md:reference") + at(list, "/x/heir"));
		assertEquals("Error: The mandatory node must has no value.", at(list, "/x/must"));
		// ignoring non-customized nodes leaves the mandatory check on
		assertEquals("Error: The mandatory node must has no value.",
				at(validate(root, "/x", 1 | Validator.OPTION_IGNORENONCUSTOMIZED), "/x/must"));
		assertEquals("Warning: The reference value is not valid.", at(list, "/x/dangling/md:reference"));
		assertEquals("Warning: The reference value is not in the selectfrom list.", at(list, "/x/outside"));
		assertEquals("Error: The reference value is excluded.", at(list, "/x/excluded"));
		// The unbalanced "[" in selectfrom is reported on the md:reference node as an XPath error.
		assertEquals("Error: XPath error: Unexpected ''", at(list, "/x/badxpath/md:reference"));
		assertEquals("Error: A reference must have a type.", at(list, "/x/untypedref"));
		assertEquals("Error: The inherit value ../nothere does not point to a valid node.", at(list, "/x/lost/md:inherit"));
		assertEquals("Warning: The inherit value /x/base should be relative (../base).", at(list, "/x/abs/md:inherit"));
		// Changing an inherited child's type is limited: integer p may only become encrypted, and
		// encrypted s may only become string.
		assertEquals("Error: The type of p may only be changed to encrypted; the original type is integer.",
				at(list, "/x/retyped/p"));
		assertEquals("Error: The type of s may only be changed to string; the original type is encrypted.",
				at(list, "/x/retyped/s"));
	}

	@Test
	public void childTemplateArrayAndInstanceRules() throws Exception {
		CNode root = load("1.1", "<x>"
				+ "<base><p>" + INT + "1</p></base><other/>"
				+ "<list><md:childtemplate><md:extend>../../base</md:extend></md:childtemplate>"
				+ "<good><md:inherit>../../base</md:inherit></good><wrong><md:inherit>../../other</md:inherit></wrong>"
				+ "<plain/></list>"
				+ "<typed><md:type>string</md:type><md:childtemplate><md:extend>../../base</md:extend>"
				+ "<md:extendtype>copy</md:extendtype></md:childtemplate></typed>"
				+ "<hosts><host><md:isarray>true</md:isarray><md:type>string</md:type></host>"
				+ "<host>a</host><host>b<port>" + INT + "1</port></host></hosts>"
				+ "<inst><md:instance>../base</md:instance><p>4</p><extra>" + INT + "5</extra></inst>"
				+ "</x>");
		FixableErrorList list = validate(root, "/x", 1);
		assertEquals("", at(list, "/x/list/good") + at(list, "/x/list/md:childtemplate"));
		// wrong inherits ../../other while the child template extends ../../base, and plain has no
		// inherit at all.
		assertEquals("Error: The child does not match the child template (inherit ../../other from ../../base).",
				at(list, "/x/list/wrong"));
		assertEquals("Error: The child template has no inherit node.", at(list, "/x/list/plain"));
		assertEquals("Error: The child template under typed cannot have a type.", at(list, "/x/typed"));
		assertEquals("Error: Invalid extend type copy.", at(list, "/x/typed/md:childtemplate"));
		// Host b adds a port child that the array template lacks, and the error is reported on
		// that child.
		assertEquals("Error: The array element /x/hosts/host has a child that its template does not have.",
				at(list, "/x/hosts/host/port"));
		// p is allowed because the template base has it; only extra is reported.
		assertEquals("Error: The instance /x/inst has a child that its template does not have.",
				at(list, "/x/inst/extra"));
	}

	@Test
	public void validationRuleSeverityAndIgnoreClass() throws Exception {
		CNode root = load("1.1", "<x>"
				+ "<low>" + INT + "<md:validation><md:rule>$val &lt; 10</md:rule>"
				+ "<md:description>low must be below 10</md:description></md:validation>20</low>"
				+ "<soft>" + INT + "<md:validation><md:rule>$val &lt; 10</md:rule><md:severity>warning</md:severity>"
				+ "</md:validation>20</soft>"
				+ "<odd>" + INT + "<md:validation><md:ignoreclass>nosuchclass</md:ignoreclass></md:validation>1</odd>"
				+ "</x>");
		FixableErrorList list = validate(root, "/x", Validator.OPTION_NOEXITPOINT);
		assertEquals("Error: low must be below 10", at(list, "/x/low"));
		// Without a description the message is "Rule failed:" followed by the rule with &lt;
		// unescaped, and md:severity warning turns it into a warning.
		assertEquals("Warning: Rule failed: $val < 10", at(list, "/x/soft"));
		assertEquals("Error: Invalid ignore class nosuchclass.", at(list, "/x/odd/md:validation"));
	}

	@Test
	public void actionNodeAnswersForTheNodeItWraps() throws Exception {
		CNode root = load("1.1", "<x><md:readonly>true</md:readonly><a><md:type>string</md:type>v</a>"
				+ "<e><md:isarray>true</md:isarray>" + INT + "</e><e ID=\"e1\">1</e></x>");
		ValidationActionList actions = new ValidationActionList(new java.util.ArrayList());
		ActionNode a = new ActionNode(root.getNode("/x/a"), actions);
		assertEquals("string", a.getChildString("md:type"));
		// md:readonly is set on x, not on a, so true here comes from the parent.
		assertTrue(a.getInheritableBooleanMetadata("md:readonly", false));
		CNode e1 = root.getNode("/x/e[@ID='e1']");
		ActionNode e = new ActionNode(e1, actions);
		// The result must be the same object as the wrapped e1, found among x's children, and not
		// the ActionNode passed in.
		assertTrue(e1 == e.findMatchingArrayElement(root.getNode("/x").getChildren(), e));
	}

	@Test
	public void valueCreateAndNameChecks() throws Exception {
		CNode root = load("1.1", "<x><port>" + INT + "5</port>"
				+ "<lvl><md:type>string</md:type><md:enum><row><val>A</val><desc>a</desc></row></md:enum>A</lvl></x>");
		Validator v = new Validator();
		CNode x = root.getNode("/x");
		CNode port = root.getNode("/x/port");

		// validateValue checks a candidate value against the node's type without setting it.
		assertTrue(v.validateValue(port, "50").isEmpty());
		assertEquals("Error: Invalid integer value 5x.", at(v.validateValue(port, "5x"), "/x/port"));

		assertTrue(v.validateCreate(x, "newNode", root).isEmpty());
		// A duplicate name is reported on the existing child, while a bad namespace is reported on
		// the parent.
		assertEquals("Error: Duplicate node name port.", at(v.validateCreate(x, "port", root), "/x/port"));
		assertEquals("Error: Invalid namespace in q:name.", at(v.validateCreate(x, "q:name", root), "/x"));
		// Both range errors are reported for lvl, the enum one first, while the integer port
		// accepts a range.
		assertEquals("Error: A range cannot be used together with an enum.\nError: A range cannot be used with the type string.",
				at(v.validateCreate(root.getNode("/x/lvl"), "md:range", root), "/x/lvl"));
		assertTrue(v.validateCreate(port, "md:range", root).isEmpty());

		// isValidNodeName returns null for a valid name, including md: names, and an error
		// otherwise.
		assertNull(Validator.isValidNodeName(x, "name"));
		assertNull(Validator.isValidNodeName(x, "md:range"));
		ValidationError err = Validator.isValidNodeName(x, "1name");
		assertNotNull(err);
		assertFalse(err.getDescription().isEmpty());
		// The error's text ends with the parent's location " @/x", which is removed before
		// comparing.
		assertEquals("Error: Invalid namespace in x:y.", Validator.isValidNodeName(x, "x:y").toString().replace(" @/x", ""));
	}
}
