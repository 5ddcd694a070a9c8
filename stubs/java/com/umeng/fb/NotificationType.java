// Stand-in for the feedback service's NotificationType: how replies to feedback are announced.
package com.umeng.fb;

public enum NotificationType {
    NotificationBar
}
