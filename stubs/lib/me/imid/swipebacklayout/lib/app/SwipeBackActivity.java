package me.imid.swipebacklayout.lib.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for SwipeBackLayout's SwipeBackActivity (no registry serves the library): the
 * AppCompatActivity base the app's screens extend, without the edge swipe that closes a screen.
 */
public class SwipeBackActivity extends AppCompatActivity {
}
