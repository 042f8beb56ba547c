/*
 * Marker interface for list-style metadata; it adds no members.
 */
package com.mellano.config.core.model.metadata;

public interface IListMetadata extends IMetaData {
}
