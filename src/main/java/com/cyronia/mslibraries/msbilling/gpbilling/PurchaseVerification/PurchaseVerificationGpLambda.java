/*
 * Lambda invoker proxy interface: calling verifyPurchases invokes the named function at its
 * qualifier, exchanging these classes as JSON.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

public interface PurchaseVerificationGpLambda
{
    @LambdaFunction(functionName = "PurchaseVerificationGp", qualifier = "v2_Prod")
    PurchaseVerificationGpResponseClass verifyPurchases(
            PurchaseVerificationGpRequestClass request);
}
