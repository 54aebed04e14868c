/*
 * Declares no methods; verify builds an invoker proxy for it.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

public interface VerificationLambdaProxy
{
}
