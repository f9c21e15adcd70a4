/*
 * Stands in for the phone. Robolectric is the app's host; this class fills its usage-stats and
 * package-manager services from a usage file (one app a line, oldest first: package, minutes of
 * foreground use in the last 12 hours, optional installed label), starts MainActivity, lets it run
 * for about 20 seconds of real time and prints every line that it shows.
 * Start: mvn -q test -Dtest=Phone -Dusage=stubs/usage.txt
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gartetro.v1.MainActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void run() throws Exception {
        List<String[]> apps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("usage", "stubs/usage.txt")))) {
            if (!line.isBlank()) apps.add(line.trim().split("\\s+", 3));
        }
        Context app = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService("usagestats"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < apps.size(); i++) {
            String[] a = apps.get(i);
            long ts = now - (apps.size() - i) * 1000L, fg = Long.parseLong(a[1]) * 60000L;
            usage.addEvent(a[0], ts, UsageEvents.Event.ACTIVITY_RESUMED);
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(a[0])
                    .setFirstTimeStamp(ts - fg).setLastTimeStamp(ts).setLastTimeUsed(ts).setTotalTimeInForeground(fg).build());
            if (a.length > 2) {
                PackageInfo info = new PackageInfo();
                info.packageName = a[0];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = a[0];
                info.applicationInfo.nonLocalizedLabel = a[2];
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextView text = (TextView) content.getChildAt(0);
        String shown = "";
        for (long end = System.currentTimeMillis() + 21000; System.currentTimeMillis() < end; ) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String s = text.getText().toString();
            if (!s.equals(shown)) System.out.println(shown = s);
        }
        controller.pause().stop().destroy();
    }
}
