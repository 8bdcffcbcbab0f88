package com.talvetra.library.threadpool.taskitem.bgTask;

/**
 * Progressable 可計算百分比的 可由taskitem實作
 *
 */
public interface Progressable {
	/**
	 * 取得進度百分比，0 -- 100
	 * @return 進度
	 */
	public int getProgress();
}
