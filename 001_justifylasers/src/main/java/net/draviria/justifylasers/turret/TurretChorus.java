/*
 * Forms and maintains four-turret choruses, run from each turret's tick. A ready turret outside
 * any chorus periodically searches nearby ready, unassigned turrets for an evenly spaced row. It
 * stores the row's ids on the first turret as leader and gives each member the leader's id and its
 * part. After that, members only check that their leader still leads, and the leader rechecks the
 * whole row every tick. Any member becoming unready disbands the group through stop.
 */
package net.draviria.justifylasers.turret;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.portal.PortalCarry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TurretChorus {
    /**
     * Upright means the frame's up vector has y above 0.85; the speed bound is 0.12 blocks per
     * tick.
     */
    public static boolean ready(TurretEntity turret) {
        return turret.isAlive() && turret.different() && !turret.disabled()
            && !turret.isHeld() && !PortalCarry.isHeld(turret) && turret.onGround()
            && turret.physicalFrame(1).up().y > .85 && turret.getDeltaMovement().lengthSqr() < .0144;
    }

    public static void tick(TurretEntity turret) {
        Level level = turret.level();
        int leaderId = turret.chorusLeader();
        if (leaderId >= 0) {
            // Leaves a chorus whose leader is gone or no longer names itself as leader.
            if (!(level.getEntity(leaderId) instanceof TurretEntity leader)
                || leader.chorusLeader() != leaderId) {
                turret.chorus(-1);
                return;
            }
            if (!ready(turret)) {
                stop(leader);
                return;
            }
            if (leaderId != turret.getId()) {
                return;
            }
            List<TurretEntity> measured = members(leader);
            if (measured.size() != 4 || measured.stream().anyMatch(value -> !ready(value))
                || !TurretFormation.row(measured.stream().map(Entity::position).toList())) {
                stop(leader);
            }
            return;
        }
        // Searches only once every 20 ticks, staggered by id: id 47 searches when tickCount % 20
        // is 7. floorMod keeps negative ids in range.
        if (!ready(turret) || turret.tickCount % 20 != Math.floorMod(turret.getId(), 20)) {
            return;
        }
        List<TurretEntity> candidates = level.getEntitiesOfClass(TurretEntity.class,
                turret.getBoundingBox().inflate(8, 1, 8),
                value -> ready(value) && value.chorusLeader() < 0);
        // Sorting by id makes the choice independent of query order. The cap of 24 bounds
        // TurretFormation.find, which rescans the list for each ordered pair.
        candidates.sort(Comparator.comparingInt(Entity::getId));
        if (candidates.size() > 24) {
            candidates.subList(24, candidates.size()).clear();
        }
        int[] row = TurretFormation.find(candidates.stream().map(Entity::position).toList());
        if (row.length != 4) {
            return;
        }
        Vec3 direction = candidates.get(row[3]).position()
            .subtract(candidates.get(row[0]).position());
        // Orders the row toward positive x when it spans more than 0.3 along x, otherwise toward
        // positive z. Swapping 0 with 3 and 1 with 2 reverses all four.
        if (Math.abs(direction.x) > .3 ? direction.x < 0 : direction.z < 0) {
            for (int index = 0; index < 2; index++) {
                int value = row[index];
                row[index] = row[3 - index];
                row[3 - index] = value;
            }
        }
        TurretEntity groupLeader = candidates.get(row[0]);
        // Ids are stored before assignment, so parts follow row order and the leader is part 0.
        groupLeader.chorusMembers = Arrays.stream(row).map(index -> candidates.get(index).getId())
            .toArray();
        for (int part = 0; part < 4; part++) {
            ((TurretEntity) level.getEntity(groupLeader.chorusMembers[part]))
                .chorus(groupLeader.getId(), part);
        }
    }

    /**
     * May return fewer than four once members are gone or have left.
     */
    public static List<TurretEntity> members(TurretEntity leader) {
        List<TurretEntity> result = new ArrayList<>(4);
        for (int id : leader.chorusMembers) {
            if (leader.level().getEntity(id) instanceof TurretEntity turret &&
                turret.chorusLeader() == leader.getId()) {
                result.add(turret);
            }
        }
        return result;
    }

    private static void stop(TurretEntity leader) {
        for (TurretEntity turret : members(leader)) {
            turret.chorus(-1);
        }
        leader.chorusMembers = new int[0];
    }

    private TurretChorus() {
    }
}
