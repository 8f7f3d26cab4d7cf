package org.cocos2dx.lib;

import android.app.Activity;

/**
 * 替身：Cocos2d-x 引擎的 Activity。引擎本身不在此重建，这里只是一个普通的 Activity，
 * 让游戏的 Activity 能在没有引擎的情况下运行。
 */
public class Cocos2dxActivity extends Activity {
}
