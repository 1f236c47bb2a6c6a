package com.talsavio.imagegrab19;

public interface ISelect {
	/** 网格中 position 处的选择框被点击 */
	void handleSelected(int position);
}
