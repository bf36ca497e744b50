/*
 * Lists twenty message kinds as plain constants with no fields or behaviour.
 */
package app.mixer.strip;

/**
 * Ordinals follow declaration order, so inserting or reordering constants shifts the ordinal of
 * every constant after that point.
 */
public enum MessageType {
    k_messageType_connected,
    k_messageType_disconnected,
    k_messageType_versionFailed,
    k_messageType_busInformation,
    k_messageType_synced,
    k_messageType_rawValueAndString,
    k_messageType_rawValueAndStringAll,
    k_messageType_normalizedAndString,
    k_messageType_rawValue,
    k_messageType_rawValueAll,
    k_messageType_normalized,
    k_messageType_string,
    k_messageType_sscurrent,
    k_messageType_ssInfo,
    k_messageType_ssUpdate,
    k_messageType_event,
    k_messageType_presetWillRecall,
    k_messageType_presetRecalled,
    k_messageType_emergency,
    k_messageType_meter
}
