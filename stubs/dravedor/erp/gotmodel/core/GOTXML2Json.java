/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.core;

import com.alibaba.fastjson.JSONObject;

import org.dom4j.Element;

public final class GOTXML2Json {

	/** Writes each menu item as id -> {id, name, <property name>: <property value>...}. */
	@SuppressWarnings("unchecked")
	public static void MenuItemsXml2Json(Element menuItems, JSONObject json) {
		for (Element menuItem : (Iterable<Element>) menuItems.elements()) {
			JSONObject item = new JSONObject(true);
			item.put("id", menuItem.attributeValue("id"));
			item.put("name", menuItem.attributeValue("name"));
			for (Element property : (Iterable<Element>) menuItem.selectNodes("./Properties/Property")) {
				item.put(property.elementText("Name"), property.elementText("Value"));
			}
			json.put(menuItem.attributeValue("id"), item);
		}
	}
}
