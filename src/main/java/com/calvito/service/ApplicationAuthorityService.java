package com.calvito.service;

import java.util.List;
import java.util.Map;

/**
 * 应用程序权限服务
 */
public interface ApplicationAuthorityService {

	/**
	 * 根据应用程序【appId】获取对应的主菜单JSON串并返回
	 * 
	 * @param appId	应用编号
	 * @return	主菜单JSON串
	 */
	String loadApplicationMainMenu(String appId);
	
	/**
	 * 根据应用程序【appId】获取单独注册的菜单项键值对JSON串并返回
	 * 
	 * @param appId	应用编号
	 * @return	单独注册的菜单项JSON串
	 */
	String loadApplicationSeparateMenuItem(String appId);
	
	/**
	 * 获取指定应用程序中单独注册的菜单项编号
	 * 
	 * @param appId	应用编号
	 * @return	单独注册的菜单项列表
	 */
	List<String> getStandAloneMenuItems(String appId);
	
	/**
	 * 根据应用程序【appId】获取表单模型及权限项
	 * <p>
	 * 	返回一个Map，包括以下信息：
	 * </p>
	 * <ul>
	 * 	<li>formXML：表单模型定义，XML串</li>
	 * 	<li>mapItemProperty：权限项键值对</li>
	 * </ul>
	 * 
	 * @param appId	应用编号
	 * @param formId	表单编号
	 * @return	表单模型及权限项
	 */
	Map<String, Object> loadApplicationForm(String appId, String formId);
	
}
