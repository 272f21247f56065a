/*
 * Each test starts the server through LiftHarness, sets up blocks or a config, acts as the player
 * with typed lines, and then checks block ids, rotations, inventory, movement, position and the
 * lines the player is told. Effects that arrive later, such as a door half appearing or a ride
 * ending, are polled with await. Effects checked straight after run are expected to be finished
 * once the world thread has handled the line. The config file sits in a temporary folder made for
 * each test, so several start and stop rounds within one test share it.
 */
package de.fenmenex.lift;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the plugin, driven through the stand-in server. */
class JobsTest extends LiftHarness {

    /**
     * Reads the file again on each call, so it shows what the plugin last wrote rather than what
     * the test passed in.
     */
    JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    @Test
    void setupWritesAndReadsTheConfig() throws Exception {
        // With no config file present, the plugin is expected to write one that holds all eight
        // keys below.
        start(null);
        for (String key : List.of("_info", "rideSpeed", "enterSpeed", "maxColumnHeight", "maxRideMs",
                "rotationOffset", "exitClearance", "testCommands")) {
            assertTrue(config().has(key), key);
        }
        stop();
        // The harness writes this partial file before start. The test expects -1 to be both used
        // and stored as 3, the given rideSpeed to be kept, and the missing maxRideMs to be filled
        // in as 60000.
        start("{\"rotationOffset\": -1, \"rideSpeed\": 2}");
        assertEquals(3, FenmenexLift.INSTANCE.rotationOffset);
        assertEquals(3, config().get("rotationOffset").getAsInt());
        assertEquals(2, config().get("rideSpeed").getAsDouble());
        assertEquals(60_000, config().get("maxRideMs").getAsLong());
        stop();
        // An empty file is expected to fall back to a rideSpeed of 4.5 and to be left empty rather
        // than rewritten.
        start("");
        assertEquals(4.5, FenmenexLift.INSTANCE.rideSpeed);
        assertEquals("", Files.readString(configFile()));
        stop();
        // A value of the wrong type is expected to leave the file exactly as it was written.
        start("{\"rideSpeed\": \"fast\"}");
        assertEquals("{\"rideSpeed\": \"fast\"}", Files.readString(configFile()));
    }

    @Test
    void gliftTellsTheVersionAndHidesTestUnlessEnabled() throws Exception {
        start(null);
        // Without testCommands, "/glift test" is expected to get the usage line instead of a test
        // log. The 200 ms wait gives a delayed test log time to show up, since the enabled case
        // below needs await to see it.
        run("/glift", "/glift test stops 0 64 0", "wait 200");
        assertTrue(told("[Player] FenmenexLift 1.0.0 - stack Lift Shaft blocks"));
        assertTrue(told("Usage: /glift"));
        assertFalse(told("[TEST]"));
        stop();
        start("{\"testCommands\": true}");
        run("/glift test stops 0 64 0");
        await("the test log", () -> told("[TEST] no column"));
    }

    @Test
    void placingBuildsAColumnFacingThePlayer() throws Exception {
        start(null);
        // The player stands at z 2.5, on the +z side of the block, and both door halves are
        // expected to take rotation 2, facing the player.
        run("tp 0.5 64 2.5", "place FenmenexLift_Stop 0 64 0");
        await("the upper half", () -> id(0, 65, 0).equals("StopUpperTop"));
        assertEquals(2, rot(0, 64, 0));
        assertEquals(2, rot(0, 65, 0));
        // Stacking a shaft block on the door is expected to turn its upper half from StopUpperTop
        // into StopUpper and make the new block a ShaftTop with the same rotation.
        run("tp 0.5 70 0.5", "place FenmenexLift_Shaft 0 66 0");
        await("the new top", () -> id(0, 66, 0).equals("ShaftTop") && id(0, 65, 0).equals("StopUpper"));
        assertEquals(2, rot(0, 66, 0));
        set(0, 68, 0, "Stone");
        run("place FenmenexLift_Stop 0 67 0");
        assertTrue(told("No room for the lift door"));
        assertEquals("Empty", id(0, 67, 0));
    }

    @Test
    void breakingRemovesDoorsWholeAndGivesBlocksBack() throws Exception {
        start(null);
        set(0, 64, 0, "Stop", "StopUpper", "Shaft", "ShaftTop");
        // Breaking the upper half is expected to remove the lower half too and give back a single
        // Stop item.
        run("break 0 65 0");
        assertEquals("Empty", id(0, 64, 0));
        assertEquals("Empty", id(0, 65, 0));
        assertEquals(Map.of(P + "Stop", 1), inventory());
        // Breaking the top shaft block makes the block below it the new ShaftTop and gives back
        // one Shaft.
        run("break 0 67 0");
        await("the new top", () -> id(0, 66, 0).equals("ShaftTop"));
        assertEquals(Map.of(P + "Stop", 1, P + "Shaft", 1), inventory());
    }

    @Test
    void twoDoorsRideStraightToTheOther() throws Exception {
        start(null);
        set(0, 64, 0, "Stop", "StopUpper", "Shaft", "Shaft", "Stop", "StopUpperTop");
        // At rotation 0 the door fronts face -z, so z -1 puts the player in front of the lower
        // door. The doors are at y 64 and 68, and the use should open the first one at once.
        run("tp 0.5 64 -1", "use 0 64 0");
        assertTrue(id(0, 64, 0).contains("Opened"));
        // During the ride the player's speed and jump force are expected to be zero. Afterwards
        // baseSpeed returns to 5.5, the MovementSettings default.
        await("frozen movement", () -> movement().baseSpeed == 0 && movement().jumpForce == 0);
        await("the destination door to open", () -> id(0, 68, 0).contains("Opened"));
        awaitRideEnd();
        // The exit is expected at the destination floor plus about 0.45, out in front of the door
        // (z below -0.6).
        assertEquals(68.45, pos().y, 0.05);
        assertTrue(pos().z < -0.6);
        assertEquals(5.5f, movement().baseSpeed);
        await("both doors to close", () -> id(0, 64, 0).equals("Stop") && id(0, 68, 0).equals("Stop"));
    }

    @Test
    void doorClicksThatCannotRideSaySo() throws Exception {
        start(null);
        set(0, 64, 0, "Stop", "StopUpper", "Shaft", "Shaft", "Stop", "StopUpperTop");
        set(5, 64, 0, "Stop", "StopUpper", "Shaft");
        set(10, 64, 0, "Stop", "Shaft");
        // At z 1.5 the player is behind the doors. The four uses hit the shaft of the two-door
        // lift, that lift's door from behind, a lift with one door, and a door missing its upper
        // half. Each is expected to be refused with one of the messages asserted below.
        run("tp 0.5 64 1.5", "use 0 66 0", "use 0 64 0", "use 5 64 0", "use 10 64 0");
        set(0, 68, -1, "Stone");
        run("tp 0.5 64 -1", "use 0 64 0");
        assertTrue(told("This is the shaft - click one of the lift doors."));
        assertTrue(told("Step in front of the lift door to use it."));
        assertTrue(told("This lift has only one door"));
        assertTrue(told("This door is incomplete"));
        assertTrue(told("Door 2 is blocked"));
        assertTrue(FenmenexLift.INSTANCE.rides.isEmpty());
    }

    @Test
    void threeDoorsOpenTheMenu() throws Exception {
        start(null);
        set(0, 64, 0, "Stop", "StopUpper", "Shaft", "Stop", "StopUpper", "Shaft", "Stop", "StopUpperTop");
        run("tp 0.5 64 -1", "use 0 64 0");
        await("the menu", () -> told("[Page] [Pages/FenmenexLiftMenu_3.ui]"));
        // The player's own door is shown disabled and marked, and the other doors are enabled with
        // their numbers.
        assertTrue(told("#Door1.Disabled=true, #Mark1.Visible=true, #Door2.Text=Door 2, #Door2.Disabled=false"));
        // Clicking door 3 rides to y 70, so the exit is expected at about 70.45.
        run("click #Door3");
        await("the ride", () -> !FenmenexLift.INSTANCE.rides.isEmpty());
        awaitRideEnd();
        assertEquals(70.45, pos().y, 0.05);
        run("use 0 70 0");
        await("the menu again", () -> count("[Page] [Pages/FenmenexLiftMenu_3.ui]") == 2);
        // The menu opened at door 3 still lists door 1. Once that door is broken, clicking it is
        // expected to get an answer rather than a ride.
        run("break 0 64 0", "click #Door1");
        await("the answer", () -> told("That door is gone - click the lift again."));
    }

    @Test
    void aLiftHasAtMostTwentyDoors() throws Exception {
        start(null);
        List<String> doors = new ArrayList<>();
        // Twenty stacked door pairs fill y 64 to 103, and the menu page name carries the count 20.
        for (int i = 0; i < 20; i++) doors.addAll(List.of("Stop", "StopUpper"));
        set(0, 64, 0, doors.toArray(String[]::new));
        run("tp 0.5 64 -1", "use 0 64 0");
        await("the menu", () -> told("[Page] [Pages/FenmenexLiftMenu_20.ui]"));
        set(0, 104, 0, "Stop", "StopUpper");
        run("use 0 64 0");
        assertTrue(told("A lift can have at most 20 doors."));
    }

    @Test
    void olderLiftColumnRidesBetweenItsEnds() throws Exception {
        start(null);
        // Three Block placements make a column too short to ride, so the use is refused.
        run("tp 0.5 64 -1.5", "place FenmenexLift_Block 0 64 0", "place FenmenexLift_Block 0 65 0",
                "place FenmenexLift_Block 0 66 0", "use 0 64 0");
        assertTrue(told("The lift needs at least 4 blocks"));
        // With six blocks at y 64..69, the two blocks at each end are expected to become door
        // halves while the middle stays Block.
        run("place FenmenexLift_Block 0 67 0", "place FenmenexLift_Block 0 68 0", "place FenmenexLift_Block 0 69 0");
        await("door halves at both ends", () -> List.of(id(0, 64, 0), id(0, 65, 0), id(0, 66, 0), id(0, 68, 0), id(0, 69, 0))
                .equals(List.of("DoorLower", "DoorUpper", "Block", "DoorLower", "DoorUpper")));
        run("use 0 66 0");
        assertTrue(told("This is the shaft - use a door at either end of the column."));
        // Using the upper half of the bottom door starts the ride at once. It is expected to end
        // at the lower half of the top door, y 68.
        run("use 0 65 0");
        assertFalse(FenmenexLift.INSTANCE.rides.isEmpty());
        awaitRideEnd();
        assertEquals(68.45, pos().y, 0.05);
        // Riding back from the top door is expected to end in front of the bottom door.
        run("use 0 69 0");
        awaitRideEnd();
        assertEquals(64.45, pos().y, 0.05);
        assertTrue(pos().z < -0.6);
        // A middle block of this column breaks back into one Block item.
        run("break 0 66 0");
        assertEquals(Map.of(P + "Block", 1), inventory());
    }

    @Test
    void testCommandsLogWhatTheyBuildAndCheck() throws Exception {
        start("{\"testCommands\": true}");
        // The build and two commands log the column they built, giving door offsets counted from y
        // 64. For example, offsets [0, 5] in a column of 8 give doors at 64 and 69 and a span of
        // 64..71. The stops command then reports that same column, and clear removes it.
        run("/glift test rot 0 64 0", "/glift test build 10 64 0", "/glift test two 20 64 0",
                "/glift test stops 20 64 0", "/glift test clear 20 64 0");
        await("the last log", () -> told("[TEST] cleared -> range=none"));
        assertTrue(told("doors PASS 4/4"));
        assertTrue(told("built column of 14 with doors at [0, 4, 8] -> column y=64..77 doors=3 at [64, 68, 72]"));
        assertTrue(told("Shaft Shaft ShaftTop"));
        assertTrue(told("built column of 8 with doors at [0, 5] -> column y=64..71 doors=2 at [64, 69] click: door1->ride y=69 door2->ride y=64"));
        assertTrue(told("[TEST] column y=64..71 doors=2"));
        assertEquals("Empty", id(20, 64, 0));
    }

    @Test
    void shutdownEndsARideInProgress() throws Exception {
        start(null);
        set(0, 64, 0, "Stop", "StopUpper", "Shaft", "Shaft", "Stop", "StopUpperTop");
        run("tp 0.5 64 -1", "use 0 64 0");
        FenmenexLift plugin = FenmenexLift.INSTANCE;
        // The ride is taken before stop, because stopping is expected to empty the rides map, mark
        // the ride finished and cancel its scheduled task.
        FenmenexLift.Ride ride = plugin.rides.values().iterator().next();
        stop();
        assertTrue(plugin.rides.isEmpty());
        assertTrue(ride.finished);
        assertTrue(ride.task.isCancelled());
    }
}
