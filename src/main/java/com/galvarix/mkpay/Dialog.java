/*
 * Static helpers that show Android alert dialogs and post a status-bar notification. The View
 * overloads take their context from the view, and the Context overloads serve callers that have no
 * view.
 */
package com.galvarix.mkpay;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

public class Dialog {
    public static void Alert(View v,String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
        alert.setMessage(message);
        // With a null listener, OK only dismisses the dialog.
        alert.setPositiveButton("OK",null);
        alert.show();
    }
    public static void Alert(Context c,String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        alert.setMessage(message);
        alert.setPositiveButton("OK",null);
        alert.show();
    }

    /**
     * Shows a dialog with positive, negative and neutral buttons; a null listener makes that
     * button only dismiss the dialog.
     */
    public static void Confirm(
            View v,
            String message,
            String posText,
            String negText,
            String neuText,
            DialogInterface.OnClickListener positiveClick,
            DialogInterface.OnClickListener negativeClick,
            DialogInterface.OnClickListener neutralClick
    ) {
        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
        alert.setMessage(message);
        alert.setPositiveButton(posText,positiveClick);
        alert.setNegativeButton(negText,negativeClick);
        alert.setNeutralButton(neuText,neutralClick);
        alert.show();
    }

    public static void Confirm(
            Context c,
            String message,
            String posText,
            String negText,
            String neuText,
            DialogInterface.OnClickListener positiveClick,
            DialogInterface.OnClickListener negativeClick,
            DialogInterface.OnClickListener neutralClick
    ) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        alert.setMessage(message);
        alert.setPositiveButton(posText,positiveClick);
        alert.setNegativeButton(negText,negativeClick);
        alert.setNeutralButton(neuText,neutralClick);
        alert.show();
    }

    public static void Notify(Context c,String text,int targetFragment) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(c, MainActivity.class);
        intent.putExtra("goto_fragment",targetFragment);
        // The request code is the current time cast to int, so each call gets a distinct
        // PendingIntent; with flags 0 a matching earlier one would be reused with its old
        // goto_fragment extra.
        PendingIntent pIntent = PendingIntent.getActivity(c,(int)System.currentTimeMillis(),intent,0);


        // setAutoCancel removes the notification once the user taps it and MainActivity opens.
        Notification n  = new Notification.Builder(c)
                .setContentText(text)
                .setContentTitle(c.getString(R.string.app_title))
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.mkpay_logo)
                .setSound(uri)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one this method posted before.
        notificationManager.notify(0, n);
    }
}
