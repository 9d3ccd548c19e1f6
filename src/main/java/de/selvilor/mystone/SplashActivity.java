/*
 * Shows the splash layout for two seconds and then opens TreatmentActivity. It sets a static flag
 * so that later launches in the same process skip the wait and go straight to TreatmentActivity.
 * The handler is kept so onDestroy can cancel the pending start.
 */
package de.selvilor.mystone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import unnamed.StoneKeyCipher;

public class SplashActivity extends BaseActivity
{
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StoneKeyCipher.getInstance().noOp();
        // The flag is set at the end of the first run, so only the first launch waits.
        if (TreatmentActivity.resumeRequested)
        {
            startActivity(new Intent(this, TreatmentActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.a_splash);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                startActivity(new Intent(SplashActivity.this, TreatmentActivity.class));
                finish();
            }
        }, 2000);
        TreatmentActivity.resumeRequested = true;
    }

    @Override
    public void onDestroy()
    {
        // a splash left within the delay opens no treatment screen
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
