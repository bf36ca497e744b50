/*
 * Enumerates four syncing types: none, device connect, scene recall and group info update.
 */
package app.mixer.strip;

public enum SyncType {
    SyncingType_None,
    SyncingType_DeviceConnect,
    SyncingType_SceneRecall,
    SyncingType_GroupInfoUpdate
}
