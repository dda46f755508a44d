package com.soldano.common;

/** What the SDK knows of the game; the SDK fills it at init. */
public class GameInfo {
    private static final GameInfo instance = new GameInfo();
    private String platform = "";

    public static GameInfo getInstance() {
        return instance;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
