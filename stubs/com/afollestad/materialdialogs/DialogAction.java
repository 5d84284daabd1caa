// Stand-in for com.afollestad.materialdialogs.DialogAction (material-dialogs): the button kinds passed to unnamed.MessageDialog callbacks.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
