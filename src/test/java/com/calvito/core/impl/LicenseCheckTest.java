/*
 * Checks LicenseManager.validateLicense on ApplicationImpl instances built in memory, each with a
 * 30-day free period and an install date set a given number of days back. Without a license
 * string, a non-system local application is in trial until its free days run out. System
 * applications and Elink applications pass without any license. A supplied string is decoded as
 * Base64 XML and refused for a bad signature, an unknown version or unreadable content.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.Application;
import com.calvito.TestSupport;
import com.calvito.license.LicenseException;
import com.calvito.license.LicenseManager;
import com.calvito.tools.core.ApplicationLicenseFactoryV1Impl;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseCheckTest {
	/**
	 * One day in milliseconds, used to shift dates.
	 */
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	@BeforeAll
	static void boot() throws Exception {
		TestSupport.boot(TestSupport.newHome(""));
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	/**
	 * daysSinceInstall * DAY multiplies an int by a long, so it is computed as a long; 400 days is
	 * 34,560,000,000 ms, far beyond the int range.
	 */
	private static ApplicationImpl application(Application.Type type, boolean system, int daysSinceInstall) {
		ApplicationImpl application = new ApplicationImpl();
		application.setId("demo");
		application.setType(type);
		application.setSystemAPP(system);
		application.setFreeDay(30);
		application.setInstallDate(new Date(System.currentTimeMillis() - daysSinceInstall * DAY));
		return application;
	}

	@Test
	void trialDaysAreCountedFromTheInstallDate() {
		// 29 days after install with 30 free days: still inside the trial.
		ApplicationImpl inTrial = application(Application.Type.Local, false, 29);
		// An empty license string is treated as no license, so the trial rule decides the outcome.
		LicenseManager.validateLicense(inTrial, "");
		assertTrue(inTrial.isValidLicense());
		assertEquals(inTrial.getInstallDate(), inTrial.getLicenseStartDate());
		// Expiry must be install date plus 30 days, allowing one hour (DAY / 24) of slack.
		assertEquals(inTrial.getInstallDate().getTime() + 30 * DAY, inTrial.getLicenseExpireDate().getTime(), DAY / 24);

		// 31 days is past the 30 free days, so validation throws.
		ApplicationImpl expired = application(Application.Type.Local, false, 31);
		LicenseException e = assertThrows(LicenseException.class, () -> LicenseManager.validateLicense(expired, null));
		assertTrue(e.getMessage().contains("免费试用已到期"), e.getMessage());
		assertFalse(expired.isValidLicense());
	}

	@Test
	void systemAndElinkApplicationsNeedNoLicense() {
		// 400 days would have ended any trial, yet a system application still passes, with its
		// expiry more than 90 years ahead.
		ApplicationImpl system = application(Application.Type.Local, true, 400);
		LicenseManager.validateLicense(system, null);
		assertTrue(system.isValidLicense());
		assertTrue(system.getLicenseExpireDate().getTime() > System.currentTimeMillis() + 90 * 365 * DAY);

		ApplicationImpl elink = application(Application.Type.Elink, false, 400);
		LicenseManager.validateLicense(elink, null);
		// assertSame requires the very dateNull object, not just an equal date.
		assertSame(SysDateHelper.dateNull(), elink.getLicenseExpireDate());
	}

	@Test
	void aV1LicenseIsCheckedAgainstTheBuiltInVendorKey() throws Exception {
		ApplicationImpl application = application(Application.Type.Local, false, 400);
		// Signed with the test private key, valid from yesterday for a year; the manager checks
		// against its built-in key, so the integrity check fails.
		String license = new ApplicationLicenseFactoryV1Impl().createLicense("demo", TestSupport.CUSTOMER,
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), TestSupport.privateKey());
		LicenseException refused = assertThrows(LicenseException.class, () -> LicenseManager.validateLicense(application, license));
		assertTrue(refused.getMessage().contains("授权完整性错误"), refused.getMessage());

		// Well-formed XML whose version is not V1.0 is refused for its version.
		String otherVersion = Base64.encodeBase64String("<license><licenseVersion>V2.0</licenseVersion></license>".getBytes("UTF-8"));
		LicenseException version = assertThrows(LicenseException.class, () -> LicenseManager.validateLicense(application, otherVersion));
		assertTrue(version.getMessage().contains("版本错误"), version.getMessage());

		// Base64 of text that is not XML at all.
		String unreadable = Base64.encodeBase64String("not xml".getBytes("UTF-8"));
		LicenseException unknown = assertThrows(LicenseException.class, () -> LicenseManager.validateLicense(application, unreadable));
		assertTrue(unknown.getMessage().contains("无法识别"), unknown.getMessage());
	}
}
