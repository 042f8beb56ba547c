/*
 * Provides encryption, decryption and encrypted-value checks for configuration values by calling a
 * security service entirely through reflection, with the service classes loaded by name at run
 * time. Each public operation first runs a one-time, lock-guarded initialization: it reads system
 * properties, logs in through the abstract prepareLogin and login steps, checks the login status
 * against the service's COMPLETE constant, and then fetches the encryption service. The login
 * context, ticket and service objects are kept in fields that later calls share. When a reflective
 * call fails, the operation refreshes the ticket once and retries once before reporting a
 * ConfigException.
 */
package com.mellano.config.core.util.security;

import com.mellano.config.central.context.PropertiesConfigContextImpl;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Subclasses supply the reflective login steps and must leave mUamsContext and the login-service
 * fields set, because every public operation in this class reads them.
 */
public abstract class AbstractAPISecurityContext implements SecurityContext {
   

   
	  
    //UAMS attributes
    protected Class mUamsSystemClass= null;
    /**
     * Invoked as a static method with a null first argument and mUamsEncryptionFlag to obtain
     * mUamsEncryptService; this class only reads it.
     */
    protected Method mUamsGetServiceMethod= null;
    /**
     * Receiver for the isValidTicket and logout calls; a null value makes logout throw
     * config_AsmNotInitialized.
     */
    protected Object mUamsLoginService= null;
    /**
     * Receiver for every isEncrypted, encryptMsg and decryptMsg call; assigned only after a login
     * reaches COMPLETE.
     */
    private Object mUamsEncryptService= null;
  
    /**
     * Class on which isValidTicket and logout are looked up by name at each use.
     */
    protected Class mUamsCredDirectLoginServiceClass= null;
    protected Method mUamsLoginMethod= null;
    /**
     * Login context whose getStatus, getTicket and getErrorMessage are invoked; while it is null,
     * each public operation throws config_AsmNotInitialized after initialization.
     */
    protected Object mUamsContext= null;
    
    /**
     * Overwritten after every login by analizeLoginStatus and passed as the first argument to
     * every service call.
     */
    protected String mUamsTicket= null;
    private Class mUamsDirectLoginContextClass= null;
    private Method mUamsGetStatusMethod= null;
    private Object mUamsStatus= null;
    private Method mUamsGetErrorMethod = null;
    private Object mUamsErrorDescription = null;
    protected String mUamsCredLoginFlag =  null;
   
    /**
     * Stays -1 until prepareAnalizeStatus reads COMPLETE, so refreshTicket's status comparison
     * depends on initialization having run first.
     */
    private int mUamsCompleteStatusFlag = -1;
    protected String mUamsEncryptionFlag = null;

    /**
     * Volatile so the unlocked first check in initializeASM sees a true value written inside the
     * lock by another thread.
     */
    private volatile boolean mIsInitialized = false;
    protected String mUserName = "";
    public String mApplicationID = "";
    
    protected IConfigLogger mSecurityLogger = null;
    
    protected Field uamsCredLoginFlagField;
	protected Field uamsEncryptionFlagField;
    private Field mUamsCompleteStatusFlagField;
	private Method mUamsGetTicketMethod;
	
    
    /**
     * Environment name
     */
    public  static final String ENVIRONMENT = "LE_Env_system";

    /**
     * ASM resource name for encryption
     */
    public static final String RESOURCE_NAME = "asc.sys.encryption";


    /**
     * Default ASM startup password used when none is set
     */
    private static final String NO_PASSWORD = "none";
    
    /**
     * The default ASM file template
     */
    public static String ASM_DEFAULT_FILE_TEMPLATE = "res/gen/file";
    

    /**
     * Both are filled from system properties during initialization; this class stores them but
     * does not read them again.
     */
    protected String mASMHome;
    protected String mASMTemplate;
    
    /**
     * The logger is keyed by the runtime class name, so each subclass logs under its own name.
     */
    public AbstractAPISecurityContext(String userName, String applicationID){
   		this.mUserName = userName;
		this.mApplicationID = applicationID;
        this.mSecurityLogger = ConfigLogManager.getInstance().getLogger(getClass().getName());

    }
 
    /**
     * Initializes the encrypting capabilities of the configuration manager API
     * 
     * @throws ConfigException if "mellano.system.home" or/and "mellano.uams.config.resource" properties are not set,
     *         or if the UAMS login fails
     */
    private void initializeASM() throws ConfigException{

        // Double-checked locking: the outer check avoids taking the lock once initialized, and the
        // inner check stops a second thread that was waiting on the lock from logging in again.
        if(!this.mIsInitialized)
        {
            // The lock is a class object rather than this instance, so initialization and ticket
            // refresh are serialized across every instance in the JVM.
            synchronized(UAMSSecurityContext.class)
            {
                if(!this.mIsInitialized)
                {


                    
                    // The two required properties are checked before any login, so a missing one
                    // throws without touching the security service.
                    this.mASMHome = System.getProperty("mellano.system.home");
                    if (mASMHome == null ) {
                        this.mSecurityLogger.error("config_AsmHomeIsNotSpecified");
                        String message = this.mSecurityLogger.format("config_AsmHomeIsNotSpecified");
                        throw new ConfigException(message);
                    }

                    // Get UAMS template resource from system properties
                    this.mASMTemplate = System.getProperty("mellano.uams.config.resource");
                    if (mASMTemplate == null )
                    {
                        this.mSecurityLogger.error("config_AsmResourceIsNotSpecified");
                        String message =  this.mSecurityLogger.format("config_AsmResourceIsNotSpecified");
                        throw new ConfigException(message);
                    }

                    // When the startup password is unset, the JVM-wide property is set to "none"
                    // before login, so later readers of that property also see "none".
                    String asmpassword = System.getProperty("mellano.uams.startup.password");
                    if (asmpassword == null) {
                        System.setProperty("mellano.uams.startup.password", NO_PASSWORD);
                    }
                    
                    // prepareLogin must run before login, and the status must be read only after
                    // login, because analizeLoginStatus invokes methods on the context that login
                    // leaves behind.
                    try {
                            prepareLogin();
                            
                            login();
                             
                            int loginStatus = prepareAndAnalizeLoginStatus();

                            // On status 4, wait and retry the login once
                            if ( loginStatus == 4) {
                                // The wait is 5000 ms, and the retry repeats prepareLogin as well
                                // as login, so the whole login setup is rebuilt.
                                Thread.sleep(5000);
                                prepareLogin();
                                login();
                                loginStatus = prepareAndAnalizeLoginStatus();
                            }

                             // Any status other than COMPLETE fails; for example, if both attempts
                             // return 4 and COMPLETE differs from 4, the service's error message
                             // is fetched and put into the exception.
                             if(loginStatus != this.mUamsCompleteStatusFlag){
                                 this.mUamsGetErrorMethod = mUamsDirectLoginContextClass.getMethod("getErrorMessage");
                                  this.mUamsErrorDescription = mUamsGetErrorMethod.invoke(this.mUamsContext);
                                  String message =  this.mSecurityLogger.format("config_SecurityInternalLoginFailed",String.valueOf(loginStatus),String.valueOf(mUamsErrorDescription));
                                  throw new ConfigException(message);                                  	
                             }  
                             
                            // The encryption service is fetched only after a COMPLETE login, and
                            // the flag is set last, so a failure at any step leaves mIsInitialized
                            // false and the next call repeats the whole sequence.
                            mUamsEncryptService = this.mUamsGetServiceMethod.invoke(null,new Object[]{null,this.mUamsEncryptionFlag});
                          
                            this.mIsInitialized = true;
                            
                            
                    
                         } catch (ClassNotFoundException e) {
                            // A missing class is reported without its cause, while every other
                            // throwable is wrapped as the cause.
                            this.mSecurityLogger.error("config_FailToFindClass",e.getMessage());
                            String msg = this.mSecurityLogger.format("config_FailToFindClass",e.getMessage());
                            String message = this.mSecurityLogger.format("config_SecurityInternalError",msg);
                            throw new ConfigException(message);
                         }  
                          catch (Throwable e) {
                              // The ConfigException thrown above for a failed status, and an
                              // interrupted sleep, also land here and are wrapped inside a
                              // config_SecurityInternalError message.
                              this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());
                              String message = this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
                              throw new ConfigException(message, e);
                         }
                }
            }
        }
    }
    
    /**
     * Performs the login itself; afterwards analizeLoginStatus reads the status and ticket from
     * mUamsContext. refreshTicket calls it without prepareLogin.
     */
    protected abstract void login() throws ClassNotFoundException,
            SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, InstantiationException;

    /**
     * Called only from initializeASM, before each login there, including the delayed retry.
     */
    protected abstract void prepareLogin() throws ClassNotFoundException,
            SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException,
            InstantiationException, ConfigException;
    
     
    /**
     * Reloads the context class and its COMPLETE constant on each call, then reads the status;
     * subclasses may override it because it is protected.
     */
    protected  int prepareAndAnalizeLoginStatus() throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException
    {
        // loading mellano.uams.login.direct.UamsDirectLoginContext 
        prepareAnalizeStatus();
        // getting login status
        return analizeLoginStatus();
    }
    
    /**
     * The ticket is replaced even when the status is not COMPLETE, so a failed login still changes
     * mUamsTicket.
     */
    private int analizeLoginStatus() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
    
         this.mUamsStatus = this.mUamsGetStatusMethod.invoke(this.mUamsContext);
         this.mUamsGetTicketMethod = mUamsDirectLoginContextClass.getMethod("getTicket");
         this.mUamsTicket = (String)this.mUamsGetTicketMethod.invoke(this.mUamsContext);            

            
        // The status object is cast to Integer and unboxed for comparison with the int COMPLETE
        // value.
        return (Integer)this.mUamsStatus;
    }
    
    /**
     * Loads and initializes the class through the class loader of PropertiesConfigContextImpl; a
     * new instance of that class is created on each call only to reach its loader.
     */
    protected  static Class loadClass(String className)throws ClassNotFoundException{
        
        Class clazz = Class.forName(className, true, new PropertiesConfigContextImpl().getClass().getClassLoader());
        return clazz;
    }
    
    private void prepareAnalizeStatus() throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException, ClassNotFoundException
    {
        // loading mellano.uams.login.direct.UamsDirectLoginContext field COMPLETE
          this.mUamsDirectLoginContextClass = loadClass("mellano.uams.login.direct.UamsDirectLoginContext");
          this.mUamsCompleteStatusFlagField = this.mUamsDirectLoginContextClass.getField("COMPLETE");
          
          // COMPLETE is read as a static field, so Field.getInt ignores the object argument passed
          // here.
          this.mUamsCompleteStatusFlag = this.mUamsCompleteStatusFlagField.getInt(new Object());
        
                
           this.mUamsGetStatusMethod = mUamsDirectLoginContextClass.getMethod("getStatus");
    }
    
    /**
     * Double-checked on isValidTicket under the same lock as initialization, so only one thread
     * logs in again when several find the ticket invalid together.
     */
    private void refreshTicket() throws ConfigException {
        
        if(!isValidTicket()){
            synchronized(UAMSSecurityContext.class)
            {
                if(!isValidTicket()){
                    try {  
                          // Only login runs here; the context class, status method and COMPLETE
                          // value from initialization are reused.
                          this.login();
                             
                          int loginStatus = analizeLoginStatus();
                          
                          // Compared with COMPLETE as read during initialization; a status other
                          // than COMPLETE throws, and the catch below wraps that exception.
                          if(loginStatus != this.mUamsCompleteStatusFlag){
                              this.mUamsGetErrorMethod = mUamsDirectLoginContextClass.getMethod("getErrorMessage");
                              this.mUamsErrorDescription = mUamsGetErrorMethod.invoke(this.mUamsContext);
                              String message =  this.mSecurityLogger.format("config_SecurityInternalLoginFailed",String.valueOf(loginStatus),String.valueOf(mUamsErrorDescription));
                              throw new ConfigException(message);                                  	
                          }                   
                    }
                    catch (Throwable e) {
                        this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());
                        String message =  this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
                        throw new ConfigException(message, e);
                    }
                }
            }
        }
    }
    
    
    /**
     * Asks the login service whether the current ticket is valid; any reflective failure,
     * including a null receiver or result, becomes a ConfigException.
     */
    private boolean isValidTicket() throws ConfigException{
        try {  
            Method isValidTicketMethod = mUamsCredDirectLoginServiceClass.getMethod("isValidTicket", new Class[]{String.class});
            Boolean ret = (Boolean) isValidTicketMethod.invoke(this.mUamsLoginService, new Object[]{mUamsTicket});
            return ret.booleanValue();
            
        }
        catch ( Throwable e) {
             this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());
             String message =  this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
             throw new ConfigException(message, e);
         }
    }

    /*
     * @see com.mellano.config.core.util.security.SecurityContext#isEncrypted(java.lang.String)
     */
    @Override
    public boolean isEncrypted(String value) throws ConfigException{
        // The public call starts with isInvoked false, which allows exactly one refresh-and-retry.
        return isEncrypted(value, false);

    }
    
    /**
     * Initialization and the context check run before the empty-value check, so even an empty
     * value can trigger a login.
     */
    private boolean isEncrypted(String value, boolean isInvoked) throws ConfigException {
                
        this.initializeASM();
        if(this.mUamsContext == null)
        {
            this.mSecurityLogger.error("config_AsmNotInitialized");
            String message = this.mSecurityLogger.format("config_AsmNotInitialized");
            throw new ConfigException(message);
        }
        
        // Null or empty values are reported as not encrypted without calling the service.
        if(value == null || value.equals("")){
            return false;
        }

        try {            
           
            // The service class is loaded and the method looked up on every call.
            Class uamsEncryptionServiceClass= loadClass("mellano.uams.crypto.UamsEncryptionService");
            Method encryptMsgMethod = uamsEncryptionServiceClass.getMethod("isEncrypted", new Class[]{Object.class, String.class, String.class});
            Boolean ret = (Boolean) encryptMsgMethod.invoke(this.mUamsEncryptService, new Object[]{mUamsTicket,  RESOURCE_NAME,value});
            return ret.booleanValue();
         }catch (ClassNotFoundException e) {
             this.mSecurityLogger.error("config_FailToFindClass",e.getMessage());
             String msg = this.mSecurityLogger.format("config_FailToFindClass",e.getMessage());
             String message = this.mSecurityLogger.format("config_SecurityInternalError",msg);
             throw new ConfigException(message);
         }
         catch (Throwable e) {
             // The first failure refreshes the ticket and retries once with isInvoked true; a
             // second failure is thrown. A missing class is never retried.
             if(!isInvoked){
                this.refreshTicket(); 
                return isEncrypted(value, true);
             }
             this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());
             String message =  this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
             throw new ConfigException(message, e);
         }
    }
    
    /*
     * @see com.mellano.config.core.util.security.SecurityContext#encrypt(java.lang.String)
     */
    @Override
    public String encrypt(String value) throws ConfigException{
        return encrypt(value, false);

    }
    
    private String encrypt(String value, boolean isInvoked) throws ConfigException{       
               
        this.initializeASM();
        if(this.mUamsContext == null)
        {
            this.mSecurityLogger.error("config_AsmNotInitialized");
            String message = this.mSecurityLogger.format("config_AsmNotInitialized");
            throw new ConfigException(message);
        }
        
        // Null or empty input returns an empty string without calling the service.
        if(value == null || value.equals("")){
            return "";
        }

        try {            
           
            Class uamsEncryptionServiceClass= loadClass("mellano.uams.crypto.UamsEncryptionService");
            Method encryptMsgMethod = uamsEncryptionServiceClass.getMethod("encryptMsg", new Class[]{Object.class, String.class, byte[].class});
            // The value is turned into bytes with the platform default charset, and decrypt builds
            // its String with the same default, so both sides must run with the same default.
            String ret = (String) encryptMsgMethod.invoke(this.mUamsEncryptService, new Object[]{mUamsTicket, RESOURCE_NAME, value.getBytes()});
            
            return ret;
         }catch (ClassNotFoundException e) {
             this.mSecurityLogger.error("config_FailToFindClass",e.getMessage());
             String msg = this.mSecurityLogger.format("config_FailToFindClass",e.getMessage());
             String message = this.mSecurityLogger.format("config_SecurityInternalError",msg);
             throw new ConfigException(message);
         }
         catch (Throwable e) {
             // Same single retry as isEncrypted: refresh the ticket, then call again with
             // isInvoked true.
             if(!isInvoked){
                 this.refreshTicket(); 
                 return encrypt(value, true);
             }
             this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());
             String message =  this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
             throw new ConfigException(message, e);
         }
    }
    
    /*
     * @see com.mellano.config.core.util.security.SecurityContext#decrypt(java.lang.String)
     */
    @Override
    public String decrypt(String value) throws ConfigException{  
        return decrypt(value, false);  
    }
    
    private String decrypt(String value, boolean isInvoked) throws ConfigException{  
        
        this.initializeASM();
        if(this.mUamsContext == null)
        {
            this.mSecurityLogger.error("config_AsmNotInitialized");
            String message = this.mSecurityLogger.format("config_AsmNotInitialized");
            throw new ConfigException(message);
        }
        try {    
            byte[] retVal;
              
            // Unlike encrypt and isEncrypted, the empty check sits inside the try, but it still
            // returns "" before any service call.
            if(value == null || value.equals("")){
                return "";
            }  
             
            Class uamsEncryptionServiceClass= loadClass("mellano.uams.crypto.UamsEncryptionService");
            Method decryptMsgMethod = uamsEncryptionServiceClass.getMethod("decryptMsg", new Class[]{Object.class, String.class, String.class});
            retVal = (byte[])decryptMsgMethod.invoke(this.mUamsEncryptService, new Object[]{mUamsTicket, RESOURCE_NAME, value});
            return new String (retVal);
         }catch (ClassNotFoundException e) {
             this.mSecurityLogger.error("config_FailToFindClass",e.getMessage());
             String msg = this.mSecurityLogger.format("config_FailToFindClass",e.getMessage());
             String message = this.mSecurityLogger.format("config_SecurityInternalError",msg);
             throw new ConfigException(message);
         }
         catch (Throwable e) {
             // Any failure, including a service result that cannot be cast to byte[], triggers one
             // ticket refresh and one retry.
             if(!isInvoked){
                this.refreshTicket();  
                return decrypt(value, true); 
             }
             this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());             
             String message = this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
             throw new ConfigException(message, e);
         } 
    }
    
    /**
     * Requires both the login service and a context; otherwise it throws config_AsmNotInitialized
     * without calling the service.
     */
    public void logout() throws ConfigException
    {       
        if((this.mUamsLoginService != null) && (this.mUamsContext != null)){
            
            try {
                Method uamsLogoutMethod = mUamsCredDirectLoginServiceClass.getMethod("logout", new Class[]{String.class});
                Boolean resultOK = (Boolean) uamsLogoutMethod.invoke(this.mUamsLoginService, new Object[]{mUamsTicket});                
                
                 
                // The flag is cleared as soon as the logout call returns, before its result is
                // checked, so even an unsuccessful logout forces a full login on next use.
                this.mIsInitialized = false; 
                if(!resultOK.booleanValue())
                {
                    this.mSecurityLogger.error("config_SecurityLogoutNotSucceed");
                    String message = this.mSecurityLogger.format("config_SecurityLogoutNotSucceed");
                    // This exception is thrown inside the try, so the catch below wraps it again
                    // as config_SecurityInternalError.
                    throw new ConfigException(message);
                }
            }catch (Throwable e) {
                this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());
                String message = this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
                throw new ConfigException(message, e);
            }
        }
        else{
            this.mSecurityLogger.error("config_AsmNotInitialized");
            String message = this.mSecurityLogger.format("config_AsmNotInitialized");
            throw new ConfigException(message);
        }
         
    }
    
    /**
     * Reports only the flag; it does not check whether the ticket is still valid.
     */
    public boolean isInitialized(){
        return this.mIsInitialized;
    }
    
    /**
     * Abstract hook for subclasses; no method in this class calls it.
     */
    protected abstract String getUAMSLoginType();
    
    public String getAsmTicket() throws ConfigException
    {
     return getAsmTicket(false);
    }
    
    /**
     * An invalid ticket is thrown inside the try, so the catch turns it into a refresh and one
     * retry; if the ticket is still invalid on the retry, the error is wrapped and thrown.
     */
    private String getAsmTicket(boolean isInvoked) throws ConfigException
    {
        this.initializeASM();
        if(this.mUamsContext == null)
        {
            this.mSecurityLogger.error("config_AsmNotInitialized");
            String message = this.mSecurityLogger.format("config_AsmNotInitialized");
            throw new ConfigException(message);
        }        
        try {     
            
            boolean validTicket = isValidTicket();
            if (!validTicket) {
                // The error message contains the ticket value, which is then written to the log.
                String msg = "Invalid ticket: " + mUamsTicket;
                this.mSecurityLogger.error("config_SecurityInternalError",msg);               
                String message = this.mSecurityLogger.format("config_SecurityInternalError",msg);
                throw new ConfigException(message);                
            }

            else return mUamsTicket;
          }       
          catch (Throwable e) {
              if(!isInvoked){
                  this.refreshTicket(); 
                  return getAsmTicket(true); 
               }
              this.mSecurityLogger.error("config_SecurityInternalError",e.getMessage());              
              String message = this.mSecurityLogger.format("config_SecurityInternalError",e.getMessage());
              throw new ConfigException(message, e);
          } 
    }
    
        
    
}
