package com.rennevik.totalvario.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ballistics.FlightSample;
import app.settings2.AppState;
import app.base.BaseServiceActivity;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.ui.actions.ValueStepper;
import app.util.AppHelpers;
import c.b.a.callback.RecordListener;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * @brief Vario sound profile configuration screen.
 *
 * This activity allows the user to configure the audio
 * vario profile (sound on/off and five audio zones).
 *
 * The activity continuously receives {@link FlightSample}
 * updates while active and shows the current vario value
 * only during profiling mode.
 *
 * The audio profile works with five zones:
 *
 * - Fast Up
 * - Up
 * - Weak Thermal
 * - Down
 * - Fast Down
 *
 * Each zone uses a dedicated {@link ProfileControl}
 * instance. All controls share the same UI structure and
 * are managed centrally by this activity.
 */
public final class VarioProfileActivity extends BaseServiceActivity implements RecordListener
{
	public static final int zero;


	/**
	 * @brief Receives new FlightSample updates
	 * from MainService.
	 */
	@Override
	public void onRecord(final FlightSample sample)
	{
		// Updates run on the UI thread and appear only in profiling mode (clipActive) while
		// resumed. A null sample throws inside the try and is dropped.
		final VarioProfileActivity that = this;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (that.clipActive && that.resumed)
						updateVarioText(that, sample.speed);
				}
				catch (Exception e) {
				}
			}
		});
	}


	/**
	 * @brief Handles checkbox state changes of profile controls.
	 *
	 * This method keeps at least one zone of each pair
	 * (Fast Up / Up and Down / Fast Down) enabled.
	 *
	 * Persisted settings are updated immediately according to
	 * the current UI state.
	 *
	 * @param control The control whose checkbox changed.
	 */
	public static void onControlChanged(final VarioProfileActivity that, final ProfileControl control)
	{
		// Each branch first persists the flag of the changed zone. If that leaves both zones of
		// its pair off, the partner is checked again. Example: clearing Down while Fast Down is
		// off turns Fast Down back on.
		ProfileControl activateControl = null;

		if (control == that.fastDownControl) {
			that.getSettingsManager().setSharpDownEnabled(that.fastDownControl.isChecked());

			if (!that.fastDownControl.isChecked() && !that.downControl.isChecked())
				activateControl = that.downControl;
		}
		else if (control == that.downControl) {
			that.getSettingsManager().setDownEnabled(that.downControl.isChecked());

			if (!that.fastDownControl.isChecked() && !that.downControl.isChecked())
				activateControl = that.fastDownControl;
		}
		else if (control == that.weakThermalControl) {
			// Weak Thermal has no partner and may be switched off freely.
			that.getSettingsManager().setPreThermalEnabled(that.weakThermalControl.isChecked());
		}
		else if (control == that.upControl) {
			that.getSettingsManager().setUpEnabled(that.upControl.isChecked());

			if (!that.upControl.isChecked() && !that.fastUpControl.isChecked())
				activateControl = that.fastUpControl;
		}
		else if (control == that.fastUpControl) {
			that.getSettingsManager().setSharpUpEnabled(that.fastUpControl.isChecked());

			if (!that.upControl.isChecked() && !that.fastUpControl.isChecked())
				activateControl = that.upControl;
		}
		else
			return ;

		// setChecked calls back into this method for the partner, which persists its flag. The
		// recursion ends there because one zone of the pair is now on.
		if (activateControl != null)
			activateControl.setChecked(true);
	}


	/**
	 * @brief Updates the central live vario display.
	 *
	 * The provided {@link FlightSample#speed} value represents
	 * the current vertical velocity in meters per second.
	 * The value is converted into the currently selected
	 * unit before being displayed.
	 *
	 * NaN values are rendered as placeholder text.
	 */
	public static void updateVarioText(final VarioProfileActivity that, final float speed)
	{
		if (that.varioText == null)
			return;

		float speedMS = speed;

		String unit = UnitTables.speedLabels[that.unitIndex];
		// The conversion runs before the NaN check, but a NaN value is never formatted.
		float value = speedMS * UnitTables.speedFromMetersPerSecond[that.unitIndex];

		if (Float.isNaN(speedMS))
			that.varioText.setText(String.format(Locale.US, "--- %s", unit));
		else {
			// Unit index 1 shows one decimal and every other index two, always with an explicit
			// sign.
			if (that.unitIndex == 0)
				that.varioText.setText(VarioUtils.orangeHtml(String.format(Locale.US, "%+.2f %s", value, unit)));
			else if (that.unitIndex == 1)
				that.varioText.setText(VarioUtils.orangeHtml(String.format(Locale.US, "%+.1f %s", value, unit)));
			else if (that.unitIndex == 3)
				that.varioText.setText(VarioUtils.orangeHtml(String.format(Locale.US, "%+.2f %s", value, unit)));
			else
				that.varioText.setText(VarioUtils.orangeHtml(String.format(Locale.US, "%+.2f %s", value, unit)));
		}
	}


	/**
	 * @brief Handles service binding.
	 *
	 * Once the {@link MainService} is available, the screen
	 * re-applies persisted UI state and registers itself as
	 * flight sample listener.
	 */
	@Override
	public void onServiceBound(final MainService service)
	{
		// Binding can complete after onResume, so the state refresh and the registration are
		// repeated once the service exists.
		refreshControls();
		registerListener();
	}


	/**
	 * @brief Controlled when closing the screen
	 */
	@Override
	public void onDestroy()
	{
		// Selecting sound test mode 0 ends profiling mode when the screen closes.
		setSoundEnabled(false);

		if (service != null)
			service.setRecordListener(null);

		fastUpControl = null;
		upControl = null;
		weakThermalControl = null;
		downControl = null;
		fastDownControl =null;

		super.onDestroy();
	}


	/**
	 * @brief Resume.
	 *
	 * Restores profile values from persisted settings,
	 * binds the five controls to the currently selected
	 * unit on first use and reapplies all enabled states.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		refreshControls();

		registerListener();

		// restore controls
		if (fastUpControl == null)
			unitIndex = getSettingsManager().getLiftUnit();
		// The unit is read only when the controls below are first created. Their ranges, formats
		// and conversions keep the unit that was in effect at that time.
		String unit = UnitTables.speedLabels[unitIndex];

		// In every binding the step count times the per-step value equals minus the offset, for
		// example 80 × -0.05 = -4.0 against an offset of 4.0. The initial value is the stored m/s
		// setting converted into the display unit.
		if (unitIndex == 0) {
			if (fastUpControl == null) {
				View view = findViewById(R.id.control1);
				(fastUpControl = new ProfileControl()).bind(view, "Fast Up", AppHelpers.concatPair("%+.2f ", unit),
						80, 4.0f, -0.05f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getSharpUpOn());
				fastUpControl.

						toggleRotation();
			}
			if (upControl == null) {
				View view = findViewById(R.id.control2);
				(upControl = new ProfileControl()).bind(view, "Up", AppHelpers.concatPair("%+.2f ", unit),
						40, 2.0f, -0.05f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getUpOn());
				upControl.

						toggleRotation();
			}
			if (weakThermalControl == null) {
				View view = findViewById(R.id.control4);
				(weakThermalControl = new ProfileControl()).bind(view, "Weak Thermal", AppHelpers.concatPair("%+.2f ", unit),
						40, -2.0f, 0.05f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getPreThermalOn());
			}
			if (downControl == null) {
				View view = findViewById(R.id.control5);
				(downControl = new ProfileControl()).bind(view, "Down", AppHelpers.concatPair("%+.2f ", unit),
						40, -2.0f, 0.05f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getDownOn());
			}
			if (fastDownControl == null) {
				View view = findViewById(R.id.control6);
				(fastDownControl = new ProfileControl()).bind(view, "Fast Down", AppHelpers.concatPair("%+.2f ", unit),
						80, -4.0f, 0.05f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getSharpDownOn());
			}
		}
		else if (unitIndex == 1) {
			// This uses the same zone layout as index 0, with offsets and steps 200 times larger
			// and shown without decimals.
			if (fastUpControl == null) {
				View view = findViewById(R.id.control1);
				(fastUpControl = new ProfileControl()).bind(view, "Fast Up", AppHelpers.concatPair("%+.0f ", unit),
						80, 800.f, -10.f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getSharpUpOn());
				fastUpControl.

						toggleRotation();
			}
			if (upControl == null) {
				View view = findViewById(R.id.control2);
				(upControl = new ProfileControl()).bind(view, "Up", AppHelpers.concatPair("%+.0f ", unit),
						40, 400.f, -10.f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getUpOn());
				upControl.

						toggleRotation();
			}
			if (weakThermalControl == null) {
				View view = findViewById(R.id.control4);
				(weakThermalControl = new ProfileControl()).bind(view, "Weak Thermal", AppHelpers.concatPair("%+.0f ", unit),
						40, -400.f, 10.f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getPreThermalOn());
			}
			if (downControl == null) {
				View view = findViewById(R.id.control5);
				(downControl = new ProfileControl()).bind(view, "Down", AppHelpers.concatPair("%+.0f ", unit),
						40, -400.f, 10.f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getDownOn());
			}
			if (fastDownControl == null) {
				View view = findViewById(R.id.control6);
				(fastDownControl = new ProfileControl()).bind(view, "Fast Down", AppHelpers.concatPair("%+.0f ", unit),
						80, -800.f, 10.f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getSharpDownOn());
			}
		}
		else if (unitIndex == 3) {
			// Offsets and steps here are twice those of index 0.
			if (fastUpControl == null) {
				View view = findViewById(R.id.control1);
				(fastUpControl = new ProfileControl()).bind(view, "Fast Up", AppHelpers.concatPair("%+.2f ", unit),
						80, 8.0f, -0.1f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getSharpUpOn());
				fastUpControl.

						toggleRotation();
			}
			if (upControl == null) {
				View view = findViewById(R.id.control2);
				(upControl = new ProfileControl()).bind(view, "Up", AppHelpers.concatPair("%+.2f ", unit),
						40, 4.0f, -0.1f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getUpOn());
				upControl.

						toggleRotation();
			}
			if (weakThermalControl == null) {
				View view = findViewById(R.id.control4);
				(weakThermalControl = new ProfileControl()).bind(view, "Weak Thermal", AppHelpers.concatPair("%+.2f ", unit),
						40, -4.0f, 0.1f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getPreThermalOn());
			}
			if (downControl == null) {
				View view = findViewById(R.id.control5);
				(downControl = new ProfileControl()).bind(view, "Down", AppHelpers.concatPair("%+.2f ", unit),
						40, -4.0f, 0.1f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getDownOn());
			}
			if (fastDownControl == null) {
				View view = findViewById(R.id.control6);
				(fastDownControl = new ProfileControl()).bind(view, "Fast Down", AppHelpers.concatPair("%+.2f ", unit),
						80, -8.0f, 0.1f, UnitTables.speedFromMetersPerSecond[unitIndex] * getSettingsManager().getSharpDownOn());
			}
		}

		// Each setChecked passes through onControlChanged. That writes the flag back to the
		// settings and may check the partner again if a pair would end up fully off.
		fastUpControl.setChecked(getSettingsManager().isSharpUpEnabled());

		boolean upEnabled;
		synchronized (getSettingsManager()) {
			// upEnabled and downEnabled are read as fields under the settings manager's lock. The
			// other flags come from getters.
			upEnabled = getSettingsManager().upEnabled;
		}
		upControl.setChecked(upEnabled);

		boolean downEnabled;
		synchronized (getSettingsManager()) {
			downEnabled = getSettingsManager().downEnabled;
		}
		downControl.setChecked(downEnabled);

		fastDownControl.setChecked(getSettingsManager().isSharpDownEnabled());
		weakThermalControl.setChecked(getSettingsManager().isPreThermalEnabled());
	}


	/**
	 * True only while profiling mode is shown. It gates the live vario text.
	 */
	public boolean clipActive = false;

	public final void setSoundEnabled(boolean enabled)
	{
		// Sound test mode 4 marks profiling mode, and refreshControls reads it back.
		if (enabled)
			getAppState().setSoundTestMode(4);
		else
			getAppState().setSoundTestMode(0);
	}


	/**
	 * @brief Enables or disables interactive controls.
	 *
	 * The whole screen depends on the global vario sound
	 * setting. When disabled, the profiling controls are
	 * shown as inactive.
	 */
	public final void refreshControls()
	{
		boolean soundActive = getSettingsManager().isVarioSoundOn();
		// noReplay is true when no replay file is set. During a replay, profiling also needs
		// replay speed 1.
		boolean noReplay = getAppState().getReplayFile().isEmpty();
		boolean saveEnabled = true;

		if (!noReplay && getAppState().getReplaySpeed() != 1)
			saveEnabled = false;

		// Profiling shows only when sound test mode 4 is selected, vario sound is on and saving is allowed.
		// Otherwise the live text is hidden and cleared.
		if ((getAppState().getSoundTestMode() == 4) && soundActive && saveEnabled) {
			soundCheckBox.setChecked(true);
			varioText.setVisibility(View.VISIBLE);
			clipActive = true;
		}
		else  {
			soundCheckBox.setChecked(false);
			varioText.setVisibility(View.INVISIBLE);
			varioText.setText("");
			clipActive = false;
		}

		soundCheckBox.setEnabled(soundActive & saveEnabled);
		playText.setEnabled(soundActive && saveEnabled);
		playText.setTextColor((soundActive && saveEnabled) ? getResources().getColor(R.color.text_normalwhite) :
				getResources().getColor(R.color.text_deepgray));
	}


	/**
	 * @brief Back button stores the current profile
	 * values and closes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		// Only leaving through Back reports OK.
		setResult(RESULT_OK);

		// The values and all five flags are written again, so the settings match the screen even
		// if no callback fired.
		saveControlValues();
		getSettingsManager().setSharpUpEnabled(fastUpControl.isChecked());
		getSettingsManager().setUpEnabled(upControl.isChecked());
		getSettingsManager().setPreThermalEnabled(weakThermalControl.isChecked());
		getSettingsManager().setDownEnabled(downControl.isChecked());
		getSettingsManager().setSharpDownEnabled(fastDownControl.isChecked());

		finish();
	}


	/**
	 * @brief Stores all five profile controls into
	 * the central settings manager.
	 *
	 * Values are converted from the currently selected
	 * display unit into the internal unit.
	 */
	public final void saveControlValues()
	{
		// Each value is converted from the display unit back to meters per second, the unit
		// onResume reads them in.
		getSettingsManager().setSharpUpOn(fastUpControl.getValue() * UnitTables.speedToMetersPerSecond[unitIndex]);
		getSettingsManager().setUpOn(upControl.getValue() * UnitTables.speedToMetersPerSecond[unitIndex]);
		getSettingsManager().setPreThermalOn(weakThermalControl.getValue() * UnitTables.speedToMetersPerSecond[unitIndex]);
		getSettingsManager().setDownOn(downControl.getValue() * UnitTables.speedToMetersPerSecond[unitIndex]);
		getSettingsManager().setSharpDownOn(fastDownControl.getValue() * UnitTables.speedToMetersPerSecond[unitIndex]);
	}


	/**
	 * @brief Handles external preference updates.
	 */
	@Override
	public void onMessage(final String message)
	{
		super.onMessage(message);

		// Turning vario sound off also ends profiling mode. Turning it on does not start it.
		if (message.equals("pref_varioSoundOn")) {
			if (!getSettingsManager().isVarioSoundOn())
				setSoundEnabled(false);
		}
	}


	public final void registerListener()
	{
		// Without a bound service this does nothing, and onServiceBound registers again later.
		if (service != null)
			service.setRecordListener(this);
	}


	/**
	 * @brief Initializes UI elements and listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Vario Profile");
		setContentView(R.layout.activity_varioprofile);
		// This is the default result for any exit other than Back.
		setResult(RESULT_CANCELED);

		varioText = (TextView) findViewById(R.id.varioTextView);

		soundCheckBox = (CheckBox) findViewById(R.id.soundcheck);
		playText = (TextView) findViewById(R.id.playTextView);

		separator1 = findViewById(R.id.sep1);
		separator2 = findViewById(R.id.sep2);
		separator4 = findViewById(R.id.sep4);
		separator5 = findViewById(R.id.sep5);
		separator6 = findViewById(R.id.sep6);

		soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean enabled) {
				// Toggling switches profiling mode through the selected page and registers for
				// samples again.
				setSoundEnabled(enabled);
				registerListener();
			}
		});

		playText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flipping the checkbox fires its listener above, so the label acts like the
				// checkbox.
				soundCheckBox.setChecked(!soundCheckBox.isChecked());
			}
		});

		varioText.setVisibility(View.INVISIBLE);
		getSettingsManager().addListener(this);
		getAppState().addListener(this);
	}

	@Override
	public void onStateChanged(final int event)
	{
		// Only these progress codes require the profiling state to be re-evaluated.
		if ((event == AppState.REPLAY_FILE_CHANGED) || (event == AppState.REPLAY_SPEED_CHANGED) || (event == AppState.SOUND_TEST_CHANGED))
			refreshControls();
	}


	/**
	 * One audio zone. All five instances route their events back to the enclosing activity.
	 */
	public class ProfileControl extends ValueStepper
	{
		/**
		 * @brief Checkbox listener implementation.
		 *
		 * Updates the enabled state of all UI elements and
		 * forwards the event to the coordinating activity.
		 *
		 * @param checkBox Checkbox that changed.
		 * @param enabled true if the zone is enabled.
		 */
		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean enabled)
		{
			// The enabled state is updated before the activity applies the pair rule, which may
			// check another zone.
			setEnabledState(enabled);
			onControlChanged(VarioProfileActivity.this, this);
		}


		@Override
		public void setChecked(final boolean enabled)
		{
			// Calls from code also run onControlChanged, which the pair rule relies on to check a
			// partner.
			activeBox.setChecked(enabled);
			setEnabledState(enabled);

			onControlChanged(VarioProfileActivity.this, this);
		}


		/**
		 * @brief SeekBar listener implementation.
		 *
		 * Whenever a progress change is triggered by the user,
		 * this method enforces consistency between neighbouring
		 * audio zones and writes the current values back into
		 * the settings model.
		 *
		 * @param seekBar SeekBar that changed.
		 * @param progress Raw SeekBar position.
		 * @param fromUser true for user interaction.
		 */
		@Override
		public void onValueChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
		{
			// Changes not made by the user return here without adjusting neighbours or saving.
			if (!fromUser)
				return ;

			// prevent that the faster down value is larger than the normal down value
			if (this == fastDownControl) {
				// The zone order is Fast Down ≤ Down ≤ Weak Thermal and Up ≤ Fast Up. The moved
				// control stays where it is and its neighbours move one step at a time. Each loop
				// also stops when stepBy returns false at the end of a range, and the order is
				// then left as it is.
				while (fastDownControl.getValue() > downControl.getValue()) {
					if (!downControl.stepBy(+1))
						break;
				}

				// Pushing Down may in turn push Weak Thermal, so this check must follow the first
				// one.
				while (downControl.getValue() > weakThermalControl.getValue()) {
					if (!weakThermalControl.stepBy(+1))
						break;
				}
			}

			// prevent that the down value is larger than the weak thermal value
			else if (this == downControl) {
				while (fastDownControl.getValue() > downControl.getValue()) {
					if (!fastDownControl.stepBy(-1))
						break;
				}

				while (downControl.getValue() > weakThermalControl.getValue()) {
					if (!weakThermalControl.stepBy(+1))
						break;
				}
			}

			// prevent that the down value is larger than the weak thermal value
			else if (this == weakThermalControl) {
				while (downControl.getValue() > weakThermalControl.getValue()) {
					if (!downControl.stepBy(-1))
						break;
				}

				// Down is fixed first, so the Fast Down check compares against Down's new value.
				while (fastDownControl.getValue() > downControl.getValue()) {
					if (!fastDownControl.stepBy(-1))
						break;
				}
			}

			// prevent that the up value is larger than the faster up value
			else if (this == fastUpControl) {
				while (upControl.getValue() > fastUpControl.getValue()) {
					if (!upControl.stepBy(+1))
						break;
				}
			}

			// prevent that the up value is larger than the faster up value
			else if (this == upControl) {
				while (upControl.getValue() > fastUpControl.getValue()) {
					if (!fastUpControl.stepBy(-1))
						break;
				}
			}
			// All five values are saved on every user move, not only the moved one.
			saveControlValues();
		}


		/**
		 * @brief Configures one profile zone.
		 *
		 * Stores the control metadata and wires checkbox and
		 * SeekBar callbacks to this manager.
		 *
		 * @param view Card view containing the controls.
		 * @param title Zone title.
		 * @param format Numeric display format.
		 * @param maxProgress SeekBar range.
		 * @param offset Offset from min to max.
		 * @param range Value per progress step.
		 * @param initialValue Persisted zone value.
		 */
		@Override
		public void bind(final View view, final String title, final String format,
		                    final int maxProgress, final float offset, final float range, final float initialValue)
		{
			super.bind(view, title, format, maxProgress, offset, range, initialValue);
		}
	}


	public int unitIndex = 0;

	public TextView varioText = null;

	public CheckBox soundCheckBox = null;
	public TextView playText = null;

	public View separator1 = null;
	public View separator2 = null;
	public View separator4 = null;
	public View separator5 = null;
	public View separator6 = null;

	public ProfileControl fastUpControl = null;
	public ProfileControl upControl = null;
	public ProfileControl weakThermalControl = null;
	public ProfileControl downControl = null;
	public ProfileControl fastDownControl = null;


	static {
		zero = 0;
	}
}
