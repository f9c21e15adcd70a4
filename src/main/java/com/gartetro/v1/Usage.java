/*
 * Decides when a desktop pet should remark on how long the current foreground app has been used,
 * reading Android usage statistics only through reflection. due() is the main path. It calls
 * top(), which gets the newest foreground package from fore() and stores that package's
 * accumulated foreground time in curMs. due() then applies a night-hour gate, a 15-second dwell
 * gate and a 20-minute cooldown, and say() builds the sentence from name() and dur(). All timing
 * state is kept in static fields, so every caller shares one timer, and now() also changes cur and
 * lastSpeak.
 */
package com.gartetro.v1;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

// 用多久了：看前台在用哪个App，停留够久就按累计前台时长说一句。绝不涉及使用内容。
public class Usage {
    /**
     * cur is the package being timed and enter is when it became cur; curMs is the foreground
     * total that top() found last; lastSpeak and spoken record the last line said for cur.
     */
    public static String cur; public static long curMs, enter, lastSpeak; public static boolean spoken;
    // 反射缓存：UsageStats 与 UsageEvents.Event 的方法
    static Method U_PKG, U_LAST, U_FG;
    /**
     * E_OBJ is a single Event that getNextEvent overwrites on each step, so each field has to be
     * read before the next step.
     */
    static Class<?> E_CLS; static Object E_OBJ; static Method E_NEXT, E_TYPE, E_PKG, E_TS;

    public static void onPkg(String pkg) { /* 预留 */ }
    /**
     * Prefix matching, so any package that merely starts with one of these strings is also
     * skipped; null counts as skipped.
     */
    static boolean black(String p) {
        if (p == null) return true;
        if (p.startsWith("com.luxun.pet")) return true;
        if (p.startsWith("com.gartetro")) return true;
        if (p.startsWith("com.zuoji")) return true;
        if (p.equals("android")) return true;
        if (p.startsWith("com.android.systemui")) return true;
        if (p.startsWith("com.miui.home")) return true;
        if (p.startsWith("com.miui.personalassistant")) return true;
        if (p.startsWith("im.weshine")) return true;
        if (p.startsWith("com.miui.mishare")) return true; // 小米分享
        if (p.startsWith("com.android.intentresolver")) return true; // 系统分享选择器
        // 系统安全/设置界面
        if (p.startsWith("com.miui.securitycenter")) return true;
        if (p.startsWith("com.android.settings")) return true;
        if (p.startsWith("com.miui.securityadd")) return true;
        return false;
    }
    static final String[] LINES = {
        "{n}{d}了。你不觉得有点久吗。","{n}待了{d}。我看着呢。","{n}{d}了。眼睛不累吗。",
        "又是{n}。都{d}了。","{n}都{d}了。今天有点过了。","{n}{d}。我记着呢。",
        "{d}全花在{n}上了。我不太高兴。","{n}{d}了。歇一会儿吧。","你{n}用了{d}。我一直在数。",
        "{n}{d}。你可真坐得住。","{n}这么久。我有点没耐心了。","{n}{d}了。抬个头吧。"
    };
    /**
     * Cache for fore(): the package and the time of the last real query.
     */
    static long lastForeAt; static String lastForePkg;
    // 取前台包名：扫最近 4 小时的使用事件，取时间戳最新的一条；10 秒内复用上次结果
    static String fore(Context c) {
        try {
            long now = System.currentTimeMillis();
            // A null result is never reused, because lastForePkg must be non-null, so a failed lookup
            // queries again on the next call.
            if (lastForePkg != null && now - lastForeAt < 10000L) return lastForePkg;
            lastForeAt = now;
            Object mgr = c.getSystemService("usagestats"); if (mgr == null) return null;
            long end = System.currentTimeMillis();
            // The window is 14,400,000 ms, which is 4 hours. With no matching event in that span,
            // best stays null.
            Object events = mgr.getClass().getMethod("queryEvents", long.class, long.class).invoke(mgr, end - 14400000L, end);
            if (events == null) return null;
            // The reflection lookups run once, and getNextEvent is taken from the class of the
            // first events object.
            if (E_CLS == null) {
                E_OBJ = (E_CLS = Class.forName("android.app.usage.UsageEvents$Event")).getDeclaredConstructor().newInstance();
                E_NEXT = events.getClass().getMethod("getNextEvent", E_CLS);
                E_TYPE = E_CLS.getMethod("getEventType");
                E_PKG = E_CLS.getMethod("getPackageName");
                E_TS = E_CLS.getMethod("getTimeStamp");
            }
            long bestTs = -1L; String best = null;
            while ((Boolean) E_NEXT.invoke(events, E_OBJ)) {
                int type = (Integer) E_TYPE.invoke(E_OBJ);
                if (type != UsageEvents.Event.ACTIVITY_RESUMED) continue; // 只看切到前台的事件；停止事件不算前台
                String p = (String) E_PKG.invoke(E_OBJ); if (p == null) continue;
                long ts = (Long) E_TS.invoke(E_OBJ);
                // Because the test is >=, the later event in iteration order wins a timestamp tie.
                if (ts >= bestTs) { best = p; bestTs = ts; }
            }
            lastForePkg = best;
            return best;
        } catch (Throwable t) { return null; }
    }

    static long lastFgMs; static String lastFgPkg;
    /**
     * Resolved once, from the first non-null stats entry. If the lookup throws, U_PKG stays null
     * and both loops in top() break out.
     */
    static void cacheU(Object s) { try { if (U_PKG != null) return; Class<?> cls = s.getClass(); U_PKG = cls.getMethod("getPackageName"); U_LAST = cls.getMethod("getLastTimeUsed"); U_FG = cls.getMethod("getTotalTimeInForeground"); } catch (Throwable ignored) {} }

    static String top(Context c) {
        try {
            Object mgr = c.getSystemService("usagestats"); if (mgr == null) return null;
            long now = System.currentTimeMillis();
            String f = fore(c);
            if (f != null && !black(f)) { // 前台可识别：取它的累计前台时长，同一包沿用缓存
                // Only a positive total is reused, so a package whose total came back 0 is queried
                // again on every call.
                if (f.equals(lastFgPkg) && lastFgMs > 0) { curMs = lastFgMs; return f; }
                // 该包首次/变了：查最近 12 小时的累计前台时长
                Object stats = mgr.getClass().getMethod("queryUsageStats", int.class, long.class, long.class).invoke(mgr, UsageStatsManager.INTERVAL_DAILY, now - 43200000L, now);
                long fg = 0;
                // The first entry whose package equals f decides; later duplicates are ignored.
                if (stats instanceof List) { List<?> list = (List<?>) stats; for (int i = 0; i < list.size(); i++) { Object s = list.get(i); if (s == null) continue; cacheU(s); if (U_PKG == null) break; if (f.equals(U_PKG.invoke(s))) { Long v = (Long) U_FG.invoke(s); if (v != null) fg = v; break; } } }
                lastFgPkg = f; lastFgMs = fg; curMs = fg;
                return f;
            }
            // Past this line, f is a blocked package, so a fallback package is chosen instead.
            if (f == null) return null; // 取不到前台
            // 前台是屏蔽的系统界面等：回退到最近 24 小时里最后使用的应用
            Object stats = mgr.getClass().getMethod("queryUsageStats", int.class, long.class, long.class).invoke(mgr, UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now);
            if (!(stats instanceof List)) return null; List<?> list = (List<?>) stats;
            String best = null; long bestLast = -1, bestFg = -1;
            for (int i = 0; i < list.size(); i++) { Object s = list.get(i); if (s == null) continue; cacheU(s); if (U_PKG == null) break; String p = (String) U_PKG.invoke(s); if (p == null || black(p)) continue;
                Long last = (Long) U_LAST.invoke(s); Long fg = (Long) U_FG.invoke(s);
                // Keeps the entry with the largest last-used time and skips zero or missing
                // foreground totals. This branch does not touch lastFgPkg or lastFgMs.
                if (last == null || fg == null || fg <= 0) continue; if (last > bestLast) { bestLast = last; bestFg = fg; best = p; } }
            if (best == null) return null; curMs = bestFg;
            return best;
        } catch (Throwable t) { return null; }
    }

    public static String due(Context c) {
        try {
            // 排除 1-6 点
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); if (hour >= 1 && hour < 6) return null;
            String p = top(c); if (p == null) return null;
            long now = System.currentTimeMillis();
            // 冷却快结束时清掉前台时长缓存，让 top() 重新查
            if (spoken && now - lastSpeak > 1190000L) { lastFgPkg = null; }
            // Switching packages restarts the dwell timer and clears spoken.
            if (!p.equals(cur)) { cur = p; enter = now; spoken = false; Log.d("PetU","set " + p); }
            // Example: enter at t; a call at t+10 s returns null and a call at t+16 s goes on.
            if (!spoken) { if (now - enter < 15000) return null; }  // 停留门：刚跳应用不打扰
            else if (now - lastSpeak < 1200000) return null;        // 冷却 20 分钟
            String line = say(c, p, curMs); if (line == null) return null;
            // 说出前再确认一次前台；不一致→这圈不说，下圈按新应用重新计时
            lastForeAt = 0; String f2 = fore(c); // 绕过 10 秒缓存，真查一次
            // If the foreground is null or blocked, the line is still spoken; only a different
            // allowed app restarts timing.
            if (f2 != null && !black(f2) && !f2.equals(p)) { cur = f2; enter = now; spoken = false; lastFgPkg = null; return null; }
            // lastSpeak starts the 20-minute cooldown checked on the next calls.
            spoken = true; lastSpeak = now; Log.d("PetU","spoke " + line); return line;
        } catch (Throwable t) { Log.d("PetU","err " + t); return null; }
    }

    // 常见包名 -> 中文口语名
    static String cnOf(String p) {
        if (p.equals("com.tencent.mobileqq")) return "QQ";
        if (p.equals("com.ai.assistance.operit")) return "Operit";
        if (p.equals("com.ss.android.ugc.aweme")) return "抖音";
        if (p.equals("com.ss.android.ugc.aweme.lite")) return "抖音极速版";
        if (p.equals("com.tencent.mm")) return "微信";
        if (p.equals("com.taobao.taobao")) return "淘宝";
        if (p.equals("com.xingin.xhs")) return "小红书";
        if (p.equals("com.zhihu.android")) return "知乎";
        if (p.equals("com.tencent.qqlive")) return "腾讯视频";
        if (p.equals("com.qiyi.video")) return "爱奇艺";
        if (p.equals("com.youku.phone")) return "优酷";
        if (p.equals("com.kuaishou.nebula")) return "快手";
        // Two packages map to the same spoken name.
        if (p.equals("com.smile.gifmaker")) return "快手";
        if (p.equals("com.baidu.searchbox")) return "百度";
        if (p.equals("com.eg.android.AlipayGphone")) return "支付宝";
        if (p.equals("com.jingdong.app.mall")) return "京东";
        if (p.equals("com.tencent.qqmusic")) return "QQ音乐";
        if (p.equals("com.netease.cloudmusic")) return "网易云音乐";
        if (p.equals("com.miui.gallery")) return "相册";
        if (p.equals("com.android.camera")) return "相机";
        if (p.equals("com.miui.notes")) return "笔记";
        if (p.equals("com.tencent.tmgp.sgame")) return "王者荣耀";
        return null;
    }
    static String name(Context c, String p) {
        String cn = cnOf(p); if (cn != null) return cn;
        try { PackageManager pm = c.getPackageManager();
            // If the package is not installed or the lookup throws, the raw package name is shown.
            return pm.getApplicationLabel(pm.getApplicationInfo(p, 0)).toString();  // 装了就读app名
        } catch (Throwable t) { return p; }
    }
    static String dur(long ms) {
        // Example: 5,400,000 ms gives h=1, m=30, so "1个多小时"; 6,300,000 ms gives m=45, so "2个小时".
        long h = ms / 3600000, m = (ms % 3600000) / 60000;
        if (h <= 0) { if (m <= 0) return "不到一分钟"; return m + "分钟"; }
        if (m >= 45) return (h + 1) + "个小时"; if (m >= 15) return h + "个多小时"; return h + "个小时";
    }
    static String say(Context c, String p, long ms) {
        // A negative value gives null; zero becomes "不到一分钟".
        if (ms < 0) return null;
        String n = name(c, p), d = dur(ms);
        int i = (int)(Math.random() * LINES.length);
        // Math.random() is below 1, so i already lies in 0..11; the check is only a guard.
        if (i < 0 || i >= LINES.length) i = 0;
        return LINES[i].replace("{n}", n).replace("{d}", d);
    }

    static String line(Context c, String p, long ms) {
        // A negative value gives null, as in say().
        if (ms < 0) return null; String n = name(c, p); if (n == null) n = "它";
        String[] L = {"又是{n}。","{n}…我在这儿呢。","你在{n}待很久了。","{n}比我重要吗。","别老盯着{n}。","{n}，抬头看看。"};
        int i = (int)(Math.random() * L.length); if (i < 0) i = 0;
        return L[i < L.length ? i : 0].replace("{n}", n);
    }

    // 换应用 + 停留过门槛 → 返回一句吐槽；没值得说时返回 null。
    public static String now(Context c) {
        // Skips the pet's own package; the 10-second cache in fore() applies here too.
        String p = fore(c); if (p == null || p.equals("com.gartetro.v1")) return null;
        long now = System.currentTimeMillis();
        if (cur != null && !p.equals(cur)) {
            // On a package change, cur and enter keep their old values. lastSpeak changes only
            // when the test holds.
            if (lastSpeak == 0 ? now - enter >= 15000 : now - lastSpeak >= 1200000) { lastSpeak = now; return line(c, p, 0); }
        } else { cur = p; enter = now; lastSpeak = 0; }
        return null;
    }
}
