/*
 * Runs an in-app purchase through one shared instance. The game sets a listener and the pay
 * arguments first. doPay then fetches products and channels and shows the products in a dialog
 * list, which switches to channels after a pick; the chosen pair is ordered and PayWebActivity is
 * opened. Each request goes through post, which adds the secret and the login token from
 * LoginUtils, POSTs on a new thread, and handles the answer on the calling thread's Looper. desc
 * closes everything and drops the instance.
 */
package com.solmera.fbsdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solmera.fbsdk.PayWebActivity;
import com.solmera.fbsdk.bean.ConfigBean;
import com.solmera.fbsdk.bean.GenBean;
import com.solmera.fbsdk.bean.PayArgs;
import com.solmera.fbsdk.bean.PayChannelAdapter;
import com.solmera.fbsdk.bean.PayChannelInfo;
import com.solmera.fbsdk.bean.ProductAdapter;
import com.solmera.fbsdk.bean.ProductInfo;
import com.solmera.fbsdk.inters.PayCallbackInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayUtils {
	/**
	 * Created on the first getInstance call. desc sets it back to null, so the next call builds an
	 * empty instance.
	 */
	private static PayUtils mPayUtils;
	private PayCallbackInterface mPayCallbackInterface;
	/**
	 * Set only by initPayArgs. doPay and order read it with no null check, so initPayArgs must run
	 * before doPay.
	 */
	private PayArgs args;
	/**
	 * Reused across requests: each new loading dialog replaces the previous one, which
	 * getLoadingDialog dismisses.
	 */
	private Dialog httpLoadingDialog;
	private Dialog payDialog;
	private ProductAdapter productAdapter;
	private PayChannelAdapter payChannelAdapter;

	/**What /m/mapp/payInfo lists*/
	private static class PayInfo {
		/**
		 * Gson fills these by field name, so they must match the keys in the payInfo answer's msg.
		 * The dialog rows index straight into these lists.
		 */
		List<ProductInfo> products;
		List<PayChannelInfo> channels;
	}

	private PayUtils(){
	}
	public static PayUtils getInstance(){
		if(null==mPayUtils){
			mPayUtils = new PayUtils();
		}
		return mPayUtils;
	}
	public void setOnPayListener(PayCallbackInterface payCallbackInterface){
		this.mPayCallbackInterface = payCallbackInterface;
		// PayWebActivity gets the listener through its static field, so the web pay screen reports
		// to the same listener.
		PayWebActivity.mPayCallbackInterface = payCallbackInterface;
	}
	public void initPayArgs(Context context,PayArgs payArgs){
		this.args = payArgs;
		// Stamps the device id from StringUtils into the arguments, where order later sends it as
		// imei.
		args.setImei(StringUtils.getDeviceNo(context));
	}
	public PayArgs getArgs(){
		return args;
	}
	/**
	 * Lists the products, then the pay channels, and orders the chosen pair
	 */
	public void doPay(final Context context){
		// Only sid and resource_id are put here; post adds secret and token.
		Map<String,String> params = new HashMap<String,String>();
		params.put("sid", args.sid);
		params.put("resource_id", args.resource_id);
		post(context, "/m/mapp/payInfo", params, new Handler.Callback(){
			public boolean handleMessage(Message msg){
				Gson gson = new Gson();
				// post leaves the parsed msg as a plain Object tree in msg.obj. toJsonTree
				// followed by fromJson re-reads that tree as a PayInfo.
				showProducts(context, gson.fromJson(gson.toJsonTree(msg.obj), PayInfo.class));
				return true;
			}
		});
	}
	private void showProducts(final Context context,final PayInfo info){
		// The style is looked up by name at run time. Resources.getIdentifier gives 0 for an
		// unknown name.
		payDialog = new Dialog(context, ResourceUtil.getStyleId(context, "myDialog"));
		final ListView listView = new ListView(context);
		productAdapter = new ProductAdapter(context, info.products);
		payChannelAdapter = new PayChannelAdapter(context, info.channels);
		// A single ListView serves both steps. It starts with the products, and the click handler
		// swaps in the channels.
		listView.setAdapter(productAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The adapter being shown tells which step the click belongs to. For example,
				// tapping row 1 while products are shown stores products[1].productid and switches
				// to channels. Tapping a row while channels are shown places the order with that
				// channel.
				if(parent.getAdapter()==productAdapter){
					args.setProductid(info.products.get(position).productid);
					listView.setAdapter(payChannelAdapter);
				}else{
					order(context, info.channels.get(position));
				}
			}
		});
		payDialog.setContentView(listView);
		payDialog.show();
	}
	private void order(final Context context,final PayChannelInfo channel){
		// Sends the whole pay argument set plus the chosen channel's type. In doPost, any null
		// field goes out as the text "null".
		Map<String,String> params = new HashMap<String,String>();
		params.put("resource_id", args.resource_id);
		params.put("taocan_type", args.taocan_type);
		params.put("uid", args.uid);
		params.put("sid", args.sid);
		params.put("openuid", args.openuid);
		params.put("productid", args.getProductid());
		params.put("imei", args.getImei());
		params.put("agentid", args.getAgentid());
		params.put("appExtra1", args.appExtra1);
		params.put("appExtra2", args.appExtra2);
		params.put("app_callback_url", args.app_callback_url);
		// An int, so it is turned into text before going into the string map.
		params.put("charge_multiple", args.charge_multiple+"");
		params.put("pay_type", channel.type);
		post(context, "/m/mapp/order", params, new Handler.Callback(){
			public boolean handleMessage(Message msg){
				// Once the order is accepted, the picker closes and PayWebActivity starts with a
				// payurl extra taken from the channel.
				payDialog.dismiss();
				Intent intent = new Intent(context, PayWebActivity.class);
				intent.putExtra("payurl", channel.type);
				context.startActivity(intent);
				return true;
			}
		});
	}
	/**
	 * POSTs to the server with the secret and the login token, under the loading dialog; an
	 * accepted answer's msg goes to onAnswer, a refusal's msg is shown and the pay fails
	 */
	private void post(final Context context,String path,final Map<String,String> params,final Handler.Callback onAnswer){
		// With no network, only a toast is shown: nothing is sent, and the pay listener is not
		// told.
		if(!HttpUtils.isNetworkAvailable(context)){
			DialogUtils.showToast(context, StringUtils.getLocalizedString(context, "com_solmera_fbsdk_no_network_text"));
			return;
		}
		ConfigBean config = LoginUtils.getInstance().mConfigBean;
		// Paths are appended to the configured base url, for example url + "/m/mapp/order".
		final String url = config.url+path;
		// These are put after the caller's keys, so they overwrite any same-named entries, and
		// they end up in the caller's map too.
		params.put("secret", config.app_secret);
		params.put("token", LoginUtils.getInstance().currToken);
		httpLoadingDialog = DialogUtils.getLoadingDialog(context, httpLoadingDialog, "加載中...");
		httpLoadingDialog.show();
		// The no-argument Handler binds to the calling thread's Looper. When post is called from
		// the UI thread, the answer can therefore touch dialogs safely.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				httpLoadingDialog.dismiss();
				String result = (String) msg.obj;
				// Three cases count as a refusal or failure: a null body from a failed POST, an
				// empty body, or any ret other than 0. For example, ret 0 passes msg on to
				// onAnswer, while ret 1 shows msg as a toast.
				GenBean bean = StringUtils.isEmpty(result)?null:new Gson().fromJson(result, GenBean.class);
				if(bean!=null && bean.ret==0){
					// The parsed msg replaces the raw body in the same Message, so onAnswer reads
					// msg.obj as the answer's msg.
					msg.obj = bean.msg;
					onAnswer.handleMessage(msg);
				}else{
					// Only a parsed refusal has a reason to show. A failed request shows no toast
					// but still reports a pay failure.
					if(bean!=null){
						DialogUtils.showToast(context, (String) bean.msg);
					}
					if(mPayCallbackInterface!=null){
						mPayCallbackInterface.onPayFailure();
					}
				}
			}
		};
		// doPost blocks, so it runs on a fresh thread. Its result, null on failure, comes back
		// through the handler.
		new Thread(){
			public void run(){
				Message message = Message.obtain(handler);
				message.obj = HttpUtils.doPost(url, params);
				message.sendToTarget();
			}
		}.start();
	}
	/**
	 * Dismisses both dialogs, releases both adapters, and clears the listener here and in
	 * PayWebActivity. It then drops the shared instance, so the next getInstance returns one whose
	 * getArgs is null.
	 */
	public void desc(){
		if(httpLoadingDialog!=null){
			httpLoadingDialog.dismiss();
		}
		if(payDialog!=null){
			payDialog.dismiss();
		}
		if(productAdapter!=null){
			productAdapter.desc();
		}
		if(payChannelAdapter!=null){
			payChannelAdapter.desc();
		}
		mPayCallbackInterface = null;
		PayWebActivity.mPayCallbackInterface = null;
		mPayUtils = null;
	}
}
