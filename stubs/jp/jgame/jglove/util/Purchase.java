/*
 * Stand-in for the store's billing helper (outside code, not rebuilt here): one paid purchase,
 * its receipt data and signature.
 */
package jp.jgame.jglove.util;

public class Purchase {
    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String sku, String originalJson, String signature) {
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return "";
    }
}
