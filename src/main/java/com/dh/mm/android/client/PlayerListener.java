package com.dh.mm.android.client;

/**
 * Player reports only stoped with code 2, from onDisconnect.
 */
public interface PlayerListener
{
	/**
	 * 码流改变状态
	 * 
	 * @param flg 播放器标识
	 * @param state 播放状态
	 * @param code 原因 2 网络问题导致关闭流有停止
	 */
	abstract void playStateChange(int flg, Player.PlayerState state, int code);
}
