/*
 * Callback that receives the current and total data lengths while organization data is parsed.
 */
package com.dh.mm.android.client;

public interface IGetOrganizationListener {
	/**
	 * 组织列表数据解析进度回调函数
	 */
	public int onGetOrganizationProgress(int curDataLen, int totalDataLen);
}
