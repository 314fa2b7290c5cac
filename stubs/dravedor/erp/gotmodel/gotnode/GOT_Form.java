/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

public class GOT_Form extends GOT_Entity {

	GOT_Form(String id, String entityXml, String createdLayer) {
		super(id, entityXml, createdLayer);
	}

	public FormDesign getFormDesign() {
		return new FormDesign(getElement());
	}

	public static class FormDesign {
		private final Element formElement;

		FormDesign(Element formElement) {
			this.formElement = formElement;
		}

		/** The form items' ids and names. */
		@SuppressWarnings("unchecked")
		public Map<String, String> getFormItemsProperty() {
			Map<String, String> formItems = new LinkedHashMap<>();
			for (Element formItem : (Iterable<Element>) formElement.selectNodes(".//FormItem")) {
				formItems.put(formItem.attributeValue("id"), formItem.attributeValue("name"));
			}
			return formItems;
		}
	}
}
