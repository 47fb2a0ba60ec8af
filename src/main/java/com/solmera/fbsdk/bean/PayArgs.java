/*
 * Serializable bundle of the arguments for one payment request. Most values are public fields read
 * and written directly, while product id, imei and agent id are private behind accessors.
 */
package com.solmera.fbsdk.bean;

import java.io.Serializable;

public class PayArgs implements Serializable {
	private static final long serialVersionUID = 1L;
	public String resource_id = "";
	public String taocan_type = "0";// 套餐类型，默认为0
	public String uid = "";
	public String sid = "";
	public String openuid="";
	private String productid = "";
	private String imei = "";
	/**
	 * Has a getter but no setter, so it keeps this default unless the full constructor supplies
	 * another value.
	 */
	private String agentid = "googleplay_tw";
	public String appExtra1 = "";
	public String appExtra2 = "";
	public String app_callback_url = "";
	/**
	 * Multiplier read by ProductAdapter, where values of 1 or less hide the badge. Neither
	 * constructor sets it, and toString leaves it out.
	 */
	public int charge_multiple = 1;
	
	public PayArgs(){
		
	}

    /**
     * Fills every field except taocan_type and charge_multiple, which keep their defaults.
     */
    public PayArgs(String resource_id, String uid, String sid,String openuid,
			String productid, String imei, String agentid, String appExtra1,
			String appExtra2, String app_callback_url) {
		super();
		this.resource_id = resource_id;
		this.uid = uid;
		this.sid = sid;
		this.openuid = openuid;
		this.productid = productid;
		this.imei = imei;
		this.agentid = agentid;
		this.appExtra1 = appExtra1;
		this.appExtra2 = appExtra2;
		this.app_callback_url = app_callback_url;
	}

	@Override
	public String toString() {
		return "PayArgs [resource_id=" + resource_id + ", taocan_type="
				+ taocan_type + ", uid=" + uid + ", sid=" + sid + ", openuid="
				+ openuid + ", productid=" + productid
				+ ", imei=" + imei + ", agentid=" + agentid + ", appExtra1="
				+ appExtra1 + ", appExtra2=" + appExtra2
				+ ", app_callback_url=" + app_callback_url + "]";
	}
	public String getProductid() {
		return productid;
	}
	public void setProductid(String productid) {
		this.productid = productid;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getAgentid() {
		return agentid;
	}

}
