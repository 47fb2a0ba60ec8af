/*
 * Supplies rows for a list of products, each showing the product title, an icon and an optional
 * multiplier badge. The icon and badge do not depend on the product. The icon comes from the path
 * in the LoginUtils config or falls back to "pay_default", and the badge comes from
 * charge_multiple in the payment args held by PayUtils, so all rows share them. desc() releases
 * the context and the list.
 */
package com.solmera.fbsdk.bean;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.PayUtils;
import com.solmera.fbsdk.utils.ResourceUtil;
import com.solmera.fbsdk.utils.StringUtils;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	private Context mContext;
	private List<ProductInfo> products;

	public List<ProductInfo> getProducts() {
		return products;
	}

	public void setProducts(List<ProductInfo> products) {
		this.products = products;
	}

	public ProductAdapter(Context context, List<ProductInfo> products) {
		this.mContext = context;
		this.products = products;

	}

	public int getCount() {
		return products != null ? products.size() : 0;
	}

	public Object getItem(int position) {
		return products != null ? products.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					ResourceUtil.getLayoutId(mContext, "product_adapter_item"),
					null);
		}
		ImageView product_icon_iv = (ImageView) convertView.findViewById(ResourceUtil.getId(mContext, "product_icon_iv"));
		TextView product_tv = (TextView) convertView.findViewById(ResourceUtil.getId(mContext, "product_tv"));
		ImageView product_multi_iv = (ImageView) convertView.findViewById(ResourceUtil.getId(mContext, "product_multi_iv"));
		final ProductInfo product = products.get(position);
		
		// Appending "" turns the title into a string, and a null title is shown as "null".
		product_tv.setText(product.title + "");
		// With no config loaded yet, or an empty product_icon_path, the bundled pay_default
		// drawable is used instead.
		if (LoginUtils.getInstance().mConfigBean != null) {
			if (!StringUtils.isEmpty(LoginUtils.getInstance().mConfigBean.product_icon_path)) {
				// The path is parsed as a URI and loaded by the ImageView itself.
				product_icon_iv.setImageURI(Uri.parse(LoginUtils.getInstance().mConfigBean.product_icon_path));
			} else {
				product_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "pay_default"));
			}
		}else{
			product_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "pay_default"));
		}
		// Requires PayUtils to hold payment args before the list is shown, since getArgs() is read
		// for every row.
		if (PayUtils.getInstance().getArgs().charge_multiple<= 1) {
			product_multi_iv.setVisibility(View.GONE);
		}else{
			// Both branches set visibility because rows are recycled. Example: a charge_multiple
			// of 2 loads the drawable named "double_pay_icon_2".
			product_multi_iv.setVisibility(View.VISIBLE);
			product_multi_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "double_pay_icon_"+PayUtils.getInstance().getArgs().charge_multiple));
		}
		return convertView;
	}
	/**
	 * Clears the caller's list as well and drops the context, so getView cannot run afterwards.
	 */
	public void desc(){
		if(mContext!=null){
			mContext = null;
		}
		if(products!=null){
			products.clear();
			products = null;
		}
	}

}
