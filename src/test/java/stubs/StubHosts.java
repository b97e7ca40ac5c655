package stubs;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.example.anshul.webview.AlertsManagerPro;
import com.example.anshul.webview.Application_Monitor;
import com.example.anshul.webview.Constants;
import com.example.anshul.webview.MyTextToSpeechV3;
import com.example.anshul.webview.NotificationManagerPro;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-ins once and points the app's settings for the outside servers at them. Addresses that the code
 * fixes (https://updates.example/..., the push icon host) are answered by the file host stand-in, by path, and
 * recorded in {@link #requested}.
 */
public final class StubHosts {
    public static final List<String> requested = new CopyOnWriteArrayList<>();
    private static StubServer server;

    public static StubServer start() throws Exception {
        if (server == null) {
            server = new StubServer(Paths.get("stubs"), 0, 0);
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    requested.add(url.toString());
                    return new URL(server.httpUrl() + url.getFile()).openConnection();
                }
            });
        }
        Constants.BASE_FILES_URL = server.httpUrl() + "/android";
        Constants.API_FORCE_LAUNCHER_URL = Constants.BASE_FILES_URL + "/launcher_update_json.json";
        Constants.API_LANNODOR_URL = Constants.BASE_FILES_URL + "/lannodor_update_json.json";
        Constants.API_FORCE_LANNODOR_URL = Constants.BASE_FILES_URL + "/lastLannodor_update_json.json";
        Constants.API_FORCE_SYSTEM_WEBVIEW_URL = Constants.BASE_FILES_URL + "/system_webview_update_json.json";
        Constants.API_VOCALIZER_URL = Constants.BASE_FILES_URL + "/localizer_update_json.json";
        Constants.API_GOOGLETTS_URL = Constants.BASE_FILES_URL + "/googletts_update_json.json";
        return server;
    }

    // Runs the main looper until the condition holds, for work that other threads hand back to it (at most 30 s)
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Robolectric gives each test a new application in the same process: the app's process-wide singletons
     * (Application_Monitor's helpers, FileProvider's path cache) are made this test's application's again.
     */
    public static void resetProcessSingletons(Application app) throws Exception {
        for (Class<?> helper : new Class<?>[] {AlertsManagerPro.class, NotificationManagerPro.class, MyTextToSpeechV3.class}) {
            Field instance = helper.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ((Application_Monitor) app).onCreate();
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }
}
