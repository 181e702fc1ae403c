/*
 * Builds the state behind a caravan trade screen with four columns: the caravan's own units
 * (offer), what it will send (the caravan's outbound list), goods found in the unit's map cluster
 * (receive) and what it will take (the caravan's inbound list). The constructor and refresh
 * resolve the caravan's unit, its definition and its caravan config entry, then fill the offer and
 * receive lists. buildReceive also prunes inbound entries that have no receive row and calls
 * layout. Every row carries an Arc whose x is a per-unit value, y a count and z an item id for
 * military items or -1 otherwise; the move methods shift one unit at a time between partner lists,
 * matching rows on these fields. layout places every column from Layout.origin and the static
 * rowCount and calls updateBalance, which derives balance and valid from the outbound and inbound
 * lists. Move and scroll methods act on the session's selected caravan, not on the caravan given
 * to the constructor.
 */
package xaos.hud;

import java.awt.Point;
import java.util.ArrayList;

import xaos.caravan.CaravanEntry;
import xaos.caravan.CaravanManagerItem;
import xaos.caravan.Config;
import xaos.caravan.UnitTypeResolver;
import xaos.data.CaravanData;
import game.Game;
import game.World;
import xaos.ui.popup.MenuItem;
import xaos.map.Tile2;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.utils.Arc;
import xaos.utils.GlUtil;
import xaos.utils.Position;
import xaos.utils.TextUtil;

/**
 * Instances hold the lists, scroll offsets and screen points, while the textures and rowCount are
 * static, so the latest layout call on any instance sets rowCount for all of them.
 */
public final class TradeWindow {

	/**
	 * Number of visible rows in the offer/receive lists.
	 */
	private static int rowCount;

	/**
	 * Trade button texture; its size sets the size of the list rows.
	 */
	public static Tile2 tradeButton = new Tile2("trade_button");

	/**
	 * Mask of the trade button texture.
	 */
	public static final boolean[][] tradeButtonMask = GlUtil
			.createMask(tradeButton);

	/**
	 * Confirm button for applying trades.
	 */
	public static Tile2 tradeConfirm = new Tile2("trade_confirm");

	/**
	 * Disabled confirm button for invalid trades.
	 */
	public static Tile2 tradeConfirmDisabled = new Tile2(
			"trade_confirm_disabled");

	/**
	 * Mask of the confirm button texture.
	 */
	public static final boolean[][] tradeConfirmMask = GlUtil
			.createMask(tradeConfirm);

	/**
	 * Buy button texture; layout centers it over the outbound column to get leftBuyPoint.
	 */
	public static Tile2 tradeBuyButton = new Tile2("trade_buy");

	/**
	 * Sell button texture; layout centers it over the inbound column to get leftSellPoint.
	 */
	public static Tile2 tradeSellButton = new Tile2("trade_sell");

	/**
	 * Label over the offer column; its height also sets where every column's add slot starts.
	 */
	public static Tile2 tradeCCoinsLabel = new Tile2("trade_ccoins");

	/**
	 * Label centered over the receive column at rightHeaderPoint.
	 */
	public static Tile2 tradeTCoinsLabel = new Tile2("trade_tcoins");

	/**
	 * Label centered horizontally at the top of the window at costPoint.
	 */
	public static Tile2 tradeCostLabel = new Tile2("trade_cost");

	/**
	 * One row per caravan unit entry, its count reduced by what the outbound list already holds
	 * for that unit.
	 */
	private MenuItem offerList;
	/**
	 * Screen points of the visible offer rows, at most rowCount of them.
	 */
	private ArrayList offerRows;
	private Point offerAddPoint;
	private Point offerActionPoint;
	private int offerScroll;
	/**
	 * Screen points of the visible rows of the caravan's outbound list.
	 */
	private ArrayList leftRows;
	private Point leftAddPoint;
	private Point leftActionPoint;
	private int leftScroll;
	/**
	 * Rows for goods in the unit's cluster: one per military item and one per other item type.
	 */
	private MenuItem receiveList;
	private ArrayList receiveRows;
	private Point receiveAddPoint;
	private Point receiveActionPoint;
	private int receiveScroll;
	/**
	 * Screen points of the visible rows of the caravan's inbound list.
	 */
	private ArrayList thirdRows;
	private Point thirdAddPoint;
	private Point thirdActionPoint;
	private int thirdScroll;
	private Point leftHeaderPoint;
	private Point rightHeaderPoint;
	private Point leftBuyPoint;
	private Point leftSellPoint;
	private Point costPoint;
	private Point confirmPoint;
	/**
	 * Total value of the outbound list minus total value of the inbound list, each summed as x
	 * times y.
	 */
	private int balance;
	private boolean valid;

	/**
	 * Creates a trade window view model from current trade state.
	 */
	public TradeWindow(final CaravanData caravan) {
		LivingEntity entity;

		// If any lookup in this chain fails, the constructor returns and every list and point
		// stays null.
		if ((entity = World.getObject(caravan
				.getUnitId())) == null)
			return;

		LivingEntityManagerItem entityDefinition;
		if ((entityDefinition = DefinitionRegistry
				.getDefinition(entity.getTypeId())) == null
				|| entityDefinition.getIconId() == null)
			return;

		CaravanManagerItem item;
		if ((item = Config
				.getCaravanItem(entityDefinition.getIconId())) == null)
			return;

		// buildOffer must come first because buildReceive ends in layout, which reads offerList.
		buildOffer(caravan);

		buildReceive(caravan, item, entity.getPosition());

		// Runs layout once more so the points reflect both finished lists.
		layout(caravan);

		Layout.fit(offerList, 64, 64);
		Layout.fit(receiveList, 64, 64);
	}

	/**
	 * Builds the offer list from the caravan's units, minus what is already
	 * in the outbound list.
	 */
	private void buildOffer(final CaravanData caravan) {
		offerList = new MenuItem();

		// Each caravan unit entry becomes one offer row, even when all of its count is already
		// outbound, in which case the row shows x0.
		for (int i = 0; i < caravan.getUnits().size(); i++) {
			ItemDefinition definition;
			Building unit;
			String definitionKey;
			// The unit's type id serves as the key for the definition lookup and as the row key.
			definition = ItemLibrary.getDefinition(definitionKey = (unit = ((CaravanEntry) caravan
					.getUnits().get(i)).getUnit()).getTypeId());

			// How many of this unit already sit in the outbound list; subtracting it keeps a
			// reopened window from offering the same units twice.
			int outboundOffset = 0;
			if (caravan != null
					&& caravan.getOutbound() != null) {
				boolean isMilitary = unit instanceof MilitaryItem;
				for (int w = 0; w < caravan.getOutbound().getEntries().size(); w++) {
					MenuItem entry = (MenuItem) caravan.getOutbound().getEntries()
							.get(w);
					// Military units match an outbound entry by their own id in z; other units
					// match on the scaled value in x plus the type key.
					if (isMilitary) {
						if (entry.getArc().z == unit.getId()) {
							outboundOffset = entry.getArc().y;
							break;
						}
					} else if (entry.getArc().x == UnitTypeResolver.resolve(unit)
							* caravan.getSpeed() / 100
							&& entry.getKey().equals(unit.getTypeId())) {
						outboundOffset = entry.getArc().y;
						break;
					}
				}
			}

			// The value in x is the entry's getTypeId() scaled by caravan speed with integer
			// division, e.g. 40 at speed 150 gives 40 * 150 / 100 = 60; a count of 5 with 2
			// outbound gives y = 3 and the label x3.
			final MenuItem row = new MenuItem(
					2,
					unit instanceof MilitaryItem ? ((MilitaryItem) unit).buildDescription()
							: definition.getDescription(),
					null,
					null,
					definitionKey,
					"x" + (((CaravanEntry) caravan.getUnits().get(i)).getCount() - outboundOffset),
					new Arc(
							((CaravanEntry) caravan.getUnits().get(i))
									.getTypeId()
									* caravan.getSpeed()
									/ 100,
							((CaravanEntry) caravan.getUnits().get(i))
									.getCount() - outboundOffset,
							unit instanceof MilitaryItem ? unit.getId() : -1));

			row.setItemKey(definitionKey);
			row.setMode(1);
			offerList.addItem(row);
		}
	}

	/**
	 * Rebuilds the receive list while the selected caravan is in state 2.
	 */
	public final void refresh() {
		CaravanData caravan;
		// Does nothing unless a caravan is selected and its state is 2; after that it repeats the
		// constructor's lookup chain.
		if ((caravan = Game.getSession().getSelectedCaravan()) == null
				|| caravan.getState() != 2)
			return;

		LivingEntity entity;
		if ((entity = World.getObject(caravan
				.getUnitId())) == null)
			return;

		LivingEntityManagerItem entityDefinition;
		if ((entityDefinition = DefinitionRegistry
				.getDefinition(entity.getTypeId())) == null
				|| entityDefinition.getIconId() == null)
			return;

		CaravanManagerItem item;
		if ((item = Config
				.getCaravanItem(entityDefinition.getIconId())) == null)
			return;

		buildReceive(caravan, item, entity.getPosition());
	}

	/**
	 * Builds the receive list from the items and container contents in the
	 * unit's cluster.
	 */
	private void buildReceive(final CaravanData caravan,
			final CaravanManagerItem managerItem, final Position position) {
		receiveList = new MenuItem();

		// With no position, the receive list stays empty and neither removeUnmatched nor layout
		// runs.
		if (position == null)
			return;

		// Only goods on tiles with the same cluster id as the unit's tile are listed.
		int clusterId = World.getTile(position).findClusterId();

		ArrayList allowed;
		// An empty or null allowed list skips the scan, so receiveList stays empty and
		// removeUnmatched then drops every inbound entry.
		if ((allowed = managerItem.getItems()) != null && allowed.size() > 0) {
			Integer[] keys = (Integer[]) World.getEntities().keySet()
					.toArray(new Integer[0]);
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<Integer> counts = new ArrayList<Integer>();

			// World entities are walked in reverse key order, which sets the order of the military
			// rows.
			for (int i = keys.length - 1; i >= 0; i--) {
				Building item;
				ItemDefinition definition;
				// A loose entity counts only if it is unlocked, in the unit's cluster, and its
				// definition's image path is in the caravan config's allowed list.
				if ((item = (Building) World.getEntities().get(keys[i])) != null
						&& !item.isLocked()
						&& World.getTile(item.getPosition()).findClusterId() == clusterId
						&& (definition = ItemLibrary.getDefinition(item
								.getTypeId())).getImagePath() != null
						&& allowed.contains(definition.getImagePath())) {
					// Each military item is unique, so it gets its own row with a count of at most
					// 1.
					if (item instanceof MilitaryItem) {
						MilitaryItem mi = (MilitaryItem) item;
						int offset = getTradedCount(caravan, item);
						int count;
						// more already traded than available: cut the inbound entry back
						if ((count = 1 - offset) < 0) {
							// offset + count always equals 1 here, e.g. offset 3 gives count -2
							// and amount 1; a matching inbound entry is cut to 1 and the row shows
							// 0, while no match leaves the row at 1.
							if (setTradedAmount(caravan, item, offset + count))
								count = 1;
							else
								count = 0;
						}
						MenuItem row = new MenuItem(
								2,
								mi.buildDescription(),
								null,
								null,
								definition.getName(),
								"x" + count,
								new Arc(
										UnitTypeResolver.resolve(item),
										count,
										item.getId()));

						row.setItemKey(definition.getName());
						row.setMode(1);
						receiveList.addItem(row);
					} else {
						// Non-military items are only tallied here, by type id in the parallel
						// names and counts lists, and become rows after both scans.
						int idx;
						if ((idx = names.indexOf(item.getTypeId())) == -1) {
							names.add(item.getTypeId());
							counts.add(1);
						} else {
							counts.set(idx, counts.get(idx) + 1);
						}
					}
				}
			}

			// Container contents in the same cluster are added with the same rules, except that no
			// locked check is made on them.
			ArrayList containers = Game.getSession().getGroups();
			for (int i = 0; i < containers.size(); i++) {
				Building container;
				if ((container = Building
						.findByKey(((Container) containers.get(i))
								.getBuildingId())) != null
						&& World.getTile(container.getPosition())
								.findClusterId() == clusterId) {
					ArrayList items;
					items = ((Container) containers.get(i)).getItems();

					for (int j = 0; j < items.size(); j++) {
						ItemDefinition definition;
						Building item;

						if ((definition = ItemLibrary
								.getDefinition((item = (Building) items.get(j))
										.getTypeId())).getImagePath() != null
								&& allowed.contains(definition.getImagePath())) {
							if (item instanceof MilitaryItem) {
								MilitaryItem mi = (MilitaryItem) item;
								int offset = getTradedCount(caravan, item);
								int count;
								if ((count = 1 - offset) < 0) {
									if (setTradedAmount(caravan, item,
											offset + count))
										count = 1;
									else
										count = 0;
								}
								MenuItem row = new MenuItem(2,
										mi.buildDescription(),
										null,
										null,
										definition.getName(),
										"x" + count,
										new Arc(UnitTypeResolver
												.resolve(item), count,
												item.getId()));

								row.setItemKey(definition.getName());
								row.setMode(1);
								receiveList.addItem(row);
							} else {
								int idx;
								if ((idx = names
										.indexOf(item.getTypeId())) == -1) {
									names.add(item.getTypeId());
									counts.add(1);
								} else {
									counts.set(idx, counts.get(idx) + 1);
								}
							}
						}
					}
				}
			}

			// Each tallied type becomes one row, with the count reduced by what the inbound list
			// already takes of it.
			for (int i = 0; i < names.size(); i++) {
				ItemDefinition definition = ItemLibrary.getDefinition(names.get(i));
				int offset = getTradedAmount(caravan, definition.getName());
				int count;
				// When the inbound list takes more than exists, it is cut back, e.g. 3 found and 5
				// inbound gives count -2, so the inbound entry is set to 3 and the row shows 0.
				if ((count = counts.get(i) - offset) < 0) {
					if (setTradedAmount(caravan, definition.getName(), offset + count))
						count = counts.get(i);
					else
						count = 0;
				}
				// Tallies start at 1 and only grow, so this holds for every tallied type.
				if (counts.get(i) > 0) {
					MenuItem row = new MenuItem(2,
							definition.getDescription(),
							null,
							null,
							definition.getName(),
							"x" + count,
							new Arc(definition.getWeight(), count, -1));

					row.setItemKey(definition.getName());
					row.setMode(1);
					receiveList.addItem(row);
				}
			}
		}

		// Pruning runs after the list is complete so that each inbound entry is checked against
		// every row.
		removeUnmatched(caravan);

		layout(caravan);
	}

	/**
	 * Drops inbound entries whose goods no longer appear in the receive list, so nothing absent
	 * from the cluster can be traded.
	 */
	private void removeUnmatched(final CaravanData caravan) {
		if (caravan == null || caravan.getInbound() == null
				|| receiveList == null)
			return;

		// Walking backwards keeps the indexes of unvisited entries valid while entries are
		// removed.
		for (int i = caravan.getInbound().getEntries().size() - 1; i >= 0; i--) {
			MenuItem item = (MenuItem) caravan.getInbound().getEntries().get(i);
			boolean found = false;
			for (int j = 0; j < receiveList.getEntries().size(); j++) {
				MenuItem entry = (MenuItem) receiveList.getEntries().get(j);

				// A receive row with z set is military and matches on id alone; any other row
				// needs the same value and key.
				if (entry.getArc().z != -1) {
					// military
					if (entry.getArc().z == item.getArc().z) {
						found = true;
						break;
					}
				} else {
					if (entry.getArc().x == item.getArc().x
							&& entry.getKey().equals(item.getKey())) {
						found = true;
						break;
					}
				}
			}
			if (!found)
				caravan.getInbound().getEntries().remove(i);
		}
	}

	public final MenuItem getOfferList() {
		return offerList;
	}

	public final ArrayList getOfferRows() {
		return offerRows;
	}

	public final Point getOfferActionPoint() {
		return offerActionPoint;
	}

	public final Point getOfferAddPoint() {
		return offerAddPoint;
	}

	public final int getOfferScroll() {
		return offerScroll;
	}

	public final ArrayList getLeftRows() {
		return leftRows;
	}

	public final Point getLeftAddPoint() {
		return leftAddPoint;
	}

	public final Point getLeftActionPoint() {
		return leftActionPoint;
	}

	public final int getLeftScroll() {
		return leftScroll;
	}

	public final MenuItem getReceiveList() {
		return receiveList;
	}

	public final ArrayList getReceiveRows() {
		return receiveRows;
	}

	public final Point getReceiveAddPoint() {
		return receiveAddPoint;
	}

	public final Point getReceiveActionPoint() {
		return receiveActionPoint;
	}

	public final int getReceiveScroll() {
		return receiveScroll;
	}

	public final ArrayList getThirdRows() {
		return thirdRows;
	}

	public final Point getThirdAddPoint() {
		return thirdAddPoint;
	}

	public final Point getThirdActionPoint() {
		return thirdActionPoint;
	}

	public final int getThirdScroll() {
		return thirdScroll;
	}

	public final Point getLeftHeaderPoint() {
		return leftHeaderPoint;
	}

	public final Point getRightHeaderPoint() {
		return rightHeaderPoint;
	}

	public final Point getLeftBuyPoint() {
		return leftBuyPoint;
	}

	public final Point getLeftSellPoint() {
		return leftSellPoint;
	}

	public final Point getCostPoint() {
		return costPoint;
	}

	public final Point getConfirmPoint() {
		return confirmPoint;
	}

	public final int getBalance() {
		return balance;
	}

	public final boolean isValid() {
		return valid;
	}

	/**
	 * Places headers, buttons and the four columns, resets any scroll offset that would run past
	 * its list, and refreshes the balance; callers run it after a list gains or loses an entry.
	 */
	public final void layout(final CaravanData caravan) {
		Point origin = Layout.origin;
		// left and right are the outer columns (offer and receive); leftStart and rightStart are
		// then moved inward to become the outbound and inbound columns.
		int leftStart = origin.x + 48;
		int leftStartHalf = leftStart;
		int left = leftStart;
		int rightStart = origin.x + Layout.width - 48 - tradeButton.getWidth();
		int right = rightStart;

		// The outbound column moves right by a quarter of the span between the outer columns, less
		// a button width and 16 pixels; it is drawn two button widths further right.
		leftStart += (right - leftStart) / 4 - tradeButton.getWidth() - 16;
		rightStart -= (right - leftStartHalf) / 4 + tradeButton.getWidth() / 2
				+ 16;

		leftHeaderPoint = new Point(left + tradeButton.getWidth() / 2
				- tradeCCoinsLabel.getWidth() / 2, origin.y + 12);

		rightHeaderPoint = new Point(right + tradeButton.getWidth() / 2
				- tradeTCoinsLabel.getWidth() / 2, origin.y + 12);

		leftBuyPoint = new Point(leftStart + tradeButton.getWidth() / 2
				- tradeBuyButton.getWidth() / 2 + tradeButton.getWidth()
				* 2, origin.y + 48);

		leftSellPoint = new Point(rightStart + tradeButton.getWidth() / 2
				- tradeSellButton.getWidth() / 2, origin.y + 48);

		costPoint = new Point(origin.x + Layout.width / 2
				- tradeCostLabel.getWidth() / 2, origin.y + 12);

		// Rows fill the height between the header and the bottom action area, each needing a
		// button height plus 16 pixels, e.g. 400 pixels with 64-pixel buttons gives 400 / 80 = 5
		// rows.
		int start = leftHeaderPoint.y + tradeCCoinsLabel.getHeight()
				+ TextUtil.margin * 2;
		int end = origin.y + Layout.height - 48 - Layout.addTexture.getHeight()
				- 16 - TextUtil.margin * 2;
		rowCount = (end - start) / (tradeButton.getHeight() + 16);

		// Scrolling resets to 0 whenever the current offset plus a full page of rows would run
		// past the list end.
		if (offerScroll + rowCount > offerList.getEntries().size()) {
			offerScroll = 0;
		}

		offerAddPoint = new Point(left + tradeButton.getWidth() / 2
				- Layout.slotTexture.getWidth() / 2, start);
		start += Layout.slotTexture.getHeight() + 16;

		// The number of offer row points follows the caravan's unit entries, one per offer row,
		// capped at rowCount.
		int m = rowCount > caravan.getUnits().size() ? caravan.getUnits().size()
				: rowCount;
		ArrayList points = new ArrayList(m);

		for (int i = 0; i < m; i++) {
			points.add(new Point(left, start));
			start += tradeButton.getHeight() + 16;
		}

		offerRows = points;
		offerActionPoint = new Point(left + tradeButton.getWidth() / 2
				- Layout.addTexture.getWidth() / 2, start);
		start = leftHeaderPoint.y + tradeCCoinsLabel.getHeight()
				+ TextUtil.margin * 2;

		// The same pattern repeats for the outbound column: add slot, up to rowCount rows, then
		// the action point below them.
		if (leftScroll + rowCount > caravan.getOutbound().getEntries().size()) {

			leftScroll = 0;
		}

		leftAddPoint = new Point(leftStart + tradeButton.getWidth() / 2
				- Layout.slotTexture.getWidth() / 2 + tradeButton.getWidth()
				* 2, start);
		start += Layout.slotTexture.getHeight() + 16;

		m = rowCount > caravan.getOutbound().getEntries().size() ? caravan
				.getOutbound().getEntries().size() : rowCount;

		points = new ArrayList(m);

		for (int i = 0; i < m; i++) {
			points.add(new Point(leftStart + tradeButton.getWidth() * 2,
					start));
			start += tradeButton.getHeight() + 16;
		}

		leftRows = points;
		leftActionPoint = new Point(leftStart + tradeButton.getWidth() / 2
				- Layout.addTexture.getWidth() / 2 + tradeButton.getWidth()
				* 2, start);
		// Confirm button sits at the bottom center, 8 pixels above the window edge.
		confirmPoint = new Point(origin.x + Layout.width / 2
				- tradeConfirm.getWidth() / 2, origin.y + Layout.height
				- tradeConfirm.getHeight() - 8);

		// The balance is refreshed here, so every caller of layout also gets a current balance and
		// valid flag.
		updateBalance(caravan);

		// The receive column sits at right and the inbound column at rightStart, both starting at
		// the same y as the left side.
		if (receiveScroll + rowCount > receiveList.getEntries().size()) {

			receiveScroll = 0;
		}

		start = leftHeaderPoint.y + tradeCCoinsLabel.getHeight()
				+ TextUtil.margin * 2;
		receiveAddPoint = new Point(right + tradeButton.getWidth() / 2
				- Layout.slotTexture.getWidth() / 2, start);
		start += Layout.slotTexture.getHeight() + 16;

		m = rowCount > receiveList.getEntries().size() ? receiveList
				.getEntries().size() : rowCount;

		points = new ArrayList(m);

		for (int i = 0; i < m; i++) {
			points.add(new Point(right, start));
			start += tradeButton.getHeight() + 16;
		}

		receiveRows = points;
		receiveActionPoint = new Point(right + tradeButton.getWidth() / 2
				- Layout.addTexture.getWidth() / 2, start);

		start = leftHeaderPoint.y + tradeCCoinsLabel.getHeight()
				+ TextUtil.margin * 2;

		if (thirdScroll + rowCount > caravan.getInbound().getEntries().size()) {

			thirdScroll = 0;
		}

		thirdAddPoint = new Point(rightStart + tradeButton.getWidth() / 2
				- Layout.slotTexture.getWidth() / 2, start);
		start += Layout.slotTexture.getHeight() + 16;

		m = rowCount > caravan.getInbound().getEntries().size() ? caravan
				.getInbound().getEntries().size() : rowCount;

		points = new ArrayList(m);

		for (int i = 0; i < m; i++) {
			points.add(new Point(rightStart, start));
			start += tradeButton.getHeight() + 16;
		}

		thirdRows = points;
		thirdActionPoint = new Point(rightStart + tradeButton.getWidth() / 2
				- Layout.addTexture.getWidth() / 2, start);
	}

	/**
	 * Scroll methods move by one row; the down methods stop once the last row is visible.
	 */
	public final void scrollOfferUp() {
		if (offerScroll > 0) {
			offerScroll--;
		}
	}

	public final void scrollOfferDown() {
		if (offerScroll + rowCount < offerList.getEntries().size()) {
			offerScroll++;
		}
	}

	public final void scrollLeftUp() {
		if (leftScroll > 0) {
			leftScroll--;
		}
	}

	/**
	 * The outbound and inbound lists live on the caravan, so their down methods read the session's
	 * selected caravan.
	 */
	public final void scrollLeftDown() {
		CaravanData caravan;
		if ((caravan = Game.getSession().getSelectedCaravan()) != null
				&& leftScroll + rowCount < caravan.getOutbound().getEntries()
						.size()) {
			leftScroll++;
		}
	}

	public final void scrollThirdUp() {
		if (thirdScroll > 0) {
			thirdScroll--;
		}
	}

	public final void scrollThirdDown() {
		CaravanData caravan;
		if ((caravan = Game.getSession().getSelectedCaravan()) != null
				&& thirdScroll + rowCount < caravan.getInbound().getEntries()
						.size()) {
			thirdScroll++;
		}
	}

	public final void scrollReceiveUp() {
		if (receiveScroll > 0) {
			receiveScroll--;
		}
	}

	public final void scrollReceiveDown() {
		if (receiveScroll + rowCount < receiveList.getEntries().size()) {
			receiveScroll++;
		}
	}

	/**
	 * Moves one unit of an offer row into the outbound list; the offer row keeps showing x0 once
	 * empty instead of being removed.
	 */
	public final void moveOfferItemToLeft(final int row) {
		CaravanData caravan;
		if ((caravan = Game.getSession().getSelectedCaravan()) == null)
			return;

		// Out-of-range rows and rows with nothing left are ignored.
		if (offerList.getEntries().size() <= row)
			return;

		MenuItem item;
		Arc arc;
		if ((arc = (item = (MenuItem) offerList.getEntries().get(row))
				.getArc()).y <= 0)
			return;

		arc.y--;
		item.setArc(arc);
		item.setLabel("x" + arc.y);

		int offset = -1;

		// The outbound entry for the same goods is looked up with the same matching rules as
		// buildOffer, so repeated moves stack on one entry.
		for (int j = 0; j < caravan.getOutbound().getEntries().size(); j++) {
			MenuItem entry = (MenuItem) caravan.getOutbound().getEntries().get(j);
			if (entry.getArc().z != -1) {
				// military
				if (entry.getArc().z == item.getArc().z) {
					offset = j;
					break;
				}
			} else {

				if (entry.getKey().equals(item.getKey())
						&& entry.getArc().x == item.getArc().x) {
					offset = j;
					break;
				}
			}
		}

		// Growing an existing entry leaves the row count unchanged, so only the balance needs
		// refreshing.
		if (offset != -1) {
			MenuItem entry = (MenuItem) caravan.getOutbound().getEntries()
					.get(offset);
			entry.getArc().y++;
			entry.setLabel("x" + entry.getArc().y);

			updateBalance(caravan);
		} else {
			// A new entry starts at 1 and copies the value and military id, so later moves find
			// it.
			MenuItem menuItem = new MenuItem(2, item.getText(), null, null,
					item.getKey(), "x1", new Arc(arc.x, 1, arc.z));

			menuItem.setItemKey(item.getTypeId());
			menuItem.setLocation(item.getLocation());

			caravan.getOutbound().addItem(menuItem);
			Layout.fit(caravan.getOutbound(), 64, 64);

			// Scrolls down one row and relays out so the new row gets a screen point.
			scrollLeftDown();
			layout(caravan);
		}
	}

	/**
	 * Returns one unit from an outbound entry to its offer row and removes the entry once its
	 * count reaches 0.
	 */
	public final void moveLeftItemToOffer(final int row) {
		CaravanData caravan;
		if ((caravan = Game.getSession().getSelectedCaravan()) == null)
			return;

		if (caravan.getOutbound().getEntries().size() <= row)
			return;

		MenuItem item;
		Arc arc;
		if ((arc = (item = (MenuItem) caravan.getOutbound().getEntries()
				.get(row)).getArc()).y <= 0)
			return;

		arc.y--;

		if (arc.y > 0) {
			item.setArc(arc);
			item.setLabel("x" + arc.y);
		}

		int offset = -1;

		// If no offer row matches, the unit is taken from the outbound list without being credited
		// anywhere.
		for (int j = 0; j < offerList.getEntries().size(); j++) {
			MenuItem entry = (MenuItem) offerList.getEntries().get(j);

			if (entry.getArc().z != -1) {
				// military
				if (entry.getArc().z == item.getArc().z) {
					offset = j;
					break;
				}
			} else {
				if (entry.getKey().equals(item.getKey())
						&& entry.getArc().x == item.getArc().x) {
					offset = j;
					break;
				}
			}
		}

		if (offset != -1) {
			MenuItem entry = (MenuItem) offerList.getEntries().get(offset);
			entry.getArc().y++;
			entry.setLabel("x" + entry.getArc().y);
		}

		// Removing a row changes the outbound size, so layout is needed; otherwise only the
		// balance changes.
		if (arc.y <= 0) {
			caravan.getOutbound().getEntries().remove(row);
			layout(caravan);
		} else {
			updateBalance(caravan);
		}
	}

	/**
	 * Mirrors moveOfferItemToLeft for receive rows and the caravan's inbound list.
	 */
	public final void moveReceiveItemToThird(final int row) {
		CaravanData caravan;
		if ((caravan = Game.getSession().getSelectedCaravan()) == null)
			return;

		if (receiveList.getEntries().size() <= row)
			return;

		MenuItem item;
		Arc arc;
		if ((arc = (item = (MenuItem) receiveList.getEntries().get(row))
				.getArc()).y <= 0)
			return;

		arc.y--;
		item.setArc(arc);
		item.setLabel("x" + arc.y);

		int offset = -1;
		// A set z marks a military row, which matches inbound entries by id alone.
		boolean isMilitary = item.getArc().z != -1;
		if (isMilitary) {
			for (int j = 0; j < caravan.getInbound().getEntries().size(); j++) {
				MenuItem entry = (MenuItem) caravan.getInbound().getEntries()
						.get(j);
				// military
				if (entry.getArc().z == item.getArc().z) {
					offset = j;
					break;
				}
			}
		} else {
			for (int j = 0; j < caravan.getInbound().getEntries().size(); j++) {
				MenuItem entry = (MenuItem) caravan.getInbound().getEntries()
						.get(j);
				if (entry.getKey().equals(item.getKey())
						&& entry.getArc().x == item.getArc().x) {
					offset = j;
					break;
				}
			}
		}

		if (offset != -1) {
			MenuItem entry = (MenuItem) caravan.getInbound().getEntries()
					.get(offset);
			entry.getArc().y++;
			entry.setLabel("x" + entry.getArc().y);

			updateBalance(caravan);
		} else {
			MenuItem menuItem = new MenuItem(2, item.getText(), null, null,
					item.getKey(), "x1", new Arc(arc.x, 1, arc.z));

			menuItem.setItemKey(item.getTypeId());
			menuItem.setLocation(item.getLocation());

			caravan.getInbound().addItem(menuItem);
			Layout.fit(caravan.getInbound(), 64, 64);
			scrollThirdDown();
			layout(caravan);
		}
	}

	/**
	 * Mirrors moveLeftItemToOffer, returning one unit from an inbound entry to its receive row.
	 */
	public final void moveThirdItemToReceive(final int row) {
		CaravanData caravan;
		if ((caravan = Game.getSession().getSelectedCaravan()) == null)
			return;

		if (caravan.getInbound().getEntries().size() <= row)
			return;

		MenuItem item;
		Arc arc;
		if ((arc = (item = (MenuItem) caravan.getInbound().getEntries()
				.get(row)).getArc()).y <= 0)
			return;

		arc.y--;

		if (arc.y > 0) {
			item.setArc(arc);
			item.setLabel("x" + arc.y);
		}

		int offset = -1;
		boolean isMilitary = item.getArc().z != -1;
		// Here military rows must also share the key, not only the id in z.
		if (isMilitary) {
			for (int j = 0; j < receiveList.getEntries().size(); j++) {
				MenuItem entry = (MenuItem) receiveList.getEntries().get(j);
				// military
				if (entry.getKey().equals(item.getKey())
						&& entry.getArc().z == item.getArc().z) {
					offset = j;
					break;
				}
			}
		} else {
			for (int j = 0; j < receiveList.getEntries().size(); j++) {
				MenuItem entry = (MenuItem) receiveList.getEntries().get(j);

				if (entry.getKey().equals(item.getKey())
						&& entry.getArc().x == item.getArc().x) {
					offset = j;
					break;
				}
			}
		}

		if (offset != -1) {
			MenuItem entry = (MenuItem) receiveList.getEntries().get(offset);
			entry.getArc().y++;
			entry.setLabel("x" + entry.getArc().y);
		}

		if (arc.y <= 0) {
			caravan.getInbound().getEntries().remove(row);
			layout(caravan);
		} else {
			updateBalance(caravan);
		}
	}

	/**
	 * Computes balance as outbound value minus inbound value, e.g. outbound 60 x 2 = 120 and
	 * inbound 30 x 3 = 90 give 30.
	 */
	private void updateBalance(final CaravanData caravan) {
		int bal = 0;

		if (caravan != null && caravan.getOutbound() != null
				& caravan.getOutbound().getEntries().size() > 0) {
			int lef = 0;
			ArrayList left = caravan.getOutbound().getEntries();
			int m = left.size();
			for (int i = 0; i < m; i++) {
				MenuItem t = (MenuItem) left.get(i);
				lef += t.getArc().x * t.getArc().y;
			}
			bal += lef;
		}

		if (caravan != null && caravan.getInbound() != null
				&& caravan.getInbound().getEntries().size() > 0) {
			int tot = 0;
			ArrayList fir = caravan.getInbound().getEntries();
			int m = fir.size();
			for (int i = 0; i < m; i++) {
				MenuItem t = (MenuItem) fir.get(i);
				tot += t.getArc().x * t.getArc().y;
			}
			bal -= tot;
		}

		balance = bal;

		// valid needs at least one entry, a positive balance no larger than the session's
		// getGameSpeed(), and a negative balance whose size does not exceed the caravan's load;
		// e.g. 30 with 50 passes, -40 with load 25 fails.
		if (caravan != null) {
			int capacity = Game.getSession().getGameSpeed();

			valid = (caravan.getOutbound().getEntries().size() > 0 || caravan
					.getInbound().getEntries().size() > 0)
					&& (bal <= 0 || bal <= capacity)
					&& (bal >= 0 || Math.abs(bal) <= caravan.getLoad());
		}
	}

	/**
	 * Returns how many of this item the inbound list already takes, or 0 if none; military items
	 * match by id, others by value and type key.
	 */
	private static int getTradedCount(final CaravanData caravan,
			final Building item) {
		if (caravan == null || caravan.getInbound() == null)
			return 0;

		boolean isMilitary = item instanceof MilitaryItem;

		for (int a = 0; a < caravan.getInbound().getEntries().size(); a++) {
			MenuItem t = (MenuItem) caravan.getInbound().getEntries().get(a);
			if (isMilitary) {
				if (t.getArc().z == item.getId()) {
					return t.getArc().y;
				}
			} else {
				if (t.getArc().x == UnitTypeResolver.resolve(item)
						&& t.getKey().equals(item.getTypeId()))
					return t.getArc().y;
			}
		}
		return 0;
	}

	/**
	 * Returns the inbound count for goods of this key, matched on the key's resolved value and the
	 * key itself, or 0 if none.
	 */
	private static int getTradedAmount(final CaravanData caravan,
			final String definitionKey) {
		if (caravan == null || caravan.getInbound() == null)
			return 0;

		for (int a = 0; a < caravan.getInbound().getEntries().size(); a++) {
			MenuItem t;
			if ((t = (MenuItem) caravan.getInbound().getEntries().get(a))
					.getArc().x == UnitTypeResolver.resolve(definitionKey)
					&& t.getKey().equals(definitionKey))
				return t.getArc().y;
		}
		return 0;
	}

	/**
	 * Sets the count of the matching inbound entry. It returns false only when it changed an entry
	 * to a nonzero amount; it returns true after removing an entry for amount 0, when nothing
	 * matched, or when there is no inbound list.
	 */
	private static boolean setTradedAmount(final CaravanData caravan,
			final String definitionKey, final int amount) {
		if (caravan == null || caravan.getInbound() == null)
			return true;

		for (int a = 0; a < caravan.getInbound().getEntries().size(); a++) {
			MenuItem t;
			Arc arc;
			if ((arc = (t = (MenuItem) caravan.getInbound().getEntries().get(a))
					.getArc()).x == UnitTypeResolver.resolve(definitionKey)
					&& t.getKey().equals(definitionKey)) {
				// An amount of 0 removes the entry rather than leaving a row that shows x0.
				if (amount == 0) {
					caravan.getInbound().getEntries().remove(a);
					return true;
				}
				arc.y = amount;
				t.setArc(arc);
				t.setLabel("x" + amount);
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as the key version, but it matches by the item's resolved value and type id, not by
	 * military id.
	 */
	private static boolean setTradedAmount(final CaravanData caravan,
			final Building item, final int amount) {
		if (caravan == null || caravan.getInbound() == null)
			return true;

		for (int a = 0; a < caravan.getInbound().getEntries().size(); a++) {
			MenuItem t;
			Arc arc;
			if ((arc = (t = (MenuItem) caravan.getInbound().getEntries().get(a))
					.getArc()).x == UnitTypeResolver.resolve(item)
					&& t.getKey().equals(item.getTypeId())) {
				if (amount == 0) {
					caravan.getInbound().getEntries().remove(a);
					return true;
				}
				arc.y = amount;
				t.setArc(arc);
				t.setLabel("x" + amount);
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing; the textures are created by the static initializers.
	 */
	public static void initialize() {
	}
}
