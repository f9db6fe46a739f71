/*
 * A lazily created singleton CryptoEnvironment that takes its password from PasswordManager. init
 * registers it with CryptoService, and getPassword delegates to the password manager on every
 * call.
 */
package casa.dodwan.android.contacts.crypto;

import casa.dodwan.crypto.CryptoEnvironment;
import casa.dodwan.crypto.CryptoService;

public class AndroidCryptoEnvironment extends CryptoEnvironment {

    public static AndroidCryptoEnvironment getInstance() {
        if (instance == null)                           instance = new AndroidCryptoEnvironment();
        return instance;
    }

    public static void init() {
        CryptoService.setEnvironment(getInstance());
    }

    private static AndroidCryptoEnvironment instance;

    private PasswordManager passwordManager;

    private AndroidCryptoEnvironment() {
        super();
        passwordManager = PasswordManager.getInstance();
    }

    @Override
    public String getPassword() {
        return passwordManager.getPassword();
    }

}
