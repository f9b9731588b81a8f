package app.effects;

/**
 * Receives progress, selection, game-over and cancel notifications from a UI component.
 */
public interface Callback {
    public void onProgress(int percent);
    public void onSelect(int index);
    public void onGameOver(int score, int level);
    public void onGameOver(int score, int level, boolean completed);
    public void onCancel();
}
