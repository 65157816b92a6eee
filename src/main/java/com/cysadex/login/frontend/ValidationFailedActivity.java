/*
 * Shows the OTP validation failure screen with an optional branded image and the service provider
 * logo. Tapping Try Again or going back sends the user to a fresh OtpLoginActivity. The class
 * inherits from OtpLoginActivity but swaps in its own layout right after the parent's onCreate has
 * run.
 */
package com.cysadex.login.frontend;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

public class ValidationFailedActivity extends OtpLoginActivity {

    private static final Logger log = new Logger(ValidationFailedActivity.class);
    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    private Button tryAgainButton;

    private final View.OnClickListener tryAgainButtonListener = buttonView -> {
        log.user("Try Again button click");
        returnToOtpLoginActivity();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validation_failed_activity);
        Toolbar toolbar = findViewById(R.id.validation_failed_login_toolbar);
        ImageView backButton = findViewById(R.id.validation_failed_login_toolbar_back);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        backButton.setOnClickListener(v -> onBackPressed());
        ImageView otpValidationImage = findViewById(R.id.otp_validation_image);
        Drawable otpValidationFailedImage = brandingUtils.getOtpValidationFailedImage();
        // Without a branded image the view is set to GONE, so it takes no layout space.
        if (otpValidationFailedImage != null) {
            otpValidationImage.setImageDrawable(otpValidationFailedImage);
        } else {
            otpValidationImage.setVisibility(View.GONE);
        }

        tryAgainButton = findViewById(R.id.tryAgainButton);
        tryAgainButton.setOnClickListener(tryAgainButtonListener);

        ImageView serviceProviderLogo = this.findViewById(R.id.service_provider_logo);
        brandingUtils.drawServiceProviderLogo(serviceProviderLogo, getWindowManager());
    }

    /**
     * Back is overridden so it restarts the login screen rather than returning to whatever
     * activity lay below this one.
     */
    @Override
    public void onBackPressed() {
        returnToOtpLoginActivity();
    }

    private void returnToOtpLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), OtpLoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the current task before the login screen
        // starts, so it becomes the only activity. finish then ends this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
