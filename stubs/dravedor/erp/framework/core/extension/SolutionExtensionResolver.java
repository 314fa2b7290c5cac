/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;
import java.io.IOException;

/** An .app.ext: a zip of model/<solution>.got, binary/<solution>.ext.jar and binary/lib/. */
public class SolutionExtensionResolver {

	public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionFile) throws IOException {
		File extensionDir = ModelDefinition.unpack(solutionExtensionFile);
		return new SolutionExtensionDefinition(ModelDefinition.findGotFile(extensionDir), new File(extensionDir, "binary"));
	}
}
