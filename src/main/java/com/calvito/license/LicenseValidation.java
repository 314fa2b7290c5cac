/*
 * Contract for one license format: supported selects the versions it handles, and validate throws
 * when the key is not acceptable.
 */
package com.calvito.license;

import com.calvito.Application;

interface LicenseValidation {

	boolean supported(String licenseVersion);

	void validate(Application application, String licenseKey);

}
