/*
 * Presents a form for entering a new waypoint or editing one passed in through intent extras, and
 * hands the validated result to the service's waypoint sync thread. onCreate looks up the views,
 * attaches their listeners and fills the fields from the extras. When a "Key" extra is present,
 * the original values are kept in pendingWaypoint, so saving into the same file becomes a replace.
 * The confirm handler checks each field in turn, converts elevation to metres and coordinates to
 * signed decimal degrees, then either asks for replace confirmation or calls queueWaypoint.
 * copyToFilename decides whether the configured waypoint file is the source file, and both
 * updateFileDisplay and queueWaypoint use it to choose between append and replace.
 */
package com.rennevik.totalvario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.math.ToastQueue;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.ui.actions.SaveWaypointClickListener;
import app.ui.actions.SaveWaypointConfirmListener;
import app.ui.actions.SaveWaypointTypeListener;

import app.waypoint.Waypoint;
import app.waypoint.WaypointSyncThread;
import app.waypoint.WaypointTypes;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SaveWaypointActivity extends BaseServiceActivity{

	/**
	 * Static, so the last chosen style carries over to later instances; setType writes it, and
	 * every new waypoint built by the confirm handler takes its style from here.
	 */
	public static int selectedType = 3;
	/**
	 * Written on every input that passes validation and used to prefill the country of the next
	 * new waypoint.
	 */
	public static String lastCountry = "" ;
	
	public Button		confirmButton;
	public Button		cancelButton;
	public TextView	fileText;
	public EditText	nameText;
	public EditText	codeText;
	public EditText	countryText;
	public TextView	typeText;
	public EditText	commentText;

	public TextView	elevUnit;
	public EditText	elevText;

	public EditText	latiDeg;
	public EditText	latiMin;
	public TextView	latiNS;
	public EditText	longDeg;
	public EditText	longMin;
	public TextView	longEW;


	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmm", Locale.US ) ;
	/**
	 * Path of the file the edited waypoint came from, taken from the "Filename" extra;
	 * copyToFilename compares the configured waypoint file against it.
	 */
	public String		filename = null;
	/**
	 * Kept in the same order as WaypointTypes.knownStylesAndHotspot, so an index in the type
	 * dialog matches the style at that index.
	 */
	public String[]	typeNames;
	/**
	 * The waypoint as it was when passed in for editing; null for a new waypoint. It is queued for
	 * rewrite only when the target file is its source file.
	 */
	public Waypoint	pendingWaypoint = null;

	// Disable the back key.
	@Override
	public void onBackPressed() {
	}
		
	@Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
		setTitle("Save Waypoint");
        setContentView(R.layout.activity_savepoint);


		// Array for type selection dialog.
		typeNames = new String[ WaypointTypes.knownStylesAndHotspot.length ];
		for ( int i = 0; i < typeNames.length; i++ )
			typeNames[i] = WaypointTypes.styleName(WaypointTypes.knownStylesAndHotspot[i]);


		confirmButton = (Button) findViewById(R.id.ConfirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// ========================================================
				//	Query waypoint file.
				//
				String waypointFile = getSettingsManager().getWaypointFile();
				try {
					if (waypointFile.isEmpty() ) {
						showWarningDialog(R.drawable.ic_warning_red_96, "Invalid File", "No waypoint file configured." );
						return;
					}
					if (!VarioUtils.isWritableFile(waypointFile)) {
						showWarningDialog(R.drawable.ic_warning_red_96, "Invalid File", "The waypoint file does not exist or is not writable.");
						return;
					}
				}
				catch (Exception e) {
					ToastQueue.showAlert(SaveWaypointActivity.this, false, 0, "File system error" );
					return;
				}
				
				
				// ========================================================
				//	retrieve text.
				//
				String		name;
				String		code;
				String		country;
				String		comment;
				float		elevation;
				double		latitude;
				double		longitude;
				
				double input_LatiDeg;
				double input_LatiMin;
				double input_LongDeg;
				double input_LongMin;

				// errorMessage is reassigned before each read, so whichever read throws, the catch
				// shows the message for that field.
				String errorMessage = "Wapoint name contains unsupported special character.";
				try {
					name	= nameText.getText().toString();
					errorMessage = "Wapoint code contains unsupported special character.";
					code	= codeText.getText().toString();
					errorMessage = "Comment contains unsupported special character.";
					comment	= commentText.getText().toString();
					errorMessage = "Country contains unsupported special character.";
					// Uppercasing with Locale.US keeps the result independent of the device
					// language.
					country = countryText.getText().toString().toUpperCase(Locale.US);
				}
				catch (Exception e) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", errorMessage );
					return;
				}

				// Only the name is required; code, country and comment may be empty. The comment
				// is not checked for quotes.
				if ( name.length() <= 0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Missing Input", "Waypoint name is empty.");
					return;
				}
				if ( name.indexOf('\"') >= 0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Waypoint name must not contain quotes (\").");
					return;
				}

				if ( code.indexOf('\"') >= 0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Waypoint code must not contain quotes (\").");
					return;
				}
				if ( country.indexOf('\"') >= 0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Country must not contain quotes (\").");
					return;
				}

				// Checking for empty before parsing gives "Missing Input" rather than "Bad Input".
				// parseFloat then accepts negative and fractional values with no range limit.
				if ( elevText.getText().toString().isEmpty() ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Missing Input", "Elevation is empty.");
					return;
				}
				try {
					elevation = Float.parseFloat(elevText.getText().toString());
				}
				catch ( Exception e ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid elevation." );
					return;
				}

				if ( latiDeg.getText().length() <= 0  || latiMin.getText().length() <= 0  ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Missing Input", "Latitude is empty.");
					return;
				}
				try {
					input_LatiDeg= Double.parseDouble(latiDeg.getText().toString() );
					input_LatiMin= Double.parseDouble(latiMin.getText().toString() );
				}
				catch ( Exception e ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid latitude." );
					return;
				}
				// The sign comes from the N/S toggle, so degrees must be 0..90 and minutes
				// 0..59.999.
				if ( input_LatiDeg > 90.0 || input_LatiDeg < 0 ||  input_LatiMin > 59.999 || input_LatiMin < 0.0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid latitude.");
					return;
				}
				
				// Example: 47 degrees and 30.5 minutes give 47 + 30.5 / 60 = 47.50833.
				latitude = input_LatiDeg + input_LatiMin / 60.0 ;
				// The separate checks allow 90 degrees with nonzero minutes, so the sum is checked
				// again: 90°00.000 passes and 90°00.001 is rejected.
				if ( latitude > 90.0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid latitude.");
					return;
				}
				
				if ( latiNS.getText().toString().equals("S")) {
					latitude = -latitude;
				}
				
				if ( longDeg.getText().length() <= 0  || longMin.getText().length() <= 0  ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Missing Input", "Longitude is empty.");
					return;
				}
				try {
					input_LongDeg= Double.parseDouble(longDeg.getText().toString() );
					input_LongMin= Double.parseDouble(longMin.getText().toString() );
				}
				catch ( Exception e ) {
					showWarningDialog( R.drawable.ic_warning_red_96, "Bad Input", "Invalid longitude." );
					return;
				}
				if ( input_LongDeg > 180.0 || input_LongDeg < 0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid longitude." );
					return;
				}
				if ( input_LongMin > 59.999 || input_LongMin < 0.0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid longitude." );
					return;
				}

				// Example: 8 degrees and 15 minutes give 8.25. 180°00.5 gives 180.00833 and is
				// rejected below.
				longitude	= input_LongMin / 60.0 + input_LongDeg ;
				if ( longitude > 180.0 ) {
					showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input", "Invalid longitude." );
					return;
				}

				if ( longEW.getText().toString().equals("W")) {
					longitude = -longitude;
				}

				// Stored once all input is valid and before the replace dialog, so it is kept even
				// if that dialog is cancelled.
				lastCountry = country ;
				// ===========================================================
				//	OK, put on queue
				//
				Waypoint waypoint = new Waypoint();

				waypoint.code		= code ;
				waypoint.country	= country ;
				waypoint.description	= comment ;
				waypoint.name		= name ;
				// The elevation is entered in the display unit and stored in metres.
				waypoint.altitude	= elevation * UnitTables.distanceToMeters[getSettingsManager().getHeightUnit()];
				waypoint.latitude	= latitude;
				waypoint.longitude	= longitude;
				waypoint.style		= selectedType;

				// Replace operation, show dialog and do not proceed without confirmation.
				if ( pendingWaypoint != null && copyToFilename( waypointFile ) ) {

					// The OK listener receives the new waypoint and the return below queues
					// nothing here. When pendingWaypoint is set but the file differs, the code
					// falls through and the edit is queued as an append.
					AlertDialog.Builder builder = new AlertDialog.Builder( SaveWaypointActivity.this, 0 );
					builder.setTitle( "Replace Waypoint")
					.setMessage( "\nConfirm to replace waypoint\n'" + waypoint.name + "'\n" )
					.setNegativeButton("Cancel", new SaveWaypointClickListener(SaveWaypointActivity.this) )
					.setPositiveButton("OK", new SaveWaypointConfirmListener( SaveWaypointActivity.this, waypoint) );
					
					builder.setIcon(R.drawable.ic_error_108 );
					
					AlertDialog dialog = builder.create();
					configureDialog(dialog);
					dialog.show();
					scaleDialogButtons( dialog );
					return;
				}
				
				// Fails only when no service is bound; the activity then stays open behind the
				// warning.
				if ( queueWaypoint(waypoint) ) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});

		
		//=================================
		//	Cancel button.
		//
		cancelButton = (Button) findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also reports RESULT_OK, so the caller cannot tell a cancel from a save by
				// result code.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});


		//	File selection.
		//
		fileText = (TextView) findViewById(R.id.fileText);
		fileText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_place_multi_108, 0, 0, 0); // left, top, right, bottom
		

		nameText = (EditText) findViewById(R.id.nameText);
		// Name is limited to 32 characters, code to 16 uppercase, and country to 2 uppercase; the
		// filters act while typing.
		nameText.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 32 ) } );

		codeText = (EditText) findViewById(R.id.codeText);
		codeText.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter( 16 ) } );

		countryText = (EditText) findViewById(R.id.countryText);
		countryText.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter( 2 ) } );
		
		typeText = (TextView) findViewById(R.id.typeText);
		commentText = (EditText) findViewById(R.id.commentText);

		elevUnit	= (TextView) findViewById(R.id.elevUnit);
		elevText	= (EditText) findViewById(R.id.elevText);

		latiDeg		= (EditText) findViewById(R.id.latiDeg);
		latiMin		= (EditText) findViewById(R.id.latiMin);
		latiNS		= (TextView) findViewById(R.id.latiNS);
		
		// Each tap flips the hemisphere and its colour; the confirm handler reads only the text
		// "S" to negate the latitude.
		latiNS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("N".equals( latiNS.getText().toString() ) ) {
					latiNS.setText("S");
					latiNS.setTextColor(0xFFFFCC00 );
				}
				else {
					latiNS.setText("N");
					latiNS.setTextColor(0xFF88FF11 );
				}
			}
		});

		longDeg	= (EditText) findViewById(R.id.longDeg);
		longMin	= (EditText) findViewById(R.id.longMin);
		longEW	= (TextView) findViewById(R.id.longEW);

		longEW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("E".equals( longEW.getText().toString() ) ) {
					longEW.setText("W");
					longEW.setTextColor(0xFFFFCC00 );
				}
				else {
					longEW.setText("E");
					longEW.setTextColor(0xFF88FF11 );
				}
			}
		});

		
		//===================================
		//	file button.
		//
		fileText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 51 with a .cup filter. onActivityResult ignores the result, so the
				// file label is refreshed through onMessage when the waypoint file setting
				// changes.
				Intent intent = new Intent( SaveWaypointActivity.this, FileSelectActivity.class ) ;
				intent.putExtra( "requestCode", 51 ) ;
				intent.putExtra( "listItemLayout", R.layout.list_row_complex) ;
				intent.putExtra( "filterExtension", new String[] { ".cup" } ) ;
				startActivityForResult(intent, 51 ) ;
			}
		});
		

		//======================================
		//	Type selection
		//
		typeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to the first entry when selectedType is not among the known styles.
				int selectedIndex = 0;
				for ( int i = 0; i < WaypointTypes.knownStylesAndHotspot.length; i++ )
					if ( WaypointTypes.knownStylesAndHotspot[i] == selectedType ) {
						selectedIndex = i;
						break;
					}

				AlertDialog.Builder builder = new AlertDialog.Builder(SaveWaypointActivity.this);
				builder	.setTitle("Select Type")
						.setIcon(R.drawable.ic_place_108)
						.setSingleChoiceItems(typeNames, selectedIndex, new SaveWaypointTypeListener(SaveWaypointActivity.this ));
				
				AlertDialog dialog = builder.create();
				configureDialog(dialog);
				dialog.show();
				scaleDialogButtons( dialog );
			}
		});


		//===================================
		//	input params
		//
		filename = getIntent().getStringExtra("Filename");

		String	comment		= getIntent().getStringExtra("Comment" );
		String	country		= getIntent().getStringExtra("Country" );
		String	wpName		= getIntent().getStringExtra("Key" );
		String	code		= getIntent().getStringExtra("Code" );

		// Coordinates and altitude default to NaN so the setters leave those fields empty; type
		// defaults to 1.
		int		wpType		= getIntent().getIntExtra(   "Type",	1 );
		double	latiDeg		= getIntent().getDoubleExtra("LatiDeg", Double.NaN );
		double	longDeg		= getIntent().getDoubleExtra("LongDeg", Double.NaN );
		float	altiM		= getIntent().getFloatExtra( "AltiM",	Float.NaN );


		// The presence of the "Key" extra alone decides edit mode.
		if ( wpName != null ) { // Replace waypoint.

			nameText	.setText(wpName );
			codeText	.setText(code);
			countryText	.setText(country );
			commentText	.setText(comment );

			setElevation(altiM);
			setLatitude( latiDeg );
			setLongitude(longDeg );

			setType(wpType );
			
			// Holds the values exactly as passed, with altitude in metres, so it can identify the
			// original entry for rewrite.
			pendingWaypoint = new Waypoint();
			
			pendingWaypoint.code		= code ;
			pendingWaypoint.country		= country ;
			pendingWaypoint.description	= comment ;
			pendingWaypoint.name		= wpName ;
			pendingWaypoint.altitude	= altiM ;
			pendingWaypoint.latitude	= latiDeg;
			pendingWaypoint.longitude	= longDeg;
			pendingWaypoint.style		= wpType ;
		} 
		else {
			// The generated name, "W-" plus the date pattern above, fills both name and code.
			String name = "W-" + dateFormat.format( System.currentTimeMillis() );

			nameText	.setText(name);
			codeText	.setText(name);
			countryText	.setText(lastCountry );
			commentText	.setText("");

			setElevation(altiM);
			setLatitude( latiDeg );
			setLongitude(longDeg );

			setType(selectedType );
			pendingWaypoint = null;
		}

		// The first display uses the filename from the intent; later refreshes from onMessage use
		// the configured file.
		updateFileDisplay(filename );

		// Registration lets setting changes arrive through onMessage.
		getSettingsManager().addListener( this );
		getAppState().addListener( this );
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	// The selection result is not evaluated here.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data ) {
	}

	@Override
	public void onMessage(String msg) {
		super.onMessage(msg);
		
		// A change of the waypoint file setting can turn the confirm button between Save, Append
		// and Replace.
		if (msg.equals("pref_waypointFile" ) )
			updateFileDisplay(getSettingsManager().getWaypointFile());
	}


	/**
	 * Returns false, after a dialog, only when no service is bound. Otherwise it returns true,
	 * even when there is no sync thread and nothing is queued.
	 */
	public final boolean queueWaypoint( Waypoint waypoint ) {

		if ( service == null ) {
			showWarningDialog(R.drawable.ic_warning_red_96, "Internal Error", "Service not available" ) ;
			return false;
		}

		// Queue the new waypoint and the one it replaces; only the sync thread is locked.
		Waypoint removed = copyToFilename( getSettingsManager().getWaypointFile() ) ? pendingWaypoint : null;
		WaypointSyncThread syncThread = service.dataWriter;
		if ( syncThread != null ) {
			// Both lists are changed while holding the thread object's lock, and the interrupt is
			// sent after the lock is released.
			synchronized (syncThread) {
				syncThread.pendingAppend.add( waypoint);
				if ( removed != null)
					syncThread.pendingRewrite.add( removed);
			}
			syncThread.interrupt();
		}

		return true;
	}
	
	/**
	 * Sets the confirm button and title for one of four cases: unusable file (disabled), new
	 * waypoint (Save), edit in the source file (Replace), or edit aimed at another file (Append).
	 */
	public final void updateFileDisplay(String filename ) {
		
		if ( !VarioUtils.isWritableFile(filename ) ) {
			fileText.setText( "Select a SeeYou (CUP) waypoint file" ) ;
			setTitle("New Waypoint" );
			confirmButton.setText("Save" );
			confirmButton.setEnabled(false);
			return;
		}

		if ( pendingWaypoint == null ) {
			confirmButton.setText( "Save" );
			setTitle("New Waypoint" );
		}
		else if ( copyToFilename( filename ) ) {
			confirmButton.setText(  "Replace" );
			setTitle("Edit Waypoint" );
		}
		else {
			confirmButton.setText(  "Append" );
			setTitle("New Waypoint" );
		}
		
		confirmButton.setEnabled(true);

		File	ff = new File(filename );
		// The label is the parent directory relative to the app state, then "/", a newline and the
		// file name.
		String	path = getAppState().relativePath( ff.getParentFile() );

		String html = path + "/\n" + ff.getName();
		fileText.setText(html );
	}

	/**
	 * Returns true only when both names are non-empty and VarioUtils.isSameFile matches them. Any
	 * exception shows a toast and returns false.
	 */
	public final boolean copyToFilename(String filename ) {
		try {
			if ( filename != null && !filename.isEmpty() && this.filename != null && !this.filename.isEmpty() ) {
				File file = new File(filename );
				File filenameFile = new File(this.filename );
				return VarioUtils.isSameFile(file, filenameFile);
			}
		}
		catch ( Exception e ) {
			ToastQueue.showAlert(SaveWaypointActivity.this, false, 0,  "File system error" );
		}
		return false;
	}
	
	/**
	 * Takes metres and shows the value in the configured height unit. The confirm handler
	 * multiplies by distanceToMeters, so a round trip returns the original value up to the
	 * rounding here.
	 */
	public final void setElevation( float elev ) {
		final int unitIndex = getSettingsManager().getHeightUnit();
		elevUnit.setText( UnitTables.distanceLabels[unitIndex] ) ;

		if ( Float.isNaN(elev) ) {
			elevText.setText("" );
		}
		else {
			// "%.0f" rounds to whole units; for example, 1234.6 shows as "1235".
			elevText.setText(String.format(java.util.Locale.US, "%.0f", elev *  UnitTables.distanceFromMeters[unitIndex] )) ;
		}
	}

	public final void setLatitude( double latitude ) {
		if ( Double.isNaN(latitude) ) {
			latiDeg.setText("" );
			latiMin.setText("" );
		}
		else {
			// Zero counts as north.
			if ( latitude >= 0.0 ) {
				latiNS.setText("N");
				latiNS.setTextColor(0xFF88FF11 );
			}
			else {
				latiNS.setText("S");
				latiNS.setTextColor(0xFFFFCC00 );
				latitude = -latitude;
			}

			// Example: -47.50833 shows S, then "47" and 60 × 0.50833 = "30.500". "%06.3f" pads
			// minutes to six characters, so 5.25 shows as "05.250".
			int wholeDeg = (int) latitude;
			
			latiDeg.setText(String.format(java.util.Locale.US, "%02d", wholeDeg ));
			latiMin.setText(String.format(java.util.Locale.US, "%06.3f", 60.0 *( latitude - wholeDeg)) ) ;
		}
	}
	
	public final void setLongitude( double longitude ) {
		if ( Double.isNaN(longitude) ) {
			longDeg.setText("" );
			longMin.setText("" );
		}
		else {
			if ( longitude >= 0.0 ) {
	        	longEW.setText("E") ;
	        	longEW.setTextColor(0xFF88FF11 );
			}
			else {
	        	longEW.setText("W");
	        	longEW.setTextColor(0xFFFFCC00 );
				longitude = - longitude;
			}

			// Degrees are padded to three digits; for example, 8.25 shows as "008" and "15.000".
			int wholeDeg = (int) longitude;
			
	        longDeg.setText(String.format(java.util.Locale.US, "%03d", wholeDeg ));
	        longMin.setText(String.format(java.util.Locale.US, "%06.3f", 60.0 *( longitude - wholeDeg)) ) ;
		}
	}
	
	/**
	 * Updates the label and the static selectedType, so the choice applies to the next save and
	 * carries into later instances.
	 */
	public final void setType(int type ) {
		typeText.setText(WaypointTypes.styleName(type)) ;
		selectedType = type ;
	}
	
}
