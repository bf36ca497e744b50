package app.mixer.strip;

/**
 * Constant order fixes ordinal(), so inserting or reordering changes the value of later constants.
 */
public enum ChannelType {
     EChannelTypeInput,                     // チャンネル・
     EChannelTypeStereoIn,                  // ステレオ・インプット
     EChannelTypeFxReturn,                  // FXリターン
     EChannelTypeGroupBus,                  // グループ
     EChannelTypeMixBus,                    // MIX
     EChannelTypeStMono,                    // STEREO / MONO
     EChannelTypeMaster,                    // MASTER
     EChannelTypeChLink,                    // CH LINK
     EChannelTypeNetWork                    // ネットワーク
}
