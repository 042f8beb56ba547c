/*
 * Declares the encrypt, decrypt and encryption-test operations that each security context
 * implementation provides.
 */
package com.mellano.config.core.util.security;

import com.mellano.config.core.exception.ConfigException;

public interface SecurityContext {
	public String encrypt(String value) throws ConfigException;
	
	public String decrypt(String value) throws ConfigException;
	
	public boolean isEncrypted(String value) throws ConfigException;
}
