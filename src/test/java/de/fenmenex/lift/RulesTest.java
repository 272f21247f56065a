/*
 * Checks the plugin's static rules, rotation mapping and id trimming, directly, and checks exit
 * placement and the ride time limit through real rides. Each ride test builds a lift with set,
 * stands the player in front of the bottom door, and waits for the ride to end before reading the
 * position.
 */
package de.fenmenex.lift;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the rides rest on. */
class RulesTest extends LiftHarness {

    @Test
    void rotationsFollowCardinalsAndTheOffset() throws Exception {
        int[] rotations = new int[4];
        for (int c = 0; c < 4; c++) {
            // Each cardinal must survive the round trip to a rotation and back.
            rotations[c] = FenmenexLift.cardinalToRot(c);
            assertEquals(c, FenmenexLift.rotToCardinal(rotations[c]));
        }
        // Cardinals 0 to 3 map to rotations 0, 3, 2 and 1, and -1 wraps to the rotation of
        // cardinal 3.
        assertArrayEquals(new int[]{0, 3, 2, 1}, rotations);
        assertEquals(1, FenmenexLift.cardinalToRot(-1));
        // With offset 1, the placement that gives rotation 2 at offset 0 gives 3 instead.
        // doorFront still points towards the player at +z, as dx 0, dz 1.
        start("{\"rotationOffset\": 1}");
        run("tp 0.5 64 2.5", "place FenmenexLift_Stop 0 64 0");
        await("the upper half", () -> id(0, 65, 0).startsWith("StopUpper"));
        assertEquals(3, rot(0, 64, 0));
        assertArrayEquals(new int[]{0, 1}, FenmenexLift.INSTANCE.doorFront(world, 0, 64, 0));
    }

    @Test
    void baseIdStripsStateAndMarker() {
        // A leading * and everything from _State_Definitions onwards are dropped. An id that
        // starts with that suffix is kept whole, and null gives null.
        assertEquals(P + "Stop", FenmenexLift.baseId("*" + P + "Stop_State_Definitions_Opened"));
        assertEquals(P + "Shaft", FenmenexLift.baseId(P + "Shaft"));
        assertEquals("_State_Definitions_Opened", FenmenexLift.baseId("_State_Definitions_Opened"));
        assertNull(FenmenexLift.baseId(null));
    }

    @Test
    void exitHeightIsCappedByARealCeilingOnly() throws Exception {
        start(null);
        set(0, 64, 0, "Stop", "StopUpper", "Shaft", "Shaft", "Stop", "StopUpper", "Shaft", "ShaftTop");
        // The shaft blocks above door 2 (y 70 and 71) do not lower the exit, which stays at 68.45.
        run("tp 0.5 64 -1", "use 0 64 0");
        awaitRideEnd();
        assertEquals(68.45, pos().y, 0.05);
        set(0, 70, -1, "Stone");
        run("tp 0.5 64 -1", "use 0 64 0");
        awaitRideEnd();
        assertEquals(70 - FenmenexLift.PLAYER_HEIGHT - FenmenexLift.CEIL_GAP, pos().y, 0.05);
    }

    @Test
    void exitTakesTheBestSideWhenTheFrontIsBlocked() throws Exception {
        start(null);
        set(0, 64, 0, "DoorLower", "DoorUpper", "Block", "DoorLower", "DoorUpper");
        set(0, 67, -1, "Stone", "Stone");
        set(-1, 66, 0, "Stone");
        run("tp 0.5 64 -1", "use 0 64 0");
        awaitRideEnd();
        assertTrue(pos().x < -0.6, "left towards -x over the floor: " + pos());
        assertEquals(0.5, pos().z, 0.05);
    }

    @Test
    void emergencyBrakeEndsALongRide() throws Exception {
        // 300 ms allows only part of the climb from y 64 towards the top door at 76. The ride is
        // expected to stop short in under 1.5 s, with the player's speed restored.
        start("{\"maxRideMs\": 300}");
        set(0, 64, 0, "DoorLower", "DoorUpper", "Block", "Block", "Block", "Block", "Block", "Block", "Block",
                "Block", "Block", "Block", "DoorLower", "DoorUpper");
        run("tp 0.5 64 -1", "use 0 64 0");
        long started = System.currentTimeMillis();
        awaitRideEnd();
        assertTrue(System.currentTimeMillis() - started < 1500);
        assertTrue(pos().y < 70, "stopped short: " + pos());
        assertEquals(5.5f, movement().baseSpeed);
    }
}
