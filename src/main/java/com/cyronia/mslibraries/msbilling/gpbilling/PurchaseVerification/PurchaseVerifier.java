/*
 * Verifies a batch of billing purchases with a remote function and falls back to on-device
 * signature checks when that call fails. verify turns each Purchase into a
 * PurchaseVerificationGpInput and sets up Cognito credentials and a Lambda invoker from the
 * MSBillingService application. It then builds a request with app metadata and hands the work to a
 * single background thread. There, verifyRemotely makes the blocking call and uses verifyLocally
 * when the call throws and a key provider was given. It posts the result and any error text to the
 * looper that verify captured.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.android.billingclient.api.Purchase;
import com.cyronia.mslibraries.msbilling.core.MSBillingService;

import verification.PublicKeyProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PurchaseVerifier {

    /**
     * At most one worker and no core threads, with a one-second keep-alive. Verifications
     * therefore run one at a time, in submission order, from the unbounded queue, and the thread
     * exits when idle.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread result = Executors.defaultThreadFactory().newThread(r);
            result.setName("MSBillingGp");
            return result;
        }
    });

    /**
     * isVerified has one entry per purchase after a remote success or a local fallback. It is null
     * when the remote call failed and no key provider was given, and errorMessage is non-null only
     * when the fallback ran.
     */
    public interface VerificationCallback
    {
        void onResult(List<Boolean> isVerified, String errorMessage);
    }

    /**
     * An empty list is answered at once on the calling thread with an empty list and no error,
     * without network access or getInstance. Any other list needs MSBillingService to be set,
     * since getInstance throws otherwise.
     */
    public static void verify(List<Purchase> purchaseList, PublicKeyProvider publicKeyProvider, VerificationCallback callback )
    {
        if (purchaseList.size() < 1)
        {
            callback.onResult(new ArrayList<>(), null);
            return;
        }

        List<PurchaseVerificationGpInput> purchaseVerificationGpInputList = new ArrayList<>();

        for (Purchase purchase : purchaseList)
        {
            purchaseVerificationGpInputList.add(new PurchaseVerificationGpInput(purchase.getOriginalJson(), purchase.getSignature(), purchase.getPurchaseToken()));
        }

        // Init Cognito
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                MSBillingService.getInstance().getApplication().getApplicationContext(),
                "us-east-1:00000000-0000-0000-0000-000000000000",
                Regions.US_EAST_1
        );

        // Create an LambdaInvokerFactory, to be used to instantiate the Lambda proxy.
        LambdaInvokerFactory factory = LambdaInvokerFactory.builder()
                .context(MSBillingService.getInstance().getApplication().getApplicationContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(credentialsProvider)
                .build();

        // Create the Lambda proxy object with a default Json data binder.
        VerificationLambdaProxy lambdaInterface
                = factory.build(VerificationLambdaProxy.class);

        PurchaseVerificationGpLambda purchaseVerificationGpLambda = factory.build(PurchaseVerificationGpLambda.class);
        
        PurchaseVerificationGpRequestClass request = new PurchaseVerificationGpRequestClass
                (
                        MSBillingService.getInstance().getAppName(),
                        MSBillingService.getInstance().getVersionName(),
                        MSBillingService.getInstance().getVersionCode(),
                        MSBillingService.getInstance().getApplication().getPackageName(),
                        MSBillingService.getInstance().getInstallerPackageName(),
                        purchaseVerificationGpInputList
                );

        // Captures the caller's looper so the callback runs on the thread that asked; a thread
        // without a looper receives it on the main thread.
        Looper looper;
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            looper = Looper.getMainLooper();
        } else {
            looper = myLooper;
        }

        // The Lambda function invocation results in a network call
        // Make sure it is not called from the main thread
        executor.execute(() -> {
            verifyRemotely(lambdaInterface, request, purchaseVerificationGpLambda, publicKeyProvider, purchaseVerificationGpInputList, looper, callback);
        });
    }

    /**
     * Checks each input's data and signature against the provider's key in order, so entry i
     * matches input i; the key is read once per batch.
     */
    private static List<Boolean> verifyLocally(List<PurchaseVerificationGpInput> purchaseVerificationGpInputList, PublicKeyProvider publicKeyProvider)
    {
        String publicKey = publicKeyProvider.getPublicKey();
        int size = purchaseVerificationGpInputList.size();
        List<Boolean> resultList = new ArrayList<>(size);
        for (int i=0; i<size; i++)
        {
            PurchaseVerificationGpInput input = purchaseVerificationGpInputList.get(i);
            resultList.add(PurchaseSignatureVerifier.verifyPurchase(publicKey, input.getPurchaseData(), input.getPurchaseSignature()));
        }

        return resultList;
    }

    /**
     * Runs on the executor thread, which keeps the blocking invocation off the main thread. A
     * LambdaFunctionException and any other exception take the same path: log the error, then
     * verify locally if a key provider exists.
     */
    private static void verifyRemotely(VerificationLambdaProxy lambdaInterface, PurchaseVerificationGpRequestClass request, PurchaseVerificationGpLambda purchaseVerificationGpLambda, PublicKeyProvider publicKeyProvider, List<PurchaseVerificationGpInput> purchaseVerificationGpInputList, Looper looper, VerificationCallback callback)
    {
        List<Boolean> result = null;
        String errorMessage = null;
        try {
            result = purchaseVerificationGpLambda.verifyPurchases(request).getVerifiedArray();
        }
        catch (LambdaFunctionException lfe)
        {
            Log.e("Minian.GpVerif", "Failed to invoke Lambda PurchaseVerificationGp lfe: " + lfe);
            if (publicKeyProvider != null) {
                result = verifyLocally(purchaseVerificationGpInputList, publicKeyProvider);
                errorMessage = "Failed to invoke Lambda PurchaseVerificationGp lfe: " + lfe;
            }
        }catch (Exception e)
        {
            Log.e("Minian.GpVerif", "Failed to invoke Lambda PurchaseVerificationGp e: " + e);
            if (publicKeyProvider != null) {
                result = verifyLocally(purchaseVerificationGpInputList, publicKeyProvider);
                errorMessage = "Failed to invoke Lambda PurchaseVerificationGp e: " + e;
            }
        }


        // Copied into effectively final locals so the anonymous Runnable can capture them.
        List<Boolean> finalResult = result;
        String finalErrorMessage = errorMessage;
        // The result is always posted, so the callback never runs on the executor thread.
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(finalResult, finalErrorMessage);
            }
        });

    }
}
