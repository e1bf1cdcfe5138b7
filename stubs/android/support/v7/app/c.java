package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog, kept under the obfuscated name c that the app
 * calls (the real library is not available). Only its builder c.a is used; it hands on to the
 * platform AlertDialog.Builder.
 */
public class c {

    /**
     * AlertDialog builder under the obfuscated names the app calls.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title from a string resource. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Custom content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** Called when the dialog is cancelled (back key or a touch outside). */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog without showing it. */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
