/*
 * A stand-in for the security product's password credential, which can't be had here (see
 * UamsSystem).
 */
package mellano.uams;

public class UamsPasswordCredential extends UamsCredential {

	private final String password;

	public UamsPasswordCredential(String password) {
		this.password = password;
	}
}
