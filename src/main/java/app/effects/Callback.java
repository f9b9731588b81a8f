package app.effects;

/**
 * Receives progress, selection, move and cancel notifications from a UI component.
 */
public interface Callback {
    public void onProgress(int percent);
    public void onSelect(int index);
    public void onMove(int from, int to);
    public void onMoveConfirm(int index, int token, boolean isFinal);
    public void onCancel();
}
