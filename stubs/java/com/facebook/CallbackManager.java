// Stand-in for the Facebook login SDK (a sign-in service that cannot run here): routes activity results to login callbacks.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** True when the result belonged to a registered callback. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Where an SDK part registers the handler of its request code. */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    return handler != null && handler.onActivityResult(resultCode, data);
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
