package com.wt.richcatcloud.pro;

import android.os.Environment;

import java.io.File;

/**
 * SD卡根目录
 */
public class BaseSDPath {
    /**
     * SD卡根目录
     */
    public final static String SD_DIR = Environment.getExternalStorageDirectory() + File.separator;
    /**
     * 根目录文件
     */
    public final static String BASD_FILE_DIR = "TreasureFriends" + File.separator;
    /**
     * 所有文件根目录
     */
    public final static String BASE_SDCARD_PATH = SD_DIR + BASD_FILE_DIR;
    /**
     * 图片的文件目录
     */
    public final static String BASE_IMG_PATH = BASE_SDCARD_PATH + "images/";
    /**
     * 系统相册路径
     */
    public final static String BASE_ALBUM_IMG_PATH = SD_DIR + "DCIM/Camera/";
    /**
     * 文件根目录
     */
    public final static String BASE_FILE_PATH = BASE_SDCARD_PATH + "files/";
    /**
     * 视频
     */
    public final static String BASE_VIDEO_PATH = BASE_SDCARD_PATH + "videos/";
    /**
     * 音频
     */
    public final static String BASE_MUSIC_PATH = BASE_SDCARD_PATH + "music/";
}
