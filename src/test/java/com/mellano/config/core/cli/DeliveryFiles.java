package com.mellano.config.core.cli;

import com.mellano.config.ReadConfigFiles;

/**
 * Configurations for the delivery tests (package, install, upgrade).
 */
public class DeliveryFiles {

	/** A delivery: one base layer "core" that includes app.conf. */
	public static final String CORE_ROOT = ReadConfigFiles.HEADER + "<md:effectiveroot>core</md:effectiveroot>\n"
			+ "<core><app><md:include>app.conf</md:include></app></core>\n</MellanoConfig>\n";

	/** A repository: "core" and the layer "runtime" over it that holds the given customizations. */
	public static String layeredRoot(String runtimeBody) {
		return ReadConfigFiles.HEADER + "<md:effectiveroot>runtime</md:effectiveroot>\n"
				+ "<core><app><md:include>app.conf</md:include></app></core>\n"
				+ "<runtime><md:customize>../core</md:customize>" + runtimeBody + "</runtime>\n</MellanoConfig>\n";
	}

	/** app.conf with the given name and port values, an enum and, if asked, the node timeout. */
	public static String app(String name, int port, boolean timeout) {
		return ReadConfigFiles.HEADER + "<app>\n"
				+ "<name><md:type>string</md:type>" + name + "</name>\n"
				+ "<port><md:type>integer</md:type>" + port + "</port>\n"
				+ (timeout ? "<timeout><md:type>integer</md:type>30</timeout>\n" : "")
				+ "<level><md:type>string</md:type><md:enum>\n"
				+ "  <row><md:isarray>true</md:isarray><val><md:type>string</md:type></val><desc><md:type>string</md:type></desc></row>\n"
				+ "  <row ID=\"r1\"><val>INFO</val><desc>Normal</desc></row>\n"
				+ "</md:enum>INFO</level>\n</app>\n</MellanoConfig>\n";
	}
}
