package com.mirira.classassistant.utils;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirira.classassistant.R;

/**
 * Assigns the dialog's two TextViews from the inflated view and clears them again on unbind.
 * findRequiredViewAsType throws if either id is missing from the layout or holds a view of another
 * type. Unbind works only once: the target is set to null first, so a second call throws
 * IllegalStateException.
 */
public class DialogFragmentInput_ViewBinding implements Unbinder {
    private DialogFragmentInput target;

    @UiThread
    public DialogFragmentInput_ViewBinding(DialogFragmentInput target, View source) {
        this.target = target;

        target.copyUrl = Utils.findRequiredViewAsType(source, R.id.tv_copyUrl, "field 'copyUrl'", TextView.class);
        target.mUrl = Utils.findRequiredViewAsType(source, R.id.tv_url, "field 'mUrl'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DialogFragmentInput target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.copyUrl = null;
        target.mUrl = null;
    }
}
