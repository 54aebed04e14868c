/*
 * Holds the remote function's verifiedArray, which PurchaseVerifier passes to its callback. The
 * constructor and setter copy the given list, and the getter returns the stored list itself.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PurchaseVerificationGpResponseClass{

    public PurchaseVerificationGpResponseClass(List<Boolean> verifiedArray) {
        this.verifiedArray = new ArrayList<>(verifiedArray);
    }

    public PurchaseVerificationGpResponseClass() {
    }

    @SerializedName("verifiedArray") List<Boolean> verifiedArray;

    public List<Boolean> getVerifiedArray() {
        return verifiedArray;
    }

    public void setVerifiedArray(List<Boolean> verifiedArray) {
        this.verifiedArray = new ArrayList<>(verifiedArray);
    }
}
