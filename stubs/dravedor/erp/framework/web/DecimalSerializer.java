/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.web;

import java.lang.reflect.Type;
import java.math.BigDecimal;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

/** Writes a BigDecimal as its plain JSON number (no exponent). */
public class DecimalSerializer implements ObjectSerializer {
	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		if (object == null) {
			serializer.out.writeNull();
		} else {
			serializer.out.write(((BigDecimal) object).toPlainString());
		}
	}
}
