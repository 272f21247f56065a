/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.protocol;

/** A player's movement settings, as sent to the client. */
public class MovementSettings {

    public float mass = 1f;
    public float baseSpeed = 5.5f;
    public float jumpForce = 11.8f;
    public FlyMode fly = FlyMode.Enabled;

    public MovementSettings copy() {
        MovementSettings out = new MovementSettings();
        out.mass = mass;
        out.baseSpeed = baseSpeed;
        out.jumpForce = jumpForce;
        out.fly = fly;
        return out;
    }

    @Override
    public String toString() {
        return "speed " + baseSpeed + " jump " + jumpForce + " fly " + fly;
    }
}
