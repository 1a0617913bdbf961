// Stand-in server: an entity's attribute value (base only, no modifiers) in the Paper stand-in; not the real server.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class StandinAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double baseValue;

    public StandinAttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    @Override
    public double getBaseValue() { return baseValue; }

    @Override
    public void setBaseValue(double value) { this.baseValue = value; }

    @Override
    public double getValue() {
        // Vanilla clamps max health to 1..1024.
        return attribute == Attribute.GENERIC_MAX_HEALTH ? Math.max(1.0, Math.min(1024.0, baseValue)) : baseValue;
    }
}
