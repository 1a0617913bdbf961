// Stand-in server: in-memory PersistentDataContainer of the Paper stand-in (items and entities); not the real server.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinPdc implements PersistentDataContainer {

    // Values are kept in their primitive form (Byte, Integer, byte[]...), as the real container does.
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandinPdc copy() {
        StandinPdc c = new StandinPdc();
        values.forEach((k, v) -> c.values.put(k, v instanceof byte[] b ? b.clone() : v));
        return c;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("null key, type or value");
        // Unlike Paper, which converts the value with type.toPrimitive before storing it, this
        // stub stores the value as it is, so a type whose complex and primitive classes differ
        // (BOOLEAN keeps a Boolean as a Byte) is rejected here, while Paper accepts it.
        Object v = value instanceof byte[] b ? b.clone() : value;
        if (!type.getPrimitiveType().isInstance(v)) throw new IllegalArgumentException("value is not a " + type.getPrimitiveType());
        values.put(key, v);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        Object out = v instanceof byte[] b ? b.clone() : v;
        // The stored primitive is cast straight to the complex class; Paper converts it with
        // type.fromPrimitive instead, so a type whose two classes differ fails here with a
        // ClassCastException, while Paper returns the converted value.
        return type.getComplexType().cast(out);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v != null ? v : defaultValue;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandinPdc other) || other.values.size() != values.size()) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object w = other.values.get(e.getKey());
            if (!Objects.deepEquals(e.getValue(), w)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ (e.getValue() instanceof byte[] b ? Arrays.hashCode(b) : e.getValue().hashCode());
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<NamespacedKey, Object> e : sorted()) {
            if (sb.length() > 1) sb.append(", ");
            Object v = e.getValue();
            sb.append(keyString(e.getKey())).append('=').append(v instanceof byte[] b ? "byte[" + b.length + "]" : v);
        }
        return sb.append('}').toString();
    }

    // ---- binary form, used by ItemStack.serializeAsBytes ----

    /** Writes the entries sorted by key, so equal containers give equal bytes. */
    public void write(DataOutputStream out) throws IOException {
        List<Map.Entry<NamespacedKey, Object>> entries = sorted();
        out.writeInt(entries.size());
        for (Map.Entry<NamespacedKey, Object> e : entries) {
            out.writeUTF(e.getKey().getNamespace());
            out.writeUTF(e.getKey().getKey());
            Object v = e.getValue();
            if (v instanceof Byte b) { out.writeByte('B'); out.writeByte(b); }
            else if (v instanceof Integer i) { out.writeByte('I'); out.writeInt(i); }
            else if (v instanceof byte[] a) { out.writeByte('A'); out.writeInt(a.length); out.write(a); }
            else throw new IOException("unsupported value type " + v.getClass());
        }
    }

    public static StandinPdc read(DataInputStream in) throws IOException {
        StandinPdc pdc = new StandinPdc();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = new NamespacedKey(in.readUTF(), in.readUTF());
            int tag = in.readByte();
            Object v;
            switch (tag) {
                case 'B' -> v = in.readByte();
                case 'I' -> v = in.readInt();
                case 'A' -> { byte[] a = new byte[in.readInt()]; in.readFully(a); v = a; }
                default -> throw new IOException("bad value tag " + tag);
            }
            pdc.values.put(key, v);
        }
        return pdc;
    }

    private List<Map.Entry<NamespacedKey, Object>> sorted() {
        List<Map.Entry<NamespacedKey, Object>> entries = new ArrayList<>(values.entrySet());
        entries.sort(Comparator.comparing(e -> keyString(e.getKey())));
        return entries;
    }

    private static String keyString(NamespacedKey k) {
        return k.getNamespace() + ":" + k.getKey();
    }
}
