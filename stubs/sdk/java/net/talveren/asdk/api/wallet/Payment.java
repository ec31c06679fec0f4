package net.talveren.asdk.api.wallet;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HeaderIterator;

/**
 * Stand-in for the GREE SDK's wallet (the billing service is not rebuilt). A request answers unpaid (onFailure);
 * only a test's own call of setPaid(true) makes it answer onSuccess.
 */
public class Payment {
    public interface PaymentListener {
        void onSuccess(int reqCode, HeaderIterator headers, String resultBody);
        void onFailure(int reqCode, HeaderIterator headers, String resultBody, String callbackBody);
        void onCancel(int reqCode, HeaderIterator headers, String callbackBody);
    }

    private static boolean sPaid = false;
    private static Payment sLastRequest;

    private final ArrayList<PaymentItem> mItems;
    private String mCallbackUrl;

    public Payment(String message, ArrayList<PaymentItem> items) {
        mItems = items;
    }

    public void setCallbackUrl(String url) {
        mCallbackUrl = url;
    }

    public void request(Activity activity, PaymentListener listener) {
        sLastRequest = this;
        Log.i("Payment", "request " + mItems.size() + " item(s), callback " + mCallbackUrl + ", paid " + sPaid);
        if (sPaid) {
            listener.onSuccess(200, null, "");
        } else {
            listener.onFailure(402, null, "", "");
        }
    }

    public ArrayList<PaymentItem> getItems() { return mItems; }
    public String getCallbackUrl() { return mCallbackUrl; }

    /** For tests only: whether the player pays. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** For tests: the last payment requested, forgotten once taken. */
    public static Payment takeLastRequest() {
        Payment p = sLastRequest;
        sLastRequest = null;
        return p;
    }
}
