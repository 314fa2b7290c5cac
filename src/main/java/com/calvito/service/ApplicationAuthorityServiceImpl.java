/*
 * Serves menu and form metadata for an application from entities held by GOTManager, and looks up
 * its managers from ObjectContainer on each call. Separately registered menu items are filtered by
 * the layer that created them and by the solution or plugin their id belongs to, then given their
 * current label and turned into JSON. Standalone items are a solution's items that no GOT_Menu
 * references. A form comes back as its XML plus its item properties. The separate-item and form
 * lookups first require the application to exist and be of Local type.
 */
package com.calvito.service;

import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTXML2Json;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ApplicationAuthorityServiceImpl implements ApplicationAuthorityService {

	@Override
	public String loadApplicationMainMenu(String appId) {
		return ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);
	}

	@Override
	public String loadApplicationSeparateMenuItem(String appId) {
		ApplicationManager applicationManager = ObjectContainer.getInstance(ApplicationManager.class);
		Application application = applicationManager.getApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("获取主菜单失败：无效的应用编号【%s】", appId));
		} else if (application.getType() != Application.Type.Local) {
			throw new ERPException(String.format("获取主菜单失败：应用【%s】类型不合法", appId));
		}
		Element menuItems = DocumentHelper.createElement("MenuItems");
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		Collection<GOT_MenuItem> menuItemList = gotManager.getEntitys(GOT_MenuItem.class);
		for (GOT_MenuItem menuItem : menuItemList) {
			String menuItemId = menuItem.getId();
			// Dotted ids are filtered by the part before their last dot. Ids without a dot skip
			// this and go through the digit check below instead.
			if (menuItemId.contains(".")) {
				if ("app".equals(menuItem.getCreatedLayer()) || "ext".equals(menuItem.getCreatedLayer())) {
					String solutionName = menuItemId.substring(0, menuItemId.lastIndexOf("."));
					// A dot is appended to both sides so that only whole name segments match. With
					// appId "a.b", the prefix "a.b.c" passes because "a.b.c." starts with "a.b.",
					// while "a.bc" fails. Dotted items from layers other than app, ext and plg are
					// kept without filtering.
					if (!(solutionName + ".").startsWith(appId + ".")) {
						continue;
					}
				} else if ("plg".equals(menuItem.getCreatedLayer())) {
					// A plugin item belongs to the application whose id exactly equals the
					// solution name in the plugin's definition.
					String solutionPluginName = menuItemId.substring(0, menuItemId.lastIndexOf("."));
					SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
					SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
					if (!solutionPluginDefinition.getSolutionName().equals(appId)) {
						continue;
					}
				}
			} else if (Integer.valueOf(menuItemId.substring(2, 3)) >= 4) {
				continue;
			}
			Element menuItemElement;
			try {
				// Each item's stored XML is parsed into its own element. One parse failure aborts
				// the whole call with ERPException.
				menuItemElement = DocumentHelper.parseText(menuItem.getEntityXml()).getRootElement();
			} catch (DocumentException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析MenuItem【%s】错误", menuItem.getId()), e);
			}
			String label = menuItem.getLabel();
			// The Label property's Value is overwritten with the item's current label, so the JSON
			// shows that label instead of the text stored in the XML.
			String xpath = String.format("Properties/Property[Name='%s']", "Label");
			Element element = (Element) menuItemElement.selectSingleNode(xpath);
			element.element("Value").setText(label);
			menuItems.add(menuItemElement);
		}
		// Passing true creates an ordered JSONObject, so keys keep the order in which
		// MenuItemsXml2Json inserts them.
		JSONObject menuItemsJson = new JSONObject(true);
		GOTXML2Json.MenuItemsXml2Json(menuItems, menuItemsJson);
		return menuItemsJson.toJSONString();
	}

	@Override
	public List<String> getStandAloneMenuItems(final String appId) {
		// Unlike the separate-item lookup, an unknown solution returns an empty list instead of
		// throwing. Dotted app and ext ids must also equal the solution name exactly, not just
		// share a prefix with it.
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(appId);
		if (solutionDefinition == null) {
			return Collections.emptyList();
		}
		List<String> standAloneMenuItems = new ArrayList<String>();
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		List<GOT_MenuItem> menuItems = gotManager.getEntitys(GOT_MenuItem.class);
		for (GOT_MenuItem menuItem : menuItems) {
			if ("app".equals(menuItem.getCreatedLayer()) || "ext".equals(menuItem.getCreatedLayer())) {
				String solutionName = menuItem.getId().substring(0, menuItem.getId().lastIndexOf("."));
				if (!solutionDefinition.getSolutionName().equals(solutionName)) {
					continue;
				}
			} else if ("plg".equals(menuItem.getCreatedLayer())) {
				String solutionPluginName = menuItem.getId().substring(0, menuItem.getId().lastIndexOf("."));
				SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
				if (!solutionPluginDefinition.getSolutionName().equals(solutionDefinition.getSolutionName())) {
					continue;
				}
			} else {
				if (!"dravedor.erp.basedata".equals(appId)) {	// 其他层的菜单项只归入基础资料应用
					continue;
				}
			}
			List<GOT_Menu> menus = gotManager.getEntitys(GOT_Menu.class);
			// An item is standalone when no GOT_Menu references it. The contains check keeps an id
			// from being added twice and preserves the order in which ids were first seen.
			if (menus.stream().allMatch(menu -> menu.getMenuRefMenuItems(menuItem.getId()).isEmpty()) && !standAloneMenuItems.contains(menuItem.getId())) {
				standAloneMenuItems.add(menuItem.getId());
			}
		}
		return standAloneMenuItems;
	}

	@Override
	public Map<String, Object> loadApplicationForm(String appId, String formId) {
		ApplicationManager applicationManager = ObjectContainer.getInstance(ApplicationManager.class);
		Application application = applicationManager.getApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("获取主菜单失败：无效的应用编号【%s】", appId));
		} else if (application.getType() != Application.Type.Local) {
			throw new ERPException(String.format("获取主菜单失败：应用【%s】类型不合法", appId));
		}
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// The form is fetched by formId alone; appId is used only for the Local-application check
		// above.
		GOT_Form form = gotManager.getForm(formId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("formXML", form.getEntityXml());
		result.put("mapItemProperty", form.getFormDesign().getFormItemsProperty());
		return result;
	}

}
