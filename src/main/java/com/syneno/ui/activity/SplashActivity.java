/*
 * Splash screen that runs once at app start. onCreate sets up app settings, bumps the stored
 * EditCounter by one, inflates the splash layout from a stub with its background hidden, and
 * schedules navigateToMain after 2000 ms. navigateToMain opens either the billing screen or
 * MainActivity, depending on the flow type and billing state, and then finishes the splash.
 * onDestroy cancels the scheduled task.
 */
package com.syneno.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.absbase.utils.task.TaskScheduler;
import com.syneno.R;
import com.syneno.app.AppBootstrap;
import com.syneno.billing.BillingActivity;
import com.syneno.data.EditCounter;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.collage.ui.MainActivity;

public class SplashActivity extends Activity {

    private RelativeLayout splashLayout;
    private boolean firstLaunch = true;
    private Runnable navigateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are set up before the layout and before navigateToMain reads getFlowType.
        AppBootstrap.AppSettings.initSettings();
        setContentView(R.layout.activity_splash);

        // The counter rises by one for each splash onCreate, including an activity recreated by
        // the system.
        EditCounter.setCount(EditCounter.getCount() + 1);

        initSplashView();
    }

    private void initSplashView() {
        ViewStub stub = findViewById(R.id.viewstub_splash);
        // The stub is replaced by its inflated layout, which holds the background, icon and title
        // views.
        splashLayout = (RelativeLayout) stub.inflate();
        ImageView background = splashLayout.findViewById(R.id.iv_background);
        splashLayout.findViewById(R.id.icon);
        splashLayout.findViewById(R.id.title);

        if (background != null){
            background.setVisibility(View.GONE);
        }

        // The delayed task calls navigateToMain after 2000 ms; onDestroy cancels it.
        navigateTask = new Runnable() {
            @Override
            public void run() {
                navigateToMain();
            }
        };
        // The task is kept in a field so onDestroy can remove this same instance from
        // TaskScheduler.
        TaskScheduler.postDelayed(navigateTask, 2000L);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void navigateToMain() {
        // Left with back before the delay ran out: the app is not reopened.
        if (isFinishing()) {
            return;
        }
        // Billing comes first only when the flow type is 1, the promo is inactive and billing is
        // enabled. Any other case opens MainActivity directly.
        if ((AppBootstrap.AppSettings.getFlowType() == 1) && !BillingConfig.instance.isPromoActive() &&
                BillingConfig.instance.isBillingEnabled()) {
            BillingActivity.startWithResult(this, "splash", MainActivity.class);
        } else {
            MainActivity.start(this, true);
        }
        // The exit transition is set right after the new activity starts and before finish, so the
        // splash closes with the close animation.
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_close_exit);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the task stops navigateToMain from running after the splash is gone.
        TaskScheduler.remove(navigateTask);
    }
}
