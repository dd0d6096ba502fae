// Stand-in for BottomDialog's BaseBottomDialog: a support DialogFragment whose window sits at the bottom
// of the screen, full width.
package me.shaohui.bottomdialog;

import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public abstract class BaseBottomDialog extends DialogFragment {
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
