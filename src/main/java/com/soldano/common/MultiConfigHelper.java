package com.soldano.common;

import android.content.Context;

import com.rsdk.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The SDK's settings, from the assets file multi_config.properties. */
public class MultiConfigHelper {
    private static final String FILE_NAME = "multi_config.properties";
    private static Properties multiFile;

    /** The settings, read once; empty when the file is missing. */
    public static synchronized Properties getMultiFile(Context context) {
        if (multiFile == null) {
            multiFile = new Properties();
            try (InputStream in = context.getAssets().open(FILE_NAME)) {
                multiFile.load(in);
            } catch (IOException e) {
                LogUtil.e("no " + FILE_NAME + ": " + e);
            }
        }
        return multiFile;
    }
}
