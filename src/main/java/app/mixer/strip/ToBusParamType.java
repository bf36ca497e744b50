/*
 * Enumerates three to-bus parameter types: level, on and pan.
 */
package app.mixer.strip;

public enum ToBusParamType {
    ToBusParamTypeLevel,
    ToBusParamTypeOn,
    ToBusParamTypePan
}
