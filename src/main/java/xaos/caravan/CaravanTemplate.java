/*
 * Holds one goods rule. Config.parseGoods fills it from a goods element with the item, the group,
 * the chance (100 when the element is missing) and the raw count dice text.
 */
package xaos.caravan;

/**
 * One goods rule of a caravan: a fixed item or a random item of a group, the chance in percent
 * that the rule applies, and a dice expression for how many units it adds.
 */
public final class CaravanTemplate {

  private String itemType;
  private String group;
  private int chance;
  /**
   * Stored as written in the file. Nothing in this class rolls the dice.
   */
  private String countSpec;


  public final String getItemType() {return itemType;}

  public final void setItemType(String itemType) {this.itemType = itemType;}

  public final String getGroup() {return group;}

  public final void setGroup(String group) {this.group = group;}

  public final int getChance() {return chance;}

  public final void setChance(int chance) {this.chance = chance;}

  public final String getCountSpec() {return countSpec;}

  public final void setCountSpec(String countSpec) {this.countSpec = countSpec;}

}
