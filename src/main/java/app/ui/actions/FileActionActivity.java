/*
 * Turns flight files into dialogs: per-type action menus, a metadata summary with a Replay button,
 * and a background search for files that share a base name. searchRelatedFile shows the shared
 * progressDialog and starts a FileSearchTask thread. The task posts a result runnable to the UI
 * thread, which dismisses that dialog and then opens a single hit through openFlightFile or lists
 * duplicate folders through showDuplicateFiles. openFlightFile routes by extension to the FDR list
 * or to showIgcMenu/showGpxMenu, whose Find entries call back into searchRelatedFile. The Replay
 * choices store the path in app state and finish the activity with RESULT_CANCELED.
 */
package app.ui.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import app.base.BaseServiceActivity;
import app.flight.log.FlightHeader;
import app.flight.log.RecordReader;
import app.waypoint.Waypoint;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.util.AppHelpers;

// Base class for activities that work with flight data files
public abstract class FileActionActivity extends BaseServiceActivity {
	/**
	 * Spinner shown while a search thread runs; the posted result runnable dismisses it on the UI
	 * thread, so it has to be assigned before the thread starts.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Strips a known extension from filePath and searches for files ending in searchExtension. For
	 * "flight.igc" the base is "flight" and the directory comes from getIgcDir, so the directory
	 * follows the source file's type, not the searched one; the task uses it only when
	 * searchExtension is empty. Null, empty or unsupported paths return before any spinner
	 * appears.
	 */
	public void searchRelatedFile(String filePath, String searchExtension) {
		if ((filePath != null) && !filePath.isEmpty()) {
			String fileExtension = "";
			String baseFileName;
			if (filePath.endsWith(".fdr")) {
				baseFileName = filePath.substring(0, filePath.length() - 4);
				fileExtension = ".fdr";
			} else if (filePath.endsWith(".igc")) {
				baseFileName = filePath.substring(0, filePath.length() - 4);
				fileExtension = ".igc";
			} else if (
				filePath.endsWith(".gpx")
			) {
				baseFileName = filePath.substring(0, filePath.length() - 4);
				fileExtension = ".gpx";
			} else {
				// An unknown extension keeps the whole path and leaves fileExtension empty, so the
				// directory chain below returns.
				baseFileName = filePath;
			}
			File searchDirectory;
			if (fileExtension.equals(".fdr")) {
				searchDirectory = getAppState().getFdrDir();
			} else if (fileExtension.equals(".igc")) {
				searchDirectory = getAppState().getIgcDir();
			} else if (
				fileExtension.equals(".gpx")
			) {
				searchDirectory = getAppState().getGpxDir();
			} else {
				return;
			}
			ArrayList<File> matchingFiles = new ArrayList<File>();
			// The spinner can't be cancelled by touch or back, so it stays until the result
			// runnable dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
			progressDialog.setMessage("Scanning files...");
			// matchingFiles is filled by the worker thread and read only after the worker posts
			// back to the UI thread.
			Thread searchThread = new Thread(new FileSearchTask(
				this,
				searchExtension,
				baseFileName,
				matchingFiles,
				filePath,
				searchDirectory
			));
			searchThread.start();
		}
	}
	
	/**
	 * Reads only the header of the flight file, builds a multi-line summary and offers Replay. The
	 * reader is closed before getMetadata, so the code relies on the header still being available
	 * after close. Reader I/O and signature exceptions reach the caller, and no dialog is shown
	 * then.
	 */
	@SuppressWarnings("deprecation")
	public void showFlightDetails(File flightFile) throws IOException, SignatureException {
		Waypoint nearestWaypoint = null;
		Waypoint startPoint = null;
		Waypoint newStart = null;
		String pilotName = null;
		String gliderModel = null;
		String gliderSerial = null;
		String dateTime = null;
		String timeZone = null;
		RecordReader recordReader = new RecordReader(flightFile.getAbsolutePath());
		recordReader.open(false);
		recordReader.close();
		FlightHeader metadata = recordReader.getMetadata();
		dateTime = metadata.location;
		timeZone = metadata.timeZone;
		startPoint = metadata.home;
		newStart = metadata.position;
		nearestWaypoint = metadata.nextWaypoint;
		pilotName = metadata.pilot;
		gliderModel = metadata.gliderType;
		gliderSerial = metadata.gliderId;

		// Index into the UnitTables arrays; the conversion factor and the label both use it.
		int distanceUnit = getSettingsManager().getDistanceUnit();
		String details = "";
		// The Recorded line appears only when the header's location string is non-empty, and the
		// time zone is appended only in that case.
		if(
			(dateTime != null) &&
			!dateTime.isEmpty()
		) {
			details = AppHelpers.concatTriple(details, "\nRecorded:\n   ", dateTime);
			if(
				(timeZone != null) &&
				!timeZone.isEmpty()
			) {
				details = AppHelpers.concatTriple(details, " ", timeZone);
			}
		}
		// With no next waypoint, the position is shown if it is known.
		if(nearestWaypoint == null) {
			if(newStart != null) {
				details = AppHelpers
					.newBuilderWith(details)
					.append(
						String.format(
							Locale.US, "\n   %s  %s",
							VarioUtils.formatLatitude(newStart.latitude),
							VarioUtils.formatLongitude(newStart.longitude)
						)
					).toString();
			}
		} else {
			// Within the target radius the flight is reported as at the waypoint, using the
			// waypoint's coordinates instead of the position.
			if(
				nearestWaypoint.distance <
				getSettingsManager().getTargetRadius()
			) {
				details = AppHelpers.newBuilderWith(details).append(
					String.format(
						Locale.US, "\n   at %s\n   %s  %s",
						VarioUtils.waypointDisplayName(nearestWaypoint),
						VarioUtils.formatLatitude(nearestWaypoint.latitude),
						VarioUtils.formatLongitude(nearestWaypoint.longitude)
					)
				).toString();
			} else if(
				nearestWaypoint.distance <
				getServiceHelper().nearWpLimitM
			) {
				// Between the target radius and nearWpLimitM, the position (if known) and a blank
				// line come first, then a Near block.
				if(newStart != null) {
					details = AppHelpers.concatPair(
						AppHelpers
							.newBuilderWith(details)
							.append(
								String.format(
									Locale.US, "\n   %s  %s",
									VarioUtils.formatLatitude(newStart.latitude),
									VarioUtils.formatLongitude(newStart.longitude)
								)
							).toString(),
						"\n"
					);
				}
				// The distance is in meters; it is multiplied by the unit's factor, printed with
				// one decimal and followed by the unit label.
				details = AppHelpers.newBuilderWith(details).append(
					String.format(
						Locale.US, "\nNear:  %s\n   %s  %s\n   %.1f %s",
						VarioUtils.waypointDisplayName(nearestWaypoint),
						VarioUtils.formatLatitude(nearestWaypoint.latitude),
						VarioUtils.formatLongitude(nearestWaypoint.longitude),
						nearestWaypoint.distance * UnitTables.distanceFromMeters[distanceUnit],
						UnitTables.distanceLabels[distanceUnit]
					)
				).toString();
			} else if(newStart != null) {
				// Beyond nearWpLimitM the waypoint is left out and only the position is shown.
				details = AppHelpers
					.newBuilderWith(details)
					.append(
						String.format(
							Locale.US, "\n   %s  %s",
							VarioUtils.formatLatitude(newStart.latitude),
							VarioUtils.formatLongitude(newStart.longitude)
						)
					).toString();
			}
		}
		// The separator is added when any of the three is non-null, even if empty, so an empty
		// pilot name still adds a blank line.
		if(
			pilotName != null ||
			gliderSerial != null ||
			gliderModel != null
		) {
			details = AppHelpers.concatPair(details, "\n");
		}
		// Pilot and glider id lines need non-empty text.
		if(
			(pilotName != null) &&
			!pilotName.isEmpty()
		) {
			details = AppHelpers
				.newBuilderWith(details)
				.append(
					String.format(
						Locale.US,
						"\nPilot:  %s",
						pilotName
					)
				).toString();;
		}
		if(
			(gliderSerial != null) &&
			!gliderSerial.isEmpty()
		) {
			details = AppHelpers
				.newBuilderWith(details)
				.append(
					String.format(
						Locale.US,
						"\nGlider:  %s",
						gliderSerial
					)
				).toString();
		}
		// Type is printed whenever it is non-null, even if the value is empty.
		if(gliderModel != null) {
			details = AppHelpers
				.newBuilderWith(details)
				.append(
					String.format(
						Locale.US,
						"\nType:  %s",
						gliderModel
					)
				).toString();
		}
		// The Home block gets its own blank line before it.
		if(startPoint != null) {
			details = AppHelpers
				.newBuilderWith(AppHelpers.concatPair(details, "\n"))
				.append(
					String.format(
						Locale.US,
						"\nHome:  %s\n   %s  %s",
						VarioUtils.waypointDisplayName(startPoint),
						VarioUtils.formatLatitude(startPoint.latitude),
						VarioUtils.formatLongitude(startPoint.longitude)
					)
				).toString();
		}
		// Fallback when no field produced text, so the dialog never shows only the file name.
		if(details.isEmpty()) {
			details = AppHelpers.concatPair(
				details,
				"\nNo meta information found.\n"
			);
		}
		String message = AppHelpers
			.newBuilderWith("Flight Data:\n   ")
			.append(flightFile.getName())
			.append("\n")
			.append(details)
			.toString();
		// Replay stores the path and closes with RESULT_CANCELED like replayFlight does, but
		// leaves the replay speed and the takeoff flag unchanged.
		AlertDialog infoDialog = new AlertDialog.Builder(FileActionActivity.this, 0)
			.setTitle("Information")
			.setIcon(R.drawable.ic_error_108)
			.setMessage(message)
			.setPositiveButton("Replay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getAppState().setReplayFile(flightFile.getAbsolutePath());
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.create();
		// configureDialog runs before show and scaleDialogButtons after it; an AlertDialog creates
		// its buttons only when it is shown.
		configureDialog(infoDialog);
		infoDialog.show();
		scaleDialogButtons(infoDialog);
	}
	/**
	 * The name suffix picks the menu. Matching is case-sensitive, and other file types get no
	 * dialog. originalPath is passed on for later sibling searches.
	 */
	public void openFlightFile(final File flightFile, final String originalPath) {
		// Present file action menu based on file type
		if(flightFile.getName().endsWith(".fdr")) {
			// ExportDialogListener receives the position in this array as which, so reordering the
			// items changes which action each one runs.
			CharSequence actionItems[] = new CharSequence[]{
				"Replay",
				"Find IGC",
				"Find GPX",
				"Send Email",
				"Share..."
			};
			AlertDialog actionSheet = new AlertDialog.Builder(FileActionActivity.this, 0)
				.setTitle(flightFile.getName())
				.setItems(
					actionItems,
					new ExportDialogListener(this, flightFile, originalPath)
				)
				.setNegativeButton("Cancel", new DismissListener(this))
				.create();
			configureDialog(actionSheet);
			actionSheet.show();
			scaleDialogButtons(actionSheet);
		} else if(flightFile.getName().endsWith(".igc")) {
			showIgcMenu(flightFile, originalPath);
		} else if(flightFile.getName().endsWith(".gpx")) {
			showGpxMenu(flightFile, originalPath);
		}
	}
	/**
	 * Sets normal speed, marks the takeoff position unknown and selects the file; the caller sees
	 * RESULT_CANCELED.
	 */
	public void replayFlight(final File flightFile) {
		// Select the file for replay and close this screen
		getAppState().setReplaySpeed(1);
		getAppState().setReplayFile(flightFile.getAbsolutePath());
		getAppState().setTakeoffPositionKnown(false);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	/**
	 * Index mapping: 0 calls openFile, 1 calls viewFileExternally, 2 calls shareFile. The array
	 * and the if chain must stay in the same order.
	 */
	public void showFileMenu(final File flightFile) {
		CharSequence actionItems[] = new CharSequence[]{
			"Send Email",
			"Open with...",
			"Share..."
		};
		AlertDialog actionSheet = new AlertDialog.Builder(FileActionActivity.this, 0)
			.setTitle(flightFile.getName())
			.setItems(
				actionItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							openFile(flightFile);
						} else if(which == 1) {
							viewFileExternally(flightFile);
						} else if(which == 2) {
							shareFile(flightFile);
						}
					}
				}
			)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		configureDialog(actionSheet);
		actionSheet.show();
		scaleDialogButtons(actionSheet);
	}
	/**
	 * Items 0 to 2 act as in showFileMenu. Items 3 and 4 look for the FDR and IGC siblings of
	 * originalPath through searchRelatedFile.
	 */
	public void showGpxMenu(
		final File flightFile, final String originalPath
	) {
		CharSequence actionItems[] = new CharSequence[]{
			"Send Email",
			"Open with...",
			"Share...",
			"Find FDR",
			"Find IGC"
		};
		AlertDialog actionSheet = new AlertDialog.Builder(FileActionActivity.this, 0)
			.setTitle(flightFile.getName())
			.setItems(
				actionItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							openFile(flightFile);
						} else if(which == 1) {
							viewFileExternally(flightFile);
						} else if(which == 2) {
							shareFile(flightFile);
						} else if(which == 3) {
							searchRelatedFile(originalPath, ".fdr");
						} else if(which == 4) {
							searchRelatedFile(originalPath, ".igc");
						}
					}
				}
			)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		configureDialog(actionSheet);
		actionSheet.show();
		scaleDialogButtons(actionSheet);
	}
	/**
	 * Same as showGpxMenu, except that item 4 looks for a GPX sibling.
	 */
	public void showIgcMenu(
		final File flightFile, final String originalPath
	) {
		CharSequence actionItems[] = new CharSequence[]{
			"Send Email",
			"Open with...",
			"Share...",
			"Find FDR",
			"Find GPX"
		};
		AlertDialog actionSheet = new AlertDialog.Builder(FileActionActivity.this, 0)
			.setTitle(flightFile.getName())
			.setItems(
				actionItems,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							openFile(flightFile);
						} else if(which == 1) {
							viewFileExternally(flightFile);
						} else if(which == 2) {
							shareFile(flightFile);
						} else if(which == 3) {
							searchRelatedFile(originalPath, ".fdr");
						} else if(which == 4) {
							searchRelatedFile(originalPath, ".gpx");
						}
					}
				}
			)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		configureDialog(actionSheet);
		actionSheet.show();
		scaleDialogButtons(actionSheet);
	}
	/**
	 * Lists the distinct parent folders of the hits as relative paths; files without a parent are
	 * skipped. The HashSet drops repeats but keeps no fixed order, so which five appear is not
	 * defined when there are more. With seven folders, five are listed and a "..." line follows.
	 */
	public void showDuplicateFiles(ArrayList<File> flightFiles) {
		HashSet<String> folderNames = new HashSet<String>();
		for(int i = 0; i < flightFiles.size(); i++) {
			File folder = flightFiles.get(i).getParentFile();
			if(folder != null) {
				folderNames.add(
					getAppState().relativePath(folder)
				);
			}
		}
		StringBuilder folderList = new StringBuilder();
		int count = 0;
		for(String folderName : folderNames) {
			folderList.append("\n    ");
			folderList.append(folderName);
			count++;
			if(count >= 5) {
				break; // list at most five folders
			}
		}
		if(folderNames.size() > 5) {
			folderList.append("\n    ");
			folderList.append("...");
		}
		AlertDialog messageDialog = new AlertDialog.Builder(this, 0)
			.setTitle("Multiple Files")
			.setIcon(R.drawable.ic_warning_red_96)
			.setMessage(
				AppHelpers
				.newBuilderWith(
					"Multiple files with the same name were " +
					"found in following folders:\n"
				).append(folderList.toString()).append("\n").toString()
			)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.create();
		configureDialog(messageDialog);
		messageDialog.show();
		scaleDialogButtons(messageDialog);
	}
}
