/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.merge;

public final class MergeDatabaseFactory {

	public static MergeDatabase getInstance() {
		return new MergeDatabase();
	}
}
