/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class ItemDisplay extends Display {
    /**
     * Only NONE here; Paper's enum also has GUI, HEAD, FIXED and more.
     */
    public enum ItemDisplayTransform {
        NONE
    }

    private ItemStack itemStack;
    private ItemDisplayTransform itemDisplayTransform = ItemDisplayTransform.NONE;

    public ItemDisplay(World world, Location location) {
        super(world, location);
    }

    public ItemStack getItemStack() { return itemStack == null ? null : itemStack.clone(); }
    public void setItemStack(ItemStack item) { this.itemStack = item == null ? null : item.clone(); }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.itemDisplayTransform = transform; }
}
