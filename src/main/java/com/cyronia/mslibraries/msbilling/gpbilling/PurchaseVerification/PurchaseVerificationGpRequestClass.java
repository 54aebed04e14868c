/*
 * Carries app metadata and the list of purchase inputs as the JSON request to the remote
 * verification function. PurchaseVerifier builds it through the full constructor from
 * MSBillingService helpers, while the empty constructor and setters serve Gson.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PurchaseVerificationGpRequestClass{

    /**
     * Null strings are stored as the literal text "null", so each string field is serialized as a
     * string. The inputs list is copied into a new ArrayList, so later changes to the caller's
     * list are not sent, and a null list throws NullPointerException.
     */
    public PurchaseVerificationGpRequestClass(String appName, String appVersionName, int appVersionCode, String appPackage, String appInstaller, List<PurchaseVerificationGpInput> purchaseVerificationInputs) {
        this.appName = appName == null ? "null" : appName;
        this.appVersionName = appVersionName == null ? "null" : appVersionName;
        this.appVersionCode = appVersionCode;
        this.appPackage = appPackage == null ? "null" : appPackage;
        this.appInstaller = appInstaller == null ? "null" : appInstaller;
        this.purchaseVerificationInputs = new ArrayList<>(purchaseVerificationInputs);
    }

    public PurchaseVerificationGpRequestClass() {
    }

    /**
     * Package-private fields, reached directly only by Gson reflection and this package; the
     * SerializedName values set the JSON keys.
     */
    @SerializedName("appName") String appName;
    @SerializedName("appVersionName") String appVersionName;
    @SerializedName("appVersionCode") int appVersionCode;
    @SerializedName("appPackage") String appPackage;
    @SerializedName("appInstaller") String appInstaller;
    @SerializedName("purchaseVerificationInputs") List<PurchaseVerificationGpInput> purchaseVerificationInputs;

    public String getAppInstaller() {
        return appInstaller;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public List<PurchaseVerificationGpInput> getPurchaseVerificationInputs() {
        return purchaseVerificationInputs;
    }

    public void setAppInstaller(String appInstaller) {
        this.appInstaller = appInstaller;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    /**
     * Unlike the constructor, stores the given list itself without copying. Like the other
     * setters, it stores null as given, without the "null" substitution.
     */
    public void setPurchaseVerificationInputs(List<PurchaseVerificationGpInput> purchaseVerificationInputs) {
        this.purchaseVerificationInputs = purchaseVerificationInputs;
    }
}
