// Stand-in of Paper 1.21.1's org.bukkit.attribute.AttributeInstance (only what TelbeZa calls); not the real API.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
