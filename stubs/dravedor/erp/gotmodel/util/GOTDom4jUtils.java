/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.util;

import org.dom4j.Element;

public final class GOTDom4jUtils {

	public static String getPropertyRefEntityId(Element element, String propertyName) {
		Element property = (Element) element.selectSingleNode(String.format("./Properties/Property[Name='%s']", propertyName));
		return property == null ? null : property.attributeValue("refentityid");
	}

	public static String getCreatedLayer(Element element) {
		return element.attributeValue("createdLayer");
	}

	public static String getModifiedLayer(Element element) {
		return element.attributeValue("modifiedLayer");
	}
}
