/*
 * Background worker that fills the shared results list with matching files, then posts a result
 * runnable to the UI thread. With a search extension, it matches base name and suffix in that
 * extension's directory and falls back to the app directory if nothing is found. Without one, it
 * matches the exact file name in searchDir, with the same fallback.
 */
package app.ui.actions;

import java.io.File;
import java.util.ArrayList;

import app.util.AppHelpers;
import app.math.VarioUtils;

// Searches for flight files in the background
public class FileSearchTask implements Runnable {
	public final String extension;
	public final String baseName;
	public final File searchDir;
	public final FileActionActivity activity;
	/**
	 * The same list the activity passed in; it is written here and read by the posted runnable.
	 */
	public final ArrayList results;
	public final String fileName;

	public void run() {
		try {
			// Fixed 300 ms pause before searching; an interrupt just ends the pause early.
			Thread.sleep(300);
		} catch(Exception e) {
		}
		if((extension != null) && !extension.isEmpty()) {
			File directory;
			String message;
			if (extension.equals(".fdr")) {
				directory = activity.getAppState().getFdrDir();
				message = AppHelpers.appendPair(
					AppHelpers.newBuilderWith("\nNo related FDR file named '"),
					baseName, "...'\n"
				);
			} else if (extension.equals(".igc")) {
				directory = activity.getAppState().getIgcDir();
				message = AppHelpers.appendPair(
					AppHelpers.newBuilderWith("\nNo related IGC file named '"),
					baseName, "...'\n"
				);
			} else if (extension.equals(".gpx")) {
				directory = activity.getAppState().getGpxDir();
				message = AppHelpers.appendPair(
					AppHelpers.newBuilderWith("\nNo related GPX file named '"),
					baseName, "...'\n"
				);
			} else {
				directory = activity.getAppState().getAppDir();
				message = AppHelpers.appendPair(
					AppHelpers.newBuilderWith("\nNo related file named '"),
					baseName, "...'\n"
				);
			}
			VarioUtils.findFilesByPrefixSuffix(
					baseName, extension, directory, results
			);
			// The fallback search runs only when the first directory found nothing, so hits from
			// both places are never mixed.
			if (results.size() == 0) {
				VarioUtils.findFilesByPrefixSuffix(
					baseName,
					extension,
					activity.getAppState().getAppDir(), results
				);
			}
			activity.runOnUiThread(new SearchResultRunnable(this, message));
		} else {
			VarioUtils.findFilesByName(fileName, searchDir, results);
			if (results.size() == 0) {
				VarioUtils.findFilesByName(
					fileName, activity.getAppState().getAppDir(), results
				);
			}
			activity.runOnUiThread(new MissingFileRunnable(this));
		}
	}
	
	public FileSearchTask(
		FileActionActivity parentActivity, String searchExtension,
		String searchBaseName, ArrayList searchResults,
		String originalFileName, File directory
	) {
		activity = parentActivity;
		extension = searchExtension;
		baseName = searchBaseName;
		results = searchResults;
		fileName = originalFileName;
		searchDir = directory;
	}
}
