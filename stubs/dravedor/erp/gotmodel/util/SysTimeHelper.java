/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.util;

import java.sql.Time;

public final class SysTimeHelper {
	private static final Time TIME_NULL = new NullTime();

	private SysTimeHelper() {
	}

	/** The one "no time" sentinel; its class is a private subclass of java.sql.Time. */
	public static Time timeNull() {
		return TIME_NULL;
	}

	private static final class NullTime extends Time {
		private static final long serialVersionUID = 1L;

		private NullTime() {
			super(0L);
		}
	}
}
