// The app's model: connection state, strip manager (ids, groups, order), master strip, parameter addresses,
// observers, the bus cache, channel links and the offline demo store. Every entry point runs on the UI thread
// except deliverValue/deliverMeter (network thread); all state is guarded by g_model, and calls into Java are
// made with the lock released.
#include "native.h"

#include <algorithm>
#include <atomic>
#include <map>
#include <set>
#include <unordered_map>

std::recursive_mutex g_model;

namespace {
typedef std::lock_guard<std::recursive_mutex> Lock;

const int ICON_BLANK = 55;
const int COLOR_COUNT = 11;

// StripColor constant names, lower case, in ordinal (= ColorId) order
const char *kColors[COLOR_COUNT] = {"blue", "pink", "red", "orange", "yellow", "navy", "sky", "green", "lime",
                                    "white", "off"};
// ChannelIcon display names by IconType ordinal
const char *kIcons[ICON_BLANK + 1] = {
        "Kick", "Snare", "Hi-Hat", "TomTom", "FloorTom", "Cymbal", "Drumkit", "Perc.", "Mallets", "A.Bass",
        "E.Bass", "BassAmp", "A.Guitar", "E.Guitar", "GuitarAmp", "Trumpet", "Trombone", "Saxophone", "Flute",
        "Strings", "Piano", "Organ", "Keyboard", "Male", "Female", "Choir", "DynamicMic", "CondenserMic",
        "InstMic", "WirelessMic", "Headset", "SpeechMic", "DirectBox", "Foh", "Speaker", "SubWoofer", "Wedge",
        "In-Ear", "Monitor", "Effect", "Processor", "Media1", "Media2", "Media3", "Video", "Mixer", "PC",
        "Audience", "ArrowLeft", "ArrowRight", "Exclamation", "Smile", "Money", "Star1", "Star2", "Blank"};
const char *kChannelKinds[6] = {"InCh", "StIn", "FxRtn", "Group", "Mix", "StMono"};
const char *kBusKinds[3] = {"Aux", "Mix", "Mtrx"};
const char *kToBusParams[3] = {"Level", "On", "Pan"};
const char *kInputParams[5] = {"Label/Color", "Label/Icon", "Label/Category", "Label/Name", "Role"};
const char *kOutputParams[11] = {"BusType", "MixMinusOwner", "Level", "On", "Label/Color", "Label/Icon",
                                 "Label/Category", "Label/Name", "Balance", "PanLink", "Role"};
const char *kModels[] = {"TF1", "TF3", "TF5", "TF-RACK", "CL1", "CL3", "CL5", "QL1", "QL5"};

int colorFromLabel(const std::string &text) {
    std::string t = text;
    for (auto &c : t) c = (char) tolower((unsigned char) c);
    for (int i = 0; i < COLOR_COUNT; i++)
        if (t == kColors[i]) return i;
    return 0;
}

int iconFromName(const std::string &text) {
    for (int i = 0; i <= ICON_BLANK; i++)
        if (text == kIcons[i]) return i;
    if (text == "DrumKit") return 6;
    if (text == "Subwoofer") return 35;
    if (text == "Effector") return 39;
    return ICON_BLANK;
}

bool isStereoRole(const std::string &role) { return role == "StereoL" || role == "StereoR"; }

// ---- state
std::atomic<int> g_state(0);  // ConnectionState ordinal, 0 = offline
std::string g_modelName;
bool g_managerExists = false;
int g_managerBusType = 0;       // BusType ordinal of the strip manager
int g_syncBusType = 0;          // prepareSync: BusType ordinal
int g_syncBusIndex = -1;        // prepareSync: index over AUX, MIX, MATRIX
std::string g_busTypeText;      // master bus type text (FIXED / MIXMINUS / VARIABLE)
bool g_panLink = false;
bool g_surround = false;

// per channel attributes, as the console reports them
struct Label {
    std::string name, category, role = "Mono";
    int color = 0, icon = ICON_BLANK;
    bool stereo = false;
};
std::map<std::pair<int, int>, Label> g_labels;

struct Strip {
    int id = 0, type = 0, ct = 0, ch = 0;
    std::string idText;          // channel: the ID label (XML StripID)
    std::string name;            // group: its name
    int color = 0, icon = ICON_BLANK;
    std::vector<Strip> members;  // group: member channel strips in display order
};
std::vector<Strip> g_strips;
int g_nextId = 1;

struct Master {
    std::string name, displayName;
    int icon = ICON_BLANK, color = 0;
    bool stereo = false;
} g_master;

bool g_busValid = false, g_busDemo = false;
ChannelInfo g_chInfo;
std::vector<BusEntry> g_buses;

std::unordered_map<std::string, std::vector<jobject>> g_params, g_meters;
std::vector<jobject> g_sceneObs;

enum { K_LABEL, K_TOBUS, K_OUTPUT, K_MIXMODE, K_PASSWORD, K_LINK, K_METER };
struct AddrInfo {
    int kind, ct, param, ch;
};
std::unordered_map<std::string, AddrInfo> g_addr;

std::unordered_map<std::string, std::pair<int, std::string>> g_values;  // last value per address
std::set<int> g_mixMinusOwners;                                          // input channels owning the mix-minus bus
std::map<std::pair<int, int>, int> g_links;                              // (ct, ch) -> link id

// ---- addresses
std::string defaultIdText(int ct, int ch) {
    static const char *prefix[6] = {"CH", "ST", "FX", "GR", "MIX", ""};
    if (ct == 5) {
        static const char *stm[3] = {"STL", "STR", "MONO"};
        return (ch >= 0 && ch < 3) ? stm[ch] : "ST" + std::to_string(ch + 1);
    }
    if (ct < 0 || ct > 5) return std::to_string(ch + 1);
    return prefix[ct] + std::to_string(ch + 1);
}

int busNoInKind() {
    int no = g_syncBusIndex;
    if (g_busValid) {
        if (g_syncBusType == 1) no -= g_chInfo.aux;
        else if (g_syncBusType == 2) no -= g_chInfo.aux + g_chInfo.mix;
    }
    return no;
}

const char *busKind() { return kBusKinds[(g_syncBusType >= 0 && g_syncBusType < 3) ? g_syncBusType : 0]; }

std::string remember(const std::string &addr, int kind, int ct, int param, int ch) {
    g_addr[addr] = AddrInfo{kind, ct, param, ch};
    return addr;
}

std::string addrInput(int ct, int pt, int ch) {
    if (ct < 0 || ct > 5 || pt < 0 || pt > 4) return "";
    return remember(std::string("MIXER:Current/") + kChannelKinds[ct] + "/" + kInputParams[pt] + "/" +
                    std::to_string(ch), K_LABEL, ct, pt, ch);
}

std::string addrInputToBus(int ct, int pt, int ch) {
    if (ct < 0 || ct > 5 || pt < 0 || pt > 2) return "";
    return remember(std::string("MIXER:Current/") + kChannelKinds[ct] + "/To" + busKind() + "/" + kToBusParams[pt] +
                    "/" + std::to_string(ch) + "/" + std::to_string(busNoInKind()), K_TOBUS, ct, pt, ch);
}

std::string addrOutput(int mt, int ch) {
    if (mt < 0 || mt > 10) return "";
    std::string a = std::string("MIXER:Current/") + busKind() + "/" + kOutputParams[mt] + "/" +
                    std::to_string(busNoInKind());
    if (mt == 1) a += "/" + std::to_string(ch);
    return remember(a, K_OUTPUT, 6, mt, mt == 1 ? ch : 0);
}

std::string addrOutputToBus(int pt) {
    if (pt < 0 || pt > 2) return "";
    static const int asOutput[3] = {2, 3, -1};
    return remember(std::string("MIXER:Current/") + busKind() + "/" + kToBusParams[pt] + "/" +
                    std::to_string(busNoInKind()), K_OUTPUT, 6, asOutput[pt], 0);
}

std::string addrMixingMode() { return remember("MIXER:Current/System/MixingMode", K_MIXMODE, 8, 20, 0); }
std::string addrPassword() { return remember("MIXER:Current/System/Password", K_PASSWORD, 8, 21, 0); }

std::string addrLink(int linkType, int ct, int ch) {
    if (ct < 0 || ct > 5 || linkType < 0 || linkType > 1) return "";
    return remember(std::string("MIXER:Current/") + kChannelKinds[ct] + "/Link/" + std::to_string(ch), K_LINK, ct,
                    linkType, ch);
}

std::string addrMeter() {
    return remember(std::string("MIXER:Current/") + busKind() + "/Meter/" + std::to_string(busNoInKind()), K_METER,
                    6, 22, 0);
}

// ---- strips
Label &labelOf(int ct, int ch) {
    auto key = std::make_pair(ct, ch);
    auto it = g_labels.find(key);
    if (it == g_labels.end()) {
        Label l;
        l.name = defaultIdText(ct, ch);
        it = g_labels.emplace(key, l).first;
    }
    return it->second;
}

Strip makeChannel(int ct, int ch, const std::string &idText) {
    Strip s;
    s.id = g_nextId++;
    s.type = 0;
    s.ct = ct;
    s.ch = ch;
    s.idText = idText.empty() ? defaultIdText(ct, ch) : idText;
    labelOf(ct, ch);
    return s;
}

// channels that can feed the managed bus, in default order
std::vector<std::pair<int, int>> validChannels() {
    std::vector<std::pair<int, int>> v;
    if (!g_busValid) return v;
    if (g_managerBusType == 2) {
        for (int i = 0; i < g_chInfo.aux + g_chInfo.mix; i++) v.emplace_back(4, i);
        for (int i = 0; i < 3; i++) v.emplace_back(5, i);
    } else {
        for (int i = 0; i < g_chInfo.inputs; i++) v.emplace_back(0, i);
    }
    return v;
}

struct Loc {
    int top = -1, member = -1;
};

bool locate(int id, Loc &loc) {
    for (size_t i = 0; i < g_strips.size(); i++) {
        if (g_strips[i].id == id) {
            loc.top = (int) i;
            loc.member = -1;
            return true;
        }
        const auto &m = g_strips[i].members;
        for (size_t j = 0; j < m.size(); j++) {
            if (m[j].id == id) {
                loc.top = (int) i;
                loc.member = (int) j;
                return true;
            }
        }
    }
    return false;
}

Strip *findStrip(int id) {
    Loc l;
    if (!locate(id, l)) return nullptr;
    return l.member < 0 ? &g_strips[l.top] : &g_strips[l.top].members[l.member];
}

Strip detach(const Loc &l) {
    Strip s;
    if (l.member < 0) {
        s = g_strips[l.top];
        g_strips.erase(g_strips.begin() + l.top);
    } else {
        auto &m = g_strips[l.top].members;
        s = m[l.member];
        m.erase(m.begin() + l.member);
    }
    return s;
}

void removeEmptyGroups() {
    g_strips.erase(std::remove_if(g_strips.begin(), g_strips.end(),
                                  [](const Strip &s) { return s.type == 1 && s.members.empty(); }),
                   g_strips.end());
}

// members of a moved strip: itself, or a group's members (groups never nest)
std::vector<Strip> flatten(const Strip &s) {
    if (s.type == 1) return s.members;
    return std::vector<Strip>{s};
}

struct Slot {
    int id, type, ct, ch;
    std::string idText, name, role;
    int color, icon;
    bool stereo;
};

Slot slotOf(const Strip &s) {
    Slot o;
    o.id = s.id;
    o.type = s.type;
    if (s.type == 1) {
        o.ct = s.members.empty() ? 0 : s.members[0].ct;
        o.ch = s.members.empty() ? 0 : s.members[0].ch;
        o.idText = "";
        o.name = s.name;
        o.role = "Mono";
        o.color = s.color;
        o.icon = s.icon;
        o.stereo = false;
    } else {
        const Label &l = labelOf(s.ct, s.ch);
        o.ct = s.ct;
        o.ch = s.ch;
        o.idText = s.idText;
        o.name = l.name;
        o.role = l.role;
        o.color = l.color;
        o.icon = l.icon;
        o.stereo = l.stereo;
    }
    if (o.ct < 0 || o.ct > 8) o.ct = 0;
    if (o.color < 0 || o.color >= COLOR_COUNT) o.color = 0;
    if (o.icon < 0 || o.icon > ICON_BLANK) o.icon = ICON_BLANK;
    return o;
}

std::vector<Slot> slotsOf(const Strip &s) {
    std::vector<Slot> v{slotOf(s)};
    for (const auto &m : s.members) v.push_back(slotOf(m));
    return v;
}

void setString(JNIEnv *env, jobjectArray arr, int i, const std::string &s) {
    jstring j = env->NewStringUTF(s.c_str());
    env->SetObjectArrayElement(arr, i, j);
    env->DeleteLocalRef(j);
}

void setInt(JNIEnv *env, jintArray arr, int i, int v) {
    jint x = v;
    env->SetIntArrayRegion(arr, i, 1, &x);
}

int len(JNIEnv *env, jarray a) { return a == nullptr ? 0 : env->GetArrayLength(a); }

std::string stringAt(JNIEnv *env, jobjectArray arr, int i) {
    jstring j = (jstring) env->GetObjectArrayElement(arr, i);
    std::string s = jstr(env, j);
    env->DeleteLocalRef(j);
    return s;
}

bool fillSlots(JNIEnv *env, const std::vector<Slot> &slots, jintArray stripId, jintArray stripType,
               jintArray channelType, jintArray sliIndex, jobjectArray name, jobjectArray itemId, jobjectArray role,
               jintArray colorId, jintArray iconNo, jbooleanArray isStereo) {
    for (int i = 0; i < (int) slots.size(); i++) {
        const Slot &s = slots[i];
        if (stripId && i < len(env, stripId)) setInt(env, stripId, i, s.id);
        if (stripType && i < len(env, stripType)) setInt(env, stripType, i, s.type);
        if (channelType && i < len(env, channelType)) setInt(env, channelType, i, s.ct);
        if (sliIndex && i < len(env, sliIndex)) setInt(env, sliIndex, i, s.ch);
        if (name && i < len(env, name)) setString(env, name, i, s.idText);
        if (itemId && i < len(env, itemId)) setString(env, itemId, i, s.name);
        if (role && i < len(env, role)) setString(env, role, i, s.role);
        if (colorId && i < len(env, colorId)) setInt(env, colorId, i, s.color);
        if (iconNo && i < len(env, iconNo)) setInt(env, iconNo, i, s.icon);
        if (isStereo && i < len(env, isStereo)) {
            jboolean b = s.stereo;
            env->SetBooleanArrayRegion(isStereo, i, 1, &b);
        }
    }
    return true;
}

std::vector<int> intArray(JNIEnv *env, jintArray a) {
    std::vector<int> v(len(env, a));
    if (!v.empty()) env->GetIntArrayRegion(a, 0, (jsize) v.size(), (jint *) v.data());
    return v;
}

std::vector<jobject> localRefs(JNIEnv *env, const std::vector<jobject> &refs) {
    std::vector<jobject> v;
    for (jobject o : refs) v.push_back(env->NewLocalRef(o));
    return v;
}

void addObserver(JNIEnv *env, std::unordered_map<std::string, std::vector<jobject>> &map, jstring address,
                 jobject ob) {
    if (ob == nullptr) return;
    std::string a = jstr(env, address);
    Lock lock(g_model);
    map[a].push_back(env->NewGlobalRef(ob));
}

void removeObserver(JNIEnv *env, std::unordered_map<std::string, std::vector<jobject>> &map, jstring address,
                    jobject ob) {
    std::string a = jstr(env, address);
    Lock lock(g_model);
    auto it = map.find(a);
    if (it == map.end()) return;
    auto &v = it->second;
    for (size_t i = 0; i < v.size(); i++) {
        if (env->IsSameObject(v[i], ob)) {
            env->DeleteGlobalRef(v[i]);
            v.erase(v.begin() + i);
            break;
        }
    }
    if (v.empty()) map.erase(it);
}

// ---- offline demo: a 16 input console with 20 AUX buses, AUX 9/10 a stereo pair
struct DemoChannel {
    const char *name, *category;
    int icon, color;
    const char *role;
};
const DemoChannel kDemo[16] = {
        {"Kick", "Drums", 0, 2, "Mono"},        {"Snare", "Drums", 1, 2, "Mono"},
        {"Hi-Hat", "Drums", 2, 2, "Mono"},      {"Tom", "Drums", 3, 2, "Mono"},
        {"F.Tom", "Drums", 4, 2, "Mono"},       {"OH L", "Drums", 5, 2, "StereoL"},
        {"OH R", "Drums", 5, 2, "StereoR"},     {"Bass", "Bass", 10, 3, "Mono"},
        {"E.Gtr", "Guitar", 13, 5, "Mono"},     {"A.Gtr", "Guitar", 12, 5, "Mono"},
        {"Keys L", "Keys", 22, 7, "StereoL"},   {"Keys R", "Keys", 22, 7, "StereoR"},
        {"Vocal", "Vocal", 23, 1, "Mono"},      {"Cho 1", "Vocal", 24, 1, "Mono"},
        {"Cho 2", "Vocal", 24, 1, "Mono"},      {"MC", "MC", 31, 9, "Mono"}};
const int kDemoLevels[16] = {-500, -700, -1500, -1000, -1000, -1800, -1800, -300,
                             0, -600, -900, -900, 500, -400, -400, -32768};
const int DEMO_AUX = 20;

void setDemoBusCache() {
    ChannelInfo info;
    info.inputs = info.total = 16;
    info.aux = info.auxTotal = DEMO_AUX;
    std::vector<BusEntry> buses;
    for (int i = 0; i < DEMO_AUX; i++) {
        BusEntry b;
        if (i == 8 || i == 9) {
            b = BusEntry{"navy", "E.Guitar", i == 8 ? "StereoL" : "StereoR", "E.Guitar"};
        } else if (i >= 10) {
            b = BusEntry{"sky", "In-Ear", (i % 2 == 0) ? "StereoL" : "StereoR", "IEM " + std::to_string((i - 8) / 2)};
        } else {
            b = BusEntry{"green", "Wedge", "Mono", "Wedge " + std::to_string(i + 1)};
        }
        buses.push_back(b);
    }
    g_chInfo = info;
    g_buses = buses;
    g_busValid = true;
    g_busDemo = true;
    g_surround = false;
}

void demoValue(const std::string &addr, int v, const std::string &text) {
    if (!addr.empty()) g_values[addr] = std::make_pair(v, text);
}
}  // namespace

// ---- shared with net.cpp
void setBusCache(const ChannelInfo &info, const std::vector<BusEntry> &buses, bool surround) {
    Lock lock(g_model);
    g_chInfo = info;
    g_buses = buses;
    g_busValid = true;
    g_busDemo = false;
    g_surround = surround;
}

void clearDemoBusCache() {
    Lock lock(g_model);
    if (g_busDemo) {
        g_busValid = false;
        g_busDemo = false;
        g_buses.clear();
        g_chInfo = ChannelInfo();
    }
}

void setSurround(bool surround) {
    Lock lock(g_model);
    g_surround = surround;
}

void setConnectedModel(const std::string &model) {
    Lock lock(g_model);
    g_modelName = model;
}

bool isOfflineDemo() {
    Lock lock(g_model);
    return g_busDemo;
}

void deliverValue(JNIEnv *env, const std::string &address, int value, const std::string &text, int flag) {
    std::vector<jobject> obs;
    bool link = false;
    int linkCh = 0;
    {
        Lock lock(g_model);
        g_values[address] = std::make_pair(value, text);
        auto it = g_addr.find(address);
        if (it != g_addr.end()) {
            const AddrInfo &ai = it->second;
            switch (ai.kind) {
                case K_LABEL: {
                    Label &l = labelOf(ai.ct, ai.ch);
                    switch (ai.param) {
                        case 0: l.color = colorFromLabel(text); break;
                        case 1: l.icon = iconFromName(text); break;
                        case 2: l.category = text; break;
                        case 3: l.name = text; break;
                        case 4:
                            l.role = text;
                            l.stereo = isStereoRole(text);
                            break;
                    }
                    break;
                }
                case K_OUTPUT:
                    if (ai.param == 1) {
                        if (value == 1) g_mixMinusOwners.insert(ai.ch);
                        else g_mixMinusOwners.erase(ai.ch);
                    } else if (ai.param == 4) {
                        g_master.color = colorFromLabel(text);
                    } else if (ai.param == 5) {
                        g_master.icon = iconFromName(text);
                    } else if (ai.param == 7) {
                        g_master.displayName = text;
                    }
                    break;
                case K_MIXMODE:
                    g_surround = (value == 1);  // before the observers: they read isSurroundMode
                    break;
                case K_LINK:
                    link = true;
                    linkCh = ai.ch;
                    break;
            }
        }
        auto o = g_params.find(address);
        if (o != g_params.end()) obs = localRefs(env, o->second);
    }
    for (jobject ob : obs) {
        callUpdate(env, address, value, text, flag, ob);
        env->DeleteLocalRef(ob);
    }
    if (link) callUpdateLink(env, address, linkCh, value);
}

void deliverMeter(JNIEnv *env, const std::string &address, int left, int right) {
    std::vector<jobject> obs;
    {
        Lock lock(g_model);
        auto o = g_meters.find(address);
        if (o != g_meters.end()) obs = localRefs(env, o->second);
    }
    for (jobject ob : obs) {
        callUpdateMeter(env, address, left, right, ob);
        env->DeleteLocalRef(ob);
    }
}

std::vector<std::string> syncAddresses() {
    Lock lock(g_model);
    std::vector<std::string> v;
    std::set<std::string> seen;
    auto add = [&](const std::string &a) {
        if (!a.empty() && seen.insert(a).second) v.push_back(a);
    };
    for (const auto &p : g_params) add(p.first);
    add(addrOutput(0, 0));
    add(addrOutput(10, 0));
    add(addrOutput(9, 0));
    add(addrMixingMode());
    add(addrPassword());
    auto linkOf = [&](const Strip &s) {
        if (s.type == 0 && (s.ct == 0 || s.ct == 1)) add(addrLink(0, s.ct, s.ch));
        else if (s.type == 0 && s.ct == 4) add(addrLink(1, s.ct, s.ch));
    };
    for (const auto &s : g_strips) {
        linkOf(s);
        for (const auto &m : s.members) linkOf(m);
    }
    return v;
}

void repushOfflineValues(JNIEnv *env) {
    std::vector<std::pair<std::string, std::pair<int, std::string>>> values;
    {
        Lock lock(g_model);
        for (const auto &v : g_values)
            if (g_params.count(v.first)) values.emplace_back(v.first, v.second);
    }
    for (const auto &v : values) deliverValue(env, v.first, v.second.first, v.second.second, 0);
}

bool answerOfflineGet(JNIEnv *env, const std::string &address) {
    std::pair<int, std::string> v;
    {
        Lock lock(g_model);
        auto it = g_values.find(address);
        if (it == g_values.end()) return false;
        v = it->second;
    }
    deliverValue(env, address, v.first, v.second, 0);
    return true;
}

// ======================================================================= natives
extern "C" {

JNIEXPORT jint JNICALL JNI_FN(jniGetState)(JNIEnv *, jobject) { return g_state.load(); }

JNIEXPORT void JNICALL JNI_FN(jniSetState)(JNIEnv *, jobject, jint state) { g_state.store(state); }

JNIEXPORT void JNICALL JNI_FN(jniSetBusType)(JNIEnv *env, jobject, jstring busType) {
    std::string t = jstr(env, busType);
    Lock lock(g_model);
    g_busTypeText = t;
}

JNIEXPORT void JNICALL JNI_FN(jniSetModelName)(JNIEnv *env, jobject, jstring model) {
    std::string m = jstr(env, model);
    Lock lock(g_model);
    g_modelName = m;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniIsSupportModel)(JNIEnv *env, jobject, jstring model) {
    std::string m = jstr(env, model);
    for (const char *k : kModels)
        if (m == k) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_FN(jniGetModel)(JNIEnv *env, jobject, jstring model) {
    std::string m = jstr(env, model);
    if (m.rfind("TF", 0) == 0) return 1;
    if (m.rfind("CL", 0) == 0) return 2;
    if (m.rfind("QL", 0) == 0) return 3;
    if (m.rfind("DSP", 0) == 0) return 4;
    return 0;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniIsConnectedRivagePM)(JNIEnv *, jobject) {
    Lock lock(g_model);
    return g_modelName.rfind("DSP", 0) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniIsSurroundMode)(JNIEnv *, jobject) {
    Lock lock(g_model);
    return g_surround;
}

JNIEXPORT void JNICALL JNI_FN(jniSetPanLink)(JNIEnv *, jobject, jboolean on) {
    Lock lock(g_model);
    g_panLink = on;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniCanEditPan)(JNIEnv *, jobject, jint, jstring) {
    Lock lock(g_model);
    return !g_panLink;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniCanEditSendOn)(JNIEnv *, jobject, jint id) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s == nullptr || s->type != 0) return JNI_TRUE;
    return !(g_busTypeText == "MIXMINUS" && s->ct == 0 && g_mixMinusOwners.count(s->ch));
}

JNIEXPORT jboolean JNICALL JNI_FN(jniCanEditFader)(JNIEnv *, jobject, jint id) {
    Lock lock(g_model);
    if (g_busTypeText == "FIXED") return JNI_FALSE;  // a group fader sends its members' levels too
    Strip *s = findStrip(id);
    if (s == nullptr || s->type != 0) return JNI_TRUE;
    return !(g_busTypeText == "MIXMINUS" && s->ct == 0 && g_mixMinusOwners.count(s->ch));
}

// ---- strip manager
JNIEXPORT void JNICALL JNI_FN(jniCreateStripManager)(JNIEnv *env, jobject, jint busType, jstring model) {
    std::string m = jstr(env, model);
    Lock lock(g_model);
    g_managerExists = true;
    g_managerBusType = busType;
    g_modelName = m;
    g_strips.clear();
    g_master = Master();
    g_labels.clear();
    g_values.clear();
    g_mixMinusOwners.clear();
    g_links.clear();
    g_busTypeText = "";
    g_panLink = false;
    clearDemoBusCache();
}

JNIEXPORT void JNICALL JNI_FN(jniDeleteStripManager)(JNIEnv *, jobject) {
    Lock lock(g_model);
    g_managerExists = false;
    g_strips.clear();
    g_master = Master();
    clearDemoBusCache();
}

JNIEXPORT void JNICALL JNI_FN(jniClearStripInfo)(JNIEnv *, jobject) {
    Lock lock(g_model);
    g_strips.clear();
}

JNIEXPORT void JNICALL JNI_FN(jniAddStripInfo)(JNIEnv *env, jobject, jint, jint ct, jint ch, jstring idText,
                                                jboolean stereo) {
    std::string t = jstr(env, idText);
    Lock lock(g_model);
    bool known = g_labels.count(std::make_pair((int) ct, (int) ch)) > 0;
    g_strips.push_back(makeChannel(ct, ch, t));
    if (!known) labelOf(ct, ch).stereo = stereo;
}

JNIEXPORT void JNICALL JNI_FN(jniAddGroupStripInfo)(JNIEnv *env, jobject, jintArray, jintArray channelType,
                                                     jintArray index, jobjectArray idTexts, jobjectArray names,
                                                     jintArray color, jintArray icon, jbooleanArray isStereo) {
    std::vector<int> cts = intArray(env, channelType), chs = intArray(env, index), colors = intArray(env, color),
                     icons = intArray(env, icon);
    int n = (int) std::min(cts.size(), chs.size());
    std::vector<std::string> ids(n);
    std::vector<jboolean> stereo(n, JNI_FALSE);
    for (int i = 0; i < n && i < len(env, idTexts); i++)
        ids[i] = stringAt(env, idTexts, i);
    if (n > 0 && len(env, isStereo) >= n) env->GetBooleanArrayRegion(isStereo, 0, n, stereo.data());
    std::string groupName = len(env, names) > 0 ? stringAt(env, names, 0) : "";
    Lock lock(g_model);
    Strip g;
    g.id = g_nextId++;
    g.type = 1;
    g.name = groupName;
    g.color = colors.empty() ? 0 : colors[0];
    g.icon = icons.empty() ? ICON_BLANK : icons[0];
    for (int i = 1; i < n; i++) {
        bool known = g_labels.count(std::make_pair(cts[i], chs[i])) > 0;
        g.members.push_back(makeChannel(cts[i], chs[i], ids[i]));
        if (!known) labelOf(cts[i], chs[i]).stereo = stereo[i];
    }
    g_strips.push_back(g);
}

JNIEXPORT void JNICALL JNI_FN(jniAdjustStripForModel)(JNIEnv *, jobject) {
    Lock lock(g_model);
    std::vector<std::pair<int, int>> valid = validChannels();
    std::set<std::pair<int, int>> validSet(valid.begin(), valid.end()), seen;
    auto keep = [&](Strip &s) {
        if (s.type != 0) return false;
        auto key = std::make_pair(s.ct, s.ch);
        if (!validSet.count(key) || !seen.insert(key).second) return false;
        if (s.idText.empty()) s.idText = defaultIdText(s.ct, s.ch);
        labelOf(s.ct, s.ch);
        return true;
    };
    std::vector<Strip> out;
    for (auto &s : g_strips) {
        if (s.type == 1) {
            std::vector<Strip> members;
            for (auto &m : s.members)
                if (keep(m)) members.push_back(m);
            s.members = members;
            if (s.color < 0 || s.color >= COLOR_COUNT) s.color = 0;
            if (s.icon < 0 || s.icon > ICON_BLANK) s.icon = ICON_BLANK;
            if (!s.members.empty()) out.push_back(s);
        } else if (keep(s)) {
            out.push_back(s);
        }
    }
    for (const auto &c : valid)
        if (!seen.count(c)) out.push_back(makeChannel(c.first, c.second, ""));
    g_strips = out;
}

JNIEXPORT void JNICALL JNI_FN(jniCreateNoGroupStrips)(JNIEnv *, jobject) {
    Lock lock(g_model);
    g_strips.clear();
    for (const auto &c : validChannels()) g_strips.push_back(makeChannel(c.first, c.second, ""));
}

JNIEXPORT void JNICALL JNI_FN(jniCreateOfflineStrips)(JNIEnv *, jobject) {
    Lock lock(g_model);
    setDemoBusCache();
    g_strips.clear();
    for (int i = 0; i < 16; i++) {
        Label &l = labelOf(0, i);
        l.name = kDemo[i].name;
        l.category = kDemo[i].category;
        l.icon = kDemo[i].icon;
        l.color = kDemo[i].color;
        l.role = kDemo[i].role;
        l.stereo = isStereoRole(l.role);
        demoValue(addrInput(0, 0, i), 0, kColors[l.color]);
        demoValue(addrInput(0, 1, i), 0, kIcons[l.icon]);
        demoValue(addrInput(0, 2, i), 0, l.category);
        demoValue(addrInput(0, 3, i), 0, l.name);
        demoValue(addrInput(0, 4, i), 0, l.role);
        demoValue(addrInputToBus(0, 0, i), kDemoLevels[i], std::to_string(kDemoLevels[i]));
        demoValue(addrInputToBus(0, 1, i), i == 15 ? 0 : 1, i == 15 ? "0" : "1");
        int pan = l.role == "StereoL" ? -63 : (l.role == "StereoR" ? 63 : 0);
        demoValue(addrInputToBus(0, 2, i), pan, std::to_string(pan));
    }
    Strip drums;
    drums.id = g_nextId++;
    drums.type = 1;
    drums.name = "Drums";
    drums.color = 2;
    drums.icon = 6;
    for (int i = 0; i < 7; i++) drums.members.push_back(makeChannel(0, i, ""));
    g_strips.push_back(drums);
    for (int i = 7; i < 16; i++) g_strips.push_back(makeChannel(0, i, ""));
    g_busTypeText = "VARIABLE";
    demoValue(addrOutput(0, 0), 0, "VARIABLE");
    demoValue(addrOutput(2, 0), 0, "0");
    demoValue(addrOutput(3, 0), 1, "1");
    demoValue(addrOutput(4, 0), 0, kColors[(g_master.color >= 0 && g_master.color < COLOR_COUNT) ? g_master.color : 0]);
    demoValue(addrOutput(5, 0), 0, kIcons[(g_master.icon >= 0 && g_master.icon <= ICON_BLANK) ? g_master.icon : ICON_BLANK]);
    demoValue(addrOutput(7, 0), 0, g_master.displayName);
    demoValue(addrOutput(8, 0), 0, "0");
    demoValue(addrOutput(9, 0), 0, "0");
    demoValue(addrOutput(10, 0), 0, g_syncBusIndex >= 0 && g_syncBusIndex < (int) g_buses.size()
                                            ? g_buses[g_syncBusIndex].role : "Mono");
}

JNIEXPORT jint JNICALL JNI_FN(jniGetStripVectorSize)(JNIEnv *, jobject) {
    Lock lock(g_model);
    return (jint) g_strips.size();
}

JNIEXPORT jint JNICALL JNI_FN(jniGetStripSizeByIndex)(JNIEnv *, jobject, jint index) {
    Lock lock(g_model);
    if (index < 0 || index >= (int) g_strips.size()) return 0;
    return 1 + (jint) g_strips[index].members.size();
}

JNIEXPORT jint JNICALL JNI_FN(jniGetStripSizeById)(JNIEnv *, jobject, jint id) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    return s == nullptr ? 0 : 1 + (jint) s->members.size();
}

JNIEXPORT jint JNICALL JNI_FN(jniGetStripIndexById)(JNIEnv *, jobject, jint id) {
    Lock lock(g_model);
    for (size_t i = 0; i < g_strips.size(); i++)
        if (g_strips[i].id == id) return (jint) i;
    return -1;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniGetStripByIndex)(JNIEnv *env, jobject, jint index, jintArray stripId,
                                                       jintArray stripType, jintArray channelType, jintArray sliIndex,
                                                       jobjectArray name, jobjectArray itemId, jobjectArray role,
                                                       jintArray colorId, jintArray iconNo, jbooleanArray isStereo) {
    std::vector<Slot> slots;
    {
        Lock lock(g_model);
        if (index < 0 || index >= (int) g_strips.size()) return JNI_FALSE;
        slots = slotsOf(g_strips[index]);
    }
    return fillSlots(env, slots, stripId, stripType, channelType, sliIndex, name, itemId, role, colorId, iconNo,
                     isStereo);
}

JNIEXPORT jboolean JNICALL JNI_FN(jniGetStripById)(JNIEnv *env, jobject, jint id, jintArray stripId,
                                                    jintArray stripType, jintArray channelType, jintArray sliIndex,
                                                    jobjectArray name, jobjectArray itemId, jobjectArray role,
                                                    jintArray colorId, jintArray iconNo, jbooleanArray isStereo) {
    std::vector<Slot> slots;
    {
        Lock lock(g_model);
        Strip *s = findStrip(id);
        if (s == nullptr) return JNI_FALSE;
        slots = slotsOf(*s);
    }
    return fillSlots(env, slots, stripId, stripType, channelType, sliIndex, name, itemId, role, colorId, iconNo,
                     isStereo);
}

JNIEXPORT jint JNICALL JNI_FN(jniCreateGroup)(JNIEnv *env, jobject, jstring name, jint color, jint icon,
                                               jint anchorId, jintArray memberIds) {
    std::string n = jstr(env, name);
    std::vector<int> ids = intArray(env, memberIds);
    Lock lock(g_model);
    Strip g;
    g.id = g_nextId++;
    g.type = 1;
    g.name = n;
    g.color = color;
    g.icon = icon;
    for (int id : ids) {
        Loc l;
        if (!locate(id, l)) continue;
        for (const auto &m : flatten(detach(l))) g.members.push_back(m);
    }
    int pos = 0;
    Loc a;
    if (anchorId != -1 && locate(anchorId, a)) pos = a.top + 1;
    g_strips.insert(g_strips.begin() + pos, g);
    removeEmptyGroups();
    return g.id;
}

JNIEXPORT void JNICALL JNI_FN(jniMoveStrips)(JNIEnv *env, jobject, jintArray idArray, jint destId) {
    std::vector<int> ids = intArray(env, idArray);
    Lock lock(g_model);
    for (int id : ids) {
        if (id == destId) continue;
        Loc l, d;
        if (!locate(id, l)) continue;
        if (!locate(destId, d) || d.member >= 0 || g_strips[d.top].type != 1) break;
        Strip s = detach(l);
        locate(destId, d);
        for (const auto &m : flatten(s)) g_strips[d.top].members.push_back(m);
    }
    removeEmptyGroups();
}

JNIEXPORT void JNICALL JNI_FN(jniRemoveGroups)(JNIEnv *env, jobject, jintArray idArray) {
    std::vector<int> ids = intArray(env, idArray);
    std::set<int> sel(ids.begin(), ids.end());
    Lock lock(g_model);
    std::vector<Strip> out;
    for (auto &e : g_strips) {
        if (e.type != 1) {
            out.push_back(e);
        } else if (sel.count(e.id)) {
            for (const auto &m : e.members) out.push_back(m);
        } else {
            std::vector<Strip> keep, released;
            for (const auto &m : e.members) (sel.count(m.id) ? released : keep).push_back(m);
            e.members = keep;
            out.push_back(e);
            for (const auto &m : released) out.push_back(m);
        }
    }
    g_strips = out;
    removeEmptyGroups();
}

JNIEXPORT void JNICALL JNI_FN(jniRemoveEmptyGroup)(JNIEnv *, jobject) {
    Lock lock(g_model);
    removeEmptyGroups();
}

JNIEXPORT void JNICALL JNI_FN(jniRemoveStrip)(JNIEnv *, jobject, jint id) {
    Lock lock(g_model);
    Loc l;
    if (locate(id, l)) detach(l);
    removeEmptyGroups();
}

JNIEXPORT void JNICALL JNI_FN(jniReplaceStrip)(JNIEnv *, jobject, jint id, jint prevId, jboolean intoGroup) {
    Lock lock(g_model);
    Loc l;
    if (!locate(id, l)) return;
    Strip s = detach(l);  // a group emptied here stays: prevId may be that group
    auto insertTop = [&](int pos) { g_strips.insert(g_strips.begin() + pos, s); };
    auto insertInto = [&](Strip &g, int pos) {
        std::vector<Strip> add = flatten(s);
        g.members.insert(g.members.begin() + pos, add.begin(), add.end());
    };
    if (prevId == -1) {
        insertTop(0);
        return;
    }
    Loc p;
    if (!locate(prevId, p)) {
        g_strips.push_back(s);
        return;
    }
    Strip &t = g_strips[p.top];
    if (p.member < 0) {
        if (t.type == 1 && intoGroup) insertInto(t, 0);
        else insertTop(p.top + 1);
    } else {
        if (!intoGroup && p.member == (int) t.members.size() - 1) insertTop(p.top + 1);
        else insertInto(t, p.member + 1);
    }
}

// ---- strip attributes
JNIEXPORT void JNICALL JNI_FN(jniSetStripRole)(JNIEnv *env, jobject, jint id, jstring role) {
    std::string r = jstr(env, role);
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s == nullptr || s->type != 0) return;
    Label &l = labelOf(s->ct, s->ch);
    l.role = r;
    l.stereo = isStereoRole(r);
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripName)(JNIEnv *env, jobject, jint id, jstring name) {
    std::string n = jstr(env, name);
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s == nullptr) return;
    if (s->type == 1) s->name = n;
    else labelOf(s->ct, s->ch).name = n;
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripColor)(JNIEnv *, jobject, jint id, jint color) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s == nullptr) return;
    if (s->type == 1) s->color = color;
    else labelOf(s->ct, s->ch).color = color;
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripIconNo)(JNIEnv *, jobject, jint id, jint icon) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s == nullptr) return;
    if (s->type == 1) s->icon = icon;
    else labelOf(s->ct, s->ch).icon = icon;
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripType)(JNIEnv *, jobject, jint id, jint type) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s != nullptr && (type == 0 || type == 1) && s->members.empty()) s->type = type;
}

JNIEXPORT void JNICALL JNI_FN(jniSetChannelType)(JNIEnv *, jobject, jint id, jint ct) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s != nullptr && s->type == 0) s->ct = ct;
}

JNIEXPORT void JNICALL JNI_FN(jniSetChannelNo)(JNIEnv *, jobject, jint id, jint ch) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s != nullptr && s->type == 0) s->ch = ch;
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripIsStereo)(JNIEnv *, jobject, jint id, jboolean stereo) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s != nullptr && s->type == 0) labelOf(s->ct, s->ch).stereo = stereo;
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripCategory)(JNIEnv *env, jobject, jint id, jstring category) {
    std::string c = jstr(env, category);
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s != nullptr && s->type == 0) labelOf(s->ct, s->ch).category = c;
}

JNIEXPORT void JNICALL JNI_FN(jniSetStripID)(JNIEnv *env, jobject, jint id, jstring idText) {
    std::string t = jstr(env, idText);
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s != nullptr && s->type == 0) s->idText = t;
}

// ---- channel links
JNIEXPORT void JNICALL JNI_FN(jniUpdateChannelLink)(JNIEnv *env, jclass, jstring address, jint ch, jint link) {
    std::string a = jstr(env, address);
    Lock lock(g_model);
    auto it = g_addr.find(a);
    if (it == g_addr.end() || it->second.kind != K_LINK) return;
    auto key = std::make_pair(it->second.ct, (int) ch);
    if (link > 0) g_links[key] = it->second.param * 1000 + link;  // unique across input and output links
    else g_links.erase(key);
}

JNIEXPORT jint JNICALL JNI_FN(jniGetGroupIdByStripInfoId)(JNIEnv *, jobject, jint id) {
    Lock lock(g_model);
    Strip *s = findStrip(id);
    if (s == nullptr || s->type != 0) return -1;
    auto it = g_links.find(std::make_pair(s->ct, s->ch));
    return it == g_links.end() ? -1 : it->second;
}

JNIEXPORT jintArray JNICALL JNI_FN(jniGetLinkStripByStripInfoId)(JNIEnv *env, jobject, jint id) {
    std::vector<jint> ids;
    {
        Lock lock(g_model);
        Strip *s = findStrip(id);
        if (s != nullptr && s->type == 0) {
            auto it = g_links.find(std::make_pair(s->ct, s->ch));
            if (it != g_links.end()) {
                int link = it->second;
                auto match = [&](const Strip &x) {
                    if (x.type != 0) return;
                    auto l = g_links.find(std::make_pair(x.ct, x.ch));
                    if (l != g_links.end() && l->second == link) ids.push_back(x.id);
                };
                for (const auto &t : g_strips) {
                    match(t);
                    for (const auto &m : t.members) match(m);
                }
            }
        }
    }
    jintArray arr = env->NewIntArray((jsize) ids.size());
    if (!ids.empty()) env->SetIntArrayRegion(arr, 0, (jsize) ids.size(), ids.data());
    return arr;
}

// ---- master strip and bus
JNIEXPORT void JNICALL JNI_FN(jniCreateMasterStrip)(JNIEnv *env, jobject, jstring name, jstring displayName,
                                                     jint icon, jboolean stereo, jint color) {
    std::string n = jstr(env, name), d = jstr(env, displayName);
    Lock lock(g_model);
    g_master.name = n;
    g_master.displayName = d;
    g_master.icon = icon;
    g_master.stereo = stereo;
    g_master.color = color;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniGetMasterStrip)(JNIEnv *env, jobject, jintArray stripType,
                                                      jintArray channelType, jintArray sliIndex, jobjectArray name,
                                                      jobjectArray itemId, jobjectArray role, jintArray colorId,
                                                      jintArray iconNo, jbooleanArray isStereo, jobjectArray busType) {
    Slot s;
    std::string bt;
    {
        Lock lock(g_model);
        s.id = 0;
        s.type = 0;
        s.ct = 6;
        s.ch = 0;
        s.idText = g_master.name;
        s.name = g_master.displayName;
        if (g_busValid && g_syncBusIndex >= 0 && g_syncBusIndex < (int) g_buses.size())
            s.role = g_buses[g_syncBusIndex].role;
        else
            s.role = g_master.stereo ? "StereoL" : "Mono";
        s.color = (g_master.color >= 0 && g_master.color < COLOR_COUNT) ? g_master.color : 0;
        s.icon = (g_master.icon >= 0 && g_master.icon <= ICON_BLANK) ? g_master.icon : ICON_BLANK;
        s.stereo = g_master.stereo;
        bt = g_busTypeText;
    }
    fillSlots(env, std::vector<Slot>{s}, nullptr, stripType, channelType, sliIndex, name, itemId, role, colorId,
              iconNo, isStereo);
    if (len(env, busType) > 0) setString(env, busType, 0, bt);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_FN(jniPrepareSync)(JNIEnv *, jobject, jint busType, jint busIndex) {
    Lock lock(g_model);
    g_syncBusType = busType;
    g_syncBusIndex = busIndex;
}

JNIEXPORT jintArray JNICALL JNI_FN(jniGetChannelInformation)(JNIEnv *env, jobject) {
    jint v[7];
    {
        Lock lock(g_model);
        if (!g_busValid) return nullptr;
        const ChannelInfo &c = g_chInfo;
        jint t[7] = {c.total, c.inputs, c.auxTotal, c.mixTotal, c.aux, c.mix, c.matrix};
        std::copy(t, t + 7, v);
    }
    jintArray arr = env->NewIntArray(7);
    env->SetIntArrayRegion(arr, 0, 7, v);
    return arr;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniBusInformation)(JNIEnv *env, jobject, jobjectArray labels,
                                                      jobjectArray displayNames, jobjectArray busNames,
                                                      jobjectArray roles, jbooleanArray) {
    std::vector<BusEntry> buses;
    {
        Lock lock(g_model);
        if (!g_busValid) return JNI_FALSE;
        buses = g_buses;
    }
    int n = len(env, labels);
    for (int i = 0; i < n; i++) {
        BusEntry b = i < (int) buses.size() ? buses[i] : BusEntry{"blue", "Blank", "Mono", ""};
        setString(env, labels, i, b.color);
        if (i < len(env, displayNames)) setString(env, displayNames, i, b.icon);
        if (i < len(env, busNames)) setString(env, busNames, i, b.name);
        if (i < len(env, roles)) setString(env, roles, i, b.role);
    }
    return JNI_TRUE;
}

// ---- addresses
JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressInput)(JNIEnv *env, jobject, jint ct, jint pt, jint ch) {
    Lock lock(g_model);
    return env->NewStringUTF(addrInput(ct, pt, ch).c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressInputToBus)(JNIEnv *env, jobject, jint ct, jint pt,
                                                                   jint ch) {
    Lock lock(g_model);
    return env->NewStringUTF(addrInputToBus(ct, pt, ch).c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressOutput)(JNIEnv *env, jobject, jint mt, jint ch) {
    Lock lock(g_model);
    return env->NewStringUTF(addrOutput(mt, ch).c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressOutputToBus)(JNIEnv *env, jobject, jint pt) {
    Lock lock(g_model);
    return env->NewStringUTF(addrOutputToBus(pt).c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressMixingMode)(JNIEnv *env, jobject) {
    Lock lock(g_model);
    return env->NewStringUTF(addrMixingMode().c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressPassword)(JNIEnv *env, jobject) {
    Lock lock(g_model);
    return env->NewStringUTF(addrPassword().c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniGetParameterAddressChannelLink)(JNIEnv *env, jobject, jint linkType, jint ct,
                                                                    jint ch) {
    Lock lock(g_model);
    return env->NewStringUTF(addrLink(linkType, ct, ch).c_str());
}

JNIEXPORT jstring JNICALL JNI_FN(jniMeterAddress)(JNIEnv *env, jobject) {
    Lock lock(g_model);
    return env->NewStringUTF(addrMeter().c_str());
}

// ---- observers
JNIEXPORT void JNICALL JNI_FN(jniRegisterParamsObserver)(JNIEnv *env, jobject thiz, jstring address, jobject ob) {
    jclass cls = env->GetObjectClass(thiz);
    ensureClass(env, cls);
    env->DeleteLocalRef(cls);
    addObserver(env, g_params, address, ob);
}

JNIEXPORT void JNICALL JNI_FN(jniUnregisterParamsObserver)(JNIEnv *env, jobject, jstring address, jobject ob) {
    removeObserver(env, g_params, address, ob);
}

JNIEXPORT void JNICALL JNI_FN(jniRegisterMeterObserver)(JNIEnv *env, jobject, jstring address, jobject ob) {
    addObserver(env, g_meters, address, ob);
}

JNIEXPORT void JNICALL JNI_FN(jniUnregisterMeterObserver)(JNIEnv *env, jobject, jstring address, jobject ob) {
    removeObserver(env, g_meters, address, ob);
}

JNIEXPORT void JNICALL JNI_FN(jniRegisterSceneObserver)(JNIEnv *env, jobject, jobject ob) {
    if (ob == nullptr) return;
    Lock lock(g_model);
    g_sceneObs.push_back(env->NewGlobalRef(ob));
}

JNIEXPORT void JNICALL JNI_FN(jniUnregisterSceneObserver)(JNIEnv *env, jobject, jobject ob) {
    Lock lock(g_model);
    for (size_t i = 0; i < g_sceneObs.size(); i++) {
        if (env->IsSameObject(g_sceneObs[i], ob)) {
            env->DeleteGlobalRef(g_sceneObs[i]);
            g_sceneObs.erase(g_sceneObs.begin() + i);
            break;
        }
    }
}

// message 13 comes back here as (bank, number, name, protected)
JNIEXPORT void JNICALL JNI_FN(jniPresetInfoDidReceive)(JNIEnv *env, jclass, jstring bank, jint number,
                                                        jstring name, jint) {
    char no[16];
    snprintf(no, sizeof no, "%02d", (int) number);
    std::string sceneNo = jstr(env, bank) + no, sceneName = jstr(env, name);
    std::vector<jobject> obs;
    {
        Lock lock(g_model);
        obs = localRefs(env, g_sceneObs);
    }
    for (jobject ob : obs) {
        callUpdateScene(env, sceneNo, sceneName, ob);
        env->DeleteLocalRef(ob);
    }
}

// offline path of sendRawValueMessage: store it and tell the observers, as a console notification would
JNIEXPORT void JNICALL JNI_FN(jniValueDidReceive)(JNIEnv *env, jclass cls, jstring address, jint value) {
    ensureClass(env, cls);
    deliverValue(env, jstr(env, address), value, std::to_string(value), 1);
}

}  // extern "C"
