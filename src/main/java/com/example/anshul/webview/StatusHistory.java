/*
 * Holds one status change: the old and new status as integers, a reason, and the update time kept
 * as text, with plain getters and setters and a toString that prints all four fields. The fields
 * are package-private, so code in this package can also set them directly.
 */
package com.example.anshul.webview;

public class StatusHistory {

    int NewStatus;
    int OldStatus;
    String Reason;
    String UpdateTime;


    public int getNewStatus() {
        return NewStatus;
    }

    public void setNewStatus(int newStatus) {
        NewStatus = newStatus;
    }

    public int getOldStatus() {
        return OldStatus;
    }

    public void setOldStatus(int oldStatus) {
        OldStatus = oldStatus;
    }

    public String getReason() {
        return Reason;
    }

    public void setReason(String reason) {
        Reason = reason;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        UpdateTime = updateTime;
    }

    @Override
    public String toString() {
        return "StatusHistory{" +
                "NewStatus=" + NewStatus +
                ", OldStatus=" + OldStatus +
                ", Reason='" + Reason + '\'' +
                ", UpdateTime='" + UpdateTime + '\'' +
                '}';
    }
}
