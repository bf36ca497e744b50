/*
 * Enumerates the model name constants, with EModelName_None for when none applies.
 */
package app.mixer.strip;

public enum ModelName {
    EModelName_None,
    EModelName_TF,
    EModelName_CL,
    EModelName_QL,
    EModelName_DSP_R10,
    EModelName_DSP_CSDR7,
    EModelName_DSP_RXEX,
    EModelName_DSP_EX;

    private ModelName() {
    }
}
