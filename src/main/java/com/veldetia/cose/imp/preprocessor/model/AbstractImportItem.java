package com.veldetia.cose.imp.preprocessor.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the base class for our import items which have relations.
 *
 */
public abstract class AbstractImportItem extends OrderedItem
{

	/**
	 * List of all import items which are mandatory related to the current import item.
	 * These are the items which must be imported first before the current one can be saved.
	 */
	private Set<AbstractImportItem> priorImportItems = new HashSet<AbstractImportItem>();

	public AbstractImportItem(int originalPosition) 
	{
		super(originalPosition);
	}
	
	public Set<AbstractImportItem> getPriorImportItems()
	{
		return priorImportItems;
	}
	
	/**
	 * Returns the length of the longest chain of prior items. With A having no priors, B after A,
	 * and C after A and B, this gives A=0, B=1, C=2. Results are cached, and the priors must not
	 * form a cycle, because a position is only stored after all priors resolve.
	 */
	public int calculatePosition()
	{
		int position = getPosition();
		if (position == NO_POSITION)
		{
			if (priorImportItems.size() == 0)
			{
				position = 0;
			}
			else
			{
				for (AbstractImportItem prior : priorImportItems)
				{
					position = Math.max(prior.calculatePosition() + 1, position);
				}
			}
		}
		setPosition(position);
		return position;
	}

	/**
	 * Returns the UORs of all items this item is related to.
	 * 
	 * @return 	an unmodifiable list of the UOR-s of the related items
	 */
	public abstract List<String> getAllRelations();
}
