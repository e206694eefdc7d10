/*
 * Lets service intents without a component through unless the app's target SDK is 21 or higher, in
 * which case the usual check from ShadowContextImpl runs. The app can therefore start and bind
 * services by action alone.
 */
package com.motorola.android.syncml.ui;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Applies Android's own rule: implicit service intents are refused only from target SDK 21 on. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceIntentShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
