/*
 * Shows connection instructions under a toolbar whose left title closes the screen. initData has
 * nothing to load, so onCreate calls only initUI.
 */
package com.mirira.classassistant.activitys;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;

/**
 * How to connect the phone to the PC.
 */
public class ConnectionInstructionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_instruction);
        initUI();
    }

    @Override
    protected void initUI() {
        setSupportActionBar((Toolbar) findView(R.id.tb_title));
        // The action bar title is hidden so tv_top_title is the only title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findView(R.id.txt_left_title).setOnClickListener(this);
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.connection_title);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        // The left title is the only view given this listener, so it is the only id checked.
        if (v.getId() == R.id.txt_left_title)
            finish();
    }
}
