/*
 * Holds one purchase to verify: its original JSON, its signature and its token, built by
 * PurchaseVerifier from each Purchase. The SerializedName keys fix the JSON field names sent to
 * the remote function, and the no-argument constructor and setters let Gson fill an instance. The
 * local fallback reads only the data and the signature.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

import com.google.gson.annotations.SerializedName;

public class PurchaseVerificationGpInput
{
    public PurchaseVerificationGpInput(String purchaseData, String purchaseSignature, String purchaseToken) {
        this.purchaseData = purchaseData;
        this.purchaseSignature = purchaseSignature;
        this.purchaseToken = purchaseToken;
    }

    public PurchaseVerificationGpInput() {
    }

    @SerializedName("purchaseData")
    public String purchaseData;
    @SerializedName("purchaseSignature")
    public String purchaseSignature;
    @SerializedName("purchaseToken")
    public String purchaseToken;

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getPurchaseSignature() {
        return purchaseSignature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public void setPurchaseSignature(String purchaseSignature) {
        this.purchaseSignature = purchaseSignature;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
