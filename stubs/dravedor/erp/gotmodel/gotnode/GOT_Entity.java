/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/** An entity of the running model: its XML and the layer that made it. */
public class GOT_Entity {
	private final String id;
	private final String entityXml;
	private final String createdLayer;

	public GOT_Entity(String id, String entityXml, String createdLayer) {
		this.id = id;
		this.entityXml = entityXml;
		this.createdLayer = createdLayer;
	}

	static GOT_Entity create(EntityType entityType, String id, String entityXml, String createdLayer) {
		switch (entityType) {
		case Class:
			return new GOT_Class(id, entityXml, createdLayer);
		case DataType:
			return new GOT_DataType(id, entityXml, createdLayer);
		case Form:
			return new GOT_Form(id, entityXml, createdLayer);
		case Menu:
			return new GOT_Menu(id, entityXml, createdLayer);
		case MenuItem:
			return new GOT_MenuItem(id, entityXml, createdLayer);
		default:
			return new GOT_Entity(id, entityXml, createdLayer);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return getElement().attributeValue("name");
	}

	public String getEntityXml() {
		return entityXml;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	protected Element getElement() {
		return FileUtils.parseStringToDocument(entityXml).getRootElement();
	}
}
