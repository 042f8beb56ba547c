/*
 * A stand-in for the security product's system entry (sign-in and encryption), which can't be had
 * here. The program reaches it only by reflection. getService hands out the login and encryption
 * services by name; start only checks that it is given a credential.
 */
package mellano.uams;

import mellano.uams.crypto.UamsEncryptionService;
import mellano.uamsimpl.client.login.direct.CredDirectLoginService;
import mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper;

public class UamsSystem {

	/** The service that signs in with a credential file. */
	public static final String LN_UAMS_CRED_LOGIN = "uams.login.credential";

	/** The service that signs in with a user name and a password. */
	public static final String LN_UAMS_DIRECT_LOGIN = "uams.login.direct";

	/** The encryption service. */
	public static final String LN_UAMS_ENCRYPTION = "uams.encryption";

	/** The first argument is not used. An unknown service name throws IllegalArgumentException. */
	public static Object getService(Object context, String name) {
		if (LN_UAMS_CRED_LOGIN.equals(name))
			return new CredDirectLoginService();
		if (LN_UAMS_DIRECT_LOGIN.equals(name))
			return new DirectLoginServiceWrapper();
		if (LN_UAMS_ENCRYPTION.equals(name))
			return new UamsEncryptionService();
		throw new IllegalArgumentException("No such service: " + name);
	}

	public static synchronized void start(UamsCredential credential) {
		if (credential == null)
			throw new IllegalArgumentException("No start credential");
	}
}
