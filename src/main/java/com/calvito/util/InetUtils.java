/*
 * Picks a local IPv4 address by walking network interfaces in platform order, returning the first
 * IPv4 non-loopback address of the first usable interface, or null.
 */
package com.calvito.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class InetUtils {
	private static Logger log = Logger.getLogger(InetUtils.class);

	/**
	 * 查找第一个非回环IPv4地址，跳过名称匹配ignoredInterfacesRegex的网卡
	 */
	public static InetAddress findFirstNonLoopbackAddress(String ignoredInterfacesRegex) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				// A blank regex disables filtering; String.matches needs the whole display name to
				// match, so "docker" skips only "docker", while "docker.*" also skips "docker0".
				if (StringUtils.isNotBlank(ignoredInterfacesRegex) && networkInterface.getDisplayName().matches(ignoredInterfacesRegex)) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address;
					}
				}
			}
		} catch (SocketException e) {
			// The failure is only logged, and the method then returns null as when no address is
			// found.
			log.warn("获取网卡地址错误", e);
		}
		return null;
	}
}
