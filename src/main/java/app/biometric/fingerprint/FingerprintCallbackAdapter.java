/*
 * Forwards platform fingerprint callbacks to the listener found in the y field of the wrapped
 * object, which is cast to a ListenerHolder on every call. Errors pass straight through with their
 * code and message. Failures and help messages are stored on the object that the listener's
 * reference a points to, in B_2 fields that are created on first use. On success, the platform
 * crypto object is rebuilt as a CryptoObjectWrapper, then as an s_2, and handed to the listener
 * inside a result.
 */
package app.biometric.fingerprint;

import app.dispatch.CryptoObjectWrapper;

import holders.ListenerHolder;

import android.hardware.fingerprint.FingerprintManager;

import androidx.biometric.u_2;
import androidx.biometric.w_2;
import androidx.lifecycle.B_2;

import com.google.firebase.messaging.s_2;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public final class FingerprintCallbackAdapter extends FingerprintManager.AuthenticationCallback {
    /**
     * Never reassigned; each callback reads its y field again rather than caching the listener.
     */
    public final androidx.biometric.a_2 biometricPrompt;

    public FingerprintCallbackAdapter(androidx.biometric.a_2 callback) {
        this.biometricPrompt = callback;
    }

    @Override // android.hardware.fingerprint.FingerprintManager.AuthenticationCallback
    public final void onAuthenticationError(int i, CharSequence charSequence) {
        ((u_2) ((ListenerHolder) this.biometricPrompt.y).listener).a(i, charSequence);
    }

    @Override // android.hardware.fingerprint.FingerprintManager.AuthenticationCallback
    public final void onAuthenticationFailed() {
        u_2 listener = (u_2) ((ListenerHolder) this.biometricPrompt.y).listener;
        // A failed attempt is dropped when the reference is cleared or its n flag is false.
        if (listener.a.get() != null && ((w_2) listener.a.get()).n) {
            w_2 viewModel = (w_2) listener.a.get();
            // Created lazily so that w_2.h never receives a null field.
            if (viewModel.v == null) {
                viewModel.v = new B_2();
            }
            // Only TRUE is ever posted here; nothing in this class sets the field back to false.
            w_2.h(viewModel.v, Boolean.TRUE);
        }
    }

    @Override // android.hardware.fingerprint.FingerprintManager.AuthenticationCallback
    public final void onAuthenticationHelp(int i, CharSequence charSequence) {
        u_2 listener = (u_2) ((ListenerHolder) this.biometricPrompt.y).listener;
        // Unlike the failure path, the help text is stored without checking n.
        if (listener.a.get() != null) {
            w_2 viewModel = (w_2) listener.a.get();
            if (viewModel.u == null) {
                viewModel.u = new B_2();
            }
            w_2.h(viewModel.u, charSequence);
        }
    }

    @Override // android.hardware.fingerprint.FingerprintManager.AuthenticationCallback
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
        FingerprintManager.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
        // Tries cipher first, then signature, then mac; for example a crypto object holding only a
        // Mac yields a wrapper around that Mac. The result is null when there is no crypto object
        // or none of the three is set.
        CryptoObjectWrapper cryptoObjectWrapper = cryptoObject != null ? cryptoObject.getCipher() != null ? new CryptoObjectWrapper(cryptoObject.getCipher()) : cryptoObject.getSignature() != null ? new CryptoObjectWrapper(cryptoObject.getSignature()) : cryptoObject.getMac() != null ? new CryptoObjectWrapper(cryptoObject.getMac()) : null : null;
        androidx.biometric.a_2 callback = this.biometricPrompt;
        // Keeps the same cipher, signature, mac precedence when converting the wrapper to s_2, so
        // a null wrapper gives a null crypto value.
        s_2 crypto = cryptoObjectWrapper != null ? cryptoObjectWrapper.cipher != null ? new s_2((Cipher) cryptoObjectWrapper.cipher) : cryptoObjectWrapper.signature != null ? new s_2((Signature) cryptoObjectWrapper.signature) : cryptoObjectWrapper.mac != null ? new s_2((Mac) cryptoObjectWrapper.mac) : null : null;
        // The crypto value, which may be null, is paired with the constant 2 before being
        // delivered to the listener's b method.
        androidx.biometric.s_2 result = new androidx.biometric.s_2(crypto, 2);
        ((u_2) ((ListenerHolder) callback.y).listener).b(result);
    }
}
