/*
 * Keeps screens registered as billing result listeners while they are live, and gives shared app
 * metadata to the billing backends. As a DefaultLifecycleObserver it registers Fragment owners in
 * onCreate and Activity owners in onStart, and unregisters them in onDestroy and onStop. When the
 * owner opts in, onResume asks for an entitlement refresh. Each of these steps is routed through
 * MainThreadDispatcher before reaching the abstract hooks. A static instance must be set before
 * getInstance is used, and helpers read the app's label, version and installer from the
 * PackageManager for callers such as PurchaseVerifier.
 */
package com.cyronia.mslibraries.msbilling.core;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import results.MSBillingResultListener;

import java.util.Set;

import threading.MainThreadDispatcher;

public abstract class MSBillingService implements DefaultLifecycleObserver {

    /**
     * Shared log tag, used by the log helpers below and passed with each MainThreadDispatcher
     * message.
     */
    protected static final String TAG = "Minian.Billing";

    /**
     * Singleton read by getInstance under the class lock; volatile so a value stored by one thread
     * is visible to others. It is null until assigned, and getInstance throws while it is null.
     */
    protected static volatile MSBillingService instance = null;

    private final Application application;
    /**
     * Boxed from the constructor's primitive argument, so it is never null after construction.
     */
    private final Boolean sandboxMode;

    /**
     * Gates only logDebug; logError and logWarning always write.
     */
    protected boolean loggingEnabled = false;

    protected MSBillingService(Application application, boolean sandboxMode)
    {
        this.application = application;
        this.sandboxMode = sandboxMode;
    }

    /**
     * Subclass hook for adding a listener; the lifecycle callbacks reach it only through
     * queueRegister.
     */
    protected abstract void registerListener(MSBillingResultListener listener);

    private void registerOnMainThread(LifecycleOwner owner)
    {
        // Relies on the owner implementing MSBillingResultListener, which onStart enforces.
        MSBillingResultListener billingResultListener = (MSBillingResultListener)owner;
        registerListener(billingResultListener);
    }

    protected abstract void unregisterListener(MSBillingResultListener listener);

    private void unregisterOnMainThread(LifecycleOwner owner)
    {
        MSBillingResultListener billingResultListener = (MSBillingResultListener)owner;
        unregisterListener(billingResultListener);
    }

    /**
     * Reads the singleton inside the class lock and throws rather than returning null, so callers
     * such as PurchaseVerifier fail at once when nothing has been assigned.
     */
    public static MSBillingService getInstance() {
        synchronized (MSBillingService.class) {
            if (instance == null)
                throw new RuntimeException("GetInstance: Register MSBillingService before using.");

            return instance;
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Only Fragment owners register here. Activity owners register in onStart(), so each kind of
        // owner has exactly one register path.
        if (owner instanceof Fragment) {
            queueRegister(owner);
        }
    }

    /**
     * Shared by the Fragment path (onCreate) and the Activity path (onStart); the tag and message
     * go to MainThreadDispatcher for the case where the call arrives off the main thread and is
     * queued.
     */
    private void queueRegister(LifecycleOwner owner)
    {
        MainThreadDispatcher.runOnMainThread(() -> {
            registerOnMainThread(owner);
        }, TAG, "onCreate called from non-main thread. Queuing RegisterListener to main thread");
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Fragments unregister here and Activities in onStop(), mirroring the register paths. An owner
        // of any other type is never registered or unregistered.
        if (owner instanceof Fragment) {
            queueUnregister(owner);
        }
    }
    private void queueUnregister(LifecycleOwner owner)
    {
        MainThreadDispatcher.runOnMainThread(() -> {
            unregisterOnMainThread(owner);
        }, TAG, "onDestroy called from non-main thread. Queuing UnregisterListener to main thread");
    }

    @Override
    public void onStop(LifecycleOwner owner) {

        // An Activity is therefore a listener only between onStart and onStop, and it registers
        // again on its next onStart.
        if (owner instanceof Activity) {
            queueUnregister(owner);
        }
    }

    @Override
    public void onStart(LifecycleOwner owner)
    {
        // Owners must implement MSBillingResultListener
        if (!(owner instanceof MSBillingResultListener))
            throw new RuntimeException(owner.toString() + " must implement MSBillingResultListener");

        if (owner instanceof Activity) {
            queueRegister(owner);
        }
    }

    /**
     * Asks the owner whether to refresh and, if so, calls updateEntitlements with the owner as
     * listener on the main thread. The cast depends on onStart's type check, which the lifecycle
     * runs before onResume.
     */
    @Override
    public void onResume(LifecycleOwner owner)
    {
        MSBillingResultListener billingResultListener;
        billingResultListener = (MSBillingResultListener)owner;
        boolean updateOnResume = billingResultListener.shouldUpdateOnResume();

        if (updateOnResume) {
            MainThreadDispatcher.runOnMainThread(() -> {
                updateOnMainThread(owner);
            }, TAG, "onResume called from non-main thread. Queuing UpdateEntitlements to main thread");
        }

    }
    private void updateOnMainThread(LifecycleOwner owner)
    {
        MSBillingResultListener billingResultListener = (MSBillingResultListener)owner;
        updateEntitlements(billingResultListener);
    }

    /**
     * Throws instead of returning null, and every helper below calls this first, so an unset
     * application fails with this message.
     */
    public Application getApplication() {

        if (application == null)
            throw new RuntimeException("GetApplication: Register MSBillingService before using.");

        return application;
    }

    protected void logDebug(String what)
    {
        if (loggingEnabled)
            Log.d(TAG, what);
    }

    protected void logError(String what)
    {
        Log.e(TAG, what);
    }

    protected void logWarning(String what)
    {
        Log.w(TAG, what);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Default lifecycle handling
        DefaultLifecycleObserver.super.onPause(owner);
    }

    /**
     * Returns the installer package that PackageManager reports for this app. If the lookup
     * throws, the exception's text is returned in its place, so the result is not a package name
     * in that case. The platform may also return null when the installer is unknown, and the
     * request class stores that as the string "null".
     */
    public String getInstallerPackageName()
    {
        Application application = getApplication();
        PackageManager pm = application.getPackageManager();
        String installer;
        try {
            installer = pm.getInstallerPackageName(application.getPackageName());
        } catch (Exception e) {
            installer = e.toString();
        }
        return installer;
    }

    public String getAppName()
    {
        return getApplication().getPackageManager().getApplicationLabel(application.getApplicationInfo()).toString();
    }

    /**
     * On API 28 (P) and later, reads the long version code and narrows it to int. That keeps the
     * low 32 bits, which hold versionCode. Older releases read the int field directly, and a
     * failed package lookup returns 0.
     */
    public int getVersionCode()
    {
        Application application = getApplication();
        PackageManager pm = application.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(application.getPackageName(), 0);
            int versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                versionCode = (int)packageInfo.getLongVersionCode();
            }
            else
            {
                versionCode = packageInfo.versionCode;
            }
            return versionCode;

        }catch (PackageManager.NameNotFoundException ex)
        {
            Log.e("Minian", "MSBillingService.GetApplicationVersionCode " + ex.toString());
            return 0;
        }
    }

    /**
     * On a failed lookup, returns the exception's text instead of a version name.
     */
    public String getVersionName()
    {
        Application application = getApplication();
        PackageManager pm = application.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(application.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("Minian", "MSBillingService.GetApplicationVersionName " + ex.toString());
            return ex.toString();
        }
    }

    /**
     * Operations each concrete billing backend supplies; updateEntitlements is also driven from
     * onResume.
     */
    public abstract void startConnection();
    public abstract void updateEntitlements(MSBillingResultListener listener);
    public abstract void querySkus(MSBillingResultListener listener, Set<String> skuList);
    public abstract void launchPurchaseFlow(MSBillingResultListener listener, Activity launchActivity, String productId);
    public abstract void restorePurchases(MSBillingResultListener listener);
    public abstract boolean isReady();
}
