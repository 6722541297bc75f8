package graphics;

/**
 * GL render state. HeartGame builds one and drops it, and nothing reads it, so it holds nothing:
 * the scene sets its GL state itself each frame.
 */
public class RenderState {
}
