/*
 * Enumerates three bus types, declared in the order aux, mix, matrix.
 */
package app.mixer.strip;

public enum BusType {
    BusTypeAux,
    BusTypeMix,
    BusTypeMatrix
}
