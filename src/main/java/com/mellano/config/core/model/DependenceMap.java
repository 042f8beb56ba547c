package com.mellano.config.core.model;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * DependenceMap
 * Maps an origin node to the nodes registered as its dependants, in registration order, with an
 * implicit/explicit flag per dependant. Nodes are keyed by identity.
 * 
 */
public class DependenceMap
{
	private IdentityHashMap m_map = new IdentityHashMap();

	/**
	 * Set by createDependenceMap to the layer of the node that created or reused the map.
	 */
	private int m_currentLayer = -1;

	public DependenceMap()
	{
	}

	/**
	 * @param layer the layer of the node the map is used from
	 */
	public void setCurrentLayer(int layer)
	{
		m_currentLayer = layer;
	}

	/**
	 * Registers dependant as depending on origin. A node registered as its own dependant is put
	 * first, so index 0 of getDependants is the origin itself whenever it is registered; any
	 * other dependant is appended. A pair registered twice is kept twice, since every
	 * registration is undone by one removeDependant.
	 * 
	 * @param isImplicit true for an implicit dependant, false for an explicit one
	 */
	public void addDependant(ExpandedNode origin, ExpandedNode dependant, boolean isImplicit)
	{
		Dependants dependants = (Dependants) m_map.get(origin);
		if (dependants == null)
		{
			dependants = new Dependants();
			m_map.put(origin, dependants);
		}
		int index = (origin == dependant) ? 0 : dependants.m_nodes.size();
		dependants.m_nodes.add(index, dependant);
		dependants.m_implicit.add(index, Boolean.valueOf(isImplicit));
	}

	/**
	 * Registers dependant as depending on every origin of the list.
	 */
	public void addDependant(List origins, ExpandedNode dependant, boolean isImplicit)
	{
		for (Iterator iter = origins.iterator(); iter.hasNext();)
		{
			addDependant((ExpandedNode) iter.next(), dependant, isImplicit);
		}
	}

	/**
	 * The returned list is the map's own list: it changes when dependants are added or removed,
	 * and it may hold the origin itself.
	 * 
	 * @return the dependants of origin, or null if there are none
	 */
	public List getDependants(ExpandedNode origin)
	{
		Dependants dependants = (Dependants) m_map.get(origin);
		if (dependants == null)
		{
			return null;
		}
		return dependants.m_nodes;
	}

	/**
	 * @return a new list of the dependants of origin without origin itself, empty if there are none
	 */
	public List getDependentNodes(ExpandedNode origin)
	{
		List result = new ArrayList();
		List dependants = getDependants(origin);
		if (dependants != null)
		{
			for (int i = 0; i < dependants.size(); i++)
			{
				if (dependants.get(i) != origin)
				{
					result.add(dependants.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * @param index a position in the list returned by getDependants(origin)
	 * @return true if the dependant at that position was registered as implicit
	 */
	public boolean isImplicitDependant(ExpandedNode origin, int index)
	{
		Dependants dependants = (Dependants) m_map.get(origin);
		return ((Boolean) dependants.m_implicit.get(index)).booleanValue();
	}

	/**
	 * Removes one registration of dependant under origin, together with its flag. Nothing is done
	 * when there is none.
	 */
	public void removeDependant(ExpandedNode origin, ExpandedNode dependant)
	{
		Dependants dependants = (Dependants) m_map.get(origin);
		if (dependants == null)
		{
			return;
		}
		for (int i = 0; i < dependants.m_nodes.size(); i++)
		{
			if (dependants.m_nodes.get(i) == dependant)
			{
				dependants.m_nodes.remove(i);
				dependants.m_implicit.remove(i);
				return;
			}
		}
	}

	/**
	 * Drops the entry of origin with all its dependants. Its registrations as a dependant of other
	 * origins are kept.
	 */
	public void removeOrigin(ExpandedNode origin)
	{
		m_map.remove(origin);
	}

	/**
	 * The dependants of one origin and their implicit flags, index by index.
	 */
	private static class Dependants
	{
		ArrayList m_nodes = new ArrayList();
		ArrayList m_implicit = new ArrayList();
	}
}
