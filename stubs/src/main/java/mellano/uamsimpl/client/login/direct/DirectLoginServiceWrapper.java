/*
 * A stand-in for the security product's sign-in with a user name and a password, which can't be
 * had here (see mellano.uams.UamsSystem). The password must not be empty; the tickets are those of
 * CredDirectLoginService, so they are checked and logged out the same way.
 */
package mellano.uamsimpl.client.login.direct;

import mellano.uams.login.direct.UamsDirectLoginContext;

public class DirectLoginServiceWrapper extends CredDirectLoginService {

	public UamsDirectLoginContext login(String user, String password, String appId) {
		if (password == null || password.isEmpty())
			return UamsDirectLoginContext.failed("A password is required");
		return signIn(user, appId);
	}
}
