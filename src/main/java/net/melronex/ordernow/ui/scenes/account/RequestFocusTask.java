/*
 * Runnable that moves input focus to the text field it was built with when run.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.widget.EditText;

class RequestFocusTask implements Runnable {
    final EditText editText;

    RequestFocusTask(AccountLoggedInFragment fragment, EditText field) {
        editText = field;
    }

    @Override
    public void run() {
        editText.requestFocus();
    }
}
