/*
 * Plain holder of three string values and two int flags, kept in public fields.
 */
package com.solmera.fbsdk.bean;

public class ResultInfo {
	public String kingnetid;
	public String token;
	public String current_fbid;
	public int is_custom;
	public int is_ucenter;

}
