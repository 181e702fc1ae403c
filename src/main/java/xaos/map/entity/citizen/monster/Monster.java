/*
 * Builds an unmarked living entity. Its doTask calls waitFor(morale, 3) only when its definition's
 * getIconId() is null; with an icon id set, doTask does nothing.
 */
package xaos.map.entity.citizen.monster;

import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;

/**
 * A unit placed with allegiance 3: a friendly creature (a pet, a farm animal or a caravan beast).
 * It only strikes back when attacked.
 */
public final class Monster extends LivingEntity
{
	public Monster(String name)
	{
		super(name);
		setMarked(false);
	}

	/**
	 * Roams near where it stands. A caravan beast (one with a caravan id) stays put, because its
	 * caravan leads it.
	 */
	@Override
	protected final void doTask()
	{
		if (DefinitionRegistry.getDefinition(getTypeId()).getIconId() == null)
		{
			waitFor(getStats().getMorale(), 3);
		}
	}
}
