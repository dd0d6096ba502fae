/*
 * Shows the app's name and installed version under a toolbar whose left title closes the screen.
 * onCreate sets the layout, then calls initUI to wire the toolbar before initData fills the two
 * labels.
 */
package com.mirira.classassistant.activitys;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initUI();
        initData();
    }

    @Override
    protected void initUI() {
        setSupportActionBar((Toolbar) findView(R.id.tb_title));
        // The action bar's own title is hidden because tv_top_title shows the title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The activity is the listener, so the tap arrives in onClick below.
        findView(R.id.txt_left_title).setOnClickListener(this);
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.about_title);
    }

    @Override
    protected void initData() {
        ((TextView) findView(R.id.tv_about_name)).setText(R.string.app_name);
        String version = "";
        try {
            // A flags value of 0 asks for no extra package details, since only versionName is
            // read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, version keeps its initial value and the label is still
            // formatted with it.
            e.printStackTrace();
        }
        ((TextView) findView(R.id.tv_about_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_left_title)
            finish();
    }
}
