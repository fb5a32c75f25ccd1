/*
 * Robolectric tests for AndroidBiometricAuth, which encrypts data under a key in the
 * AndroidKeyStore provider and releases it after a fingerprint check. ShadowPrompt captures each
 * authenticate call's prompt, crypto object, executor and callback in static fields, and succeed
 * answers through them. ShadowAuth records each native callback in NativeCalls. A test first saves
 * data (prompt, succeed, activate) and then requests authentication, waiting on NativeCalls
 * because results arrive through the executor.
 */
package com.bralevo.platform;

import static com.bralevo.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidBiometricAuthTest.ShadowPrompt.class, AndroidBiometricAuthTest.ShadowAuth.class})
public class AndroidBiometricAuthTest {
    /** The fingerprint sensor: keeps what the prompt was given and answers through its callback. */
    @Implements(BiometricPrompt.class)
    public static class ShadowPrompt {
        /**
         * These fields are static, so the last prompt shown stays available for inspection. A test
         * sets shown to null to detect whether a new prompt appears.
         */
        static BiometricPrompt shown;
        static BiometricPrompt.CryptoObject crypto;
        static Executor executor;
        static BiometricPrompt.AuthenticationCallback callback;
        @RealObject
        BiometricPrompt prompt;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                    BiometricPrompt.AuthenticationCallback callback) {
            if (cancel.isCanceled()) {
                return; // as on a device: a cancelled signal shows nothing
            }
            shown = prompt;
            ShadowPrompt.crypto = crypto;
            ShadowPrompt.executor = executor;
            ShadowPrompt.callback = callback;
        }

        /**
         * Builds an AuthenticationResult through its non-public constructor with the captured
         * crypto object, and runs onAuthenticationSucceeded on the captured executor. It must
         * follow an authenticate call, or the executor and callback are null.
         */
        static void succeed() {
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ReflectionHelpers.ClassParameter.from(int.class, 2));
            executor.execute(() -> callback.onAuthenticationSucceeded(result));
        }
    }

    @Implements(AndroidBiometricAuth.class)
    public static class ShadowAuth {
        /**
         * Each native callback is recorded as a short string, such as auth pin:1234 or failed
         * false, so tests can compare the whole sequence.
         */
        @Implementation
        protected void cppOnProcessBiometricAuthentication(String data) {
            NativeCalls.add("auth " + data);
        }

        @Implementation
        protected void cppOnProcessActivateBiometric(boolean exists) {
            NativeCalls.add("activate " + exists);
        }

        @Implementation
        protected void cppOnProcessFailedBiometricAuthentication(boolean activate) {
            NativeCalls.add("failed " + activate);
        }

        @Implementation
        protected void cppOnProcessCancelBiometricAuthentication() {
            NativeCalls.add("cancel");
        }
    }

    private PokerActivity activity;
    private AndroidBiometricAuth auth;

    @Before
    public void setUp() {
        // The null check registers the keystore provider only once per JVM, however many tests
        // run.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        NativeCalls.clear();
        activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        auth = new AndroidBiometricAuth(activity);
    }

    // Polls until at least count calls are recorded, since success callbacks run through the
    // prompt's executor.
    private static void awaitCalls(int count) throws InterruptedException {
        await(() -> NativeCalls.all().size() >= count);
    }

    // Saving shows the activation prompt and returns false. Succeeding completes it with one
    // native call, which is cleared so the caller starts from an empty list.
    private void save(String data) throws InterruptedException {
        assertFalse(auth.SaveCredentialsToSecureStorage(data));
        ShadowPrompt.succeed();
        awaitCalls(1);
        NativeCalls.clear();
    }

    @Test
    public void deviceBiometricsFollowWhatTheDeviceSays() {
        // GetDeviceBiometricEnabled follows the biometric manager: true while it can authenticate
        // with a strong authenticator, false once it cannot.
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(true);
        manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        assertTrue(auth.GetDeviceBiometricEnabled());
        manager.setCanAuthenticate(false);
        assertFalse(auth.GetDeviceBiometricEnabled());
    }

    @Test
    public void saveEncryptsUnderTheBiometricKey() throws Exception {
        // Saving non-empty data returns false; the outcome arrives later as activate true, after
        // the prompt succeeds.
        assertFalse(auth.SaveCredentialsToSecureStorage("pin:1234"));
        assertEquals(activity.getString(R.string.biometric_activate_title), ShadowPrompt.shown.getTitle());
        assertEquals(activity.getString(R.string.biometric_negative_button), ShadowPrompt.shown.getNegativeButtonText());
        ShadowPrompt.succeed();
        awaitCalls(1);
        assertEquals("activate true", NativeCalls.all().get(0));

        // Decrypts without the class under test. The Base64 IV is stored under decryption and the
        // Base64 ciphertext under credentials, both in fingerprint_settings. The AES key is
        // poker_app_secret_key_name, and 128 is the GCM tag length in bits.
        SharedPreferences preferences = activity.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey("poker_app_secret_key_name", null),
                new GCMParameterSpec(128, Base64.decode(preferences.getString("decryption", ""), Base64.DEFAULT)));
        byte[] plain = cipher.doFinal(Base64.decode(preferences.getString("credentials", ""), Base64.DEFAULT));
        assertEquals("pin:1234", new String(plain, "UTF-8"));

        // Saving an empty string returns true at once. signInDecryptsTheStoredData shows that a
        // later sign-in then fails.
        assertTrue(auth.SaveCredentialsToSecureStorage(""));
    }

    @Test
    public void signInDecryptsTheStoredData() throws Exception {
        auth.RequestBiometricAuthentication(false); // nothing activated yet: no IV
        assertEquals("[failed false]", NativeCalls.all().toString());
        NativeCalls.clear();
        save("pin:1234");
        auth.RequestBiometricAuthentication(false);
        assertEquals(activity.getString(R.string.biometric_title), ShadowPrompt.shown.getTitle());
        ShadowPrompt.succeed();
        awaitCalls(1);
        assertEquals("auth pin:1234", NativeCalls.all().get(0));

        // After clearing, a request still shows a prompt, but success ends in failed false instead
        // of returning the data.
        assertTrue(auth.SaveCredentialsToSecureStorage(""));
        auth.RequestBiometricAuthentication(false);
        ShadowPrompt.succeed();
        awaitCalls(2);
        assertEquals("failed false", NativeCalls.all().get(1));
    }

    @Test
    public void failuresAndCancelsReachNativeCode() throws Exception {
        save("pin:1234");
        auth.RequestBiometricAuthentication(false);
        BiometricPrompt.AuthenticationCallback callback = ShadowPrompt.callback;
        // The seven expected entries must appear in this exact order. They cover four failed
        // attempts, a user cancel, a lockout, the negative button, an explicit cancel, a fresh
        // successful request and a final cancel.
        for (int i = 0; i < 4; i++) {
            callback.onAuthenticationFailed();
        }
        callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        // The negative button's listener is read from the prompt's private mNegativeButtonInfo and
        // clicked directly.
        Object negative = ReflectionHelpers.getField(ShadowPrompt.shown, "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(negative, "listener")).onClick(null, 0);
        auth.CancelBiometricAuthentication();
        // Clearing shown proves that a request made after CancelBiometricAuthentication opens a
        // new prompt.
        ShadowPrompt.shown = null;
        auth.RequestBiometricAuthentication(false);
        assertNotNull(ShadowPrompt.shown);
        ShadowPrompt.succeed();
        awaitCalls(6);
        auth.CancelBiometricAuthentication();
        assertEquals(java.util.Arrays.asList("failed false", "cancel", "failed false", "cancel", "cancel", "auth pin:1234", "cancel"),
                NativeCalls.all());
    }
}
