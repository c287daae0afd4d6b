/*
 * Shows the third-party license screen from the activity_info layout, always sets RESULT_OK, and
 * simply finishes when back is pressed.
 */
package com.rennevik.totalvario.ui;

import android.os.Bundle;

import app.base.BaseServiceActivity;

import de.deacbwing.totalvario.beta.R;

public class InfoActivity extends BaseServiceActivity {


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set internal activity title
    setTitle("Third Party Licenses");

    // load xml layout
    setContentView(R.layout.activity_info);

    setResult( RESULT_OK );

    return;
  }

  @Override
  public void onBackPressed() {
    finish();
  }
}
