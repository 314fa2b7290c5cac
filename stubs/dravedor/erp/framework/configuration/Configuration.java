/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.configuration;

import org.dom4j.Element;

/** Config.xml: each setting is a section element holding &lt;property name=".."&gt; elements. */
public class Configuration {
	private final Element root;

	public Configuration(Element root) {
		this.root = root;
	}

	public ConfigurationSection getSection(String name) {
		Element section = root == null ? null : root.element(name);
		return section == null ? null : new ConfigurationSection(section);
	}
}
