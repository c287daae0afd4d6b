package com.rennevik.totalvario.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by BaseActivity on the ShutDown broadcast in a cleared task: it closes that task at once.
 */
public class ExitActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
