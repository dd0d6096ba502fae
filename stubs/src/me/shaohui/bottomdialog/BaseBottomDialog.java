// Stand-in for BottomDialog's BaseBottomDialog: a support DialogFragment. The app only declares fields of
// this type (never assigned), so it adds nothing.
package me.shaohui.bottomdialog;

import android.support.v4.app.DialogFragment;

public abstract class BaseBottomDialog extends DialogFragment {
}
