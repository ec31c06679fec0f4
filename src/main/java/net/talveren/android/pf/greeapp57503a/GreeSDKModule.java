/*
 * Connects the game activity to the SDK's login, logout, request and invite flows. Login and
 * logout run asynchronously through Authorizer listeners, which store a target value through the
 * activity's Jni object and reset the activity's web view state. Request and Invite decode a
 * percent-encoded parameter string and open a dialog. When the dialog closes, they turn the
 * returned recipient IDs into an on_greesdk.php URL, which the activity opens in its browser.
 * Their Handlers bind to the calling thread's Looper, so both methods must be called from a thread
 * that has one, such as the UI thread.
 */
package net.talveren.android.pf.greeapp57503a;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.InviteDialog;
import net.talveren.asdk.api.ui.RequestDialog;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreeSDKModule {
	public static final boolean _DEBUG_NOTIFY_ = false;
	
	/**
	 * Values passed to the activity's SetGreeTarget: NONE after a logout, SD after a successful
	 * login or re-login.
	 */
	public static final int GREE_TARGET_NONE = 0;
	public static final int GREE_TARGET_SD = 1;
	public static final int GREE_TARGET_PD = 2;

	// リクエストパラメーター用
	public final static int REQUEST_PARAM_TITLE = 0;
	/**
	 * Indices into the comma-split Request parameter, where NUM is the exact field count that
	 * Request accepts.
	 */
	public final static int REQUEST_PARAM_BODY = 1;
	public final static int REQUEST_PARAM_NUM = 2;

	// アクティビティ
	MusouSPSActivity mActivity;

	public GreeSDKModule(MusouSPSActivity act) {
		mActivity = act;
	}

	// ********************************************************************************************
	// 共通関数
	// ********************************************************************************************
	// ゲーム画面に復帰
	private void reloadWebView_GoHome() {
		// Clears the activity's static web-view and battle flags before asking it to reset and
		// reload its top page.
		MusouSPSActivity.m_isWebViewMode = false;
		MusouSPSActivity.m_isBattleMode = false;
		// Webビューを初期化してゲーム画面に復帰
		mActivity.jumpTopPage(true);
	}

	// ********************************************************************************************
	// Request/Invite 共通処理
	// ********************************************************************************************
	protected final static String TAG = "Gree Request/Invite";

	/**
	 * PHP呼び出しURLに結果のユーザIDを付加して返す
	 * 
	 * @param response
	 *            ダイアログから帰ってきたResponse
	 * @return 呼び出しURL。ユーザIDが取得できない場合はnull
	 */
	private String makeCallURL(JSONObject response, final String service_name) {
		// Stays null when the response holds no recipient IDs or an empty array, and both handlers
		// log that as an error. For example, IDs ["10","20"] with service "request" give a URL
		// ending on_greesdk.php?service=request&ids=10,20.
		String callURL = null;
		// データを取得
		String strUserIds = getUserIdsFromResponse(response);
		if (strUserIds != null && strUserIds.length() != 0) {
			String hostName = mActivity.getJni().GetHostName();
			String gree_target = mActivity.getJni().GetGreeTarget();
			callURL = "http://" + hostName + "/" + gree_target + "/" + "on_greesdk.php?" + "service=" + service_name + "&" + "ids=" + strUserIds;
			MLog.i(TAG, "result url : " + callURL);
		}
		return callURL;
	}

	public boolean LoginToGree() {
		MLog.d("GreeSDK", "LoginToGree");
		// Authorization finishes asynchronously, so the true returned below only means the flow
		// has started. On success the target becomes SD and the web view is reset. On cancel or
		// error, control returns to the activity's callLoginToGree.
		Authorizer.authorize(mActivity, new Authorizer.AuthorizeListener() {
			public void onAuthorized() {

				MLog.d("GreeSDK", "LoginToGree() onAuthorized.");
				GreeSDKModule.this.success("login");
				mActivity.getJni().SetGreeTarget(GREE_TARGET_SD);
				GreeSDKModule.this.reloadWebView_GoHome();
			}

			public void onCancel() {
				GreeSDKModule.this.cancel("login");
				mActivity.callLoginToGree();
			}

			public void onError() {
				GreeSDKModule.this.error("login");
				mActivity.callLoginToGree();
			}
		}, new Authorizer.UpdatedLocalUserListener() {

			public void onUpdateLocalUser() {
				GreeSDKModule.this.userupdate("login");
			}
		});
		return true;
	}

	public boolean LogoutFromGree() {
		MLog.d("GreeSDK", "LogoutFromGree");

		// GreeSDKからログアウトのみを先に行う。
		Authorizer.logout(mActivity, new Authorizer.LogoutListener() {
			// On logout the target becomes NONE, the web view is removed and both static mode
			// flags are cleared, but no page is reloaded.
			public void onLogout() {
				GreeSDKModule.this.success("logout");
				mActivity.getJni().SetGreeTarget(GREE_TARGET_NONE);
				mActivity.m_customLayout.removeWebView();
				MusouSPSActivity.m_isWebViewMode = false;
				MusouSPSActivity.m_isBattleMode = false;
			}

			public void onCancel() {
				GreeSDKModule.this.cancel("logout");
			}

			public void onError() {
				GreeSDKModule.this.error("logout");
			}
		}, new Authorizer.AuthorizeListener() {

			// Handles the authorization that follows a logout and mirrors LoginToGree's success
			// path. Its cancel and error also return to callLoginToGree.
			public void onAuthorized() {

				MLog.d("GreeSDK", "LogoutFromGree() -> Login onAuthorized.");

				// 再ログインに成功
				GreeSDKModule.this.success("login");
				mActivity.getJni().SetGreeTarget(GREE_TARGET_SD);
				GreeSDKModule.this.reloadWebView_GoHome();
			}

			public void onCancel() {
				GreeSDKModule.this.cancel("authorize");
				mActivity.callLoginToGree();
			}

			public void onError() {
				GreeSDKModule.this.error("authorize");
				mActivity.callLoginToGree();
			}
		}, new Authorizer.UpdatedLocalUserListener() {

			public void onUpdateLocalUser() {
				GreeSDKModule.this.userupdate("authorize");
			}

		});

		return true;
	}

	public void success(String feature) {
		showResult(feature, "success");
	}

	public void error(String feature) {
		showResult(feature, "error");
	}

	public void cancel(String feature) {
		showResult(feature, "cancel");
	}

	public void userupdate(String feature) {
		showResult(feature, " userupdate");
	}

	private void showResult(String feature, String result) {
	}

	// /////////////////////////////////////////
	//
	// 文字エンコーダ
	//
	public static String DecodePercentEncoding(String src) {
		// Decodes percent escapes as Windows-31J bytes. On a bad escape or an unsupported charset
		// it prints the trace and returns an empty string, which Request then rejects because the
		// split yields one field.
		URLCodec coder = new URLCodec();
		String ret = "";
		try {
			ret = coder.decode(src, "Windows-31J");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		return ret;
	}

	// //////////////////////////////////////////
	//
	// JSONArray → String 変換関数
	//

	/**
	 * JSONArray内の配列をカンマ区切りでつなげるメソッド
	 * 
	 * @param arrayString
	 *            連結したいStringのJSONArray
	 * @return カンマで接続した配列文字列
	 */
	private String joinJSONArrayString(JSONArray arrayString) {
		// Puts commas only between elements, so ["a","b","c"] gives "a,b,c" and an empty array
		// gives "". A JSONException yields null instead of a partial string.
		String ret = "";
		try {
			for (int i = 0; i < arrayString.length(); i++) {
				ret += arrayString.getString(i);
				if (i < arrayString.length() - 1) {
					ret += ",";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * ダイアログ階層のJSONObjectから招待した人のgree_user_idを取り出すメソッド
	 * 
	 * @param response
	 *            ダイアログから帰ってきたResponse
	 * @return カンマで区切られたID文字列
	 */
	private String getUserIdsFromResponse(JSONObject response) {
		String ret = null;
		try {
			// Expects the shape {"data":{"recipient_user_ids":[...]}}; a missing key or a wrong
			// type returns null.
			JSONObject data = response.getJSONObject("data");
			JSONArray ids = data.getJSONArray("recipient_user_ids");
			ret = joinJSONArrayString(ids);
		} catch (JSONException e) {
			MLog.e(TAG, "JSONObject parse error!");
			ret = null;
		}
		return ret;
	}

	// リクエストダイアログを表示する
	public boolean Request(String urlParams_encoded) {

		String decoded = DecodePercentEncoding(urlParams_encoded);
		// Expects exactly a title and a body separated by one comma, such as "Hi,Join us". A comma
		// inside either field fails the length check. So does an empty body, because "Hi," splits
		// to one element when trailing empty strings are dropped.
		String[] urlParams = decoded.split(",");
		if (urlParams.length != REQUEST_PARAM_NUM) {
			MLog.e(TAG, "Request param ERROR! : " + urlParams_encoded);
			return false;
		}

		String title = urlParams[REQUEST_PARAM_TITLE];
		String body = urlParams[REQUEST_PARAM_BODY];
		MLog.d(TAG, "Request param title = " + title);
		MLog.d(TAG, "Request param body = " + body);

		// リクエストダイアログ用のハンドラーを用意
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// what 1 means the dialog opened and 2 that it closed. On close, obj is cast to
				// JSONObject, and a null obj is only logged.
				switch (message.what) {
				case 1: // ダイアログ表示
					MLog.i(TAG, "Reqest Dialog opened.");
					break;
				case 2: // ダイアログ終了
					if (message.obj != null) {
						MLog.i(TAG, "Request Dialog closed. result:[" + message.obj.toString() + "]");
						JSONObject response = (JSONObject) message.obj;
						final String callURL = makeCallURL(response, "request");
						if (callURL == null) {
							MLog.e(TAG, "Request Dialog response error.");
						} else {
							mActivity.showBrowser(callURL, false);
						}

					} else {
						MLog.i(TAG, "Request Dialog closed. result:[Nothing]");
					}

					break;
				}
			}
		};

		// コンテンツのパラメータを用意。
		TreeMap<String, Object> p = new TreeMap<String, Object>();

		// An empty title or body is left out of the parameters rather than sent as an empty
		// string.
		if (title != null && title.length() != 0) {
			p.put("title", title);
		}
		if (body != null && body.length() != 0) {
			p.put("body", body);
		}

		// 送信対象リストの種類に all を指定する。
		p.put("list_type", "all");

		RequestDialog mRequestDialog = new RequestDialog(mActivity);

		// ダイアログにコンテンツのパラメータとハンドラーを設定。
		mRequestDialog.setParams(p);
		mRequestDialog.setHandler(mHandler);

		// ダイアログに表示。
		mRequestDialog.show();

		return true;
	}

	// 招待ダイアログを表示する
	public boolean Invite(String urlParams_encoded) {
		/**
		 * 招待ダイアログを起動し、招待したユーザーのIDを取得
		 */
			// 招待ダイアログ用のハンドラーを用意
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					switch (message.what) {
					case 1: // ダイアログ表示
						MLog.i(TAG, "Invite Dialog opened.");
						break;
					case 2: // ダイアログ終了
						if (message.obj != null) {
							MLog.i(TAG, "Invite Dialog closed. result:[" + message.obj.toString() + "]");
							JSONObject response = (JSONObject) message.obj;
							// Builds the same URL as Request but with service=invite.
							final String callURL = makeCallURL(response, "invite");
							if (callURL == null) {
								MLog.e(TAG, "Request Dialog response error.");
							} else {
								mActivity.showBrowser(callURL, false);
							}

						} else {
							MLog.i(TAG, "Invite Dialog closed. result:[Nothing]");
						}

						break;
					}
				}
			};

			// コンテンツのパラメータを用意。
			String body = DecodePercentEncoding(urlParams_encoded);
			MLog.d(TAG, "Invite param body = " + body);
			// Unlike Request, the whole decoded string becomes the body, commas included, and
			// neither a title nor list_type is set.
			TreeMap<String, Object> p = new TreeMap<String, Object>();

			if (body != null && body.length() != 0) {
				p.put("body", body);
			}

			InviteDialog mInviteDialog = new InviteDialog(mActivity);

			// ダイアログにコンテンツのパラメータとハンドラーを設定。
			mInviteDialog.setParams(p);
			mInviteDialog.setHandler(mHandler);

			// ダイアログに表示。
			mInviteDialog.show();
			
		// Always returns true once the dialog is shown; results arrive only through the handler.
		return true;
	}

}
