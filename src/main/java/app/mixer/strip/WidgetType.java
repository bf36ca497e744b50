/*
 * Names the fader and on-switch widgets of channel and group strips.
 */
package app.mixer.strip;

public enum WidgetType
{
    EWidgetTypeChannelFader,
    EWidgetTypeChannelOn,
    EWidgetTypeGroupFader,
    EWidgetTypeGroupOn
}
