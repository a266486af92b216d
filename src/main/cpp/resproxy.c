/*
 * resproxy, the native half of ResProxy: it keeps a cache of the page's resources, filled from
 * the CDN indexes through ResProxy.DownloadURL, and serves them, with the bundled assets, from an
 * HTTP server on 127.0.0.1.
 *
 * An index is a text file at <cdnRoot><indexName>, one resource a line: "<md5> <size> <path>",
 * the path relative to the CDN root; its first line's path is the page that it opens. The cache,
 * <cacheDir>/<contentRealm>, keeps each resource version as a file named by its md5 and each
 * index under its own name.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <errno.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

typedef struct {
    char *path;
    char md5[33];
    long size;
} Entry;

static JavaVM *g_vm;
/* the settings of the latest NativeStart and the entries of the loaded indexes */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_proxy, g_assets;
static jmethodID g_downloadURL;
static char *g_cacheDir;
static char **g_cdns;
static int g_ncdns;
static Entry *g_entries;
static int g_nentries;
static int g_port;

static char *jdup(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *join(const char *a, const char *sep, const char *b) {
    char *r = malloc(strlen(a) + strlen(sep) + strlen(b) + 1);
    sprintf(r, "%s%s%s", a, sep, b);
    return r;
}

/* <cache>/<name>, or NULL before NativeStart */
static char *cache_path(const char *name) {
    pthread_mutex_lock(&g_lock);
    char *r = g_cacheDir ? join(g_cacheDir, "/", name) : NULL;
    pthread_mutex_unlock(&g_lock);
    return r;
}

static int cached(const char *md5) {
    struct stat st;
    char *file = cache_path(md5);
    int r = file && stat(file, &st) == 0;
    free(file);
    return r;
}

/* ---- downloads, through ResProxy.DownloadURL ---- */

typedef struct Download Download;
typedef void (*ProgressFn)(JNIEnv *env, void *arg, int size, int current, int total);
struct Download {
    int id, done, code;
    ProgressFn progress;
    void *arg;
    pthread_cond_t cond;
    Download *next;
};
static pthread_mutex_t g_dlock = PTHREAD_MUTEX_INITIALIZER;
static Download *g_downloads;
static int g_nextID;

static Download *find_download(int id) {
    Download *d = g_downloads;
    while (d && d->id != id) d = d->next;
    return d;
}

/* one URL into file; waits for DownloadComplete and answers its code */
static int download_url(JNIEnv *env, const char *url, const char *file, ProgressFn fn, void *arg) {
    Download d = {0};
    d.progress = fn;
    d.arg = arg;
    pthread_cond_init(&d.cond, NULL);
    pthread_mutex_lock(&g_dlock);
    d.id = ++g_nextID;
    d.next = g_downloads;
    g_downloads = &d;
    pthread_mutex_unlock(&g_dlock);

    pthread_mutex_lock(&g_lock);
    jobject proxy = (*env)->NewLocalRef(env, g_proxy);
    pthread_mutex_unlock(&g_lock);
    jstring jurl = (*env)->NewStringUTF(env, url), jfile = (*env)->NewStringUTF(env, file);
    (*env)->CallVoidMethod(env, proxy, g_downloadURL, jurl, jfile, d.id);
    int failed = (*env)->ExceptionCheck(env);
    if (failed) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, jurl);
    (*env)->DeleteLocalRef(env, jfile);
    (*env)->DeleteLocalRef(env, proxy);

    pthread_mutex_lock(&g_dlock);
    if (failed) {
        d.done = 1;
        d.code = -1;
    }
    while (!d.done) pthread_cond_wait(&d.cond, &g_dlock);
    Download **p = &g_downloads;
    while (*p != &d) p = &(*p)->next;
    *p = d.next;
    pthread_mutex_unlock(&g_dlock);
    pthread_cond_destroy(&d.cond);
    return d.code;
}

/* <cdnRoot><path> into file, trying the roots in order; 1 when one answers HTTP_OK */
static int download(JNIEnv *env, const char *path, const char *file, ProgressFn fn, void *arg) {
    for (int i = 0;; i++) {
        pthread_mutex_lock(&g_lock);
        char *url = i < g_ncdns ? join(g_cdns[i], "", path) : NULL;
        pthread_mutex_unlock(&g_lock);
        if (!url) return 0;
        int code = download_url(env, url, file, fn, arg);
        free(url);
        if (code == 200) return 1;
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject thiz,
        jint ctxID, jint current, jint total, jbyteArray buffer, jint size) {
    pthread_mutex_lock(&g_dlock);
    Download *d = find_download(ctxID);
    pthread_mutex_unlock(&g_dlock);
    if (d && d->progress) d->progress(env, d->arg, size, current, total);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject thiz,
        jint ctxID, jint code) {
    pthread_mutex_lock(&g_dlock);
    Download *d = find_download(ctxID);
    if (d) {
        d->done = 1;
        d->code = code;
        pthread_cond_signal(&d->cond);
    }
    pthread_mutex_unlock(&g_dlock);
}

/* ---- indexes ---- */

static int find_entry(const char *path, Entry *out) {
    int found = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_nentries && !found; i++) {
        if (strcmp(g_entries[i].path, path) == 0) {
            *out = g_entries[i];
            out->path = NULL;
            found = 1;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return found;
}

static void free_entries(Entry *e, int n) {
    for (int i = 0; i < n; i++) free(e[i].path);
    free(e);
}

/* Downloads the index (when no CDN answers, the kept copy serves), takes its entries into what
 * the server serves and returns them, or NULL when there is no index at all. */
static Entry *load_index(JNIEnv *env, const char *name, int *n, ProgressFn fn, void *arg) {
    char *file = cache_path(name);
    if (!file) return NULL;
    download(env, name, file, fn, arg);
    FILE *f = fopen(file, "r");
    free(file);
    if (!f) return NULL;
    Entry *list = NULL;
    int count = 0;
    char line[4096];
    while (fgets(line, sizeof line, f)) {
        Entry e;
        int at = 0;
        line[strcspn(line, "\r\n")] = 0;
        if (sscanf(line, "%32s %ld %n", e.md5, &e.size, &at) < 2 || !line[at]) continue;
        e.path = strdup(line + at);
        list = realloc(list, (count + 1) * sizeof(Entry));
        list[count++] = e;
    }
    fclose(f);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < count; i++) {
        int j = 0;
        while (j < g_nentries && strcmp(g_entries[j].path, list[i].path) != 0) j++;
        if (j == g_nentries) {
            g_entries = realloc(g_entries, ++g_nentries * sizeof(Entry));
            g_entries[j].path = strdup(list[i].path);
        }
        memcpy(g_entries[j].md5, list[i].md5, sizeof list[i].md5);
        g_entries[j].size = list[i].size;
    }
    pthread_mutex_unlock(&g_lock);
    *n = count;
    return list;
}

/* ---- work on ResProxy's pool, through RunOnWorkerThread ---- */

typedef struct Task Task;
struct Task {
    void (*run)(JNIEnv *env, Task *t);
    jobject cb;
    char *a, *b;
};

static void post(JNIEnv *env, jobject thiz, void (*run)(JNIEnv *, Task *), jobject cb, jstring a, jstring b) {
    Task *t = calloc(1, sizeof(Task));
    t->run = run;
    t->cb = (*env)->NewGlobalRef(env, cb);
    t->a = jdup(env, a);
    t->b = b ? jdup(env, b) : NULL;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "RunOnWorkerThread", "(J)V"), (jlong)(intptr_t)t);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject thiz, jlong ptr) {
    Task *t = (Task *)(intptr_t)ptr;
    t->run(env, t);
    (*env)->DeleteGlobalRef(env, t->cb);
    free(t->a);
    free(t->b);
    free(t);
}

static void on_progress(JNIEnv *env, jobject cb, long loaded, long total, int phase) {
    jclass cls = (*env)->GetObjectClass(env, cb);
    (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, cls, "onProgress", "(III)V"), (jint)loaded, (jint)total, phase);
    (*env)->DeleteLocalRef(env, cls);
}

static void on_complete(JNIEnv *env, jobject cb, const char *error) {
    jclass cls = (*env)->GetObjectClass(env, cb);
    jstring s = error ? (*env)->NewStringUTF(env, error) : NULL;
    (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, cls, "onComplete", "(Ljava/lang/String;)V"), s);
}

static long bytes_needed(Entry *list, int n) {
    long bytes = 0;
    for (int i = 0; i < n; i++) {
        if (!cached(list[i].md5)) bytes += list[i].size;
    }
    return bytes;
}

static void detect_update(JNIEnv *env, Task *t) {
    int n = 0;
    Entry *list = load_index(env, t->a, &n, NULL, NULL);
    long bytes = -1;
    jstring url = NULL;
    if (list) {
        char first[4200];
        bytes = bytes_needed(list, n);
        snprintf(first, sizeof first, "http://127.0.0.1:%d/%s", g_port, n ? list[0].path : "");
        url = (*env)->NewStringUTF(env, first);
        free_entries(list, n);
    }
    jclass cls = (*env)->GetObjectClass(env, t->cb);
    (*env)->CallVoidMethod(env, t->cb, (*env)->GetMethodID(env, cls, "Run", "(ILjava/lang/String;)V"), (jint)bytes, url);
}

typedef struct {
    jobject cb;
    long loaded, total;
} Progress;

static void index_progress(JNIEnv *env, void *arg, int size, int current, int total) {
    on_progress(env, ((Progress *)arg)->cb, current, total, 0);
}

static void res_progress(JNIEnv *env, void *arg, int size, int current, int total) {
    Progress *p = arg;
    p->loaded += size;
    on_progress(env, p->cb, p->loaded, p->total, 1);
}

static void preload(JNIEnv *env, Task *t) {
    Progress p = {t->cb, 0, 0};
    char error[4200] = "";
    int n = 0;
    Entry *list = load_index(env, t->a, &n, index_progress, &p);
    if (!list) {
        snprintf(error, sizeof error, "cannot get index %s", t->a);
        on_complete(env, t->cb, error);
        return;
    }
    p.total = bytes_needed(list, n);
    for (int i = 0; i < n && !error[0]; i++) {
        if (cached(list[i].md5)) continue;
        char *file = cache_path(list[i].md5);
        if (!download(env, list[i].path, file, res_progress, &p)) {
            snprintf(error, sizeof error, "cannot download %s", list[i].path);
        }
        free(file);
    }
    free_entries(list, n);
    on_complete(env, t->cb, error[0] ? error : NULL);
}

static void preload_res(JNIEnv *env, Task *t) {
    char error[4200] = "";
    if (!cached(t->b)) {
        char *file = cache_path(t->b);
        if (!file || !download(env, t->a, file, NULL, NULL)) {
            snprintf(error, sizeof error, "cannot download %s", t->a);
        }
        free(file);
    }
    on_complete(env, t->cb, error[0] ? error : NULL);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject thiz,
        jstring indexName, jobject cb) {
    post(env, thiz, detect_update, cb, indexName, NULL);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject thiz, jstring indexName, jobject cb) {
    post(env, thiz, preload, cb, indexName, NULL);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject thiz,
        jstring filePath, jstring md5, jobject cb) {
    post(env, thiz, preload_res, cb, filePath, md5);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject thiz,
        jstring filePath, jstring md5) {
    char *name = jdup(env, md5), *file = cache_path(name);
    if (file) unlink(file);
    free(file);
    free(name);
}

/* ---- the HTTP server ---- */

static const char *content_type(const char *path) {
    static const char *types[][2] = {
        {"html", "text/html"}, {"htm", "text/html"}, {"js", "application/javascript"}, {"css", "text/css"},
        {"json", "application/json"}, {"txt", "text/plain"}, {"xml", "text/xml"}, {"png", "image/png"},
        {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"webp", "image/webp"},
        {"svg", "image/svg+xml"}, {"mp3", "audio/mpeg"}, {"ogg", "audio/ogg"}, {"wav", "audio/wav"},
        {"mp4", "video/mp4"}, {"ttf", "font/ttf"}, {"woff", "font/woff"}, {"woff2", "font/woff2"},
        {"wasm", "application/wasm"},
    };
    const char *dot = strrchr(path, '.');
    for (size_t i = 0; dot && i < sizeof types / sizeof types[0]; i++) {
        if (strcasecmp(dot + 1, types[i][0]) == 0) return types[i][1];
    }
    return "application/octet-stream";
}

static void send_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0) return;
        data += n;
        len -= n;
    }
}

static void send_head(int fd, const char *path, long length) {
    char head[512];
    int n = snprintf(head, sizeof head, "HTTP/1.1 200 OK\r\nContent-Type: %s\r\nContent-Length: %ld\r\nConnection: close\r\n\r\n",
            content_type(path), length);
    send_all(fd, head, n);
}

static int send_file(int fd, const char *path, const char *file) {
    struct stat st;
    int in = open(file, O_RDONLY);
    if (in < 0) return 0;
    fstat(in, &st);
    send_head(fd, path, (long)st.st_size);
    char buf[16384];
    ssize_t n;
    while ((n = read(in, buf, sizeof buf)) > 0) send_all(fd, buf, n);
    close(in);
    return 1;
}

/* the bundled asset www/<path>, read through the AssetManager (the asset root, file:///android_asset/) */
static int send_asset(JNIEnv *env, int fd, const char *path) {
    pthread_mutex_lock(&g_lock);
    jobject assets = g_assets ? (*env)->NewLocalRef(env, g_assets) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!assets) return 0;
    char *name = join("www/", "", path);
    jstring jname = (*env)->NewStringUTF(env, name);
    free(name);
    jclass cls = (*env)->GetObjectClass(env, assets);
    jobject in = (*env)->CallObjectMethod(env, assets,
            (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), jname);
    if ((*env)->ExceptionCheck(env) || !in) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jclass inCls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inCls, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 16384);
    char *body = NULL;
    long length = 0;
    jint n;
    while ((n = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
        body = realloc(body, length + n);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)body + length);
        length += n;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inCls, "close", "()V"));
    (*env)->ExceptionClear(env);
    send_head(fd, path, length);
    send_all(fd, body, length);
    free(body);
    return 1;
}

static void *handle(void *arg) {
    int fd = (int)(intptr_t)arg;
    char req[8192];
    size_t n = 0;
    req[0] = 0;
    while (n < sizeof req - 1 && !strstr(req, "\r\n\r\n")) {
        ssize_t r = recv(fd, req + n, sizeof req - 1 - n, 0);
        if (r <= 0) break;
        n += r;
        req[n] = 0;
    }
    int found = 0;
    if (strncmp(req, "GET /", 5) == 0) {
        char *path = strndup(req + 5, strcspn(req + 5, " ?#\r\n"));
        JNIEnv *env;
        (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
        Entry e;
        if (find_entry(path, &e)) {
            char *file = cache_path(e.md5);
            if (!cached(e.md5)) download(env, path, file, NULL, NULL);
            found = send_file(fd, path, file);
            free(file);
        } else {
            found = send_asset(env, fd, path);
        }
        (*g_vm)->DetachCurrentThread(g_vm);
        free(path);
    }
    if (!found) {
        const char *missing = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        send_all(fd, missing, strlen(missing));
    }
    close(fd);
    return NULL;
}

static void *serve(void *arg) {
    int listener = (int)(intptr_t)arg;
    for (;;) {
        int fd = accept(listener, NULL, NULL);
        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            return NULL;
        }
        pthread_t t;
        if (pthread_create(&t, NULL, handle, (void *)(intptr_t)fd) == 0) {
            pthread_detach(t);
        } else {
            close(fd);
        }
    }
}

/* starts the server on a port that the system picks; 0 when it can't */
static int start_server(void) {
    struct sockaddr_in addr = {0};
    socklen_t len = sizeof addr;
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    pthread_t t;
    if (fd < 0 || bind(fd, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(fd, 64) < 0
            || getsockname(fd, (struct sockaddr *)&addr, &len) < 0
            || pthread_create(&t, NULL, serve, (void *)(intptr_t)fd) != 0) {
        if (fd >= 0) close(fd);
        return 0;
    }
    pthread_detach(t);
    g_port = ntohs(addr.sin_port);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject thiz,
        jstring assetRoot, jstring contentRealm, jobjectArray cdnRoots, jstring cacheDir, jobject assets) {
    (*env)->GetJavaVM(env, &g_vm);
    char *dir = jdup(env, cacheDir), *realm = jdup(env, contentRealm);
    pthread_mutex_lock(&g_lock);
    if (g_proxy) (*env)->DeleteGlobalRef(env, g_proxy);
    if (g_assets) (*env)->DeleteGlobalRef(env, g_assets);
    g_proxy = (*env)->NewGlobalRef(env, thiz);
    g_assets = (*env)->NewGlobalRef(env, assets);
    g_downloadURL = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "DownloadURL",
            "(Ljava/lang/String;Ljava/lang/String;I)V");
    free(g_cacheDir);
    g_cacheDir = join(dir, "/", realm);
    mkdir(g_cacheDir, 0755);
    for (int i = 0; i < g_ncdns; i++) free(g_cdns[i]);
    g_ncdns = (*env)->GetArrayLength(env, cdnRoots);
    g_cdns = realloc(g_cdns, (g_ncdns + 1) * sizeof(char *));
    for (int i = 0; i < g_ncdns; i++) {
        jstring root = (*env)->GetObjectArrayElement(env, cdnRoots, i);
        g_cdns[i] = jdup(env, root);
        (*env)->DeleteLocalRef(env, root);
    }
    int ok = g_port > 0 || start_server();
    pthread_mutex_unlock(&g_lock);
    free(dir);
    free(realm);
    return ok ? JNI_TRUE : JNI_FALSE;
}
