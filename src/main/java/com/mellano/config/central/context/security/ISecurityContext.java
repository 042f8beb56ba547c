package com.mellano.config.central.context.security;

import com.mellano.config.central.exceptions.DoxConfigException;

/**
 * ISecurityContext provides and manages the security and authentication injection in the client API.
 */

public interface ISecurityContext {

    /**
     * Decrypt the given data.
     * 
     * @param toDecrypt
     *            the string to be decrypted.
     * @return String representation of the decrypted data.
     * @throws DoxConfigException
     *             any exception during decryption.
     */
    public String decrypt(String toDecrypt) throws DoxConfigException;

    /**
     * Indicates if the given string is qualified as encrypted.
     * 
     * @param strToDecrypt
     *            string with possible encrypted format.
     * @return boolean indicates if it "can" be decrypted.
     * @throws DoxConfigException
     *             any exception during the indication procedure.
     */
    public boolean isEncrypted(String strToDecrypt) throws DoxConfigException;
}
