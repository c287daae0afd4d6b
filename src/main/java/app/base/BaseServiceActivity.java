/*
 * Base for activities that use MainService: onCreate binds it only after first-start setup is
 * marked done, and onDestroy unbinds it before the superclass teardown runs.
 */
package app.base;

import android.content.Intent;
import android.os.Bundle;

import com.rennevik.totalvario.MainService;

public abstract class BaseServiceActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSettingsManager().isFirstStartDone()) {
            Intent serviceIntent = new Intent(this, MainService.class);
            getClass().getCanonicalName();
            bindMainService(serviceIntent);
        }
    }

    @Override
    public void onDestroy() {
        getClass().getCanonicalName();
        unbindMainService();
        super.onDestroy();
    }
}
