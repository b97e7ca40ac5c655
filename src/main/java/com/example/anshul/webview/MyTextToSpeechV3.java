/*
 * Process-wide variant of the speech helper that keeps all its state in static fields. initHelper
 * creates the single instance on its first call and stores that call's Context. reset shuts down
 * the current engine and builds a new one with the current KEY_LANG, so a language change takes
 * effect without a new instance. The static speak uses whichever engine is current, so initHelper
 * must run before speak or reset, since tts and context are null until then.
 */
package com.example.anshul.webview;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyTextToSpeechV3 {

    private static TextToSpeech tts;
    private static String lang="en";
    private static MyTextToSpeechV3 instance;
    /**
     * Context from the first initHelper call, reused by reset to read preferences and build the
     * new engine.
     */
    private static Context context;

    public static MyTextToSpeechV3 initHelper(Context context){
        // Later calls return the existing instance and ignore their context argument.
        if(instance==null){
            instance=new MyTextToSpeechV3(context);
        }
        return instance;
    }

    private MyTextToSpeechV3(Context context){
        MyTextToSpeechV3.context=context;
        MySharedPreferences msp=new MySharedPreferences(context);
        lang=msp.getStringFromSharedPrefernces("KEY_LANG","en");

        Map<String, Locale> aux = new HashMap<String, Locale>();
        aux.put("en",Locale.US);
        aux.put("uk",Locale.UK);
        aux.put("fr",Locale.FRENCH);
        aux.put("zh",Locale.CHINA);
        aux.put("de",Locale.GERMAN);
        aux.put("it",Locale.ITALIAN);
        aux.put("jp",Locale.JAPANESE);
        aux.put("tr",new Locale("tr","TR"));
        aux.put("es",new Locale("es","ES"));
        aux.put("nl",new Locale("nl","NL"));
        aux.put("pt",new Locale("pt","BR"));
        aux.put("au",new Locale("en","AU"));
        aux.put("heb",new Locale("heb","ISR","is_flite_available"));


        final Locale finalLocale;

        Locale temp=aux.get(lang);
        // An unknown language code falls back to US English, as in reset.
        finalLocale = ((temp==null)?Locale.US:temp);
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {

                if (status != TextToSpeech.ERROR)
                {
                    // The listener reads the static field, so it sets the language on whichever
                    // engine is stored there when the callback fires.
                    tts.setLanguage( finalLocale );

                }
            }
        });

    }

    public static void reset(){
        // The old engine is released before a new one is assigned. Until the new engine finishes
        // initializing, speak calls go to an engine that has no language set yet.
        tts.shutdown();
        MySharedPreferences msp=new MySharedPreferences(context);
        lang=msp.getStringFromSharedPrefernces("KEY_LANG","en");

        Map<String, Locale> aux = new HashMap<String, Locale>();
        aux.put("en",Locale.US);
        aux.put("uk",Locale.UK);
        aux.put("fr",Locale.FRENCH);
        aux.put("zh",Locale.CHINA);
        aux.put("de",Locale.GERMAN);
        aux.put("it",Locale.ITALIAN);
        aux.put("jp",Locale.JAPANESE);
        aux.put("tr",new Locale("tr","TR"));
        aux.put("es",new Locale("es","ES"));
        aux.put("nl",new Locale("nl","NL"));
        aux.put("pt",new Locale("pt","BR"));
        aux.put("au",new Locale("en","AU"));
        aux.put("heb",new Locale("heb","ISR","is_flite_available"));


        final Locale finalLocale;

        Locale temp=aux.get(lang);
        finalLocale = ((temp==null)?Locale.US:temp);
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {

                if (status != TextToSpeech.ERROR)
                {
                    tts.setLanguage( finalLocale );

                }
            }
        });
    }

    public static void speak(String s){
        // QUEUE_FLUSH interrupts any speech in progress.
        tts.speak(s, TextToSpeech.QUEUE_FLUSH,null);
    }

    public TextToSpeech getTTs(){
        // An instance method returning the shared static engine, which changes after each reset.
        return tts;
    }
    public static String getLang(){
        // Returns the code read by the most recent constructor or reset call.
        return lang;
    }
}
