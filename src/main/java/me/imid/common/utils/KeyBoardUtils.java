package me.imid.common.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import me.imid.common.data.AppData;

/**
 * Shows or hides the soft keyboard for an EditText through the system input method service from
 * AppData's context. A null EditText is ignored.
 */
public class KeyBoardUtils {
    public static void showKeyBoard(final EditText editText) {
        if (editText != null) {
            editText.requestFocus();
             // Posting runs the show request from the view's message queue, after the focus
             // request above.
             editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) AppData.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            });
        }
    }

    public static void hideSoftInput(EditText editText) {
        if (editText != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) AppData.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
