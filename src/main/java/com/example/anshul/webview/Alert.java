/*
 * Plain data holder for one alert. It has a no-argument constructor, a constructor taking all
 * fifteen fields, and a getter and setter for each field. The constructors and setters do no
 * checking. Priority and Status are ints, while Time and Date stay as raw strings that are never
 * parsed here. The StatusHistory array is stored by reference in both the constructor and its
 * setter, so later changes to the caller's array show through this object. toString prints every
 * field, and renders the array with Arrays.toString.
 */
package com.example.anshul.webview;

import java.util.Arrays;

public class Alert {
    String AlertId;
    String PatientId;
    String PatientName;
    String DeviceId;
    String AppId;

    String Icon;
    int Priority;
    String Time;
    String Date;
    String Title;
    String DescriptionFormat;
    String Description;
    int Status;
    String TypeId;
    StatusHistory[] StatusHistory;

    /**
     * Leaves every String and the array null, and Priority and Status 0, until the setters fill
     * them.
     */
    public Alert() {
    }

    public Alert(String alertId, String patientId, String patientName, String deviceId, String appId, String icon, int priority, String time, String date, String title, String descriptionFormat, String description, int status, String typeId, StatusHistory[] statusHistory) {
        AlertId = alertId;
        PatientId = patientId;
        PatientName = patientName;
        DeviceId = deviceId;
        AppId = appId;
        Icon = icon;
        Priority = priority;
        Time = time;
        Date = date;
        Title = title;
        DescriptionFormat = descriptionFormat;
        Description = description;
        Status = status;
        TypeId = typeId;
        // The caller's array itself is kept, not a copy.
        StatusHistory = statusHistory;
    }

    public String getAlertId() {
        return AlertId;
    }

    public void setAlertId(String alertId) {
        AlertId = alertId;
    }

    public String getPatientId() {
        return PatientId;
    }

    public void setPatientId(String patientId) {
        PatientId = patientId;
    }

    public String getPatientName() {
        return PatientName;
    }

    public void setPatientName(String patientName) {
        PatientName = patientName;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public int getPriority() {
        return Priority;
    }

    public void setPriority(int priority) {
        Priority = priority;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescriptionFormat() {
        return DescriptionFormat;
    }

    public void setDescriptionFormat(String descriptionFormat) {
        DescriptionFormat = descriptionFormat;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getTypeId() {
        return TypeId;
    }

    public void setTypeId(String typeId) {
        TypeId = typeId;
    }

    public StatusHistory[] getStatusHistory() {
        return StatusHistory;
    }

    public void setStatusHistory(StatusHistory[] statusHistory) {
        // The reference is assigned directly, so the caller and this alert share one array.
        StatusHistory = statusHistory;
    }

    @Override
    public String toString() {
        return "Alert{" +
                "AlertId='" + AlertId + '\'' +
                ", PatientId='" + PatientId + '\'' +
                ", patientName='" + PatientName + '\'' +
                ", DeviceId='" + DeviceId + '\'' +
                ", AppId='" + AppId + '\'' +
                ", Icon='" + Icon + '\'' +
                ", Priority=" + Priority +
                ", Time='" + Time + '\'' +
                ", Date='" + Date + '\'' +
                ", Title='" + Title + '\'' +
                ", DescriptionFormat='" + DescriptionFormat + '\'' +
                ", Description='" + Description + '\'' +
                ", Status=" + Status +
                ", TypeId='" + TypeId + '\'' +
                ", StatusHistory=" + Arrays.toString(StatusHistory) +
                '}';
    }
}
