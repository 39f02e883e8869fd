package com.caldario.shushu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.model.TDFirstEventModel;

import com.caldario.issue.CfgHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * ThinkingData Analytics SDK 统一封装类
 * 对外提供统一API，内部可调整实现细节
 */
public final class TDASDK {
    
    /**
     * This class holds only static members and is never instantiated.
     */
    private TDASDK() {}
    
    // ==================== 基础 ====================
    
    /**
     * 设置访客 ID
     * 调用前必须先调用 init(Application, String, String)
     *
     * @param distinctId 访客 ID
     */
    public static void setDistinctId(String distinctId) {
        TDAnalytics.setDistinctId(distinctId);
    }
    
    /**
     * 获取当前访客 ID
     *
     * @return 访客 ID
     */
    public static String getDistinctId() {
        return TDAnalytics.getDistinctId();
    }
    
    // ==================== 初始化 ====================
    
    /**
     * 初始化 SDK
     *
     * @param application Application 实例
     * @param appId   项目 APP_ID
     * @param serverUrl 接收端地址
     */
    public static void init(Application application, String appId, String serverUrl) {
        TDAnalytics.init(application, appId, serverUrl);
    }
    
    /**
     * 初始化配置
     *
     * @param config 配置信息
     */
    public static void init(TDConfig config) {
        TDAnalytics.init(config);
    }
    
    // ==================== 快捷初始化 ====================
    
    /**
     * 快捷初始化（全流程）
     * 一次调用完成：数据中心 init、追踪器初始化、时间校准、错误回调注册
     *
     * @param context   Application Context（传入 Activity 时自动提取 applicationContext）
     * @param appId     项目 APP_ID
     * @param serverUrl 接收端地址
     */
    public static void quickInit(Context context, String appId, String serverUrl) {
        // getApplicationContext is used so an Activity passed in is not held by the SDK.
        Application app = (Application) context.getApplicationContext();

        // 1. SDK 初始化
        init(app, appId, serverUrl);

        // 2. 初始化 trackOnce SharedPreferences
        initTrackOnce(context);

        // 3. 时间校准（以当前系统时间为基准）
        calibrateTime(System.currentTimeMillis());

        // 4. 注册错误回调
        registerErrorCallback(new OnSendErrorCallback() {
            @Override
            public void onError(int code, String msg, String extra) {
                // Send failures are only logged and never retried here.
                Log.d("TDASDK", "ThinkingData 上报失败: code=" + code + " msg=" + msg + " ext=" + extra);
            }
        });
    }

    /**
     * 快捷创建配置
     * 返回 TDConfig 实例，配置完成后调用 init(TDConfig) 进行初始化
     *
     * @param application Application 实例
     * @param appId    项目 APP_ID
     * @param serverUrl 接收端地址
     * @return TDConfig 配置实例
     * @see TDConfig#getInstance(Application, String, String)
     */
    public static TDConfig createConfig(Application application, String appId, String serverUrl) {
        return TDConfig.getInstance(application, appId, serverUrl);
    }
    
    // ==================== is_data_report 开关 ====================
    
    /**
     * 处理 is_data_report 开关，自动解析字符串并判断是否调用 enableDataReport
     * 格式："is_data_report : 1"  →  enableDataReport = true
     *
     * @param value    开关字符串，格式为 "is_data_report : N"
     * @param context  Application Context（传入 Activity 时自动提取 applicationContext）
     * @param appId    项目 APP_ID
     * @param serverUrl 接收端地址
     * @return true 表示已启用数据上报，false 表示未启用（含参数无效）
     */
    public static boolean handleDataReportSwitch(String value, Context context,
                                                  String appId, String serverUrl) {
        // Null or empty input returns false without touching any state.
        if (value == null || value.isEmpty()) {
            return false;
        }
        int enableDataReport = 0;
        try {
            if (value.contains(":")) {
                // With limit 2, only the first colon splits. For example, "is_data_report : 1"
                // becomes "is_data_report " and " 1", which trim to the key and 1. A value with no
                // colon or a different key leaves the result at 0.
                String[] kv = value.split(":", 2);
                if (kv.length == 2 && "is_data_report".equals(kv[0].trim())) {
                    enableDataReport = Integer.parseInt(kv[1].trim());
                }
            }
        } catch (Exception e) {
            // A non-numeric value such as "is_data_report : on" throws NumberFormatException and
            // ends up here.
            Log.e("TDASDK", "解析 is_data_report 失败: " + e.getMessage());
            return false;
        }
        // Only exactly 1 enables reporting. A value of 0, 2 or any other number returns false.
        if (enableDataReport == 1) {
            enableDataReport(context, appId, serverUrl);
            return true;
        }
        return false;
    }

    // ==================== 数据上报启用 ====================

    /** 数据上报是否已启用，判断缓存事件是否需要上报 */
    private static boolean sDataReportEnabled = false;

    /**
     * 启用数据上报，并 flush 缓存的事件
     * 未启用时内部会先调用 quickInit 初始化后再启用
     *
     * @param context   Application Context
     * @param appId     项目 APP_ID
     * @param serverUrl 接收端地址
     */
    public static void enableDataReport(Context context, String appId, String serverUrl) {
        // 幂等：已开启则直接返回
        if (sDataReportEnabled) {
            // After quickLogout has cleared the flag, a later call runs quickInit again and
            // registers one more error callback.
            return;
        }
        // 先初始化（quickInit 内部会调用 initTrackOnce）
        quickInit(context, appId, serverUrl);

        // The flag is set before the step_open_game call so that event is sent at once instead of
        // being cached, and before the flush so it goes out ahead of every cached event. If
        // step_open_game was cached earlier, the flush then skips it because trackOnce has already
        // marked it.
        sDataReportEnabled = true;
        Log.d("TDASDK", "数据上报已启用，开始上报缓存事件");

        // 上报 step_open_game（quickInit 后追踪器已就绪）
        trackGameStep(STEP_OPEN_GAME);

        // flush 缓存的事件
        flushPendingEvents();
    }

    /**
     * 查询数据上报是否已启用
     *
     * @return true 表示已启用
     */
    public static boolean isDataReportEnabled() {
        return sDataReportEnabled;
    }

    // ==================== 账号系统 ====================
    
    /**
     * 设置登录账号信息
     * @param accountId 账号 ID
     */
    public static void login(String accountId) {
        TDAnalytics.login(accountId);
    }
    
    /**
     * 注销账号，清除应用内缓存的账号与访客ID信息
     */
    public static void logout() {
        TDAnalytics.logout();
    }

    /**
     * 快捷注销：清除内置账号标记 + 缓存事件 + 移除 user_id 公共属性，所有清除逻辑内聚在 SDK 内部
     */
    public static void quickLogout() {
        // 1. 清除 ThinkingData 内部状态
        logout();

        // 2. 移除 user_id 公共属性
        unsetSuperProperty("user_id");

        // 3. 清除 SDK 内部标记（确保下次可再次设置）
        sUserIdSet = false;
        // Resetting both flags lets the next setupUserAccount call log in and set user_id again.
        sAccountIdSet = false;

        // 4. 清除数据上报状态和缓存事件（切换账号时下次重新开启）
        sDataReportEnabled = false;
        // Clearing the cache together with the flag means events from the previous account are
        // never sent once reporting is enabled again.
        synchronized (sPendingLock) {
            sPendingEvents.clear();
        }
    }
    
    // ==================== 用户账号设置 ====================
    
    // 内置标记（已设置过的 key）
    private static boolean sAccountIdSet = false;
    private static boolean sUserIdSet = false;
    // SDK 内部区服标识（setupUserAccount 时从 CfgHelper 获取）
    private static String sZoneId = CfgHelper.getChannelID();

    /**
     * 快捷设置用户账号信息
     * 内部自动管理，各项仅在首次有效时设置：
     *   - accountId：zone_id + "_" + role_id，roleId 为 null/空/"0" 时不设置
     *   - userId：作为公共属性 "user_id" 设置，userId 为 null/空时不设置
     *
     * @param zoneId 区服 ID
     * @param roleId 角色 ID（null/空/"0" 时含义为未获取，跳过）
     * @param userId 用户 ID（null/空时跳过）
     */
    public static void setupUserAccount(String zoneId, String roleId, String userId) {
        // 每次调用时从 CfgHelper 刷新内部区服标识
        sZoneId = CfgHelper.getChannelID();

        // "0" counts as a role that is not known yet, the same as null or empty. With zoneId "s1"
        // and roleId "1001", the account id becomes "s1_1001".
        boolean roleIdValid = roleId != null && !roleId.isEmpty() && !"0".equals(roleId);
        boolean userIdValid = userId != null && !userId.isEmpty();

        // 设置 accountId（仅首次，且 roleId 有效）
        if (!sAccountIdSet && roleIdValid) {
            // The account id is built from the zoneId argument, not from sZoneId.
            login(zoneId + "_" + roleId);
            sAccountIdSet = true;
        }

        // 设置 user_id（仅首次，且 userId 有效）
        if (!sUserIdSet && userIdValid) {
            try {
                JSONObject props = new JSONObject();
                props.put("user_id", userId);
                setSuperProperties(props);
                // The flag is set only after setSuperProperties returns, so a failure leaves the
                // next call free to retry.
                sUserIdSet = true;
            } catch (Exception e) {
                Log.d("TDASDK", "set user_id failed: " + e.getMessage());
            }
        }
    }

    // ==================== 事件标准化 ====================
    
    /**
     * 设置全局公共事件属性
     * 初始化完成后可用
     *
     * @param properties 公共属性
     */
    public static void setSuperProperties(JSONObject properties) {
        TDAnalytics.setSuperProperties(properties);
    }
    
    /**
     * 清除所有公共事件属性
     */
    public static void clearSuperProperties() {
        TDAnalytics.clearSuperProperties();
    }
    
    /**
     * 删除指定公共属性
     *
     * @param superPropertyName 属性名称
     */
    public static void unsetSuperProperty(String superPropertyName) {
        TDAnalytics.unsetSuperProperty(superPropertyName);
    }
    
    // ==================== 事件跟踪 ====================
    
    /** 启用 App 启动事件自动追踪 */
    public static final int AUTO_TRACK_APP_START = 1;
    /** 启用 App 退出事件自动追踪 */
    public static final int AUTO_TRACK_APP_END = 2;
    /** 启用 App 安装事件自动追踪 */
    public static final int AUTO_TRACK_APP_INSTALL = 32;
    
    /**
     * 启用自动追踪
     * 初始化完成后调用
     *
     * @param eventType 自动追踪类型，可用 | 组合
     */
    public static void enableAutoTrack(int eventType) {
        // eventType is a bit mask. For example, AUTO_TRACK_APP_START | AUTO_TRACK_APP_END |
        // AUTO_TRACK_APP_INSTALL is 1|2|32 = 35.
        TDAnalytics.enableAutoTrack(eventType);
    }
    
    /**
     * 游戏关键步骤打点
     *
     * 数据上报未启用时，事件缓存至队列（相同事件仅缓存一次）
     * 待 enableDataReport 时通过 flush 一次性上报，确保 step_open_game 最先入库
     * 已启用时通过 trackOnce 追踪
     *
     * @param eventName 事件名
     * @param userId 用户 ID（可选，null 时跳过设置，缓存时一并存储）
     * @param roleId 角色 ID（可选，null/空/"0" 时跳过设置，缓存时一并存储）
     */
    public static void trackGameStep(String eventName, String userId, String roleId) {
        if (eventName == null || eventName.isEmpty()) {
            return;
        }
        // The enabled check and the add to the cache happen under one lock, so two threads cannot
        // both cache the same step. The lock also keeps a step from being cached after
        // flushPendingEvents has already run.
        synchronized (sPendingLock) {
            if (!sDataReportEnabled) {
                boolean exists = false;
                for (PendingEvent e : sPendingEvents) {
                    // Duplicates are matched by name only. The first cached entry keeps its userId
                    // and roleId, and the ids from later calls for that name are dropped.
                    if (e.eventName.equals(eventName)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    Log.d("TDASDK", "事件已存在于缓存，跳过: " + eventName);
                } else {
                    sPendingEvents.add(new PendingEvent(eventName, userId, roleId, null));
                    Log.d("TDASDK", "缓存事件: " + eventName);
                }
                return;
            }
            if (userId != null || roleId != null) {
                // setupUserAccount runs here with sPendingLock held.
                setupUserAccount(sZoneId, roleId, userId);
            }
            // After enabling, repeated calls for the same step send nothing, because trackOnce has
            // already marked it.
            trackOnce(eventName, null);
            Log.d("ThinkingData 上报事件", eventName);
        }
    }

    /**
     * 游戏原始打点参数上报
     *
     * - 普通事件（如 step_begin_select_server）：传入 "event_string_type:xxx"，交由 trackGameStep 处理
     * - step_change_prof 事件：传入 "event_string_type:step_change_prof,prof:xxx,sex:xxx"，携带 profession_id/sex 属性上报
     *
     * @param eventParams 游戏原始打点参数，格式为 "event_string_type:事件名"
     *                    step_change_prof 还需包含 prof 与 sex 字段
     * @param userId 用户 ID（可选，null 时跳过设置，缓存时一并存储）
     * @param roleId 角色 ID（可选，null/空/"0" 时跳过设置，缓存时一并存储）
     */
    public static void trackGameEvent(String eventParams, String userId, String roleId) {
        if (eventParams == null || eventParams.isEmpty()) {
            return;
        }

        // 解析 eventParams，格式: event_string_type:xxx,prof:1,sex:1
        Map<String, String> params = new HashMap<>();
        // Segments are split on commas, then on colons. For example,
        // "event_string_type:step_change_prof,prof:3,sex:2" gives
        // event_string_type=step_change_prof, prof=3 and sex=2. A segment with no colon, or more
        // than one, is skipped. A key that repeats keeps its last value.
        String[] segments = eventParams.split(",");
        for (String segment : segments) {
            String[] kv = segment.split(":");
            if (kv.length == 2) {
                params.put(kv[0].trim(), kv[1].trim());
            }
        }

        String eventName = params.get("event_string_type");
        if (eventName == null || eventName.isEmpty()) {
            return;
        }

        boolean isChangeProf = STEP_CHANGE_PROF.equals(eventName);

        // Every event other than step_change_prof goes through trackGameStep and so is sent once
        // per install. step_change_prof is sent on every call.
        if (!isChangeProf) {
            trackGameStep(eventName, userId, roleId);
            return;
        }

        // step_change_prof 携带职业与性别属性
        JSONObject profProps = new JSONObject();
        try {
            String prof = params.get("prof");
            String sex = params.get("sex");
            // prof and sex are both required. If either is missing or empty, both are sent as "1".
            if (prof != null && !prof.isEmpty() && sex != null && !sex.isEmpty()) {
                profProps.put("profession_id", prof);
                profProps.put("sex", sex);
            } else {
                // prof/sex 未传值 → 统一上报 1/1
                profProps.put("profession_id", "1");
                profProps.put("sex", "1");
            }
        } catch (Exception ignore) {}
        synchronized (sPendingLock) {
            if (!sDataReportEnabled) {
                // 判断是否已缓存过（eventName + eventParams 组合唯一）
                boolean isDuplicate = false;
                for (PendingEvent pe : sPendingEvents) {
                    // Cached step_change_prof entries are deduplicated on the exact raw string.
                    // The same prof and sex written with different spacing or order are cached
                    // twice.
                    if (pe.eventName.equals(eventName) && pe.paramStr != null && pe.paramStr.equals(eventParams)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    // Only the raw string is kept, and profProps is discarded. flushPendingEvents
                    // parses the string again when it sends the event.
                    sPendingEvents.add(new PendingEvent(eventName, userId, roleId, eventParams));
                    Log.d("TDASDK", "缓存特殊事件: " + eventName);
                }
                return;
            }
            // 数据上报已启用，更新 user_id/account_id
            if (userId != null || roleId != null) {
                setupUserAccount(sZoneId, roleId, userId);
            }
            // This uses track rather than trackOnce, so every job change is reported.
            track(eventName, profProps);
        }
    }

    /**
     * 游戏关键步骤打点（无用户信息重载）
     */
    public static void trackGameStep(String eventName) {
        trackGameStep(eventName, null, null);
    }

    /**
     * 游戏原始打点参数上报（无用户信息重载）
     */
    public static void trackGameEvent(String eventParams) {
        trackGameEvent(eventParams, null, null);
    }

    // ==================== 缓存事件上报 ====================

    /**
     * 上报一个事件，携带事件属性
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    public static void track(String eventName, JSONObject properties) {
        TDAnalytics.track(eventName, properties);
        Log.d("ThinkingData 上报事件", eventName + " " + (properties != null ? properties.toString() : "null"));
    }

    // ==================== trackOnce ====================

    /** trackOnce 持久化存储的文件名 */
    private static final String PREFS_NAME = "tda_track_once";

    /** 记录已上报事件的 SharedPreferences */
    private static SharedPreferences sTrackOncePrefs;

    /**
     * 初始化 trackOnce 持久化存储
     *
     * @param context 有效的 Context
     */
    public static void initTrackOnce(Context context) {
        // Every call replaces the reference, but the file name is fixed, so the stored marks are
        // the same.
        sTrackOncePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 此方法还是 track，仅做防重复上报处理
     * 此方法会在 SharedPreference 中记录该事件是否上传过
     * 在多进程环境下无效；请妥善适用
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    public static void trackOnce(String eventName, JSONObject properties) {
        // Before initTrackOnce runs, which quickInit does, events reaching here are dropped with a
        // log rather than queued.
        if (sTrackOncePrefs == null) {
            Log.e("TDASDK", "trackOnce 未初始化，请先调用 initTrackOnce");
            return;
        }
        // The key is the bare event name and it persists across launches, so a step is sent at
        // most once per install. quickLogout does not clear these marks, so steps sent before a
        // logout stay suppressed for the next account.
        if (sTrackOncePrefs.getBoolean(eventName, false)) {
            Log.d("TDASDK", "事件已上报过，跳过: " + eventName);
            return;
        }

        TDAnalytics.track(eventName, properties);
        // The event is marked only after the track call returns. apply() writes asynchronously,
        // but the in-memory value is visible at once to the next getBoolean.
        sTrackOncePrefs.edit().putBoolean(eventName, true).apply();
        Log.d("ThinkingData 上报事件(once)", eventName);
    }

    // ==================== 首事件 ====================
    
    /**
     * 上报首次数据。此事件只会在每台设备上传一次
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    public static void trackFirstEvent(String eventName, JSONObject properties) {
        TDAnalytics.track(new TDFirstEventModel(eventName, properties));
    }
    
    /**
     * 上报首次数据。此事件需要 firstCheckId，
     * 如果 firstCheckId 相同，此事件只会触发一次
     *
     * @param eventName   事件名称
     * @param properties  事件属性
     * @param firstCheckId 首次检查 ID
     */
    public static void trackFirstEvent(String eventName, JSONObject properties, String firstCheckId) {
        TDFirstEventModel model = new TDFirstEventModel(eventName, properties);
        // Events with the same firstCheckId are reported only once.
        model.setFirstCheckId(firstCheckId);
        TDAnalytics.track(model);
    }
    
    // ==================== 缓存事件上报（内部）====================

    /**
     * 缓存待上报事件
     */
    private static final List<PendingEvent> sPendingEvents = new ArrayList<>();
    /**
     * This lock guards sPendingEvents and the enabled check in the tracking paths, so caching and
     * flushing never interleave.
     */
    private static final Object sPendingLock = new Object();

    /**
     * A cached event. paramStr is null for plain steps and holds the raw parameter string for
     * step_change_prof.
     */
    private static class PendingEvent {
        String eventName;
        String userId;
        String roleId;
        String paramStr;

        PendingEvent(String eventName, String userId, String roleId, String paramStr) {
            this.eventName = eventName;
            this.userId = userId;
            this.roleId = roleId;
            this.paramStr = paramStr;
        }
    }

    /**
     * 上报缓存的事件（内部方法，由 enableDataReport 调用）
     * 若事件含 step_change_prof 参数字符串，解析 prof/sex 填入事件属性
     */
    private static void flushPendingEvents() {
        // Cached events are sent in the order they were added, while the lock is held. A
        // trackGameStep call from another thread waits until the flush and the clear are done.
        synchronized (sPendingLock) {
            if (sPendingEvents.isEmpty()) {
                Log.d("TDASDK", "无缓存事件需要上报");
                return;
            }
            Log.d("TDASDK", "开始上报缓存事件，共 " + sPendingEvents.size() + " 个");
            for (PendingEvent event : sPendingEvents) {
                Log.d("TDASDK", "上报缓存事件: " + event.eventName);

                // 更新 user_id 和 account_id
                if (event.userId != null || event.roleId != null) {
                    // Each event applies its own ids before it is sent. Because setupUserAccount
                    // only takes the first valid values, later events cannot change the account.
                    setupUserAccount(sZoneId, event.roleId, event.userId);
                }

                // paramStr is non-null only for entries cached by trackGameEvent for
                // step_change_prof.
                if (event.paramStr != null && !event.paramStr.isEmpty()) {
                    // step_change_prof：解析 prof/sex
                    Map<String, String> params = new HashMap<>();
                    String[] segments = event.paramStr.split(",");
                    for (String segment : segments) {
                        String[] kv = segment.split(":");
                        if (kv.length == 2) {
                            params.put(kv[0].trim(), kv[1].trim());
                        }
                    }
                    JSONObject props = new JSONObject();
                    try {
                        String prof = params.get("prof");
                        String sex = params.get("sex");
                        if (prof != null && !prof.isEmpty() && sex != null && !sex.isEmpty()) {
                            props.put("profession_id", prof);
                            props.put("sex", sex);
                        } else {
                            props.put("profession_id", "1");
                            props.put("sex", "1");
                        }
                    } catch (Exception ignore) {}
                    track(event.eventName, props);
                } else {
                    // 普通事件：走 trackOnce
                    trackOnce(event.eventName, null);
                }
            }
            // The list is cleared after the loop, and the lock is still held, so no event can be
            // added between sending and clearing.
            sPendingEvents.clear();
        }
    }

    // ==================== 用户属性 ====================
    
    /**
     * 设置用户属性
     *
     * @param properties 用户属性
     */
    public static void userSet(JSONObject properties) {
        TDAnalytics.userSet(properties);
    }
    
    /**
     * 设置用户的"首次"属性
     * 相同属性多次设置，则不会覆盖
     *
     * @param properties 用户属性
     */
    public static void userSetOnce(JSONObject properties) {
        TDAnalytics.userSetOnce(properties);
    }
    
    /**
     * 用户属性累加
     * 可对已存在属性进行累加操作，若之前不存在该属性，则会新建该用户属性
     *
     * @param properties 用户属性
     */
    public static void userAdd(JSONObject properties) {
        TDAnalytics.userAdd(properties);
    }
    
    /**
     * 删除用户
     */
    public static void userDelete() {
        TDAnalytics.userDelete();
    }
    
    /**
     * 追加一个用户的某一个或者多个集合类型的属性
     *
     * @param properties 用户属性
     */
    public static void userAppend(JSONObject properties) {
        TDAnalytics.userAppend(properties);
    }
    
    /**
     * 追加一个用户的某一个或者多个集合类型的属性（去重版）
     *
     * @param properties 用户属性
     */
    public static void userUniqAppend(JSONObject properties) {
        TDAnalytics.userUniqAppend(properties);
    }
    
    /**
     * 删除某个用户属性
     *
     * @param propertyName 属性名称
     */
    public static void userUnset(String propertyName) {
        TDAnalytics.userUnset(propertyName);
    }
    
    // ==================== 加密配置 ====================
    
    /**
     * 数据加密
     *
     * @param config 配置信息
     * @param version 版本信息
     * @param publicKey 密钥
     */
    public static void enableEncrypt(TDConfig config, int version, String publicKey) {
        config.enableEncrypt(version, publicKey);
    }
    
    // ==================== H5 集成 ====================
    
    /**
     * 允许App内嵌的H5页面可以跟App的TE SDK交互
     * 同时上报H5和App内的打点数据
     *
     * @param webView WebView控件对象
     */
    public static void setJsBridge(WebView webView) {
        TDAnalytics.setJsBridge(webView);
    }
    
    /**
     * 获取设备 ID
     *
     * @return 设备 ID
     */
    public static String getDeviceId() {
        return TDAnalytics.getDeviceId();
    }
    
    /**
     * 设置默认时区
     *
     * @param config 配置信息
     * @param timeZone 时区信息
     */
    public static void setDefaultTimeZone(TDConfig config, TimeZone timeZone) {
        config.setDefaultTimeZone(timeZone);
    }
    
    /**
     * 设置系统时间
     *
     * @param timestamp 时间戳
     */
    public static void calibrateTime(long timestamp) {
        TDAnalytics.calibrateTime(timestamp);
    }
    
    /**
     * 使用 NTP 方式进行时间校准
     *
     * @param ntpServer NTP 服务器地址
     */
    public static void calibrateTimeWithNtp(String ntpServer) {
        TDAnalytics.calibrateTimeWithNtp(ntpServer);
    }
    
    /**
     * 数据上报（发送本地缓存的数据）
     */
    public static void flush() {
        TDAnalytics.flush();
    }
    
    /**
     * 获取本地区域代码
     *
     * @return 区域标识
     */
    public static String getLocalRegion() {
        return TDAnalytics.getLocalRegion();
    }
    
    // ==================== DNS ====================
    
    /**
     * 开启 SDK 使用的 DNS 服务
     *
     * @param config 配置信息
     * @param dnsServices dns 服务
     */
    public static void enableDNSService(TDConfig config, List<TDConfig.TDDNSService> dnsServices) {
        config.enableDNSService(dnsServices);
    }
    
    // ==================== 错误回调 ====================
    
    /**
     * SDK 发送失败回调接口
     */
    public interface OnSendErrorCallback {
        /**
         * 数据发送失败
         *
         * @param code 错误码
         * @param msg  错误信息
         * @param ext  扩展字段
         */
        void onError(int code, String msg, String ext);
    }
    
    /**
     * 注册错误回调
     *
     * @param callback 回调接口
     */
    public static void registerErrorCallback(final OnSendErrorCallback callback) {
        TDAnalytics.registerErrorCallback(new TDAnalytics.TDSendDataErrorCallback() {
            @Override
            public void onSDKErrorCallback(int code, String msg, String ext) {
                // The SDK's callback arguments are passed through to the callback in the same
                // order.
                callback.onError(code, msg, ext);
            }
        });
    }
    
    // ==================== 专用配置 ====================
    
    /**
     * 禁用远程配置（R-Config）功能
     *
     * @param config 配置信息
     */
    public static void disableRConfig(TDConfig config) {
        // This writes the config field directly, so it affects only an init that runs after it.
        config.disableRConfig = true;
    }
    
    /**
     * 设置数据上传的备用地址
     *
     * @param config 配置信息
     * @param backupUrl 备选地址
     */
    public static void setBackupUrls(TDConfig config, List<String> backupUrl) {
        // The list is stored by reference in the config.
        config.backupUrlList = backupUrl;
    }
    
    // ==================== 游戏步骤常量 ====================
    
    /** 上报 step_open_game */
    public static final String STEP_OPEN_GAME = "step_open_game";
    /** 上报 step_show_login */
    public static final String STEP_SHOW_LOGIN = "step_show_login";
    /** 上报 step_show_sdk_login */
    public static final String STEP_SHOW_SDK_LOGIN = "step_show_sdk_login";
    /** 上报 step_close_announcement */
    public static final String STEP_CLOSE_ANNOUNCEMENT = "step_close_announcement";
    /** 上报 step_upgrade */
    public static final String STEP_UPGRADE = "step_upgrade";
    /** 上报 step_manifest_unzip */
    public static final String STEP_MANIFEST_UNZIP = "step_manifest_unzip";
    /** 上报 step_lua_manifest_unzip */
    public static final String STEP_LUA_MANIFEST_UNZIP = "step_lua_manifest_unzip";
    /** 上报 step_request_remote_manifest */
    public static final String STEP_REQUEST_REMOTE_MANIFEST = "step_request_remote_manifest";
    /** 上报 step_request_remote_lua_manifest */
    public static final String STEP_REQUEST_REMOTE_LUA_MANIFEST = "step_request_remote_lua_manifest";
    /** 上报 step_update_asset_bundle */
    public static final String STEP_UPDATE_ASSET_BUNDLE = "step_update_asset_bundle";
    /** 上报 step_update_asset_bundle_complete */
    public static final String STEP_UPDATE_ASSET_BUNDLE_COMPLETE = "step_update_asset_bundle_complete";
    /** 上报 step_sdk_init_end */
    public static final String STEP_SDK_INIT_END = "step_sdk_init_end";
    /** 上报 step_click_start_game */
    public static final String STEP_CLICK_START_GAME = "step_click_start_game";
    /** 上报 step_require_start */
    public static final String STEP_REQUIRE_START = "step_require_start";
    /** 上报 step_sdk_verification_completed */
    public static final String STEP_SDK_VERIFICATION_COMPLETED = "step_sdk_verification_completed";
    /** 上报 step_client_verification_completed */
    public static final String STEP_CLIENT_VERIFICATION_COMPLETED = "step_client_verification_completed";

    /** 上报 step_connect_login_server */
    public static final String STEP_CONNECT_LOGIN_SERVER = "step_connect_login_server";
    /** 上报 step_require_end */
    public static final String STEP_REQUIRE_END = "step_require_end";
    /** 上报 step_begin_select_server */
    public static final String STEP_BEGIN_SELECT_SERVER = "step_begin_select_server";
    /** 上报 step_select_server_end */
    public static final String STEP_SELECT_SERVER_END = "step_select_server_end";
    /** 上报 step_send_role_request */
    public static final String STEP_SEND_ROLE_REQUEST = "step_send_role_request";
    /** 上报 step_create_role_ack */
    public static final String STEP_CREATE_ROLE_ACK = "step_create_role_ack";
    /** 上报 step_create_role_cg_end */
    public static final String STEP_CREATE_ROLE_CG_END = "step_create_role_cg_end";
    /** 上报 step_game_customized_face */
    public static final String STEP_GAME_CUSTOMIZED_FACE = "step_game_customized_face";
    /** 上报 step_game_loading_begin */
    public static final String STEP_GAME_LOADING_BEGIN = "step_game_loading_begin";
    /** 上报 step_enter_scene_suc */
    public static final String STEP_ENTER_SCENE_SUC = "step_enter_scene_suc";
    /** 上报 step_game_loading_end */
    public static final String STEP_GAME_LOADING_END = "step_game_loading_end";
    /** 上报 step_game_begin */
    public static final String STEP_GAME_BEGIN = "step_game_begin";
    /** 上报 step_send_create_role */
    public static final String STEP_SEND_CREATE_ROLE = "step_send_create_role";
    /** 上报 step_change_scene_begin */
    public static final String STEP_CHANGE_SCENE_BEGIN = "step_change_scene_begin";

    /** 上报 step_change_prof */
    public static final String STEP_CHANGE_PROF = "step_change_prof";
}
