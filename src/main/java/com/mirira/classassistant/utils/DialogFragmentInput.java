package com.mirira.classassistant.utils;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mirira.classassistant.R;

/**
 * Shows a dialog with a web address chosen by the device locale. Its copy button puts the same
 * address on the clipboard and closes the dialog. The address depends only on the country code:
 * "CN" or "TW" selects one address, and every other country selects the other. ButterKnife binds
 * the two TextViews in onCreateView, and onDestroyView releases them.
 */
public class DialogFragmentInput extends DialogFragment {

    @BindView(R.id.tv_url)
    TextView mUrl;
    @BindView(R.id.tv_copyUrl)
    TextView copyUrl;
    private Unbinder mBind;

    public static DialogFragmentInput newInstance() {
        return new DialogFragmentInput();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is shown; requesting
        // it later in the dialog's life throws.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_input, container, false);
        // The bound TextViews are null until this call returns, so setCNURL and the listener below
        // must come after it.
        mBind = ButterKnife.bind(this, inflate);
        setCNURL();
        copyUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Repeats the country test in setCNURL, so the copied address always matches the
                // one on display.
                if (getResources().getConfiguration().locale.getCountry().equals("CN") || (getResources().getConfiguration().locale.getCountry().equals("TW"))) {
                    cmb.setText("http://www.vendor-cn.example/");
                } else {
                    cmb.setText("http://www.vendor-intl.example/");
                }
                dismiss();
            }
        });
        return inflate;
    }

    @SuppressLint("SetTextI18n")
    private void setCNURL(){
        if (getResources().getConfiguration().locale.getCountry().equals("CN") || (getResources().getConfiguration().locale.getCountry().equals("TW"))) {
            mUrl.setText("http://www.vendor-cn.example/");
        } else {
            mUrl.setText("http://www.vendor-intl.example/");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check skips unbinding when onCreateView never reached the bind call.
        if (mBind != null) {
            mBind.unbind();
        }
    }
}
