/*
 * Builds a main-screen item from an inflated child layout holding a line container, an icon and
 * Chinese and English text views. The three-argument constructor, which the other two reach with
 * null attributes and style 0, inflates the layout first. It then reads the styled attributes and
 * passes each value through the public setters, so those setters behave the same when called later
 * from code. Whether the English text shows depends on the device locale and on the itemNoEnglish
 * attribute.
 */
package com.mirira.classassistant.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.classassistant.R;

/**
 *
 * 自定义主界面的按钮
 *
 */
public class CustomMainItemLinearLayout extends LinearLayout {

    private String mChinese;//中文显示
    private String mEnglish;//英文显示
    private Drawable mDraIcon;//图标
    private boolean isHideTvEnglish;//控制是否显示英文，默认隐藏
    private LinearLayout mLL;
    private Drawable mLLcolor;//线条颜色
    private ImageView mIcon;//图标视图
    private TextView mTvChinese;//中文视图
    private TextView mTvEnglish;//英文视图

    public CustomMainItemLinearLayout(Context context) {
        this(context,null);
    }

    public CustomMainItemLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }
    public CustomMainItemLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must run before the setters below, because they write into the child views found here
        // and would otherwise hit null fields.
        initView(context);

        //获得自定义属性的数据的集合
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomMainItemLinearLayout);

        mLLcolor = ta.getDrawable(R.styleable.CustomMainItemLinearLayout_itemLineBackground);
        mChinese = ta.getString(R.styleable.CustomMainItemLinearLayout_itemTextChinese);
        mEnglish = ta.getString(R.styleable.CustomMainItemLinearLayout_itemTextEnglish);
        mDraIcon = ta.getDrawable(R.styleable.CustomMainItemLinearLayout_itemMainIcon);
        // If no itemNoEnglish attribute is given, the English view counts as hidden.
        isHideTvEnglish = ta.getBoolean(R.styleable.CustomMainItemLinearLayout_itemNoEnglish,true);

        //必须回收
        ta.recycle();

        //准备完毕，给自定义控件添加值

        //线条颜色
        setLineBackground(mLLcolor);
        //中文文本
        setChineseContent(mChinese);
        //英文文本，如果是隐藏状态可以为空
        setEnglishContent(mEnglish);
        //图片
        setIcon(mDraIcon);
    }
    //创建视图，获取custom_mainitem_layout布局中的各个控件
    private void initView(Context context) {
        // Passing this as the root attaches the layout's views as children of this LinearLayout,
        // which is why findViewById on this view finds them.
        View.inflate(context, R.layout.custom_mainitem_layout,this);
        mLL = (LinearLayout) findViewById(R.id.ll_main_item);
        mTvChinese = (TextView) findViewById(R.id.tv_Chinese);
        mTvEnglish = (TextView) findViewById(R.id.tv_English);
        mIcon = (ImageView) findViewById(R.id.img_icon);
    }

    //设置line背景颜色
    public void setLineBackground(Drawable drawable) {
        mLL.setBackground(drawable);
    }

    //设置中文文本
    public void setChineseContent(String chinese) {
        mTvChinese.setText(chinese);
    }
    //设置英文文本
    public void setEnglishContent(String english) {
        // Only the country code is checked. CN and TW always get the text; elsewhere it is set only
        // when the English view is not hidden.
        if(getResources().getConfiguration().locale.getCountry().equals("CN")
                || getResources().getConfiguration().locale.getCountry().equals("TW")){
            //中文地区显示英文文本
            mTvEnglish.setText(english);
        }else{
            // INVISIBLE keeps the view's space in the row and leaves its text as it was. The flag
            // is only read from attributes, so nothing in this class makes the view visible again.
            if(isHideTvEnglish){
                mTvEnglish.setVisibility(INVISIBLE);
            }else{
                mTvEnglish.setText(english);
            }
        }
    }

    //设置图片
    public void setIcon(Drawable drawable){
        mIcon.setImageDrawable(drawable);
    }
}
