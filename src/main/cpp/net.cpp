// Discovery (UDP `discover` to port 54330 of MONITORMIX_DETECT_HOST) and the console connection (TCP, one
// line per message, see PROTOCOL.md). The connection runs on its own native thread; a close the library made
// itself (cancel, terminate, version failure) never posts "disconnected".
#include "native.h"

#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <atomic>
#include <chrono>
#include <condition_variable>
#include <cstdlib>
#include <map>
#include <memory>
#include <set>
#include <thread>

namespace {
const int DETECT_PORT = 54330;

// ---- discovery state
std::mutex g_detMtx;
std::condition_variable g_detCv;
bool g_detRunning = false;
std::atomic<bool> g_detStop(false);
int g_detTerminates = 0;  // terminate calls so far: a start still waiting for a stopping loop is ended by one
std::mutex g_portMtx;
std::map<std::string, int> g_ports;  // console IP -> TCP port from its discovery reply

// ---- password snapshot taken from `hello`
std::mutex g_pwMtx;
std::string g_password;
bool g_passwordAvailable = false;

struct Session {
    std::recursive_mutex mtx;  // closed flag and the order of posted messages (recursive: a Java callback
                               // that runs at once on this thread may cancel or sync)
    std::mutex fdMtx;          // send / shutdown / close of fd
    int fd = -1;
    bool closed = false;  // closed by the library
    std::set<int> pendingSync;
    ChannelInfo info;
    std::vector<BusEntry> buses;
    bool surround = false;
};
std::mutex g_sessMtx;
std::shared_ptr<Session> g_sess;
std::atomic<int> g_syncCounter(0);

std::string trimRight(std::string s) {
    while (!s.empty() && (s.back() == '\r' || s.back() == ' ' || s.back() == '\t' || s.back() == '\n')) s.pop_back();
    return s;
}

// space separated tokens; a token in double quotes may hold spaces and ends at the next double quote
std::vector<std::string> tokenize(const std::string &line) {
    std::vector<std::string> t;
    size_t i = 0, n = line.size();
    while (i < n) {
        while (i < n && (line[i] == ' ' || line[i] == '\t')) i++;
        if (i >= n) break;
        std::string tok;
        if (line[i] == '"') {
            i++;
            while (i < n && line[i] != '"') tok += line[i++];
            i++;
        } else {
            while (i < n && line[i] != ' ' && line[i] != '\t') tok += line[i++];
        }
        t.push_back(tok);
    }
    return t;
}

int toInt(const std::string &s) { return (int) strtol(s.c_str(), nullptr, 10); }

std::string convertPassword(const std::string &plain) {
    static const char *hex = "0123456789abcdef";
    std::string out;
    for (unsigned char c : plain) {
        unsigned char x = c ^ 0x5A;
        out += hex[x >> 4];
        out += hex[x & 15];
    }
    return out;
}

std::shared_ptr<Session> current() {
    std::lock_guard<std::mutex> l(g_sessMtx);
    return g_sess;
}

void shutdownFd(Session &s) {
    std::lock_guard<std::mutex> f(s.fdMtx);
    if (s.fd >= 0) shutdown(s.fd, SHUT_RDWR);
}

bool sendOn(Session &s, const std::string &data) {
    std::lock_guard<std::mutex> f(s.fdMtx);
    if (s.fd < 0) return false;
    size_t off = 0;
    while (off < data.size()) {
        ssize_t k = send(s.fd, data.data() + off, data.size() - off, MSG_NOSIGNAL);
        if (k <= 0) return false;
        off += (size_t) k;
    }
    return true;
}

void closeCurrent() {
    std::shared_ptr<Session> s;
    {
        std::lock_guard<std::mutex> l(g_sessMtx);
        s = g_sess;
        g_sess.reset();
    }
    if (!s) return;
    std::lock_guard<std::recursive_mutex> m(s->mtx);
    s->closed = true;
    shutdownFd(*s);
}

// one line from the console; called with s.mtx held and s.closed false
void handleLine(JNIEnv *env, Session &s, const std::string &line) {
    std::vector<std::string> t = tokenize(line);
    if (t.empty()) return;
    const std::string &cmd = t[0];
    if (cmd == "hello" && t.size() >= 4) {
        setConnectedModel(t[1]);
        std::string v = t[2];
        if (!v.empty() && (v[0] == 'V' || v[0] == 'v')) v = v.substr(1);
        if (toInt(v) < 1) {
            s.closed = true;
            shutdownFd(s);
            postMessage(env, MSG_VERSION_FAILED, "", 0, "", 0);
            return;
        }
        {
            std::lock_guard<std::mutex> p(g_pwMtx);
            g_passwordAvailable = t[3] != "-";
            g_password = g_passwordAvailable ? t[3] : "";
        }
        postMessage(env, MSG_CONNECTED, "", 0, "", 0);
    } else if (cmd == "channels" && t.size() >= 8) {
        s.info.total = toInt(t[1]);
        s.info.inputs = toInt(t[2]);
        s.info.auxTotal = toInt(t[3]);
        s.info.mixTotal = toInt(t[4]);
        s.info.aux = toInt(t[5]);
        s.info.mix = toInt(t[6]);
        s.info.matrix = toInt(t[7]);
        s.buses.assign(std::max(0, s.info.aux + s.info.mix + s.info.matrix), BusEntry{"blue", "Blank", "Mono", ""});
    } else if (cmd == "bus" && t.size() >= 6) {
        int i = toInt(t[1]);
        if (i >= 0 && i < 4096) {
            if (i >= (int) s.buses.size()) s.buses.resize(i + 1, BusEntry{"blue", "Blank", "Mono", ""});
            s.buses[i] = BusEntry{t[2], t[3], t[4], t[5]};
        }
    } else if (cmd == "mixingmode" && t.size() >= 2) {
        s.surround = toInt(t[1]) == 1;
    } else if (cmd == "businfo" && t.size() >= 2 && t[1] == "end") {
        setBusCache(s.info, s.buses, s.surround);
        postMessage(env, MSG_BUS_INFORMATION, "", 0, "", 0);
    } else if ((cmd == "value" || cmd == "notify") && t.size() >= 3) {
        deliverValue(env, t[1], toInt(t[2]), t.size() >= 4 ? t[3] : t[2], cmd == "notify" ? 1 : 0);
    } else if (cmd == "sync" && t.size() >= 2) {
        if (s.pendingSync.erase(toInt(t[1]))) postMessage(env, MSG_SYNCED, "", 0, "", 0);
    } else if (cmd == "meter" && t.size() >= 4) {
        int l = std::min(127, std::max(0, toInt(t[2]))), r = std::min(127, std::max(0, toInt(t[3])));
        deliverMeter(env, t[1], l, r);
    } else if (cmd == "sscurrent" && t.size() >= 3) {
        postMessage(env, MSG_SSCURRENT, t[1], toInt(t[2]), "", 0);
    } else if (cmd == "ssinfo" && t.size() >= 5) {
        postMessage(env, MSG_SSINFO, t[1], toInt(t[2]), t[4], toInt(t[3]));
    } else if (cmd == "event" && t.size() >= 2) {
        if (t[1] == "recallstart") postMessage(env, MSG_PRESET_WILL_RECALL, "", 0, "", 0);
        else if (t[1] == "recalled" && t.size() >= 4) postMessage(env, MSG_PRESET_RECALLED, t[2], toInt(t[3]), "", 0);
        else if (t[1] == "done" && t.size() >= 3) postMessage(env, MSG_EVENT, t[2], 0, "done", 0);
        else if (t[1] == "ssupdate" && t.size() >= 4) postMessage(env, MSG_SSUPDATE, t[2], toInt(t[3]), "", 0);
    }
}

int connectWithTimeout(Session &s, const std::string &ip, int port) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    sockaddr_in a{};
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t) port);
    inet_pton(AF_INET, ip.c_str(), &a.sin_addr);
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, (sockaddr *) &a, sizeof a);
    if (rc < 0 && errno != EINPROGRESS) {
        close(fd);
        return -1;
    }
    if (rc < 0) {
        bool done = false;
        for (int i = 0; i < 30 && !done; i++) {  // about 3 s, in slices so a cancel is seen
            {
                std::lock_guard<std::recursive_mutex> m(s.mtx);
                if (s.closed) break;
            }
            pollfd p{fd, POLLOUT, 0};
            if (poll(&p, 1, 100) > 0) done = true;
        }
        int err = 0;
        socklen_t el = sizeof err;
        if (!done || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) < 0 || err != 0) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    timeval tv{2, 0};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    return fd;
}

void runSession(std::shared_ptr<Session> s, std::string ip, int port) {
    JNIEnv *env = attachEnv();
    int fd = connectWithTimeout(*s, ip, port);
    if (fd < 0) {  // a failed attempt posts nothing: Java retries
        std::lock_guard<std::mutex> l(g_sessMtx);
        if (g_sess == s) g_sess.reset();
        detachThread();
        return;
    }
    {
        std::lock_guard<std::recursive_mutex> m(s->mtx);
        std::lock_guard<std::mutex> f(s->fdMtx);
        s->fd = fd;
        if (s->closed) shutdown(fd, SHUT_RDWR);
    }
    std::string buf;
    char chunk[4096];
    for (;;) {
        ssize_t k = recv(fd, chunk, sizeof chunk, 0);
        if (k <= 0) break;
        buf.append(chunk, (size_t) k);
        size_t nl;
        bool stop = false;
        while ((nl = buf.find('\n')) != std::string::npos) {
            std::string line = trimRight(buf.substr(0, nl));
            buf.erase(0, nl + 1);
            std::lock_guard<std::recursive_mutex> m(s->mtx);
            if (s->closed) {
                stop = true;
                break;
            }
            handleLine(env, *s, line);
        }
        if (stop) break;
    }
    {
        std::lock_guard<std::recursive_mutex> m(s->mtx);
        {
            std::lock_guard<std::mutex> f(s->fdMtx);
            close(s->fd);
            s->fd = -1;
        }
        if (!s->closed) {  // the console or the network dropped it
            s->closed = true;
            postMessage(env, MSG_DISCONNECTED, "", 0, "", 0);
        }
    }
    {
        std::lock_guard<std::mutex> l(g_sessMtx);
        if (g_sess == s) g_sess.reset();
    }
    detachThread();
}

void detectLoop(JNIEnv *env) {
    const char *h = getenv("MONITORMIX_DETECT_HOST");
    std::string host = (h != nullptr && *h) ? h : "255.255.255.255";
    addrinfo hints{}, *res = nullptr;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host.c_str(), std::to_string(DETECT_PORT).c_str(), &hints, &res) != 0 || res == nullptr) return;
    sockaddr_in dest = *(sockaddr_in *) res->ai_addr;
    freeaddrinfo(res);
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) return;
    if (dest.sin_addr.s_addr == htonl(INADDR_BROADCAST)) {
        int on = 1;
        setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof on);
    }
    auto last = std::chrono::steady_clock::now() - std::chrono::seconds(2);
    while (!g_detStop.load()) {
        auto now = std::chrono::steady_clock::now();
        if (now - last >= std::chrono::seconds(1)) {
            static const char msg[] = "discover";
            sendto(fd, msg, sizeof msg - 1, 0, (sockaddr *) &dest, sizeof dest);
            last = now;
        }
        pollfd p{fd, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        char buf[1024];
        sockaddr_in from{};
        socklen_t fl = sizeof from;
        ssize_t k = recvfrom(fd, buf, sizeof buf - 1, 0, (sockaddr *) &from, &fl);
        if (k <= 0) continue;
        std::string line = trimRight(std::string(buf, (size_t) k));
        // console <tcp-port> <mac> <model> <full> <unit name>
        std::vector<std::string> t;
        size_t i = 0;
        while (t.size() < 5 && i < line.size()) {
            size_t j = line.find(' ', i);
            if (j == std::string::npos) j = line.size();
            if (j > i) t.push_back(line.substr(i, j - i));
            i = j + 1;
        }
        if (t.size() < 5 || t[0] != "console") continue;
        std::string name = i < line.size() ? line.substr(i) : "";
        char ip[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
        {
            std::lock_guard<std::mutex> l(g_portMtx);
            g_ports[ip] = toInt(t[1]);
        }
        callDeviceDiscovered(env, name, t[3], ip, t[2], t[4] == "1");
    }
    close(fd);
}
}  // namespace

bool sessionSend(const std::string &line) {
    std::shared_ptr<Session> s = current();
    return s && sendOn(*s, line);
}

bool sessionLive() {
    std::shared_ptr<Session> s = current();
    if (!s) return false;
    std::lock_guard<std::mutex> f(s->fdMtx);
    return s->fd >= 0;
}

extern "C" {

JNIEXPORT void JNICALL JNI_FN(jniRunDeviceDetect)(JNIEnv *env, jobject thiz) {
    jclass cls = env->GetObjectClass(thiz);
    ensureClass(env, cls);
    env->DeleteLocalRef(cls);
    {
        std::unique_lock<std::mutex> l(g_detMtx);
        int terminates = g_detTerminates;
        while (g_detRunning) {
            if (!g_detStop.load()) return;  // already running
            g_detCv.wait(l);                // a stopping loop: start again once it has ended
        }
        if (terminates != g_detTerminates) return;  // terminated while it waited
        g_detRunning = true;
        g_detStop = false;
    }
    detectLoop(env);
    {
        std::lock_guard<std::mutex> l(g_detMtx);
        g_detRunning = false;
    }
    g_detCv.notify_all();
}

JNIEXPORT void JNICALL JNI_FN(jniTerminateDeviceDetect)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> l(g_detMtx);
    g_detTerminates++;
    if (g_detRunning) g_detStop = true;
}

JNIEXPORT void JNICALL JNI_FN(jniConnectDevice)(JNIEnv *env, jobject thiz, jintArray ipAddress, jstring) {
    jclass cls = env->GetObjectClass(thiz);
    ensureClass(env, cls);
    env->DeleteLocalRef(cls);
    clearDemoBusCache();
    jint q[4] = {0, 0, 0, 0};
    if (ipAddress == nullptr || env->GetArrayLength(ipAddress) < 4) return;
    env->GetIntArrayRegion(ipAddress, 0, 4, q);
    std::string ip = std::to_string(q[0]) + "." + std::to_string(q[1]) + "." + std::to_string(q[2]) + "." +
                     std::to_string(q[3]);
    int port;
    {
        std::lock_guard<std::mutex> l(g_portMtx);
        auto it = g_ports.find(ip);
        if (it == g_ports.end()) return;  // never seen by discovery: nothing to connect to
        port = it->second;
    }
    closeCurrent();
    auto s = std::make_shared<Session>();
    {
        std::lock_guard<std::mutex> l(g_sessMtx);
        g_sess = s;
    }
    std::thread(runSession, s, ip, port).detach();
}

JNIEXPORT void JNICALL JNI_FN(jniCancelToConnectDevice)(JNIEnv *, jobject) { closeCurrent(); }

JNIEXPORT void JNICALL JNI_FN(jniTerminateDeviceCommunication)(JNIEnv *, jobject) { closeCurrent(); }

JNIEXPORT jboolean JNICALL JNI_FN(jniIsPasswordAvailable)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> p(g_pwMtx);
    return g_passwordAvailable;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniCheckPassword)(JNIEnv *env, jobject, jstring plain) {
    std::string c = convertPassword(jstr(env, plain));
    std::lock_guard<std::mutex> p(g_pwMtx);
    return g_passwordAvailable && c == g_password;
}

JNIEXPORT jboolean JNICALL JNI_FN(jniCheckConvertedPassword)(JNIEnv *env, jobject, jstring converted) {
    std::string c = jstr(env, converted);
    std::lock_guard<std::mutex> p(g_pwMtx);
    return c == g_password;
}

JNIEXPORT jstring JNICALL JNI_FN(jniPassword)(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> p(g_pwMtx);
    return env->NewStringUTF(g_password.c_str());
}

JNIEXPORT void JNICALL JNI_FN(jniQueryBusInformation)(JNIEnv *, jobject) { sessionSend("businfo\n"); }

JNIEXPORT void JNICALL JNI_FN(jniStartSyncWithDevice)(JNIEnv *env, jobject) {
    std::shared_ptr<Session> s = current();
    if (s && sessionLive()) {
        std::vector<std::string> addrs = syncAddresses();
        int n = ++g_syncCounter;
        {
            std::lock_guard<std::recursive_mutex> m(s->mtx);
            s->pendingSync.insert(n);
        }
        std::string out;
        for (const auto &a : addrs) out += "get " + a + "\n";
        out += "sync " + std::to_string(n) + "\n";
        sendOn(*s, out);
    } else if (isOfflineDemo()) {
        repushOfflineValues(env);  // offline: the demo values again, never "synced"
    }
}

JNIEXPORT void JNICALL JNI_FN(jnIssCurrent)(JNIEnv *, jobject, jstring) { sessionSend("sscurrent\n"); }

JNIEXPORT void JNICALL JNI_FN(jniSendMessage)(JNIEnv *env, jobject, jstring message) {
    std::string line = jstr(env, message);
    if (line.empty()) return;
    if (line.back() != '\n') line += '\n';
    if (sessionSend(line)) return;
    // no connection: offline, a get is answered from the local store; anything else is dropped
    std::vector<std::string> t = tokenize(trimRight(line));
    if (t.size() == 2 && t[0] == "get" && isOfflineDemo()) answerOfflineGet(env, t[1]);
}

}  // extern "C"
