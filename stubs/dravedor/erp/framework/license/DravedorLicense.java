/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.license;

public class DravedorLicense {
	private final String customer;

	public DravedorLicense(String customer) {
		this.customer = customer;
	}

	public String getCustomer() {
		return customer;
	}
}
