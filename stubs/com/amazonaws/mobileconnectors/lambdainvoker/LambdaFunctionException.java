// Stand-in for com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException (AWS Android SDK,
// not on Maven Central): the failure every stand-in Lambda call ends in.
package com.amazonaws.mobileconnectors.lambdainvoker;

public class LambdaFunctionException extends RuntimeException {
    public LambdaFunctionException(String message) {
        super(message);
    }
}
