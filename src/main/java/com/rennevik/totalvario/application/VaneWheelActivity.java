/*
 * Shows live vane wheel sensor readings as bars and text, and lets the user toggle a debug flag
 * and pick a lower clipping level. Readings arrive through onReading, are posted to the UI thread,
 * and are drawn by the static showReading only while the activity is active. The sensor listener
 * is attached in onServiceConnected and detached in onDestroy, which also clears the debug
 * setting. Whether the controls are enabled follows the vane wheel state: from settings on resume,
 * then from each reading.
 */
package com.rennevik.totalvario.application;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.common.text.format.TextFormat;
import app.vario.core.ui.BaseActivity;
import app.vario.core.ui.CancelClickListener;
import app.vario.core.ui.ClipLevelChoiceListener;
import app.vario.core.data.Reading;
import app.vario.core.listener.GpsListener;
import app.vario.core.listener.SensorListener;
import app.vario.core.sensor.SensorConfig;
import app.vario.core.sensor.VarioStatus;
import app.vario.core.settings.Settings;
import app.vario.core.util.PolarUnits;

import com.rennevik.totalvario.graph.Signal;
import com.rennevik.totalvario.graph.SpeedBar;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Activity displaying vane wheel sensor state
 */
@SuppressWarnings("ucd")
public final class VaneWheelActivity 
  extends BaseActivity 
  implements GpsListener, SensorListener
{
  // output elements
  public TextView signalText = null;
  public TextView speedText = null;
  public TextView strengthText = null;
  public TextView statusText = null;
  public TextView debugText = null;
  public TextView helpText = null;
  public TextView sampleRateText = null;
  public TextView clipText = null;
  public CheckBox debugCheckBox = null;
  public SpeedBar speedBar = null;
  public SpeedBar energyBar = null;
  public Signal signal = null;
  
  static public final int NO_VALUE = 0;
  
  /**
   * Show incoming reading from the vane wheel sensor at runtime
   */
  static public void showReading(VaneWheelActivity binding, Reading reading, short[] sample)
  {
    // A null reading leaves every view showing its previous values.
    if (reading == null)
    {
      // unexpected but possible
      return;
    }
    
    int units = reading.unitIndex;
    // A state of 1 drives everything below: signal, speed, strength, status and sample rate show
    // live values only for it, and it sets the enabled state of the controls at the end.
    boolean gpsEnabled = (reading.vaneWheelState == 1);
    
    if (gpsEnabled)
    {
      // show signal, green for status 1, else gray
      binding.signal.setSignal(reading.vaneStatus == 1 ? 0xFF88FF11 : 0xFF999999, sample);
    }
    else
    {
      // no signal
      binding.signal.setSignal(0xFF999999, null);
    }
      
    // Speed needs both a number and the sensor on. NaN falls through to a zeroed gray bar and
    // dashes in the current unit.
    boolean speedAvailable = (!Float.isNaN(reading.vaneSpeed) && gpsEnabled);
    if (speedAvailable)
    {
      binding.speedBar.setValue(reading.vaneSpeed, 33.333336f, reading.vaneStatus != 1 ? 0xFFFFCC00 : 0xFF88FF11);
      // The speed is scaled by the factor of the reading's own unitIndex. For example, speed 10
      // with factor f prints "Speed:  " followed by 10·f to one decimal and the unit name.
      binding.speedText.setText(String.format(Locale.US, "Speed:  %.1f %s", reading.vaneSpeed*PolarUnits.toUnitFactors[units], PolarUnits.unitNames[units]));
      
    }
    else
    {
      binding.speedBar.setValue(0, 33.333336f, 0xFF999999);
      binding.speedText.setText(String.format(Locale.US, "Speed:  --- %s", PolarUnits.unitNames[units]));
      
    }
    
    // estimated energy range
    float stdMaxEnergy = SensorConfig.getInstance().maxEnergy * 0.3f;
    // The percent is taken against 30 % of the configured max energy. For example, maxEnergy 100
    // gives a scale of 30, so energy 15 shows 50 %, 45 shows 100 % after clamping, and 0.6 (2 %)
    // is shown as 0 %.
    float stdEnergyPercent = reading.vaneEnergy * 100.0f / stdMaxEnergy;
    if (stdEnergyPercent > 100.0f)
    {
      // limit to 100%
      stdEnergyPercent = 100.0f;
      
    }
    else if (stdEnergyPercent < 3.0f)
    {
      // suppress values below 3%
      stdEnergyPercent = 0.0f;
      
    }

    if (reading.vaneEnergy > 0 && gpsEnabled)
    {
      // "%%" prints a literal percent sign; the clamped value is printed with no decimals.
      binding.strengthText.setText(String.format(Locale.US, "Strength:  %.0f %%", stdEnergyPercent));
      
    }
    else
    {
      // just a line
      binding.strengthText.setText("Strength:  --- ");
      
    }

    // The bar gets the raw energy and the same 30 % scale, not the clamped percent, and it is
    // redrawn even while the sensor is off.
    binding.energyBar.setValue(reading.vaneEnergy, stdMaxEnergy, VarioStatus.getColor(reading.vaneStatus));
    
    if (gpsEnabled)
    {
      // sensor active, show status text or "Error" for an unknown status
      binding.statusText.setTextColor(VarioStatus.getColor(reading.vaneStatus));
      // The range check keeps a status outside the label table from indexing past its end.
      binding.statusText.setText(reading.vaneStatus >= 0 && reading.vaneStatus <= VarioStatus.labels.length - 1? VarioStatus.labels[reading.vaneStatus] : "Error");
    }
    else
    {
      // no signal or no sensor
      binding.statusText.setText("Status:  --- ");
    }
    
    // The rate comes from the shared sensor config. A rate of 0 or less prints dashes, just like
    // the off state.
    int sps = (gpsEnabled)? SensorConfig.getInstance().sampleRate : 0;
    if (gpsEnabled && sps > 0)
    {
      binding.sampleRateText.setText(TextFormat.concat("Sample Rate:  ", sps, " Hz"));
    }
    else
    {
      // no signal or no sensor
      binding.sampleRateText.setText("Sample Rate:  --- ");
    }
    
    // This runs last so the enabled state of all views follows every reading.
    binding.setControlsEnabled(gpsEnabled);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTitle("Vane Wheel Sensor Check");
    // set user interface from XML
    setContentView(R.layout.activity_wheel);

    signalText = (TextView)findViewById(R.id.TextViewSignal);  
    signalText.setTextColor(0xFF999999);
    signal = (Signal) findViewById(R.id.ImageViewSignal);

    speedText = (TextView)findViewById(R.id.TextViewSpeed);  
    speedText.setText("Speed");
    speedText.setTextColor(0xFF999999);
    speedBar = (SpeedBar) findViewById(R.id.ImageViewSpeed);

    strengthText = (TextView)findViewById(R.id.TextViewEnergy);
    strengthText.setText("Strength");
    strengthText.setTextColor(0xFF999999);
    energyBar = (SpeedBar) findViewById(R.id.ImageViewEnergy);

    statusText = (TextView)findViewById(R.id.TextViewStatus);  
    statusText.setText("Status");
    statusText.setTextColor(0xFF999999);

    sampleRateText = (TextView)findViewById(R.id.TextViewSampleRate);
    sampleRateText.setText("Sample Rate");
    sampleRateText.setTextColor(0xFF999999);

    debugText = (TextView)findViewById(R.id.TextViewDebug);
    debugText.setTextColor(0xFF999999);
    helpText = (TextView)findViewById(R.id.TextViewHelp);
    helpText.setTextColor(0xFFBBBBBB);
    
    debugCheckBox = (CheckBox)findViewById(R.id.CheckBoxDebug);
    // Writes the debug flag straight into settings. onResume's setChecked also reaches this
    // listener when the shown state differs, writing back the value it just read.
    debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
      {
        getSettings().setVaneWheelDebug(isChecked);
      }
    });

    // choose one of five clip levels in a dialog
    clipText = (TextView)findViewById(R.id.TextViewClip);
    clipText.setTextColor(0xFF999999);
    clipText.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Settings cfg = getSettings();
        
        // Maps the stored level to the first list entry at or above it. For example, 0.12 selects
        // index 2 ("15 %"), while a level above 0.25 keeps index 0.
        int markedIndex = 0;
        float t = cfg.getClipLevel();
        if (t <= 0.05f)
        {
          // set initial selection for current preference
          markedIndex = 0;
    
        }
        else if (t <= 0.1f)
        {
          markedIndex = 1;
          
        }
        else if (t <= 0.15f)
        {
          markedIndex = 2;
          
        }
        else if (t <= 0.2f)
        {
          markedIndex = 3;
          
        }
        else if (t <= 0.25f)
        {
          markedIndex = 4;
          
        }
        
        // The chosen item is handled by ClipLevelChoiceListener, which receives this activity. The
        // list entries come from clipLabels in the same order as clipValues.
        AlertDialog.Builder builder = new AlertDialog.Builder(VaneWheelActivity.this);
        
        AlertDialog dialog = builder.setTitle("Lower Clipping Level")
        .setIcon(R.drawable.ic_vanewheel_96)
        .setSingleChoiceItems(clipLabels, markedIndex, new ClipLevelChoiceListener(VaneWheelActivity.this))
        .setNegativeButton("Cancel", new CancelClickListener(VaneWheelActivity.this))
        .create();
        
        VaneWheelActivity.this.prepareDialog(dialog);
        
        dialog.show();
        
        VaneWheelActivity.this.adjustDialog(dialog);
        
      }

    });
    
    // Registers for settings and flight data callbacks; the sensor listener itself is only set
    // once the service connects.
    getSettings().addListener(this);
    getFlightData().addListener(this);
    // The result is OK from creation on, so leaving by back or finish reports OK.
    setResult(RESULT_OK);
  }

  @Override
  public void onDestroy()
  {
    Settings cfg = getSettings();
    // turn off debug output
    cfg.setVaneWheelDebug(false);
    // mainService is copied to a local so the null check and the call use the same reference. It
    // is null if the service never connected, and then nothing is detached.
    MainService svc = mainService;
    if(svc != null)
    {
      // detach listener
      svc.setSensorListener(null);
    }
    super.onDestroy();
  }
  
  @Override public void onBackPressed() 
  {
    // Back just finishes, since the result was already set in onCreate.
    finish();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // show debug setting
    Settings cfg = getSettings();
    boolean debugOn;
    // The debug flag is read directly from the settings field under the settings object's lock.
    synchronized (cfg)
    {
      debugOn = cfg.vaneWheelDebug;
    }
    debugCheckBox.setChecked(debugOn);
    // enable the controls only while the vane wheel sensor is on
    boolean svrOn = (getSettings().getVaneWheelState() == 1);
    setControlsEnabled(svrOn);
    
    // Shows the stored clip level each time the page comes back to the front.
    updateClipLevel();
  }
  
  @Override
  public void onServiceConnected(MainService svc)
  {
    // Called once the service is bound; only then can the sensor listener be attached.
    if(svc != null)
    {
      // attach sensor listener
      svc.setSensorListener(this);
    }
    
  }

  @Override
  public void onReading(final Reading reading, final short[] sample)
  {
    // Readings may come from another thread, so drawing is posted to the UI thread.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try 
        {
          // Readings posted while active is false are dropped rather than queued.
          if(active)
          {
            showReading(VaneWheelActivity.this, reading, sample);
          }
        }
        catch (Exception e)
        {
          // ignore exceptions in callback
        }
      }
    });
    
  }

  
  /**
   * Enables or grays every label, both bars, the signal view, the clip text (including its
   * clickability) and the debug checkbox together. It is called by showReading for each reading
   * and by onResume from settings.
   */
  public final void setControlsEnabled(boolean mainSwEnabled)
  {
    signalText.setEnabled(mainSwEnabled);
    speedText.setEnabled(mainSwEnabled);
    strengthText.setEnabled(mainSwEnabled);
    statusText.setEnabled(mainSwEnabled);
    sampleRateText.setEnabled(mainSwEnabled);
    clipText.setEnabled(mainSwEnabled);
    clipText.setClickable(mainSwEnabled);
    debugCheckBox.setEnabled(mainSwEnabled);
    // disabled means "gray"
    speedBar.setEnabled(mainSwEnabled);
    energyBar.setEnabled(mainSwEnabled);
    signal.setEnabled(mainSwEnabled);
    
  }
  
  
  /**
   * The five entries of the clip dialog; they match clipValues by index.
   */
  final public String[] clipLabels =
  {
      "5 %", "10 %", "15 %", "20 %", "25 %"
      
  };
  
  /**
   * Clip fractions in the same order as clipLabels; the click handler's breakpoints use the same
   * values.
   */
  final public float[] clipValues =
  {
      0.05f, 0.1f, 0.15f, 0.2f, 0.25f
    
  };
  
  
  public final void updateClipLevel()
  {
    // show value in percent, referring this to full scale range
    Settings cfg = getSettings();
    
    // The level is stored as a fraction. For example, 0.15 becomes 15 and prints "Clip Level:  15
    // %".
    float clv = cfg.getClipLevel() * 100.0f;
    // float to string with a "%" unit
    clipText.setText(String.format(Locale.US, "Clip Level:  %.0f %%", clv));
    
  }
  
}
