/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.cls;

/** Base of the Java classes of class entities. */
public abstract class DravedorClass {
}
