/*
 * Simulates progress on a ProcessButton: start posts a ProgressTask, which raises the shared
 * progress field in random steps and then calls the listener.
 */
package com.elvalio.utils;

import android.os.Handler;

import com.dd.processbutton.ProcessButton;

import java.util.Random;

public class ProgressGenerator {

    private Random random = new Random();
    /**
     * Shared with ProgressTask, which adds 30 per step; it starts at 0 and only grows.
     */
    int progress = 0;
    OnCompleteListener listener;

    public ProgressGenerator(OnCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public void start(final ProcessButton button) {
        Handler handler = new Handler();
        handler.postDelayed(new ProgressTask(this, button, handler), randomDelay());
    }

    final int randomDelay() {
        // Delay between steps, 0 to 499 ms.
        return (random.nextInt(500));
    }
}
