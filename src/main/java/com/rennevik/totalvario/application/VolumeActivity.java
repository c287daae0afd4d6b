/*
 * Provides the volume settings screen for the vario, stall and system sounds, replay gain and the
 * main stream volume, plus the output stream choice and a volume lock. onCreate looks up the fixed
 * views, wires the lock box and stream chooser, and registers for preference and flight data
 * changes. onResume builds each slider once, binds it to its layout control, shows replay gain in
 * replay mode and the sound rows otherwise, and refreshes the main slider. Slider moves write to
 * the preferences, onPreferenceChanged updates the screen for lock and stream changes, and
 * checking a slider box plays its test sound, one at a time.
 */
package com.rennevik.totalvario.application;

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

import common.text.format.util.TextFormat;
import common.app.core.ui.BaseActivity;
import common.app.core.ui.CancelListener;
import common.app.core.ui.StreamChoiceListener;
import common.app.core.ui.SliderControl;
import common.app.core.data.Preferences;

import de.deacbwing.totalvario.beta.R;

public final class VolumeActivity extends BaseActivity {
	
	public VolumeSlider varioSlider = null;
	public VolumeSlider stallSlider = null;
	public VolumeSlider systemSlider = null;
	public VolumeSlider replayGainSlider = null;
	public VolumeSlider mainSlider = null;
	
	public TextView soundStreamText = null;
	public CheckBox volumeLockBox = null;
	public TextView helpText = null;
	public View separatorLine1 = null;
	public View separatorLine2 = null;
	public View separatorLine3 = null;
	public View separatorLine4 = null;
	
	public AudioManager audioManager = null;
	
	public final static int ZERO_VALUE = 0;
	
	/**
	 * One class serves all five controls; each method picks its behaviour by comparing this with
	 * the activity's slider fields, so a field must be assigned before its slider's setup runs, as
	 * onResume does.
	 */
	public class VolumeSlider extends SliderControl {
		
		@Override
		public void setup(View parentView, String name, String format, int stepCnt, float minValue, float maxValue, float currentValue) {
			super.setup(parentView, name, format, stepCnt, minValue, maxValue, currentValue);
			
			sliderBar.setVisibility(View.VISIBLE);
			// The main and replay gain sliders have no test sound, so their check box is hidden.
			if ((this == mainSlider) || (this == replayGainSlider))
				checkBox.setVisibility(View.GONE);
			else
				checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(false);
			// This calls the parent setActive directly; the override below also passes true, so
			// every slider stays active.
			super.setActive(true);
		}
		
		public void setControlVisibility(int newVisibility) {
			titleText.setVisibility(newVisibility);
			sliderBar.setVisibility(newVisibility);
			valueText.setVisibility(newVisibility);
			minusButton.setVisibility(newVisibility);
			plusButton.setVisibility(newVisibility);

			// Always hide the cancel button
			cancelButton.setVisibility(View.GONE);
			
            // This keeps the check box rule from setup: the main and replay gain rows never show a
            // box, even when the row is made visible.
            if ((this != mainSlider) && (this != replayGainSlider))
            	checkBox.setVisibility(newVisibility);
            else
            	checkBox.setVisibility(View.GONE);
		}		
		
		@Override
		public void onValueChanged(SeekBar bar, int progress, boolean fromUser) {
			// The stored level is the slider position times the step size plus the offset, rounded
			// to the nearest int.
			float epsilon = offset;
			int normal = Math.round(position * stepSize + epsilon);
			
			if (this == varioSlider)
				getAppPreferences().setVarioVolume(normal);
				
			else if (this == stallSlider)
				getAppPreferences().setStallVolume(normal);
				
			else if (this == systemSlider)
				getAppPreferences().setSystemVolume(normal);
				
			else if (this == replayGainSlider)
				getAppPreferences().setReplayGain(normal);
				
			else if (this == mainSlider) {
				// The main slider stores getValue() rather than the rounded level, under the
				// stream id currently chosen in the preferences.
				int volume = getValue();
				int streamID = getAppPreferences().getStream();
				
				getAppPreferences().setStreamVolume(streamID, volume);
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The main slider has no test sound, so its box changes are ignored.
			if (this == mainSlider)
				return;
				
			// Stop any test sound
			getFlightData().playTestSound(0);
			
			// At most one test box stays checked: checking one clears the other two, and only then
			// is this slider's own sound started.
			if (isChecked == true) {
				if (this != varioSlider)
					varioSlider.checkBox.setChecked(false);
					
				if (this != systemSlider)
					systemSlider.checkBox.setChecked(false);
					
				if (this != stallSlider)
					stallSlider.checkBox.setChecked(false);
          		
				// Start the test sound belonging to this slider
				if (this == varioSlider)
					getFlightData().playTestSound(5);
				else if (this == systemSlider)
					getFlightData().playTestSound(2);
				else if (this == stallSlider)
					getFlightData().playTestSound(1);
			}				
		}
		
	
		@Override
		public void setActive(boolean active) {
			super.setActive(true);
		}
	}
	
	
	/**
	 * The fields start out null; the sliders are built in onResume, and the other views are looked
	 * up in onCreate after the layout is set.
	 */
	public VolumeActivity() {
		super();
		
		varioSlider = null;
		stallSlider = null;
		systemSlider = null;
		replayGainSlider = null;
		mainSlider = null;
		
		soundStreamText = null;
		volumeLockBox = null;
		helpText = null;
		
		audioManager = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Volume");
		setContentView(R.layout.activity_volume);
		
		// The audio manager is read by updateMainVolume, which returns early while it is null.
		audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

		// Get a reference to the help text view		
		helpText = (TextView)findViewById(R.id.help);

		// Get a reference to the sound stream chooser
		soundStreamText = (TextView)findViewById(R.id.soundstream);

		// Get a reference to the volume lock check box
		volumeLockBox = (CheckBox)findViewById(R.id.volumelock);
		
		// A click listener is used rather than a checked-change listener, so setChecked calls from
		// onResume and onPreferenceChanged do not write the lock back to the preferences.
		View.OnClickListener lockButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAppPreferences().setVolumeLocked(volumeLockBox.isChecked());
			}
		};
		volumeLockBox.setOnClickListener(lockButtonListener);		
		
		// Allow user to switch stream using the sound stream chooser text view
		View.OnClickListener textClickListener = new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) {			    
        		// Create options for sounds
		    	CharSequence streamChoiceList[] = new CharSequence[2];
		    	int streamChoiceNumbers[] = new int[2];
		    	// The selection defaults to index 0 (Alarm) when the stored stream is neither
		    	// choice; a stored STREAM_MUSIC preselects index 1.
		    	int prevStreamSelection = 0;
				
				int prevStreamID = getAppPreferences().getStream();
				
				// Alarm Stream
            	streamChoiceList[0] = streamName(AudioManager.STREAM_ALARM);
            	streamChoiceNumbers[0] = AudioManager.STREAM_ALARM;
				if (prevStreamID == streamChoiceNumbers[0])
					prevStreamSelection = 0;
				
				// Media Stream
            	streamChoiceList[1] = streamName(AudioManager.STREAM_MUSIC);
            	streamChoiceNumbers[1] = AudioManager.STREAM_MUSIC;
				if (prevStreamID == streamChoiceNumbers[1])
					prevStreamSelection = 1;
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(VolumeActivity.this)
		        			.setTitle("Select Sound Stream")
		        			.setSingleChoiceItems(streamChoiceList, prevStreamSelection, new StreamChoiceListener(VolumeActivity.this, streamChoiceNumbers))
		        			.setNegativeButton("Cancel", new CancelListener(VolumeActivity.this));
		        
		        AlertDialog alert = builder.create();
		        // The dialog is created first so the base class hooks can run on the same instance
		        // just before and just after it is shown.
		        beforeShowDialog(alert);
		        alert.show();
		        afterShowDialog(alert);
                
                return;
		    }
		};
		soundStreamText.setOnClickListener(textClickListener);
		
		// Tell system to inform us when data changes
		getAppPreferences().addListener(this);
		// From here preference changes reach onPreferenceChanged below.
		getFlightData().addListener(this);
	}
	
	@Override
	public void onPreferenceChanged(String changedKey) {
		super.onPreferenceChanged(changedKey);

		// Only the lock and stream keys are handled here; other keys go no further than the base
		// class.
		if (changedKey.equals("pref_lockVolume")) {
			boolean volumeLock = getAppPreferences().isVolumeLocked();
			volumeLockBox.setChecked(volumeLock);
		}
		else if (changedKey.equals("pref_stream")) {
			// A stream change stops any test sound and clears every test box before the main
			// slider is rebuilt for the new stream.
			uncheckSliders();
			
			// Display stream name if it has changed
			int streamID = getAppPreferences().getStream();
			
			// Update the sound stream selection text
			String activeStreamDesc = "Sound Stream:  ";				
			// For STREAM_MUSIC the label reads "Sound Stream:  Media"; an id unknown to streamName
			// leaves just the prefix.
			activeStreamDesc = TextFormat.newBuilder(activeStreamDesc).append(streamName(streamID)).toString();
			soundStreamText.setText(activeStreamDesc);

			// Update the control being used for that stream
			updateMainVolume();
			
			// Update application volume control
			this.setVolumeControlStream(streamID);			
		}
	}

	/**
	 * Rebuilds the main slider from the chosen stream: its step count is the stream's maximum
	 * volume, and its value is the stored locked volume when the lock is on, else the stream's
	 * current volume.
	 */
	public final void updateMainVolume() {
		if (audioManager == null)
			return;
			
		int streamID = getAppPreferences().getStream();
		int streamMax = audioManager.getStreamMaxVolume(streamID);
		// Clamping keeps the step count at least 1; a reported maximum of 0 becomes 1.
		streamMax = (streamMax < 1) ? 1 : streamMax;
		int streamVolume = ZERO_VALUE;
		
		boolean lockedVolume = getAppPreferences().isVolumeLocked();
		if (lockedVolume) {
			// Use the stored volume of the locked stream
			Preferences prefs = getAppPreferences();
			// Locked volumes are read as fields directly, so the read is done while holding the
			// preferences object's monitor; a locked stream other than music or alarm shows 0.
			synchronized (prefs) {
				if (streamID == AudioManager.STREAM_MUSIC)
					streamVolume = prefs.lockedMusicVolume;
				else if (streamID == AudioManager.STREAM_ALARM)
					streamVolume = prefs.lockedAlarmVolume;
				else
					streamVolume = ZERO_VALUE;
			}
		}
		else {
			streamVolume = audioManager.getStreamVolume(streamID);
		}
		
		View volumeView = (View)findViewById(R.id.control0);
		// Running setup again on the existing slider also resets its check box and makes its bar
		// visible.
		mainSlider.setup(volumeView, "Main Volume", "%.0f", streamMax, ZERO_VALUE, 1, streamVolume);
	}
	/**
	 * Needs the vario, stall and system sliders to exist, so it can only run after onResume has
	 * built them; it also stops the test sound.
	 */
	public final void uncheckSliders() {
		varioSlider.checkBox.setChecked(false);
		stallSlider.checkBox.setChecked(false);
		systemSlider.checkBox.setChecked(false);
		getFlightData().playTestSound(0);				
	}

	/**
	 * Streams without a case here get an empty name.
	 */
	public static String streamName(int streamID) {
		switch(streamID) {
			case AudioManager.STREAM_RING: return "Ringer";
			case AudioManager.STREAM_MUSIC: return "Media";
			case AudioManager.STREAM_ALARM: return "Alarm";
			case AudioManager.STREAM_NOTIFICATION: return "Notification";
			default: return "";
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {			
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN :
			case KeyEvent.KEYCODE_VOLUME_UP :
				// Returning true swallows both volume keys, so they never reach the base dispatch.
				return true; // consume the volume keys
		}
		return super.dispatchKeyEvent(event);
	}	    	
	
	@Override  
	public void onBackPressed() {  
		// Back always ends the screen with RESULT_OK.
		int result = RESULT_OK;
		
		setResult(result);
		finish();
		return;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Create volume control components
		if (mainSlider == null)
			mainSlider = new VolumeSlider();		
		
		// Create volume control components
		if (replayGainSlider == null) {
			View controlView = (View)findViewById(R.id.control1);			
			replayGainSlider = new VolumeSlider();
			replayGainSlider.setup(controlView, "Replay Gain", "%.0f", 10, ZERO_VALUE, 1, getAppPreferences().getReplayGain());			
		}		
		
		// Create volume control components
		if (systemSlider == null) {
			View controlView = (View)findViewById(R.id.control2);			
			systemSlider = new VolumeSlider();
			systemSlider.setup(controlView, "System", "%.0f", 10, ZERO_VALUE, 1, getAppPreferences().getSystemVolume());			
		}		
		
		// Create volume control components
		if (varioSlider == null) {
			View controlView = (View)findViewById(R.id.control3);			
			varioSlider = new VolumeSlider();
			Preferences prefs = getAppPreferences();
			int varioVolume;
			// Vario and stall start from fields read under the preferences monitor, while replay
			// gain and system use getters.
			synchronized (prefs) {
				varioVolume = prefs.varioVolume;
			}
			varioSlider.setup(controlView, "Vario", "%.0f", 10, ZERO_VALUE, 1, varioVolume);
		}
		
		// Create volume control components
		if (stallSlider == null) {
			View controlView = (View)findViewById(R.id.control4);			
			stallSlider = new VolumeSlider();
			Preferences prefs = getAppPreferences();
			int stallVolume;
			synchronized (prefs) {
				stallVolume = prefs.stallVolume;
			}
			stallSlider.setup(controlView, "Stall", "%.0f", 10, ZERO_VALUE, 1, stallVolume);			
		}
		
		// Get the widgets that implement the lines
		separatorLine1 = (View)findViewById(R.id.sepline1);
		separatorLine2 = (View)findViewById(R.id.sepline2);
		separatorLine3 = (View)findViewById(R.id.sepline3);
		separatorLine4 = (View)findViewById(R.id.sepline4);
		
		// Update the value of the shared controls
		boolean lockVolume = getAppPreferences().isVolumeLocked();
		volumeLockBox.setChecked(lockVolume);
		
		// Update the control being used for that stream
		int streamID = getAppPreferences().getStream();
		setVolumeControlStream(streamID);
		
		// Update the sound stream selection text
		String activeStreamDesc = "Sound Stream:  ";				
		activeStreamDesc = TextFormat.newBuilder(activeStreamDesc).append(streamName(streamID)).toString();		
		soundStreamText.setText(activeStreamDesc);
		
		// Update the values of the sliders
		updateMainVolume();
		
		// Set context sensitive view based on flight mode
		boolean replayMode = !getFlightData().getReplayFile().isEmpty();
		boolean haveFeatureStall = getAppPreferences().hasStallFeature();
		// The stall flag hides both the stall row and its separator line when the feature is
		// absent.
		int stallVisibility = haveFeatureStall ? View.VISIBLE : View.GONE;
		
		// In replay mode only the replay gain row and the first separator are shown.
		if (replayMode) {
			// We are in replay mode			
			replayGainSlider.setControlVisibility(View.VISIBLE);
			systemSlider.setControlVisibility(View.GONE);
			varioSlider.setControlVisibility(View.GONE);
			stallSlider.setControlVisibility(View.GONE);
			
			separatorLine1.setVisibility(View.VISIBLE);
			separatorLine2.setVisibility(View.GONE);
			separatorLine3.setVisibility(View.GONE);
			separatorLine4.setVisibility(View.GONE);
			
			// Provide a simplified help message
			String helpMsg = "Adjust levels using the sliders and buttons.";
			helpText.setText(helpMsg);
			
			setTitle("Volume (Replay Mode)");
		}
		else {
			replayGainSlider.setControlVisibility(View.GONE);
			systemSlider.setControlVisibility(View.VISIBLE);
			varioSlider.setControlVisibility(View.VISIBLE);
			stallSlider.setControlVisibility(stallVisibility);
		
			separatorLine1.setVisibility(View.GONE);
			separatorLine2.setVisibility(View.VISIBLE);
			separatorLine3.setVisibility(View.VISIBLE);
			separatorLine4.setVisibility(stallVisibility);
			
			// Provide a help message
			String helpMsg = "";
			helpMsg += "Adjust levels using the sliders and buttons.";
			helpMsg += " Use check boxes to activate test sounds.";
			helpText.setText(helpMsg);
			
			setTitle("Volume");
		}			
		
		soundStreamText.setVisibility(View.VISIBLE);
		volumeLockBox.setVisibility(View.VISIBLE);
		
		// Slider setup runs once per instance, so each resume clears the test boxes and stops the
		// sound here again.
		uncheckSliders();
	}
	
	@Override
	public void onPause() {
		super.onPause();	
		
		// Pausing clears the test boxes and stops the sound, so it does not keep playing while the
		// screen is paused.
		uncheckSliders();
	}		
	
	@Override
	public void onDestroy() {
		// Remove references to large objects
		varioSlider = null;
		// Clearing the fields means a later onResume on this instance would build new sliders.
		stallSlider = null;
		systemSlider = null;
		replayGainSlider = null;
		mainSlider = null;
		
		super.onDestroy();
	}		
}
