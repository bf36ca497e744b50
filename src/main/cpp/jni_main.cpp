// JNI glue: caches ControllerFacade and its static callbacks while on a Java thread (JNI_OnLoad runs in the
// class loader that called System.loadLibrary), so native threads can call back without FindClass.
#include "native.h"

namespace {
JavaVM *g_vm = nullptr;
jclass g_cls = nullptr;
jmethodID g_didMessageReceive, g_deviceDiscovered, g_update, g_updateMeter, g_updateScene, g_updateLink;
thread_local bool t_attached = false;

jmethodID staticMethod(JNIEnv *env, const char *name, const char *sig) {
    jmethodID id = env->GetStaticMethodID(g_cls, name, sig);
    if (env->ExceptionCheck()) env->ExceptionClear();
    return id;
}

void cacheClass(JNIEnv *env, jclass cls) {
    g_cls = (jclass) env->NewGlobalRef(cls);
    g_didMessageReceive = staticMethod(env, "didMessageReceive", "(ILjava/lang/String;ILjava/lang/String;I)V");
    g_deviceDiscovered = staticMethod(env, "deviceDiscovered",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
    g_update = staticMethod(env, "update",
            "(Ljava/lang/String;ILjava/lang/String;ILjp/co/dalratix/pa/monitormix/ParamsObserverInterface;)V");
    g_updateMeter = staticMethod(env, "updateMeter",
            "(Ljava/lang/String;BBLjp/co/dalratix/pa/monitormix/MeterObserverInterface;)V");
    g_updateScene = staticMethod(env, "updateScene",
            "(Ljava/lang/String;Ljava/lang/String;Ljp/co/dalratix/pa/monitormix/SceneObserverInterface;)V");
    g_updateLink = staticMethod(env, "updateLink", "(Ljava/lang/String;II)V");
}

// UTF-8 (console text) to a Java string, through UTF-16 so any byte sequence is safe
jstring toJ(JNIEnv *env, const std::string &s) {
    std::vector<jchar> out;
    out.reserve(s.size());
    for (size_t i = 0; i < s.size();) {
        unsigned char c = s[i];
        unsigned int cp;
        int n;
        if (c < 0x80) { cp = c; n = 1; }
        else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; n = 2; }
        else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; n = 3; }
        else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; n = 4; }
        else { out.push_back(0xFFFD); i++; continue; }
        if (i + n > s.size()) { out.push_back(0xFFFD); break; }
        bool ok = true;
        for (int k = 1; k < n; k++) {
            unsigned char d = s[i + k];
            if ((d & 0xC0) != 0x80) { ok = false; break; }
            cp = (cp << 6) | (d & 0x3F);
        }
        if (!ok) { out.push_back(0xFFFD); i++; continue; }
        i += n;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out.push_back((jchar) (0xD800 + (cp >> 10)));
            out.push_back((jchar) (0xDC00 + (cp & 0x3FF)));
        } else {
            out.push_back((jchar) cp);
        }
    }
    return env->NewString(out.data(), (jsize) out.size());
}

void checkException(JNIEnv *env) {
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}
}  // namespace

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *) {
    g_vm = vm;
    JNIEnv *env = nullptr;
    if (vm->GetEnv((void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    jclass cls = env->FindClass("jp/co/dalratix/pa/monitormix/ControllerFacade");
    if (cls == nullptr) {
        env->ExceptionClear();
    } else {
        cacheClass(env, cls);
        env->DeleteLocalRef(cls);
    }
    return JNI_VERSION_1_6;
}

void ensureClass(JNIEnv *env, jclass cls) {
    if (g_cls == nullptr && cls != nullptr) cacheClass(env, cls);
}

JNIEnv *attachEnv() {
    JNIEnv *env = nullptr;
    if (g_vm == nullptr) return nullptr;
    if (g_vm->GetEnv((void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if (g_vm->AttachCurrentThreadAsDaemon((void **) &env, nullptr) != JNI_OK) return nullptr;
        t_attached = true;
    }
    return env;
}

void detachThread() {
    if (t_attached && g_vm != nullptr) {
        g_vm->DetachCurrentThread();
        t_attached = false;
    }
}

std::string jstr(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const jchar *c = env->GetStringChars(s, nullptr);
    jsize n = env->GetStringLength(s);
    std::string out;
    for (jsize i = 0; i < n; i++) {
        unsigned int cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        if (cp < 0x80) {
            out += (char) cp;
        } else if (cp < 0x800) {
            out += (char) (0xC0 | (cp >> 6));
            out += (char) (0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += (char) (0xE0 | (cp >> 12));
            out += (char) (0x80 | ((cp >> 6) & 0x3F));
            out += (char) (0x80 | (cp & 0x3F));
        } else {
            out += (char) (0xF0 | (cp >> 18));
            out += (char) (0x80 | ((cp >> 12) & 0x3F));
            out += (char) (0x80 | ((cp >> 6) & 0x3F));
            out += (char) (0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

void postMessage(JNIEnv *env, int type, const std::string &source, int argc, const std::string &second, int last) {
    if (env == nullptr || g_cls == nullptr || g_didMessageReceive == nullptr) return;
    jstring a = toJ(env, source), b = toJ(env, second);
    env->CallStaticVoidMethod(g_cls, g_didMessageReceive, (jint) type, a, (jint) argc, b, (jint) last);
    checkException(env);
    env->DeleteLocalRef(a);
    env->DeleteLocalRef(b);
}

void callDeviceDiscovered(JNIEnv *env, const std::string &name, const std::string &model, const std::string &ip,
                          const std::string &mac, bool full) {
    if (env == nullptr || g_cls == nullptr || g_deviceDiscovered == nullptr) return;
    jstring a = toJ(env, name), b = toJ(env, model), c = toJ(env, ip), d = toJ(env, mac);
    env->CallStaticVoidMethod(g_cls, g_deviceDiscovered, a, b, c, d, (jboolean) full);
    checkException(env);
    env->DeleteLocalRef(a);
    env->DeleteLocalRef(b);
    env->DeleteLocalRef(c);
    env->DeleteLocalRef(d);
}

void callUpdate(JNIEnv *env, const std::string &address, int number, const std::string &text, int flag, jobject ob) {
    if (env == nullptr || g_cls == nullptr || g_update == nullptr) return;
    jstring a = toJ(env, address), t = toJ(env, text);
    env->CallStaticVoidMethod(g_cls, g_update, a, (jint) number, t, (jint) flag, ob);
    checkException(env);
    env->DeleteLocalRef(a);
    env->DeleteLocalRef(t);
}

void callUpdateMeter(JNIEnv *env, const std::string &address, int left, int right, jobject ob) {
    if (env == nullptr || g_cls == nullptr || g_updateMeter == nullptr) return;
    jstring a = toJ(env, address);
    env->CallStaticVoidMethod(g_cls, g_updateMeter, a, (jbyte) left, (jbyte) right, ob);
    checkException(env);
    env->DeleteLocalRef(a);
}

void callUpdateScene(JNIEnv *env, const std::string &sceneNo, const std::string &name, jobject ob) {
    if (env == nullptr || g_cls == nullptr || g_updateScene == nullptr) return;
    jstring a = toJ(env, sceneNo), b = toJ(env, name);
    env->CallStaticVoidMethod(g_cls, g_updateScene, a, b, ob);
    checkException(env);
    env->DeleteLocalRef(a);
    env->DeleteLocalRef(b);
}

void callUpdateLink(JNIEnv *env, const std::string &address, int channel, int link) {
    if (env == nullptr || g_cls == nullptr || g_updateLink == nullptr) return;
    jstring a = toJ(env, address);
    env->CallStaticVoidMethod(g_cls, g_updateLink, a, (jint) channel, (jint) link);
    checkException(env);
    env->DeleteLocalRef(a);
}
