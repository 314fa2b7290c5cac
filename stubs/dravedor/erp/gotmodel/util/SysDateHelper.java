/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.util;

import java.sql.Date;

public final class SysDateHelper {
	private static final Date DATE_NULL = new NullDate();

	private SysDateHelper() {
	}

	/** The one "no date" sentinel; its class is a private subclass of java.sql.Date. */
	public static Date dateNull() {
		return DATE_NULL;
	}

	private static final class NullDate extends Date {
		private static final long serialVersionUID = 1L;

		private NullDate() {
			super(0L);
		}
	}
}
