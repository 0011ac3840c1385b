/*
 * Builds an alert dialog from texts stored in the fragment arguments. It forwards each button
 * press or cancel, tagged with the caller's request code, to the hosting activity when that
 * activity implements the listener interface. The static factories fill the arguments, and
 * onCreateDialog rebuilds the dialog from them every time, so the texts and the code outlive a
 * recreated fragment.
 */
package pro.ralbera.app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A dialog whose buttons and cancel are reported, with its request code, to the hosting activity
 * through {@link DialogListener}. A null text leaves that part out.
 */
public class AppDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public interface DialogListener {

        void onDialogPositive(int requestCode);

        void onDialogNegative(int requestCode);

        void onDialogNeutral(int requestCode);

        void onDialogCancel(int requestCode);
    }

    /**
     * A message with one positive button and no title.
     */
    public static AppDialogFragment newMessageDialog(int requestCode, String message, String positive) {
        return newDialog(requestCode, null, message, positive, null, null);
    }

    public static AppDialogFragment newDialog(int requestCode, String title, String message,
                                              String positive, String negative, String neutral) {
        final Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        final AppDialogFragment fragment = new AppDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), this)
                .setNegativeButton(args.getString("negative"), this)
                .setNeutralButton(args.getString("neutral"), this)
                .create();
    }

    private DialogListener getListener() {
        // Returns null when the activity is absent or does not implement the interface; presses
        // and cancels are then dropped.
        return getActivity() instanceof DialogListener ? (DialogListener) getActivity() : null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final DialogListener listener = getListener();
        // The code is read back from the arguments rather than a field; a missing key reads as 0.
        final int requestCode = getArguments().getInt("request_code");
        if (listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onDialogPositive(requestCode);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                listener.onDialogNegative(requestCode);
            } else {
                listener.onDialogNeutral(requestCode);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel, such as from the back key, does not pass through onClick, so it is reported here
        // on its own.
        super.onCancel(dialog);
        final DialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogCancel(getArguments().getInt("request_code"));
        }
    }
}
