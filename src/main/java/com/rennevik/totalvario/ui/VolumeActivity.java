package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.settings2.SettingsStore;
import app.ui.actions.ValueStepper;
import app.ui.actions.VolumeDialogListener;
import app.ui.actions.VolumeSelectListener;

import de.deacbwing.totalvario.beta.R;

/**
 * The Volume screen, allows adjustment of volume and sounds.
 */
final public class VolumeActivity extends BaseServiceActivity {

    /**
     * Initial selection in the sound stream dialog.
     */
    public static final int initialIndex = 0;

	//Handles controlling a volume stepper
    public VolumeControl varioControl = null;	
	public VolumeControl stallControl = null;
	public VolumeControl systemControl = null;
	public VolumeControl replayGainControl = null;
	public VolumeControl mainVolumeControl = null;

	//Control which specifies the desired sound stream (alarm or media)
    public TextView soundStreamText = null;	
		
	//Check box which indicates that the volume is "locked".
    public CheckBox volumeLockCheckBox = null;
    
    //Textview that displays help info based on the mode 
    public TextView helpText = null;
    
    //Handle to the system audio manager
    public AudioManager audioManager = null;
    
    //Separator line views
    public View sepLine1, sepLine2, sepLine3, sepLine4;

    //Inner class for controlling a volume stepper
    public class VolumeControl extends ValueStepper {

    	@Override
    	public void bind(View control, String titleStr, String formatStr, int stepValue, float offsetValue, float progressValue, float defaultValue) {
    		super.bind(control, titleStr, formatStr, stepValue, offsetValue, progressValue, defaultValue);

    		titleView.setVisibility(View.VISIBLE);
    		// Main volume and replay gain have no test sound, so their check box is hidden.
    		if ((this == mainVolumeControl)||(this == replayGainControl)) {
	    		activeBox.setVisibility(View.GONE);
    		} else {
	    		activeBox.setVisibility(View.VISIBLE);
    		}

    		// Each bind starts with no test sound selected and the row enabled.
    		activeBox.setChecked(false);
    		super.setEnabledState(true);
    	}

    	@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    		// Main volume has no test sound, so it returns before the selected page is cleared.
    		if (VolumeControl.this == mainVolumeControl) {
    			return;
    		}
    		
    		//Clear any existing test sound
    		getAppState().setSoundTestMode(0);
    		
	    	// Unchecking the other rows comes before the page is chosen below, so any reset to
	    	// page 0 that their unchecking causes cannot override this row's test sound.
	    	if (isChecked) {
	    		if (VolumeControl.this != varioControl) {
	    			varioControl.activeBox.setChecked(false);
	    		}
	    		
	    		if (VolumeControl.this != systemControl) {
	    			systemControl.activeBox.setChecked(false);
	    		}
	    		
	    		if (VolumeControl.this != stallControl) {
	    			stallControl.activeBox.setChecked(false);
	    		}

	    		if (VolumeControl.this == varioControl) {
	    			//Play vario sound
	    			getAppState().setSoundTestMode(5);
	    		} else if (VolumeControl.this == systemControl) {
	    			//Play system alarm
	    			getAppState().setSoundTestMode(2);
	    		} else if (VolumeControl.this == stallControl) {
	    			//Play stall alarm
	    			getAppState().setSoundTestMode(1);
	    		}	    			
	    	}
		}
    	
    	//Called when a control's value is changed, save it to preferences
		@Override
		public void onValueChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
	    	int intVal = Math.round(progress * step + offset);
	    	
	    	if (VolumeControl.this == varioControl) {
	    		getSettingsManager().setGainVario(intVal);
	    	} else if (VolumeControl.this == stallControl) {
	    		getSettingsManager().setGainStall(intVal);
	    	} else if (VolumeControl.this == systemControl) {
	    		getSettingsManager().setGainSystem(intVal);
	    	} else if (VolumeControl.this == replayGainControl) {
	    		getSettingsManager().setGainReplay(intVal);
	    	} else if (VolumeControl.this == mainVolumeControl) {
				// Main volume uses the stepper's rounded value instead of intVal and is stored
				// against whichever stream is currently selected.
				int newVol = getRoundedValue();
				int stream = getSettingsManager().getStream();
						
				//Set volume
				getSettingsManager().setVolume(stream, newVol);	    		
	    	}
		}
		
		public void setControlsVisibility(int visibility) {
			seekBar.setVisibility(visibility);
			titleView.setVisibility(visibility);
			plusButton.setVisibility(visibility);
			minusButton.setVisibility(visibility);
			valueView.setVisibility(visibility);
			// The status view stays hidden even when the row is shown.
			statusView.setVisibility(View.GONE);
			
    		if ((VolumeControl.this == mainVolumeControl)||(VolumeControl.this == replayGainControl)) {
	    		activeBox.setVisibility(View.GONE);
    		} else {
	    		activeBox.setVisibility(visibility);
    		}
		}
		
		@Override
		public void setEnabledState(boolean enabledState) {
			// The argument is ignored, so volume rows are always enabled.
			super.setEnabledState(true);
		}
    }//VolumeControl
    
    //Returns the display name of a sound stream
    public static String streamName(int stream) {
		switch (stream)
		{
			case AudioManager.STREAM_ALARM:
				return "Alarm";
				
			case AudioManager.STREAM_MUSIC: 
				return "Media";
				
			case AudioManager.STREAM_NOTIFICATION:
				return "Notification";
				
			case AudioManager.STREAM_RING:
				return "Ringer";		
		}

		// Unlisted streams get an empty name, so the label then shows no stream.
		return "";
    }
    
	public final void refreshMainVolume() {
		int stream;
		int maxVol;
		int streamVol;
		
		if (audioManager == null) {
			return;
		}
		
		stream = getSettingsManager().getStream();
		
		maxVol = audioManager.getStreamMaxVolume(stream);
		// Clamped so the stepper always has a range of at least one step. For example, a stream
		// reporting a maximum of 0 is treated as 1.
		if (maxVol < 1) {
			maxVol = 1;
		}
		if (getSettingsManager().isLockVolume()) {
			//if the volume is locked, use the saved volume
			SettingsStore settings = getSettingsManager();
			// Lock on the store so these fields are read together with other code that holds the
			// same lock.
			synchronized (settings) {
				if (stream == AudioManager.STREAM_MUSIC) {
					streamVol = settings.mainVolumeMedia;
				} else if (stream == AudioManager.STREAM_ALARM) {
					streamVol = settings.mainVolumeAlarm;
				} else {
					// A locked volume is saved only for the music and alarm streams; any other
					// stream shows 0.
					streamVol = 0;
				}
			}
		} else {
			//if volume isn't locked, use system default volume
			streamVol = audioManager.getStreamVolume(stream);
		}
		
    	View rowLayout = findViewById(R.id.control0);
    	// The row is bound again on every refresh because its range depends on the stream's
    	// maximum volume.
    	mainVolumeControl.bind(rowLayout, "Main Volume", "%.0f", maxVol, 0, 1, streamVol);
	}

	
	public final void clearTestSounds() {
		//Clear selected sound		
		varioControl.activeBox.setChecked(false);
		stallControl.activeBox.setChecked(false);
		systemControl.activeBox.setChecked(false);
		
		getAppState().setSoundTestMode(0);
	}

    // ******* CREATION AND INITIALIZATION *******
    
	//Called when the activity is started or resumed
    @Override
    public void onResume() {
    	super.onResume();

    	//Get the basic controls
    	if (mainVolumeControl == null) {
    		// Bound later in refreshMainVolume, not here, because its range depends on the
    		// selected stream.
    		mainVolumeControl = new VolumeControl();
    	}
    	// Rows are created and loaded only once per activity. Later resumes change their
    	// visibility but do not reload the saved gains.
    	if (replayGainControl == null) {
    		View rowLayout = findViewById(R.id.control1);
    		replayGainControl = new VolumeControl();
    		replayGainControl.bind(rowLayout, "Replay Gain", "%.0f", 10, 0, 1, getSettingsManager().getGainReplay());
    	}
    	if (systemControl == null) {
    		View rowLayout = findViewById(R.id.control2);
			systemControl = new VolumeControl();
			systemControl.bind(rowLayout, "System", "%.0f", 10, 0, 1, getSettingsManager().getGainSystem());
    	}
    	if (varioControl == null) {
    		View rowLayout = findViewById(R.id.control3);
			varioControl = new VolumeControl();
			SettingsStore settings = getSettingsManager();
			int gain;
			synchronized (settings) {
				gain = settings.gainVario;
			}
			varioControl.bind(rowLayout, "Vario", "%.0f", 10, 0, 1, gain);
    	}
    	if (stallControl == null) {
    		View rowLayout = findViewById(R.id.control4);
			stallControl = new VolumeControl();
			SettingsStore settings = getSettingsManager();
			int gain;
			synchronized (settings) {
				gain = settings.gainStall;
			}
			stallControl.bind(rowLayout, "Stall", "%.0f", 10, 0, 1, gain);
    	}

    	//Get the separator line views
    	sepLine1 = findViewById(R.id.sepline1);
    	sepLine2 = findViewById(R.id.sepline2);
    	sepLine3 = findViewById(R.id.sepline3);
    	sepLine4 = findViewById(R.id.sepline4);

    	//Set volume lock checkbox
    	boolean volumeLocked = getSettingsManager().isLockVolume();
		volumeLockCheckBox.setChecked(volumeLocked);

		//Set sound stream indicator
		int stream = getSettingsManager().getStream();
		// Points the hardware volume keys at this stream, although dispatchKeyEvent consumes those
		// keys on this screen.
		setVolumeControlStream(stream);
		soundStreamText.setText(new StringBuilder("Sound Stream:  ").append(streamName(stream)).toString());
	
		//Set main volume slider
		refreshMainVolume();

		//Show or hide entries and label differently based on replay mode and airspeed setting
		boolean replayMode = !getAppState().getReplayFile().isEmpty();
    	// The stall row and its separator appear only when airspeed is enabled, and never in
    	// replay mode.
    	boolean showStall = getSettingsManager().isEnableAirSpeed();
    	String titleStr[] = new String[1];
    	int vstall;
    	
    	if (showStall) {
    		vstall = View.VISIBLE;
    	} else {
    		vstall = View.GONE;
    	}

    	if (replayMode) {
			replayGainControl.setControlsVisibility(View.VISIBLE);
			systemControl.setControlsVisibility(View.GONE);
			varioControl.setControlsVisibility(View.GONE);
			stallControl.setControlsVisibility(View.GONE);
			sepLine1.setVisibility(View.VISIBLE);
			sepLine2.setVisibility(View.GONE);
			sepLine3.setVisibility(View.GONE);
			sepLine4.setVisibility(View.GONE);
			helpText.setText("Adjust levels using the sliders and buttons.");
			titleStr[0] = "Volume (Replay Mode)";
		} else {
			replayGainControl.setControlsVisibility(View.GONE);
			systemControl.setControlsVisibility(View.VISIBLE);
			varioControl.setControlsVisibility(View.VISIBLE);
			stallControl.setControlsVisibility(vstall);
			sepLine1.setVisibility(View.GONE);
			sepLine2.setVisibility(View.VISIBLE);
			sepLine3.setVisibility(View.VISIBLE);
			sepLine4.setVisibility(vstall);
			helpText.setText("Adjust levels using the sliders and buttons. Use check boxes to activate test sounds.");
			titleStr[0] = "Volume";
		}
		
		//Set window title and show items
    	setTitle(titleStr[0]);
    	soundStreamText.setVisibility(View.VISIBLE);
    	volumeLockCheckBox.setVisibility(View.VISIBLE);
		
		//Clear selected sound		
		clearTestSounds();
    }

	//Suspending - clear out selected sound
	@Override
	public void onPause() {
		super.onPause();
		//Clear out selected sound		
		clearTestSounds();
	}    
    
	//Ignore volume keys
	@Override 
	 public boolean dispatchKeyEvent(KeyEvent event) 
	 { 
	     int keyCode = event.getKeyCode(); 

	     //Block changes from the volume keys
	     if ((keyCode ==  KeyEvent.KEYCODE_VOLUME_UP || 
	                  keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) 
	     { 
	         // Both the press and the release are consumed, so the system never changes the volume
	         // while this screen is focused.
	         return true; 
	     } 

	     return super.dispatchKeyEvent(event); 
	 }
    
    //Called when a setting is changed
    @Override
    public void onMessage(String key) {
        super.onMessage(key);
        
        //If the lock volume setting was changed, update check box
        if (key.equals("pref_lockVolume")) {
        	//Set volume
    		boolean volumeLocked = getSettingsManager().isLockVolume();
    		// setChecked does not fire the click listener, so this does not write the setting
    		// back.
    		volumeLockCheckBox.setChecked(volumeLocked);
    		refreshMainVolume();
        } else 
        
        //If the stream setting was changed, update textview and app levels
        if (key.equals("pref_stream")) {
        	//Clear selected sound		
    		clearTestSounds();
    		
        	int stream = getSettingsManager().getStream();
        	soundStreamText.setText(new StringBuilder("Sound Stream:  ").append(streamName(stream)).toString());
        	refreshMainVolume();
    		// Main volume is rebound because the new stream may have a different maximum and saved
    		// level.
    		setVolumeControlStream(stream);
        }
    }

    //Called when the "back" key is pressed
    @Override
    public void onBackPressed() {
    	// Leaving this screen always reports RESULT_OK.
    	setResult(RESULT_OK);
	    finish();
    }

    //Called when the activity is first created.  This is where you should do all of your normal static
    //set-up: create views, bind data to lists, and so on.  This method is passed a Bundle object containing
    //the activity's previous state, if that state was captured.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set window title
        setTitle("Volume");

        //Set layout for this activity
        setContentView(R.layout.activity_volume);

		//Get audio manager
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		//Controls for changing volume behavior (selecting "volume lock" or sound stream)
		helpText = (TextView) findViewById(R.id.help);
		
		//Actual values are set from within onResume().
		soundStreamText = (TextView) findViewById(R.id.soundstream);
    	volumeLockCheckBox = (CheckBox) findViewById(R.id.volumelock);		

    	//If clicked, save the volume lock setting
    	volumeLockCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click fires after the box has toggled, so isChecked already holds the new
				// state.
				getSettingsManager().setLockVolume(volumeLockCheckBox.isChecked());
			}
		});

		//If selected, show a popup to chose a sound stream
		soundStreamText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence s[] = new CharSequence[2];
				final int streamList[] = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC};
				// If the saved stream is neither alarm nor media, the dialog starts on the first
				// entry.
				int curSelection = initialIndex;
				int stream;
				
				stream = getSettingsManager().getStream();
				for (int i = 0; i < s.length; i++) {
					s[i] = streamName(streamList[i]);

					if (stream == streamList[i]) {
						curSelection = i;
					}
				}
				
				AlertDialog dialog = new AlertDialog.Builder(VolumeActivity.this)
		    		.setTitle("Select Sound Stream")
		    		.setSingleChoiceItems(s, curSelection, new VolumeSelectListener(VolumeActivity.this, streamList))
		    		.setNegativeButton("Cancel", new VolumeDialogListener(VolumeActivity.this))
		    		.create();
				configureDialog(dialog);
				dialog.show();
				// Runs after show because the dialog's buttons do not exist until it is shown.
				scaleDialogButtons(dialog);
			}		
		});
        
		//Listen for setting changes
		getSettingsManager().addListener(this);
		getAppState().addListener(this);
	}

	@Override
	public void onDestroy() {
		varioControl = null;
		stallControl = null;
		systemControl = null;
		replayGainControl = null;
		mainVolumeControl = null;
		
		super.onDestroy();
	}

}
