/*
 * Groups four ready turrets standing in a row into a chorus, and dissolves it when any member
 * stops qualifying. The leader keeps the member ids in row order, and each member stores the
 * leader's id and its part. Unassigned turrets search for a formation, while assigned ones only
 * validate; the leader alone re-checks the full row.
 */
package net.draviria.justifylasers.loader.neoforge.turret;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TurretChorus {
    public static boolean ready(TurretEntity t) {
        // Ready requires the turret to be upright, with its up vector's y above 0.85, and nearly
        // still, moving under 0.12 per tick.
        return t.isAlive() && t.different() && !t.disabled() && !t.isHeld() && !PortalCarry.isHeld(t) && t.onGround() && t.physicalFrame(1).up().y > 0.85 && t.getDeltaMovement().lengthSqr() < 0.0144;
    }

    public static void tick(TurretEntity turret) {
        Level w = turret.level();
        int id = turret.chorusLeader();
        if (id >= 0) {
            if (!(w.getEntity(id) instanceof TurretEntity leader) || leader.chorusLeader() != id) {
                turret.chorus(-1);
                return;
            }
            // One member that stops being ready ends the chorus for all of them.
            if (!ready(turret)) {
                stop(leader);
                return;
            }
            if (id != turret.getId()) {
                return;
            }
            List<TurretEntity> members = members(leader);
            if (members.size() != 4 || members.stream().anyMatch(t -> !ready(t)) || !TurretFormation.row(members.stream().map(Entity::position).toList())) {
                stop(leader);
            }
            return;
        }
        // Searches are staggered, so each turret looks only on ticks where tickCount mod 20 equals
        // its id mod 20.
        if (!ready(turret) || turret.tickCount % 20 != Math.floorMod(turret.getId(), 20)) {
            return;
        }
        List<TurretEntity> nearby = w.getEntitiesOfClass(TurretEntity.class, turret.getBoundingBox().inflate(8, 1, 8), t -> ready(t) && t.chorusLeader() < 0);
        // Sorting by id and capping at 24 keeps the result deterministic and bounds the cubic
        // formation search.
        nearby.sort(Comparator.comparingInt(Entity::getId));
        if (nearby.size() > 24) {
            nearby.subList(24, nearby.size()).clear();
        }
        int[] row = TurretFormation.find(nearby.stream().map(Entity::position).toList());
        if (row.length != 4) {
            return;
        }
        Vec3 along = nearby.get(row[3]).position().subtract(nearby.get(row[0]).position());
        // Orders the row to run towards +x, or towards +z when it is nearly aligned with z. For
        // example, along=(-3,0,0.1) is reversed, so [a,b,c,d] becomes [d,c,b,a] and the leader is
        // the lowest-x end.
        if (Math.abs(along.x) > 0.3 ? along.x < 0 : along.z < 0) {
            for (int i = 0; i < 2; ++i) {
                int v = row[i];
                row[i] = row[3 - i];
                row[3 - i] = v;
            }
        }
        TurretEntity leader = nearby.get(row[0]);
        leader.chorusMembers = Arrays.stream(row).map(i -> nearby.get(i).getId()).toArray();
        for (int part = 0; part < 4; ++part) {
            ((TurretEntity) w.getEntity(leader.chorusMembers[part])).chorus(leader.getId(), part);
        }
    }

    public static List<TurretEntity> members(TurretEntity leader) {
        ArrayList<TurretEntity> result = new ArrayList<>(4);
        for (int id : leader.chorusMembers) {
            // Ids that no longer resolve, or that now follow another leader, are skipped, so the
            // list can hold fewer than four.
            if (leader.level().getEntity(id) instanceof TurretEntity t && t.chorusLeader() == leader.getId()) {
                result.add(t);
            }
        }
        return result;
    }

    private static void stop(TurretEntity leader) {
        for (TurretEntity t : members(leader)) {
            t.chorus(-1);
        }
        leader.chorusMembers = new int[0];
    }

    private TurretChorus() {
    }
}
