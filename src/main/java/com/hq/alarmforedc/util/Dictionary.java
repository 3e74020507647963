package com.hq.alarmforedc.util;

/**
 * A spinner option: the code that is stored and sent, and the text that is shown.
 */
public class Dictionary {
	private String id;
	private String text;

	public Dictionary(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String GetID() {
		return id;
	}

	/**
	 * The spinner displays toString, so users see the text while GetID gives the stored code.
	 */
	@Override
	public String toString() {
		return text;
	}
}
