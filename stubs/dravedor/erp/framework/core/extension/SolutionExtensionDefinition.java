/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;

/** An extension: its .got carries Extension.xml with solutionName. */
public class SolutionExtensionDefinition extends ModelDefinition {

	public SolutionExtensionDefinition(File gotFile, File binaryDir) {
		super(gotFile, binaryDir);
	}

	public String getSolutionName() {
		return getDescriptor().elementText("solutionName");
	}
}
