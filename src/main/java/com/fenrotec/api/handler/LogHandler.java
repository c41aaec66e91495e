/*
 * Sends named log messages with key/value arguments to PerchService and keeps the ones that fail
 * to send in a pending list. logMessage posts each message with the current authorization header.
 * A failure marks the message as delayed and queues it, and the next successful post re-sends
 * every queued message and empties the list. The list lives in this singleton, so all callers
 * share it.
 */
package com.fenrotec.api.handler;

import android.util.Log;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.model.request.MessageRequestModel;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class LogHandler {
    public static final String ORIGIN = "Android";
    private static final String TAG = LogHandler.class.getCanonicalName();
    @Inject PerchService perchService;
    @Inject AccountHandler accountHandler;

    /**
     * Null until the first failed post; after that it holds messages waiting to be re-sent.
     */
    private ArrayList<MessageRequestModel> pendingMessages;

    public void logMessage(String name, String to, Object... args) {
        final MessageRequestModel message = new MessageRequestModel(name);

        // args are consumed as key/value pairs; a trailing unpaired key is ignored
        for (int i = 0; i < args.length; i+=2) {
            if ((i + 1) < args.length) {
                // String.valueOf turns null keys or values into "null"; for example args ("a", 1,
                // "b") give the single argument a=1.
                message.addArg(String.valueOf(args[i]), String.valueOf(args[i+1]));
            }
        }
        perchService.postMessage(accountHandler.getAuthorizationHeader(), message, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d(TAG, "logMessage success");

                if (pendingMessages != null) {
                    for (MessageRequestModel pendingMessage : pendingMessages) {
                        perchService.postMessage(accountHandler.getAuthorizationHeader(), pendingMessage, new Callback<Response>() {
                            @Override
                            public void success(Response response, Response response2) {
                                Log.d(TAG, "logPendingMessage success");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d(TAG, "log Pending Message failed");
                            }
                        });
                    }
                    // The list is cleared as soon as the re-sends are dispatched, not when they
                    // finish; a re-send that fails is only logged and is not queued again.
                    pendingMessages.clear();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "logMessage failed");
                Log.d(TAG, "logMessage putting it in pending");

                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                // These arguments are added before queueing, so the re-sent message carries the
                // reason it was delayed.
                message.addArg("delayed", true);
                message.addArg("delayed_reason", error.toString());

                pendingMessages.add(message);
            }
        });
    }
}
