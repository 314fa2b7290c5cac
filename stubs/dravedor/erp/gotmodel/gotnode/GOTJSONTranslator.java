/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;

import org.dom4j.Element;

public class GOTJSONTranslator {

	/** The solution's main menu (its first menu) as {id, name, label, menuItems: [{id, name, label}]}; {} when it has none. */
	@SuppressWarnings("unchecked")
	public String translatorSolutionMainMenu(String solutionName) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		JSONObject menuJson = new JSONObject(true);
		for (GOT_Menu menu : gotManager.getEntitys(GOT_Menu.class)) {
			if (!menu.getId().startsWith(solutionName + "."))
				continue;
			Element menuElement = menu.getElement();
			menuJson.put("id", menu.getId());
			menuJson.put("name", menu.getName());
			menuJson.put("label", menuElement.valueOf("./Properties/Property[Name='Label']/Value"));
			JSONArray menuItems = new JSONArray();
			for (Element reference : (Iterable<Element>) menuElement.selectNodes(".//MenuItems//Property[@refentityid]")) {
				GOT_Entity menuItem = gotManager.getEntity(reference.attributeValue("refentityid"));
				JSONObject menuItemJson = new JSONObject(true);
				menuItemJson.put("id", reference.attributeValue("refentityid"));
				menuItemJson.put("name", reference.elementText("Value"));
				menuItemJson.put("label", menuItem instanceof GOT_MenuItem ? ((GOT_MenuItem) menuItem).getLabel() : null);
				menuItems.add(menuItemJson);
			}
			menuJson.put("menuItems", menuItems);
			break;
		}
		return menuJson.toJSONString();
	}
}
