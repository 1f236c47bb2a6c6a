/*
 * Full-screen viewer for one image out of the array given in the "url" extra, starting at the
 * "pos" extra, which defaults to 0. All touches go to a GestureDetector: a scroll moves the image
 * with the finger, and a mostly horizontal fling calls show with the next or previous index. show
 * ignores indexes outside the array, resets the drag offset and updates the page counter.
 */
package com.z.dragimageviewapplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsavio.imagegrab19.ImageAdapter;
import com.talsavio.imagegrab19.R;

/**
 * 全屏显示一张图片: 手指拖动图片, 左右滑动切换上一张/下一张
 */
public class DragImageActivity extends Activity {
	ImageView iv;
	TextView tv_pageno;
	String[] urls;
	int pos;
	GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_drag_image);
		iv = (ImageView) findViewById(R.id.iv_big_pic);
		tv_pageno = (TextView) findViewById(R.id.tv_pageno);
		urls = getIntent().getStringArrayExtra("url");
		pos = getIntent().getIntExtra("pos", 0);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true makes onTouchEvent report the down event as handled.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The scroll distance is the previous point minus the current one, so subtracting
				// it moves the image the same way as the finger.
				iv.setTranslationX(iv.getTranslationX() - dx);
				iv.setTranslationY(iv.getTranslationY() - dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// A fling counts only when it is more horizontal than vertical; a negative vx
				// (moving left) goes to the next image.
				if (Math.abs(vx) > Math.abs(vy))
					show(vx < 0 ? pos + 1 : pos - 1);
				return true;
			}
		});
		show(pos);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	private void show(int p) {
		// Flinging past either end does nothing: at 3 of 3, a further left fling leaves pos at 2.
		if (p < 0 || p >= urls.length)
			return;
		pos = p;
		// Resets any drag so the new image starts centred.
		iv.setTranslationX(0);
		iv.setTranslationY(0);
		ImageAdapter.showImage(this, urls[pos], iv);
		// Shows a one-based count, e.g. pos 1 of 3 gives "2/3".
		tv_pageno.setText((pos + 1) + "/" + urls.length);
	}
}
