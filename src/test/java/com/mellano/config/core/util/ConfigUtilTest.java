package com.mellano.config.core.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The path conversions of export and import in the forms that ExportImportIT does not reach:
 * climbing several levels, predicates and alternatives.
 */
public class ConfigUtilTest {

	@Test
	public void pathConversionKeepsPredicatesAndAlternatives() {
		assertEquals("../../c/d", ConfigUtil.absoluteToRelativeConfig("/x/a/b", "/x/c/d"));
		assertEquals("../..", ConfigUtil.absoluteToRelativeConfig("/a/b", "/"));
		// a "/" inside a predicate is not a step
		assertEquals("/a/c[d/e='1']/f", ConfigUtil.relativeToAbsoluteConfig("/a/b", "../c[d/e='1']/f"));
		assertEquals("/a/b/c", ConfigUtil.getPathNoCarrets("/a/b[@x='1']/c[d[1]]"));
		assertEquals(Arrays.asList("../a", "/b[c='x|y']", "count(d|e)"),
				ConfigUtil.xPathSeparator("../a | /b[c='x|y'] |count(d|e)"));
	}
}
