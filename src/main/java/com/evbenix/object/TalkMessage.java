/*
 * A plain holder for one chat message as MessageService stores it. A new message defaults to type
 * 1, an empty openid and weather, and an isFail and duration of 0.
 */
package com.evbenix.object;

// 一条聊天消息
public class TalkMessage {

	private String text;
	private String ref;
	private int type = 1;
	private String openid = "";
	private String time;
	/**
	 * The boxed Integers can be set to null, and MessageService.add then passes null into the row.
	 */
	private Integer isFail = 0;
	private Integer duration = 0;
	/**
	 * MessageService saves this value in its other column.
	 */
	private String weather = "";

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public Integer getIsFail() {
		return isFail;
	}

	public void setIsFail(Integer isFail) {
		this.isFail = isFail;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}
}
