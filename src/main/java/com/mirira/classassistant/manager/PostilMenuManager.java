package com.mirira.classassistant.manager;

import com.mirira.classassistant.R;
import com.mirira.classassistant.model.SimpleMenu;
import com.mirira.classassistant.widget.wb.AppContextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The menus of the PC screen. Each call builds a fresh list, so a screen that changes an icon
 * (quality, spotlight) changes only its own copy.
 * Postil menu positions: 0-3 pens (tools 3, 1, 2, 4), 4 undo, 5 spotlight, 6 screen to whiteboard,
 * 7 text, 8 quality, 9 exit. SimpleMenu compares by normal icon, so every row has its own.
 * The whiteboard side menus keep at most 8 rows each: their rows send 0x30 + row and 0x38 + row, and
 * show only their normal icon, so they have no pressed one.
 */
public class PostilMenuManager {
    /** RemoteScreenH264TextureActivity finds the spotlight row by this name. */
    private static final String SPOT_LIGHT_NAME = "聚光灯";

    private static class Holder {
        private static final PostilMenuManager instance = new PostilMenuManager();
    }

    public static PostilMenuManager getInstance() {
        return Holder.instance;
    }

    private PostilMenuManager() {
    }

    public List<SimpleMenu> getPostilMenu() {
        List<SimpleMenu> list = new ArrayList<>();
        list.add(menu(AppContextUtil.getString(R.string.postil_pen_blue), R.drawable.ic_postil_pen_blue_normal, R.drawable.ic_postil_pen_blue_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_pen_red), R.drawable.ic_postil_pen_red_normal, R.drawable.ic_postil_pen_red_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_pen_yellow), R.drawable.ic_postil_pen_yellow_normal, R.drawable.ic_postil_pen_yellow_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_pen_laser), R.drawable.ic_postil_pen_laser_normal, R.drawable.ic_postil_pen_laser_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_undo), R.drawable.ic_postil_undo_normal, R.drawable.ic_postil_undo_pressed));
        list.add(menu(SPOT_LIGHT_NAME, R.drawable.ic_postil_spot_light_normal, R.drawable.ic_postil_spot_light_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_to_whiteboard), R.drawable.ic_postil_to_wb_normal, R.drawable.ic_postil_to_wb_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_text), R.drawable.ic_postil_text_normal, R.drawable.ic_postil_text_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_quality), R.drawable.ic_remote_clarify_hd, R.drawable.ic_remote_clarify_pressed));
        list.add(menu(AppContextUtil.getString(R.string.postil_exit), R.drawable.ic_postil_exit_normal, R.drawable.ic_postil_exit_pressed));
        return list;
    }

    public List<SimpleMenu> getLeftMenu() {
        List<SimpleMenu> list = new ArrayList<>();
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_pen), R.drawable.ic_wb_quick_pen, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_eraser), R.drawable.ic_wb_quick_eraser, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_select), R.drawable.ic_wb_quick_select, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_undo), R.drawable.ic_wb_quick_undo, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_redo), R.drawable.ic_wb_quick_redo, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_clear), R.drawable.ic_wb_quick_clear, 0));
        return list;
    }

    public List<SimpleMenu> getRightMenu() {
        List<SimpleMenu> list = new ArrayList<>();
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_new_page), R.drawable.ic_wb_quick_new_page, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_prev_page), R.drawable.ic_wb_quick_prev_page, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_next_page), R.drawable.ic_wb_quick_next_page, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_save), R.drawable.ic_wb_quick_save, 0));
        list.add(menu(AppContextUtil.getString(R.string.wb_quick_close), R.drawable.ic_wb_quick_close, 0));
        return list;
    }

    private static SimpleMenu menu(String name, int normalIdRes, int pressedIdRes) {
        SimpleMenu menu = new SimpleMenu();
        menu.setName(name);
        menu.setNormalIdRes(normalIdRes);
        menu.setPressedIdRes(pressedIdRes);
        return menu;
    }
}
