package app.settings3;

import android.content.DialogInterface;

import com.rennevik.totalvario.MainService;

/**
 * Dialog button listener for refreshing the live service preferences.
 *
 * <p>Forwards to the MainService preferences instance to trigger a refresh,
 * if a service reference is present.
 */
public class ServiceRefreshListener implements DialogInterface.OnClickListener {
    public final ConfigFragment setup;

    public ServiceRefreshListener(ConfigFragment setup) {
        this.setup = setup;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainService service = setup.service;
        // With no service reference the click does nothing. Otherwise the service's preferences
        // are told to refresh.
        if (service != null) {
            service.blueflyParser.sendStatus();
        }
    }
}
