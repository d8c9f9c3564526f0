// Stand-in for Facebook Account Kit's AccountKitActivity: returns the phone number given in the
// intent extra "phone_number", or the one typed, as the login result (no SMS is sent).
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String given = getIntent().getStringExtra("phone_number");
        if (given != null) {
            finishWith(given);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText phoneText = new EditText(this);
        phoneText.setHint("Phone number");
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        Button nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneText.getText().length() > 0) {
                    finishWith(phoneText.getText().toString());
                }
            }
        });
        layout.addView(phoneText);
        layout.addView(nextButton);
        setContentView(layout);
    }

    private void finishWith(String phoneNumber) {
        setResult(RESULT_OK, new Intent().putExtra("phone_number", phoneNumber));
        finish();
    }
}
