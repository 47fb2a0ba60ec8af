/*
 * One pay channel: PayUtils sends type as the order's pay_type.
 */
package com.solmera.fbsdk.bean;

public class PayChannelInfo {
	public String type;
	public String title;
	public String pic;
}
