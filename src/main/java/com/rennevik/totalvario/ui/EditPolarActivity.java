/*
 * Runs a screen for creating or editing a glider polar curve stored as a ".tpv" file next to the
 * file passed in the "FilePath" intent extra. onCreate loads that file's polar, or the default
 * polar when "UseDefault" is set, and fills the speed, sink and mass fields in the user's chosen
 * units. Two text watchers keep the state current: typing a name calls updateNameStatus, which
 * sets canSave, and editing the numbers calls updateResult, which sets polarValid. The confirm
 * button is enabled only while both flags are true. Saving rebuilds the polar from the fields
 * through buildPolar and writes it to the file resolved by getPolarPath.
 */
package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppHelpers;
import app.base.BaseServiceActivity;
import app.ui.actions.EditPolarDismissListener;
import app.ui.actions.EditPolarSaveListener;
import app.ballistics.BallisticProfile;
import app.math.ToastQueue;
import app.math.UnitTables;
import app.math.VarioUtils;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class EditPolarActivity extends BaseServiceActivity
{
	/**
	 * Passed as the dialog theme argument and as the numeric argument to every
	 * ToastQueue.showAlert call in this class.
	 */
	public static final int ZERO = 0;

	/**
	 * Its parent folder is where every typed name is resolved by getPolarPath, and it is also the
	 * file compared against in updateNameStatus.
	 */
	public File		sourceFile = null;
	public boolean		useDefault = true;
	public Button		confirmButton;
	public Button		cancelButton;
	public TextView	infoText;
	public EditText	nameEdit;
	public EditText	massEdit;
	public TextView	massUnitText;
	public TextWatcher	nameWatcher;
	public EditText	speedEdit0;
	public TextView	speedUnitText0;
	public EditText	sinkEdit0;
	public TextView	sinkUnitText0;
	public EditText	speedEdit1;
	public TextView	speedUnitText1;
	public EditText	sinkEdit1;
	public TextView	sinkUnitText1;
	public EditText	speedEdit2;
	public TextView	speedUnitText2;
	public EditText	sinkEdit2;
	public TextView	sinkUnitText2;
	public TextWatcher	polarWatcher;

	public int			massUnitIndex;
	public int			speedUnitIndex;
	public int			sinkUnitIndex;
	/**
	 * Set only by updateNameStatus, and set only by updateResult for polarValid;
	 * updateConfirmButton requires both to be true.
	 */
	public boolean		canSave = false;
	public boolean		polarValid = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpolar);
		String filepath = getIntent().getStringExtra("FilePath");
		// Without a source file no target folder can be resolved, so the activity closes at once
		// and leaves the views unset. onDestroy checks for this case.
		if (filepath == null || filepath.isEmpty())
		{
			finish();
			return;
		}
		useDefault = getIntent().getBooleanExtra("UseDefault", false);
		sourceFile = new File(filepath);
		confirmButton = findViewById(R.id.ConfirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String name = nameEdit.getText().toString().toLowerCase(Locale.US);
				String errTitle, errMsg;
				// The name is lowercased before checking so that validation, the existence test
				// and the file written all use the same lowercase name.
				if (!VarioUtils.isValidFileName(name + ".tpv"))
				{
					errTitle = "Invalid Name";
					errMsg = "\nThe polar curve name is invalid.\n";
				}
				else
				{
					File file = new File(getPolarPath(name));
					// An existing regular file needs confirmation in a dialog, and its listeners
					// handle the save. An existing folder with that name is rejected. Otherwise a
					// new file is written directly.
					if (file.exists())
					{
						if (file.isFile())
						{
							final File file2 = file;
							String name2 = EditPolarActivity.this.nameEdit.getText().toString().toUpperCase(Locale.US);
							AlertDialog.Builder builder = new AlertDialog.Builder(EditPolarActivity.this, ZERO);
							AppHelpers.setDialogMessageConcat("\nConfirm to replace polar curve\n", name2, "\n",
									builder.setTitle("Replace Polar Data"))
								.setNegativeButton("Cancel", new EditPolarDismissListener(EditPolarActivity.this))
								.setPositiveButton("OK", new EditPolarSaveListener(EditPolarActivity.this, file2));
							builder.setIcon(R.drawable.ic_error_108);
							AlertDialog create = builder.create();
							EditPolarActivity.this.configureDialog(create);
							create.show();
							EditPolarActivity.this.scaleDialogButtons(create);
							return;
						}
						errTitle = "Bad Name";
						errMsg = "\nThe polar curve name is blocked by a folder name.\n";
					}
					else
					{
						// When savePolar fails, it has already shown its own warning or toast, so
						// the activity stays open for correction.
						if (EditPolarActivity.this.savePolar(file))
						{
							setResult(RESULT_OK);
							finish();
						}
						return;
					}
				}
				EditPolarActivity.this.showWarningDialog(R.drawable.ic_warning_red_96, errTitle, errMsg);
			}
		});
		cancelButton = findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Cancel also reports RESULT_OK, so the caller cannot tell cancelling apart from
				// saving by the result code.
				setResult(RESULT_OK);
				finish();
			}
		});
		infoText = findViewById(R.id.infoText);
		nameEdit = findViewById(R.id.nameText);
		massEdit = findViewById(R.id.massText);
		massUnitText = findViewById(R.id.massUnit);
		nameWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				EditPolarActivity.this.updateNameStatus(s.toString());
			}
		};
		speedEdit0 = findViewById(R.id.pSpeed0);
		speedUnitText0 = findViewById(R.id.pSpeedUnit0);
		sinkEdit0 = findViewById(R.id.pSink0);
		sinkUnitText0 = findViewById(R.id.pSinkUnit0);
		speedEdit1 = findViewById(R.id.pSpeed1);
		speedUnitText1 = findViewById(R.id.pSpeedUnit1);
		sinkEdit1 = findViewById(R.id.pSink1);
		sinkUnitText1 = findViewById(R.id.pSinkUnit1);
		speedEdit2 = findViewById(R.id.pSpeed2);
		speedUnitText2 = findViewById(R.id.pSpeedUnit2);
		sinkEdit2 = findViewById(R.id.pSink2);
		sinkUnitText2 = findViewById(R.id.pSinkUnit2);
		polarWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every numeric field shares this watcher, so any edit re-validates the whole
				// polar and refreshes the summary text.
				EditPolarActivity.this.updateResult();
			}
		};
		massUnitIndex = getSettingsManager().getWeightUnit();
		speedUnitIndex = getSettingsManager().getSpeedUnit();
		sinkUnitIndex = getSettingsManager().getLiftUnit();
		// nameEdit is filled before nameWatcher is attached, so updateNameStatus is called by hand
		// here to set the title, colour and canSave.
		if (useDefault)
		{
			nameEdit.setText("");
			updateNameStatus("");
		}
		else
		{
			String name = sourceFile.getName();
			// Drops the last four characters, the length of ".tpv". For example, "ls4.tpv" becomes
			// "ls4".
			String shortName = name.substring(0, name.length() - 4);
			nameEdit.setText(shortName);
			nameEdit.setSelection(shortName.length());
			updateNameStatus(shortName);
		}
		String massUnitLabel = UnitTables.massLabels[massUnitIndex];
		String speedUnitLabel = UnitTables.speedLabels[speedUnitIndex];
		// The sink label comes from the speed label table, indexed by the lift unit setting.
		String sinkUnitLabel = UnitTables.speedLabels[sinkUnitIndex];
		massUnitText.setText(massUnitLabel);
		speedUnitText0.setText(speedUnitLabel);
		sinkUnitText0.setText(sinkUnitLabel);
		speedUnitText1.setText(speedUnitLabel);
		sinkUnitText1.setText(sinkUnitLabel);
		speedUnitText2.setText(speedUnitLabel);
		sinkUnitText2.setText(sinkUnitLabel);
		// On recreation the field contents are left to the view state the framework restores, so
		// stored values do not overwrite what the user typed.
		if (savedInstanceState == null)
		{
			BallisticProfile polar = null;
			if (useDefault)
			{
				polar = BallisticProfile.createDefault();
			}
			else
			{
				try {
					polar = BallisticProfile.parse(BallisticProfile.readDataLine(sourceFile));
				}
				catch (Exception ex) {
					// Falls back to the default polar below
				}
			}
			if (polar == null)
			{
				ToastQueue.showAlert(this, false, ZERO, "Failed to load polar data");
				polar = BallisticProfile.createDefault();
			}
			// Values are stored in m/s and kg and converted to display units. Magnitudes are
			// shown, with speeds at one decimal, sinks at two decimals and mass as a whole number.
			String spStr0 = String.format(Locale.US, "%.1f", Math.abs(polar.v0) * UnitTables.speedFromMetersPerSecond[speedUnitIndex]);
			String spStr1 = String.format(Locale.US, "%.2f", Math.abs(polar.s0) * UnitTables.speedFromMetersPerSecond[sinkUnitIndex]);
			String spStr2 = String.format(Locale.US, "%.1f", Math.abs(polar.v1) * UnitTables.speedFromMetersPerSecond[speedUnitIndex]);
			String spStr3 = String.format(Locale.US, "%.2f", Math.abs(polar.s1) * UnitTables.speedFromMetersPerSecond[sinkUnitIndex]);
			String spStr4 = "";
			String spStr5 = "";
			// When the profile has no third point, its fields stay empty, and buildPolar then
			// takes the two-point path.
			if (!Double.isNaN(polar.v2) && !Double.isNaN(polar.s2))
			{
				spStr4 = String.format(Locale.US, "%.1f", Math.abs(polar.v2) * UnitTables.speedFromMetersPerSecond[speedUnitIndex]);
				spStr5 = String.format(Locale.US, "%.2f", Math.abs(polar.s2) * UnitTables.speedFromMetersPerSecond[sinkUnitIndex]);
			}
			speedEdit0.setText(spStr0);
			sinkEdit0.setText(spStr1);
			speedEdit1.setText(spStr2);
			sinkEdit1.setText(spStr3);
			speedEdit2.setText(spStr4);
			sinkEdit2.setText(spStr5);
			massEdit.setText(String.format(Locale.US, "%.0f", polar.mass * UnitTables.massFromKg[massUnitIndex]));
		}
		// The watchers are attached only after the fields are filled, so the setText calls above
		// do not fire updateResult repeatedly. It is called once explicitly at the end.
		speedEdit0.addTextChangedListener(polarWatcher);
		speedEdit1.addTextChangedListener(polarWatcher);
		speedEdit2.addTextChangedListener(polarWatcher);
		sinkEdit0.addTextChangedListener(polarWatcher);
		sinkEdit1.addTextChangedListener(polarWatcher);
		sinkEdit2.addTextChangedListener(polarWatcher);
		massEdit.addTextChangedListener(polarWatcher);
		nameEdit.addTextChangedListener(nameWatcher);
		updateResult();
	}

	@Override
	public void onDestroy()
	{
		// speedEdit0 is still null when onCreate finished early because the file path was missing,
		// so there are no listeners to remove.
		if (speedEdit0 == null)
		{
			super.onDestroy();
			return;
		}
		speedEdit0.removeTextChangedListener(polarWatcher);
		speedEdit1.removeTextChangedListener(polarWatcher);
		speedEdit2.removeTextChangedListener(polarWatcher);
		sinkEdit0.removeTextChangedListener(polarWatcher);
		sinkEdit1.removeTextChangedListener(polarWatcher);
		sinkEdit2.removeTextChangedListener(polarWatcher);
		massEdit.removeTextChangedListener(polarWatcher);
		nameEdit.removeTextChangedListener(nameWatcher);
		super.onDestroy();
	}

	/**
	 * Overridden with an empty body so the back key does nothing. The screen is left only through
	 * Cancel or Confirm.
	 */
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * Builds the path as the source file's folder, then the lowercased name, then ".tpv". For
	 * example, source "/x/polars/ls4.tpv" with name "ASW20" gives "/x/polars/asw20.tpv". A source
	 * with no parent resolves to the root "/".
	 */
	public final String getPolarPath(String fileBaseName)
	{
		File parentDir = sourceFile.getParentFile();
		if (parentDir == null)
		{
			return AppHelpers.newBuilderWith("/").append(fileBaseName.toLowerCase(Locale.US)).append(".tpv").toString();
		}
		return parentDir.getAbsolutePath() + "/" + fileBaseName.toLowerCase(Locale.US) + ".tpv";
	}

	public final void updateNameStatus(String fileBaseName)
	{
		// canSave is reset first so that every branch which does not set it true leaves saving
		// disabled.
		canSave = false;
		if (VarioUtils.isValidFileName(fileBaseName + ".tpv"))
		{
			File resolvedFile = new File(getPolarPath(fileBaseName.toLowerCase(Locale.US)));
			// An existing writable file means either the file being edited, giving the "Save
			// Changes" label, or another file that will be replaced. An existing file that is not
			// writable falls through to the orange branch with saving disabled.
			if (VarioUtils.isWritableFile(resolvedFile.getAbsolutePath()))
			{
				try
				{
					if (VarioUtils.isSameFile(resolvedFile, sourceFile))
					{
						setTitle("Edit Polar Curve");
						confirmButton.setText("Save Changes");
					}
					else
					{
						setTitle("Replace Polar Curve");
						confirmButton.setText("Replace");
					}
					canSave = true;
					nameEdit.setTextColor(getResources().getColor(R.color.text_lightyellow));
				}
				catch (IOException err)
				{
					setTitle("Polar Curve");
					confirmButton.setText("Save");
					canSave = false;
					nameEdit.setTextColor(getResources().getColor(R.color.text_lightorange));
					ToastQueue.showAlert(this, false, ZERO, "File system error");
				}
			}
			else if (!resolvedFile.exists())
			{
				// The name does not exist yet, so the polar will be created as a new file. Green
				// marks the name as free.
				setTitle("New Polar Curve");
				confirmButton.setText("Save");
				canSave = true;
				nameEdit.setTextColor(getResources().getColor(R.color.text_lightgreen));
			}
			else
			{
				nameEdit.setTextColor(getResources().getColor(R.color.text_lightorange));
			}
		}
		else
		{
			nameEdit.setTextColor(getResources().getColor(R.color.text_lightorange));
		}
		updateConfirmButton();
	}

	public final void updateConfirmButton()
	{
		confirmButton.setEnabled(canSave && polarValid);
	}

	public final void updateResult()
	{
		// The name is only a placeholder, because this call only tests whether the fields form a
		// polar.
		BallisticProfile polar = buildPolar("dummy");
		if (polar == null)
		{
			infoText.setText("Not a valid polar definition");
			infoText.setTextColor(getResources().getColor(R.color.text_lightorange));
			polarValid = false;
		}
		else
		{
			// Sink = a * v^2 + b * v + c, best glide speed is sqrt(c / a)
			double bestGlideSpeed = Math.sqrt(polar.peakValue / polar.quadraticCoef);
			// With quadraticCoef as a, linearCoef as b and peakValue as c, a = -0.002, b = 0.1 and
			// c = -1.8 give a best glide speed of sqrt(900) = 30 m/s. The sink there is 3 - 1.8 -
			// 1.8 = -0.6 m/s, and the ratio is 30 / -0.6 = -50, which is shown as L/D 50.0.
			double bestGlideSpeedShown = bestGlideSpeed * UnitTables.speedFromMetersPerSecond[speedUnitIndex];
			double bestGlideSink = polar.linearCoef * bestGlideSpeed + polar.quadraticCoef * bestGlideSpeed * bestGlideSpeed + polar.peakValue;
			double bestGlideSinkShown = bestGlideSink * UnitTables.speedFromMetersPerSecond[sinkUnitIndex];
			double bestGlideRatio = bestGlideSpeed / bestGlideSink;
			double minSinkSpeedShown = UnitTables.speedFromMetersPerSecond[speedUnitIndex] * polar.vertexX;
			double minSinkShown = UnitTables.speedFromMetersPerSecond[sinkUnitIndex] * polar.offset;
			double minSinkRatio = polar.vertexX / polar.offset;
			// Accepts the result only if the speeds are not at or below zero and the sinks and
			// ratios are not at or above zero. Sinks are negative here, which is why the displayed
			// sink and L/D values are negated.
			if (!(bestGlideSpeedShown <= 0.0) && !(bestGlideSinkShown >= 0.0) && !(bestGlideRatio >= 0.0)
					&& !(minSinkSpeedShown <= 0.0) && !(minSinkShown >= 0.0) && !(minSinkRatio >= 0.0))
			{
				String speedUnitLabel = UnitTables.speedLabels[speedUnitIndex];
				String sinkUnitLabel = UnitTables.speedLabels[sinkUnitIndex];
				String bestGlideText = String.format(Locale.US, "Best L/D\n     TAS %.1f %s,  %.1f %s,  L/D %.1f", Double.valueOf(bestGlideSpeedShown), speedUnitLabel, Double.valueOf(-bestGlideSinkShown), sinkUnitLabel, Double.valueOf(-bestGlideRatio));
				String minSinkText = String.format(Locale.US, "Min Sink\n     TAS %.1f %s,  %.1f %s,  L/D %.1f", Double.valueOf(minSinkSpeedShown), speedUnitLabel, Double.valueOf(-minSinkShown), sinkUnitLabel, Double.valueOf(-minSinkRatio));
				infoText.setText(bestGlideText + "\n\n" + minSinkText);
				infoText.setTextColor(getResources().getColor(R.color.text_normalwhite));
				polarValid = true;
			}
			else
			{
				infoText.setText("Not a valid polar definition");
				infoText.setTextColor(getResources().getColor(R.color.text_lightorange));
				polarValid = false;
			}
		}
		updateConfirmButton();
	}

	public final boolean savePolar(File destFile)
	{
		// The file content uses the lowercased name typed in the field. The destination comes from
		// the caller.
		String name = nameEdit.getText().toString().toLowerCase(Locale.US);
		try
		{
			BallisticProfile polar = buildPolar(name);
			if (polar == null)
			{
				showWarningDialog(R.drawable.ic_warning_red_96,
						"Invalid Data",
						"\nThe polar curve definition is invalid. Please enter three different reference points.\n");
				return false;
			}
			// Any exception while writing is caught below and reported as a toast, and the method
			// returns false.
			polar.writeToFile(destFile);
			return true;
		}
		catch (Exception ex)
		{
			ToastQueue.showAlert(this, false, ZERO, "Failed to save polar data");
			return false;
		}
	}

	public final BallisticProfile buildPolar(String polarName)
	{
		BallisticProfile scaledClassicV1V2S1S2Mass;
		// Two reference points when the third one is left empty
		if (speedEdit2.getText().toString().isEmpty() && sinkEdit2.getText().toString().isEmpty())
		{
			String spStr0 = speedEdit0.getText().toString();
			String spStr1 = sinkEdit0.getText().toString();
			String spStr2 = speedEdit1.getText().toString();
			String spStr3 = sinkEdit1.getText().toString();
			String spStr4 = massEdit.getText().toString();
			double iasUnit = UnitTables.speedToMetersPerSecond[speedUnitIndex];
			double sinkUnitToMs = UnitTables.speedToMetersPerSecond[sinkUnitIndex];
			double massUnitToKg = UnitTables.massToKg[massUnitIndex];
			double v0 = Double.NaN;
			double s0 = Double.NaN;
			double v1 = Double.NaN;
			double s1 = Double.NaN;
			double mass = Double.NaN;
			// The parsed values are assigned only after all five parse, so one bad field leaves
			// every value NaN rather than a partial set.
			try {
				double v02 = Double.parseDouble(spStr0.trim());
				double s02 = Double.parseDouble(spStr1.trim());
				double v12 = Double.parseDouble(spStr2.trim());
				double s12 = Double.parseDouble(spStr3.trim());
				mass = Double.parseDouble(spStr4.trim());
				v0 = v02;
				s0 = s02;
				v1 = v12;
				s1 = s12;
			}
			catch (Exception ex) {
				// Unparsable input leaves the reference points at NaN
			}
			// Raw display-unit numbers go in along with factors to m/s and kg, so BallisticProfile
			// does the conversion. A null result is treated by the callers as an invalid polar.
			scaledClassicV1V2S1S2Mass = BallisticProfile.createScaled(polarName, v0, s0, v1, s1, mass, iasUnit, sinkUnitToMs, massUnitToKg);
		}
		else
		{
			String v1 = speedEdit0.getText().toString();
			String s0 = sinkEdit0.getText().toString();
			String v2 = speedEdit1.getText().toString();
			String s12 = sinkEdit1.getText().toString();
			String v3 = speedEdit2.getText().toString();
			String s2 = sinkEdit2.getText().toString();
			String spStr4 = massEdit.getText().toString();
			double iasUnit = UnitTables.speedToMetersPerSecond[speedUnitIndex];
			double sinkUnitToMs = UnitTables.speedToMetersPerSecond[sinkUnitIndex];
			double massUnitToKg = UnitTables.massToKg[massUnitIndex];
			double d = Double.NaN;
			double v12 = Double.NaN;
			double s12_ = Double.NaN;
			double v22 = Double.NaN;
			double s22 = Double.NaN;
			double v32 = Double.NaN;
			double s3 = Double.NaN;
			// Mass is parsed last, so it also stays NaN whenever an earlier field fails.
			try {
				v12 = Double.parseDouble(v1.trim());
				s12_ = Double.parseDouble(s0.trim());
				v22 = Double.parseDouble(v2.trim());
				s22 = Double.parseDouble(s12.trim());
				v32 = Double.parseDouble(v3.trim());
				s3 = Double.parseDouble(s2.trim());
				d = Double.parseDouble(spStr4.trim());
			}
			catch (Exception ex) {
				// Unparsable input resets all reference points to NaN
				v12 = Double.NaN;
				s12_ = Double.NaN;
				v22 = Double.NaN;
				s22 = Double.NaN;
				v32 = Double.NaN;
				s3 = Double.NaN;
			}
			// Receives three speed and sink pairs plus mass, with the same unit factors as the
			// two-point path.
			scaledClassicV1V2S1S2Mass = BallisticProfile.createScaledPair(polarName, v12, s12_, v22, s22, v32, s3, d, iasUnit, sinkUnitToMs, massUnitToKg);
		}
		return scaledClassicV1V2S1S2Mass;
	}
}
