/*
 * Builds and posts the app's status-bar notifications: a persistent resident notification whose
 * text and tap broadcast depend on the ResidentInfo mark, a separate ongoing call notification, an
 * LED breath-light notification, and an in-call notification whose builder is reused between
 * updates. Two NotificationManager fields are looked up on demand whenever they are null and are
 * reset by the destroy and cancel methods, so no method depends on another having run first.
 * Static fields carry state between calls: count alternates the unread ticker, isMsgUnread feeds
 * the resident icon branch, and isNetworkConn is only stored and returned.
 * buildResidentNotification assembles the same resident content but returns it instead of posting
 * it.
 */
package com.renlelia.qixin.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renlelia.qixin.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Each ID names one notification slot. Posting again with the same ID replaces that
     * notification, and cancel removes only that slot, so the resident, call and breath-light
     * notifications never overwrite each other.
     */
    public static final int NOTIFICATION_CALL_ID = 0x53db;
    public static final int NOTIFICATION_BREATH_ID = 0x2016;
    public static final int NOTIFICATION_RESIDENT_ID = 0x53e6;

    /**
     * These are the actions that the resident and call notifications broadcast when tapped; a
     * receiver must register these exact strings to react. NOTHING_BROADCAST is sent for marks
     * with no specific handling.
     */
    public static final String GENERAL_BROADCAST = "com.renlelia.qixin.main";
    public static final String CONFERENCE_BROADCAST = "com.renlelia.qixin.conference";
    public static final String CALLING_PHONE_BROADCAST = "com.renlelia.qixin.callingPhone";
    public static final String MISS_PHONE_BROADCAST = "com.renlelia.qixin.missPhone";
    public static final String UNREAD_MESSAGE_BROADCAST = "com.renlelia.qixin.unReadMessage";
    public static final String NOTHING_BROADCAST = "com.renlelia.qixin.nothing";

    /**
     * mNotificationManager serves the resident, breath-light and in-call notifications, and
     * mCallNotificationManager serves the call notification. Both are looked up again whenever
     * they are null.
     */
    private static NotificationManager mNotificationManager;
    private static NotificationManager mCallNotificationManager;
    /**
     * The builder is kept between showNotificationForCall calls so that icon, ticker and timestamp
     * are set only once; cancelNotificationForCall clears it.
     */
    private static NotificationCompat.Builder mInCallNotification;
    private static boolean isMsgUnread;
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    private static boolean isNetworkConn = true;
    /**
     * Counts unread-message resident posts since the last reset. Its parity decides the ticker's
     * trailing space, and it goes back to 0 once it reaches an even value of 10 or more.
     */
    private static int count = 0;

    public static void destroyResidentNotification(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // cancelAll removes every notification this app posted, including the call and
        // breath-light ones, not only the resident one. The manager reference is then dropped and
        // fetched again on next use.
        mNotificationManager.cancelAll();
        mNotificationManager = null;
    }

    public static void destroyCallNotification(Context context) {
        if (mCallNotificationManager == null) {
            mCallNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Only the call notification is removed; the resident notification stays.
        mCallNotificationManager.cancel(NOTIFICATION_CALL_ID);
        mCallNotificationManager = null;
    }

    /**
     * Posts or replaces the ongoing resident notification under NOTIFICATION_RESIDENT_ID. Fixed
     * marks take their text from string resources. The unread mark takes ticker, title and text
     * from formatMsgString, and they stay empty if it returns null. Any other mark posts empty
     * text with NOTHING_BROADCAST.
     */
    public static void sendResidentNotification(Context context, ResidentInfo residentInfo) {
        Context appContext = context.getApplicationContext();
        String tickerText = "";
        String contentTitle = "";
        String contentText = "";
        Intent intent = new Intent();

        // MPC marks: 0 main page, 1 conference, 16 calling phone, 256 missed phone, 4096 unread message
        switch (residentInfo.getMPCMark()) {
            case ResidentInfo.MARK_GENERAL:
                tickerText = appContext.getString(R.string.app_name) + appContext.getString(R.string.resident_notification_isrunning);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_isrunning);
                intent.setAction(GENERAL_BROADCAST);
                break;
            case ResidentInfo.MARK_CONFERENCE:
                tickerText = appContext.getString(R.string.resident_notification_conf_running);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_conf_running);
                intent.setAction(CONFERENCE_BROADCAST);
                break;
            case ResidentInfo.MARK_ON_PHONE:
                tickerText = appContext.getString(R.string.resident_notification_call_running);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_call_running);
                intent.setAction(CALLING_PHONE_BROADCAST);
                break;
            case ResidentInfo.MARK_MISS_PHONE:
                tickerText = appContext.getString(R.string.resident_notification_miss_phone);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_miss_phone);
                intent.setAction(MISS_PHONE_BROADCAST);
                break;
            case ResidentInfo.MARK_UNREAD_MSG:
                // The array is indexed 0 to 2 as ticker, title and text, so a non-null result
                // needs at least three entries.
                String[] detailInfo = residentInfo.formatMsgString(appContext);
                if (detailInfo != null) {
                    tickerText = detailInfo[0];
                    contentTitle = detailInfo[1];
                    contentText = detailInfo[2];
                }
                intent.setAction(UNREAD_MESSAGE_BROADCAST);
                break;
            default:
                intent.setAction(NOTHING_BROADCAST);
                break;
        }

        // Alternate a trailing space so repeated unread tickers are shown again
        if (residentInfo.getMPCMark() == ResidentInfo.MARK_UNREAD_MSG) {
            // For example, the first unread post makes count 1, which is odd, and leaves the
            // ticker unchanged; the second makes it 2, which is even, and appends the space.
            count++;
            if (count % 2 == 0) {
                tickerText = tickerText + " ";
            }
        }

        // With request code 0 and flags 0, the system matches PendingIntents by intent action and
        // request code. Each action therefore reuses one PendingIntent rather than creating a new
        // one per post.
        PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                R.drawable.bar_message_icon)).setSmallIcon(getNotificationIcon()).setContentIntent(pi).setContentTitle(contentTitle)
                .setContentText(contentText).setTicker(tickerText).setWhen(System.currentTimeMillis()).setOngoing(true);
        if(AndroidVersion.isJellyBeanOrHigher()) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Both branches set the icon already given in the builder chain, so every resident
        // notification ends with getNotificationIcon() whatever the brand or isMsgUnread.
        if (Build.BRAND.equalsIgnoreCase("Huawei")) {
            builder.setSmallIcon(getNotificationIcon());
        } else if (isMsgUnread || residentInfo.getMPCMark() == ResidentInfo.MARK_CONFERENCE
                || residentInfo.getMPCMark() == ResidentInfo.MARK_ON_PHONE) {
            builder.setSmallIcon(getNotificationIcon());
        }

        Notification notification = builder.build();

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mNotificationManager.notify(NOTIFICATION_RESIDENT_ID, notification);
        // Resetting only at an even count keeps the parity sequence unbroken: 9 gets no space, 10
        // gets a space and then resets to 0, and the next post is 1 with no space. The check runs
        // after every post, but count changes only for the unread mark.
        if (count >= 10 && count % 2 == 0) {
            count = 0;
        }
    }

    /**
     * Posts or replaces the call notification under NOTIFICATION_CALL_ID with its own small icon.
     * Only the conference and on-phone marks get text. Any other mark yields an empty title and
     * text, with the title also serving as the ticker, and a NOTHING_BROADCAST tap action.
     */
    public static void sendCallNotification(Context context, ResidentInfo residentInfo) {
        Context appContext = context.getApplicationContext();
        String contentTitle = "";
        String contentText = "";
        Intent intent = new Intent();
        switch (residentInfo.getMPCMark()) {
            case ResidentInfo.MARK_CONFERENCE:
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_conf_running);
                intent.setAction(CONFERENCE_BROADCAST);
                break;
            case ResidentInfo.MARK_ON_PHONE:
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_call_running);
                intent.setAction(CALLING_PHONE_BROADCAST);
                break;
            default:
                intent.setAction(NOTHING_BROADCAST);
                break;
        }

        PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),R.drawable.bar_message_icon))
                .setSmallIcon(R.drawable.icon_nacard_call_n)
                .setContentIntent(pi).setContentTitle(contentTitle)
                .setContentText(contentText).setTicker(contentTitle)
                .setWhen(System.currentTimeMillis()).setOngoing(true);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if (mCallNotificationManager == null) {
            mCallNotificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mCallNotificationManager.notify(NOTIFICATION_CALL_ID, notification);

    }

    /**
     * Uses the same mark-to-text mapping as sendResidentNotification. Unlike that method, it sets
     * no small icon or priority, never touches count and never posts; it returns the notification
     * to the caller.
     */
    public static Notification buildResidentNotification(Context context, ResidentInfo residentInfo) {
        Context appContext = context.getApplicationContext();
        String tickerText = "";
        String contentTitle = "";
        String contentText = "";
        Intent intent = new Intent();

        switch (residentInfo.getMPCMark()) {
            case ResidentInfo.MARK_GENERAL:
                tickerText = appContext.getString(R.string.app_name) + appContext.getString(R.string.resident_notification_isrunning);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_isrunning);
                intent.setAction(GENERAL_BROADCAST);
                break;
            case ResidentInfo.MARK_CONFERENCE:
                tickerText = appContext.getString(R.string.resident_notification_conf_running);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_conf_running);
                intent.setAction(CONFERENCE_BROADCAST);
                break;
            case ResidentInfo.MARK_ON_PHONE:
                tickerText = appContext.getString(R.string.resident_notification_call_running);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_call_running);
                intent.setAction(CALLING_PHONE_BROADCAST);
                break;
            case ResidentInfo.MARK_MISS_PHONE:
                tickerText = appContext.getString(R.string.resident_notification_miss_phone);
                contentTitle = appContext.getString(R.string.app_name);
                contentText = appContext.getString(R.string.resident_notification_miss_phone);
                intent.setAction(MISS_PHONE_BROADCAST);
                break;
            case ResidentInfo.MARK_UNREAD_MSG:
                String[] detailInfo = residentInfo.formatMsgString(appContext);
                if (detailInfo != null) {
                    tickerText = detailInfo[0];
                    contentTitle = detailInfo[1];
                    contentText = detailInfo[2];
                }
                intent.setAction(UNREAD_MESSAGE_BROADCAST);
                break;
            default:
                intent.setAction(NOTHING_BROADCAST);
                break;
        }

        PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                R.drawable.bar_message_icon)).setContentIntent(pi).setContentTitle(contentTitle)
                .setContentText(contentText).setTicker(tickerText).setWhen(System.currentTimeMillis()).setOngoing(true);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;


        return notification;
    }

    /**
     * Cancels any earlier breath-light notification so the new one is posted fresh, then posts an
     * icon-only notification under NOTIFICATION_BREATH_ID with FLAG_SHOW_LIGHTS set.
     */
    public static void turnOnBreathLight(Context context) {
        Log.i("JeNotiLight"," turnOnBreathLight ");
        Context appContext = context.getApplicationContext();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mNotificationManager.cancel(NOTIFICATION_BREATH_ID);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        builder.setSmallIcon(getNotificationIcon());
        // An on time of 1 ms with an off time of 0 ms asks for a steady light rather than a blink.
        builder.setLights(0xff00ff00, 1, 0);
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotificationManager.notify(NOTIFICATION_BREATH_ID, notification);
    }

    public static void turnOffBreathLight(Context context) {
        Log.i("JeNotiLight"," turnOffBreathLight ");
        Context appContext = context.getApplicationContext();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Removing the breath-light notification is what stops the LED; the manager reference is
        // kept.
        mNotificationManager.cancel(NOTIFICATION_BREATH_ID);
    }

    /**
     * Posts or updates the in-call notification under the caller's notifiId, and
     * cancelNotificationForCall must receive the same ID. A null name or number becomes "", so
     * name "A" with number null gives the text "A  " with two trailing spaces.
     */
    public static void showNotificationForCall(int notifiId, Context context, String callName, String callNum) {
        callName = (callName == null) ? "" : callName;
        callNum = (callNum == null) ? "" : callNum;
        int icon = R.drawable.call_conf_member_btn;
        CharSequence tickerText = context.getResources().getText(R.string.ongoing_call);
        long when = System.currentTimeMillis();

        // Only the first call after a reset sets icon, ticker, timestamp and ongoing, so later
        // updates keep showing the original time.
        if (mInCallNotification == null) {
            mInCallNotification = new NotificationCompat.Builder(context);
            mInCallNotification.setSmallIcon(icon);
            mInCallNotification.setTicker(tickerText);
            mInCallNotification.setWhen(when);
            mInCallNotification.setOngoing(true);

        }
        // Tapping reopens the class of the passed context. FLAG_UPDATE_CURRENT keeps one
        // PendingIntent and refreshes its intent on each update.
        Intent notificationIntent = new Intent(context, context.getClass());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mInCallNotification.setContentTitle(context.getResources().getText(R.string.ongoing_call));
        mInCallNotification.setContentText(callName + "  " + callNum);
        mInCallNotification.setContentIntent(contentIntent);
        Notification n = mInCallNotification.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all, so it stays until
        // cancelled by ID.
        n.flags |= Notification.FLAG_NO_CLEAR;
        // Always replaces the shared mNotificationManager with one from the passed context, unlike
        // the lookups elsewhere, which run only when the field is null.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifiId, n);

    }

    /**
     * Cancels notifiId, then drops both the call manager and the in-call builder, so the next
     * showNotificationForCall builds a new notification with a fresh timestamp.
     */
    public static void cancelNotificationForCall(int notifiId, Context context) {
        if (mCallNotificationManager == null) {
            mCallNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mCallNotificationManager.cancel(notifiId);
        mCallNotificationManager = null;
        mInCallNotification = null;
    }

    /**
     * isNetworkConn starts true and is written only here; within this class it is read only by
     * isIsnetworkconn.
     */
    public static void setIsNetworkconn(boolean isNetworkconn) {
        NotificationUtils.isNetworkConn = isNetworkconn;
    }

    public static boolean isIsnetworkconn() {
        return isNetworkConn;
    }

    /**
     * Sets the flag that sendResidentNotification checks in its non-Huawei icon branch.
     */
    public static void setIsHasgUnreadMsg(boolean isHasgUnreadMsg) {
        NotificationUtils.isMsgUnread = isHasgUnreadMsg;
    }

    public static boolean isHasgUnreadMsg() {
        return isMsgUnread;
    }

    /**
     * Picks bar_message_icon_l when AndroidVersion reports Lollipop or higher and bar_message_icon
     * otherwise. The resident and breath-light notifications use it as their small icon.
     */
    private static int getNotificationIcon() {
        boolean whiteIcon = AndroidVersion.isLollipopOrHigher();
        return whiteIcon ? R.drawable.bar_message_icon_l : R.drawable.bar_message_icon;
    }
}
