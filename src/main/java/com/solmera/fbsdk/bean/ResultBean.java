/*
 * Server answer shape: a ret code with a ResultInfo msg.
 */
package com.solmera.fbsdk.bean;

public class ResultBean {
	public int ret;
	public ResultInfo msg;
}
