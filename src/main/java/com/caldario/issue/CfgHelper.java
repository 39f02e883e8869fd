package com.caldario.issue;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取随包发布的配置 (cfg.properties)
 */
public final class CfgHelper {

    private CfgHelper() {}

    /**
     * 获取渠道 ID
     *
     * @return cfg.properties 中的 channel_id，文件中没有时返回 ""
     */
    public static String getChannelID() {
        Properties cfg = new Properties();
        try (InputStream in = CfgHelper.class.getResourceAsStream("cfg.properties")) {
            if (in != null) {
                cfg.load(in);
            }
        } catch (Exception e) {
            // An unreadable file counts as one without a channel id.
        }
        return cfg.getProperty("channel_id", "").trim();
    }
}
