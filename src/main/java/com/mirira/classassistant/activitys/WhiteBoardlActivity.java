/*
 * Hosts a drawing whiteboard whose buttons choose a pen color or the eraser and step back and
 * forth through drawn strokes. The drawing state lives in the OperationUtils singleton: board 0's
 * saved and deleted point lists act as undo and redo stacks, and DISABLE, mCurrentDrawType and the
 * pen and eraser markers record the active tool, while DrawPenView draws. onCreate must call
 * initUI before initData because the setup methods call into mDpv_content. EventBus Events refresh
 * the undo and redo buttons, and onDestroy drops the singleton's whiteboard points.
 */
package com.mirira.classassistant.activitys;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.widget.wb.DrawPenView;
import com.mirira.classassistant.widget.wb.OperationUtils;
import com.mirira.classassistant.widget.wb.WhiteBoardVariable;
import com.mirira.classassistant.widget.wb.model.Events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WhiteBoardlActivity extends BaseActivity {
    private ImageView mImg_red, mImg_yellow, mImg_blue, mImg_eraser, mImg_undo, mImg_redo;
    private DrawPenView mDpv_content;
    private int mContentWidth, mContentHeight;
    private String mFilePath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_board);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // initUI must come first, because the setup in initData calls setPaint on mDpv_content,
        // which initUI looks up.
        initUI();
        initData();
    }

    @Override
    protected void onStart() {
        // Events are received only while the activity is started; onStop unregisters.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // OperationUtils is a singleton, so its points would otherwise outlive this activity.
        OperationUtils.getInstance().setWhiteBoardPoints(null);
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initUI() {
        //toolbar显示配置
        Toolbar toolbar = (Toolbar) findView(R.id.tb_title);
        TextView title = (TextView) toolbar.findViewById(R.id.tv_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        title.setText("退出白板");

        mImg_red = (ImageView) findView(R.id.img_wb_red);
        mImg_red.setOnClickListener(this);
        mImg_blue = (ImageView) findView(R.id.img_wb_blue);
        mImg_blue.setOnClickListener(this);
        mImg_yellow = (ImageView) findView(R.id.img_wb_yellow);
        mImg_yellow.setOnClickListener(this);
        mImg_eraser = (ImageView) findView(R.id.img_wb_eraser);
        mImg_eraser.setOnClickListener(this);
        mImg_undo = (ImageView) findView(R.id.img_wb_undo);
        mImg_undo.setOnClickListener(this);
        // Long-pressing undo clears the whole drawing through the view, without the DISABLE check
        // a plain tap needs and without touching the save or delete lists.
        mImg_undo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDpv_content.clearImage();
                return true;
            }
        });
        mImg_redo = (ImageView) findView(R.id.img_wb_redo);
        mImg_redo.setOnClickListener(this);
        mDpv_content = (DrawPenView) findView(R.id.dpv_content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void initWNValue() {
        // Puts the singleton in the same pen state switch2pen sets (draw type 1, pen marker 2), so
        // the first color tap skips its reset block and only changes the color.
        OperationUtils.getInstance().mCurrentDrawType = 1;
        mDpv_content.setPaint(null);
        OperationUtils.getInstance().mCurrentOPerationPen = 2;
    }

    @Override
    protected void initData() {
        initWB();
        initWNValue();
    }

    private void initWB() {
        // Board index 0 is the one every method in this activity reads.
        OperationUtils.getInstance().init(0);
        OperationUtils.getInstance().mCurrentEraserSize = WhiteBoardVariable.EraserSize.MIDDLE;
        mDpv_content.setPaint(null);
    }

    private void undo() {
        // The save and delete lists work as stacks: undo moves the newest save entry onto the
        // delete list, so 3 saved and 0 deleted becomes 2 and 1. The view then removes the stroke
        // and the buttons refresh. An empty save list returns with nothing changed.
        int TotalSize = OperationUtils.getInstance().getSavePoints(0).size();
        if (TotalSize == 0) {
            return;
        }
        OperationUtils.getInstance().getDeletePoints(0).add(OperationUtils.getInstance().getSavePoints(0).get(TotalSize - 1));
        OperationUtils.getInstance().getSavePoints(0).remove(TotalSize - 1);
        mDpv_content.undo();
        showUndoRedo();
    }


    private void redo() {
        // Reverse of undo: the newest deleted entry goes back onto the save list, so an undo
        // followed by a redo restores both sizes.
        int TotalSize = OperationUtils.getInstance().getDeletePoints(0).size();
        if (TotalSize == 0) {
            return;
        }
        OperationUtils.getInstance().getSavePoints(0).add(OperationUtils.getInstance().getDeletePoints(0).get(TotalSize - 1));
        OperationUtils.getInstance().getDeletePoints(0).remove(TotalSize - 1);
        mDpv_content.redo();
        showUndoRedo();
    }

    /**
     * Delivered on the main thread, so it can change the button views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainUndoRedoEvent(Events event) {
        //展示撤销重做控制状态
        showUndoRedo();
    }

    //撤销重做控制展示状态
    private void showUndoRedo() {
        // INVISIBLE rather than GONE keeps the layout from shifting as the buttons appear and
        // disappear.
        if (OperationUtils.getInstance().getSavePoints(0).isEmpty()){
            mImg_undo.setVisibility(View.INVISIBLE);
        }else {
            mImg_undo.setVisibility(View.VISIBLE);
        }
        if (OperationUtils.getInstance().getDeletePoints(0).isEmpty()){
            mImg_redo.setVisibility(View.INVISIBLE);
        }else {
            mImg_redo.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each color button toggles. Selecting it clears the other three selections and
            // switches to that pen. Deselecting leaves no tool active and clears DISABLE, which
            // also stops undo and redo taps from working.
            case R.id.img_wb_red:
                boolean select_r = !mImg_red.isSelected();
                mImg_red.setSelected(select_r);
                if(select_r){
                    switch2pen(Constants.HEX.PEN_RED);
                    mImg_yellow.setSelected(false);
                    mImg_blue.setSelected(false);
                    mImg_eraser.setSelected(false);
                }else{
                    OperationUtils.getInstance().DISABLE = false;
                }
                break;
            case R.id.img_wb_blue:
                boolean select_b = !mImg_blue.isSelected();
                mImg_blue.setSelected(select_b);
                if(select_b){
                    switch2pen(Constants.HEX.PEN_BLUE);
                    mImg_red.setSelected(false);
                    mImg_yellow.setSelected(false);
                    mImg_eraser.setSelected(false);
                }else{
                    OperationUtils.getInstance().DISABLE = false;
                }
                break;
            case R.id.img_wb_yellow:
                boolean select_y = !mImg_yellow.isSelected();
                mImg_yellow.setSelected(select_y);
                if(select_y){
                    switch2pen(Constants.HEX.PEN_YELLOW);
                    mImg_red.setSelected(false);
                    mImg_blue.setSelected(false);
                    mImg_eraser.setSelected(false);
                }else{
                    OperationUtils.getInstance().DISABLE = false;
                }
                break;
            case R.id.img_wb_eraser:
                // Selecting the eraser clears the color selections and sets DISABLE; the tool
                // switch runs only when the eraser marker is not already 11.
                boolean select_e = !mImg_eraser.isSelected();
                mImg_eraser.setSelected(select_e);
                if(select_e){
                    mImg_red.setSelected(false);
                    mImg_yellow.setSelected(false);
                    mImg_blue.setSelected(false);
                    OperationUtils.getInstance().DISABLE = true;
                    if (OperationUtils.getInstance().mCurrentOPerationEraser != 11) {
                        OperationUtils.getInstance().mCurrentDrawType = 3;
                        mDpv_content.changeEraser();
                        OperationUtils.getInstance().mCurrentOPerationEraser = 11;
                        // Setting the pen marker to 1 makes the next switch2pen rerun its paint
                        // setup to leave eraser mode.
                        OperationUtils.getInstance().mCurrentOPerationPen = 1;
                    }
                }else{
                    OperationUtils.getInstance().DISABLE = false;
                }
                break;
            case R.id.img_wb_undo:
                // Undo and redo act only while a pen or the eraser is selected, that is while
                // DISABLE is true.
                if(OperationUtils.getInstance().DISABLE){
                    undo();
                }
                break;
            case R.id.img_wb_redo:
                if(OperationUtils.getInstance().DISABLE){
                    redo();
                }
                break;
        }
    }

    private void switch2pen(byte penColor){
        OperationUtils.getInstance().DISABLE = true;
        // The paint reset runs only after the eraser has changed the pen marker; the color is set
        // on every call.
        if (OperationUtils.getInstance().mCurrentOPerationPen != 2) {
            OperationUtils.getInstance().mCurrentDrawType = 1;
            mDpv_content.setPaint(null);
            OperationUtils.getInstance().mCurrentOPerationPen = 2;
            // Eraser marker 10 lets the next eraser tap pass its != 11 check.
            OperationUtils.getInstance().mCurrentOPerationEraser = 10;
        }
        mDpv_content.setPenColor(penColor);
    }
    /**
     * Toggles DISABLE: true becomes false and false becomes true.
     */
    private void switch2select(){
        if (OperationUtils.getInstance().DISABLE){
            OperationUtils.getInstance().DISABLE = false;
            return;
        }else{
            OperationUtils.getInstance().DISABLE = true;
            return;
        }
    }
}
