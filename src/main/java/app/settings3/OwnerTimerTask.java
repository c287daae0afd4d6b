/*
 * When the timer fires, sets the owner's sound test mode to 0. TimerTask code runs on the Timer's
 * own background thread, not on the UI thread.
 */
package app.settings3;

import java.util.TimerTask;

public class OwnerTimerTask extends TimerTask {
    public final app.settings3.SettingsFragment owner;

    public OwnerTimerTask( app.settings3.SettingsFragment owner ) {
        super();
        this.owner = owner;
    }

    public void run() {
        this.owner.appState.setSoundTestMode( 0 );
    }

}
