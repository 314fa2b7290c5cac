/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.table;

import java.util.LinkedHashMap;
import java.util.Map;

/** A table record: its field values by name. */
public class DravedorRecord {
	private final Map<String, Object> fieldValues = new LinkedHashMap<>();

	public void setFieldValue(String fieldName, Object value) {
		fieldValues.put(fieldName, value);
	}

	public Map<String, Object> castToMap() {
		return new LinkedHashMap<>(fieldValues);
	}
}
