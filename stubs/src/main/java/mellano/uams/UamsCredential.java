/*
 * A stand-in for the security product's credential type, which can't be had here (see UamsSystem).
 */
package mellano.uams;

public abstract class UamsCredential {
}
