/*
 * Stores the base URL in RainMakerTask's shared static field and runs tasks, casting each result
 * to the caller's type.
 */
package com.espressif.rainmaker.lib;

import com.espressif.rainmaker.lib.task.interfaces.RainMakerTask;
import com.espressif.rainmaker.lib.task.result.RainMakerResult;

public class EspRainMakerApis {

    public static void init(String baseUrl) {
        RainMakerTask.BaseUrl = baseUrl;
    }

    public static <R extends RainMakerResult> R execute(RainMakerTask task) {
        return (R)task.execute();
    }
}
