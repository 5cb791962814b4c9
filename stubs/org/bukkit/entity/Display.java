/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Billboard has only FIXED here, while Paper's also has VERTICAL, HORIZONTAL and CENTER, and its
 * setters change what players see.
 */
public abstract class Display extends Entity {
    public enum Billboard {
        FIXED
    }

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1.0f;
    private int teleportDuration;
    private int interpolationDelay;
    private int interpolationDuration;

    protected Display(World world, Location location) {
        super(world, location);
    }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }
    public void setTeleportDuration(int ticks) { this.teleportDuration = ticks; }
    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
}
