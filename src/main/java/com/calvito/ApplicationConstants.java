/*
 * Holds shared application constants: the descriptor file name inside a package, the signature
 * key, the `.gpk` package suffix and logo dimensions.
 */
package com.calvito;

public abstract class ApplicationConstants {
	/**
	 * 应用的描述文件名
	 */
	public final static String APPLICATION_DESCRIPTOR_FILE = "Application.xml";

	/**
	 * 应用校验密钥（暂时留空）
	 */
	public final static String APPLICATION_SIGNATURE_PUBLIC_KEY = "";

	/**
	 * 应用安装包后缀
	 */
	public final static String PACKAGE_SUFFIX = ".gpk";

	/**
	 * 应用图标尺寸
	 */
	public final static int IMAGE_LOGO_WIDTH = 100;

	public final static int IMAGE_LOGO_HEIGHT = 100;
}
