/*
 * Lets the user create or edit a glider polar curve stored as a lowercase ".tpv" file in the
 * folder of the file passed in the "FilePath" intent extra. onCreate wires the views, fills the
 * inputs from a default curve or the existing file, and attaches text watchers. Each name edit
 * runs onNameChanged, which sets m_nameValid; each numeric edit runs updateInfo, which rebuilds
 * the curve through buildPolar and sets m_curveValid. Both then call updateConfirmButton, so
 * Confirm is enabled only when both flags hold. Confirm saves directly for a new name or asks
 * before replacing an existing file.
 */
package com.rennevik.totalvario.application;

import base.common.io.AppUtil;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import core.app.main.ui.BaseActivity;
import core.app.main.ui.ReplaceConfirmListener;
import core.app.main.ui.CancelDialogListener;
import core.app.main.data.PolarUnits;
import core.app.main.data.PolarCurve;
import core.app.main.data.MessageUtil;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Activity to edit polar curves
 *
 */
public class EditPolarActivity extends BaseActivity 
{
	public static final int DEFAULT_INDEX = 0;

	/**
	 * Target file from the intent; its parent directory is where every save path is built by
	 * polarFilePath.
	 */
	public File m_curveFile = null;
	/**
	 * True when the inputs start from PolarCurve.createDefault() and the name field starts empty.
	 */
	public boolean m_useDefault = true;
	/**
	 * Set by onNameChanged; together with m_curveValid it decides whether Confirm is enabled.
	 */
	public boolean m_nameValid = false;
	public boolean m_curveValid = false;
	
	public Button m_confirmButton;
	public Button m_cancelButton;
	public TextView m_infoText;
	public EditText m_nameInput;
	public	EditText m_massInput;
	public TextView m_massUnitLabel;
	public	EditText m_speed0Input;
	public TextView m_speedUnit0;
	public	EditText m_sink0Input;
	public TextView m_sinkUnit0;
	public	EditText m_speed1Input;
	public TextView m_speedUnit1;
	public	EditText m_sink1Input;
	public TextView m_sinkUnit1;
	public	EditText m_speed2Input;
	public TextView m_speedUnit2;
	public	EditText m_sink2Input;
	public TextView m_sinkUnit2;

	public TextWatcher m_nameWatcher;
	public TextWatcher m_recalcWatcher;

	/**
	 * Indices read from the settings in onCreate and used to pick labels and conversion factors
	 * from the PolarUnits tables.
	 */
	public int m_massUnitIndex;
	public int m_speedUnitIndex;
	public int m_sinkUnitIndex;
	
	
	@Override
	public void onCreate(Bundle sInstanceState) 
	{
		super.onCreate(sInstanceState);
		setContentView(R.layout.activity_editpolar);
		
		// Without a path there is no target folder, so the activity closes before any view is
		// looked up; onDestroy relies on that.
		String filePath = getIntent().getStringExtra("FilePath");
    	if(filePath == null || filePath.isEmpty())
    	{
    		// abnormal...
    		finish();
    		return;
    	}
    	
		// Defaults to false when the extra is absent, so a missing flag means editing the file at
		// FilePath.
		m_useDefault = getIntent().getBooleanExtra("UseDefault", false);
		m_curveFile = new File(filePath);

		m_confirmButton = (Button)findViewById(R.id.ConfirmButton);
		m_confirmButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View clickedView)
			{
				EditPolarActivity context = EditPolarActivity.this;
				
				// The name is lowercased before validation and lookup, so "LS4" and "ls4" address
				// the same file.
				String name = m_nameInput.getText().toString().toLowerCase(Locale.US);
				if(!AppUtil.isValidFileName(name + ".tpv"))
				{
					context.showMessageDialog(R.drawable.ic_warning_red_96, "Invalid Name", "\nThe polar curve name is invalid.\n");
					return;
				}
				
				File slopePath = new File(context.polarFilePath(name));
				String errMsg;
				
				// A name with no existing file is saved at once; the activity closes with
				// RESULT_OK only if savePolar reports success, otherwise it stays open after the
				// error message.
				if(!slopePath.exists())
				{
					if(context.savePolar(slopePath))
					{
						context.setResult(RESULT_OK);
						context.finish();
					}
					return;
				}
				
				// An existing regular file, including the one being edited, is only overwritten
				// after the user confirms; the write is then left to ReplaceConfirmListener.
				if(slopePath.isFile())
				{
					// Uppercased only for display in the dialog text; the path still uses the
					// lowercase form.
					String curveName = m_nameInput.getText().toString().toUpperCase(Locale.US);
					AlertDialog.Builder builder = 
							new AlertDialog.Builder(context, 0);
					builder.setTitle("Replace Polar Data")
						.setMessage("\nConfirm to replace polar curve\n" + curveName + "\n")
						.setNegativeButton("Cancel", new CancelDialogListener(context))
						.setPositiveButton("OK", new ReplaceConfirmListener(context, slopePath));
					builder.setIcon(R.drawable.ic_error_108);
					AlertDialog dlg = builder.create();
					context.beforeShowDialog(dlg);
					dlg.show();
					context.afterShowDialog(dlg);
					return;
				}

				// Reached when the path exists but is not a regular file, for example a directory.
				errMsg = "\nThe polar curve name is blocked by a folder name.\n";
				context.showMessageDialog(R.drawable.ic_warning_red_96, "Bad Name", errMsg); 
			}
		});
		
		m_cancelButton = (Button)findViewById(R.id.CancelButton);
		m_cancelButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View clickedView) 
			{
				EditPolarActivity.this.setResult(RESULT_OK);
				EditPolarActivity.this.finish();
			}
		});
		
		m_infoText = (TextView)findViewById(R.id.infoText);

		m_nameInput = (EditText)findViewById(R.id.nameText);
		m_massInput = (EditText)findViewById(R.id.massText);
		m_massUnitLabel = (TextView)findViewById(R.id.massUnit);
		
		m_nameWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable sNameEdit)
			{
				onNameChanged(sNameEdit.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence sNameSequ, int sStart, int sCount,
					int sAfter)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence sNameSequ, int sStart, int sBefore,
					int sCount)
			{
			}
		};
		
		m_speed0Input = (EditText)findViewById(R.id.pSpeed0);
		m_speedUnit0 = (TextView)findViewById(R.id.pSpeedUnit0);
		m_sink0Input = (EditText)findViewById(R.id.pSink0);
		m_sinkUnit0 = (TextView)findViewById(R.id.pSinkUnit0);
		m_speed1Input = (EditText)findViewById(R.id.pSpeed1);
		m_speedUnit1 = (TextView)findViewById(R.id.pSpeedUnit1);
		m_sink1Input = (EditText)findViewById(R.id.pSink1);
		m_sinkUnit1 = (TextView)findViewById(R.id.pSinkUnit1);
		m_speed2Input = (EditText)findViewById(R.id.pSpeed2);
		m_speedUnit2 = (TextView)findViewById(R.id.pSpeedUnit2);
		m_sink2Input = (EditText)findViewById(R.id.pSink2);
		m_sinkUnit2 = (TextView)findViewById(R.id.pSinkUnit2);

		m_recalcWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable sTextEdit)
			{
				updateInfo();
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count)
			{
			}
		};

		// Unit indices must be read before onNameChanged and the fill below, which index the
		// PolarUnits tables with them.
		m_massUnitIndex = getSettings().getMassUnitIndex();
		m_speedUnitIndex = getSettings().getSpeedUnitIndex();
		m_sinkUnitIndex = getSettings().getSinkUnitIndex();
		
		// The name text is set before m_nameWatcher is attached, so onNameChanged is called
		// explicitly here to set the title, button text and m_nameValid.
		if(m_useDefault)
		{
			m_nameInput.setText("");
			onNameChanged("");
		}
		else
		{
			// strip the ".tpv" extension
			String fileName = m_curveFile.getName();
			// Assumes the file name ends in a four-character extension such as ".tpv"; for example
			// "ask21.tpv" yields "ask21".
			String name = fileName.substring(0, fileName.length() - 4);
			m_nameInput.setText(name);
			m_nameInput.setSelection(name.length());
			onNameChanged(name);
		}
		
		String massUnit = PolarUnits.massUnitLabels[m_massUnitIndex];
		String speedUnit = PolarUnits.unitLabels[m_speedUnitIndex];
		String sinkUnit = PolarUnits.unitLabels[m_sinkUnitIndex];
		
		m_massUnitLabel.setText(massUnit);
		m_speedUnit0.setText(speedUnit);
		m_sinkUnit0.setText(sinkUnit);
		m_speedUnit1.setText(speedUnit);
		m_sinkUnit1.setText(sinkUnit);
		m_speedUnit2.setText(speedUnit);
		m_sinkUnit2.setText(sinkUnit);

		// Inputs are filled only on a fresh start; when the activity is re-created, the text
		// restored by the views is kept and not overwritten.
		if(sInstanceState == null)
		{
			PolarCurve polar;
			
			// [1] use the default curve or load the existing file
			if(m_useDefault)
			{ 
				polar = PolarCurve.createDefault();
			}
			else
			{ 
				try
				{
					polar = PolarCurve.fromData(PolarCurve.readFile(m_curveFile));
				}
				catch (Exception e)
				{
					polar = null;
				}
			}
			// Covers both a read or parse exception and a null result; the user is told and the
			// default curve is shown instead.
			if(polar == null)
			{
				MessageUtil.showMessage(this, false, 0, "Failed to load polar data");
				polar = PolarCurve.createDefault();
			}
			
			// [2] fill
			String val0s = String.format(Locale.US, "%.1f", 
					Math.abs(polar.speed0) * PolarUnits.toDisplay[m_speedUnitIndex]);
			String val1s = String.format(Locale.US, "%.2f", 
					Math.abs(polar.sink0) * PolarUnits.toDisplay[m_sinkUnitIndex]);
			String val2s = String.format(Locale.US, "%.1f", 
					Math.abs(polar.speed1) * PolarUnits.toDisplay[m_speedUnitIndex]);
			String val3s = String.format(Locale.US, "%.2f", 
					Math.abs(polar.sink1) * PolarUnits.toDisplay[m_sinkUnitIndex]);
			String val4s;
			String val5s;
			// A third point holding NaN leaves both of its fields blank, which later makes
			// buildPolar take the two-point path.
			if(Double.isNaN(polar.speed2) || Double.isNaN(polar.sink2))
			{
				val4s = "";
				val5s = "";
			}
			else
			{
				val4s = String.format(Locale.US, "%.1f", 
						Math.abs(polar.speed2) * PolarUnits.toDisplay[m_speedUnitIndex]);
				val5s = String.format(Locale.US, "%.2f", 
						Math.abs(polar.sink2) * PolarUnits.toDisplay[m_sinkUnitIndex]);
			}
			m_speed0Input.setText(val0s);
			m_sink0Input.setText(val1s);
			m_speed1Input.setText(val2s);
			m_sink1Input.setText(val3s);
			m_speed2Input.setText(val4s);
			m_sink2Input.setText(val5s);
			m_massInput.setText(String.format(Locale.US, "%.0f", 
					polar.mass * PolarUnits.massToDisplay[m_massUnitIndex]));
		}
		
		// Watchers are attached only after the fill, so the setText calls above do not each
		// trigger a recalculation; one updateInfo call follows instead.
		m_speed0Input.addTextChangedListener(m_recalcWatcher);
		m_speed1Input.addTextChangedListener(m_recalcWatcher);
		m_speed2Input.addTextChangedListener(m_recalcWatcher);
		m_sink0Input.addTextChangedListener(m_recalcWatcher);
		m_sink1Input.addTextChangedListener(m_recalcWatcher);
		m_sink2Input.addTextChangedListener(m_recalcWatcher);
		m_massInput.addTextChangedListener(m_recalcWatcher);
		m_nameInput.addTextChangedListener(m_nameWatcher);
		
		updateInfo();
	}

	/**
	 * Parses the seven inputs and builds a curve in internal units via the PolarUnits fromDisplay
	 * factors; the result may be null, which callers treat as invalid.
	 */
	public final PolarCurve buildPolar(String curveName)
	{
		PolarCurve polar = null;
		
		String vs0Text = m_speed0Input.getText().toString();
		String vl0Text = m_sink0Input.getText().toString();
		String vs1Text = m_speed1Input.getText().toString();
		String vl1Text = m_sink1Input.getText().toString();
		String vs2Text = m_speed2Input.getText().toString();
		String vl2Text = m_sink2Input.getText().toString();
		String massText = m_massInput.getText().toString();
		
		// The two-point form is used only when both third-point fields are empty; if just one is
		// filled, the three-point path runs and parsing the blank field fails.
		if(m_speed2Input.getText().toString().isEmpty() 
				&& m_sink2Input.getText().toString().isEmpty())
		{
			double vs0;
			double vl0;
			double vs1;
			double vl1;
			double massVal;
			
			try
			{
				vs0 = Double.parseDouble(vs0Text.trim());
				vl0 = Double.parseDouble(vl0Text.trim());
				vs1 = Double.parseDouble(vs1Text.trim());
				vl1 = Double.parseDouble(vl1Text.trim());
				massVal = Double.parseDouble(massText.trim());
			}
			catch(Exception parseEx)
			{
				vs0 = Double.NaN;
				vl0 = Double.NaN;
				vs1 = Double.NaN;
				vl1 = Double.NaN;
				massVal = Double.NaN;
			}
			
			polar = PolarCurve.fromTwoPoints(curveName,
					vs0, vl0, vs1, vl1, massVal,
					PolarUnits.fromDisplay[m_speedUnitIndex],
					PolarUnits.fromDisplay[m_sinkUnitIndex],
					PolarUnits.massFromDisplay[m_massUnitIndex]);
		}
		else
		{
			double vs0;
			double vl0;
			double vs1;
			double vl1;
			double vs2;
			double vl2;
			double massVal;
			
			try
			{
				vs0 = Double.parseDouble(vs0Text.trim());
				vl0 = Double.parseDouble(vl0Text.trim());
				vs1 = Double.parseDouble(vs1Text.trim());
				vl1 = Double.parseDouble(vl1Text.trim());
				vs2 = Double.parseDouble(vs2Text.trim());
				vl2 = Double.parseDouble(vl2Text.trim());
				massVal = Double.parseDouble(massText.trim());
			}
			catch(Exception parseEx)
			{
				vs0 = Double.NaN;
				vl0 = Double.NaN;
				vs1 = Double.NaN;
				vl1 = Double.NaN;
				vs2 = Double.NaN;
				vl2 = Double.NaN;
				massVal = Double.NaN;
			}
			
			polar = PolarCurve.fromThreePoints(curveName,
					vs0, vl0, vs1, vl1, vs2, vl2, massVal,
					PolarUnits.fromDisplay[m_speedUnitIndex],
					PolarUnits.fromDisplay[m_sinkUnitIndex],
					PolarUnits.massFromDisplay[m_massUnitIndex]);
		}
		
		return polar;
	}
	
	/**
	 * Recomputes best-glide and minimum-sink figures for the info text and sets m_curveValid; the
	 * name passed to buildPolar is irrelevant because nothing is saved.
	 */
	public final void updateInfo()
	{
		PolarCurve polar = buildPolar("dummy");
		if(polar == null)
		{
			m_infoText.setText("Not a valid polar definition");
			m_infoText.setTextColor(getResources().
				getColor(R.color.text_lightorange));
			m_curveValid = false;
		}
		else
		{
			// For sink = A·v² + B·v + C, the ratio v/sink peaks at v = sqrt(C/A); for example A =
			// -0.01, B = 0.3, C = -3 gives v ≈ 17.32, sink ≈ -0.804 and L/D ≈ -21.5, shown as
			// 21.5.
			double bCurve = Math.sqrt(polar.coeffC / polar.coeffA);
			
			double bTas = bCurve * PolarUnits.toDisplay[m_speedUnitIndex];
			double bSink = (polar.coeffB*bCurve + polar.coeffA*bCurve*bCurve + polar.coeffC) * 
					PolarUnits.toDisplay[m_sinkUnitIndex];
			double bLD = bCurve / (polar.coeffB*bCurve + polar.coeffA*bCurve*bCurve + polar.coeffC);
			
			double mCurve = polar.minSinkSpeed;
			double mTas = PolarUnits.toDisplay[m_speedUnitIndex] * mCurve;
			double mSink = PolarUnits.toDisplay[m_sinkUnitIndex] * polar.minSink;
			double mLD = polar.minSinkSpeed / polar.minSink;
			
			// Sinks and glide ratios are negative in this convention, so any non-negative sink or
			// L/D, or any non-positive speed, rejects the curve.
			boolean invalid = bTas <= 0 
					|| bSink >= 0 
					|| bLD >= 0 
					|| mTas <= 0
					|| mSink >= 0
					|| mLD >= 0;
			if(invalid)
			{
				m_infoText.setText("Not a valid polar definition");
				m_infoText.setTextColor(getResources().
					getColor(R.color.text_lightorange));
				m_curveValid = false;
			}
			else
			{
				String speedUnit = PolarUnits.unitLabels[m_speedUnitIndex];
				String sinkUnit = PolarUnits.unitLabels[m_sinkUnitIndex];
				
				// Sink and L/D are negated so the user sees positive figures.
				String infoText = String.format(Locale.US, 
						"Best L/D\n"
						+"     TAS %.1f %s, "	+" %.2f %s, "	+" L/D %.1f",
						bTas, speedUnit, (-bSink), sinkUnit, (-bLD));
				
				infoText = infoText.concat("\n\n");
				
				infoText += String.format(Locale.US, 
						"Min Sink\n"
						+"     TAS %.1f %s, "	+" %.2f %s, "	+" L/D %.1f",
						mTas, speedUnit, (-mSink), sinkUnit, (-mLD));
				
				m_infoText.setText(infoText);
				m_infoText.setTextColor(getResources().
						getColor(R.color.text_normalwhite));
				
				m_curveValid = true;
			}
		}
		
		// Runs after both branches so Confirm always reflects the newest m_curveValid.
		updateConfirmButton();
	}
	
	/**
	 * @return full path of output file by current text/name/directory selection
	 */
	public final String polarFilePath(String sCorrectedName)
	{
		// Example: for m_curveFile "/data/polars/ls4.tpv" and name "Std" the result is
		// "/data/polars/std.tpv"; a file with no parent resolves to the root folder.
		File parentDir = m_curveFile.getParentFile();
		if(parentDir == null)
		{
			return "/" + sCorrectedName.toLowerCase(Locale.US) + ".tpv";
		}
		String dirFullPath = parentDir.getAbsolutePath();
		String path = dirFullPath + '/' + sCorrectedName.toLowerCase(Locale.US) + ".tpv";
		return path;
	}
	
	/**
	 * Classifies the typed name as invalid, new, the file being edited, or another existing file,
	 * and updates the title, Confirm label, name colour and m_nameValid to match.
	 */
	public final void onNameChanged(String sCurrentName)
	{
		String targetPath = polarFilePath(sCurrentName.toLowerCase(Locale.US));
		
		File targetFile = new File(targetPath);
		if(!AppUtil.isValidFileName(sCurrentName + ".tpv"))
		{
			m_nameInput.setTextColor(getResources().
					getColor(R.color.text_lightorange));
			m_nameValid = false;
		}
		else
		{
			String slopePath = targetFile.getAbsolutePath();
			// A path that exists but is not a regular file is rejected here, matching the "blocked
			// by a folder name" case in the Confirm handler.
			if(!AppUtil.isFile(slopePath))
			{
				if(!targetFile.exists())
				{
					setTitle("New Polar Curve");
					m_confirmButton.setText("Save");
					m_nameValid = true;
					m_nameInput.setTextColor(getResources().
							getColor(R.color.text_lightgreen));
				}
				else
				{
					m_nameInput.setTextColor(getResources().
							getColor(R.color.text_lightorange));
					m_nameValid = false;
				}
			}
			else
			{
				try
				{
					// Compares the target with the file that opened the editor to tell "Save
					// Changes" from "Replace"; both count as a valid name.
					if(AppUtil.isSameFile(targetFile, m_curveFile))
					{
						setTitle("Edit Polar Curve");
						m_confirmButton.setText("Save Changes");
					}
					else
					{
						setTitle("Replace Polar Curve");
						m_confirmButton.setText("Replace");
					}
					
					m_nameValid = true;
					m_nameInput.setTextColor(getResources().
							getColor(R.color.text_lightyellow));
				}
				catch (IOException ioEx)
				{
					// When the comparison fails with an IOException the name is marked invalid,
					// which keeps Confirm disabled.
					setTitle("Polar Curve");
					m_confirmButton.setText("Save");
					m_nameValid = false;
					m_nameInput.setTextColor(getResources().
							getColor(R.color.text_lightorange));
					
					MessageUtil.showMessage(this, false, 0, "File system error");
				}
			}
		}
		
		updateConfirmButton();
	}
	
	/**
	 * Returns true only after polar.writeTo finishes without an exception; a null curve shows a
	 * dialog and any exception shows a short message, both returning false.
	 */
	public final boolean savePolar(File slopePath)
	{
		String name = m_nameInput.getText().toString().toLowerCase(Locale.US);
		boolean success = false;
		
		try
		{
			PolarCurve polar = buildPolar(name);
			if(polar == null)
			{
				showMessageDialog(R.drawable.ic_warning_red_96, "Invalid Data", 
						"\nThe polar curve definition is invalid. Please enter three different reference points.\n");
			}
			else
			{
				polar.writeTo(slopePath);
				success = true;
			}
		}
		catch (Exception writeEx)
		{
			MessageUtil.showMessage(this, false, 0, "Failed to save polar data");
		}
		
		return success;
	}
	
	public final void updateConfirmButton()
	{
		// Both flags are needed, so a good curve with a clashing name, or a good name with a bad
		// curve, keeps Confirm disabled.
		m_confirmButton.setEnabled(m_nameValid && m_curveValid);
	}
	
	@Override
	public void onBackPressed()
	{
		// do nothing, changes are completed or cancelled via buttons
	}
	
	@Override
	public void onDestroy()
	{
		// m_speed0Input is null only when onCreate returned early, in which case no watcher was
		// attached.
		if(m_speed0Input != null)
		{
			m_speed0Input.removeTextChangedListener(m_recalcWatcher);
			m_speed1Input.removeTextChangedListener(m_recalcWatcher);
			m_speed2Input.removeTextChangedListener(m_recalcWatcher);
			m_sink0Input.removeTextChangedListener(m_recalcWatcher);
			m_sink1Input.removeTextChangedListener(m_recalcWatcher);
			m_sink2Input.removeTextChangedListener(m_recalcWatcher);
			m_massInput.removeTextChangedListener(m_recalcWatcher);
			m_nameInput.removeTextChangedListener(m_nameWatcher);
		}
		
		super.onDestroy();
	}
}
