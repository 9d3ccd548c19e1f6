/*
 * Returns the picture id stored on the program; a null program throws.
 */
package unnamed;

/**
 * Picture resources of the programs.
 */
public final class ProgramImages {
    public static int forProgram(DeviceProgram program) {
        return program.picture;
    }
}
