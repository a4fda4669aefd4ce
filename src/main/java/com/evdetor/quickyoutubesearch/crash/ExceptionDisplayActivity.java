/*
 * Shows a captured error message on its own screen: onCreate fills the label from the "error"
 * string extra of the launching intent, and tapping the close view finishes the activity.
 */
package com.evdetor.quickyoutubesearch.crash;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdetor.quickyoutubesearch.R;

public class ExceptionDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);
        TextView errorView = findViewById(R.id.label_issue);
        View close = findViewById(R.id.close);
        // The launching intent must carry extras, since getExtras() returns null when none were
        // put.
        errorView.setText(getIntent().getExtras().getString("error"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
