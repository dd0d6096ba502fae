/*
 * Base for the app's screens. Each screen is its own click listener and implements initUI and
 * initData. It also gets a typed findView and a single loading dialog that is reused across
 * showLoading calls and closed by dismissDialog.
 */
package com.mirira.classassistant.app;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mirira.classassistant.R;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private Dialog mLoadingDialog;
    private TextView mTv_loading;

    protected abstract void initUI();

    protected abstract void initData();

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        // The cast is unchecked; a wrong target type fails with ClassCastException where the
        // result is assigned.
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id, View parent) {
        return (T) parent.findViewById(id);
    }

    public void showLoading(String msg) {
        showLoading(msg, null);
    }

    public void showLoading(String msg, View.OnClickListener listener) {
        // The dialog is built once and reused; later calls only replace its message and listener.
        if (mLoadingDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
            mTv_loading = (TextView) view.findViewById(R.id.tv_loading_msg);
            mLoadingDialog = new Dialog(this, R.style.dialog_notitle_drak);
            mLoadingDialog.setContentView(view);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mTv_loading.setText(msg);
        // The listener is replaced on every call, so the one-argument form sets it to null.
        mLoadingDialog.findViewById(R.id.ll_loading).setOnClickListener(listener);
        // A dialog is shown only if it is not already showing and the activity is not finishing.
        if (!mLoadingDialog.isShowing() && !isFinishing())
            mLoadingDialog.show();
    }

    public void dismissDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }
}
