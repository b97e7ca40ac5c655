package stubs;

import com.example.anshul.webview.Constants;

import java.nio.file.Paths;

// Starts the stand-ins once and points the app's settings for the outside servers at them
public final class StubHosts {
    private static StubServer server;

    public static StubServer start() throws Exception {
        if (server == null) {
            server = new StubServer(Paths.get("stubs"), 0, 0);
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
}
