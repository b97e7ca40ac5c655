/*
 * Closes itself as soon as it is created, so it never shows any content.
 */
package com.lannodor.lannodor;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
