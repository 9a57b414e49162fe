/*
 * Type of GameScreen.currentScene; the game keeps no scene data in it.
 */
public final class Scene {
}
