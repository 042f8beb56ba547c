/*
 * A stand-in for the security product's sign-in result, which can't be had here (see
 * mellano.uams.UamsSystem): a status, the ticket of a completed sign-in, and the error of a
 * failed one.
 */
package mellano.uams.login.direct;

public class UamsDirectLoginContext {

	/** The status of a completed sign-in. */
	public static final int COMPLETE = 1;

	private static final int FAILED = 2;

	private final int status;
	private final String ticket;
	private final String errorMessage;

	private UamsDirectLoginContext(int status, String ticket, String errorMessage) {
		this.status = status;
		this.ticket = ticket;
		this.errorMessage = errorMessage;
	}

	/** A completed sign-in that holds the ticket. */
	public static UamsDirectLoginContext complete(String ticket) {
		return new UamsDirectLoginContext(COMPLETE, ticket, null);
	}

	/** A failed sign-in: no ticket, and the reason. */
	public static UamsDirectLoginContext failed(String errorMessage) {
		return new UamsDirectLoginContext(FAILED, null, errorMessage);
	}

	public Integer getStatus() {
		return status;
	}

	public String getTicket() {
		return ticket;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
