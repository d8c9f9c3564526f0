package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import moo.locker.LockManager;
import moo.locker.backend.SharedSettingsStore;
import torvito.core.App;

import com.moolocker.R;

/**
 * Shows the lock screen security choice and logs out. The logout itself is done by
 * ProfileFragment, which waits for the "setting_activit_logout" broadcast.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, LockManager.LockCallback {

    private TextView securityType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        securityType = (TextView) findViewById(R.id.security_type);
        findViewById(R.id.security).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSecurityType();
    }

    private void showSecurityType() {
        securityType.setText(App.getLocker().getSecurityTypeName(this));
        findViewById(R.id.security).setVisibility(App.getLocker().hasPermission(this)
                && new SharedSettingsStore(getApplicationContext()).hasSettings() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.security:
                LockManager.setupLock(this, getSupportFragmentManager(), this);
                break;
            case R.id.logout:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("setting_activit_logout"));
                finish();
                break;
        }
    }

    @Override
    public void onSecuritySetupRequested() {
        showSecurityType();
    }

    @Override
    public void onSecurityEnabled() {
        showSecurityType();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
