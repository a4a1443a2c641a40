// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, not served): a plain
// Activity, which is all that the app's screens use of it.
package android.support.v7.app;

import android.app.Activity;

/**
 * It adds nothing to Activity, unlike appcompat, which adds methods such as getSupportActionBar.
 */
public class AppCompatActivity extends Activity
{
}
