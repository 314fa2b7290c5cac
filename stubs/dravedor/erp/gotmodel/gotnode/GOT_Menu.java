/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

public class GOT_Menu extends GOT_Entity {

	GOT_Menu(String id, String entityXml, String createdLayer) {
		super(id, entityXml, createdLayer);
	}

	/** The menu's properties that reference the menu item. */
	@SuppressWarnings("unchecked")
	public List<Element> getMenuRefMenuItems(String menuItemId) {
		return getElement().selectNodes(String.format(".//Property[@refentityid='%s']", menuItemId));
	}
}
