/*
 * Robolectric tests that drive Usage's static state through a shadowed usage-stats service. Each
 * test feeds resume events and daily stats, then backdates Usage.enter or Usage.lastSpeak instead
 * of waiting, and checks when due or now return a line. setUp clears the Usage fields the tests
 * touch and pins the local hour to noon, so results depend neither on the wall clock nor on test
 * order. Expected lines are matched against every template in Usage.LINES rather than one exact
 * string.
 */
package com.gartetro.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    Context app;
    ShadowUsageStatsManager usage;
    long clock;

    @Before
    public void setUp() {
        localHour(12);
        Usage.cur = null; Usage.curMs = Usage.enter = Usage.lastSpeak = 0; Usage.spoken = false;
        Usage.lastForeAt = 0; Usage.lastForePkg = null; Usage.lastFgMs = 0; Usage.lastFgPkg = null;
        app = RuntimeEnvironment.getApplication();
        usage = shadowOf((UsageStatsManager) app.getSystemService("usagestats"));
        // Events start a minute back and each front call adds a second, so timestamps keep rising
        // and stay in the past for up to about sixty calls.
        clock = System.currentTimeMillis() - 60000;
    }

    /** A fixed zone in which the local hour is now the given one. */
    static void localHour(int hour) {
        // Adding 36 keeps the dividend positive, and the offset lands in -12..+11; e.g. hour 12 at
        // UTC 3 gives (12-3+36)%24-12 = 9, and 3+9 = 12.
        int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        // %+03d yields a sign and two digits, e.g. GMT+09:00 or GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** The user brings pkg to the front: a newer foreground event, and fore()'s cache runs out. */
    void front(String pkg) {
        usage.addEvent(pkg, clock += 1000, UsageEvents.Event.ACTIVITY_RESUMED);
        Usage.lastForeAt = 0;
    }

    void stats(String pkg, long minutes, long lastUsed) {
        // The record spans exactly the given minutes ending at lastUsed, with foreground time
        // equal to that span; 95 minutes gives 5,700,000 ms.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(lastUsed - minutes * 60000).setLastTimeStamp(lastUsed)
                .setLastTimeUsed(lastUsed).setTotalTimeInForeground(minutes * 60000).build());
    }

    static boolean said(String line, String name, String duration) {
        for (String template : Usage.LINES) {
            // Substituting name and duration into each template lets any template choice pass.
            if (template.replace("{n}", name).replace("{d}", duration).equals(line)) return true;
        }
        return false;
    }

    @Test
    public void mainActivityShowsForegroundAppAndDurationAfterDwell() {
        front("com.tencent.mm");
        stats("com.tencent.mm", 95, clock);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Usage.enter -= 15000;
        // Advancing the paused main looper five seconds lets the reposted tick run once the dwell
        // is backdated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first argument shows the actual text if the match fails.
        assertTrue(activity.text.getText().toString(), said(activity.text.getText().toString(), "微信", "1个多小时"));
    }

    @Test
    public void nightHoursStaySilent() {
        front("com.tencent.mm");
        stats("com.tencent.mm", 95, clock);
        // At 3 o'clock a line is expected to be withheld even after the dwell.
        localHour(3);
        Usage.due(app);
        Usage.enter -= 15000;
        assertNull(Usage.due(app));
        // At 6 the first call is still expected to be null; a line appears only after enter is
        // pushed back another 15 seconds.
        localHour(6);
        assertNull(Usage.due(app));
        Usage.enter -= 15000;
        assertNotNull(Usage.due(app));
    }

    @Test
    public void dwellThenCooldown() {
        front("com.tencent.mm");
        stats("com.tencent.mm", 95, clock);
        assertNull(Usage.due(app));
        // The dwell threshold is expected to lie between 14 and 15 seconds.
        Usage.enter -= 14000;
        assertNull(Usage.due(app));
        Usage.enter -= 1000;
        assertTrue(said(Usage.due(app), "微信", "1个多小时"));
        // 1,190,000 ms since the last line is still inside the cooldown; 10 s more, reaching 20
        // minutes, ends it.
        Usage.lastSpeak -= 1190000;
        assertNull(Usage.due(app));
        Usage.lastSpeak -= 10000;
        assertTrue(said(Usage.due(app), "微信", "1个多小时"));
    }

    @Test
    public void blockedForegroundFallsBackToLastUsedApp() {
        front("com.tencent.mm");
        stats("com.tencent.mm", 95, clock);
        front("com.zhihu.android");
        stats("com.zhihu.android", 30, clock);
        // The newest foreground package has the most time, yet the expected line names the
        // previous app with 30 minutes, so Usage must pass it over.
        front("com.android.systemui");
        stats("com.android.systemui", 200, clock);
        assertNull(Usage.due(app));
        Usage.enter -= 15000;
        assertTrue(said(Usage.due(app), "知乎", "30分钟"));
    }

    @Test
    public void foregroundChangeWhileComposingRestartsTiming() {
        front("org.example.notes");
        stats("org.example.notes", 30, clock);
        stats("com.zhihu.android", 50, clock);
        // Each package-manager request through this context pushes a newer foreground event, so
        // the app changes in the middle of a due call.
        Context switching = new ContextWrapper(app) {
            @Override public PackageManager getPackageManager() {
                front("com.zhihu.android");
                return super.getPackageManager();
            }
        };
        assertNull(Usage.due(switching));
        Usage.enter -= 15000;
        // Even after the dwell, the switch seen during the call is expected to give null and make
        // the new package current.
        assertNull(Usage.due(switching));
        assertEquals("com.zhihu.android", Usage.cur);
        Usage.enter -= 15000;
        // The plain context stops further switches, so after another dwell the line names the new
        // app with its 50 minutes.
        assertTrue(said(Usage.due(app), "知乎", "50分钟"));
    }

    @Test
    public void namesFallBackFromChineseToLabelToPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "org.example.notes";
        info.applicationInfo.nonLocalizedLabel = "便签";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Expected order: a built-in Chinese name for a known package, then the installed label,
        // then the raw package name.
        assertEquals("微信", Usage.name(app, "com.tencent.mm"));
        assertEquals("便签", Usage.name(app, "org.example.notes"));
        assertEquals("org.example.missing", Usage.name(app, "org.example.missing"));
    }

    @Test
    public void durationRounding() {
        // Under 60,000 ms reads as less than a minute; from one hour, 74 minutes stays one hour,
        // 75 reads as over one hour, 105 rounds to two.
        assertEquals("不到一分钟", Usage.dur(59999));
        assertEquals("59分钟", Usage.dur(3599999));
        assertEquals("1个小时", Usage.dur(3600000 + 14 * 60000));
        assertEquals("1个多小时", Usage.dur(3600000 + 15 * 60000));
        assertEquals("2个小时", Usage.dur(3600000 + 45 * 60000));
    }

    @Test
    public void switchAfterDwellGetsQuipNamingNewApp() {
        front("com.tencent.mm");
        // The first sighting of an app is expected to give no line.
        assertNull(Usage.now(app));
        Usage.enter -= 15000;
        front("com.zhihu.android");
        // The old app's stop event is timestamped one second after the new resume.
        usage.addEvent("com.tencent.mm", clock += 1000, UsageEvents.Event.ACTIVITY_STOPPED);
        assertTrue(Usage.now(app).contains("知乎"));
    }

    @Test
    public void switchesBeforeDwellInCooldownOrToThePetStaySilent() {
        front("com.tencent.mm");
        Usage.now(app);
        front("com.zhihu.android");
        // A switch before the dwell is expected to be silent.
        assertNull(Usage.now(app));
        Usage.enter -= 15000;
        assertNotNull(Usage.now(app));
        front("com.xingin.xhs");
        // Right after a line is spoken, another switch falls inside the cooldown.
        assertNull(Usage.now(app));
        Usage.lastSpeak -= 1200000;
        // Even with the cooldown over, switching to this app's own package is expected to stay
        // silent.
        front("com.gartetro.v1");
        assertNull(Usage.now(app));
    }
}
