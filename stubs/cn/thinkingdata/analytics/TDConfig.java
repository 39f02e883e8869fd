/*
 * Stand-in for the ThinkingData Android SDK's TDConfig (stubs/, see README): the settings that
 * TDAnalytics.init starts the SDK from. disableRConfig and the DNS services are only kept here and
 * not acted on: remote config and DNS-over-HTTPS are the SDK maker's internet services, which can't
 * be had here.
 */
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TDConfig {

    /** DNS-over-HTTPS services the SDK may resolve its server through. */
    public enum TDDNSService { CLOUDFLARE, GOOGLE, ALIBABA }

    public boolean disableRConfig;
    /** Tried in order when serverUrl fails. */
    public List<String> backupUrlList = new ArrayList<>();
    public List<TDDNSService> dnsServices = new ArrayList<>();

    final Context context;
    final String appId;
    final String serverUrl;
    TimeZone timeZone = TimeZone.getDefault();
    int encryptVersion;
    String publicKey;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    /** Batches leave encrypted for this RSA public key (base64 X.509). */
    public void enableEncrypt(int version, String publicKey) {
        this.encryptVersion = version;
        this.publicKey = publicKey;
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void enableDNSService(List<TDDNSService> services) {
        this.dnsServices = services;
    }
}
