/*
 * Declares the calls that a hosting class offers to page scripts, covering login state and token,
 * cookies, clipboard, alerts, stored credentials, SSID settings, location and preference flags. It
 * holds no behavior itself; every effect comes from whichever class implements it.
 */
package com.lannodor.lannodor;

/**
 * JavaScript Interface. Web code can access methods in here
 * (as long as they have the @JavascriptInterface annotation)
 */
public interface JsInterface {

  void setLoggedIn(boolean isLoggedIn);

  void setToken(String token);

  void copyToClipboard(String text);

  void setCookie(String cookie);

  void setUserTag(boolean tag);

  void Error(String error, int code);

  void newAlert(String header, String body, String timeStamp, String setId);

  void EvalueteJsFromString(String jsCode);

  void askLogin();

  void resetLogin();

  void Ping();

  void GetLocation();

  void setSsid(String ssid, String password, String ssidType);

  void setPreferences(String isChinaKey, String isChinaValue, String isDeveloperKey, String isDeveloperValue);

  void newAlerts(String listAlert);

  void setCredentials(String userName, String password);

  void setDebug(boolean isDebug);

  void setLogin(String showUserName, String showPassword);

}
