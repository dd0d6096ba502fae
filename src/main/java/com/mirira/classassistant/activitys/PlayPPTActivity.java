/*
 * Lists, in a two-column grid, the courseware pages the bound SocketService marks as completed,
 * and opens CourseWarePostilActivity for the page tapped. Binding and EventBus registration both
 * run from onStart to onStop. Once the binder arrives, and on each CourseWareInfo event after
 * that, refreshPages rebuilds mInfos from the binder. A PostilCacheEvent rebinds a single cell so
 * its cached annotation shows over the page. The annotation mode from the launching intent is
 * passed on to each page opened, and the position returned is scrolled into view.
 */
package com.mirira.classassistant.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.CourseWareInfo;
import com.mirira.classassistant.model.PostilCacheEvent;
import com.mirira.classassistant.service.SocketService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The courseware pages the PC sends, listed as they finish downloading. A tap opens the page for
 * annotation.
 */
public class PlayPPTActivity extends BaseActivity {

    private SocketService.MyBinder mMyBinder;
    private Intent mService;
    /**
     * Falls back to PPT mode when the launching intent has no mode extra; openPage forwards it
     * unchanged.
     */
    private byte postil_model = Constants.HEX.POSTIL_MODE_PPT;
    private RecyclerView mRv_pages;
    private PageAdapter mAdapter;
    /**
     * Holds only completed pages; an index here is the position handed to the annotation screen.
     */
    private List<CourseWareInfo> mInfos = new ArrayList<>();

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The list is read at once, because any CourseWareInfo event that arrived before
            // binding was skipped.
            mMyBinder = (SocketService.MyBinder) service;
            refreshPages();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_ppt);
        postil_model = getIntent().getByteExtra(Constants.KEY.POSTIL_MODEL, Constants.HEX.POSTIL_MODE_PPT);
        mService = new Intent(this, SocketService.class);
        initUI();
        initData();
    }

    @Override
    protected void onStart() {
        // Registering delivers the sticky event at once, often before the binder is set, which
        // onMainCourseWareEvent handles by doing nothing.
        EventBus.getDefault().register(this);
        bindService(mService, conn, BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        // Unbinding here pairs with the bind in onStart, so each start binds once.
        unbindService(conn);
        super.onStop();
    }

    @Override
    protected void initUI() {
        setSupportActionBar((Toolbar) findView(R.id.tb_title));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findView(R.id.txt_left_title).setOnClickListener(this);
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.ppt_pages);

        mRv_pages = (RecyclerView) findView(R.id.rv_ppt_pages);
        mRv_pages.setLayoutManager(new GridLayoutManager(this, 2));
        mAdapter = new PageAdapter();
        mRv_pages.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_left_title:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the annotation screen carries a position; a missing extra scrolls
        // to 0, the first page.
        if (requestCode == Constants.KEY.REQUEST_CODE_POSTIL && resultCode == RESULT_OK) {
            mRv_pages.scrollToPosition(data.getIntExtra(Constants.KEY.SELECTED_POSITION, 0));
        }
    }

    /**
     * SocketService posts each page once its download is complete. The sticky copy that arrives on
     * register may be older than the binding, so the list is read again once bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMainCourseWareEvent(CourseWareInfo info) {
        if (mMyBinder != null) {
            refreshPages();
        }
    }

    /**
     * A page's annotation was cached: show it over the page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainPostilCacheEvent(PostilCacheEvent event) {
        // Only that cell is rebound, and onBindViewHolder reads its cache bitmap again.
        mAdapter.notifyItemChanged(event.getPosition());
    }

    /**
     * Downloads run in order, so the completed pages come first and keep their positions.
     */
    private void refreshPages() {
        mInfos.clear();
        // Iterates over a copy rather than over the binder's list itself.
        for (CourseWareInfo info : new ArrayList<>(mMyBinder.getCourseWareInfos())) {
            if (info.isCompleted()) {
                mInfos.add(info);
            }
        }
        // The whole list is rebuilt, so every cell is refreshed.
        mAdapter.notifyDataSetChanged();
    }

    private void openPage(int position) {
        Intent intent = new Intent(this, CourseWarePostilActivity.class);
        intent.putExtra(Constants.KEY.POSTIL_MODEL, postil_model);
        intent.putExtra(Constants.KEY.SELECTED_POSITION, position);
        // The result comes back in onActivityResult under REQUEST_CODE_POSTIL.
        startActivityForResult(intent, Constants.KEY.REQUEST_CODE_POSTIL);
    }

    private class PageAdapter extends RecyclerView.Adapter<PageHolder> {

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageHolder(LayoutInflater.from(PlayPPTActivity.this).inflate(R.layout.item_play_ppt, parent, false));
        }

        @Override
        public void onBindViewHolder(final PageHolder holder, int position) {
            CourseWareInfo info = mInfos.get(position);
            // A path containing a slash is used as given; a bare name such as "p1.jpg" becomes
            // Constants.URL.PPT_SAVE_PATH + "p1.jpg".
            String filePath = info.getPath().contains("/") ? info.getPath() : Constants.URL.PPT_SAVE_PATH + info.getPath();
            // Files of a new PPT may reuse the old names, so nothing is cached.
            Glide.with(PlayPPTActivity.this)
                    .load(filePath)
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(holder.mImg_page);
            // The overlay is set on every bind, so a recycled cell takes this page's bitmap in
            // place of the previous page's.
            holder.mImg_cache.setImageBitmap(info.getCache());
            // Page numbers shown start at 1, so position 0 reads "1".
            holder.mTv_index.setText(String.valueOf(position + 1));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than taken from bind time, so it
                    // follows any later change to the list.
                    openPage(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mInfos.size();
        }
    }

    private static class PageHolder extends RecyclerView.ViewHolder {
        ImageView mImg_page;
        ImageView mImg_cache;
        TextView mTv_index;

        PageHolder(View itemView) {
            super(itemView);
            mImg_page = (ImageView) itemView.findViewById(R.id.img_ppt_page);
            mImg_cache = (ImageView) itemView.findViewById(R.id.img_ppt_cache);
            mTv_index = (TextView) itemView.findViewById(R.id.tv_ppt_index);
        }
    }
}
