/*
 * Shows a live diagnostic screen for an instrument service: airspeed, pitot, wind, GPS, vario,
 * barometer and temperature readings appear as coloured text lines, next to speed bars, a
 * sensor-signal view and a wind graph. After binding, the service delivers data through
 * onFlightData, onSignalData and updateCalcData. Each of these posts a Runnable to the UI thread,
 * and that Runnable drops the update unless the activity is resumed. Otherwise it calls
 * populateViews, calls updateBars, or stores the wind-calculation inputs. populateViews hands the
 * stored inputs to the wind graph, so the graph pairs each flight-data update with the latest calc
 * data received before it. Listeners are registered in onServiceAvailable and cleared in
 * onDestroy.
 */
package com.rennevik.totalvario.application;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.vario.core.ui.BaseActivity;
import app.vario.core.data.FlightData;
import app.vario.core.data.WifiHelper;
import app.vario.core.listener.GpsListener;
import app.vario.core.listener.SensorListener;
import app.vario.core.listener.TrackListener;
import app.vario.core.settings.Settings;
import app.vario.core.settings.Config;
import app.vario.core.status.StatusMessages;
import app.vario.core.units.PolarUnits;

import com.rennevik.totalvario.graph.Signal;
import com.rennevik.totalvario.graph.SpeedBar;
import com.rennevik.totalvario.graph.WindDebug;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Implements all three service listener interfaces so that one instance receives flight data,
 * signal data and calc data.
 */
public final class DebugActivity extends BaseActivity implements SensorListener, TrackListener, GpsListener {

	/**
	 * Assigned to a local in each callback's catch block. Nothing else reads it.
	 */
	public static final int defaultCode = 0;
	public TextView airspeedText = null;
	public TextView pitotText = null;
	public TextView windText = null;
	public TextView gpsText = null;
	public TextView varioText = null;
	public TextView gpsStatusText = null;
	public TextView baroText = null;
	public TextView miscText = null;
	public TextView windCalcText = null;
	public WindDebug windGraph = null;
	/**
	 * Selects the wind-calculation line layout in populateViews: 1, 2 and 3 get labelled formats,
	 * and any other value gets a plain grey line. The value is also copied to the wind graph.
	 */
	public int calcMode = 0;
	/**
	 * Flipped on every populateViews call, so the airspeed line ends with a character that
	 * alternates between "/" and "\". This shows that updates keep arriving.
	 */
	public boolean blink = false;
	
	// Data for Wind Graph
	public FlightData[] recentData;
	public Config config;
	public Settings settings;
	public FlightData latestData;

	public TextView signalText = null;
	public TextView rawText = null;
	public TextView corrText = null;
	public TextView gndText = null;
	public SpeedBar rawBar = null;
	public SpeedBar corrBar = null;
	public SpeedBar gndBar = null;
	public Signal signalView = null;
	/**
	 * Running maximum of the raw TAS read in updateBars, never below this starting value. It only
	 * grows while the activity lives, so the bar scale never shrinks after a fast reading.
	 */
	public float speedScale = 19.166668f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up and given placeholder text before the service is bound, because
		// every callback writes to these fields.
		super.onCreate(savedInstanceState);
		this.setTitle("Debug Wind / Data");
		setContentView(R.layout.activity_debug);

		this.signalText = (TextView)this.findViewById(R.id.TextViewSignal);
		this.rawText = (TextView)this.findViewById(R.id.TextViewRaw);
		this.rawText.setText("Raw TAS: off");
		this.corrText = (TextView)this.findViewById(R.id.TextViewCorr);
		this.corrText.setText("Corr TAS: off");
		this.gndText = (TextView)this.findViewById(R.id.TextViewGnd);
		this.gndText.setText("GND: off");
		this.signalView = (Signal)this.findViewById(R.id.ImageViewSig);
		this.rawBar = (SpeedBar)this.findViewById(R.id.ImageViewRaw);
		this.corrBar = (SpeedBar)this.findViewById(R.id.ImageViewCorr);
		this.gndBar = (SpeedBar)this.findViewById(R.id.ImageViewGnd);

		this.signalText.setText("");
		// The signal view stays hidden until updateBars sees a signal mode of 1.
		this.signalView.setVisibility(View.INVISIBLE);
		this.signalText.setTextColor(Color.WHITE);
		this.rawText.setTextColor(Color.WHITE);
		this.corrText.setTextColor(Color.WHITE);
		this.gndText.setTextColor(Color.WHITE);
		
		this.windGraph = (WindDebug)this.findViewById(R.id.ImageViewGraph);
		
		this.airspeedText = (TextView)this.findViewById(R.id.TextView0);
		this.pitotText = (TextView)this.findViewById(R.id.TextView1);
		this.windText = (TextView)this.findViewById(R.id.TextView2);
		this.gpsText = (TextView)this.findViewById(R.id.TextView3);
		this.gpsStatusText = (TextView)this.findViewById(R.id.TextView4);
		this.varioText = (TextView)this.findViewById(R.id.TextView5);
		this.baroText = (TextView)this.findViewById(R.id.TextView6);
		this.miscText = (TextView)this.findViewById(R.id.TextView7);
		this.windCalcText = (TextView)this.findViewById(R.id.TextView8);

		this.airspeedText.setText("Airspeed ---");
		this.airspeedText.setTextColor(Color.WHITE);
		this.pitotText.setText("Pitot ---");
		this.pitotText.setTextColor(Color.WHITE);
		this.windText.setText("Wind ---");
		this.windText.setTextColor(Color.WHITE);
		this.gpsText.setText("GPS ---");
		this.gpsText.setTextColor(Color.WHITE);
		this.gpsStatusText.setText("GPS Status ---");
		this.gpsStatusText.setTextColor(Color.WHITE);
		this.varioText.setText("Vario ---");
		this.varioText.setTextColor(Color.WHITE);
		this.baroText.setText("Baro ---");
		this.baroText.setTextColor(Color.WHITE);
		this.miscText.setText("Misc Sensors ---");
		this.miscText.setTextColor(Color.WHITE);
		this.windCalcText.setText("Wind Calc ---");
		this.windCalcText.setTextColor(Color.WHITE);
		
		// Binding comes last, after every view field is assigned.
		getDisplayHelper().apply(this);
		getServiceBinder().bind(this);
	}
	
	@Override
	public void onServiceAvailable(MainService mainService) {
		// Registers this activity for all three callback kinds, but only when a service instance
		// was actually supplied.
		if(mainService != null) {
        	mainService.setSensorListener(this);
        	mainService.setTrackListener(this);
        	mainService.setGpsListener(this);
        }
	}
	
	@Override
	public void onDestroy() {
		// Replaces the three listeners with null before the activity is torn down, so the service
		// stops calling into this instance.
		if(this.service != null) {
			this.service.setSensorListener(null);
			this.service.setTrackListener(null);
			this.service.setGpsListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Formats every field of one FlightData snapshot into the text lines and colours them. It then
	 * rescales the wind graph and passes it the snapshot plus the stored calc data. Each value is
	 * checked for NaN and shows dashes when missing. Speeds are stored in m/s and multiplied by
	 * 3.6 for display, for example 10 m/s gives "36.0 km/h".
	 */
	public void populateViews(FlightData flightData) {
		// "3D" requires both a fix and a real GPS altitude. A fix with a NaN altitude still shows
		// "bad".
		String validityText = (!Float.isNaN(flightData.gpsAltitude) && flightData.hasFix) ? "3D" : "bad";
		String blinkText = (this.blink) ? "/" : "\\";
		this.blink = !this.blink;
		String relHumText = (!Float.isNaN(flightData.relativeHumidity)) ? String.format(Locale.US, "Hrel %.1f %%", flightData.relativeHumidity) : "Hrel -- %";
		String extTemperatureText = (!Float.isNaN(flightData.externalTemperature)) ? String.format(Locale.US, "Ext %+.1f \u00B0C", flightData.externalTemperature) : "Ext -- \u00B0C";
		String intTemperatureText = (!Float.isNaN(flightData.internalTemperature)) ? String.format(Locale.US, "Int %+.1f \u00B0C", flightData.internalTemperature) : "Int -- \u00B0C";
		String batTemperatureText = (!Float.isNaN(flightData.batteryTemperature)) ? String.format(Locale.US, "Bat %+.1f \u00B0C", flightData.batteryTemperature) : "Bat -- \u00B0C";
		String pressureText = (!Float.isNaN(flightData.pressure)) ? String.format(Locale.US, "%.2f hPa", flightData.pressure) : "--- hPa";
		String altQnhText = (!Float.isNaN(flightData.altitudeQnh)) ? String.format(Locale.US, "AltQnh %.1f m", flightData.altitudeQnh) : "AltQnh --- m";
		// Converts altitudeQnh to feet. Example: 1000 m * 3.28084 = 3281 ft.
		String altQnhFtText = (!Float.isNaN(flightData.altitudeQnh)) ? String.format(Locale.US, "%.0f ft", flightData.altitudeQnh*3.28084f) : "--- ft";
		String varioText = (!Float.isNaN(flightData.vario)) ? String.format(Locale.US, "Vario %+.2f m/s", flightData.vario) : "Vario --- m/s";
		String tasText = (!Float.isNaN(flightData.trueAirspeed)) ? String.format(Locale.US, "TAS %.1f km/h", flightData.trueAirspeed*3.6f) : "TAS --- km/h";
		String iasText = (!Float.isNaN(flightData.indicatedAirspeed)) ? String.format(Locale.US, "IAS %.1f km/h", flightData.indicatedAirspeed*3.6f) : "IAS --- km/h";
		String pavgText = (!Float.isNaN(flightData.averagePressure)) ? String.format(Locale.US, "Pavg %+.1f Pa", flightData.averagePressure) : "Pavg --- Pa";
		String pitotText = (!Float.isNaN(flightData.pitotPressure)) ? String.format(Locale.US, "Pitot %+.1f Pa", flightData.pitotPressure) : "Pitot --- Pa";
		String tText = (!Float.isNaN(flightData.sensorTemperature)) ? String.format(Locale.US, "T %.1f C", flightData.sensorTemperature) : "T --- C";
		String toffText = (!Float.isNaN(flightData.sensorTemperature) && !Float.isNaN(flightData.zeroTemperature)) ? String.format(Locale.US, "Toff %.1f C", flightData.sensorTemperature-flightData.zeroTemperature) : "Toff --- C";
		String tzeroText = (!Float.isNaN(flightData.zeroTemperature)) ? String.format(Locale.US, "Tzero %.1f C", flightData.zeroTemperature) : "Tzero --- C";
		String estimatedAsText = (!Float.isNaN(flightData.estimatedAirspeed)) ? String.format(Locale.US, "EstAS %.1f km/h", flightData.estimatedAirspeed*3.6f) : "EstAS --- km/h";
		String estimatedAsDirText = (!Float.isNaN(flightData.estimatedAirspeedDirection)) ? String.format(Locale.US, "%.0f \u00B0", flightData.estimatedAirspeedDirection) : "--- \u00B0";
		String windText = (!Float.isNaN(flightData.windSpeed)) ? String.format(Locale.US, "Wind %.1f km/h", flightData.windSpeed*3.6f) : "Wind -- km/h";
		String windDirText = (!Float.isNaN(flightData.windDirection)) ? String.format(Locale.US, "%.0f \u00B0", flightData.windDirection) : "--- \u00B0";
		String gpsText = (!Float.isNaN(flightData.groundSpeed)) ? String.format(Locale.US, "GND %.0f km/h", flightData.groundSpeed*3.6f) : "GND -- km/h";
		String gpsTrackText = (!Float.isNaN(flightData.track)) ? String.format(Locale.US, "TRK %.0f \u00B0", flightData.track) : "--- \u00B0";
		String gpsAltitudeText = (!Float.isNaN(flightData.gpsAltitude)) ? String.format(Locale.US, "Alt %.0f m", flightData.gpsAltitude) : "Alt -- m";
		String gpsAccuracyText = (!Float.isNaN(flightData.gpsAccuracy)) ? String.format(Locale.US, "Q=%.0f m", flightData.gpsAccuracy) : "Q --";
		// A negative satellite count means the count is unknown, and the line shows dashes.
		String satCountText = (flightData.satelliteCount >= 0) ? String.format(Locale.US, "Sat %d", flightData.satelliteCount) : "Sat --";
		String extSensorText = (!Float.isNaN(flightData.externalVoltage)) ? String.format(Locale.US, "Ext %.0f mV", flightData.externalVoltage) : "Ext --- mV";
		String extTempSenseText = (!Float.isNaN(flightData.externalLevel)) ? String.format(Locale.US, "%.0f %%", flightData.externalLevel) : "-- %";
		
		this.airspeedText.setText(tasText + "  " + iasText + "  " + pavgText + "  " + blinkText);
		// Green if either status equals 1. Grey only when both statuses are 0. Any other
		// combination is white.
		if(flightData.sensorStatus == 1)
			this.airspeedText.setTextColor(Color.GREEN);
		else if(flightData.pitotStatus == 1)
			this.airspeedText.setTextColor(Color.GREEN);
		else if(flightData.sensorStatus == 0 && flightData.pitotStatus == 0)
			this.airspeedText.setTextColor(0xff999999);
		else
			this.airspeedText.setTextColor(Color.WHITE);
		this.pitotText.setText(pitotText + "  " + tText + "  " + tzeroText + "  " + toffText);
		// Only the listed status codes get distinct colours. Codes 0 and any unlisted value fall
		// through to grey.
		if(flightData.pitotStatus == 5 || flightData.pitotStatus == 4 || flightData.pitotStatus == 6)
			this.pitotText.setTextColor(Color.rgb(0xFF, 0xAA, 0x22));
		else if(flightData.pitotStatus == 7)
			this.pitotText.setTextColor(Color.rgb(0xFF, 0xcc, 0x00));
		else if(flightData.pitotStatus == 2)
			this.pitotText.setTextColor(Color.WHITE);
		else if(flightData.pitotStatus == 3 || flightData.pitotStatus == 1)
			this.pitotText.setTextColor(Color.GREEN);
		else
			this.pitotText.setTextColor(0xff999999);
		this.windText.setText(windText + "  " + windDirText + "  " + estimatedAsText + "  " + estimatedAsDirText);
		if(flightData.windValid)
			this.windText.setTextColor(Color.GREEN);
		else
			this.windText.setTextColor(Color.WHITE);
		this.gpsText.setText("GPS  " + gpsText + "  " + gpsTrackText + "  " + gpsAltitudeText);	
		this.gpsStatusText.setText("GPS  " + gpsAccuracyText + "  " + satCountText + "  (" + validityText + ")");
		// Three cases: green for a fix with a valid altitude, white for no fix at all, and yellow
		// for a fix whose altitude is NaN.
		if(!Float.isNaN(flightData.gpsAltitude) && flightData.hasFix) {
			this.gpsText.setTextColor(Color.GREEN);
			this.gpsStatusText.setTextColor(Color.GREEN);
		} else if(!flightData.hasFix) {
			this.gpsText.setTextColor(Color.WHITE);
			this.gpsStatusText.setTextColor(Color.WHITE);
		} else {
			this.gpsText.setTextColor(Color.YELLOW);
			this.gpsStatusText.setTextColor(Color.YELLOW);
		}
		
		// When vario is NaN, the line shows a status message instead of numbers. The message is
		// looked up by varioStatus only when that index is inside the messages array, so
		// out-of-range or negative codes show "Error".
		if(!Float.isNaN(flightData.vario)) {
			this.varioText.setText(varioText + "  " + extSensorText + "  " + extTempSenseText);
			this.varioText.setTextColor(Color.GREEN);
		} else {
			String statusCodeMsg = "Error";
			if(flightData.varioStatus >= 0 && flightData.varioStatus <= StatusMessages.messages.length-1)
				statusCodeMsg = StatusMessages.messages[flightData.varioStatus];
			this.varioText.setText(statusCodeMsg);
			this.varioText.setTextColor(Color.WHITE);
		}
		this.baroText.setText(altQnhText + "  " + pressureText + "  " + altQnhFtText);
		if(!Float.isNaN(flightData.pressure)) {
			this.baroText.setTextColor(Color.GREEN);
		} else {
			this.baroText.setTextColor(Color.WHITE);
		}
		
		this.miscText.setText(extTemperatureText + "  " + intTemperatureText + "  " + batTemperatureText +
				"  " + relHumText);
		// The line stays white only when all three temperatures are missing. Humidity alone does
		// not turn it green.
		if(Float.isNaN(flightData.internalTemperature) &&
				Float.isNaN(flightData.externalTemperature) &&
				Float.isNaN(flightData.batteryTemperature)) {
			this.miscText.setTextColor(Color.WHITE);
		} else {
			this.miscText.setTextColor(Color.GREEN);
		}
		
		String presWindText = "Air --";
		if(!Float.isNaN(flightData.trueAirspeed))
			presWindText = String.format(Locale.US, "Air %2.1f", flightData.trueAirspeed*3.6f);
		String gndWindText = "Gnd --";
		if(!Float.isNaN(flightData.groundSpeed))
			gndWindText = String.format(Locale.US, "Gnd %2.1f", flightData.groundSpeed*3.6f);
		String trueWindText = "Trk --";
		if(!Float.isNaN(flightData.track))
			trueWindText = String.format(Locale.US, "Trk %.0f", flightData.track);
	
		// Sets a base colour first. The PRC branch may override it with orange when raw airspeed
		// is missing, and the default branch always overrides it with grey.
		if(flightData.windCalcActive)
			this.windCalcText.setTextColor(0xff88ff11);
		else
			this.windCalcText.setTextColor(Color.rgb(0xFF, 0xAA, 0x22));
		if(this.calcMode == 2) // CFT
			this.windCalcText.setText(String.format(Locale.US, "CFT   %s   %s", gndWindText, trueWindText));
		else if(this.calcMode == 3) // CIR
			this.windCalcText.setText(String.format(Locale.US, "CIR   %s   %s", gndWindText, trueWindText));
		else if(this.calcMode == 1) { // PRC
			this.windCalcText.setText(String.format(Locale.US, "PRC   %s   %s   %s", presWindText, gndWindText, trueWindText));
			if(Float.isNaN(flightData.rawAirspeed))
				this.windCalcText.setTextColor(Color.rgb(0xFF, 0xAA, 0x22));
		} else {
			this.windCalcText.setText(String.format(Locale.US, "%s   %s", gndWindText, trueWindText));
			this.windCalcText.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB));
		}
		
		// graph
		float windprofileI = Math.max(Math.abs(this.windGraph.firstVectorX), Math.abs(this.windGraph.secondVectorX)); // the bigger vector determines scale.
		float windprofileJ = Math.max(Math.abs(this.windGraph.firstVectorY), Math.abs(this.windGraph.secondVectorY)); // the bigger vector determines scale.
		float radius = 0.0f, radius1 = 0.0f, radius2 = 0.0f;
		if(windprofileI > 0) radius1 = (this.windGraph.centerX/windprofileI)*0.75f;
		if(windprofileJ > 0) radius2 = (this.windGraph.centerY/windprofileJ)*0.75f;
		// If only one axis has a nonzero component, the other radius stays 0, and max picks the
		// nonzero one. If both are zero, radius stays 0 and the scale is left alone.
		if(windprofileI > 0.0f && windprofileJ > 0.0f)
			radius = Math.min(radius1, radius2); // use shorter arrow
		else
			radius = Math.max(radius1, radius2); // use longer arrow
		if(radius > 0.0f) {
			double sigValue = (radius/this.windGraph.scale);
			// adapt the scale smoothly only when it is off by more than 20 %
			if(sigValue > 1.2 || sigValue < 0.8) {
				// Moves a tenth of the way toward the target on each update. Example: scale 5.0
				// and radius 3.75 give a ratio of 0.75, which is below 0.8, so the scale becomes
				// 5.0 + 0.1 * (3.75 - 5.0) = 4.875.
				this.windGraph.scale += 0.1f*(radius-this.windGraph.scale);
			}
		}
		// Copies the snapshot, mode and stored calc inputs into the graph's fields, then
		// invalidates it so the next draw uses them together.
		this.windGraph.flightData = flightData;
		this.windGraph.calcMode = this.calcMode;
		this.windGraph.recentData = this.recentData;
		this.windGraph.config = this.config;
		this.windGraph.settings = this.settings;
		this.windGraph.latestData = this.latestData;
		this.windGraph.invalidate();
	}
	
	@Override
	public void onBackPressed() {
        // Reports RESULT_OK to the caller before finishing.
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }
	
	// Custom methods
	
    public void updateBars(FlightData flightData_, short[] i2cRawData) {
		// Updates the three speed bars and their labels in the user's speed unit. It shows the
		// signal view only when signal mode is 1. The shared bar maximum comes from the running
		// speedScale.
		float rawTas;
		if(this.service != null) {
			WifiHelper wifiHelper = this.service.wifiHelper;
			// Reads tas while holding the helper's monitor. Without a service, rawTas is 0, which
			// leaves speedScale unchanged.
			synchronized(wifiHelper) {
				rawTas = (float)wifiHelper.tas;
			}
		} else {
			rawTas = 0.0f;
		}
		if(rawTas > this.speedScale) this.speedScale = rawTas;
		// Keeps a floor so that a still or slow sensor never produces a tiny scale.
		if(this.speedScale < 19.166668f) this.speedScale = 19.166668f;
		int unitMode = flightData_.speedUnit;
		// Converts the scale to display units, rounds it to whole tens with headroom, then
		// multiplies by the unit's step. Example: a converted value of 25 gives 25 * 0.1 + 1 =
		// 3.5, truncated to 3, times 10 = 30, then times scaleSteps[unitMode]. unitMode indexes
		// three PolarUnits arrays, so it must be a valid index for each of them.
		float roundedScale = (10.0f*(int)((this.speedScale*PolarUnits.unitFactors[unitMode])*0.1f+1.0f)*PolarUnits.scaleSteps[unitMode]);
    	if(flightData_.signalMode == 1) { // signal used
    		this.signalText.setVisibility(View.VISIBLE);
    		this.signalText.setText("Sensor Signal");
    		this.signalView.setVisibility(View.VISIBLE);
    		// Colours the signal green-yellow when sensorStatus is 1 and grey otherwise, and
    		// passes the raw samples through to be drawn.
    		this.signalView.populate((flightData_.sensorStatus==1) ? 0xff88ff11 : 0xff999999, i2cRawData);
    	} else {
    		this.signalText.setVisibility(View.GONE);
    		this.signalView.setVisibility(View.GONE);
    	}
		if(Float.isNaN(flightData_.rawAirspeed)) {
			// A missing value draws an empty grey bar, while the shared scale is still passed so
			// all three bars stay comparable.
			this.rawBar.setValue(0.0f, roundedScale, 0xff999999);
			this.rawText.setText(String.format(Locale.US, "RAW  --- %s", PolarUnits.unitNames[unitMode]));
		} else {
			this.rawBar.setValue(flightData_.rawAirspeed, roundedScale, 0xff8899ff);
			this.rawText.setText(String.format(Locale.US, "RAW  %.1f %s", flightData_.rawAirspeed*PolarUnits.unitFactors[unitMode], PolarUnits.unitNames[unitMode]));
		}
		if(Float.isNaN(flightData_.trueAirspeed)) {
			this.corrBar.setValue(0.0f, roundedScale, 0xff999999);
			this.corrText.setText(String.format(Locale.US, "TAS  --- %s", PolarUnits.unitNames[unitMode]));
		} else {
			// Corrected airspeed gets the highlight colour. Uncorrected TAS is still drawn, but in
			// grey.
			if(flightData_.airspeedCorrected)
				this.corrBar.setValue(flightData_.trueAirspeed, roundedScale, 0xff88ff11);
			else
				this.corrBar.setValue(flightData_.trueAirspeed, roundedScale, 0xff999999);
			this.corrText.setText(String.format(Locale.US, "TAS  %.1f %s", flightData_.trueAirspeed*PolarUnits.unitFactors[unitMode], PolarUnits.unitNames[unitMode]));
		}
		if(Float.isNaN(flightData_.groundSpeed)) {
			this.gndBar.setValue(0.0f, roundedScale, 0xff999999);
			this.gndText.setText(String.format(Locale.US, "GPS  --- %s", PolarUnits.unitNames[unitMode]));
		} else {
			// Bars receive the unconverted value, and only the label text is multiplied by the
			// unit factor.
			this.gndBar.setValue(flightData_.groundSpeed, roundedScale, 0xffbbbbbb);
			this.gndText.setText(String.format(Locale.US, "GPS  %.1f %s", flightData_.groundSpeed*PolarUnits.unitFactors[unitMode], PolarUnits.unitNames[unitMode]));
		}
	}
    
	/**
	 * Stores the wind-calculation inputs for the next populateViews call. The assignment runs on
	 * the UI thread so that it cannot interleave with a redraw that reads these fields.
	 */
	public void updateCalcData(final int calcMode_, final FlightData[] recentData_, final Config config_, final Settings settings_, final FlightData latestData_) {
		this.runOnUiThread(new Runnable() {
            public void run() {
            	try {
            		// Inputs that arrive while the activity is not resumed are discarded rather
            		// than queued.
            		if(!resumed)
            			return;
            		calcMode = calcMode_;
            		recentData = recentData_;
            		config = config_;
            		settings = settings_;
            		latestData = latestData_;
            	} catch(Exception ex) {
            		int id = defaultCode;
            	}
            }
        });
	}

	@Override
	public void onFlightData(final FlightData flightData_) {
		this.runOnUiThread(new Runnable() {
            public void run() {
            	try {
            		if(!resumed)
            			return;
            		// An exception thrown while formatting or drawing is caught here, so it does
            		// not escape the Runnable.
            		populateViews(flightData_);
            	} catch(Exception ex) {
            		int id = defaultCode;
            	}
            }
        });
	}

	@Override
	public void onSignalData(final FlightData data_, final short[] signalData_) {
		this.runOnUiThread(new Runnable() {
            public void run() {
            	try {
            		if(!resumed)
            			return;
            		// Skipped while not resumed, like the other callbacks. The bars then keep
            		// their last drawn values and speedScale does not change.
            		updateBars(data_, signalData_);
            	} catch(Exception ex) {
            		int id = defaultCode;
            	}
            }
        });
	}
}
