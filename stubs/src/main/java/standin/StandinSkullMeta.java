// Stand-in server: the SkullMeta of the Paper stand-in's player heads; not the real server.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class StandinSkullMeta extends StandinItemMeta implements SkullMeta {

    private UUID ownerId;
    private String ownerName;
    private OfflinePlayer owner; // the object given in this process, if any

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        ownerId = player == null ? null : player.getUniqueId();
        ownerName = player == null ? null : player.getName();
        return true;
    }

    @Override
    public boolean isEmpty() { return super.isEmpty() && ownerId == null; }

    @Override
    public StandinSkullMeta clone() { return (StandinSkullMeta) super.clone(); }

    @Override
    protected StandinItemMeta newSameKind() { return new StandinSkullMeta(); }

    @Override
    protected void copyInto(StandinItemMeta c) {
        super.copyInto(c);
        StandinSkullMeta s = (StandinSkullMeta) c;
        s.ownerId = ownerId;
        s.ownerName = ownerName;
        s.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId, ((StandinSkullMeta) o).ownerId);
    }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(ownerId); }

    @Override
    public String toString() {
        return ownerId == null ? super.toString() : super.toString() + "[owner=" + ownerName + "]";
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(ownerId != null);
        if (ownerId != null) {
            out.writeLong(ownerId.getMostSignificantBits());
            out.writeLong(ownerId.getLeastSignificantBits());
            out.writeUTF(ownerName == null ? "" : ownerName);
        }
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        super.read(in);
        // Reading gives back the UUID and name only: the OfflinePlayer object is not restored, a
        // null name comes back as an empty string, and with no owner written the old owner fields
        // stay as they were.
        if (in.readBoolean()) {
            ownerId = new UUID(in.readLong(), in.readLong());
            ownerName = in.readUTF();
        }
    }
}
