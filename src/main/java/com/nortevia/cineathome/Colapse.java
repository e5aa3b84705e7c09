/*
 * Shown when streaming stops because the server is over quota. Its only action, from the button or
 * from back, opens MainActivity as the root of a fresh task.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by StreamingService when the server reports over-quota: tells that the server is
 * saturated and returns to MainActivity.
 */
public class Colapse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colapse);
        findViewById(R.id.volver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void close() {
        Intent intent = new Intent(Colapse.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK drops every screen under this one, so back from MainActivity
        // cannot return to the failed player.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same route as the button instead of returning to the screen that failed.
        close();
    }
}
