package org.inventivetalent.mosaikin.playback;

import org.bukkit.entity.ItemDisplay;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.HeadSkin;

/**
 * Playback state of a single cell {@code (col, row)} of a wall.
 */
public final class PlaybackState {

	public final int col;
	public final int row;

	public int frameIndex;
	public HeadSkin currentHead;
	public Face currentFace;
	/**
	 * Index into the engine's per-cell lifetime list of the lifetime currently painted into the
	 * display, or {@code -1} if the cell is currently blank. The lifetime list is ascending by frameStart.
	 */
	public int lifetimeIndex = -1;
	/**
	 * Cached display entity for this cell, refreshed when lifetimes change.
	 */
	ItemDisplay cachedDisplay;

	/**
	 * Last interpolation duration set on this cell's display, so it is only re-set when it changes.
	 * <p>
	 * {@code -1} means "uninitialized" (force re-set on first apply).
	 */
	int currentInterpolationDuration = -1;

	public PlaybackState(int col, int row) {
		this.col = col;
		this.row = row;
	}
}
