/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

/** Entity types, the XPath of their nodes in GOT.xml and the two-letter code their ids start with. */
public enum EntityType {
	Class("./Classes", "CL"), Enum("./DataDictionary/Enums", "EN"), DataType("./DataDictionary/DataTypes", "DT"),
	Table("./DataDictionary/Tables", "TB"), Form("./Forms", "FM"), MenuItem("./MenuItems", "MI"), Menu("./Menus", "MN"),
	Report("./Reports", "RP");

	private final String entityTypeXPath;
	private final String code;

	EntityType(String entityTypeXPath, String code) {
		this.entityTypeXPath = entityTypeXPath;
		this.code = code;
	}

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}

	public String getEntityTypeXPath() {
		return entityTypeXPath;
	}

	public String getEntityXPathById(String entityId) {
		return String.format("%s/%s[@id='%s']", entityTypeXPath, name(), entityId);
	}

	String getCode() {
		return code;
	}
}
