/*
 * Retained, view-less fragment that owns a Handler which holds messages while the host activity is
 * paused and passes them to the activity's onMessage once it resumes. Because setRetainInstance
 * keeps the fragment across configuration changes, the handler and its queue survive recreation,
 * and onAttach points the handler at the new activity. BaseActivity calls pauseMessages in onPause
 * and resumeMessages in onPostResume.
 */
package com.syrato.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PauseStateFragment extends Fragment {
    private final PausableHandler handler = new PausableHandler();

    public interface MessageListener {
        void onMessage(Message msg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MessageListener, or this cast throws
        // ClassCastException.
        handler.setListener((MessageListener) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        handler.setListener(null);
        super.onDetach();
    }

    public final Handler getMessageHandler() {
        return handler;
    }

    public void pauseMessages() {
        handler.pause();
    }

    public void resumeMessages() {
        handler.resume();
    }

    private static class PausableHandler extends Handler {
        private MessageListener listener;
        /**
         * Starts false, so messages sent before the first resume are queued.
         */
        private boolean resumed;
        private final ArrayList<Message> pendingMessages = new ArrayList<>();

        void pause() {
            resumed = false;
        }

        /**
         * Re-sends queued messages in their original order. Each one goes back through the looper
         * and dispatchMessage, so a message that arrives after a new pause is queued again.
         */
        void resume() {
            resumed = true;
            while (!pendingMessages.isEmpty()) {
                sendMessage(pendingMessages.remove(0));
            }
        }

        final void setListener(MessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Dispatch is overridden here, so handleMessage never runs and the listener receives
            // every message, including ones that carry a Runnable.
            if (resumed && listener != null) {
                listener.onMessage(msg);
            } else {
                // A copy is queued because the looper recycles the original once dispatch returns.
                pendingMessages.add(Message.obtain(msg));
            }
        }
    }
}
