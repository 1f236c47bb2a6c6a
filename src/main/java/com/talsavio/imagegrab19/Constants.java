/*
 * Static state shared across the app: the download folder path, the grid's display mode, a
 * select-all flag and batch-download counters.
 */
package com.talsavio.imagegrab19;

import android.os.Environment;

public class Constants {
	/** 图片下载文件夹 */
	public static final String SAVE_DIR = Environment.getExternalStorageDirectory() + "/imagegrab";
	/** 0: 网格显示抓到的图片; 1: 网格显示下载文件夹 */
	public static int state = 0;
	public static boolean selectedAll = false;
	/** 批量下载的总数与已完成数 */
	public static int num_max = 0;
	public static int num_curr = 0;
}
