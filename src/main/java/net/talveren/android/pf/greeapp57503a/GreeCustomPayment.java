/*
 * Turns purchase requests from the web content into wallet payment requests. callPayment
 * percent-decodes a query string and splits it into name=value pairs. It then builds an item id
 * and relative callback and finish paths according to paymentType. buyGreeItem puts one
 * PaymentItem into a Payment, prefixes host and target read from the activity's native bridge, and
 * starts the request, opening the finish page on success. callPayment_inBattle buys a fixed
 * recovery item and asks the native side to refresh item info. m_activity is static and set by the
 * constructor, so an instance must exist before any static method runs.
 */
package net.talveren.android.pf.greeapp57503a;

import java.util.ArrayList;

import net.talveren.asdk.api.wallet.Payment;
import net.talveren.asdk.api.wallet.PaymentItem;

import org.apache.http.HeaderIterator;

public class GreeCustomPayment {

	/**
	 * The only paymentType values callPayment accepts; any other value logs an error and returns
	 * false.
	 */
	static final int PAYMENT_TYPE_GACHA 		= 0;
	static final int PAYMENT_TYPE_SHOP 			= 1;
	static final int PAYMENT_TYPE_FURNITURE 	= 2;
	
	/**
	 * Shared by all static methods; each new instance replaces it.
	 */
	static MusouSPSActivity m_activity;
	
	public GreeCustomPayment(MusouSPSActivity activity) {
		m_activity = activity;
	}
	
	static public boolean callPayment(int paymentType, String urlParams_encoded) {
		MLog.d("Payment", "callPayment() : paymentType = " + paymentType + " : " + "urlParams= " + urlParams_encoded);
		
		// An empty string returns false; null throws NullPointerException here.
		if (urlParams_encoded.isEmpty()) {
			return false;
		}
		
		String urlParams = GreeSDKModule.DecodePercentEncoding(urlParams_encoded);
		MLog.d("Payment", "callShop() decoded : " + "urlParams= " + urlParams);
		
		String finishUrl = "";
		String item_id = "";
		String eq = "";
		String finishUrl_temp = "";
		String item_id_temp = "";
		String furniture_id_temp = "";
		// -1 stays if the parameter is absent, e.g. a shop call without num builds "buy_num=-1".
		int num = -1;
		int price = -1;
		String name = "";
		String imageUrl = "";
		String msg = "";
		int type = -1;
		
		// "item_id=5&num=2" gives two pairs; pieces without '=' or with an empty name or value are
		// skipped, and a repeated name keeps its last value.
		String[] paramList = urlParams.split("&");
		
		for(int i = 0; i < paramList.length; i++) {
			String param = paramList[i];
			MLog.d("Payment", "callShop() : " + "paramList[" + i + "] = " + param);
			
			if(param.indexOf("=") == -1) continue;
			// Splits at the first '=', so the value may itself contain '='.
			String param_name = param.substring(0, param.indexOf("="));
			String param_value = param.substring(param.indexOf("=") + 1);
			MLog.d("Payment", "param_name = " + param_name + " : " + "param_value = " + param_value);
			
			if(param_name.isEmpty() || param_value.isEmpty()) continue;
			
			if(param_name.equals("finish")) {
				finishUrl_temp = param_value;
			}
			else if(param_name.equals("num")) {
				// Integer.valueOf throws NumberFormatException on a non-numeric num, price or
				// type, and it leaves callPayment unhandled.
				num = Integer.valueOf(param_value);				
			}
			else if(param_name.equals("item_id")) {
				item_id_temp = param_value;
			}
			else if(param_name.equals("eq")) {
				eq = param_value;
			}
			else if(param_name.equals("furniture_id")) {
				furniture_id_temp = param_value;
			}
			else if(param_name.equals("price")) {
				price = Integer.valueOf(param_value);
			}
			else if(param_name.equals("name")) {
				name = param_value;
			}
			else if(param_name.equals("image")) {
				imageUrl = param_value;
			}
			else if(param_name.equals("msg")) {
				msg = param_value;
			}
			else if(param_name.equals("type")) {
				type = Integer.valueOf(param_value);
			}
		}
		
		String callbackUrl = "";
		
		switch(paymentType) {
		case PAYMENT_TYPE_GACHA:
			
			// Gacha and furniture buys are always one unit, whatever num was sent, and they ignore
			// the finish parameter.
			num = 1;
			
			item_id = item_id_temp;
			callbackUrl = "gacha_callback.php?gacha_id=" + item_id + "&gacha_type=" + type;
			finishUrl = "gacha_disp.php?gacha_id=" + item_id;
			break;
			
		case PAYMENT_TYPE_FURNITURE:
			
			num = 1;
			
			item_id = furniture_id_temp;
			callbackUrl = "guild_furniture_callback.php?id=" + item_id;
			finishUrl = "guild_furniture_buy_disp.php?id=" + item_id + "&coin=";
			
			break;
		case PAYMENT_TYPE_SHOP:
			
			// Without item_id, eq becomes the id, e.g. eq=7, num=3, finish=end.php gives
			// "end.php?eq=7&buy_num=3" and "shop_buy_coin_callback.php?eq=7&buy_num=3".
			if(item_id_temp.equals("")) {
				
				item_id = eq;
				finishUrl = finishUrl_temp + "?eq=" + item_id + "&buy_num=" + num;
				callbackUrl = "shop_buy_coin_callback.php?eq=" + item_id + "&buy_num=" + num;
			}
			else {
				// アイテムあり
				item_id = item_id_temp;
				finishUrl = finishUrl_temp + "?item_id=" + item_id + "&buy_num=" + num;
				callbackUrl = "shop_buy_coin_callback.php?item_id=" + item_id + "&buy_num=" + num;
			}
		
			break;
		default:
			MLog.e("Payment", "Incorrect payment type is specified.");
			return false;
		}
		// buyGreeItem only reports that the request was started; the payment result arrives later
		// in its listener.
		if (!buyGreeItem(item_id, name, price, num, imageUrl, msg, finishUrl, callbackUrl, false)) {
			return false;
		}
		return true;
	}
	
	static public boolean buyGreeItem(final String item_id, final String name, final int price, final int num,
			final String imageUrl, final String msg,
			final String finishUrl, final String callbackUrl, final boolean callInBattleMode) {
		MLog.d("Payment", "buyGreeItem : " + "\n" +
				item_id + "\n" +
				name + "\n" +
				price + "\n" +
				num + "\n" +
				imageUrl + "\n" +
				msg + "\n" +
				finishUrl + "\n" +
				callbackUrl + "\n");
		
		final String hostName = m_activity.getJni().GetHostName();
		final String greeTarget = m_activity.getJni().GetGreeTarget();

		ArrayList<PaymentItem> itemList = new ArrayList<PaymentItem>();
		PaymentItem item = new PaymentItem(item_id, name, price, num);
		item.setImageUrl("http://" + hostName + "/img/" + imageUrl + ".png");
		item.setDescription(msg);
		itemList.add(item);
		Payment payment = new Payment("", itemList);
		payment.setCallbackUrl("http://" + hostName + "/" + greeTarget + "/" + callbackUrl);
		
		// The request runs asynchronously; this method returns true before any callback fires.
		payment.request(m_activity, new Payment.PaymentListener() {
			public void onSuccess(int reqCode, HeaderIterator headers, String resultBody) {
				
				// The in-battle purchase passes an empty finishUrl, so no browser opens for it.
				if (!finishUrl.isEmpty()) {
					m_activity.showBrowser("http://" + hostName + "/" + greeTarget + "/" + finishUrl, false);
				}
				
				if (callInBattleMode) {
					m_activity.getJni().UpdateItemInfo();
				}
				
				MLog.d("Payment", "payment.request() succeeded.");
			}
			// Failure and cancel only log; no state changes and callers are not told.
			public void onFailure(int reqCode, HeaderIterator headers, String resultBody, String callbackBody) {
				MLog.d("Payment", "payment.request() failed.");
			}
			public void onCancel(int reqCode, HeaderIterator headers, String callbackBody) {
				MLog.d("Payment", "payment.request() cancelled.");
			}
		});
		
		return true;
	}
	
	static public boolean callPayment_inBattle() {
		
		String item_id = "1";
		// The price comes from the native side; id "1" and one unit are fixed.
		int price = m_activity.getJni().GetRecoverItemPrice();
		int num = 1;
		String name = m_activity.getString(R.string.call_payment_in_battle_name);
		String imageUrl = "item/s/still_item001";
		String msg = m_activity.getString(R.string.call_payment_in_battle_msg);
		
		String finishUrl = "";
		String callbackUrl = "shop_buy_coin_callback.php?item_id=" + item_id + "&buy_num=" + num;
		// true makes onSuccess call UpdateItemInfo so the native side can refresh its item data.
		boolean callInBattleMode = true;
		
		if (!buyGreeItem(item_id, name, price, num, imageUrl, msg, finishUrl, callbackUrl, callInBattleMode)) {
			return false;
		}
		return true;
	}
	
}
