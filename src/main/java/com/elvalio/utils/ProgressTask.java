/*
 * Runnable that advances a generator's progress by 30 per run, showing each value on the button
 * and posting itself again until progress reaches 100.
 */
package com.elvalio.utils;

import android.os.Handler;

import com.dd.processbutton.ProcessButton;

class ProgressTask implements Runnable {

    final ProgressGenerator generator;
    final ProcessButton button;
    final Handler handler;

    ProgressTask(ProgressGenerator generator, ProcessButton button, Handler handler) {
        this.generator = generator;
        this.button = button;
        this.handler = handler;
    }

    @Override
    public void run() {
        // From 0 the runs give 30, 60, 90, then 120, so the fourth run ends the loop.
        generator.progress += 30;
        button.setProgress(generator.progress);
        if (generator.progress < 100) {
            handler.postDelayed(this, generator.randomDelay());
        } else {
            // The last step can overshoot to 120, so the button is reset to exactly 100.
            button.setProgress(100);
            // Waits 700 ms after full progress before the listener runs.
            handler.postDelayed(() -> generator.listener.onComplete(), 700);
        }
    }
}
