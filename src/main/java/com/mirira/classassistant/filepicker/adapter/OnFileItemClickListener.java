package com.mirira.classassistant.filepicker.adapter;

/**
 * Click callback for the file picker list. CommonFileAdapter passes getAdapterPosition, which may
 * be -1.
 */
public interface OnFileItemClickListener {
    /**
     * 类型1：文件选择界面条目点击监听事件
     *
     * @param position 点击条目下标
     */
    void click(int position);
}
