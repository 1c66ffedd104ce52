package de.brimevex.wipad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Editor of an IP connection: its name and the gateway's IP address. Save returns the five
 * connection extras to ConnectionsActivity; back cancels.
 */
public class EnterIpConnectionActivity extends AppCompatActivity {
    private EditText mName;
    private EditText mIpAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_ip_connection);

        mName = findViewById(R.id.gEditName);
        mIpAddress = findViewById(R.id.gEditIpAddress);

        // The fields keep what was typed across recreation by themselves.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mName.setText(intent.getStringExtra("de.brimevex.wipad.connection_name"));
            mIpAddress.setText(intent.getStringExtra("de.brimevex.wipad.connection_details1"));
        }

        findViewById(R.id.gbSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position and type go back as they came.
                Intent result = new Intent().putExtras(getIntent());
                result.putExtra("de.brimevex.wipad.connection_name", mName.getText().toString().trim());
                result.putExtra("de.brimevex.wipad.connection_details1", mIpAddress.getText().toString().trim());
                result.putExtra("de.brimevex.wipad.connection_details2", "");
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
