/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.datadictionary;

public abstract class AbstractDatadictionary implements Datadictionary {
}
