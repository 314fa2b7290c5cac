/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.core;

public final class GOTHelper {

	/** The type of an entity id (<namespace>.<code> or <code>) from its code's two-letter prefix; null if none matches. */
	public static EntityType getEntityType(String entityId) {
		String code = entityId.substring(entityId.lastIndexOf('.') + 1);
		for (EntityType entityType : EntityType.values()) {
			if (code.startsWith(entityType.getCode()))
				return entityType;
		}
		return null;
	}
}
