/*
 * Dialog button listener that does nothing; its constructor ignores the fragment it is given.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    NoOpDialogListener(AccountLoginsFragment accountLoginsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
