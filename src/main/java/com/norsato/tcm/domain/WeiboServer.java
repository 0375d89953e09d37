/*
 * One share target as a screen shows it: an id, a label, a state drawable, the WeiboService that
 * does the work, and two flags. checked holds the current choice and configed records whether the
 * user changed that choice. isBound asks the service whether it holds a token.
 */
package com.norsato.tcm.domain;

import android.graphics.drawable.StateListDrawable;

import com.norsato.tcm.service.impl.WeiboService;

/**
 * A social network offered for sharing: its label and check drawable, its service, and the
 * user's choice. T is the form the posts are handed over in.
 */
public class WeiboServer<T> {
	private String id;
	private String label;
	private StateListDrawable drawable;
	private WeiboService service;
	private boolean checked;
	private boolean configed;// 用户是否已手动设置过

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public StateListDrawable getDrawable() {
		return drawable;
	}
	public void setDrawable(StateListDrawable drawable) {
		this.drawable = drawable;
	}
	public WeiboService getService() {
		return service;
	}
	public void setService(WeiboService service) {
		this.service = service;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public boolean isConfiged() {
		return configed;
	}
	public void setConfiged(boolean configed) {
		this.configed = configed;
	}

	/**
	 * Bound when its service holds a token for the current user.
	 */
	public boolean isBound() {
		// With no service set, the target counts as unbound instead of failing.
		return service != null && service.hasBound();
	}
}
