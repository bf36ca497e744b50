package app.mixer.strip;

/**
 * Connection kinds. The comment on each constant gives its meaning.
 */
public enum ConnectType {
    ConnectType_Default ,//通常接続
    ConnectType_Resume, //自動復帰接続
    ConnectType_Offline, //オフライン
    ConnectType_Reconnect, //再接続
}
