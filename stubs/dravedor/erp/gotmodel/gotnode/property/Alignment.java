/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode.property;

public enum Alignment {
	Auto, Left, Center, Right
}
