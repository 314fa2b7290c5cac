/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.configuration;

import org.dom4j.Element;

public class ConfigurationSection {
	private final Element element;

	ConfigurationSection(Element element) {
		this.element = element;
	}

	public String getProperty(String key) {
		for (Object property : element.elements("property")) {
			if (key.equals(((Element) property).attributeValue("name")))
				return ((Element) property).getTextTrim();
		}
		return null;
	}
}
