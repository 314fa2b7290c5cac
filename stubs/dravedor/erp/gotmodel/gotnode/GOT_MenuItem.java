/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

public class GOT_MenuItem extends GOT_Entity {

	GOT_MenuItem(String id, String entityXml, String createdLayer) {
		super(id, entityXml, createdLayer);
	}

	/** The Label property. */
	public String getLabel() {
		return getElement().valueOf("./Properties/Property[Name='Label']/Value");
	}
}
