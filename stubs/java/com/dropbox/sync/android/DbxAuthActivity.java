/*
 * Stand-in for the Dropbox link screen: "Allow" links the account and answers RESULT_OK,
 * "Cancel" answers RESULT_CANCELED.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Links on a tap of Allow without any Dropbox sign-in, unlike the SDK's screen, which runs Dropbox
 * authorization.
 */
public class DbxAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Link this device to Dropbox (local stand-in)?");
        layout.addView(text);
        layout.addView(button("Allow", RESULT_OK));
        layout.addView(button("Cancel", RESULT_CANCELED));
        setContentView(layout);
    }

    private Button button(String title, final int result) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also clears an earlier link.
                DbxAccountManager.getInstance(DbxAuthActivity.this).setLinked(result == RESULT_OK);
                setResult(result);
                finish();
            }
        });
        return button;
    }
}
