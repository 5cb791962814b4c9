/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package com.destroystokyo.paper.profile;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new ConcurrentHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Replaces any property of the same name. */
    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    public Set<ProfileProperty> getProperties() { return Set.copyOf(properties.values()); }
}
