/*
 * Plain settings holder: PayUtils prefixes request paths with url and sends app_secret as secret.
 */
package com.solmera.fbsdk.bean;

/**
 * The SDK's settings, read from assets/config/config.xml.
 */
public class ConfigBean {
	public String app_secret;
	public String google_id;
	public String product_icon_path;
	public String platform;
	public String url;
	public boolean isdebug;
	public String package_name;
	public int attempt_num;
}
