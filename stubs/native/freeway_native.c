/*
 * Stand-in for the SDK's native library (loaded by Session as System.loadLibrary(""), which the
 * JVM maps to "lib.so"); the real library can't be had. It backs the native methods of Session,
 * EligibilityManager, DomainCacheManager, StatsManager, web.SdkInitializer and NativeDataSink:
 * it keeps what the Java side hands it (settings, direct domains, resolved proxy endpoints,
 * network state, sponsored uids), moves packets between the descriptors NativeDataSink gives it,
 * counts the traffic per uid and per usage type, hands the counts back as Feed objects, asks
 * NativeDataSink.getAppInfo for each new uid and calls EligibilityManager back for the Verizon
 * proxy authorisation. Built by tools/native.sh with the machine's gcc.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>

#define MAX_TEXT 256
#define MAX_DOMAINS 64
#define MAX_IPS 64
#define MAX_UIDS 256
#define MAX_PORTS 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Session */
static int app_uid, api_level, log_level, app_data_sponsored, hooked;
static char brand[MAX_TEXT];

/* EligibilityManager */
static int app_id = -1, proxy_protocol, force_eligible, sponsored_session, sandbox_mode;
static char verifier[MAX_TEXT];
static char direct_domains[MAX_DOMAINS][MAX_TEXT];
static int direct_domain_count;
static char verizon_auth[1024], verizon_auth_csp[1024];
static long long verizon_expiry;
static int verizon_direct_csp;
static jobject manager; /* global ref while a sponsored session runs */

/* DomainCacheManager */
struct endpoint { char domain[MAX_TEXT]; char ip[MAX_TEXT]; int port; };
static struct endpoint api_ep, csp_ep, att_ep, verizon_ep;
struct ip_entry { char type[32]; char domain[MAX_TEXT]; char ip[MAX_TEXT]; };
static struct ip_entry ips[MAX_IPS];
static int ip_count;

/* StatsManager: the SDK's usage per type (0 sponsored, 1 direct sponsored, 2 non sponsored) */
static jobject stat_type; /* global ref of the StatsManager.STAT_TYPE last set */
static int stat_connected, stats_stopped;
static char net_mcc[16] = "-1", net_mnc[16] = "-1", sim_mcc[16] = "-1", sim_mnc[16] = "-1";
static char last_token[MAX_TEXT];
static long long usage_in[3], usage_out[3];

/* NativeDataSink */
static int rx_fd = -1, tx_fd = -1, mtu = 1500, app_type, sink_sponsored, block_not_allowed;
static int to_java_fd = -1, from_java_fd = -1;
static char collect_file[MAX_TEXT];
static int net_wwan, net_roaming, net_mcc_i, net_mnc_i;
static int allowed_uids[MAX_UIDS], allowed_count, sponsored_uids[MAX_UIDS], sponsored_count;
struct uid_entry { int uid; long long tbytes, rbytes; int campaign, content; int sponsored; };
static struct uid_entry uids[MAX_UIDS];
static int uid_count;
static int port_uid[MAX_PORTS][2]; /* local port -> uid, for replies */
static int port_count;
static pthread_t reader;
static volatile int reader_running;
static JavaVM *vm;
static jclass sink_class; /* global ref of NativeDataSink, for getAppInfo from the reader */

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void enum_name(JNIEnv *env, jobject e, char *out, size_t size) {
    out[0] = 0;
    if (e == NULL) return;
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID name = (*env)->GetMethodID(env, c, "name", "()Ljava/lang/String;");
    copy_jstring(env, (jstring) (*env)->CallObjectMethod(env, e, name), out, size);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* ---- Session ---- */

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_Session_setAppUID(JNIEnv *env, jclass c, jint uid) {
    pthread_mutex_lock(&lock); app_uid = uid; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_Session_nativeSetBrandName(JNIEnv *env, jclass c, jstring name) {
    pthread_mutex_lock(&lock); copy_jstring(env, name, brand, sizeof brand); pthread_mutex_unlock(&lock);
}

static void stop_sponsored(JNIEnv *env) {
    sponsored_session = 0;
    if (manager != NULL) {
        (*env)->DeleteGlobalRef(env, manager);
        manager = NULL;
    }
}

/* Ends the session: the sponsored routing, the hook and what the session handed over. */
JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_Session_closeSession(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    stop_sponsored(env);
    hooked = 0;
    verizon_auth[0] = verizon_auth_csp[0] = 0;
    verizon_expiry = 0;
    verifier[0] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_Session_nativeSetLogLevel(JNIEnv *env, jclass c, jint level) {
    pthread_mutex_lock(&lock); log_level = level; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_Session_nativeSetIsAppDataSponsored(JNIEnv *env, jclass c, jboolean s) {
    pthread_mutex_lock(&lock); app_data_sponsored = s; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_Session_setAndroidSdkApiLevel(JNIEnv *env, jclass c, jint level) {
    pthread_mutex_lock(&lock); api_level = level; pthread_mutex_unlock(&lock);
}

/* ---- SdkInitializer ---- */

/* Takes over the traffic of the app's uid; it needs the VM and the uid Session passed first. */
JNIEXPORT jboolean JNICALL Java_com_meltario_freewaysdk_android_web_SdkInitializer_hookCall(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    hooked = vm != NULL && app_uid >= 0;
    jboolean result = hooked ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return result;
}

/* ---- EligibilityManager ---- */

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeSetAppId(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&lock); app_id = id; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeSetClientConnectionConfig(JNIEnv *env, jclass c, jint protocol) {
    pthread_mutex_lock(&lock); proxy_protocol = protocol; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeSetDirectDomain(JNIEnv *env, jclass c, jobjectArray domains) {
    pthread_mutex_lock(&lock);
    direct_domain_count = 0;
    jsize n = domains == NULL ? 0 : (*env)->GetArrayLength(env, domains);
    for (jsize i = 0; i < n && direct_domain_count < MAX_DOMAINS; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, domains, i);
        copy_jstring(env, s, direct_domains[direct_domain_count], MAX_TEXT);
        if (direct_domains[direct_domain_count][0]) direct_domain_count++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeSetForceEligible(JNIEnv *env, jobject self, jboolean force) {
    pthread_mutex_lock(&lock); force_eligible = force; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeSetVerizonAuth(JNIEnv *env, jclass c, jstring auth, jstring authCsp, jlong expiry, jboolean directCsp) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, auth, verizon_auth, sizeof verizon_auth);
    copy_jstring(env, authCsp, verizon_auth_csp, sizeof verizon_auth_csp);
    verizon_expiry = expiry;
    verizon_direct_csp = directCsp;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeStartSponsoredSession(JNIEnv *env, jclass c, jobject em) {
    pthread_mutex_lock(&lock);
    stop_sponsored(env);
    manager = em == NULL ? NULL : (*env)->NewGlobalRef(env, em);
    sponsored_session = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_nativeStopSponsoredSession(JNIEnv *env, jclass c, jboolean onYield) {
    pthread_mutex_lock(&lock); stop_sponsored(env); pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_setCurrentVerifierNative(JNIEnv *env, jobject self, jobject op) {
    char name[MAX_TEXT];
    enum_name(env, op, name, sizeof name);
    pthread_mutex_lock(&lock); snprintf(verifier, sizeof verifier, "%s", name); pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_EligibilityManager_setModeNative(JNIEnv *env, jobject self, jboolean sandbox) {
    pthread_mutex_lock(&lock); sandbox_mode = sandbox; pthread_mutex_unlock(&lock);
}

/* ---- DomainCacheManager ---- */

static void set_endpoint(JNIEnv *env, struct endpoint *ep, jstring domain, jstring ip, int port) {
    copy_jstring(env, domain, ep->domain, sizeof ep->domain);
    copy_jstring(env, ip, ep->ip, sizeof ep->ip);
    ep->port = port;
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_base_DomainCacheManager_nativeSetProxyEndPoint(JNIEnv *env, jobject self,
        jstring apiDomain, jstring apiIp, jstring cspDomain, jstring cspIp, jint cspPort,
        jstring attDomain, jstring attIp, jint attPort, jstring verizonDomain, jstring verizonIp, jint verizonPort) {
    pthread_mutex_lock(&lock);
    set_endpoint(env, &api_ep, apiDomain, apiIp, 0);
    set_endpoint(env, &csp_ep, cspDomain, cspIp, cspPort);
    set_endpoint(env, &att_ep, attDomain, attIp, attPort);
    set_endpoint(env, &verizon_ep, verizonDomain, verizonIp, verizonPort);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_base_DomainCacheManager_updateIP(JNIEnv *env, jobject self, jobject type, jstring domain, jstring ip) {
    struct ip_entry e;
    enum_name(env, type, e.type, sizeof e.type);
    copy_jstring(env, domain, e.domain, sizeof e.domain);
    copy_jstring(env, ip, e.ip, sizeof e.ip);
    pthread_mutex_lock(&lock);
    int i;
    for (i = 0; i < ip_count; i++) {
        if (strcmp(ips[i].domain, e.domain) == 0 && strcmp(ips[i].type, e.type) == 0) break;
    }
    if (i < MAX_IPS) {
        ips[i] = e;
        if (i == ip_count) ip_count++;
    }
    pthread_mutex_unlock(&lock);
}

/* ---- StatsManager ---- */

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_StatsManager_setNetworkStateNative(JNIEnv *env, jobject self, jobject type,
        jboolean connected, jstring mcc, jstring mnc, jstring simMcc, jstring simMnc) {
    pthread_mutex_lock(&lock);
    if (stat_type != NULL) (*env)->DeleteGlobalRef(env, stat_type);
    stat_type = type == NULL ? NULL : (*env)->NewGlobalRef(env, type);
    stat_connected = connected;
    copy_jstring(env, mcc, net_mcc, sizeof net_mcc);
    copy_jstring(env, mnc, net_mnc, sizeof net_mnc);
    copy_jstring(env, simMcc, sim_mcc, sizeof sim_mcc);
    copy_jstring(env, simMnc, sim_mnc, sizeof sim_mnc);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_StatsManager_stopServiceNative(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock); stats_stopped = 1; pthread_mutex_unlock(&lock);
}

/* One Feed per usage type with traffic since the last call, for the app id of the session. */
JNIEXPORT jobjectArray JNICALL Java_com_meltario_freewaysdk_android_StatsManager_collectNativeFeeds(JNIEnv *env, jobject self, jstring token, jstring session) {
    jclass feedClass = (*env)->FindClass(env, "com/meltario/freewaysdk/android/StatsUploader$Feed");
    jclass typeClass = (*env)->FindClass(env, "com/meltario/freewaysdk/android/StatsManager$STAT_TYPE");
    if (feedClass == NULL || typeClass == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, feedClass, "<init>",
            "(Lcom/meltario/freewaysdk/android/StatsManager$STAT_TYPE;JJLjava/lang/String;ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
    long long in[3], out[3];
    char mcc[16], mnc[16], feed[32];
    jobject type;
    int roaming, count = 0;
    pthread_mutex_lock(&lock);
    copy_jstring(env, token, last_token, sizeof last_token);
    stats_stopped = 0;
    for (int i = 0; i < 3; i++) {
        in[i] = usage_in[i]; out[i] = usage_out[i];
        usage_in[i] = usage_out[i] = 0;
        if (in[i] || out[i]) count++;
    }
    snprintf(mcc, sizeof mcc, "%s", net_mcc);
    snprintf(mnc, sizeof mnc, "%s", net_mnc);
    snprintf(feed, sizeof feed, "%d", app_id);
    roaming = net_roaming;
    type = stat_type == NULL ? NULL : (*env)->NewLocalRef(env, stat_type);
    pthread_mutex_unlock(&lock);
    if (type == NULL) {
        jfieldID wifi = (*env)->GetStaticFieldID(env, typeClass, "WIFI", "Lcom/meltario/freewaysdk/android/StatsManager$STAT_TYPE;");
        type = (*env)->GetStaticObjectField(env, typeClass, wifi);
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, feedClass, NULL);
    jstring empty = (*env)->NewStringUTF(env, "");
    for (int i = 0, k = 0; i < 3; i++) {
        if (!in[i] && !out[i]) continue;
        jobject f = (*env)->NewObject(env, feedClass, ctor, type, (jlong) in[i], (jlong) out[i], session,
                (jboolean) roaming, (*env)->NewStringUTF(env, mcc), (*env)->NewStringUTF(env, mnc),
                empty, empty, (jint) i, empty, (*env)->NewStringUTF(env, feed));
        (*env)->SetObjectArrayElement(env, result, k++, f);
    }
    return result;
}

/* ---- NativeDataSink ---- */

static int in_list(const int *list, int n, int uid) {
    for (int i = 0; i < n; i++) if (list[i] == uid) return 1;
    return 0;
}

/* Called with the lock held; asks the Java side once for the uid's campaign and content. */
static struct uid_entry *uid_entry_for(JNIEnv *env, int uid) {
    for (int i = 0; i < uid_count; i++) if (uids[i].uid == uid) return &uids[i];
    if (uid_count == MAX_UIDS) return NULL;
    struct uid_entry *e = &uids[uid_count++];
    memset(e, 0, sizeof *e);
    e->uid = uid;
    e->campaign = e->content = -1;
    if (sink_class != NULL) {
        jmethodID get = (*env)->GetStaticMethodID(env, sink_class, "getAppInfo", "(I)Lcom/meltario/freewaysdk/android/utils/AppInfo;");
        jobject info = (*env)->CallStaticObjectMethod(env, sink_class, get, uid);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        } else if (info != NULL) {
            jclass c = (*env)->GetObjectClass(env, info);
            e->campaign = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, c, "getCampaignId", "()I"));
            e->content = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, c, "getContentId", "()I"));
        }
    }
    return e;
}

static int packet_ports(const unsigned char *p, int len, int *src, int *dst, char *dst_ip, size_t ip_size) {
    if (len < 20 || (p[0] >> 4) != 4) return 0;
    int ihl = (p[0] & 0x0f) * 4;
    inet_ntop(AF_INET, p + 16, dst_ip, ip_size);
    if ((p[9] != 6 && p[9] != 17) || len < ihl + 4) { *src = *dst = -1; return 1; }
    *src = (p[ihl] << 8) | p[ihl + 1];
    *dst = (p[ihl + 2] << 8) | p[ihl + 3];
    return 1;
}

static int is_direct_ip(const char *ip) {
    for (int i = 0; i < ip_count; i++) {
        if (strcmp(ips[i].ip, ip) != 0) continue;
        for (int d = 0; d < direct_domain_count; d++) {
            if (strcasecmp(direct_domains[d], ips[i].domain) == 0) return 1;
        }
    }
    const struct endpoint *eps[] = { &api_ep, &csp_ep, &att_ep, &verizon_ep };
    for (int k = 0; k < 4; k++) {
        if (strcmp(eps[k]->ip, ip) != 0) continue;
        for (int d = 0; d < direct_domain_count; d++) {
            if (strcasecmp(direct_domains[d], eps[k]->domain) == 0) return 1;
        }
    }
    return 0;
}

static void write_all(int fd, const unsigned char *b, int len) {
    while (fd >= 0 && len > 0) {
        ssize_t w = write(fd, b, len);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return;
        b += w; len -= w;
    }
}

static void append_collect_file(int uid, int len) {
    if (!collect_file[0]) return;
    FILE *f = fopen(collect_file, "a");
    if (f == NULL) return;
    fprintf(f, "%d,%d\n", uid, len);
    fclose(f);
}

/* Replies the Java side writes to its tunnel end come back to the device, counted per uid. */
static void *reader_loop(void *arg) {
    JNIEnv *env = NULL;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    unsigned char buf[65536];
    while (reader_running) {
        struct pollfd pfd = { from_java_fd, POLLIN, 0 };
        int r = poll(&pfd, 1, 100);
        if (r <= 0) continue;
        ssize_t n = read(from_java_fd, buf, sizeof buf);
        if (n < 0 && errno != EINTR) break;
        /* A pipe that is a plain file (as under Robolectric) reads 0 until more is written. */
        if (n <= 0) { usleep(1000); continue; }
        int src, dst;
        char dst_ip[64];
        pthread_mutex_lock(&lock);
        int out_fd = tx_fd;
        if (packet_ports(buf, (int) n, &src, &dst, dst_ip, sizeof dst_ip)) {
            for (int i = 0; i < port_count; i++) {
                if (port_uid[i][0] != dst) continue;
                struct uid_entry *e = uid_entry_for(env, port_uid[i][1]);
                if (e != NULL) {
                    e->rbytes += n;
                    if (!stats_stopped) usage_in[e->sponsored ? 0 : 2] += n;
                }
                break;
            }
        }
        pthread_mutex_unlock(&lock);
        write_all(out_fd, buf, (int) n);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static int pfd_field(JNIEnv *env, jobject self, const char *name, int index) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, name, "[Landroid/os/ParcelFileDescriptor;");
    if (f == NULL) { (*env)->ExceptionClear(env); return -1; }
    jobjectArray arr = (jobjectArray) (*env)->GetObjectField(env, self, f);
    if (arr == NULL || (*env)->GetArrayLength(env, arr) <= index) return -1;
    jobject pfd = (*env)->GetObjectArrayElement(env, arr, index);
    if (pfd == NULL) return -1;
    jclass pc = (*env)->GetObjectClass(env, pfd);
    int fd = (*env)->CallIntMethod(env, pfd, (*env)->GetMethodID(env, pc, "getFd", "()I"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return fd;
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_nativeInit(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    if (sink_class == NULL) sink_class = (*env)->NewGlobalRef(env, c);
    pthread_mutex_unlock(&lock);
}

static void stop_reader(void) {
    if (reader_running) {
        reader_running = 0;
        pthread_join(reader, NULL);
    }
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_init(JNIEnv *env, jobject self, jint rx, jint tx,
        jint mtuSize, jstring file, jint appType, jboolean sponsored) {
    stop_reader();
    jclass c = (*env)->GetObjectClass(env, self);
    pthread_mutex_lock(&lock);
    if (sink_class == NULL) sink_class = (*env)->NewGlobalRef(env, c);
    rx_fd = rx; tx_fd = tx; mtu = mtuSize; app_type = appType; sink_sponsored = sponsored;
    copy_jstring(env, file, collect_file, sizeof collect_file);
    pthread_mutex_unlock(&lock);
    /* Outbound packets go to the write end of mTunTx (the Java side reads mTunTx[0]); the
     * Java side's replies come from the read end of mTunRx (it writes mTunRx[1]). */
    to_java_fd = pfd_field(env, self, "mTunTx", 1);
    from_java_fd = pfd_field(env, self, "mTunRx", 0);
    if (from_java_fd >= 0) {
        reader_running = 1;
        if (pthread_create(&reader, NULL, reader_loop, NULL) != 0) reader_running = 0;
    }
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_nativeClose(JNIEnv *env, jobject self) {
    stop_reader();
    pthread_mutex_lock(&lock);
    rx_fd = tx_fd = to_java_fd = from_java_fd = -1;
    port_count = 0;
    pthread_mutex_unlock(&lock);
}

static void set_uids(JNIEnv *env, jintArray arr, int *list, int *count) {
    pthread_mutex_lock(&lock);
    *count = 0;
    jsize n = arr == NULL ? 0 : (*env)->GetArrayLength(env, arr);
    if (n > MAX_UIDS) n = MAX_UIDS;
    if (n > 0) (*env)->GetIntArrayRegion(env, arr, 0, n, list);
    *count = n;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_nativeSetAlwaysAllowedUids(JNIEnv *env, jclass c, jintArray arr) {
    set_uids(env, arr, allowed_uids, &allowed_count);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_nativeSetSponsoredUids(JNIEnv *env, jclass c, jintArray arr) {
    set_uids(env, arr, sponsored_uids, &sponsored_count);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_setNetworkInfo(JNIEnv *env, jobject self, jboolean wwan, jboolean roaming, jint mcc, jint mnc) {
    pthread_mutex_lock(&lock);
    net_wwan = wwan; net_roaming = roaming; net_mcc_i = mcc; net_mnc_i = mnc;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_nativeBlockNotAllowedTraffic(JNIEnv *env, jclass c, jboolean blocked) {
    pthread_mutex_lock(&lock); block_not_allowed = blocked; pthread_mutex_unlock(&lock);
}

/* The per-uid counts since the last call. */
JNIEXPORT jobjectArray JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_collectUsage(JNIEnv *env, jclass c) {
    jclass feedClass = (*env)->FindClass(env, "com/meltario/freewaysdk/android/NativeDataSink$Feed");
    if (feedClass == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, feedClass, "<init>", "(IIIZZII)V");
    pthread_mutex_lock(&lock);
    int count = 0;
    for (int i = 0; i < uid_count; i++) if (uids[i].tbytes || uids[i].rbytes) count++;
    jobjectArray result = (*env)->NewObjectArray(env, count, feedClass, NULL);
    for (int i = 0, k = 0; i < uid_count; i++) {
        struct uid_entry *e = &uids[i];
        if (!e->tbytes && !e->rbytes) continue;
        jobject f = (*env)->NewObject(env, feedClass, ctor, e->uid, (jint) e->tbytes, (jint) e->rbytes,
                (jboolean) net_wwan, (jboolean) net_roaming, net_mcc_i, net_mnc_i);
        (*env)->SetObjectArrayElement(env, result, k++, f);
        e->tbytes = e->rbytes = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/*
 * One outbound packet from the device: dropped when blocking is on and the uid is neither
 * always allowed nor sponsored; else counted and handed to the Java side's tunnel end. A
 * sponsored packet to the Verizon proxy without an authorisation asks the manager for one, and
 * without an answer the manager is told to check eligibility again.
 */
JNIEXPORT void JNICALL Java_com_meltario_freewaysdk_android_NativeDataSink_passData(JNIEnv *env, jobject self, jint uid, jint srcPort,
        jobject data, jint len, jboolean isLocal) {
    unsigned char *buf = data == NULL ? NULL : (unsigned char *) (*env)->GetDirectBufferAddress(env, data);
    unsigned char copy[65536];
    if (buf == NULL && data != NULL && len > 0 && len <= (jint) sizeof copy) {
        jclass bc = (*env)->GetObjectClass(env, data);
        jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, bc, "array", "()[B"));
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return; }
        (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) copy);
        buf = copy;
    }
    if (buf == NULL || len <= 0) return;
    if (sink_class == NULL) {
        jclass c = (*env)->GetObjectClass(env, self);
        pthread_mutex_lock(&lock);
        if (sink_class == NULL) sink_class = (*env)->NewGlobalRef(env, c);
        pthread_mutex_unlock(&lock);
    }
    int src = -1, dst = -1, ask_auth = 0, out_fd;
    char dst_ip[64] = "";
    jobject em = NULL;
    pthread_mutex_lock(&lock);
    int sponsored = isLocal || in_list(sponsored_uids, sponsored_count, uid);
    if (block_not_allowed && !sponsored && !in_list(allowed_uids, allowed_count, uid)) {
        pthread_mutex_unlock(&lock);
        return;
    }
    struct uid_entry *e = uid_entry_for(env, uid);
    if (e != NULL) { e->tbytes += len; e->sponsored = sponsored && sponsored_session; }
    packet_ports(buf, len, &src, &dst, dst_ip, sizeof dst_ip);
    if (srcPort < 0) srcPort = src;
    if (srcPort >= 0) {
        int i;
        for (i = 0; i < port_count && port_uid[i][0] != srcPort; i++) ;
        if (i < MAX_PORTS) { port_uid[i][0] = srcPort; port_uid[i][1] = uid; if (i == port_count) port_count++; }
    }
    if (!stats_stopped) {
        int type = !(sponsored && sponsored_session) ? 2 : (is_direct_ip(dst_ip) ? 1 : 0);
        usage_out[type] += len;
    }
    if (!sponsored) append_collect_file(uid, len);
    if (sponsored && sponsored_session && manager != NULL && verizon_ep.ip[0]
            && strcmp(dst_ip, verizon_ep.ip) == 0 && !verizon_auth[0]) {
        ask_auth = 1;
        em = (*env)->NewLocalRef(env, manager);
    }
    out_fd = to_java_fd;
    pthread_mutex_unlock(&lock);
    if (ask_auth) {
        jclass c = (*env)->GetObjectClass(env, em);
        jstring auth = (jstring) (*env)->CallObjectMethod(env, em,
                (*env)->GetMethodID(env, c, "getVerizonAuth", "(Ljava/lang/String;I)Ljava/lang/String;"),
                (*env)->NewStringUTF(env, verizon_ep.ip), (jint) verizon_ep.port);
        char got[1024];
        copy_jstring(env, auth, got, sizeof got);
        if (got[0]) {
            pthread_mutex_lock(&lock); snprintf(verizon_auth, sizeof verizon_auth, "%s", got); pthread_mutex_unlock(&lock);
        } else {
            (*env)->CallVoidMethod(env, em, (*env)->GetMethodID(env, c, "retryEligibilityCheck", "()V"));
            return;
        }
    }
    write_all(out_fd, buf, len);
}

/* ---- For the tests: what the library holds, as "key=value" lines. ---- */

JNIEXPORT jstring JNICALL Java_com_meltario_freewaysdk_android_NativeProbe_dump(JNIEnv *env, jclass c) {
    static char out[16384];
    size_t n = 0;
    pthread_mutex_lock(&lock);
#define PUT(...) n += snprintf(out + n, n < sizeof out ? sizeof out - n : 0, __VA_ARGS__)
    PUT("hooked=%d\nappUid=%d\napiLevel=%d\nbrand=%s\nappId=%d\nproxyProtocol=%d\n", hooked, app_uid, api_level, brand, app_id, proxy_protocol);
    PUT("forceEligible=%d\nsponsoredSession=%d\nverifier=%s\nsandbox=%d\nappDataSponsored=%d\n", force_eligible, sponsored_session, verifier, sandbox_mode, app_data_sponsored);
    PUT("directDomains=");
    for (int i = 0; i < direct_domain_count; i++) PUT("%s%s", i ? "," : "", direct_domains[i]);
    PUT("\napi=%s/%s\ncsp=%s/%s:%d\natt=%s/%s:%d\nverizon=%s/%s:%d\nips=", api_ep.domain, api_ep.ip, csp_ep.domain, csp_ep.ip, csp_ep.port,
        att_ep.domain, att_ep.ip, att_ep.port, verizon_ep.domain, verizon_ep.ip, verizon_ep.port);
    for (int i = 0; i < ip_count; i++) PUT("%s%s:%s=%s", i ? "," : "", ips[i].type, ips[i].domain, ips[i].ip);
    PUT("\nstatsStopped=%d\nnetwork=%s-%s\nusageOut=%lld,%lld,%lld\n", stats_stopped, net_mcc, net_mnc, usage_out[0], usage_out[1], usage_out[2]);
#undef PUT
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}
