// Stand-in for Minecraft's net.minecraft.client.CameraType: only the members the program calls.
package net.minecraft.client;

/** Where the camera sits: in the player's eyes, behind, or in front looking back. */
public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
