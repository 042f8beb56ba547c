/*
 * A stand-in for the security product's encryption service, which can't be had here (see
 * mellano.uams.UamsSystem). Each call needs a signed-in ticket. It is not secure: a value becomes
 * the marker "{uams}" and the Base64 of its bytes XOR the resource name, which is reversible with
 * the same resource name.
 */
package mellano.uams.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import mellano.uamsimpl.client.login.direct.CredDirectLoginService;

public class UamsEncryptionService {

	private static final String MARKER = "{uams}";

	public String encryptMsg(Object ticket, String resource, byte[] value) {
		check(ticket, resource);
		return MARKER + Base64.getEncoder().encodeToString(mask(value, resource));
	}

	public byte[] decryptMsg(Object ticket, String resource, String text) {
		check(ticket, resource);
		if (!isEncrypted(ticket, resource, text))
			throw new IllegalArgumentException("Not an encrypted text: " + text);
		return mask(Base64.getDecoder().decode(text.substring(MARKER.length())), resource);
	}

	public Boolean isEncrypted(Object ticket, String resource, String text) {
		check(ticket, resource);
		if (text == null || !text.startsWith(MARKER))
			return false;
		try {
			Base64.getDecoder().decode(text.substring(MARKER.length()));
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static void check(Object ticket, String resource) {
		if (!(ticket instanceof String) || !new CredDirectLoginService().isValidTicket((String) ticket))
			throw new SecurityException("Not signed in: " + ticket);
		if (resource == null || resource.isEmpty())
			throw new IllegalArgumentException("No resource");
	}

	private static byte[] mask(byte[] value, String resource) {
		byte[] key = resource.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[value.length];
		for (int i = 0; i < value.length; i++)
			out[i] = (byte) (value[i] ^ key[i % key.length]);
		return out;
	}
}
