/*
 * Supplies rows for a list of payment channels, each showing a drawable icon and the channel title
 * from a PayChannelInfo. Icons are looked up by name through ResourceUtil, using the channel's pic
 * file name or falling back to "channel_default". desc() releases the context and clears the list
 * once the adapter is no longer used.
 */
package com.solmera.fbsdk.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmera.fbsdk.utils.ResourceUtil;
import com.solmera.fbsdk.utils.StringUtils;

import java.util.List;

public class PayChannelAdapter extends BaseAdapter {

	private Context mContext;
	private List<PayChannelInfo> payChannels;

	public List<PayChannelInfo> getPayChannels() {
		return payChannels;
	}

	/**
	 * Only swaps the reference; the shown rows change after notifyDataSetChanged is called.
	 */
	public void setPayChannels(List<PayChannelInfo> payChannels) {
		this.payChannels = payChannels;
	}

	public PayChannelAdapter(Context context, List<PayChannelInfo> channels) {
		this.mContext = context;
		this.payChannels = channels;

	}

	public int getCount() {
		return payChannels != null ? payChannels.size() : 0;
	}

	public Object getItem(int position) {
		return payChannels != null ? payChannels.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					ResourceUtil.getLayoutId(mContext, "channel_adapter_item"),
					null);
		}
		ImageView channel_icon_iv = (ImageView) convertView
				.findViewById(ResourceUtil
						.getId(mContext, "channel_icon_iv"));
		TextView name_tv = (TextView) convertView.findViewById(ResourceUtil
				.getId(mContext, "name_tv"));
		
		// The channel is read straight from the list, so position must be below getCount.
		final PayChannelInfo channel = payChannels.get(position);
		if (!StringUtils.isEmpty(channel.pic)) {
			// 去掉图片名的4个字符扩展名
			String filename = channel.pic.substring(0,channel.pic.length()-4);
			channel_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, filename));
		}else{
			channel_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "channel_default"));
		}
		name_tv.setText(channel.title);
		return convertView;
	}
	/**
	 * Clears the list the adapter was given, which the caller may still hold, and leaves getCount
	 * at 0.
	 */
	public void desc(){
		if(mContext!=null){
			mContext = null;
		}
		if(payChannels!=null){
			payChannels.clear();
			payChannels = null;
		}
	}


}
