/*
 * Shows the permission screen layout; pressing its request button only closes the activity,
 * returning to whatever started it.
 */
package com.soltalio.calleridfaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private Button requestButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        requestButton = (Button) findViewById(R.id.btnPermissionRequest);
        requestButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the request button is registered, so this check guards against clicks from any
        // other view.
        if(view == requestButton) {
            this.finish();
        }
    }

}
