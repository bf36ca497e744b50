/*
 * Tells a single channel strip apart from a group strip holding sub-strips.
 */
package app.mixer.strip;

public enum StripType
{
    EStripTypeChannel,
    EStripTypeGroup
}
