package com.solmera.fbsdk.bean;

/**
 * A server answer: msg is the reason on a refusal.
 */
public class GenBean {
	public int ret;
	/**
	 * Kept as Object so Gson can hold any JSON here: the payload when ret is 0, otherwise the
	 * refusal text.
	 */
	public Object msg;
}
