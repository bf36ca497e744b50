/*
 * Names the eleven kinds of master parameter, among them level, on, color, name, balance, pan link
 * and role.
 */
package app.mixer.strip;

public enum MasterParameterType
{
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
    ParameterTypeMasterRole
}
