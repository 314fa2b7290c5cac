/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.datatype;

public enum DravedorDataType {
	TypeString, TypeLong, TypeDecimal, TypeBoolean, TypeDate, TypeTime, TypeDateTime, TypeEnum, TypeComponent
}
