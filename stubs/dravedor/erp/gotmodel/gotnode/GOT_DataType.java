/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

public class GOT_DataType extends GOT_Entity {

	GOT_DataType(String id, String entityXml, String createdLayer) {
		super(id, entityXml, createdLayer);
	}
}
