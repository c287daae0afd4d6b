/*
 * Lets the user set five vario sound thresholds (Fast Up, Up, Weak Thermal, Down, Fast Down) on
 * sliders, turn each on or off, and run a sound test that shows the live vario value. onResume
 * builds the controls for the current display unit, converting the stored limits into it, and
 * loads their enabled flags from settings. A slider drag by the user keeps the thresholds in order
 * and saves all limits back in base units, while toggling a control writes its flag and keeps at
 * least one control of each pair on. The sound test is switched through flight data, and
 * refreshSoundCheck syncs the checkbox and value text on resume, service connection and
 * notifications.
 */
package com.rennevik.totalvario.application;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.text.format.TextFormat;
import app.vario.core.ui.BaseActivity;
import app.vario.core.ui.ControlBase;
import app.vario.core.data.Reading;
import app.vario.core.listener.VarioListener;
import app.vario.core.settings.Settings;
import app.vario.core.util.DateUtil;
import app.vario.core.util.PolarUnits;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Settings page to adjust vario sound profile
 */
@SuppressWarnings("ucd")
public final class VarioProfileActivity 
  extends BaseActivity 
  implements VarioListener
{
  
  // controls 
  public ProfileControl fastUpControl = null;
  public ProfileControl upControl = null;
  public ProfileControl weakThermalControl = null;
  public ProfileControl downControl = null;
  public ProfileControl fastDownControl = null;
  public TextView varioText = null;
  public TextView playText = null;
  public CheckBox soundCheckBox = null;
  
  /**
   * The display unit the controls were built for; onResume compares against it to decide whether
   * they must be rebuilt.
   */
  public int unitIndex = 0;
  
  /**
   * Set by refreshSoundCheck while the sound conditions hold; onReading updates the value text
   * only while it is true.
   */
  public boolean clipActive = false;
 
  static public final int NO_ID = 0;
  
  /**
   * Show incoming reading from Vario instance at runtime
   */
  static public void updateVarioText(VarioProfileActivity binding, float value)
  {
    // skip if the view is not available
    if(binding.varioText != null)
    {
      // show value in current unit
      String s = PolarUnits.unitNames[binding.unitIndex];
      // The conversion happens before the NaN check, but a NaN input prints only dashes.
      float cv = value * PolarUnits.toUnitFactors[binding.unitIndex];

      if(Float.isNaN(value))
      {
        binding.varioText.setText(String.format(Locale.US, "--- %s", s));
        
      }
      else
      {
        String text;
        // Unit 1 prints one decimal and every other unit two. %+ forces a sign, so 1.234 prints
        // "+1.23" and -0.5 prints "-0.50".
        if(binding.unitIndex == 0)
        {
          text = String.format(Locale.US, "%+.2f %s", cv, s);
          
        }
        else if(binding.unitIndex == 1)
        {
          text = String.format(Locale.US, "%+.1f %s", cv, s);
          
        }
        else
        {
          text = String.format(Locale.US, "%+.2f %s", cv, s);
          
        }
        binding.varioText.setText(DateUtil.toCharSequence(text));
        
      }  
      
    }
    
  }
  
  /**
   * Update settings if a control has changed its state,
   * keeping at least one control of each pair active
   */
  static public void onControlChanged(VarioProfileActivity binding, ProfileControl changedControl)
  {
    // Each branch stores the changed control's flag, then for a paired control turns the partner
    // back on if both are off. Turning the partner on goes through ProfileControl.setActive, which
    // calls this method again for the partner and so stores its flag too. That nested call stops
    // because one of the pair is now on. Example: with Down off, the user turns off Fast Down;
    // Fast Down false is saved, Down is set active, and the nested call saves Down true.
    if(changedControl == binding.fastDownControl)
    {
      // inform core engine by settings
      binding.getSettings().setFastDownEnabled(binding.fastDownControl.isActive());
      if(!binding.fastDownControl.isActive() && !binding.downControl.isActive())
      {
        // both are off, turn on "Down"
        binding.downControl.setActive(true);
        
      }
      
    }
    else if(changedControl == binding.downControl)
    {
      // inform core engine by settings
      binding.getSettings().setDownEnabled(binding.downControl.isActive());
      if(!binding.fastDownControl.isActive() && !binding.downControl.isActive())
      {
        // both are off, turn on "Fast Down"
        binding.fastDownControl.setActive(true);
        
      }
      
    }
    else if(changedControl == binding.weakThermalControl)
    {
      // inform core engine by settings
      binding.getSettings().setWeakThermalEnabled(binding.weakThermalControl.isActive());
      
    }
    else if(changedControl == binding.upControl)
    {
      // inform core engine by settings
      binding.getSettings().setUpEnabled(binding.upControl.isActive());
      if(!binding.upControl.isActive() && !binding.fastUpControl.isActive())
      {
        // both are off, turn on "Fast Up"
        binding.fastUpControl.setActive(true);
        
      }
      
    }
    else if(changedControl == binding.fastUpControl)
    {
      // inform core engine by settings
      binding.getSettings().setFastUpEnabled(binding.fastUpControl.isActive());
      if(!binding.upControl.isActive() && !binding.fastUpControl.isActive())
      {
        // both are off, turn on "Up"
        binding.upControl.setActive(true);
        
      }
    
    }
    
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setTitle("Vario Profile");
    setContentView(R.layout.activity_varioprofile);
    // The result starts as cancelled; only onBackPressed switches it to OK after saving.
    setResult(RESULT_CANCELED);

    varioText = (TextView)findViewById(R.id.varioTextView);
    soundCheckBox = (CheckBox)findViewById(R.id.soundcheck);
    playText = (TextView)findViewById(R.id.playTextView);
    // note: the separator lines are not stored as member
    findViewById(R.id.sep1);
    findViewById(R.id.sep2);
    findViewById(R.id.sep4);
    findViewById(R.id.sep5);
    findViewById(R.id.sep6);
    
    // toggle the sound process by clicking the check box
    soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Starts or stops the sound test, then registers this activity as the service's status
        // listener.
        setSoundOutput(isChecked);
        // attach the vario listener
        attachService();
      }

    });
    
    // same as click of icon
    playText.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // toggle check box
        soundCheckBox.setChecked(!soundCheckBox.isChecked());
        
      }
      
    });
    
    // shown while the sound test is running
    varioText.setVisibility(View.INVISIBLE);
    
    // attach preference changes
    getSettings().addListener(this);
    // Settings changes are handled in onSettingChanged; flight data callbacks go to this activity
    // as well.
    getFlightData().addListener(this);
    
  
  }
  
  @Override
  public void onDestroy()
  {
    // cancel sound output immediate 
    setSoundOutput(false);
    // detach from service event
    MainService svc = mainService;
    if(svc != null)
    {
      svc.setStatusListener(null);
    }
    // cleanup external references
    fastUpControl = null;
    upControl = null;
    weakThermalControl = null;
    downControl = null;
    fastDownControl = null;
    super.onDestroy();
  }

  /**
   * Update the main sound checkbox to on or off
   */
  public final void refreshSoundCheck()
  {
    Settings cfg = getSettings();
    // The checkbox is shown on only when vario sound is enabled in settings, the flight data
    // status is 4, and either the ringtone is empty or the sound mode is 1. Otherwise it is
    // cleared and the value text is hidden and emptied.
    boolean soundEnabled = cfg.isVarioSoundOn();
    
    // sound test is possible without a ringtone or in sound mode 1
    boolean noRingtone = getFlightData().getRingtone().isEmpty();
    boolean soundActive = (noRingtone || getFlightData().getSoundMode() == 1);

    boolean signalIsOn = (getFlightData().getStatus() == 4);
    if(signalIsOn && soundEnabled && soundActive)
    {
      // setChecked fires the checkbox listener when the state changes, so this also starts or
      // stops the sound test and re-attaches the status listener.
      soundCheckBox.setChecked(true);
      varioText.setVisibility(View.VISIBLE);
      clipActive = true;
      
    }
    else
    {
      // turn sound off
      soundCheckBox.setChecked(false);
      varioText.setVisibility(View.INVISIBLE);
      varioText.setText("");
      clipActive = false;
      
    }
    // The checkbox stays usable whenever sound is enabled and active, even when the status is not
    // 4, so the user can start the test from here.
    soundCheckBox.setEnabled(soundEnabled & soundActive);
    
    // grayed or not
    playText.setEnabled(soundEnabled && soundActive);
    // The play text is colored normal or deep gray by the same condition.
    playText.setTextColor(getResources().getColor((soundEnabled && soundActive)? R.color.text_normalwhite : R.color.text_deepgray));
    
  }

 
  public final void attachService()
  {
    MainService svc = mainService;
    // mainService may still be null before the service connects; onServiceConnected calls this
    // again so the listener gets set then.
    if(svc != null)
    {
      // setup event handler now, service may get connected later
      svc.setStatusListener(this);
    }
    
  }
   
  @Override
  public void onResume()
  {
    super.onResume();
    refreshSoundCheck();
    attachService();
    
    // update local instance of preference setting
    Settings cfg = getSettings();
    int newUnitIndex = cfg.getVarioUnit();
    // Changing the unit clears all five controls so they are set up again below with the new
    // unit's range, step and format. With an unchanged unit the existing controls and their slider
    // positions are kept, and only their flags are reloaded.
    if(newUnitIndex != unitIndex)
    {
      // rebuild the controls with the range and format of the new unit
      fastUpControl = null;
      upControl = null;
      weakThermalControl = null;
      downControl = null;
      fastDownControl = null;
    }
    unitIndex = newUnitIndex;

    String unitString = PolarUnits.unitNames[unitIndex];
    // Only units 0, 1 and 3 have control setups. Each passes a noise offset, an offset, a step
    // size and the stored limit converted from the base unit with toUnitFactors. The up controls
    // get a positive offset and negative step and are put into climb mode, while the down-side
    // controls use the opposite signs. Fast Up and Fast Down get noise offset 80, the other three
    // 40.
    if(unitIndex == 0)
    {
      // Each control is built again only when the unit changes, with the range and format of the
      // unit current at that time.
      if(fastUpControl == null)
      {
        fastUpControl = new ProfileControl();
        View scv1 = findViewById(R.id.control1);
        fastUpControl.setup(scv1, "Fast Up", TextFormat.append("%+.2f ", unitString), 
          80, 4.0f, -0.05f, cfg.getFastUpLimit()*PolarUnits.toUnitFactors[unitIndex]);
        fastUpControl.setClimbMode();
        
      }
      
      if(upControl == null)
      {
        upControl = new ProfileControl();
        View scv2 = findViewById(R.id.control2);
        upControl.setup(scv2, "Up", TextFormat.append("%+.2f ", unitString), 
          40, 2.0f, -0.05f, cfg.getUpLimit()*PolarUnits.toUnitFactors[unitIndex]);
        upControl.setClimbMode();
        
      }

      if(weakThermalControl == null)
      {
        weakThermalControl = new ProfileControl();
        View scv4 = findViewById(R.id.control4);
        weakThermalControl.setup(scv4, "Weak Thermal", TextFormat.append("%+.2f ", unitString), 
          40, -2.0f, 0.05f, cfg.getWeakThermalLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }

      if(downControl == null)
      {
        downControl = new ProfileControl();
        View scv5 = findViewById(R.id.control5);
        downControl.setup(scv5, "Down", TextFormat.append("%+.2f ", unitString), 
          40, -2.0f, 0.05f, cfg.getDownLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }

      if(fastDownControl == null)
      {
        fastDownControl = new ProfileControl();
        View scv6 = findViewById(R.id.control6);
        fastDownControl.setup(scv6, "Fast Down", TextFormat.append("%+.2f ", unitString), 
          80, -4.0f, 0.05f, cfg.getFastDownLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }
      
    }
    else if(unitIndex == 1)
    {
      // Unit 1 uses whole-number formatting, with offsets of 400 or 800 and a step of 10.
      if(fastUpControl == null)
      {
        fastUpControl = new ProfileControl();
        View scv1 = findViewById(R.id.control1);
        fastUpControl.setup(scv1, "Fast Up", TextFormat.append("%+.0f ", unitString), 
          80, 800.0f, -10.0f, cfg.getFastUpLimit()*PolarUnits.toUnitFactors[unitIndex]);
        fastUpControl.setClimbMode();
        
      }
      
      if(upControl == null)
      {
        upControl = new ProfileControl();
        View scv2 = findViewById(R.id.control2);
        upControl.setup(scv2, "Up", TextFormat.append("%+.0f ", unitString), 
          40, 400.0f, -10.0f, cfg.getUpLimit()*PolarUnits.toUnitFactors[unitIndex]);
        upControl.setClimbMode();
        
      }

      if(weakThermalControl == null)
      {
        weakThermalControl = new ProfileControl();
        View scv4 = findViewById(R.id.control4);
        weakThermalControl.setup(scv4, "Weak Thermal", TextFormat.append("%+.0f ", unitString), 
          40, -400.0f, 10.0f, cfg.getWeakThermalLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }

      if(downControl == null)
      {
        downControl = new ProfileControl();
        View scv5 = findViewById(R.id.control5);
        downControl.setup(scv5, "Down", TextFormat.append("%+.0f ", unitString), 
          40, -400.0f, 10.0f, cfg.getDownLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }

      if(fastDownControl == null)
      {
        fastDownControl = new ProfileControl();
        View scv6 = findViewById(R.id.control6);
        fastDownControl.setup(scv6, "Fast Down", TextFormat.append("%+.0f ", unitString), 
          80, -800.0f, 10.0f, cfg.getFastDownLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }
      
    }
    else if(unitIndex == 3)
    {
      // Unit 3 doubles the unit 0 offsets and steps; for example, Fast Up gets 8.0 and -0.1
      // instead of 4.0 and -0.05.
      if(fastUpControl == null)
      {
        fastUpControl = new ProfileControl();
        View scv1 = findViewById(R.id.control1);
        fastUpControl.setup(scv1, "Fast Up", TextFormat.append("%+.2f ", unitString), 
          80, 8.0f, -0.1f, cfg.getFastUpLimit()*PolarUnits.toUnitFactors[unitIndex]);
        fastUpControl.setClimbMode();
        
      }
      
      if(upControl == null)
      {
        upControl = new ProfileControl();
        View scv2 = findViewById(R.id.control2);
        upControl.setup(scv2, "Up", TextFormat.append("%+.2f ", unitString), 
          40, 4.0f, -0.1f, cfg.getUpLimit()*PolarUnits.toUnitFactors[unitIndex]);
        upControl.setClimbMode();
        
      }

      if(weakThermalControl == null)
      {
        weakThermalControl = new ProfileControl();
        View scv4 = findViewById(R.id.control4);
        weakThermalControl.setup(scv4, "Weak Thermal", TextFormat.append("%+.2f ", unitString), 
          40, -4.0f, 0.1f, cfg.getWeakThermalLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }

      if(downControl == null)
      {
        downControl = new ProfileControl();
        View scv5 = findViewById(R.id.control5);
        downControl.setup(scv5, "Down", TextFormat.append("%+.2f ", unitString), 
          40, -4.0f, 0.1f, cfg.getDownLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }

      if(fastDownControl == null)
      {
        fastDownControl = new ProfileControl();
        View scv6 = findViewById(R.id.control6);
        fastDownControl.setup(scv6, "Fast Down", TextFormat.append("%+.2f ", unitString), 
          80, -8.0f, 0.1f, cfg.getFastDownLimit()*PolarUnits.toUnitFactors[unitIndex]);

      }
      
    }

    // update the controls from the settings
    fastUpControl.setActive(cfg.isFastUpEnabled());
    // Each setActive runs onControlChanged, which writes the flag straight back to settings and
    // may switch on a partner that is off. So after loading, at least one control of each pair is
    // on even if settings had both off.
    boolean upEnabled;
    // Up and Down are read from the settings fields under the settings lock; the other three flags
    // go through getters.
    synchronized (cfg)
    {
      upEnabled = cfg.upEnabled;
    }
    upControl.setActive(upEnabled);
    
    boolean downEnabled;
    synchronized (cfg)
    {
      downEnabled = cfg.downEnabled;
    }
    downControl.setActive(downEnabled);

    fastDownControl.setActive(cfg.isFastDownEnabled());
    weakThermalControl.setActive(cfg.isWeakThermalEnabled());
    
  }

  /**
   * Converts each slider value back to the base unit with fromUnitFactors. All five limits are
   * written together, after every user slider move and on back.
   */
  public final void saveLimits()
  {
    Settings cfg = getSettings();
    // convert to base unit before saving
    cfg.setFastUpLimit(fastUpControl.getValue()*PolarUnits.fromUnitFactors[unitIndex]);
    cfg.setUpLimit(upControl.getValue()*PolarUnits.fromUnitFactors[unitIndex]);
    cfg.setWeakThermalLimit(weakThermalControl.getValue()*PolarUnits.fromUnitFactors[unitIndex]);
    cfg.setDownLimit(downControl.getValue()*PolarUnits.fromUnitFactors[unitIndex]);
    cfg.setFastDownLimit(fastDownControl.getValue()*PolarUnits.fromUnitFactors[unitIndex]);
    
  }
  
  @Override
  public void onNotificationEvent(int eventType)
  {
    // Event types 8, 9 and 1 refresh the sound checkbox; any other event is ignored.
    if(eventType == 8 || eventType == 9)
    {
      refreshSoundCheck();
      
    }
    else if(eventType == 1)
    {
      refreshSoundCheck();
      
    }
    else
    {
      // skip other message
      
    }
    
  }

  @Override
  public void onReading(final Reading reading)
  {
    // Readings are posted to the UI thread. The value text changes only while clipActive and
    // active are both true, and exceptions during the update are swallowed.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try 
        {
          if(clipActive && active)
          {
            updateVarioText(VarioProfileActivity.this, reading.vario);
            
          }  
          
        }
        catch (Exception e)
        {
          // skip exceptions
        }
          
      }
      
    });
    
  }

  
  /**
   * Update controls when changed by user
   */
  @SuppressWarnings("ucd")
  public class ProfileControl  extends ControlBase
  {
    /**
     * After a user drag, keeps Fast Down at or below Down at or below Weak Thermal, and Up at or
     * below Fast Up, then saves all five limits. Changes reported with fromUser false return
     * before any reordering or saving.
     */
    @Override
    public void onValueChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      if(!fromUser)
      {
        // ignore changes not made by the user
        return;
        
      }
      
      // keep the thresholds in order
      
      if(this == fastDownControl)
      {
        // Each neighbour is stepped one notch at a time until the order holds again. A false
        // return from step() ends the loop at the end of the neighbour's range instead of
        // spinning. Example: with Down at -1.0 and Fast Down dragged to -0.9, Down is stepped
        // until it is at least -0.9, then Weak Thermal is checked against the new Down.
        while(fastDownControl.getValue() > downControl.getValue())
        {
          if(!downControl.step(1))
          {
            break;
            
          }
          
        }
        while(downControl.getValue() > weakThermalControl.getValue())
        {
          if(!weakThermalControl.step(1))
          {
            break;
            
          }
          
        }
        
      }
      else if(this == downControl)
      {
        // Dragging Down moves both neighbours: Fast Down is stepped back below it and Weak Thermal
        // is stepped up above it.
        while(fastDownControl.getValue() > downControl.getValue())
        {
          if(!fastDownControl.step(-1))
          {
            break;
            
          }
          
        }
        while(downControl.getValue() > weakThermalControl.getValue())
        {
          if(!weakThermalControl.step(1))
          {
            break;
            
          }
          
        }
        
      }
      else if(this == weakThermalControl)
      {
        // Weak Thermal first pushes Down back, and Down's new value may then push Fast Down back,
        // so the two loops must run in this order.
        while(downControl.getValue() > weakThermalControl.getValue())
        {
          if(!downControl.step(-1))
          {
            break;
            
          }
          
        }
        while(fastDownControl.getValue() > downControl.getValue())
        {
          if(!fastDownControl.step(-1))
          {
            break;
            
          }
          
        }
        
      }
      else if(this == fastUpControl)
      {
        // On the climb side only the Up and Fast Up pair is kept in order; Weak Thermal is not
        // compared with them.
        while(upControl.getValue() > fastUpControl.getValue())
        {
          if(!upControl.step(1))
          {
            break;
            
          }
          
        }
        
      }
      else if(this == upControl)
      {
        while(upControl.getValue() > fastUpControl.getValue())
        {
          if(!fastUpControl.step(-1))
          {
            break;
            
          }
          
        }
        
      }
      else
      {
        // skip other value
      }

      // Saving runs even when no neighbour moved, including for the skipped case.
      saveLimits();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      // update the control state and the related controls
      applyActive(isChecked);
      // The new state is applied to the control's own views before onControlChanged stores it and
      // checks the pair rule.
      onControlChanged(VarioProfileActivity.this, this);
    }

    @Override
    public void setActive(boolean controlEnabled)
    {
      // Programmatic activation updates the checkbox and the control state, then runs the same
      // settings and pair logic as a user toggle.
      checkBox.setChecked(controlEnabled);
      applyActive(controlEnabled);
      onControlChanged(VarioProfileActivity.this, this);
    }

    @Override
    public void setup(View scv, String labelById,String format,
        int noiseOffset, float offset, float stepSize, float value)
    {
      // Delegates all arguments unchanged to ControlBase.
      super.setup(scv, labelById, format, noiseOffset, offset, stepSize, value);
      
    }

  }
  
  
  /**
   * Stops the sound output when the vario sound is switched off
   */
  @Override
  public void onSettingChanged(String key)
  {
    super.onSettingChanged(key);
    
    // Only the vario sound key matters here. Turning it off stops a running sound test, while
    // turning it on does not start one.
    if(key.equals("pref_varioSoundOn"))
    {
      Settings cfg = getSettings();
          
      if(!cfg.isVarioSoundOn())
      {
        setSoundOutput(false);
        
      }
      
    }
    
  }

  /**
   * Passes 4 to setSoundTest when enabled and 0 otherwise.
   */
  public final void setSoundOutput(boolean enabled)
  {
    // action depends on enabled
    getFlightData().setSoundTest(enabled? 4 : 0);
    
  }
  
  
  @Override
  public void onBackPressed()
  {
    // Back is the only path that sets RESULT_OK. The limits and all five flags are saved before
    // finishing.
    setResult(RESULT_OK);
    
    saveLimits();
    
    Settings cfg = getSettings();
    cfg.setFastUpEnabled(fastUpControl.isActive());
    cfg.setUpEnabled(upControl.isActive());
    cfg.setWeakThermalEnabled(weakThermalControl.isActive());
    cfg.setDownEnabled(downControl.isActive());
    cfg.setFastDownEnabled(fastDownControl.isActive());
  
    finish();
  
  }

  @Override
  public void onServiceConnected(MainService svc)
  {
    // refresh state
    refreshSoundCheck();
    attachService();
  }

 
}
