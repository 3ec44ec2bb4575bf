/*
 * Callbacks a SyncEngine raises around one sync run: its start and end, any error, and debug text.
 */
package dorleno;

public interface SyncEngineListener {

    public void onError(SyncEngine engine, Exception ex);

    public void onDebug(SyncEngine engine, String message);

    public void onSyncStart(SyncEngine engine);

    public void onSyncEnd(SyncEngine engine);
}
