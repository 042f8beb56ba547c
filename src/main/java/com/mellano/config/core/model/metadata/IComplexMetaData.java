package com.mellano.config.core.model.metadata;

/**
 * Metadata holding named sub-metadata such as "md:customizelocally".
 */
public interface IComplexMetaData extends IMetaData {

	/**
	 * Gets sub metadata by name
	 *
	 * @param mdName
	 *            metadata name
	 * @return sub metadata
	 */
	public IMetaData getSubMetadata(String mdName);

	public void setSubMetadata(String mdName, Object obj);
}
