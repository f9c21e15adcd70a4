/*
 * Shows one full-screen TextView and polls Usage.due on the main looper every five seconds,
 * replacing the text only when a line comes back, so a null result leaves the previous line on
 * screen.
 */
package com.gartetro.v1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

// 启动桌宠：每隔几秒问一次 Usage.due()，有话就显示出来。
public class MainActivity extends Activity {
    TextView text;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override public void run() {
            String line = Usage.due(MainActivity.this);
            if (line != null) text.setText(line);
            // Reposting itself keeps the loop alive until onDestroy removes it.
            handler.postDelayed(this, 5000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        handler.post(tick);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
