/*
 * Wraps an AlertDialog that shows a progress spinner and a message for each connection state.
 * showProgress picks a message template for the given type and, for most types, adds a Cancel
 * button that forwards clicks to cancelListener. The type is stored only when a message was
 * chosen, and cancel() sets it back to none. Because the dialog is not cancelable, the back key
 * does not close it, so the Cancel button or a call from code ends it.
 */
package app.mixer.strip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {
    public enum ProgressType
    {
        EProgressTypeConnecting,
        EProgressTypeSynchronizing,
        EProgressTypeConnectingSync,
        EProgressTypeSceneRecalling,
        EProgressTypeGroupSyncing,
        EProgressTypeReconnecting,
        EProgressTypeNone
    }

    /**
     * Last type shown with a message; EProgressTypeNone before any such call and after cancel().
     */
    public ProgressType progressType;

    public interface CancelListener {
        void onCancel();
    }

    /**
     * May stay null; every Cancel click handler checks it before calling onCancel.
     */
    public CancelListener cancelListener;

    // 새로운 Progress Dialog를 초기화합니다.
    public ProgressDialog(Context context) {
        super(context);

        // set progress dialog
        this.setTitle("");
        this.setCancelable(false);
        progressType = ProgressType.EProgressTypeNone;

        // The ProgressBar is the dialog's only custom view; the message set in showProgress is
        // shown with it.
        ProgressBar progressBar = new ProgressBar(context);
        setView(progressBar);
    }

    // 주어진 progress에 따라서 progress dialog의 유형을 설정합니다.
    public void showProgress(ProgressType progressType, String unitName) {
        String msg;
        switch (progressType)
        {
            case EProgressTypeConnecting:
                this.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cancelListener != null)
                            cancelListener.onCancel();
                    }
                });

                // getButton can return null before the dialog's views exist, so the enable step is
                // skipped in that case.
                Button btnCancelConnect = getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btnCancelConnect != null) {
                    btnCancelConnect.setEnabled(true);
                }

                msg = "Connecting to %s ...";
                break;
            case EProgressTypeSynchronizing:
            case EProgressTypeSceneRecalling:
            case EProgressTypeGroupSyncing:
                this.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cancelListener != null)
                            cancelListener.onCancel();
                    }
                });

                Button btnCancelSync = getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btnCancelSync != null) {
                    btnCancelSync.setEnabled(true);
                }

                msg = "Syncing with %s ...";
                break;
            // No button is set here: an existing Cancel button is only disabled, so the user
            // cannot cancel this phase, and its listener stays as it was.
            case EProgressTypeConnectingSync:
                Button btnCancelConnectingSync = getButton(DialogInterface.BUTTON_NEGATIVE);
                if(btnCancelConnectingSync != null)
                    btnCancelConnectingSync.setEnabled(false);

                msg = "Syncing with %s ...";
                break;
            case EProgressTypeReconnecting:
                this.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cancelListener != null)
                            cancelListener.onCancel();
                    }
                });

                Button btnCancelReconnect = getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btnCancelReconnect != null) {
                    btnCancelReconnect.setEnabled(true);
                }

                msg = "Connection to %s has been lost\nAttempting to reconnect\nPlease wait";
                break;
            // None and any other value leave msg empty, which makes the method return before the
            // type or message changes.
            case EProgressTypeNone:
            default:
                msg = "";
                break;
        }

        // An empty template means nothing is shown, so the previous type and message stay as they
        // were.
        if (msg.equals(""))
            return;

        this.progressType = progressType;
        // unitName fills %s. For example, "Desk A" gives "Connecting to Desk A ...".
        this.setMessage(String.format(msg, unitName));
    }

    @Override
    public void cancel() {
        // The base cancel runs first, then the stored type is reset, so a later check of
        // progressType sees none.
        super.cancel();
        progressType = ProgressType.EProgressTypeNone;
    }
}
