// native-lib: the app's own logic behind ControllerFacade's native methods.
// jni_main.cpp: class/method cache and the calls back into ControllerFacade.
// model.cpp:    state, strip manager, addresses, observers, bus cache, offline data.
// net.cpp:      discovery (UDP), the console connection (TCP) and the line protocol.
#pragma once

#include <jni.h>
#include <mutex>
#include <string>
#include <vector>

#define JNI_FN(name) Java_jp_co_dalratix_pa_monitormix_ControllerFacade_##name

// MessageType ordinals (app.mixer.strip.MessageType)
enum {
    MSG_CONNECTED = 0,
    MSG_DISCONNECTED = 1,
    MSG_VERSION_FAILED = 2,
    MSG_BUS_INFORMATION = 3,
    MSG_SYNCED = 4,
    MSG_SSCURRENT = 12,
    MSG_SSINFO = 13,
    MSG_SSUPDATE = 14,
    MSG_EVENT = 15,
    MSG_PRESET_WILL_RECALL = 16,
    MSG_PRESET_RECALLED = 17
};

// ---- jni_main.cpp
JNIEnv *attachEnv();                       // env of the calling thread, attaching it as a daemon if needed
void detachThread();                       // detach a thread attached by attachEnv
void ensureClass(JNIEnv *env, jclass cls); // cache ControllerFacade if JNI_OnLoad could not
std::string jstr(JNIEnv *env, jstring s);  // "" for null
void postMessage(JNIEnv *env, int type, const std::string &source, int argc, const std::string &second, int last);
void callDeviceDiscovered(JNIEnv *env, const std::string &name, const std::string &model, const std::string &ip,
                          const std::string &mac, bool full);
void callUpdate(JNIEnv *env, const std::string &address, int number, const std::string &text, int flag, jobject ob);
void callUpdateMeter(JNIEnv *env, const std::string &address, int left, int right, jobject ob);
void callUpdateScene(JNIEnv *env, const std::string &sceneNo, const std::string &name, jobject ob);
void callUpdateLink(JNIEnv *env, const std::string &address, int channel, int link);

// ---- model.cpp
extern std::recursive_mutex g_model;       // guards everything in model.cpp
struct ChannelInfo {
    int total = 0, inputs = 0, auxTotal = 0, mixTotal = 0, aux = 0, mix = 0, matrix = 0;
};
struct BusEntry {
    std::string color, icon, role, name;
};
// bus cache filled by the protocol (businfo .. businfo end)
void setBusCache(const ChannelInfo &info, const std::vector<BusEntry> &buses, bool surround);
void clearDemoBusCache();
void setSurround(bool surround);
// a value for an address: internal effects, then update() for each observer (flag 0 reply/sync, 1 notify)
void deliverValue(JNIEnv *env, const std::string &address, int value, const std::string &text, int flag);
void deliverMeter(JNIEnv *env, const std::string &address, int left, int right);
std::vector<std::string> syncAddresses();  // registered parameter addresses plus the internal ones
bool isOfflineDemo();
void setConnectedModel(const std::string &model);
void repushOfflineValues(JNIEnv *env);
bool answerOfflineGet(JNIEnv *env, const std::string &address);

// ---- net.cpp
bool sessionSend(const std::string &line);  // false when no connection
bool sessionLive();
