/*
 * Carries a dialog's title and text as the obj of a handler Message.
 */
package org.cocos2dx.ofm;

public class DialogMessage {
	public String title;
	public String msg;
}
