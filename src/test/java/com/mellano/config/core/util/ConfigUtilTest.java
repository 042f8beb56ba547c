package com.mellano.config.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.metadata.BooleanMetaData;
import com.mellano.config.core.model.metadata.IComplexMetaData;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.util.ConfigConstants.MetaDataTypes;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ConfigUtilTest {

	@Test
	public void absoluteAndRelativePaths() {
		assertTrue(ConfigUtil.isAbsolute("/a/b"));
		assertFalse(ConfigUtil.isAbsolute("a/b"));
		assertTrue(ConfigUtil.isRelative("../a"));
		assertTrue(ConfigUtil.isRelative("a/b"));
		assertFalse(ConfigUtil.isRelative("/a"));
		assertFalse(ConfigUtil.isRelative(""));
		assertFalse(ConfigUtil.isRelative(null));
	}

	@Test
	public void absoluteToRelativeClimbsToTheCommonAncestor() {
		assertEquals("../new", ConfigUtil.absoluteToRelativeConfig("/a/b/old", "/a/b/new"));
		assertEquals("../../c/d", ConfigUtil.absoluteToRelativeConfig("/x/a/b", "/x/c/d"));
		assertEquals("b/c", ConfigUtil.absoluteToRelativeConfig("/a", "/a/b/c"));
		assertEquals("../..", ConfigUtil.absoluteToRelativeConfig("/a/b", "/"));
		assertEquals(".", ConfigUtil.absoluteToRelativeConfig("/a/b", "/a/b"));
	}

	@Test
	public void relativeToAbsoluteResolvesFromTheBaseNode() {
		assertEquals("/a/c", ConfigUtil.relativeToAbsoluteConfig("/a/b", "../c"));
		assertEquals("/a/b/y", ConfigUtil.relativeToAbsoluteConfig("/a/b", "./x/../y"));
		assertEquals("/x", ConfigUtil.relativeToAbsoluteConfig("/a", "../../x"));
		assertEquals("/z/w", ConfigUtil.relativeToAbsoluteConfig("/a/b", "/z/w"));
		// a "/" inside a predicate is not a step
		assertEquals("/a/c[d/e='1']/f", ConfigUtil.relativeToAbsoluteConfig("/a/b", "../c[d/e='1']/f"));
		for (String[] pair : new String[][] { { "/a/b/c", "/a/x" }, { "/a/b", "/" }, { "/l/a[@ID='1']/b", "/l/c" } }) {
			String relative = ConfigUtil.absoluteToRelativeConfig(pair[0], pair[1]);
			assertEquals(pair[1], ConfigUtil.relativeToAbsoluteConfig(pair[0], relative));
		}
	}

	@Test
	public void predicatesAndAlternatives() {
		assertEquals("/a/b/c", ConfigUtil.getPathNoCarrets("/a/b[@x='1']/c[d[1]]"));
		assertEquals(Arrays.asList("../a", "/b[c='x|y']", "count(d|e)"),
				ConfigUtil.xPathSeparator("../a | /b[c='x|y'] |count(d|e)"));
	}

	@Test
	public void includeValueSplitting() {
		assertEquals("seg.conf", ConfigUtil.getIncludeFilePath("seg.conf#/a/b"));
		assertEquals("/a/b", ConfigUtil.getIncludeNodePath("seg.conf#/a/b"));
		assertEquals("./seg.conf", ConfigUtil.getIncludeFilePath("./seg.conf"));
		assertEquals("", ConfigUtil.getIncludeNodePath("./seg.conf"));
		assertEquals("seg12.conf", ConfigUtil.getIncludeFileName("dir/sub/seg12.conf"));
		assertEquals("seg12.conf", ConfigUtil.getIncludeFileName("c:\\dir\\seg12.conf"));
	}

	@Test
	public void metadataNames() {
		assertTrue(ConfigUtil.isMetadata("md:type"));
		assertFalse(ConfigUtil.isMetadata("type"));
		assertFalse(ConfigUtil.isMetadata("mdtype"));
		assertFalse(ConfigUtil.isMetadata((String) null));

		assertEquals(MetaDataTypes.IS_ARRAY_AS_NODE, ConfigUtil.getMetadataType("md:arrayAsNode"));
		assertEquals(MetaDataTypes.CUSTUM, ConfigUtil.getMetadataType("md:custom"));
		assertEquals(MetaDataTypes.IS_CUST, ConfigUtil.getMetadataType("md:iscust"));
		assertEquals(MetaDataTypes.DESCRIPTION, ConfigUtil.getMetadataType("md:description"));
		assertEquals(MetaDataTypes.EXTEND_FROM_MD, ConfigUtil.getMetadataType("md:extend"));
		assertEquals(MetaDataTypes.REFERENCE_TYPE, ConfigUtil.getMetadataType("md:referenceValueType"));
		assertEquals(MetaDataTypes.PREFIX_MAPPING, ConfigUtil.getMetadataType("md:prefixmapping"));
		assertNull(ConfigUtil.getMetadataType("md:checksum"));
		assertNull(ConfigUtil.getMetadataType("type"));

		// the model casts these kinds without checking
		for (String flag : new String[] { "md:ishidden", "md:isgroup", "md:issystem", "md:customizelocally" })
			assertTrue(flag, ConfigUtil.getMetadataType(flag).getMetadata() instanceof BooleanMetaData);
		for (String link : new String[] { "md:inherit", "md:instance", "md:customize" })
			assertTrue(link, ConfigUtil.getMetadataType(link).getMetadata() instanceof StringMetaData);
		for (String complex : new String[] { "md:range", "md:reference", "md:include" })
			assertTrue(complex, ConfigUtil.getMetadataType(complex).getMetadata() instanceof IComplexMetaData);

		assertTrue(ConfigUtil.requiredIDForMetadata("validation"));
		assertTrue(ConfigUtil.requiredIDForMetadata("md:validation"));
		assertFalse(ConfigUtil.requiredIDForMetadata("md:enum"));
	}

	@Test
	public void typeNamesAndCodes() {
		for (int code = CNode.NOTYPE; code <= CNode.REFERENCE; code++)
			assertEquals(code, ConfigUtil.convertTypeStringToInt(ConfigUtil.convertTypeIntToString(code)));
		assertEquals(CNode.ENCRYPTED, ConfigUtil.convertTypeStringToInt("encrypted"));
		assertEquals(CNode.STRING, ConfigUtil.convertTypeStringToInt("string"));
		assertEquals(CNode.REFERENCE, ConfigUtil.convertTypeStringToInt("reference"));
		assertEquals(CNode.NOTYPE, ConfigUtil.convertTypeStringToInt(null));
		assertEquals(CNode.NOTYPE, ConfigUtil.convertTypeStringToInt("unknown"));
		assertEquals("", ConfigUtil.convertTypeIntToString(99));
	}

	@Test
	public void datesParseAndFormatStrictly() throws ConfigException {
		Date date = ConfigUtil.parseDate("20240229153005", ConfigConstants.DATE_SAVE_FORMAT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		assertEquals(2024, calendar.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, calendar.get(Calendar.MONTH));
		assertEquals("20240229153005", ConfigUtil.formatDate(date, ConfigConstants.DATE_SAVE_FORMAT));
		assertEquals("29/02/2024", ConfigUtil.formatDate(date, "dd/MM/yyyy"));

		for (String bad : new String[] { "20231301000000", "2024", "20240229153005x", "abc" }) {
			try {
				ConfigUtil.parseDate(bad, ConfigConstants.DATE_SAVE_FORMAT);
				fail("parsed " + bad);
			} catch (ConfigException expected) {
			}
		}
		try {
			fail("formatted " + ConfigUtil.formatDate(date, "no pattern"));
		} catch (ConfigException expected) {
		}
	}

	@Test
	public void validatorMessagesOnePerLineInOrder() {
		DummyMutableNode root = new DummyMutableNode("root", null);
		ValidationError first = new ValidationError("first", root, 2, 13);
		ValidationError second = new ValidationError("second", new DummyMutableNode("a", root), 1, 13);
		FixableErrorList errors = new FixableErrorList();
		errors.add(first);
		errors.add(second);
		assertEquals(first + "\r\n" + second, ConfigUtil.formatValidatorMessages(errors));
		assertEquals("", ConfigUtil.formatValidatorMessages(new FixableErrorList()));
	}
}
