/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.util;

import java.sql.Timestamp;

public final class SysDateTimeHelper {
	private static final Timestamp DATE_TIME_NULL = new NullDateTime();

	private SysDateTimeHelper() {
	}

	/** The one "no date-time" sentinel; its class is a private subclass of java.sql.Timestamp. */
	public static Timestamp dateTimeNull() {
		return DATE_TIME_NULL;
	}

	private static final class NullDateTime extends Timestamp {
		private static final long serialVersionUID = 1L;

		private NullDateTime() {
			super(0L);
		}
	}
}
