/*
 * An empty click handler for a statistics dialog button. The activity handed to the constructor is
 * neither stored nor used.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.StatisticsActivity;

public class StatisticsCancelListener implements DialogInterface.OnClickListener {

    public StatisticsCancelListener(StatisticsActivity parent) {
        ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
