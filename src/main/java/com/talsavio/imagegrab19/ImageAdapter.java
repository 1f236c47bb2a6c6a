/*
 * Grid adapter that shows each entry of its own list of image paths, with a checkbox per cell.
 * Selection lives in checkList, keyed by position, and is kept the same size as the list by
 * setList and addList. A box click goes to the ISelect callback, which decides what changes, and
 * showImage loads either a web URL or a local file.
 */
package com.talsavio.imagegrab19;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ISelect iSelect;
	/**
	 * The adapter's own copy, so later changes to the caller's list do not show here until setList
	 * or addList is called.
	 */
	private List<String> list = new ArrayList<String>();
	/** 每个位置是否选中, 每个位置都有一项 */
	private Map<Integer, Boolean> checkList = new HashMap<Integer, Boolean>();

	public ImageAdapter(Context context) {
		this.context = context;
	}

	public void setiSelect(ISelect iSelect) {
		this.iSelect = iSelect;
	}

	/** 保存一份自己的拷贝, MainActivity 会向它自己的列表和这里分别追加 */
	public void setList(List<String> list) {
		// Copying and then rebuilding checkList makes every position start unselected.
		this.list = new ArrayList<String>(list);
		initCheckList();
	}

	public void addList(List<String> more) {
		for (String s : more) {
			// The key is the index the new item is about to take: with 3 items, adding two gives
			// keys 3 and 4, both false.
			checkList.put(list.size(), false);
			list.add(s);
		}
	}

	public Map<Integer, Boolean> getCheckList() {
		return checkList;
	}

	public void setCheckList(boolean checked) {
		// Covers only positions 0 to size-1, so it keeps one entry per item when called after
		// initCheckList has cleared the map.
		for (int i = 0; i < list.size(); i++) {
			checkList.put(i, checked);
		}
	}

	public void initCheckList() {
		// Clearing first drops keys beyond the current list size, which setCheckList alone would
		// leave behind.
		checkList.clear();
		setCheckList(false);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item, null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_img);
		showImage(context, list.get(position), iv);
		CheckBox box = (CheckBox) convertView.findViewById(R.id.right_box);
		// The box state is redrawn from checkList on every call, because a recycled convertView
		// may carry another position's state.
		box.setChecked(checkList.get(position));
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setiSelect must have been called before any box is clicked, since iSelect is
				// used without a check.
				iSelect.handleSelected(position);
			}
		});
		return convertView;
	}

	/** 显示一张图片: 网址, 或下载文件夹中的本地路径 */
	public static void showImage(Context context, String path, ImageView iv) {
		Picasso.with(context).load(path.startsWith("http") ? path : "file://" + path).into(iv);
	}
}
