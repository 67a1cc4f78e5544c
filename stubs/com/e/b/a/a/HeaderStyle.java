/*
 * Stand-in for the styled dialog library behind com.e.b.a (not on Maven Central): the dialog's
 * header style. The dialog itself is handed on to material-dialogs.
 */
package com.e.b.a.a;

public enum HeaderStyle {
    /** The header shows the title on the header colour or image. */
    HEADER_WITH_TITLE
}
