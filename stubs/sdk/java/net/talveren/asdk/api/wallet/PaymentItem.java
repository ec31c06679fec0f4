package net.talveren.asdk.api.wallet;

/**
 * Stand-in for the GREE SDK's payment item (the billing service is not rebuilt).
 */
public class PaymentItem {
    private final String mId;
    private final String mName;
    private final int mPrice;
    private final int mNum;
    private String mImageUrl;
    private String mDescription;

    public PaymentItem(String id, String name, int price, int num) {
        mId = id;
        mName = name;
        mPrice = price;
        mNum = num;
    }

    public void setImageUrl(String url) {
        mImageUrl = url;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getId() { return mId; }
    public String getName() { return mName; }
    public int getPrice() { return mPrice; }
    public int getNum() { return mNum; }
    public String getImageUrl() { return mImageUrl; }
    public String getDescription() { return mDescription; }
}
