package com.mellano.config.core.upgrade;

import com.mellano.config.core.diff.DiffMergeTool;
import com.mellano.config.core.diff.MergePolicyHandler;
import com.mellano.config.core.diff.MergePolicyReport;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceFactory;
import com.mellano.config.core.util.logging.MergeLogger;
import com.mellano.config.core.util.logging.log4j.MessagesRepository;
import com.mellano.config.core.validator.Validator;

import java.net.URL;

/**
 * The Upgrader tries to merge the user customizations from the current repository into the new one 
 * automatically using built-in merge policy and applying it on the new repository or semi-automatically using a 
 * given policy file and applying it on the new repository.
 *
 */
public class Upgrader
{
	
	/**
	 * The current old repository
	 */
	private MutableNode m_oldRepositoryRoot;
	/**
	 * The new config manager
	 */
	private MutableConfigManager m_newRepositoryManager;
	/**
	 * Should apply policy automatically after diff
	 */
	private boolean m_applyPolicy  = false;
	/**
	 * The policy file name
	 */
	private String  m_policyFile   = null;
	/**
	 * Should apply default policy if no policy was found for a node
	 */
	private boolean m_useDefaultPolicyInCaseOfMiss = true;
	/**
	 * When set, execute skips the validation pass that otherwise follows a diff run without a
	 * policy. It has no effect when a policy is applied.
	 */
	private boolean m_notResolveAutomatic = false;

	
	/**
	 * Construct the Upgrader using old config model resources and the URL of the new delivered resource and set 
	 * the policy parameters 
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryURL the URL of the new delivered XML defining the new repository
	 * @param applyPolicy specify if to apply policy automatically
	 * @param policyFile the path to policy file to apply on the new repository (if applyPolicy is true)
	 * @param useDefaultPolicyInCaseOfMiss  specify if to apply default policy if no policy was found for 
	 * a node (if applyPolicy is true)
	 * @throws ConfigException if constructing failed
	 */
	private Upgrader (MutableNode oldRepositoryRoot, URL newRepositoryURL, 
			boolean applyPolicy, String policyFile, boolean useDefaultPolicyInCaseOfMiss) throws ConfigException
	{
		// The URL is turned into an XMLToResource before delegating, so any exception from the
		// factory propagates directly. It is not wrapped by the delegate constructor's catch
		// block.
		this(oldRepositoryRoot,XMLToResourceFactory.newInstance(newRepositoryURL),applyPolicy,policyFile,useDefaultPolicyInCaseOfMiss);

	}
	
	/**
	 * Construct the Upgrader using old config model resources and an XMLToResource of the new delivered resource and set 
	 * the policy parameters
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryXMLToResource XMLToResource already initialized containing the delivered XML defining the new repository
	 * @param applyPolicy specify if to apply policy automatically
	 * @param policyFile the path to policy file to apply on the new repository (if applyPolicy is true)
	 * @param useDefaultPolicyInCaseOfMiss  specify if to apply default policy if no policy was found for 
	 * a node (if applyPolicy is true)
	 * @throws ConfigException if constructing failed
	 */
	private Upgrader (MutableNode oldRepositoryRoot, XMLToResource newRepositoryXMLToResource, 
			boolean applyPolicy, String policyFile, boolean useDefaultPolicyInCaseOfMiss) throws ConfigException
	{
		try
		{
			m_oldRepositoryRoot    = oldRepositoryRoot;
			// The new repository gets its own manager from getIndependentInstance, which reads its
			// content through the given XMLToResource. The diff later writes into this manager's
			// model.
			m_newRepositoryManager = MutableConfigManager.getIndependentInstance(null);
			m_newRepositoryManager.setXMLToResourceImpl(newRepositoryXMLToResource);
			m_applyPolicy          = applyPolicy;
			m_policyFile           = policyFile;
			m_useDefaultPolicyInCaseOfMiss = useDefaultPolicyInCaseOfMiss;
		}
		catch (Exception e)
		{
			// The message is built from the old repository's XML URL, the new resource object and
			// the cause. Building it dereferences oldRepositoryRoot.
			String msg = MessagesRepository.getInstance().getFormattedMessage("config_Upgrader_Error",
					new Object[] {oldRepositoryRoot.getConfigManager().getXmlToResource().getXMLURL(),
									newRepositoryXMLToResource,
									e.getMessage()});
			MergeLogger.getInstance().errorFormatted(msg);
			throw new ConfigException (msg, e);
		}
	}

	
	/**
	 * Construct the Upgrader using the old repository root and the new repository manager and set the policy parameters 
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryMgr the manager of the new delivered repository model
	 * @param applyPolicy specify if to apply policy automatically
	 * @param policyFile the path to policy file to apply on the new repository (if applyPolicy is true)
	 * @param useDefaultPolicyInCaseOfMiss  specify if to apply default policy if no policy was found for 
	 * a node (if applyPolicy is true)
	 * @throws ConfigException if constructing failed
	 */
	private Upgrader (MutableNode oldRepositoryRoot, MutableConfigManager newRepositoryMgr, 
			boolean applyPolicy, String policyFile, boolean useDefaultPolicyInCaseOfMiss) throws ConfigException
	{
		try
		{
			m_oldRepositoryRoot    = oldRepositoryRoot;
			// Only the reference is stored, so diff and policy later modify the caller's manager
			// model in place, as the public constructor's warning says.
			m_newRepositoryManager = newRepositoryMgr;
			m_applyPolicy          = applyPolicy;
			m_policyFile           = policyFile;
			m_useDefaultPolicyInCaseOfMiss = useDefaultPolicyInCaseOfMiss;
		}
		catch (Exception e)
		{
			String msg = MessagesRepository.getInstance().getFormattedMessage("config_Upgrader_Error",
					new Object[] {oldRepositoryRoot.getConfigManager().getXmlToResource().getXMLURL(),
									m_newRepositoryManager.getXmlToResource().getXMLURL(),
									e.getMessage()});
			MergeLogger.getInstance().errorFormatted(msg);
			throw new ConfigException (msg, e);
		}
	}

	

	/**
	 * Construct the Upgrader using XMLToResource and specify upgrade policy 
	 * (this constructor does NOT get a policy file, and therefore apply the default policy. 
	 * use {@link #Upgrader(MutableNode, URL, String, boolean)} to set a policy file)
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryXMLToResource XMLToResource already initialized containing the delivered XML defining the new repository
	 * @param applyDefaultPolicy specify if to apply default policy (ONLY DEFAULT policy) on the new repository or not
	 * @throws ConfigException if constructing failed
	 */
	public Upgrader (MutableNode oldRepositoryRoot, XMLToResource newRepositoryXMLToResource, boolean applyDefaultPolicy) throws ConfigException
	{
		// A null policy file makes execute build the MergePolicyHandler from the merged root
		// alone. The miss flag reaches the handler only when a policy file is given, so true here
		// has no effect.
		this(oldRepositoryRoot,newRepositoryXMLToResource,applyDefaultPolicy,null,true);
	}

	
	/**
	 * Construct the Upgrader using new URL and specify upgrade policy 
	 * (this constructor does NOT get a policy file, and therefore apply the default policy. 
	 * use {@link #Upgrader(MutableNode, URL, String, boolean)} to set a policy file)
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryURL the URL of the new delivered XML defining the new repository(URL)
	 * @param applyDefaultPolicy specify if to apply default policy (ONLY DEFAULT policy) on the new repository or not
	 * @throws ConfigException if constructing failed
	 */
	public Upgrader (MutableNode oldRepositoryRoot, URL newRepositoryURL, boolean applyDefaultPolicy) throws ConfigException
	{
		this(oldRepositoryRoot,newRepositoryURL,applyDefaultPolicy,null,true);
	}


	/**
	 * Construct the Upgrader using the old repository root and the new MutableConfigManager and specify upgrade policy 
	 * (this constructor does NOT get a policy file, and therefore apply the default policy. 
	 * use {@link #Upgrader(MutableNode, URL, String, boolean)} to set a policy file)
	 * <br><b>WARNING</b> - the merge works directly on the given new config manager model.
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryMgr the manager of the new delivered repository model
	 * @param applyDefaultPolicy specify if to apply default policy (ONLY DEFAULT policy) on the new repository or not
	 * @throws ConfigException if constructing failed
	 */
	public Upgrader (MutableNode oldRepositoryRoot, MutableConfigManager newRepositoryMgr, boolean applyDefaultPolicy) throws ConfigException
	{
		this(oldRepositoryRoot,newRepositoryMgr,applyDefaultPolicy,null,true);
	}
	


	/**
	 * Construct the Upgrader using new URL and specify upgrade policy
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryURL the URL of the new delivered XML defining the new repository(URL)
	 * @param pathToPolicyFile the policy file to apply on the new repository
	 * @param useuseDefaultPolicyInCaseOfMiss  specify if to apply default policy on the parts of the new repository
	 * not covered by the delivered policy
	 * @throws ConfigException if constructing failed
	 */
	public Upgrader (MutableNode oldRepositoryRoot, URL newRepositoryURL, String pathToPolicyFile, boolean useuseDefaultPolicyInCaseOfMiss) throws ConfigException
	{
		// Constructors that take a policy file always set applyPolicy to true, so execute never
		// runs its validation branch for them.
		this(oldRepositoryRoot,newRepositoryURL,true,pathToPolicyFile,useuseDefaultPolicyInCaseOfMiss);
	}

	
	
	/**
	 * Construct the Upgrader using the old repository root and the new MutableConfigManager and specify upgrade policy
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryMgr the manager of the new delivered repository model
	 * @param pathToPolicyFile the path to policy file to apply on the new repository
	 * @param useDefaultPolicyInCaseOfMiss  specify if to apply default policy on the parts of the new repository
	 * not covered by the delivered policy
	 * @throws ConfigException if constructing failed
	 */
	public Upgrader (MutableNode oldRepositoryRoot, MutableConfigManager newRepositoryMgr, 
			String pathToPolicyFile, boolean useDefaultPolicyInCaseOfMiss) throws ConfigException
	{
		this(oldRepositoryRoot,newRepositoryMgr,true,pathToPolicyFile,useDefaultPolicyInCaseOfMiss);
	}
	
	
	/**
	 * Construct the Upgrader using XMLToResource and specify upgrade policy
	 * @param oldRepositoryRoot the root of the existing/older repository model
	 * @param newRepositoryXMLToResource XMLToResource already initialized containing the delivered XML defining the new repository
	 * @param pathToPolicyFile the policy file to apply on the new repository
	 * @param useDefaultPolicyInCaseOfMiss  specify if to apply default policy on the parts of the new repository
	 * not covered by the delivered policy
	 * @throws ConfigException if constructing failed
	 */
	public Upgrader (MutableNode oldRepositoryRoot, XMLToResource newRepositoryXMLToResource, String pathToPolicyFile, boolean useDefaultPolicyInCaseOfMiss) throws ConfigException
	{
		this(oldRepositoryRoot,newRepositoryXMLToResource,true,pathToPolicyFile,useDefaultPolicyInCaseOfMiss);
	}
	
	/**
	 * Call this before execute. It is one-way, with no way to reset it, and it only matters when
	 * no policy is applied.
	 */
	public void setIgnoreAutomaticConficlts(){
		m_notResolveAutomatic = true;
	}
	
	
	/**
	 * Try to upgrade configuration 
	 * @return the MergePolicyReport if policy was applied, else - null
	 * @throws ConfigException in case of any upgrade error
	 */
	public MergePolicyReport execute () throws ConfigException
	{
		DiffMergeTool   diffMergeTool   = new DiffMergeTool();
		
		try
		{
			// The diff must run before the root is read. It writes the old repository's
			// customizations into the new manager's model, and the root read next is that merged
			// model.
			diffMergeTool.diff(m_oldRepositoryRoot,m_newRepositoryManager);

			MutableNode mergedRepositoryRoot = (MutableNode)m_newRepositoryManager.getRoot();
			
			if (m_applyPolicy)
			{
				// A null policy file selects the root-only handler. Otherwise the file path and
				// the miss flag are passed on.
				MergePolicyHandler policyHandler = (m_policyFile == null)? new MergePolicyHandler(mergedRepositoryRoot) :
																			new MergePolicyHandler(mergedRepositoryRoot,
																					m_policyFile,
																					m_useDefaultPolicyInCaseOfMiss);
				// Only this path returns a report. Every other successful path returns null.
				return policyHandler.applyPolicy();
			}else{
				if (!m_notResolveAutomatic){
					// Validation runs with options fixed at 0 and its result is not inspected.
					// Only an exception thrown by validate aborts the upgrade.
					int options = 0;					
					Validator m_validator = new Validator();
					m_validator.validate(m_newRepositoryManager.getRoot(), options);
				}
				
			}
			
			return null;
			
		}
		catch (Exception e)
		{
			// Every failure, including a ConfigException from diff, policy or validation, is
			// logged and wrapped in a new ConfigException whose message carries both XML URLs.
			String msg = MessagesRepository.getInstance().getFormattedMessage("config_Upgrader_Error",
					new Object[] {m_oldRepositoryRoot.getConfigManager().getXmlToResource().getXMLURL(),
										m_newRepositoryManager.getXmlToResource().getXMLURL(),
										e.getMessage()});
			MergeLogger.getInstance().errorFormatted(msg);
			throw new ConfigException(msg,e);
		}
		
		
	}
	
}
