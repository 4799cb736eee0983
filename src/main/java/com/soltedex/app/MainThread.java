/*
 * Runs Kotlin no-argument blocks for the app: post queues the block on a Handler bound to the main
 * Looper, while runTask invokes it right away on whichever thread calls it.
 */
package com.soltedex.app;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Executa tarefas na thread principal. */
public final class MainThread {

    private MainThread() {}

    public static final MainThread INSTANCE = new MainThread();

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public final void post(final Function0<Unit> block) {
        handler.post(() -> MainThread.runPosted(block));
    }

    private static final void runPosted(final Function0<Unit> block) {
        block.invoke();
    }

    public static void runTask(final Function0<Unit> block) {
        runPosted(block);
    }
}
