/*
 * One product: PayUtils copies the picked productid into the pay arguments.
 */
package com.solmera.fbsdk.bean;

public class ProductInfo {
	public String productid;
	public String title;
}
