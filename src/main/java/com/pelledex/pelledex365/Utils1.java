package com.pelledex.pelledex365;

import android.os.Handler;
import android.os.Looper;

class Utils1 {

    /**
     * Always posts, so the runnable runs later on the main thread, even if called from it.
     */
    public static void runOnUiThread(Runnable runnable){
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
    }

    public interface CreateJsonListener{
        void onjsonCreated();
    }
}
