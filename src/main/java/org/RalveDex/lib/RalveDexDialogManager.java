/*
 * Shows an alert dialog with one or two buttons on the given Handler's thread, then rewires its
 * buttons so a press can open a URL and closes the dialog only when bAutoDismiss is set. setButton
 * has to run after show(), because getButton has no button to return before the dialog is shown.
 */
package org.RalveDex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

public class RalveDexDialogManager {

    public static void showDialog(Handler hdr, final Context context,
            final String title, final String message, final String cancelButton,
            final String okButton, final String url, final boolean bAutoDismiss) {
        hdr.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(context);
                bld.setTitle(title);
                bld.setMessage(message);
                // The same flag that controls dismissal on a button press also decides whether
                // Back can cancel the dialog.
                bld.setCancelable(bAutoDismiss);
                // The listeners passed here are null because setButton attaches the real ones
                // after show().
                bld.setNegativeButton(cancelButton, null);
                if (okButton != null) {
                    bld.setPositiveButton(okButton, null);
                }
                AlertDialog dialog = bld.create();
                dialog.show();

                // URLはOKボタンで、OKボタンがなければ唯一のボタンで開く
                if (okButton != null) {
                    setButton(dialog, AlertDialog.BUTTON_NEGATIVE, null, bAutoDismiss);
                    setButton(dialog, AlertDialog.BUTTON_POSITIVE, url, bAutoDismiss);
                } else {
                    setButton(dialog, AlertDialog.BUTTON_NEGATIVE, url, bAutoDismiss);
                }
            }
        });
    }

    // ボタンの処理：URLを開き、自動で閉じる指定なら閉じる
    private static void setButton(final AlertDialog dialog, int which,
            final String url, final boolean bAutoDismiss) {
        // Setting the listener on the button view bypasses the dialog's own click handling, which
        // would dismiss on every press; with it replaced, a press dismisses only when bAutoDismiss
        // is true.
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    RalveDexActivity.openUrl(url);
                }
                if (bAutoDismiss) {
                    dialog.dismiss();
                }
            }
        });
    }
}
