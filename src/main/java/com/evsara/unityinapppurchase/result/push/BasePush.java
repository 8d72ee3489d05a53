package com.evsara.unityinapppurchase.result.push;

import com.evsara.unityinapppurchase.IabPlugin;

/**
 * A push message's payload: what its notification shows, and the level of the message that
 * carried it.
 */
public class BasePush {
	String title;
	String message;
	int level;

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return IabPlugin.getGson().toJson(this);
	}
}
