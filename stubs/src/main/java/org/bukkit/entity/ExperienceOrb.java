// Stand-in of Paper 1.21.1's org.bukkit.entity.ExperienceOrb (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {

    int getExperience();

    void setExperience(int value);
}
