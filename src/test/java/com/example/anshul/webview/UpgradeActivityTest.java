/*
 * Drives the upgrade screen's buttons against stub hosts. Update buttons fetch a feed off the main
 * thread and, when a newer file is listed, offer it in an alert dialog. Accepting the offer
 * downloads it into external files and starts an install intent through a content URI. Other
 * buttons download voice files behind a progress dialog, speak greetings, open settings screens
 * and go back to the domain screen. Because the work is asynchronous, the tests poll with
 * StubHosts.waitFor instead of asserting right after a click.
 */
package com.example.anshul.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private Application app;
    private ActivityController<UpgradeActivity> controller;
    private UpgradeActivity activity;

    @Before
    public void setUp() throws Exception {
        StubHosts.start();
        app = RuntimeEnvironment.getApplication();
        // Reset before the activity is built, so the screen is created after the reset.
        StubHosts.resetProcessSingletons(app);
        // setup() takes the activity through resume, so buttons can be clicked at once.
        controller = Robolectric.buildActivity(UpgradeActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void updateAppOffersTheNewerApkAndInstallsIt() throws Exception {
        click(R.id.btn_updateLannodor);
        // The dialog only appears after the background feed fetch finishes, hence the poll.
        StubHosts.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install Last Update", shadowOf(offer).getTitle().toString());
        assertEquals("Install Lannodor", shadowOf(offer).getMessage().toString());
        assertEquals("Cancel", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Button install = offer.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Install", install.getText().toString());

        // Install starts the download; the view intent is only started after it, so the test waits
        // for that intent.
        install.performClick();
        StubHosts.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.lannodor.provider/files/lannodor.apk", intent.getDataString());
        // A non-empty file shows the download was written before the install intent went out.
        assertTrue(new File(app.getExternalFilesDir(null), "lannodor.apk").length() > 0);
    }

    @Test
    public void pendingOfferIsHiddenWhileStoppedAndShownAgainOnResume() throws Exception {
        click(R.id.btn_updateSystemWebview);
        StubHosts.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install System Web View", shadowOf(offer).getMessage().toString());
        // Stopping hides a pending offer and resuming shows it again; after Cancel, with the
        // looper idled so the dismissal runs, a later stop/resume cycle must leave it hidden.
        controller.pause().stop();
        assertFalse(offer.isShowing());
        controller.restart().start().resume();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().restart().start().resume();
        assertFalse(offer.isShowing());
    }

    @Test
    public void feedAtTheInstalledVersionShowsNothing() throws Exception {
        click(R.id.btn_updateLannodorManually);
        // The pause lets the background request start before idleness is polled; otherwise the
        // main looper could look idle before any result is posted.
        Thread.sleep(500);
        StubHosts.waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void missingFeedAndNoNetworkAreToasted() throws Exception {
        // Constants fields are static, so this URL stays changed for later tests in the same
        // process unless something resets it.
        Constants.API_VOCALIZER_URL = Constants.BASE_FILES_URL + "/missing.json";
        click(R.id.btn_installVocalizer);
        StubHosts.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Json file is missing.", ShadowToast.getTextOfLatestToast());

        // With no active network the launcher update fails before any request, so the toast is
        // checked without waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.btn_updateLauncher);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        StubHosts.start();
    }

    @Test
    public void hebrewVoiceFilesAreDownloaded() throws Exception {
        click(R.id.btn_hebrew);
        // The progress dialog is up right after the click; completion is seen through the button
        // text changing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TextView hebrew = activity.findViewById(R.id.btn_hebrew);
        StubHosts.waitFor(() -> hebrew.getText().toString().equals("Hebrew engine is already installed"));
        assertEquals("Hebrew engine is already installed", hebrew.getText().toString());
        for (String file : Constants.hebrewFiles) {
            assertTrue(file, new File(Environment.getExternalStorageDirectory() + file).length() > 0);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aVoiceFileThatCannotBeWrittenLeavesTheEngineNotInstalled() throws Exception {
        new File(Environment.getExternalStorageDirectory() + Constants.hebrewFiles[1]).mkdirs(); // a folder where a file goes
        click(R.id.btn_hebrew);
        StubHosts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The folder blocks the second file, and the first file is absent as well, so a failure
        // part way leaves no earlier file behind.
        assertFalse(new File(Environment.getExternalStorageDirectory() + Constants.hebrewFiles[0]).exists());
        assertFalse(((TextView) activity.findViewById(R.id.btn_hebrew)).getText().toString().endsWith("already installed"));
    }

    @Test
    public void helloButtonsSpeakInTheirLanguage() {
        click(R.id.btn_helloAustralia);
        // The test calls onInit itself to report success; the 200 ms of main-looper time then lets
        // the posted speech run.
        ShadowTextToSpeech tts = shadowOf(activity.mtts.getTTs());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("G'day mate", tts.getLastSpokenText());
        assertEquals(new Locale("en", "AU"), tts.getCurrentLanguage());
    }

    @Test
    public void ttsButtonsAndVersionLabel() {
        click(R.id.btn_openTtsSettings);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.btn_installgoogleTts);
        assertEquals("market://details?id=com.google.android.tts", shadowOf(app).getNextStartedActivity().getDataString());
        // The label starts with os.arch of the JVM running the test, so the expected text is built
        // the same way.
        assertEquals(System.getProperty("os.arch") + " V 2.8.37",
                ((TextView) activity.findViewById(R.id.lbl_version)).getText().toString());
        click(R.id.btn_back);
        assertEquals(DomainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
