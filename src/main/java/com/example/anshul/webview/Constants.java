/*
 * Holds static settings for update checks and voice-file installation. These are a base files URL,
 * JSON manifest URLs built from it, the interval between checks, and paths for two speech voice
 * packages. For each package, the arrays list the files to fetch and the folders that hold them,
 * all as relative paths starting with a slash. The fields are public static and not final, so any
 * code can read or reassign them.
 */
package com.example.anshul.webview;

public class Constants {
    /**
     * The API_ URLs below are concatenated from this value once, at class initialization, so
     * reassigning it later leaves them unchanged.
     */
    public static String BASE_FILES_URL = "https://files.alertservice.example/android";
    public static String API_FORCE_LAUNCHER_URL = BASE_FILES_URL + "/launcher_update_json.json";
    public static String API_LANNODOR_URL = BASE_FILES_URL + "/lannodor_update_json.json";
    public static String API_FORCE_LANNODOR_URL = BASE_FILES_URL + "/lastLannodor_update_json.json";
    public static String API_FORCE_SYSTEM_WEBVIEW_URL = BASE_FILES_URL + "/system_webview_update_json.json";
    public static String API_VOCALIZER_URL = BASE_FILES_URL + "/localizer_update_json.json";
    public static String API_GOOGLETTS_URL = BASE_FILES_URL + "/googletts_update_json.json";
    /**
     * Evaluated in int arithmetic: 3*60*60*1000 = 10,800,000 ms, well inside int range, then
     * widened to long.
     */
    public static long DELAY_BETWEEN_UPDATE_CHECK = 3*60*60*1000; // 3 hours
    /**
     * Every file here sits in a directory that appears in hebrewFolders.
     */
    public static String[] hebrewFiles = new String[]{
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/manifest.ini",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/locale/pt/manifest.ini",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/components/clc_hei_carmit_cfg3.dat",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/components/clc_hei_cfg3.dat",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/components/synth_carmit_full_vssq5_f22.dat",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/components/synth_carmit_full_vssq5_f22_pmk.dat",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/components/uselect_carmit_full.dat",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/ve/ve_pipeline_hei_carmit_22_full_vssq5f22.hdr" };
    /**
     * Same layout as hebrewFiles, for the chinaFolders tree with its own language subfolder.
     */
    public static String[] chinaFiles = new String[]{
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/manifest.ini",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/locale/pt/manifest.ini",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/components/clc_mnc_cfg4.dat",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/components/clc_mnc_tian-tian_cfg4_bet1.dat",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/components/synth_tian-tian_full_vssq5_f22.dat",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/components/synth_tian-tian_full_vssq5_f22_pmk.dat",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/components/uselect_tian-tian_full.dat",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/ve/ve_pipeline_mnc_tian-tian_22_full_vssq5f22.hdr" };
    /**
     * Ordered from the top folder down, with each entry's parent listed before it, so creating
     * them in order never hits a missing parent.
     */
    public static String[] hebrewFolders = new String[]{
            "/VocalizerEx",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/locale",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/locale/pt",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/components",
            "/VocalizerEx/vocalizer-voice-carmit-PremiumHigh.nvda-addon/hei/speech/ve" };
    /**
     * Follows the same ordering rule as hebrewFolders, and its first entry is shared with it.
     */
    public static String[] chinaFolders = new String[]{
            "/VocalizerEx",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/locale",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/locale/pt",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/components",
            "/VocalizerEx/vocalizer-voice-tian-tian-PremiumHigh.nvda-addon/mnc/speech/ve" };
}
