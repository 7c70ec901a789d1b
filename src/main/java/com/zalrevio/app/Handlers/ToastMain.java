package com.zalrevio.app.Handlers;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts that replace each other: a new one cancels the one still on screen, so quick messages
 * do not queue up.
 */
public class ToastMain {

    private static Toast current;

    public static void showSmartToast(Context context, String text) {
        if (current != null) {
            current.cancel();
        }
        // Long texts stay on screen longer.
        current = Toast.makeText(context.getApplicationContext(), text,
                text.length() > 40 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        current.show();
    }

    /**
     * A message with its detail on a second line.
     */
    public static void showSmartToast(Context context, String text, String detail) {
        showSmartToast(context, text + "\n" + detail);
    }
}
