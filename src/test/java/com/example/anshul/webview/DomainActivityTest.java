package com.example.anshul.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DomainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void typedDomainBecomesTheHostAndOpensTheWebScreen() {
        DomainActivity activity = Robolectric.buildActivity(DomainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_address)).setText(" my ward ");
        activity.findViewById(R.id.btn_address).performClick();
        assertEquals("https://myward.alerts.example", prefs.getString("KEY_HOST", null));
        assertEquals("myward", prefs.getString("KEY_LAST_DOMAIN", null));
        Intent next = next();
        assertEquals(WebCActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("EXTRA_IS_FROM_DOMAIN", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyDomainStaysWithAToast() {
        DomainActivity activity = Robolectric.buildActivity(DomainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_address)).setText("   ");
        activity.findViewById(R.id.btn_address).performClick();
        assertEquals("Empty Input", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void kioskToggleAndSettings() {
        DomainActivity activity = Robolectric.buildActivity(DomainActivity.class).setup().get();
        ToggleButton kiosk = activity.findViewById(R.id.btn_screen);
        assertTrue(kiosk.isChecked());
        kiosk.performClick();
        assertFalse(prefs.getBoolean("KioskMode", true));
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(UpgradeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void oldDomainScreenPresetsAndVersion() {
        Activity activity = Robolectric.buildActivity(DomainActivity_Old.class).setup().get();
        assertEquals(System.getProperty("os.arch") + " V 2.8.37",
                ((TextView) activity.findViewById(R.id.lbl_version)).getText().toString());
        Button preset = activity.findViewById(R.id.btn_domain1);
        preset.performClick();
        assertEquals(preset.getText().toString(), prefs.getString("KEY_HOST", null));
        assertEquals(WebCActivity.class.getName(), next().getComponent().getClassName());

        activity = Robolectric.buildActivity(DomainActivity_Old.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_address)).setText("ward9");
        activity.findViewById(R.id.btn_address).performClick();
        assertEquals("https://ward9.alerts.example", prefs.getString("KEY_HOST", null));
        next();
        activity = Robolectric.buildActivity(DomainActivity_Old.class).setup().get();
        activity.findViewById(R.id.btn_version).performClick();
        assertEquals(UpgradeActivity.class.getName(), next().getComponent().getClassName());
    }
}
