/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnDecimal extends DataColumn {
	public enum CurrencyType {
		None, Currency, Account
	}

	public enum CurrencySymbol {
		None, RMB, Dollar
	}

	private final int displayDecimals;
	private boolean showZero = true;
	private boolean thousandSeperator;
	private boolean percentage;
	private CurrencyType currencyType = CurrencyType.None;
	private CurrencySymbol currencySymbol = CurrencySymbol.None;

	public DataColumnDecimal(String name, String label, int decimals) {
		super(name, label, DEFAULT_DISPLAY_LENGTH, Alignment.Right);
		this.displayDecimals = decimals;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeDecimal;
	}

	public int getDisplayDecimals() {
		return displayDecimals;
	}

	public boolean isShowZero() {
		return showZero;
	}

	public boolean isThousandSeperator() {
		return thousandSeperator;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public CurrencyType getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(CurrencyType currencyType) {
		this.currencyType = currencyType;
	}

	public CurrencySymbol getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(CurrencySymbol currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
}
