/*
 * Shows a dialog-styled screen with a warning icon, the sign-in alert message and an OK button
 * that closes the activity.
 */
package com.motorola.android.syncml.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class SigninAlert extends Activity
{
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // The window feature has to be requested before setContentView, because the framework
        // rejects feature requests once content exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.alert_dialog);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            android.R.drawable.ic_dialog_alert);
        TextView tv = (TextView) findViewById(R.id.alert_message);
        tv.setText(R.string.signin_alert_message);
        Button bt = (Button) findViewById(R.id.alert_ok);
        bt.setText(android.R.string.ok);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The id check guards the listener, though it is only attached to the OK button.
                if (v.getId() == R.id.alert_ok)
                    finish();
            }
        });
    }
}
