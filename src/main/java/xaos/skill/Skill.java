/*
 * Holds one skill's settings as filled in by SkillManager: a name, a cool-down string, a numeric
 * trigger type, a taunt flag, what it raises from the dead and how many, and its effect list, with
 * no logic beyond storing and returning them.
 */
package xaos.skill;

import java.util.ArrayList;

public final class Skill {
	
	/**
	 * Holds SkillEffect objects; the setter keeps the passed list itself, so changes made through
	 * either reference are shared.
	 */
	private ArrayList effects;
	
	private int maxRaised;
	
	private String raiseDead;
	
	private boolean taunt;
	
	/**
	 * Trigger code from the use tag: 1 ALWAYS, 2 HITTED, 3 ENEMIES_IN_LOS, 4 NEAR_DEATH, 5
	 * NOT_MAX_HP.
	 */
	private int useType;
	
	private String coolDown;
	
	private String name;
	
	public final void setName(String s) {
		name = s;
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setCoolDown(String s) {
		coolDown = s;
	}
	
	public final String getCoolDown() {
		return coolDown;
	}
	
	public final void setUseType(int i) {
		useType = i;
	}
	
	public final int getUseType() {
		return useType;
	}
	
	public final void setTaunt(boolean d) {
		taunt = d;
	}
	
	public final boolean isTaunt() {
		return taunt;
	}
	
	public final void setRaiseDead(String s) {
		raiseDead = s;
	}
	
	public final String getRaiseDead() {
		return raiseDead;
	}
	
	public final void setMaxRaised(int i) {
		maxRaised = i;
	}
	
	public final int getMaxRaised() {
		return maxRaised;
	}
	
	public final void setEffects(ArrayList temp) {
		effects = temp;
	}
	
	public final ArrayList getEffects() {
		return effects;
	}

}
