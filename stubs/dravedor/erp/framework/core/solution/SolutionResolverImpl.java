/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A solution: an .app zip (or its unpacked folder) of model/<name>.got and binary/ jars. */
public class SolutionResolverImpl implements SolutionResolver {

	@Override
	public SolutionDefinition resolveSolution(File solutionFile) throws IOException {
		if (solutionFile.isDirectory())
			return resolveSolutionDir(solutionFile);
		return resolveSolutionPackage(solutionFile.getAbsolutePath());
	}

	protected SolutionDefinition resolveSolutionPackage(String solutionPath) throws IOException {
		return resolveSolutionDir(ModelDefinition.unpack(new File(solutionPath)));
	}

	protected SolutionDefinition resolveSolutionDir(File solutionDir) throws IOException {
		File gotFile = ModelDefinition.findGotFile(solutionDir);
		String solutionName = gotFile.getName().substring(0, gotFile.getName().length() - ".got".length());
		return new SolutionDefinition(solutionName, gotFile, new File(solutionDir, "binary"));
	}

	@Override
	public boolean isSolutionFile(File file) {
		return file.isFile() && file.getName().endsWith(".app") || file.isDirectory() && new File(file, "model").isDirectory();
	}

	@Override
	public boolean haveSolutions(File solutionRootDir) {
		return !findSolutionFiles(solutionRootDir).isEmpty();
	}

	@Override
	public List<File> getSolutionFiles(File solutionsDir) {
		return findSolutionFiles(solutionsDir);
	}

	protected List<File> findSolutionFiles(File solutionsDir) {
		List<File> solutionFiles = new ArrayList<>();
		File[] files = solutionsDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || file.getName().endsWith(".app"))
					solutionFiles.add(file);
			}
		}
		return solutionFiles;
	}
}
