// Stand-in for androidx.appcompat's AppCompatActivity. AppCompat is served only as AARs whose
// androidx.core resources use android:lStar, which Debian's framework-res (aapt's -I) lacks, so
// aapt cannot link them. A plain Activity is all that AdActivity needs from it.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AndroidX's class, which extends FragmentActivity, this adds nothing to Activity: there is
 * no getSupportActionBar or getSupportFragmentManager.
 */
public class AppCompatActivity extends Activity {
}
