/*
 * Pairs one Building with one LivingEntity for serialization; setBuilding feeds getCarriedItem and
 * setCity feeds getCarriedEntity, despite the differing names.
 */
package xaos.data;

import java.io.Serializable;

import xaos.city.container.Building;
import xaos.citizen.LivingEntity;

/**
 *  Holds goods together with a city entity.
 */
public final class Shipment implements Serializable {

    private Building goods;
    private LivingEntity city;


	public final Building getCarriedItem() {
		return this.goods;
	}


	public final void setBuilding(Building item) {
		this.goods = item;
	}


	public final void setCity(LivingEntity city) {
		this.city = city;
	}


	public final LivingEntity getCarriedEntity() {
		return this.city;
	}
}
