// Stand-in for com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory (AWS Android SDK, not
// on Maven Central). The purchase-verification server can't be had, so, as a licence server's
// stand-in, every function call on a built proxy refuses with LambdaFunctionException, without
// touching the network.
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.lang.reflect.Proxy;

public class LambdaInvokerFactory {
    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> lambdaInterface) {
        return (T) Proxy.newProxyInstance(lambdaInterface.getClassLoader(), new Class<?>[] {lambdaInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    throw new LambdaFunctionException("Lambda " + method.getName() + " refused: no verification server");
                });
    }

    public static class Builder {
        public Builder context(Context context) {
            return this;
        }

        public Builder region(Regions region) {
            return this;
        }

        public Builder credentialsProvider(CognitoCachingCredentialsProvider provider) {
            return this;
        }

        public LambdaInvokerFactory build() {
            return new LambdaInvokerFactory();
        }
    }
}
