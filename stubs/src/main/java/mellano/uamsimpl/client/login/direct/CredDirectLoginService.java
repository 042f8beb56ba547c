/*
 * A stand-in for the security product's sign-in service, which can't be had here (see
 * mellano.uams.UamsSystem). Signing in with the credential file (it must exist) gives a new
 * ticket, which stays valid in this JVM until it is logged out.
 */
package mellano.uamsimpl.client.login.direct;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mellano.uams.login.direct.UamsDirectLoginContext;

public class CredDirectLoginService {

	private static final Set<String> TICKETS = ConcurrentHashMap.newKeySet();

	public UamsDirectLoginContext login(String user, File ctcFile, String appId, String env) {
		if (ctcFile == null || !ctcFile.isFile())
			return UamsDirectLoginContext.failed("Credential file not found: " + ctcFile);
		return signIn(user, appId);
	}

	/** Gives a new ticket to a named user of a named application. */
	UamsDirectLoginContext signIn(String user, String appId) {
		if (user == null || user.isEmpty() || appId == null || appId.isEmpty())
			return UamsDirectLoginContext.failed("A user and an application are required");
		String ticket = user + "@" + appId + ":" + UUID.randomUUID();
		TICKETS.add(ticket);
		return UamsDirectLoginContext.complete(ticket);
	}

	/** False when the ticket was not signed in. */
	public Boolean logout(String ticket) {
		return ticket != null && TICKETS.remove(ticket);
	}

	public Boolean isValidTicket(String ticket) {
		return ticket != null && TICKETS.contains(ticket);
	}
}
