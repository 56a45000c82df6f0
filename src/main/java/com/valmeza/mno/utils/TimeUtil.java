/*
 * Builds transaction ids from a prefix, a millisecond timestamp and a random suffix. A new
 * formatter is created per call, so threads never share one.
 */
package com.valmeza.mno.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class TimeUtil {
    private static final Random RANDOM = new Random();

    /**
     * 流水号: 前缀 + 到毫秒的时间 + 6 位随机数
     */
    public static String getTransId(String prefix) {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        // Example: prefix T gives T, then 17 time digits and 6 random digits, 24 characters in
        // all; a random 42 is padded to 000042.
        return prefix + time + String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }
}
