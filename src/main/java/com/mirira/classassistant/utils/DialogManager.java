/*
 * Builds three kinds of AlertDialog: a confirm/cancel dialog whose buttons run the caller's View
 * listeners, a rationale dialog that continues or cancels a PermissionsDispatcher request, and a
 * one-button notice for a denied permission.
 */
package com.mirira.classassistant.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mirira.classassistant.R;

import permissions.dispatcher.PermissionRequest;

public class DialogManager {

    /**
     * Returns the shown dialog so the caller can dismiss it from its own listeners, since those
     * replace the buttons' default handling.
     */
    public static AlertDialog showConfirmDialog(Context context, String msg, View.OnClickListener cancel, View.OnClickListener ok) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_confirm, null)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.show();
        // Set after show(): the buttons exist only then, and these listeners do not dismiss by themselves.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancel);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ok);
        return dialog;
    }

    /**
     * Not cancelable, so back and outside taps cannot close it and the request ends only through
     * proceed or cancel.
     */
    public static void showRationaleDialog(Context context, int messageResId, final PermissionRequest request) {
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Informational only: OK closes it and nothing is reported back.
     */
    public static void showDeniedDialog(Context context, int messageResId) {
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(R.string.dialog_confirm, null)
                .show();
    }
}
