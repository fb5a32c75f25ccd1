/*
 * Connects native code to the Android biometric prompt, so that a string can be encrypted under an
 * AES-GCM key in AndroidKeyStore that needs biometric authentication on every use, and decrypted
 * again later. SaveCredentialsToSecureStorage and RequestBiometricAuthentication set the mode and
 * move to the UI thread. There, BiometricAuthenticate configures the prompt, gets or creates the
 * key, initialises a cipher and starts authentication. Results arrive on the single-thread
 * executor through a callback, which writes or reads the Base64 ciphertext and IV in the
 * "fingerprint_settings" preferences and reports to native code. The constructor's UI-thread setup
 * must run before any other method uses the builder or the preferences.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.bralevo.PokerLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AndroidBiometricAuth
{
    private final Activity m_activity;

    /**
     * Reused for every request: each call to BiometricAuthenticate overwrites its title, subtitle,
     * description and negative button before building.
     */
    private BiometricPrompt.Builder m_biometricPrompt;
    private SharedPreferences m_credentialsPreferences;

    /**
     * Counts failed matches in the current prompt. RequestBiometricAuthentication resets it to 0,
     * and onAuthenticationFailed reports failure when it reaches exactly 3.
     */
    private int m_iFingerprintAttemps = 0; // count of round while trying to read fingerprint

    /**
     * Alias of the AES key in AndroidKeyStore. getSecretKey looks it up or creates it, and the
     * key-invalidation handler deletes it.
     */
    private String KEY_NAME = "poker_app_secret_key_name"; // SecretKeyName
    /**
     * Passed to setUserAuthenticationValidityDurationSeconds. With -1, every use of the key needs
     * its own biometric authentication, which is why the cipher goes to the prompt inside a
     * CryptoObject.
     */
    int VALIDITY_DURATION = -1; // in seconds (-1 mean that each call need auth)

    /**
     * Chooses the flow: true encrypts and stores m_sBiometricData, false decrypts the stored
     * value. The callbacks read it when they fire, not when the prompt was built.
     */
    private boolean m_bActivateBiometric = false; // Set true when user want to activate Biometric in app
    /**
     * Plain text waiting for the success callback to encrypt it. Only
     * SaveCredentialsToSecureStorage sets it, and only with a non-empty value.
     */
    private String  m_sBiometricData = ""; // Data for encrypting(encrypt pin, email, password etc.)

    /**
     * Passed to every authenticate call. A cancelled signal stays cancelled, so the next prompt
     * gets a fresh one with the same listener, which the constructor creates.
     */
    private CancellationSignal m_cancellationSignal;
    private CancellationSignal.OnCancelListener m_cancelListener;
    /**
     * A single worker thread runs the prompt callbacks and the negative-button clicks, off the UI
     * thread and one at a time.
     */
    private Executor m_executor;

    //
    // METHODS
    //

    public AndroidBiometricAuth( Activity activity )
    {
        m_cancellationSignal = new CancellationSignal();
        m_executor = Executors.newSingleThreadExecutor();
        m_activity = activity;

        // The preferences and the builder are created asynchronously on the UI thread, so both
        // stay null until this runnable has run.
        m_activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run() 
            {
                m_credentialsPreferences = m_activity.getSharedPreferences( "fingerprint_settings", Context.MODE_PRIVATE );
                m_biometricPrompt = new BiometricPrompt.Builder( m_activity.getApplicationContext() );

                // A cancel from CancelBiometricAuthentication, or from the system on this signal,
                // reaches native code through this listener.
                m_cancelListener = new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel()
                    {
                        PokerLog.i( "===== Android Biometric: ", "onUserCancelled" );

                        cppOnProcessCancelBiometricAuthentication();
                    }
                };
                m_cancellationSignal.setOnCancelListener( m_cancelListener );
            }
        });
    }

    /**
     * Returns true only when the device can authenticate now. API 30 and later asks for
     * BIOMETRIC_STRONG, API 29 uses the older canAuthenticate(), and below 29 it needs the
     * fingerprint feature plus at least one enrolled fingerprint. Any exception gives false.
     */
    public boolean GetDeviceBiometricEnabled()
    {
        boolean bBiometricSupport = false;

        try
        {
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
            {
                BiometricManager biometricManager = m_activity.getSystemService( BiometricManager.class );
                int i = -1;

                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R )
                {
                    // Strong biometrics is the class that can unlock a keystore key through a
                    // CryptoObject.
                    i = biometricManager.canAuthenticate( BiometricManager.Authenticators.BIOMETRIC_STRONG );
                }
                else
                {
                    i = biometricManager.canAuthenticate();
                }

                if( i == BiometricManager.BIOMETRIC_SUCCESS )
                {
                    bBiometricSupport = true;
                }
                else
                {
                    // Any other result code, such as no hardware or nothing enrolled, is logged
                    // and leaves support false.
                    PokerLog.i( "===== Android Biometric: ", "Authentication error: " + i );
                }
            }
            else
            {
                if( !m_activity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_FINGERPRINT ) )
                {
                    bBiometricSupport = false;
                }
                else
                {
                    // Before API 29, having at least one enrolled fingerprint counts as support.
                    bBiometricSupport = FingerprintManagerCompat.from( m_activity ).hasEnrolledFingerprints();
                }
            }

            return bBiometricSupport;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A non-empty value starts the encrypting prompt and returns false at once. The real save
     * happens later in onAuthenticationSucceeded and is reported through
     * cppOnProcessActivateBiometric. An empty value takes the direct branch and returns true.
     */
    public boolean SaveCredentialsToSecureStorage( String sBiometricData )
    {
        if( sBiometricData != null && sBiometricData.isEmpty() == false )
        {
            m_sBiometricData = sBiometricData;

            RequestBiometricAuthentication( true );

            return false;
        }
        else
        {
            try
            {
                // Writes the Base64 of an empty value over "credentials". A later decrypt prompt
                // then decodes zero bytes and reports failure.
                SharedPreferences.Editor editor     = m_credentialsPreferences.edit();

                editor.putString( "credentials", Base64.encodeToString( sBiometricData.getBytes( "UTF-8" ), Base64.DEFAULT ) );
                editor.apply();

                return true;
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Entry point for both modes. It records the mode and resets the attempt count, then hands off
     * to the UI thread because the prompt is built and shown there.
     */
    public void RequestBiometricAuthentication( boolean bActivateBiometric )
    {
        PokerLog.i( "===== Android Biometric: ", "Request biometric" );

        m_bActivateBiometric = bActivateBiometric;
        m_iFingerprintAttemps = 0;

        m_activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                BiometricAuthenticate();
            }
        });
    }

    /**
     * Runs on the UI thread, in a fixed order: configure the builder, get the cipher and key,
     * initialise the cipher for the mode, then authenticate with the cipher wrapped in a
     * CryptoObject. If init fails for any reason other than key invalidation, for example before
     * any activation has stored an IV, no prompt is shown and native code hears of the failure.
     */
    public void BiometricAuthenticate()
    {
        PokerLog.i( "===== Android Biometric: ", "Request biometric on UiThread" );

        Resources   res         = m_activity.getResources();
        // Strings are looked up by name at run time. If a resource is missing, getIdentifier
        // returns 0 and getString throws.
        String      sTitle      = res.getString( res.getIdentifier( "biometric_title", "string", m_activity.getPackageName() ) );
        String      sNButton    = res.getString( res.getIdentifier( "biometric_negative_button", "string", m_activity.getPackageName() ) );


        if( m_bActivateBiometric )
        {
            // Activation uses its own title, while the negative button text is the same in both
            // modes.
            sTitle = res.getString( res.getIdentifier( "biometric_activate_title", "string", m_activity.getPackageName() ) );
        }

        m_biometricPrompt.setTitle( sTitle );
        m_biometricPrompt.setSubtitle( "" );
        m_biometricPrompt.setDescription( "" );

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
        {
            // This setter needs API 29. It makes the user confirm after a passive match.
            m_biometricPrompt.setConfirmationRequired( true );
        }

        // Add Cancel Button
        m_biometricPrompt.setNegativeButton( sNButton, m_executor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PokerLog.i( "===== Android Biometric: ", "onNegativeButtonClicked" );

                cppOnProcessCancelBiometricAuthentication();
            }
        } );

        // Create the CryptoObject.
        Cipher      cipher          = getCipher();
        // If either the cipher or the key is null, init below throws and the general catch
        // reports failure.
        SecretKey   secretKey       = getSecretKey();


        // Init Cipher
        try
        {
            if( m_bActivateBiometric )
            {
                // In encrypt mode the keystore picks a fresh GCM IV. The success callback reads it
                // back from the cipher and saves it.
                cipher.init( Cipher.ENCRYPT_MODE, secretKey );
            }
            else
            {
                // The IV comes from "decryption", which the last successful activation wrote. 128
                // is the GCM tag length in bits.
                String      sEncodedEncryptionIV    = m_credentialsPreferences.getString( "decryption", "" );
                byte[]      bEncryptionIV           = Base64.decode( sEncodedEncryptionIV.getBytes( "UTF-8" ), Base64.DEFAULT );

                cipher.init( Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec( 128, bEncryptionIV ) );
            }

        }
        catch( KeyPermanentlyInvalidatedException e )
        {
            // Key was invalidated (e.g. biometrics changed): drop it and start over with a new one
            try
            {
                // Reloads the keystore, removes the stale alias and calls BiometricAuthenticate
                // again, so getSecretKey generates a new key. Data encrypted under the deleted key
                // can no longer be decrypted.
                KeyStore keyStore;

                keyStore = KeyStore.getInstance( "AndroidKeyStore" );
                keyStore.load( null );

                if( keyStore != null )
                {
                    keyStore.deleteEntry( KEY_NAME );

                    BiometricAuthenticate();

                    return;
                }
            }
            catch (KeyStoreException e1)
            {
                e1.printStackTrace();
            }
            catch (CertificateException e1)
            {
                e1.printStackTrace();
            }
            catch (NoSuchAlgorithmException e1)
            {
                e1.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
            return;
        }
        catch( Exception e )
        {
            e.printStackTrace();

            cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
            return;
        }

        // Create an authenticator that does UI callbacks and manages biometric.
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback()
        {
            // onAuthenticationError is called when a fatal error occurrs. This method provides
            // the developer with the error code and an error message that should be displayed.
            @Override
            public void onAuthenticationError(int errMsgId, final CharSequence errString)
            {
                super.onAuthenticationError(errMsgId, errString);

                PokerLog.v( "===== Android Biometric: ", "onAuthenticationError: " + errMsgId );

                // A user cancel goes to the cancel callback. "No biometrics enrolled" and every
                // other error report failure with the current mode.
                if( errMsgId == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED )
                {
                    PokerLog.i( "===== Android Biometric: ", "onUserCancelled" );
                    cppOnProcessCancelBiometricAuthentication();
                }
                else if( errMsgId == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS )
                {
                    PokerLog.i( "===== Android Biometric: ", "onErrorNoBiometrics" );

                    cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
                }
                else
                {
                    PokerLog.i("===== Android Biometric: ", "onAuthenticationError common");

                    cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
                }
            }

            // onAuthenticationSucceeded is called after fingerprint is recognized.
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
            {
                super.onAuthenticationSucceeded(result);

                PokerLog.i( "===== Android Biometric: ", "onAuthenticationSucceeded" );

                try
                {
                    if( m_bActivateBiometric )
                    {
                        try
                        {
                            // Save credentials to storage(Encrypt pin, email, pass etc.)
                            SharedPreferences.Editor    editor  = m_credentialsPreferences.edit();
                            String                      sEncryptedData = "";

                            // Encrypts the data with the cipher the prompt has just unlocked and
                            // stores the Base64 ciphertext. The IV below is stored even when there
                            // is no data.
                            if( m_sBiometricData != null && m_sBiometricData.isEmpty() == false )
                            {
                                Cipher              outCipher           = result.getCryptoObject().getCipher();
                                byte[]              bDataToEncrypt      = m_sBiometricData.getBytes( "UTF-8" );
                                byte[]              bEncryptedData      = outCipher.doFinal( bDataToEncrypt );

                                sEncryptedData = Base64.encodeToString( bEncryptedData, Base64.DEFAULT );

                                editor.putString( "credentials", sEncryptedData );
                            }

                            // getIV returns the IV the keystore chose at init. Decrypt mode needs
                            // it to initialise its cipher.
                            String sCryptographIV = Base64.encodeToString( result.getCryptoObject().getCipher().getIV(), Base64.DEFAULT );

                            editor.putString( "decryption", sCryptographIV );
                            editor.apply();

                            // Native code hears true only when both the IV and the data were
                            // present. An activation with empty data reports false even though the
                            // IV was saved.
                            if( sCryptographIV != null && !sCryptographIV.isEmpty() && m_sBiometricData != null && !m_sBiometricData.isEmpty() )
                            {
                                cppOnProcessActivateBiometric( true );
                            }
                            else
                            {
                                cppOnProcessActivateBiometric( false );
                            }
                        }
                        catch (Exception e)
                        {
                            // Errors while saving are only logged, and native code gets no
                            // callback on this path.
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Get Saved data from storage
                        String  sFingerPrintEncryptedData = m_credentialsPreferences.getString( "credentials", "" );
                        byte    bEncryptedData[]    = Base64.decode( sFingerPrintEncryptedData.getBytes( "UTF-8" ), Base64.DEFAULT );

                        String sTmp = new String( bEncryptedData, "UTF-8" );

                        // A missing or empty "credentials" decodes to zero bytes. That means
                        // nothing was saved, and it is reported as failure.
                        boolean bVarIsEmpty = ( sTmp.length() > 0 ) ? false : true;
                        if( bVarIsEmpty == false )
                        {
                            Cipher  outCipher   = result.getCryptoObject().getCipher();
                            // doFinal checks the GCM tag, so a wrong key or IV throws here. The
                            // outer catch then reports failure.
                            byte[]  bDecodeData = outCipher.doFinal( bEncryptedData );

                            String  sDecodedData = new String( bDecodeData, "UTF-8" );

                            cppOnProcessBiometricAuthentication( sDecodedData );
                        }
                        else
                        {
                            cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
                }

            }

            // onAuthenticationFailed is called when the fingerprint does not match
            // any of the fingerprints registered on the device. Allow 3 attempts to read finger print
            @Override
            public void onAuthenticationFailed()
            {
                super.onAuthenticationFailed();

                PokerLog.i( "===== Android Biometric: ", "onAuthenticationFailed" );

                // Each non-matching read adds one. Failure is reported exactly on the third, and
                // later failures in the same prompt do not report again.
                m_iFingerprintAttemps++;
                if( m_iFingerprintAttemps == 3 )
                {
                    PokerLog.i( "===== Android Biometric: ", "onAuthenticationFailed 3 attempts" );

                    cppOnProcessFailedBiometricAuthentication( m_bActivateBiometric );
                }
            }
        };


        if( m_cancellationSignal.isCanceled() )
        {
            m_cancellationSignal = new CancellationSignal();
            m_cancellationSignal.setOnCancelListener( m_cancelListener );
        }

        // Authenticate and provide the CrytoObject and callback
        try
        {
            // Callbacks from this prompt run on m_executor, not on the UI thread.
            m_biometricPrompt.build().authenticate(
                    new BiometricPrompt.CryptoObject( cipher ),
                    m_cancellationSignal,
                    m_executor,
                    authenticationCallback
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cancels on the UI thread. The result reaches native code through the listener set in the
     * constructor.
     */
    public void CancelBiometricAuthentication()
    {
        PokerLog.i( "===== Android Biometric: ", "Cancel biometric" );

        m_activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                PokerLog.i( "===== Android Biometric: ", "Cancel biometric on UiThread" );

                if( m_cancellationSignal != null )
                    m_cancellationSignal.cancel();
            }
        });
    }

    /**
     * Creates the key inside AndroidKeyStore under the alias in the spec. Returns null if any of
     * the listed exceptions occurs.
     */
    private SecretKey generateSecretKey( KeyGenParameterSpec keyGenParameterSpec )
    {
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init( keyGenParameterSpec );
            return keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the existing key for KEY_NAME, or creates one: AES in GCM mode only, no padding, for
     * both encryption and decryption, and usable only after user authentication as
     * VALIDITY_DURATION sets. Returns null on failure.
     */
    private SecretKey getSecretKey()
    {
        try
        {
            KeyStore keyStore;

            keyStore = KeyStore.getInstance( "AndroidKeyStore" );

            // Before the keystore can be accessed, it must be loaded.
            keyStore.load( null );

            // Keys in AndroidKeyStore take no password here, hence null. A missing alias returns
            // null and leads to generating a new key.
            SecretKey secretKey = ( SecretKey )keyStore.getKey( KEY_NAME, null );
            if( secretKey != null )
            {
                return secretKey;
            }

            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes( KeyProperties.BLOCK_MODE_GCM )
                    .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_NONE )
                    .setUserAuthenticationRequired( true )
                    .setUserAuthenticationValidityDurationSeconds( VALIDITY_DURATION )
                    .build();

            return generateSecretKey( keyGenParameterSpec );
        }
        catch( KeyStoreException e )
        {
            e.printStackTrace();
        }
        catch( CertificateException e )
        {
            e.printStackTrace();
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (UnrecoverableKeyException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private Cipher getCipher()
    {
        // The transformation must match the key's GCM and no-padding limits, or init rejects the
        // key.
        String transformation = KeyProperties.KEY_ALGORITHM_AES
                + "/" + KeyProperties.BLOCK_MODE_GCM
                + "/" + KeyProperties.ENCRYPTION_PADDING_NONE;

        try
        {
            return Cipher.getInstance( transformation );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        catch( NoSuchPaddingException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    //
    // NATIVE FUNCTIONS
    //

    private native void cppOnProcessBiometricAuthentication( String sBiometricData );
    /**
     * Implemented in native code. The activation callback gets whether both data and IV were
     * saved, and the failure callback gets the mode that was in effect.
     */
    private native void cppOnProcessActivateBiometric( boolean bCredentialsExist );
    private native void cppOnProcessFailedBiometricAuthentication( boolean bActivateBiometric );
    private native void cppOnProcessCancelBiometricAuthentication();

}
