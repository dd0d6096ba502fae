/*
 * Groups the app's shared values into nested static classes: storage paths under external storage,
 * string keys and integer codes passed between screens, the byte codes used in messages exchanged
 * with the PC, two mirroring mode codes and video encoding settings. Several members are mutable
 * statics, so they act as global state that any class can read or change. HEX values are not
 * unique across names, so a byte only has meaning together with the message field it is placed in.
 */
package com.mirira.classassistant.constants;

import android.os.Environment;

public class Constants {
    /**
     * Mutable global flag that starts as true and keeps whatever value was last written to it for
     * the life of the process.
     */
    public static boolean isPostilFragmentFirstStart = true;

    /**
     * 获取路径的常量类
     */

    public static class URL {

        /**
         * Evaluated once, when URL is first loaded. The three paths below are built from it at
         * that moment, so assigning a new SDCARD_PATH later leaves them unchanged.
         */
        public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        /**
         * Each directory path ends with a slash so that a file name can be appended directly.
         */
        public static String PPT_SAVE_PATH = SDCARD_PATH + "/ClassAssistant/PPT/";
        public static String LOG_PATH = SDCARD_PATH + "/ClassAssistant/Log/";
        public static String CAMERA_SAVE_PATH = SDCARD_PATH + "/ClassAssistant/CAMERA/";   //Environment.getExternalStorageDirectory()下的路径

    }


    /**
     * key的常量
     */
    public static class KEY {
        public static final float TOUCH_TOLERANCE = 4;
        public static final String CRASH = "crash";

        /**
         * Four distinct stream type codes, 0 to 3.
         */
        public static final int STREAM_UNKNOWN = 0;
        public static final int STREAM_RTMP = 1;
        public static final int STREAM_RTSP = 2;
        public static final int STREAM_HTTP = 3;
        public static final String RTMP_PATH = "RTMP_PATH";

        public static final String SELECTED_POSITION = "selected_position";
        public static final String FILE_PATH = "file_path";

        public static final String POSTIL_MODEL = "postil_model";
        public static final String MIRROR_MODE = "mirror_mode";
        public static final String MiRROR_STOP = "mirror_stop";

        /**
         * Quality as indices 0 to 2, separate from the byte codes ASYNC_QUALITY_LOW to
         * ASYNC_QUALITY_HIGH in HEX, which run from 1 to 3.
         */
        public static final int MIRROR_QUALITY_480 = 0;
        public static final int MIRROR_QUALITY_720 = 1;
        public static final int MIRROR_QUALITY_1080 = 2;

        public static final String MIRROR_QUALITY_MOBILE = "mirror_quality_mobile";
        public static final String MIRROR_QUALITY_PC = "mirror_quality_pc";

        /**
         * Request codes 0 to 2 are distinct, so each activity result can be matched to the request
         * that started it.
         */
        public static final int REQUEST_CODE_SCANNER = 0;
        public static final int REQUEST_CODE_CHOOSEFILE = 1;
        public static final int REQUEST_CODE_POSTIL = 2;
    }

    public static class LVSERVICE {
        /**
         * Mutable flag that starts as false and is shared by every reader.
         */
        public static boolean DISCONNECT = false;
    }

    public static class PREVIEW {
        public static String CLICEPOSITION = "clickposition";
        public static String FILEPATHS = "filepaths";
    }

    public static class PCIP {
        /**
         * Has no initial value, so it is null until some code assigns it.
         */
        public static String GETPCIP;
    }

    /**
     * Java bytes are signed and range from -128 to 127, so codes above 0x7F are written as
     * negatives. For example, 0xFE is 254, and 254 - 256 = -2, the value of
     * TOUCH_COORDINATE_TO_PC.
     */
    public static class HEX {

        public static final byte POSTIL_SPOT_LIGHT_CLOSE_FROM_PC = 0x5B;

        public static final byte LOGIN = 0x01;

        public static final byte PC_RESTART = 0x03;
        public static final byte PC_SHUTDOWN = 0x02;
        /**
         * 0x01 also belongs to LOGIN and many other names here, so the same byte means different
         * things in different fields.
         */
        public static final byte PC_UNREGISTER = 0X01;
        public static final byte PC_SHUTDOWN_CONTROL = 0x1F;
        public static final byte TOUCH_COORDINATE_TO_PC = -2; //0xFE;

        public static final byte TOUCH_COORDINATE_TO_MOBILE = -1;//0xFF;

        /**
         * 0xAA is 170, and 170 - 256 = -86.
         */
        public static final byte CONNECT = -86;//0xAA;

        public static final byte INTS_EXIT = 0x1C;

        public static final byte INTS_EXIT_FROM_PC = 0x5D;
        public static final byte SWITCH2PEN = 0x55;
        public static final byte SWITCH2SELECT = 0x56;
        public static final byte PPT_PAGE_CHANGE = 0x5A;
        public static final byte SWITCH2UNDO = 0x58;
        public static final byte PPT_PLAY_EXIT_FROM_PC = 0x57;
        public static final byte POSTIL_MODE_WINDOW = 0x01;
        public static final byte POSTIL_MODE_PPT = 0x02;
        public static final byte POSTIL_MODE_PIC = 0x03;
        public static final byte POSTIL_MODE_INTS = 0x04;
        public static final byte PPT_PLAY_JUMP = 0x14;

        public static final byte HEART_BEAT = -3; //0xFD;

        public static final byte MIRROR_START = 0x22;
        public static final byte MIRROR_STOP = 0x23;

        /*  设备型号 */
        public static final byte DEVCICE_MODEL = 0x24;

        /*  屏广退出 */
        public static final byte EXIT_FROM_MOBILE = 0x21;
        /**
         * Written in decimal: 92 is 0x5C, between POSTIL_SPOT_LIGHT_CLOSE_FROM_PC at 0x5B and
         * INTS_EXIT_FROM_PC at 0x5D.
         */
        public static final byte EXIT_FROM_PC = 92;

        /* 投屏退出 */
        public static final byte MIRROR_STOP_FROM_PC = 0x5F;
        /* 投屏开始结果 */
        public static final byte MIRROR_START_FAIL = 0x01;
        /**
         * A result byte of zero means success and 0x01 means failure.
         */
        public static final byte MIRROR_START_SUCCESS = 0x00;

        /*   投屏 画质 */
        public static final byte ASYNC_QUALITY_LOW = 0x01;
        public static final byte ASYNC_QUALITY_MIDDLE = 0x02;
        public static final byte ASYNC_QUALITY_HIGH = 0x03;
        public static final byte ASYNC_SCREEN_QUALITY_FROM_PC = 0x20;

        /**
         * 0xAB is 171, and 171 - 256 = -85, one above CONNECT's -86.
         */
        public static final byte MUTICAST_END = -85; //  0xAB

        /* 触屏状态
         * 1：按下
         * 2：移动
         * 3：抬起 */
        public static final byte TOUCH_STATE_DOWN = 1;
        public static final byte TOUCH_STATE_MOVE = 2;
        public static final byte TOUCH_STATE_UP = 3;


        /**
         * 菜单操作
         * 1：切换菜单
         * 2：关闭菜单
         * 3：返回主页
         */
        public static final byte TOUCHPAD_MENU_SWITCH = 1;
        public static final byte TOUCHPAD_MENU_CLOSE = 2;
        public static final byte TOUCHPAD_MENU_HOME = 3;


        /**
         * PPT 播放结果
         */
        public static final byte PPT_PLAY_RESULT_NEXT = 2;
        /**
         * The four play results take the values 0 to 3, with ANIM as 0.
         */
        public static final byte PPT_PLAY_RESULT_PRE = 1;
        public static final byte PPT_PLAY_RESULT_JUMP = 3;
        public static final byte PPT_PLAY_RESULT_ANIM = 0;

        public static final byte PLAY_PPT = 0x04;

        public static final byte PIC_PAGE_CHANGE = 0x54;
        public static final byte PIC_POSTIL_EXIT_TO_MOBILE = 0x51;

        public static final byte PPT_PLAY_EXIT = 0x15;
        public static final byte POSTIL_INTS_EXIT = 0x02;
        public static final byte PEN_RED = 0x01;
        public static final byte PEN_YELLOW = 0x02;
        public static final byte PEN_BLUE = 0x03;

        public static final byte POSTIL_PPT_ENTER = 0x12;
        public static final byte PIC_POSTIL_EXIT = 0x19;

        public static final byte POSTIL_SPOT_LIGHT = 0x0F;
        public static final byte POSTIL_SPOT_LIGHT_OPEN = 0x01;
        public static final byte POSTIL_SPOT_LIGHT_CLOSE = 0x02;
        public static final byte POSTIL_SPOT_LIGHT_ZOOM = 0x10;
        public static final byte POSTIL_SPOT_LIGHT_MOVE = 0x1A;
        public static final byte POSTIL_UNDO = 0x08;
        public static final byte UNDO_SINGLE = 0x01;
        public static final byte UNDO_ALL = 0x02;

        public static final byte PIC_PLAY_JUMP = 0x0E;
        public static final byte PPT_PLAY_NEXT_PRE = 0x13;
        public static final byte PIC_PLAY_JUMP_PRE = 0x01;
        public static final byte PIC_PLAY_JUMP_NEXT = 0x02;
        public static final byte PIC_PLAY_JUMP_INDEX = 0x03;

        /* 同屏 */
        public static final byte SAME_SCREEN_ENTER = 2;
        /**
         * These codes are decimal, unlike most codes here, which are hex; SAME_SCREEN_EXIT is 10,
         * which is 0x0A.
         */
        public static final byte SAME_SCREEN_INPUT = 9;
        public static final byte SAME_SCREEN_EXIT = 10;
        public static final byte AGAIN__SLIDEORLIVE = 96;
        public static final byte ADDRESS_BROADCAS = 0x00;
        public static final byte WB_QUICK_RIGHT_START = 0x38;
        public static final byte WB_QUICK_LEFT_START = 0x30;
        public static final byte TOUCHPAD_MENU = 0x18;

        public static final byte PIC_PAGE_PRE = 1;
        public static final byte PIC_PAGE_NEXT = 2;
        public static final byte PIC_PAGE_INDEX = 3;
        /*  *******************  文件传送 **************/
        public static final byte FILE_UPLOAD_SUCCESS = 89;

        public static final byte POSITIL_INTS_ENTER = 30;

        public static final byte TOUCHPAD_MOVE = 23;

        public static final byte POSTIL_EXIT = 29;

        public static final byte TOUCHPAD_BUTTOM = 22;
        /**
         * Value 3 is shared with PEN_BLUE, PIC_PAGE_INDEX and others, so the field it is sent in
         * decides its meaning.
         */
        public static final byte FILE_UPLOAD = 3;

        public static final byte PLAY_INTS = 5;

        public static final byte POSTIL_PPT_EXIT = 1;


        public static final byte POSTIL_PEN = 6;
        /**
         * Colours 1 to 3 match PEN_RED, PEN_YELLOW and PEN_BLUE above, and LASER adds 4.
         */
        public static final byte POSTIL_PEN_RED = 1;
        public static final byte POSTIL_PEN_YELLOW = 2;
        public static final byte POSTIL_PEN_BLUE = 3;
        public static final byte POSTIL_PEN_LASER = 4;

        public static final byte POSTIL_STATUS_SELECTED = 1;
        public static final byte POSTIL_STATUS_NORMAL = 2;

        public static final byte RET_PWD_FAILURE = 0x01;
        public static final byte RET_DEVICE_BUSY = 0x02;

        /**
         * Three acknowledgement codes, 0 to 2.
         */
        public static final byte ACK_NEED = 1;
        public static final byte ACK_NONE = 0;
        public static final byte ACK_REPLY = 2;


    }

    public static class MODE {
        public static final int MIRROR_FOR_WB = 161;
        public static final int MIRROR_FOR_OTHER = 162;
    }

    /**
     * 视频相关配置
     */
    public static class CONFIG {
        /**
         * MIME type for H.264 video, as used by Android's MediaCodec.
         */
        public static final String VIDEO_MIME = "video/avc";
        /**
         * 500 * 1024 = 512000 bytes.
         */
        public static final int BUFFER_LENGTH = 500 * 1024;
        public static final int INTERVAL = 33;
    }

}
