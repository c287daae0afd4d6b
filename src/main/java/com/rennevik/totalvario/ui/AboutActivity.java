/*
 * Shows the about text with clickable web links and, until the first start has been confirmed,
 * Confirm and Cancel buttons plus a warning dialog. The choice reaches the caller as a boolean
 * "confirmed" extra on a result intent that is registered in onCreate and changed by the buttons
 * just before they finish the activity. Five clicks on the developer view open a numeric password
 * dialog that can switch on developer mode, but only once the first start is done. Back finishes
 * the screen after the first start; before it, back only shows a short hint dialog.
 */
package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.ui.actions.AboutDialogListener;
import app.ui.actions.MultiClickListener;
import app.math.ToastQueue;

import de.deacbwing.totalvario.beta.R;

public class AboutActivity
    extends BaseServiceActivity
    implements MultiClickListener.OnMultiClickListener
{
    public Intent resultIntent = null;
    public MultiClickListener multiClickHelper;
    public Button confirmButton;
    public Button cancelButton;

    public AboutActivity()
    {
        new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Information");
        setContentView(R.layout.activity_about);

        this.resultIntent = new Intent();
        // The result is registered before anything else, so leaving by any path returns
        // RESULT_CANCELED with "confirmed" false. Both buttons later put the extra into this same
        // intent object and keep the result code RESULT_CANCELED.
        this.setResult(RESULT_CANCELED, resultIntent);
        resultIntent.putExtra("confirmed", false);

        TextView aboutText = (TextView)findViewById(R.id.aboutText);
        // Linkify needs a Spannable to attach URL spans to. Without the LinkMovementMethod set
        // below, the links would show but not respond to taps.
        SpannableString spannable = new SpannableString(aboutText.getText());
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        aboutText.setText(spannable);
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());

        this.multiClickHelper = new MultiClickListener(this);
        // The click window comes from the service helper, and five clicks inside it fire
        // onMultiClick.
        multiClickHelper.intervalMs = getServiceHelper().multiclickIntervalMs;
        multiClickHelper.requiredClicks = 5;

        this.confirmButton = (Button)this.findViewById(R.id.ConfirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resultIntent.putExtra("confirmed", true);
                AboutActivity.this.finish();
            }
        });
        this.cancelButton = (Button)this.findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resultIntent.putExtra("confirmed", false);
                AboutActivity.this.finish();
            }
        });

        View developer = findViewById(R.id.developer);
        // The callback is set before the null check, so the helper is fully configured even when
        // the layout has no developer view.
        multiClickHelper.multiClickCallback = this;
        if (developer != null)
        {
            developer.setOnClickListener(multiClickHelper);
        }

        // hide cancel and confirm buttons on subsequent calls of this activity
        int visibility = View.GONE;
        if (!getSettingsManager().isFirstStartDone())
        {
            visibility = View.VISIBLE;
        }
        cancelButton.setVisibility(visibility);
        confirmButton.setVisibility(visibility);

        // The long warning is shown on every creation until the first start is marked done,
        // alongside the visible buttons.
        if (!getSettingsManager().isFirstStartDone())
        {
            showWarningDialog(R.drawable.ic_error_108, "Important", getResources().getString(R.string.confirmHintLong));
        }
    }

    @Override
    public void applyOrientation()
    {
        // Overrides the base class's orientation handling and locks the screen to its current
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onMultiClick(View view)
    {
        // Before the first start is confirmed, the multi-click does nothing, so developer mode
        // cannot be reached from the first-run screen.
        if (!getSettingsManager().isFirstStartDone())
        {
            return;
        }

        View infoDialogView = getLayoutInflater().inflate(R.layout.dialog_alphatextinput, (ViewGroup)findViewById(R.id.aboutView), false);
        final EditText input = (EditText)infoDialogView.findViewById(R.id.inputText);

        input.setText("");
        // The numeric password input type masks the digits, and the length filter below caps entry
        // at 15 characters.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(15);
        input.setFilters(FilterArray);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder
            .setView(infoDialogView)
            .setTitle("Developer Mode")
            .setMessage("Enter password to enable developer mode:")
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    String str = input.getText().toString();
                    // Only an exact match with this fixed string enables developer mode. Any other
                    // input, including an empty one, shows the wrong-password warning. The input
                    // dialog still closes, because an AlertDialog button dismisses it after this
                    // handler runs.
                    if (str.equals((String)"00000000000000"))
                    {
                        getAppState().setDeveloperMode(true);
                        ToastQueue.showMini(AboutActivity.this, false, "Developer mode activated");
                        // Replacing the result with null data drops the "confirmed" extra, so the
                        // caller gets RESULT_CANCELED with no intent.
                        setResult(RESULT_CANCELED, null);
                        AboutActivity.this.finish();
                    }
                    else
                    {
                        AboutActivity.this.showWarningDialog(R.drawable.ic_warning_red_96, "Wrong Password", "Please enter the correct developer password");
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

        AlertDialog dialog2 = builder.create();
        // Input adjustment and configuration happen before show. Button scaling comes after show,
        // because an AlertDialog's buttons only exist once it is shown.
        adjustDialogInput(dialog2);
        configureDialog(dialog2);
        dialog2.show();
        scaleDialogButtons(dialog2);
        input.setSelection(input.getText().length());
    }

    @Override
    public void onBackPressed()
    {
        // Back only leaves the screen after the first start; before that, the AboutDialogListener
        // on the OK button handles the hint dialog's outcome.
        if (getSettingsManager().isFirstStartDone())
        {
            this.finish();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
            builder.setTitle("Important");
            builder.setIcon(R.drawable.ic_error_108);
            builder.setMessage(getResources().getString(R.string.confirmHintShort))
                .setPositiveButton("OK", new AboutDialogListener(this));

            AlertDialog dialog2 = builder.create();
            configureDialog(dialog2);
            dialog2.show();
            scaleDialogButtons(dialog2);
        }
    }
}
