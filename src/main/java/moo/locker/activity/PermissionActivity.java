/*
 * Guides the user through three setup steps, each button opening a settings screen, and starts the
 * lock screen when the toolbar's done item is tapped. Click listeners are attached in onResume and
 * removed in onPause, so the buttons respond only while the activity is in the foreground. Each
 * launch catches ActivityNotFoundException, so on a device without the target screen a tap does
 * nothing.
 */
package moo.locker.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import moo.locker.R;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppResources;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {
    private Button step1Button;
    private Button step2Button;
    private Button step3Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_xiaomi);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // AppResources must be initialized before the getString and getColor calls below use it.
        AppResources.init(this);
        toolbar.setTitle(AppResources.getString(R.string.xiaomi_permission_toolbar_title));
        toolbar.setTitleTextColor(AppResources.getColor(R.color.primary));
        setSupportActionBar(toolbar);

        step1Button = (Button) findViewById(R.id.step1_button);
        step2Button = (Button) findViewById(R.id.step2_button);
        step3Button = (Button) findViewById(R.id.step3_button);

    }

    @Override
    protected void onResume() {
        super.onResume();
        step1Button.setOnClickListener(this);
        step2Button.setOnClickListener(this);
        step3Button.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        step1Button.setOnClickListener(null);
        step2Button.setOnClickListener(null);
        step3Button.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.step1_button) {
            try {
                Intent launchIntent = new Intent();
                // Targets an activity of another app by explicit package and class name, passing
                // this app's package name in "extra_pkgname"; if no such activity exists, the
                // catch leaves the tap without effect.
                launchIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.SettingsAcitivty");
                launchIntent.putExtra("extra_pkgname", getPackageName());
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                // Do nothing
            }
        } else if (v.getId() == R.id.step2_button) {
            try {
                Intent launchIntent = new Intent();
                launchIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                launchIntent.putExtra("extra_pkgname", getPackageName());
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                // Do nothing
            }
        } else if (v.getId() == R.id.step3_button) {
            try {
                // ACTION_SET_NEW_PASSWORD opens the system screen for setting a screen lock.
                Intent launchIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                // Do nothing
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_permission, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_permission_done) {
            // The done item starts the lock screen through the receiver's permission-checked entry
            // point, then closes this screen.
            LockscreenReceiver.startLockscreenIfAllowed(PermissionActivity.this);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
