/*
 * Lists the kinds of parameter handled: per-channel label, role, level, on and pan values; their
 * master-bus counterparts; and channel link, mixing mode, password and meter. Declaration order
 * fixes each constant's ordinal.
 */
package app.mixer.strip;

public enum ParameterType
{
    ParameterTypeLabelColor,
    ParameterTypeLabelIcon,
    ParameterTypeLabelCategory,
    ParameterTypeLabelName,
    ParameterTypeRole,
    ParameterTypeLevel,
    ParameterTypeOn,
    ParameterTypePan,
    ParameterTypeMasterBusType,
    ParameterTypeMasterMixMinusOwnerInputChannel,
    ParameterTypeMasterLevel,
    ParameterTypeMasterOn,
    ParameterTypeMasterColor,
    ParameterTypeMasterIcon,
    ParameterTypeMasterCategory,
    ParameterTypeMasterName,
    ParameterTypeMasterBalance,
    ParameterTypeMasterPanLink,
    ParameterTypeMasterRole,
    ParameterTypeChLink,
    ParameterTypeMixingMode,
    ParameterTypePassword,
    ParameterTypeMeter;
}
