/*
 * Backs a list of saved account names shown in a dialog, where the last entry is a fixed item
 * rather than an account. Each account row shows an icon and a delete button. Confirming a delete
 * removes the row and rewrites the comma-joined account list in the "login" shared preferences
 * through save(). Once only the last item is left, it resets LoginUtils, dismisses the dialog
 * given via setDialog and wipes those preferences. desc() drops the context and the list when the
 * adapter is discarded.
 */
package com.solmera.fbsdk.bean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.ResourceUtil;
import com.solmera.fbsdk.utils.StringUtils;

import java.util.List;

public class AccountListAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<String> accounts ;
	/**
	 * Dialog that is dismissed when a delete leaves only the fixed last item; it is set through
	 * setDialog, not the constructor.
	 */
	private Dialog mDialog;
	public List<String> getAccounts() {
		return accounts;
	}

	public void setDialog(Dialog dialog){
		this.mDialog = dialog;
	}
	
	/**
	 * Stores the given list itself, not a copy, so later removals and desc() also change the
	 * caller's list.
	 */
	public void setAccounts(List<String> accounts) {
		this.accounts = accounts;
	}

	public AccountListAdapter(Context context,List<String> accounts){
		this.mContext = context;
		this.accounts = accounts;
		
	}
	
	public int getCount() {
		return accounts != null?accounts.size():0;
	}

	public Object getItem(int position) {
		return accounts != null?accounts.get(position):null;
	}

	public long getItemId(int position) {
		
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView may be a recycled row, so each branch below sets again every property the
		// other branch changes: gravity, color, visibility and icon.
		if (convertView==null) {
	    	convertView = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId(mContext, "account_adapter_item"), null);
		}
		ImageView login_icon_iv = (ImageView) convertView.findViewById(ResourceUtil.getId(mContext, "login_icon_iv"));
		TextView account_name_tv =(TextView) convertView.findViewById(ResourceUtil.getId(mContext, "account_name_tv"));
		ImageView account_del_iv =(ImageView) convertView.findViewById(ResourceUtil.getId(mContext, "account_del_iv"));
		account_name_tv.setText(accounts.get(position));
		// 最后一项是特殊条目，不显示图标和删除按钮
		if (position==accounts.size()-1) {
			login_icon_iv.setVisibility(View.GONE);
			account_del_iv.setVisibility(View.GONE);
			account_name_tv.setGravity(Gravity.CENTER);
			account_name_tv.setTextColor(Color.parseColor("#707070"));
		}else {
			account_name_tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			account_name_tv.setTextColor(Color.parseColor("#2B2B3C"));
			login_icon_iv.setVisibility(View.VISIBLE);
			// Accounts that StringUtils.isFBLogin accepts get the fb icon drawable. Others get
			// "icon_" plus the configured platform, or "icon_solmera" while no config is loaded.
			if(StringUtils.isFBLogin(accounts.get(position))){
				 login_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "com_solmera_fbsdk_fb_icon"));
			}else{
				if (LoginUtils.getInstance().mConfigBean != null) {
					login_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "icon_"+LoginUtils.getInstance().mConfigBean.platform));
				}else{
					login_icon_iv.setImageResource(ResourceUtil.getDrawableId(mContext, "icon_solmera"));
				}
			}
			account_del_iv.setVisibility(View.VISIBLE);
			account_del_iv.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(StringUtils.getLocalizedString(mContext,"com_solmera_fbsdk_delete_text"));
					builder.setPositiveButton(StringUtils.getLocalizedString(mContext,"com_solmera_fbsdk_delete_sure_text"), new DialogInterface.OnClickListener() {
						//删除操作
						public void onClick(DialogInterface dialog, int which) {
							// position was captured when the row was bound, and this check keeps
							// the fixed last item from being removed. Example: with three entries,
							// deleting position 0 leaves two, and save() then stores only the
							// first.
							if (position != accounts.size()-1) {
								accounts.remove(position);
								setAccounts(accounts);
								notifyDataSetChanged();
								Log.e("accounts", accounts.toString());
								save();// 保存数据
							}
							// A size of 1 means only the fixed last item remains. The login state
							// is reset, the dialog is closed and the stored preferences are wiped,
							// which also drops the value save() just wrote.
							if (accounts.size()==1) {
								 
								LoginUtils.getInstance().init(mContext);
								if (dialog!=null) {
									Log.e("close", "关闭对话框");
									mDialog.dismiss();
								}
								clear(mContext);
								
							}
							
						}
					});
					builder.setNegativeButton(StringUtils.getLocalizedString(mContext,"com_solmera_fbsdk_delete_cancel_text"), new DialogInterface.OnClickListener() {
						//取消操作
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					builder.create().show();
				}
			});
		}
		return convertView;
	}
	/**
	 * Removes every key in the "login" preferences, not just the account list.
	 */
	private void clear(Context context){
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();		
	}
	/**
	 * Releases the context and empties the list. Afterwards getCount returns 0 and getItem returns
	 * null, and getView or save can no longer run because they use both.
	 */
	public void desc(){
		if(mContext!=null){
			mContext = null;
		}
		if(accounts!=null){
			accounts.clear();
			accounts = null;
		}
	}
	/**
	 * Joins every entry except the fixed last one with commas under "account_user". Example: for
	 * ["a","b",last] the loop runs i=0..1 giving "a,b,", and the trailing comma is cut to "a,b".
	 * With only the last item the loop never runs and an empty string is stored; a null or empty
	 * list stores null.
	 */
	public void save(){
		SharedPreferences sp = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if(accounts!=null&&accounts.size()>0){
			StringBuffer builder = new StringBuffer();
			for(int i=0;i<accounts.size()-1;i++){
				builder.append(accounts.get(i)+",");
			}
			if(builder.indexOf(",")!=-1){
				builder.deleteCharAt(builder.length()-1);
			}
			editor.putString("account_user", builder.toString());
		}else{
			editor.putString("account_user",null);
		}
		// commit() writes synchronously, so the value is saved before the method returns.
		editor.commit();
	}

}
