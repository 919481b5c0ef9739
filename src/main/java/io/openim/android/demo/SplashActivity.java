package io.openim.android.demo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.UserLogic;

/**
 * The launcher: a stored session opens the main screen, which restores it; otherwise the login
 * screen opens. Extras given to it are handed on.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean cached = Easy.find(UserLogic.class).isCacheUser();
        Intent intent = new Intent(this, cached ? MainActivity.class : LoginActivity.class);
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
