/*
 * Static helpers for preferences, toasts and file names that all use one Context. setContext must
 * run before any other call. Preferences are private to the app, and writes use commit, which
 * blocks until the value is saved.
 */
package com.talsavio.imagegrab19.util;

import android.content.Context;
import android.widget.Toast;

import java.util.Map;

public class SPUtils {
	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	public static void writeData(String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static Map<String, ?> getAll(String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll();
	}

	public static void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 网址最后一个/之后的文件名
	 */
	public static String cutImagePath(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
