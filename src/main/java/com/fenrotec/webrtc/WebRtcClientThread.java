/*
 * Runs one looper thread whose Handler executes the Command carried by each message, in queue
 * order. initialize starts the thread. Inside run, the looper is prepared, the handler is created
 * and the listener is called before the loop starts, so the handler is usable once the callback
 * fires. getInstance replaces a thread that has died, and after shutdown ends the loop, initialize
 * starts a new thread.
 */
package com.fenrotec.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenrotec.dev.webrtc.capture.Command;

public class WebRtcClientThread {

    protected static class CommandHandler extends Thread {
        private Handler mHandler;
        private CommandHandlerInitListener mListener;
        private static CommandHandler mInstance;

        public interface CommandHandlerInitListener
        {
            void onCommandHandlerInitialized();
        }

        private void initializeHandler()
        {
            // Created after Looper.prepare, so the no-argument Handler binds to this thread's
            // looper.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Every message sent to this handler must carry a Command in obj; the what
                    // code plays no part here.
                    Command command = (Command) msg.obj;
                    command.execute();
                }
            };

            // Runs on this thread, before Looper.loop, so the caller's callback can already post
            // messages that wait in the queue.
            mListener.onCommandHandlerInitialized();
        }

        public static CommandHandler getInstance()
        {
            if (mInstance == null || !mInstance.isAlive())
                mInstance = new CommandHandler();
            return mInstance;
        }

        public static void initialize(CommandHandlerInitListener listener)
        {
            Thread.State state = getInstance().getState();

            // A Thread can be started only once, so one that was already started, even if it is
            // still running or quitting, is replaced before start.
            if (state != Thread.State.NEW)
                mInstance = new CommandHandler();
            mInstance.mListener = listener;
            mInstance.start();
        }

        @Override
        public void run() {
            // Any exception thrown from the loop or from a command is printed, and the thread then
            // ends.
            this.setPriority(Thread.MAX_PRIORITY);
            try {
                Looper.prepare();
                initializeHandler();
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void shutdown() {
            try {
                // On platforms without quitSafely, the NoSuchMethodError falls back to quit, which
                // also drops the pending messages.
                mHandler.getLooper().quitSafely();
            } catch (NoSuchMethodError e)
            {
                mHandler.getLooper().quit();
            }
        }

        public Handler getHandler() {
            return mHandler;
        }
    }
}
