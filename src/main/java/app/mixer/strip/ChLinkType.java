/*
 * Enumerates two channel link types, input and output.
 */
package app.mixer.strip;

public enum ChLinkType {
    ChLinkTypeInput,
    ChLinkTypeOutput
}
