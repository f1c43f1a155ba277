/* Stand-in for material-dialogs 0.9.x (its support-library dependencies are not served): the members this app calls, drawn with the platform AlertDialog. */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
