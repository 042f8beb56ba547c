/*
 * Decrypts configuration values, and detects encrypted ones, for a caller's ticket by reaching an
 * encryption service purely through reflection, so the service classes need only be present at run
 * time. Both decrypt and the private isEncrypted load the system class and the service class
 * through this class's loader, read the LN_UAMS_ENCRYPTION field to get the service key, and fetch
 * the service with getService. They then pass the stored ticket, the fixed resource name and the
 * value to the service method. The ticket set in the constructor is the only state, and a null
 * ticket marks the context as empty.
 */
package com.mellano.config.central.context.security.impl;

import com.mellano.config.central.context.security.ISecurityContext;
import com.mellano.config.central.exceptions.DoxConfigException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *  Security context that holds ticket, and performs the decryption
 * @see mellano.uams.crypto.UamsEncryptionService
 */
public class ASMTicketSecurityContext implements ISecurityContext {
    	protected final static String ENCRYPTION_FIELD="LN_UAMS_ENCRYPTION";
        public static final String ASM_ENCRYPTION_RESOURCE_NAME  = "asc.sys.encryption";
        public static final String RESOURCE_NAME  = "asc.sys.encryption";        
        /**
         * Passed unchanged as the first argument of every service call; it may be null, which
         * isEmptyContext reports.
         */
        private String mUamsTicket = null;

        public ASMTicketSecurityContext(String ticket) {
            this.mUamsTicket = ticket;
        }

        public String decrypt(String value) throws DoxConfigException {            
               try{
                
                   // Loaded with initialize set to false, so the class's static initializers do
                   // not run here; a ClassNotFoundException when the library is absent ends in the
                   // catch below.
                   Class uamsSystemClass = Class.forName("mellano.uams.UamsSystem",false,this.getClass().getClassLoader());
                   Class uamsEncryptionServiceClass = Class.forName("mellano.uams.crypto.UamsEncryptionService",false,this.getClass().getClassLoader());
                   Method decryptMsgMethod = uamsEncryptionServiceClass.getMethod("decryptMsg",Object.class,String.class,String.class);
                   Field uamsEncryptionFlagField = uamsSystemClass.getField("LN_UAMS_ENCRYPTION");
                   String uamsEncryptionFlag = (String) uamsEncryptionFlagField.get(new String());
                   Method uamsGetServiceMethod = uamsSystemClass.getMethod("getService",Object.class,String.class);
                   // Invoked with a null target, which Method.invoke accepts only for a static
                   // method; the second null fills the Object parameter.
                   Object uamsEncryptService  = uamsGetServiceMethod.invoke(null,null,uamsEncryptionFlag);
                   byte[] retVal = (byte[]) decryptMsgMethod.invoke(uamsEncryptService,this.mUamsTicket,RESOURCE_NAME,value);
                   // Decodes the returned bytes with the platform default charset.
                   return new String(retVal);
               }
               catch(Exception e){
                   // Any reflection failure, including an exception thrown inside the service and
                   // wrapped in InvocationTargetException, is rethrown as DoxConfigException with
                   // the cause and message text joined.
                   throw new DoxConfigException(e.getCause()+e.getMessage());
               }
        }

        public boolean isEmptyContext() {
           return (mUamsTicket==null);
        }

       public boolean isEncrypted(String value) throws DoxConfigException {
         return isEncrypted(value,false);
       }
       
       private boolean isEncrypted(String value,boolean isInvoked) throws DoxConfigException{
           // Null and empty values count as plain text and return before any class is loaded, so
           // createConnection can pass an unset URL property here without error.
           if(value==null || value.equals(""))
              return false;           
           try{
               Class uamsSystemClass = Class.forName("mellano.uams.UamsSystem",false,this.getClass().getClassLoader());
               Class uamsEncryptionServiceClass = Class.forName("mellano.uams.crypto.UamsEncryptionService",false,this.getClass().getClassLoader());
               Method isEncryptedMsgMethod = uamsEncryptionServiceClass.getMethod("isEncrypted",Object.class,String.class,String.class);
               Field uamsEncryptionFlagField = uamsSystemClass.getField("LN_UAMS_ENCRYPTION");
               String uamsEncryptionFlag = (String) uamsEncryptionFlagField.get(new String());
               Method uamsGetServiceMethod = uamsSystemClass.getMethod("getService",Object.class,String.class);
               Object uamsEncryptService  = uamsGetServiceMethod.invoke(null,null,uamsEncryptionFlag);
               // The service result is unboxed, so a null return throws inside the try and
               // surfaces as DoxConfigException.
               Boolean ret = (Boolean) isEncryptedMsgMethod.invoke(uamsEncryptService,this.mUamsTicket,RESOURCE_NAME,value);
               return ret.booleanValue();
           }catch(Exception e){
               throw new DoxConfigException("config_SecurityInternalErro - FailToInvoke isEncrypted method :"+e.getMessage(),e);
           }
       }
}
