/*
 * Runs the SDK's login screens as one process-wide object: it reads settings from an asset XML
 * file, shows dialogs for tourist, email and Facebook login, registration and binding, and sends
 * each form to the server on a background thread. Each reply comes back through a Handler created
 * with the dialog, so it is handled on the UI thread, where it fires the login callback and
 * updates the saved accounts. Saved accounts live in the "login" SharedPreferences as two
 * comma-joined strings, account_user and account_token, matched by position with the newest first.
 * initSDK must run before login, because login's two background requests read mConfigBean.url. A
 * handler stores nothing unless setOnLoginListener has been called. desc dismisses the dialogs and
 * drops the shared instance.
 */
package com.solmera.fbsdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.gson.Gson;
import com.solmera.fbsdk.UserCenterActivity;
import com.solmera.fbsdk.bean.AccountListAdapter;
import com.solmera.fbsdk.bean.ConfigBean;
import com.solmera.fbsdk.bean.GenBean;
import com.solmera.fbsdk.bean.ResultBean;
import com.solmera.fbsdk.bean.ResultInfo;
import com.solmera.fbsdk.inters.LoginCallbackInterface;
import com.solmera.fbsdk.inters.LogoutCallbackInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the login state shared across screens; some fields are static and some belong to the
 * instance, so the static ones keep their values when desc drops the instance.
 */
public class LoginUtils {
	/**Tourist (device / facebook) account type*/
	private final static int TYPE_TOURIST = 1000;
	/**Registered (e-mail) user type*/
	private final static int TYPE_USER = 2000;
	/**Whether the register/bind dialog registers or binds*/
	private static int regOrBindType = TYPE_TOURIST;
	/**
	 * The one instance handed out by getInstance; desc sets it to null, so the next getInstance
	 * call builds a new instance and a new dialogList.
	 */
	private static LoginUtils mLoginUtils;
	/**Login callback*/
	private LoginCallbackInterface mLoginCallbackInterface;
	/**
	 * Built by initSDK only when saved accounts exist, with a localized "other" entry appended as
	 * its last item; it stays null on a fresh device, which is why most uses check it first.
	 */
	private AccountListAdapter accountListAdapter;
	/**Index of the account last selected in the list*/
	private static int savePosition=0;
	/**
	 * One loading dialog field serves every flow, so each reply handler dismisses whichever
	 * loading dialog was shown last.
	 */
	private Dialog httpLoadingDialog;
	/**
	 * Account the latest login or register request was for; handlers read it after the reply to
	 * find or add the saved entry, so it must be set before the request starts.
	 */
	private String name;
	/**
	 * Text of the account shown in the saved-accounts dialog when bind was tapped; the bind reply
	 * swaps this text for the new email name in account_user.
	 */
	private String bindname;
	/**
	 * Chooses the user or tourist labels and buttons in initLogined; set from the newest saved
	 * account by initLoginType and changed when a list entry is tapped.
	 */
	private static int manType = TYPE_TOURIST;
	/**
	 * Screens and loading dialogs are added here so desc can dismiss them in one pass; it is
	 * created together with the instance in getInstance.
	 */
	private static List<Dialog> dialogList;
	/**Current user name*/
	public String currUserName = "";
	/**
	 * Set with currUserName from a successful reply and cleared to null by clearCurrInfo.
	 */
	public String currToken = "";
	public ConfigBean mConfigBean;
	/**
	 * The Facebook id the server reports as current_fbid, or the saved entry picked for a Facebook
	 * re-login; it keys the saved account for that login.
	 */
	private String facebook_id;
	/**Whether customization is enabled*/
	public int is_custom;
	/**Whether the user center is enabled*/
	public int is_ucenter;
	/**fb session*/
	public Session facebookSession;
	/**
	 * Filled by the /me request in doFbGet, or set to "" when the response has no email, then sent
	 * with the Facebook login.
	 */
	private String email;

	/**
	 * The constructor is private, so callers go through getInstance.
	 */
	private LoginUtils(){
	}
	/**
	 * Created lazily on the first call; the dialog list is created in the same step, so an
	 * instance from here always has a list until desc.
	 */
	public static LoginUtils getInstance(){
		if(null==mLoginUtils){
			mLoginUtils = new LoginUtils();
			dialogList = new ArrayList<Dialog>();
		}
		return mLoginUtils;
	}
	/**
	 * Copies the account id and token from a successful reply into the public fields callers read.
	 */
	public void saveCurrInfo(ResultInfo info){
		this.currUserName = info.kingnetid;
		this.currToken = info.token;
	}
	/**
	 * Appends the message plus CRLF to facebook_log.txt at the external storage root; the file is
	 * opened in append mode, and any failure is printed and swallowed.
	 */
	public static void save2Log(String message){
		File  file = new File(Environment.getExternalStorageDirectory() + File.separator + "facebook_log.txt");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file,true);
			fos.write((message+"\r\n").getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**The server's answer with its session token masked, for the log*/
	private static String maskToken(String result){
		// Example: {"ret":0,"token":"abc"} becomes {"ret":0,"token":"***"}; adding "" turns a null
		// reply into "null", so logging it cannot throw.
		return (result+"").replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"***\"");
	}
	/**
	 * Sets the name and token to null rather than "", so callers reading them after desc see null;
	 * the two feature flags drop back to 0.
	 */
	private void clearCurrInfo(){
		this.currUserName = null;
		this.currToken = null;
		is_ucenter = 0;
		is_custom = 0;
	}
	/**
	 * First-run screen with four ways in: a device tourist login, email login, registration, and
	 * Facebook. Its one handler serves both the tourist button, which sends arg1 1, and the
	 * Facebook path, where doFbGet sends -1.
	 */
	public void init(final Context context){
		final Dialog dialog = new Dialog(context, ResourceUtil.getStyleId(context, "myDialog"));
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				// The loading dialog is closed before parsing, so it goes away even when the reply
				// is empty or a failure.
				httpLoadingDialog.dismiss();
				dialogList.add(httpLoadingDialog);
				String result = (String) msg.obj;
				Log.e("init",maskToken(result));
				// An empty or null reply is dropped silently, with no failure callback.
				if(!StringUtils.isEmpty(result)){
					Gson gson = new Gson();
					GenBean bean = gson.fromJson(result, GenBean.class);
					if(null!=mLoginCallbackInterface){
						// ret 0 means success, and the text is then parsed again as ResultBean to
						// reach msg.kingnetid, msg.token and msg.current_fbid.
						if(bean.ret==0){
							ResultBean resultBean = gson.fromJson(result, ResultBean.class);
							mLoginCallbackInterface.onLoginSuccess(resultBean.msg.kingnetid,resultBean.msg.token);
							saveCurrInfo(resultBean.msg);
							SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							// arg1 1 comes only from the tourist button; any other value here is
							// the Facebook reply from doFbGet.
							if(msg.arg1==1){
								int count = sp.getInt("t_login_count", 0);
								// The counter climbs 0 to 4 over the first four tourist logins;
								// from the fifth on it reads 4, which is over 3, so the welcome
								// toast shows and the count stops growing.
								if(count>3){
									DialogUtils.showToast(context, StringUtils.getLocalizedString(context, "com_solmera_fbsdk_login_welcome_text"));
								}else{
									editor.putInt("t_login_count", count+1);
								}
								// The tourist entry is the localized tourist label, a space and
								// msg.kingnetid, put at the front so the newest account comes
								// first.
								String user = sp.getString("account_user", "");
								if(StringUtils.isEmpty(user)){
									editor.putString("account_user",StringUtils.getLocalizedString(context, "com_solmera_fbsdk_tourist_text")+" "+resultBean.msg.kingnetid);
								}else{
									editor.putString("account_user",StringUtils.getLocalizedString(context, "com_solmera_fbsdk_tourist_text")+" "+resultBean.msg.kingnetid+","+sp.getString("account_user", ""));
								}
								// The token is put at the front in the same step as the name, so
								// index i in both lists names the same account.
								String token = sp.getString("account_token", "");
								if(StringUtils.isEmpty(token)){
									editor.putString("account_token",resultBean.msg.token);
								}else{
									editor.putString("account_token",resultBean.msg.token+","+token);
								}
							}else{
								// The Facebook account is saved under current_fbid; when that is
								// empty, the dialog closes and the method returns before commit,
								// so nothing is stored even though onLoginSuccess has already
								// fired.
								facebook_id = resultBean.msg.current_fbid;
								Log.e("facebookid", "\u5f53\u524d\u7684facebookid\u662f"+facebook_id);
								if(StringUtils.isEmpty(facebook_id)){
									dialog.dismiss();
									return;
								}
								// An unknown id is added at the front of both lists; a known id
								// keeps its place and only its token changes.
								boolean accountExists = isAccountExist(context, facebook_id);
								if(!accountExists){
									String user = sp.getString("account_user", "");
									if(StringUtils.isEmpty(user)){
										editor.putString("account_user",facebook_id);
									}else{
										editor.putString("account_user",facebook_id+","+sp.getString("account_user", ""));
									}
									String token = sp.getString("account_token", "");
									if(StringUtils.isEmpty(token)){
										editor.putString("account_token",resultBean.msg.token);
									}else{
										editor.putString("account_token",resultBean.msg.token+","+sp.getString("account_token", ""));
									}
								}else{
									// The old token is found at the id's index in the token list
									// and replaced inside the joined string; for "t1,t2" with
									// index 1 and new token t9 the result is "t1,t9".
									// String.replace swaps every occurrence of the old text.
									String token = sp.getString("account_token", "");
									int index = getAccountIndex(context, facebook_id);
									List<String> listToken = getUserTokenList(context);
									String oldToken = listToken.get(index);
									token = token.replace(oldToken, resultBean.msg.token);
									editor.putString("account_token",token);
								}
							}
							// Recording a login makes the next login() call open initLogined
							// instead of this screen.
							editor.putBoolean("hasloginrecord", true);
							// commit writes synchronously, so later reads in this handler or the
							// next screen see the new lists.
							editor.commit();
							dialog.dismiss();
						}else{
							mLoginCallbackInterface.onLoginFailure();
						}

					}
				}
			}
		};
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "com_solmera_fbsdk_login_init"), null);
		ImageView login_icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "login_icon"));
		// The logo drawable is named after the configured platform, with a fixed fallback when the
		// config is not loaded.
		if(mConfigBean!=null)
		login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_"+mConfigBean.platform));
		else
		login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_solmera"));
		Button login_init_btn = (Button) view.findViewById(ResourceUtil.getId(context, "login_init_btn"));
		Button login_btn = (Button) view.findViewById(ResourceUtil.getId(context, "login_btn"));
		Button register_btn = (Button) view.findViewById(ResourceUtil.getId(context, "register_btn"));
		LoginButton facebook_login_btn = (LoginButton) view.findViewById(ResourceUtil.getId(context, "fackbook_login_btn"));
		// Asking for the email read permission is what lets the /me request in doFbGet return an
		// email field.
		facebook_login_btn.setReadPermissions(Arrays.asList("email"));

		// The tourist account is the device number plus "@tourist"; with no config loaded the tap
		// does nothing.
		login_init_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mConfigBean!=null){
					final String path = mConfigBean.url+"/m/mapp/login";
					final Map<String,String> params = new HashMap<String,String>();
					params.put("account",StringUtils.getDeviceNo(context)+"@tourist");
					params.put("device", StringUtils.getDeviceNo(context));
					params.put("secret", mConfigBean.app_secret);
					loginMethod(context, path, params, handler, 1);
				}
			}
		});
		// This screen is dismissed before the email login dialog opens; that dialog's back button
		// reopens it or initLogined.
		login_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				loginDialog(context);
			}
		});
		register_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				regDialog(context);
			}
		});
		// This fires once the Facebook button has fetched the user; the GraphUser passed in is not
		// read, and doFbGet works only from the facebookSession field, which this class never
		// sets.
		facebook_login_btn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(final GraphUser user) {
				doFbGet(context, dialog, handler);
			}
		});

		dialog.setContentView(view);
		// The dialog cannot be cancelled, so the back key does not close it; only the buttons, a
		// successful reply or desc do.
		dialog.setCancelable(false);
		dialog.show();
		dialogList.add(dialog);
	}
	/**
	 * Turns the ids_for_business response into a JSON array of id/appid pairs; for data
	 * [{"id":"11","app":{"id":"22"}}] it returns [{"id":"11","appid":"22"}]. A null input or any
	 * missing key gives null, since the exception is swallowed before fb_account is set.
	 */
	private String getFbAccountFromJson(JSONObject json){
		String fb_account = null;
		try {
			if(json!=null){
				JSONArray array = new JSONArray();
				JSONArray jsonArray = json.getJSONArray("data");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject object = jsonArray.getJSONObject(i);
					JSONObject object2 = new JSONObject();
					String id = object.getString("id");
					JSONObject app = object.getJSONObject("app");
					String appid = app.getString("id");
					object2.put("id", id);
					object2.put("appid", appid);
					array.put(object2);
				}
				fb_account = array.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fb_account;
	}
	/**
	 * Variant without a flag, used by the email login and register dialogs; Message.obtain hands
	 * out a cleared message, so the handler sees arg1 0. The loading dialog is always built fresh
	 * with the logging-in text, and with no network only a toast shows and the handler is never
	 * called.
	 */
	private void loginMethod(final Context context,final String path,final Map<String,String> params,final Handler handler){
		if(HttpUtils.isNetworkAvailable(context)){
			httpLoadingDialog = null;
			if(httpLoadingDialog==null){
				httpLoadingDialog = DialogUtils.getLoadingDialog(context, httpLoadingDialog,StringUtils.getLocalizedString(context, "com_solmera_fbsdk_logining_text"));
			}
			httpLoadingDialog.show();
			new Thread(){
				public void run(){
					// The blocking POST runs off the UI thread; the result is sent through the
					// handler, which was created on the UI thread with the dialog, so the UI work
					// happens there.
					String result = HttpUtils.doPost(path, params);
					Message message = Message.obtain(handler);
					message.obj = result;
					message.sendToTarget();
				}
			}.start();

		}else{
			DialogUtils.showToast(context, StringUtils.getLocalizedString(context, "com_solmera_fbsdk_no_network_text"));
		}
	}
	/**
	 * @param flag passed to the handler as arg1
	 */
	private void loginMethod(final Context context,final String path,final Map<String,String> params,final Handler handler,final int flag){
		if(HttpUtils.isNetworkAvailable(context)){
			String str = "";
			if(regOrBindType==TYPE_USER){
				str = StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reging_text");
			}else{
				if(flag==TYPE_TOURIST)
				str = StringUtils.getLocalizedString(context, "com_solmera_fbsdk_binding_text");
				else
				str = StringUtils.getLocalizedString(context, "com_solmera_fbsdk_logining_text");
			}
			// The previous loading dialog is handed to DialogUtils here, unlike the other variant,
			// which clears the field first.
			httpLoadingDialog = DialogUtils.getLoadingDialog(context, httpLoadingDialog,str);
			httpLoadingDialog.show();
			new Thread(){
				public void run(){
					String result = HttpUtils.doPost(path, params);
					Message message = Message.obtain(handler);
					message.obj = result;
					message.arg1 = flag;
					message.sendToTarget();
				}
			}.start();

		}else{
			DialogUtils.showToast(context, StringUtils.getLocalizedString(context, "com_solmera_fbsdk_no_network_text"));
		}
	}
	/**
	 * Register / bind dialog
	 */
	private void regOrBindDialog(final Context context){
		final Dialog dialog = new Dialog(context, ResourceUtil.getStyleId(context, "myDialog"));
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "com_solmera_fbsdk_login_reg"), null);
		ImageView login_icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "login_icon"));
		if(mConfigBean!=null)
			login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_"+mConfigBean.platform));
		ImageView dialog_back_iv = (ImageView) view.findViewById(ResourceUtil.getId(context, "dialog_back_iv"));
		final EditText reg_name_et = (EditText) view.findViewById(ResourceUtil.getId(context, "reg_name_et"));
		final EditText reg_pwd_et = (EditText) view.findViewById(ResourceUtil.getId(context, "reg_pwd_et"));
		final EditText reg_pwd_again_ed = (EditText) view.findViewById(ResourceUtil.getId(context, "reg_pwd_again_ed"));
		final Button reg_bind_btn = (Button) view.findViewById(ResourceUtil.getId(context, "reg_bind_btn"));
		final TextView error_tv = (TextView) view.findViewById(ResourceUtil.getId(context, "error_tv"));

		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				// The loading dialog is closed first and added to the list so desc can reach it.
				httpLoadingDialog.dismiss();
				dialogList.add(httpLoadingDialog);
				String result = (String) msg.obj;
				Log.e("regbind", "****="+maskToken(result));
				if(!StringUtils.isEmpty(result)){
					Gson gson = new Gson();
					GenBean bean = gson.fromJson(result, GenBean.class);
					if(null!=mLoginCallbackInterface){
						if(bean.ret==0){
							// The success toast follows the mode that was current when the reply
							// arrived.
							if(regOrBindType==TYPE_TOURIST){
								DialogUtils.showToast(context,StringUtils.getLocalizedString(context, "com_solmera_fbsdk_bind_success_text"));
							}else{
								DialogUtils.showToast(context,StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reg_success_text"));
							}
							ResultBean resultBean = gson.fromJson(result, ResultBean.class);
							mLoginCallbackInterface.onLoginSuccess(resultBean.msg.kingnetid,resultBean.msg.token);
							saveCurrInfo(resultBean.msg);
							SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							String accountString = sp.getString("account_user", "");
							// For a bind, the stored entry keeps its place: its name becomes the
							// new email and its token is replaced. This runs before commit, so
							// getAccountIndex still finds bindname in the old stored names.
							if(regOrBindType==TYPE_TOURIST){
								if(!StringUtils.isEmpty(accountString)){
									accountString = accountString.replace(bindname, name);
									editor.putString("account_user",accountString);
								}
								String token = sp.getString("account_token", "");
								if(StringUtils.isEmpty(token)){
									editor.putString("account_token",resultBean.msg.token);
								}else{
									List<String> listToken = getUserTokenList(context);
									int index = getAccountIndex(context, bindname);
									String oldToken = listToken.get(index);
									token = token.replace(oldToken, resultBean.msg.token);
									editor.putString("account_token",token);
								}
							}else{
								// A new registration is added at the front of both lists, matching
								// the order used by the other screens.
								if(StringUtils.isEmpty(accountString)){
									editor.putString("account_user",name);
								}else{
									editor.putString("account_user",name+","+accountString);
								}
								String token = sp.getString("account_token", "");
								if(StringUtils.isEmpty(token)){
									editor.putString("account_token",resultBean.msg.token);
								}else{
									editor.putString("account_token",resultBean.msg.token+","+token);
								}
							}
							editor.commit();
							// The list is read again after commit only so it can be logged.
							List<String> listAccounts = getUserAccountList(context);

							Log.e("tag", "\u4fdd\u5b58\u540e\u7684\u7528\u6237\u540d:"+String.valueOf(listAccounts));
							dialog.dismiss();
						}else{
							// On failure the toast follows the mode, the failure callback fires,
							// and the server's msg text is shown under the form.
							if(regOrBindType==TYPE_TOURIST){
								DialogUtils.showToast(context,StringUtils.getLocalizedString(context, "com_solmera_fbsdk_bind_failured_text"));
							}else{
								DialogUtils.showToast(context,StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reg_failed_text"));
							}
							mLoginCallbackInterface.onLoginFailure();
							error_tv.setVisibility(View.VISIBLE);
							error_tv.setText((String)bean.msg);
						}

					}
				}
			}
		};

		// The button's label and background follow the mode set before the dialog opened.
		if(regOrBindType==TYPE_USER){
			reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reg_text"));
			reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_register_selector"));
		}else{
			reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_bind_text"));
			reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_bind_selector"));
		}
		// Back returns to the saved-accounts screen, the only screen that opens this dialog.
		dialog_back_iv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				initLogined(context);
			}
		});

		// Parameters and path are built before validation; the path stays "" when no config is
		// loaded.
		reg_bind_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Map<String,String> params = new HashMap<String,String>();
				name = reg_name_et.getText().toString().trim();
				String password = reg_pwd_et.getText().toString().trim();
				String confirmpwd = reg_pwd_again_ed.getText().toString().trim()+"";
				params.put("account", name);
				params.put("password", password);
				params.put("secret", mConfigBean.app_secret);
				params.put("device", StringUtils.getDeviceNo(context));
				String path = "";
				if(regOrBindType==TYPE_USER){
					if(mConfigBean!=null)
						path = mConfigBean.url+"/m/mapp/register";
				}else{
					// A bind also sends this device's tourist account as bindaccount, so the
					// server knows which account to attach the email to.
					params.put("bindaccount", StringUtils.getDeviceNo(context)+"@tourist");
					if(mConfigBean!=null)
						path = mConfigBean.url+"/m/mapp/bind";
				}
				if(StringUtils.isEmail(name)){
					if(StringUtils.isEmpty(password)){
						error_tv.setVisibility(View.VISIBLE);
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_pwd_null_text"));
					}else if(password.equals(confirmpwd)){
						error_tv.setVisibility(View.GONE);
						error_tv.setText("");
						// regOrBindType is passed as the flag, 2000 or 1000, which only picks the
						// loading text.
						loginMethod(context, path, params, handler,regOrBindType);
					}else{
						error_tv.setVisibility(View.VISIBLE);
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_pwd_not_same_text"));
					}
				}else{
					error_tv.setVisibility(View.VISIBLE);
					if(TYPE_USER==regOrBindType){
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_email_reg_only_text"));
					}else{
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_email_bind_only_text"));
					}
				}
			}
		});
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		dialogList.add(dialog);
	}
	/**
	 * Login dialog
	 */
	private void loginDialog(final Context context){
		final Dialog dialog = new Dialog(context, ResourceUtil.getStyleId(context, "myDialog"));
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "com_solmera_fbsdk_login_log"), null);
		ImageView login_icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "login_icon"));
		if(mConfigBean!=null)
			login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_"+mConfigBean.platform));
		ImageView dialog_back_iv = (ImageView) view.findViewById(ResourceUtil.getId(context, "dialog_back_iv"));
		final EditText login_name_et = (EditText) view.findViewById(ResourceUtil.getId(context, "login_name_et"));
		final EditText login_pwd_et = (EditText) view.findViewById(ResourceUtil.getId(context, "login_pwd_et"));
		Button login_btn = (Button) view.findViewById(ResourceUtil.getId(context, "login_btn"));
		final TextView error_tv = (TextView) view.findViewById(ResourceUtil.getId(context, "error_tv"));
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				httpLoadingDialog.dismiss();
				dialogList.add(httpLoadingDialog);
				String result = (String) msg.obj;
				if(!StringUtils.isEmpty(result)){
					Gson gson = new Gson();
					GenBean bean = gson.fromJson(result, GenBean.class);
					if(null!=mLoginCallbackInterface){
						if(bean.ret==0){
							ResultBean resultBean = gson.fromJson(result, ResultBean.class);
							mLoginCallbackInterface.onLoginSuccess(resultBean.msg.kingnetid,resultBean.msg.token);
							saveCurrInfo(resultBean.msg);
							SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							// The login record is set before the duplicate check, so any
							// successful email login counts.
							editor.putBoolean("hasloginrecord", true);
							// Entries are matched by name: a new name goes at the front of both
							// lists, and a known one keeps its place with a new token.
							boolean accountExists = isAccountExist(context, name);
							if(!accountExists){
								String user = sp.getString("account_user", "");
								if(StringUtils.isEmpty(user)){
									editor.putString("account_user",name);
								}else{
									editor.putString("account_user",name+","+sp.getString("account_user", ""));
								}
								String token = sp.getString("account_token", "");
								if(StringUtils.isEmpty(token)){
									editor.putString("account_token",resultBean.msg.token);
								}else{
									editor.putString("account_token",resultBean.msg.token+","+sp.getString("account_token", ""));
								}
							}else{
								String token = sp.getString("account_token", "");
								int index = getAccountIndex(context, name);
								List<String> listToken = getUserTokenList(context);
								String oldToken = listToken.get(index);
								token = token.replace(oldToken, resultBean.msg.token);
								editor.putString("account_token",token);
							}
							editor.commit();
							dialog.dismiss();
						}else{
							error_tv.setVisibility(View.VISIBLE);
							error_tv.setText((String)bean.msg);
							mLoginCallbackInterface.onLoginFailure();
						}
					}
				}
			}
		};
		// Back reopens whichever first screen login() would pick, based on the stored login
		// record.
		dialog_back_iv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				if(hasLoginedRecord(context))
				initLogined(context);
				else
				init(context);
			}
		});
		login_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no config the button does nothing; the name is checked before the password.
				if(mConfigBean!=null){
					String path = mConfigBean.url+"/m/mapp/login";
					name = login_name_et.getText().toString().trim();
					String password = login_pwd_et.getText().toString().trim();
					if(StringUtils.isEmpty(name)){
						error_tv.setVisibility(View.VISIBLE);
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_username_null_text"));
					}else if(StringUtils.isEmpty(password)){
						error_tv.setVisibility(View.VISIBLE);
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_pwd_null_text"));
					}else{
						error_tv.setVisibility(View.GONE);
						error_tv.setText("");
						Map<String,String> params = new HashMap<String,String>();
						params.put("account", name);
						params.put("device", StringUtils.getDeviceNo(context));
						params.put("password", password);
						params.put("secret", mConfigBean.app_secret);
						// The four-argument variant is used, so the reply reaches the handler with
						// arg1 0, which it does not read.
						loginMethod(context, path, params, handler);
					}
				}
			}
		});
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		dialogList.add(dialog);
	}
	/**
	 * Registration dialog
	 */
	private void regDialog(final Context context){
		final Dialog dialog = new Dialog(context, ResourceUtil.getStyleId(context, "myDialog"));
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "com_solmera_fbsdk_login_reg"), null);
		ImageView login_icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "login_icon"));
		if(mConfigBean!=null)
			login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_"+mConfigBean.platform));
		ImageView dialog_back_iv = (ImageView) view.findViewById(ResourceUtil.getId(context, "dialog_back_iv"));
		final EditText reg_name_et = (EditText) view.findViewById(ResourceUtil.getId(context, "reg_name_et"));
		final EditText reg_pwd_et = (EditText) view.findViewById(ResourceUtil.getId(context, "reg_pwd_et"));
		final EditText reg_pwd_again_ed = (EditText) view.findViewById(ResourceUtil.getId(context, "reg_pwd_again_ed"));
		Button reg_btn = (Button) view.findViewById(ResourceUtil.getId(context, "reg_bind_btn"));
		final TextView error_tv = (TextView) view.findViewById(ResourceUtil.getId(context, "error_tv"));
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				httpLoadingDialog.dismiss();
				dialogList.add(httpLoadingDialog);
				String result = (String) msg.obj;
				if(!StringUtils.isEmpty(result)){
					Gson gson = new Gson();
					GenBean bean = gson.fromJson(result, GenBean.class);
					if(null!=mLoginCallbackInterface){
						if(bean.ret==0){
							ResultBean resultBean = gson.fromJson(result, ResultBean.class);
							mLoginCallbackInterface.onLoginSuccess(resultBean.msg.kingnetid,resultBean.msg.token);
							saveCurrInfo(resultBean.msg);
							SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							// A registration always adds a new entry at the front of both lists
							// without checking for an existing one.
							editor.putBoolean("hasloginrecord", true);
							String user = sp.getString("account_user", "");
							if(StringUtils.isEmpty(user)){
								editor.putString("account_user",name);
							}else{
								editor.putString("account_user",name+","+sp.getString("account_user", ""));
							}
							String token = sp.getString("account_token", "");
							if(StringUtils.isEmpty(token)){
								editor.putString("account_token",resultBean.msg.token);
							}else{
								editor.putString("account_token",resultBean.msg.token+","+sp.getString("account_token", ""));
							}
							editor.commit();
							dialog.dismiss();
						}else{
							error_tv.setVisibility(View.VISIBLE);
							error_tv.setText((String)bean.msg);
							mLoginCallbackInterface.onLoginFailure();
						}
					}
				}
			}
		};
		dialog_back_iv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				init(context);
			}
		});
		reg_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				name = reg_name_et.getText().toString().trim();
				String password = reg_pwd_et.getText().toString().trim();
				String confirmpwd = reg_pwd_again_ed.getText().toString().trim();
				// Checks run in order: empty name, email format, empty password, matching
				// confirmation; only the last case sends a request.
				if(StringUtils.isEmpty(name)){
					error_tv.setVisibility(View.VISIBLE);
					error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_username_null_text"));
				}else if(StringUtils.isEmail(name)){
					if(StringUtils.isEmpty(password)){
						error_tv.setVisibility(View.VISIBLE);
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_pwd_null_text"));
					}else if(password.equals(confirmpwd)){
						error_tv.setVisibility(View.GONE);
						error_tv.setText("");
						Map<String,String> params = new HashMap<String,String>();
						params.put("account", name);
						params.put("password", password);
						params.put("device", StringUtils.getDeviceNo(context));
						params.put("secret", mConfigBean.app_secret);
						// The path is set, and the request sent, only when the config is loaded.
						if(mConfigBean!=null){
							String path = mConfigBean.url+"/m/mapp/register";
							loginMethod(context, path, params, handler);
						}
					}else{
						error_tv.setVisibility(View.VISIBLE);
						error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_pwd_not_same_text"));
					}
				}else{
					error_tv.setVisibility(View.VISIBLE);
					error_tv.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_email_reg_only_text"));
				}
			}
		});
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		dialogList.add(dialog);
	}
	/**Login dialog for a device that already has saved accounts**/
	public  void initLogined(final Context context){
		final Dialog dialog = new Dialog(context, ResourceUtil.getStyleId(context, "myDialog"));
		Handler handler = new Handler(){
			public void handleMessage(Message msg){
				// This handler closes the loading dialog but does not add it to dialogList, unlike
				// the other screens.
				httpLoadingDialog.dismiss();
				String result = (String) msg.obj;
				Log.e("init",maskToken(result));
				if(!StringUtils.isEmpty(result)){
					Gson gson = new Gson();
					GenBean bean = gson.fromJson(result, GenBean.class);
					if(null!=mLoginCallbackInterface){
						if(bean.ret==0){
							ResultBean resultBean = gson.fromJson(result, ResultBean.class);
							mLoginCallbackInterface.onLoginSuccess(resultBean.msg.kingnetid,resultBean.msg.token);
							saveCurrInfo(resultBean.msg);
							SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							String tokenstr = sp.getString("account_token", "");
							// arg1 -1 covers both a saved Facebook entry picked from the list and
							// a fresh login through doFbGet, and it saves by current_fbid just as
							// init does.
							if(msg.arg1==-1){
								facebook_id = resultBean.msg.current_fbid;
								Log.e("facebookid", "\u5f53\u524d\u7684facebookid\u662f"+facebook_id);
								if(StringUtils.isEmpty(facebook_id)){
									dialog.dismiss();
									return;
								}
								boolean accountExists = isAccountExist(context, facebook_id);
								if(!accountExists){
									String user = sp.getString("account_user", "");
									if(StringUtils.isEmpty(user)){
										editor.putString("account_user",facebook_id);
									}else{
										editor.putString("account_user",facebook_id+","+sp.getString("account_user", ""));
									}
									if(StringUtils.isEmpty(tokenstr)){
										editor.putString("account_token",resultBean.msg.token);
									}else{
										editor.putString("account_token",resultBean.msg.token+","+tokenstr);
									}
								}else{
									int index = getAccountIndex(context, facebook_id);
									List<String> listToken = getUserTokenList(context);
									String oldToken = listToken.get(index);
									tokenstr = tokenstr.replace(oldToken, resultBean.msg.token);
									editor.putString("account_token",tokenstr);
								}
							}else {
								// Only a tourist re-login (arg1 0) bumps the counter toward the
								// welcome toast; an email re-login (arg1 1) skips it.
								if(msg.arg1==0){
									int count = sp.getInt("t_login_count", 0);
									if(count>3){
										DialogUtils.showToast(context, StringUtils.getLocalizedString(context, "com_solmera_fbsdk_login_welcome_text"));
									}else{
										editor.putInt("t_login_count", count+1);
									}
								}
								// The token is replaced at the index of name, which the login
								// button set to the chosen entry, so for "t1,t2" with name at
								// index 0 and new token t5 the result is "t5,t2".
								if(StringUtils.isEmpty(tokenstr)){
									editor.putString("account_token",resultBean.msg.token);
								}else{
									int index = getAccountIndex(context, name);
									List<String> listToken = getUserTokenList(context);
									String oldToken = listToken.get(index);
									tokenstr = tokenstr.replace(oldToken, resultBean.msg.token);
									editor.putString("account_token",tokenstr);
								}
							}
							editor.commit();
							dialog.dismiss();
						}else{
							mLoginCallbackInterface.onLoginFailure();
						}
					}
				}
			}
		};
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "com_solmera_fbsdk_login_user_init"), null);
		ImageView login_icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "login_icon"));
		RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(ResourceUtil.getId(context, "username_rlayout"));
		ImageView icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "icon"));
		if(mConfigBean!=null){
			login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_"+mConfigBean.platform));
			icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_"+mConfigBean.platform));
		}else{
			login_icon.setImageResource(ResourceUtil.getDrawableId(context, "logo_solmera"));
			icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_solmera"));
		}
		final TextView login_name_et = (TextView) view.findViewById(ResourceUtil.getId(context, "login_username_et"));
		final ImageView arrowIV = (ImageView) view.findViewById(ResourceUtil.getId(context, "select_icon_iv"));
		ListView account_listview = (ListView) view.findViewById(ResourceUtil.getId(context, "account_listview"));
		Button login_btn = (Button) view.findViewById(ResourceUtil.getId(context, "login_btn"));
		final Button reg_bind_btn = (Button) view.findViewById(ResourceUtil.getId(context, "reg_bind_btn"));
		// savePosition is static, so a choice made in the list carries over when this screen opens
		// again, until desc resets it to 0; at 0 the newest stored account is shown.
		if(savePosition==0){
			Log.e("saveposition", "saveposition\u7684\u7d22\u5f15"+savePosition);
			if(manType==TYPE_TOURIST){
				// isFBLogin on the shown account picks the Facebook icon over the platform icon.
				if(StringUtils.isFBLogin(getNewlyUserAccount(context))){
					icon.setImageResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_fb_icon"));
				}else{
					if(mConfigBean!=null)
						icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_"+mConfigBean.platform));
					else
						icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_solmera"));
				}
				login_name_et.setText(getNewlyUserAccount(context));
				reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_bind_selector"));
				reg_bind_btn.setText(StringUtils.getLocalizedString(context,"com_solmera_fbsdk_bind_account_text"));
			}else if(manType==TYPE_USER){
				Log.e("init", "\u7528\u6236\u6a21\u5f0f");
				// User mode puts the localized user label in front of the email, and the second
				// button becomes register instead of bind.
				login_name_et.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_user_text")+" "+getNewlyUserAccount(context));
				reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_register_selector"));
				reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reg_text"));
			}
		}else{
			if(manType==TYPE_TOURIST){
				if(StringUtils.isFBLogin(getNewlyUserAccount(context))){
					icon.setImageResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_fb_icon"));
				}else{
					if(mConfigBean!=null)
						icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_"+mConfigBean.platform));
					else
						icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_solmera"));
				}
				List<String> accountListNames = getUserAccountList(context);
				// The entry is read from a fresh copy of the stored names at savePosition, which
				// the list shares because the adapter's last item is the added "other" entry.
				login_name_et.setText(accountListNames.get(savePosition));
				reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_bind_selector"));
				reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_bind_account_text"));
			}else if(manType==TYPE_USER){
				List<String> accountListNames = getUserAccountList(context);
				login_name_et.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_user_text")+" "+accountListNames.get(savePosition));
				reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_register_selector"));
				reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reg_text"));
			}

		}

		// The row, the arrow and the name all toggle the dropdown; the adapter is set again on
		// each tap when present, then visibility and the arrow icon flip.
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(accountListAdapter!=null)
				account_listview.setAdapter(accountListAdapter);
				if(account_listview.getVisibility()==View.GONE){
					account_listview.setVisibility(View.VISIBLE);
					arrowIV.setImageResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_arrow_up"));
				}else{
					account_listview.setVisibility(View.GONE);
					arrowIV.setImageResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_arrow_down"));
				}
			}
		};
		relativeLayout.setOnClickListener(onClickListener);
		arrowIV.setOnClickListener(onClickListener);
		login_name_et.setOnClickListener(onClickListener);
		account_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(accountListAdapter.getAccounts()!=null && accountListAdapter.getAccounts().size()>=0){
					// the last entry is the "other account" item
					if(position==accountListAdapter.getAccounts().size()-1){
						dialog.dismiss();
						loginDialog(context);
					}else{
						savePosition = position;
						String accountname = accountListAdapter.getAccounts().get(position);
						if(StringUtils.isEmail(accountname)){
							manType = TYPE_USER;
							regOrBindType = manType;
							login_name_et.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_user_text")+" "+accountname);
							reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_register_selector"));
							reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_reg_text"));
							icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_solmera"));
						}else if(StringUtils.isFBLogin(accountname)){
							manType = TYPE_TOURIST;
							regOrBindType = manType;
							login_name_et.setText(accountname);
							reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_bind_selector"));
							reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_bind_account_text"));
							icon.setImageResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_fb_icon"));
						}else{
							manType = TYPE_TOURIST;
							regOrBindType = manType;
							login_name_et.setText(accountname);
							reg_bind_btn.setBackgroundResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_bind_selector"));
							reg_bind_btn.setText(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_bind_account_text"));
							icon.setImageResource(ResourceUtil.getDrawableId(context, "icon_solmera"));
						}
						arrowIV.setImageResource(ResourceUtil.getDrawableId(context, "com_solmera_fbsdk_arrow_down"));
						account_listview.setVisibility(View.GONE);
					}
				}
			}

		});
		LoginButton facebook_login_btn = (LoginButton) view.findViewById(ResourceUtil.getId(context, "fackbook_login_btn"));
		facebook_login_btn.setReadPermissions(Arrays.asList("email"));
		login_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The entry at savePosition is used when the adapter exists; otherwise the newest
				// stored account is used. The "other" item is never stored in savePosition, so it
				// is never sent.
				String username = accountListAdapter!=null?accountListAdapter.getAccounts().get(savePosition):getNewlyUserAccount(context);
				name = username;
				Log.e("name", "\u9009\u4e2d\u63d0\u4ea4\u7684\u7528\u6237\u540d"+username);
				if(!StringUtils.isEmpty(username)){
					// An email re-login sends the token saved at the same index as the account
					// instead of a password.
					if(StringUtils.isEmail(username)){
						if(mConfigBean!=null){
							String path = mConfigBean.url+"/m/mapp/login";
							Map<String,String> params = new HashMap<String,String>();
							params.put("account", username);
							params.put("device", StringUtils.getDeviceNo(context));
							List<String>listTokens = getUserTokenList(context);
							String token = listTokens.get(getAccountIndex(context, username));
							params.put("token", token);
							params.put("secret", mConfigBean.app_secret);
							loginMethod(context, path, params, handler, 1);
						}
					}else if(StringUtils.isFBLogin(username)){
						if(mConfigBean!=null){
							facebook_id = username;
							String path = mConfigBean.url+"/m/mapp/login";
							Map<String,String> params = new HashMap<String,String>();
							params.put("account", username+"@facebook");
							params.put("device", StringUtils.getDeviceNo(context));
							params.put("secret", mConfigBean.app_secret);
							loginMethod(context, path, params, handler, -1);
						}
					}else{
						if(mConfigBean!=null){
							String path = mConfigBean.url+"/m/mapp/login";
							Map<String,String> params = new HashMap<String,String>();
							params.put("account",StringUtils.getDeviceNo(context)+"@tourist");
							params.put("device", StringUtils.getDeviceNo(context));
							params.put("secret", mConfigBean.app_secret);
							loginMethod(context, path, params, handler, 0);
						}
					}
				}
			}
		});

		reg_bind_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(accountListAdapter!=null){
					accountListAdapter.save();
				}
				// bindname is taken from the shown text before this dialog is dismissed; the bind
				// reply later looks it up among the stored names.
				bindname = login_name_et.getText().toString().trim();
				dialog.dismiss();
				regOrBindDialog(context);
			}
		});

		// Same Facebook hook as init, but it passes this screen's handler, so the reply goes
		// through the arg1 -1 branch here.
		facebook_login_btn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback(){
			@Override
			public void onUserInfoFetched(final GraphUser user) {
				if(accountListAdapter!=null){
					accountListAdapter.save();
				}
				doFbGet(context, dialog, handler);

			}
		});
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		dialogList.add(dialog);
		// The adapter gets this dialog whenever one exists.
		if(accountListAdapter!=null){
			accountListAdapter.setDialog(dialog);
		}
	}

	/**
	 * Does nothing but log unless facebookSession exists and is OPENED. It dismisses the caller's
	 * dialog, then chains two Graph requests, /me for the email and /me/ids_for_business, and
	 * posts the login with arg1 -1 to the caller's handler. The second callback closes the session
	 * and clears the field, so another Facebook login needs a new session.
	 */
	private void doFbGet(final Context context, final Dialog dialog,final Handler handler) {
		if(facebookSession!=null){
			if(facebookSession.getState()==SessionState.OPENED){
				dialog.dismiss();
				if(HttpUtils.isNetworkAvailable(context)){
					httpLoadingDialog = null;
					if(httpLoadingDialog==null){
						httpLoadingDialog = DialogUtils.getLoadingDialog(context, httpLoadingDialog,StringUtils.getLocalizedString(context, "com_solmera_fbsdk_logining_text"));
					}
					httpLoadingDialog.show();

					new Request(facebookSession, "/me", null, HttpMethod.GET, new Request.Callback(){
						@Override
						public void onCompleted(Response response) {
							Log.e("fb", "onCompleted****");
							GraphObject object = response.getGraphObject();
							JSONObject object2 = object.getInnerJSONObject();
							try {
								// A response without an email throws JSONException, and email
								// becomes "".
								email = object2.getString("email");
							} catch (JSONException e) {
								e.printStackTrace();
								email = "";
							}
							Log.e("fb", "email is"+email);
							new Request(facebookSession, "/me/ids_for_business", null, HttpMethod.GET,new Request.Callback(){
								@Override
								public void onCompleted(Response response) {
									// The session is closed and cleared before the response is
									// read, whatever the result.
									facebookSession.closeAndClearTokenInformation();
									facebookSession = null;
									GraphObject object = response.getGraphObject();
									JSONObject object2 = object.getInnerJSONObject();
									final String fb_account = getFbAccountFromJson(object2);
									Log.e("response", fb_account);
									final String path = mConfigBean.url+"/m/mapp/login";
									final Map<String,String> params = new HashMap<String,String>();
									// The account is the JSON array from getFbAccountFromJson, and
									// is_fb_business 1 marks it for the server; unlike the other
									// logins, no device number is sent.
									params.put("account", fb_account);
									params.put("secret", mConfigBean.app_secret);
									params.put("email", email);
									params.put("is_fb_business", "1");
									Log.e("fb", "\u63d0\u4ea4\u53c2\u6570"+params.keySet().toString());
									new Thread(){
										public void run(){
											String result = HttpUtils.doPost(path, params);
											Message message = Message.obtain(handler);
											message.obj = result;
											message.arg1 = -1;
											message.sendToTarget();
										}
									}.start();
								}

							}).executeAsync();
						}}).executeAsync();
				}else{
					DialogUtils.showToast(context, StringUtils.getLocalizedString(context, "com_solmera_fbsdk_no_network_text"));
				}
			}else{
				Log.e("facebook", "facebookSession\u72b6\u6001\u4e3a"+facebookSession.getState());
			}
		}else{
			Log.e("facebook", "facebookSession\u70ba\u7a7a");
		}
	}

	/**
	 * Every reply handler checks this callback before doing anything, so it must be set before a
	 * login screen is shown.
	 */
	public void setOnLoginListener(LoginCallbackInterface loginCallbackInterface){
		this.mLoginCallbackInterface = loginCallbackInterface;
	}
	/**
	 * The logout callback is kept in a static field of UserCenterActivity, not in this class, so
	 * desc leaves it in place.
	 */
	public void setOnLogoutListener(LogoutCallbackInterface logoutCallbackInterface){
		UserCenterActivity.mLogoutCallbackInterface = logoutCallbackInterface;
	}
	/**
	 * Dismisses every listed dialog, then clears the instance fields and nulls the shared
	 * instance. The statics manType and regOrBindType keep their values until initSDK recomputes
	 * them through initLoginType.
	 */
	public void desc(){
		for(Dialog dialog:dialogList){
			if(dialog!=null){
				dialog.dismiss();
			}
		}
		dialogList.clear();
		dialogList = null;
		mLoginCallbackInterface = null;
		if(accountListAdapter!=null){
			accountListAdapter.desc();
			accountListAdapter = null;
		}
		name = null;
		bindname = null;
		savePosition = 0;
		facebook_id = null;
		clearCurrInfo();
		mLoginUtils=null;
		mConfigBean = null;
		facebookSession = null;
	}
	/**
	 * Saved account names, newest first
	 */
	private  List<String> getUserAccountList(Context context){
		List<String> listAccounts = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("login",	Context.MODE_PRIVATE);
		String userNameStr = sharedPreferences.getString("account_user", null);
		if(!StringUtils.isEmpty(userNameStr)){
			Log.e("user", "getUserAccountList()="+userNameStr);
			String[] strings = userNameStr.split(",");
			if(strings!=null && strings.length>0){
				listAccounts = new ArrayList<String>();
				for(int i=0;i<strings.length;i++){
					listAccounts.add(strings[i]);
				}
			}
		}
		return listAccounts;
	}
	/**
	 * Saved tokens, in the same order as the account names
	 */
	private List<String> getUserTokenList(Context context){
		List<String> listTokens = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("login",	Context.MODE_PRIVATE);
		String tokenStr = sharedPreferences.getString("account_token", null);
		if(!StringUtils.isEmpty(tokenStr)){
			String[] strings = tokenStr.split(",");
			if(strings!=null && strings.length>0){
				listTokens = new ArrayList<String>();
				for(int i=0;i<strings.length;i++)
					listTokens.add(strings[i]);
			}
		}
		return listTokens;
	}
	/**
	 * Whether the given account is one of the saved account names
	 */
	private boolean isAccountExist(Context context,String account){
		boolean flag = false;
		List<String> list = getUserAccountList(context);
		if(list==null || list.size()==0){
			flag = false;
		}else{
			Log.e("isAccountExist", list.toString());
			for(int i=0;i<list.size();i++){
				String temp = list.get(i);
				Log.e("isaccountexit", "temp="+temp+",account="+account);
				if(StringUtils.isEmpty(account))
					return false;
				if(temp.equals(account)){
					flag = true;
					break;
				}
			}
		}
		return flag;
	}
	/**
	 * Index of the given account among the saved account names, or -1
	 */
	private int getAccountIndex(Context context,String account){
		int index = -1;
		List<String> list = getUserAccountList(context);
		if(list==null || list.size()==0){
			index = -1;
		}else{
			for(int i=0;i<list.size();i++){
				String temp = list.get(i);
				if(account.equals(temp)){
					index = i;
					break;
				}
			}
		}
		return index;
	}
	/**
	 * Whether a login has been recorded on this device
	 */
	private boolean hasLoginedRecord(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("login",	Context.MODE_PRIVATE);
		boolean flag = sharedPreferences.getBoolean("hasloginrecord", false);
		return flag;
	}
	/**
	 * Parses the config, sets the user or tourist mode from the newest account, and builds the
	 * dropdown adapter with the localized "other" entry last. A parse failure is printed, and
	 * mConfigBean stays as it was.
	 */
	public void initSDK(Context context){
		try {
			mConfigBean = readConfigXML(context, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("configbean", mConfigBean.toString());
		List<String> listAccounts = getUserAccountList(context);
		getUserTokenList(context);
		initLoginType(context);
		if(listAccounts!=null){
			listAccounts.add(StringUtils.getLocalizedString(context, "com_solmera_fbsdk_other_text"));
			accountListAdapter = new AccountListAdapter(context,listAccounts);
		}
	}
	private void initLoginType(Context context) {
		List<String> accountList = getUserAccountList(context);
		if(accountList==null){
			manType = TYPE_TOURIST;
		}else{
			String accountname = accountList.get(0);
			if(StringUtils.isEmail(accountname)){
				manType = TYPE_USER;
			}else{
				manType = TYPE_TOURIST;
			}
		}
		regOrBindType = manType;
	}

	/**
	 * First stored name, which is the newest, or null with no saved accounts.
	 */
	private String getNewlyUserAccount(Context context){
		List<String> accountList = getUserAccountList(context);
		return accountList!=null?accountList.get(0):null;
	}
	/**
	 * Shows the screen that matches the stored login record, then starts the feature-flag and
	 * environment requests, which run alongside the dialog.
	 */
	public void login(Context context){
		if(hasLoginedRecord(context)){
			initLogined(context);
		}else{
			init(context);
		}
		initInfo(context);
		initPhoneEnv(context);
	}
	/**
	 * Posts the package name and secret to customMade; on ret 0 it sets is_custom and is_ucenter,
	 * read by the two visibility checks. It is skipped without any message when either value is
	 * empty or there is no network, and parse errors are only printed.
	 */
	private void initInfo(Context context){
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				if(!StringUtils.isEmpty(result)){
					try {
						JSONObject json = new JSONObject(result);
						int ret = json.getInt("ret");
						if(ret==0){
							JSONObject msgJsonObject = json.getJSONObject("msg");
							Log.e("is_user", msgJsonObject.toString());
							is_custom = msgJsonObject.getInt("is_custom");
							is_ucenter = msgJsonObject.getInt("is_ucenter");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		};
		final String path = mConfigBean.url+"/m/mapp/customMade";
		final Map<String, String> params = new HashMap<String, String>();
		if(!StringUtils.isEmpty(mConfigBean.package_name) && !StringUtils.isEmpty(mConfigBean.app_secret)){
			params.put("packagename", mConfigBean.package_name+"");
			params.put("secret", mConfigBean.app_secret+"");
			if(HttpUtils.isNetworkAvailable(context)){
				new Thread(){
					public void run() {
						String result = HttpUtils.doPost(path, params);
						Message message = Message.obtain(handler);
						message.obj = result;
						// The message is sent only when non-null.
						if(null!=message)
							message.sendToTarget();
					};
				}.start();
			}
		}
	}
	/**
	 * Sends the locale and the configured secret to getEnv; on ret 0 the reply's env_secret
	 * replaces mConfigBean.app_secret, so forms sent after that carry the new secret and earlier
	 * ones carry the file's.
	 */
	private void initPhoneEnv(Context context){
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				if(!StringUtils.isEmpty(result)){
					try {
						JSONObject json = new JSONObject(result);
						int ret = json.getInt("ret");
						if(ret==0){
							JSONObject msgJsonObject = json.getJSONObject("msg");
							String app_secret = msgJsonObject.getString("env_secret");
							if(mConfigBean!=null){
								mConfigBean.app_secret = app_secret;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		final String path = mConfigBean.url+"/m/mapp/getEnv";
		final Map<String, String> params = new HashMap<String, String>();
		if(!StringUtils.isEmpty(mConfigBean.app_secret)){
			// The locale string, for example "en_US", is sent as env, with "zh_CN" used when it is
			// empty.
			String language = "zh_CN";
			if(!StringUtils.isEmpty(Locale.getDefault().toString()))
				language = Locale.getDefault().toString();
			params.put("env", language+"");
			params.put("secret", mConfigBean.app_secret+"");
			if(HttpUtils.isNetworkAvailable(context)){
				new Thread(){
					public void run() {
						String result = HttpUtils.doPost(path, params);
						Message message = Message.obtain(handler);
						message.obj = result;
						if(null!=message)
							message.sendToTarget();
					};
				}.start();
			}
		}
	}
	/**
	 * Whether the user center is enabled
	 */
	public boolean isUsrVisible(){
		// True only for a value of 1 from initInfo's reply; it is 0 before that reply and after
		// desc.
		return is_ucenter==1;
	}
	/**
	 * Whether customization is enabled
	 */
	public boolean isCustomVisible(){
		// Same rule as the user-center check, applied to is_custom.
		return is_custom==1;
	}
	/**
	 * Opens the user center if it is enabled
	 */
	public void jump2UsrCenter(Context context){
		// The activity starts only when the user center is enabled; otherwise the call does
		// nothing.
		if(isUsrVisible()){
			Intent intent = new Intent(context,UserCenterActivity.class);
			context.startActivity(intent);
		}
	}
	/**
	 * Reads the SDK configuration from assets/config/config.xml
	 */
	private ConfigBean readConfigXML(Context context,String encode)throws Exception{
		// The asset path is fixed; encode is passed as the parser's input encoding.
		InputStream is = context.getResources().getAssets().open("config/config.xml");
		if(is==null){
			return null;
		}else{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(is, encode);
			ConfigBean bean = null;
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, and only START_TAG reads it.
				String nodeName = xmlParser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The bean is created at START_DOCUMENT, so every later tag fills the same
					// object; unknown tags are skipped.
					bean = new ConfigBean();
					break;
				case XmlPullParser.START_TAG:
					if ("app_secret".equals(nodeName)) {
						bean.app_secret = xmlParser.nextText();
					} else if("google_id".equals(nodeName)){
						bean.google_id = xmlParser.nextText();
					}else if("product_icon_path".equals(nodeName)){
						bean.product_icon_path = xmlParser.nextText();
					}else if("platform".equals(nodeName)){
						bean.platform = xmlParser.nextText();
					}else if("url".equals(nodeName)){
						bean.url = xmlParser.nextText();
					}else if("isdebug".equals(nodeName)){
						bean.isdebug = Boolean.parseBoolean(xmlParser.nextText());
					}else if("package_name".equals(nodeName)){
						bean.package_name = xmlParser.nextText();
					}else if("attempt_num".equals(nodeName)){//retry count, capped at 5, defaults to 3 when invalid
						try {
							bean.attempt_num = Integer.parseInt(xmlParser.nextText());
							if(bean.attempt_num>5)
								bean.attempt_num = 5;
						} catch (Exception e) {
							bean.attempt_num = 3;
						}

					}
					break;
				}
				// nextText in the branches above moves the parser to the end tag, and next then
				// moves to the following event.
				eventType = xmlParser.next();
			}
			return bean;
		}
	}

	public void jump2Login(Context startcontext,Class<?> loginContext) {
		// Starts the given activity class from the given context, with no extras.
		Intent intent = new Intent(startcontext,loginContext);
		startcontext.startActivity(intent);
	}
}
