package org.inventivetalent.mosaikin.display;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.inventivetalent.mosaikin.model.HeadSkin;

/**
 * Builds the player-head item for a head: its profile carries the head's texture value and
 * signature as the {@code textures} property.
 */
public final class HeadItemFactory {

	/** A head without a texture (or none at all) gives a plain player head. */
	public ItemStack build(HeadSkin head) {
		ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
		// Without a texture value there is nothing to put in the profile, so the bare head is
		// returned.
		if (head == null || head.textureValue() == null) return stack;
		SkullMeta meta = (SkullMeta) stack.getItemMeta();
		// The profile is keyed by the head's own id.
		PlayerProfile profile = Bukkit.createProfile(head.id());
		profile.setProperty(new ProfileProperty("textures", head.textureValue(), head.textureSignature()));
		meta.setPlayerProfile(profile);
		// The meta is a copy, so it must be set back on the stack for the profile to take effect.
		stack.setItemMeta(meta);
		return stack;
	}
}
