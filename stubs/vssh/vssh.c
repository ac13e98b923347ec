/*
 * Stand-in for the app's native session library (libvssh), which can't be had: the JNI side of
 * SSHNativeCore and SSHNativeSession. It hands SSH (sessions, host keys, keys, forwardings) to
 * libssh and the terminal screen to libvterm, and the forwarded agent's signatures to OpenSSL's
 * libcrypto; Telnet is a plain TCP connection that refuses every option offered. Worked out from
 * the Java callers alone.
 *
 * Threads: nativeSelect only polls the sockets and asks the Java side to run nativeProcessResults
 * on the main thread, where everything else (libssh, libvterm, callbacks) runs.
 */
#include <jni.h>
#include <libssh/libssh.h>
#include <libssh/callbacks.h>
#include <vterm.h>
#include <openssl/core_names.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/pem.h>

#include <errno.h>
#include <fcntl.h>
#include <iconv.h>
#include <netdb.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define PROTOCOL_SSH 0
#define PROTOCOL_TELNET 1
#define COLOUR_FG 256
#define COLOUR_BOLD_FG 257
#define COLOUR_BG 258
#define COLOUR_BOLD_BG 259
#define COLOUR_CURSOR_FG 260
#define COLOUR_CURSOR_BG 261

enum { FWD_LISTEN, FWD_SOCKS_LISTEN, FWD_PAIR, FWD_SOCKS, FWD_REMOTE, FWD_AGENT };

typedef struct fwd {
    int kind;
    int fd;
    ssh_channel ch;
    char host[256];
    int port, tport, greeted;
    unsigned char buf[4096];
    int len;
    struct fwd *next;
} fwd;

typedef struct line {
    int cols;
    VTermScreenCell *cells;
} line;

typedef struct session {
    jobject thiz;
    int type, connected, verifying, noshell, agent, boldcolors;
    int bksp, homeend, funky, app_cursor, app_keypad;
    ssh_session ssh;
    ssh_channel ch;
    struct ssh_callbacks_struct cb;
    int fd;
    char host[256], user[256], term[64];
    char *password;
    char *key;
    VTerm *vt;
    VTermScreen *screen;
    int rows, cols;
    line *sb;
    int sb_count, sb_max, scroll;
    unsigned char *dirty;
    VTermPos cursor;
    int cursor_visible;
    int sel, sx, sy, ex, ey;
    unsigned char esc[8];
    int esclen, tn_state;
    iconv_t to_utf8, from_utf8;
    FILE *log;
    char **specs;
    int nspecs;
    fwd *fwds;
    struct session *next;
} session;

static JavaVM *jvm;
static struct {
    jobject obj;
    char log_pattern[1024], host_keys[1024];
    int wake[2], waiting, quit, gen;
    pthread_mutex_t mu;
    pthread_cond_t cond;
} core = {NULL, "", "", {-1, -1}, 0, 0, 0, PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER};
static session *sessions;
static int verify_tag;

static void render(session *s);

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *env_get(void) {
    JNIEnv *env;
    (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

static void wake(void) {
    if (core.wake[1] >= 0) {
        char c = 1;
        if (write(core.wake[1], &c, 1) < 0) {}
    }
}

/* ---- Java callbacks ---- */

static jstring jstr_utf16(JNIEnv *env, const jchar *text, int len) {
    return (*env)->NewString(env, text, len);
}

static jstring jstr(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text ? text : "");
}

static void call(session *s, const char *name, const char *sig, ...) {
    JNIEnv *env = env_get();
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->thiz), name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, s->thiz, m, args);
    va_end(args);
}

static void call_string(session *s, const char *name, const char *text) {
    JNIEnv *env = env_get();
    jstring js = jstr(env, text);
    call(s, name, "(Ljava/lang/String;)V", js);
    (*env)->DeleteLocalRef(env, js);
}

static void set_out(JNIEnv *env, jobjectArray array, const char *text) {
    if (array && (*env)->GetArrayLength(env, array) > 0)
        (*env)->SetObjectArrayElement(env, array, 0, jstr(env, text));
}

static void set_out_int(JNIEnv *env, jintArray array, jint value) {
    if (array && (*env)->GetArrayLength(env, array) > 0)
        (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

static void set_out_bool(JNIEnv *env, jbooleanArray array, int value) {
    jboolean v = value ? JNI_TRUE : JNI_FALSE;
    if (array && (*env)->GetArrayLength(env, array) > 0)
        (*env)->SetBooleanArrayRegion(env, array, 0, 1, &v);
}

static char *jdup(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static session *session_of(JNIEnv *env, jobject buffer) {
    return buffer ? (session *) (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

/* ---- Sockets ---- */

static int set_nonblocking(int fd, int on) {
    int flags = fcntl(fd, F_GETFL, 0);
    return fcntl(fd, F_SETFL, on ? (flags | O_NONBLOCK) : (flags & ~O_NONBLOCK));
}

/* Connects within 15 s; family 1 asks for IPv4, 2 for IPv6. */
static int tcp_connect(const char *host, int port, int family, char *err, size_t errlen) {
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1, rc;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = family == 1 ? AF_INET : family == 2 ? AF_INET6 : AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if ((rc = getaddrinfo(host, service, &hints, &res)) != 0) {
        snprintf(err, errlen, "Unknown host %s: %s", host, gai_strerror(rc));
        return -1;
    }
    snprintf(err, errlen, "Cannot connect to %s:%d", host, port);
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        set_nonblocking(fd, 1);
        rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            int soerr = 0;
            socklen_t sl = sizeof soerr;
            rc = poll(&p, 1, 15000) == 1 ? 0 : (errno = ETIMEDOUT, -1);
            if (rc == 0 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &sl) == 0 && soerr) {
                errno = soerr;
                rc = -1;
            }
        }
        if (rc == 0) {
            set_nonblocking(fd, 0);
            break;
        }
        snprintf(err, errlen, "Cannot connect to %s:%d: %s", host, port, strerror(errno));
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int tcp_listen(const char *host, int port, int all) {
    struct addrinfo hints, *res;
    char service[16];
    int fd, one = 1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(all ? NULL : (host && *host ? host : "127.0.0.1"), service, &hints, &res) != 0) return -1;
    fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (bind(fd, res->ai_addr, res->ai_addrlen) < 0 || listen(fd, 8) < 0) {
            close(fd);
            fd = -1;
        } else {
            set_nonblocking(fd, 1);
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void write_all(int fd, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = write(fd, p, len);
        if (n < 0 && errno == EAGAIN) {
            struct pollfd pf = {fd, POLLOUT, 0};
            poll(&pf, 1, 1000);
            continue;
        }
        if (n <= 0) return;
        p += n;
        len -= n;
    }
}

/* ---- Terminal ---- */

static void mark_all(session *s) {
    if (s->dirty) memset(s->dirty, 1, s->rows);
}

static int cb_damage(VTermRect rect, void *user) {
    session *s = user;
    for (int r = rect.start_row; r < rect.end_row && r < s->rows; r++) s->dirty[r] = 1;
    return 1;
}

static int cb_movecursor(VTermPos pos, VTermPos oldpos, int visible, void *user) {
    session *s = user;
    if (oldpos.row >= 0 && oldpos.row < s->rows) s->dirty[oldpos.row] = 1;
    if (pos.row >= 0 && pos.row < s->rows) s->dirty[pos.row] = 1;
    s->cursor = pos;
    return 1;
}

static int cb_settermprop(VTermProp prop, VTermValue *val, void *user) {
    session *s = user;
    if (prop == VTERM_PROP_CURSORVISIBLE) {
        s->cursor_visible = val->boolean;
        if (s->cursor.row < s->rows) s->dirty[s->cursor.row] = 1;
    } else if (prop == VTERM_PROP_TITLE && val->string) {
        call_string(s, "nativeCallbackSetTitle", val->string);
    }
    return 1;
}

static int cb_pushline(int cols, const VTermScreenCell *cells, void *user) {
    session *s = user;
    if (s->sb_max <= 0) return 1;
    if (s->sb_count == s->sb_max) {
        free(s->sb[0].cells);
        memmove(s->sb, s->sb + 1, sizeof(line) * (s->sb_count - 1));
        s->sb_count--;
    }
    s->sb[s->sb_count].cols = cols;
    s->sb[s->sb_count].cells = malloc(sizeof(VTermScreenCell) * cols);
    memcpy(s->sb[s->sb_count].cells, cells, sizeof(VTermScreenCell) * cols);
    s->sb_count++;
    return 1;
}

static int cb_popline(int cols, VTermScreenCell *cells, void *user) {
    session *s = user;
    if (s->sb_count == 0) return 0;
    line *l = &s->sb[--s->sb_count];
    for (int i = 0; i < cols; i++) {
        if (i < l->cols) {
            cells[i] = l->cells[i];
        } else {
            cells[i] = l->cells[l->cols - 1];
            cells[i].chars[0] = 0;
            cells[i].width = 1;
        }
    }
    free(l->cells);
    if (s->scroll > s->sb_count) s->scroll = s->sb_count;
    return 1;
}

static VTermScreenCallbacks screen_callbacks = {
    cb_damage, NULL, cb_movecursor, cb_settermprop, NULL, NULL, cb_pushline, cb_popline
};

static void send_bytes(session *s, const char *data, size_t len);

static void cb_output(const char *data, size_t len, void *user) {
    send_bytes(user, data, len);
}

/* Cell of the combined buffer: lines 0..sb_count-1 are the scrollback, then the screen. */
static int get_cell(session *s, int abs, int x, VTermScreenCell *cell) {
    if (abs < s->sb_count) {
        line *l = &s->sb[abs];
        if (x >= l->cols) return 0;
        *cell = l->cells[x];
        return 1;
    }
    VTermPos pos = {abs - s->sb_count, x};
    if (pos.row >= s->rows || x >= s->cols) return 0;
    vterm_screen_get_cell(s->screen, pos, cell);
    return 1;
}

static int colour_index(const VTermColor *c, int fg) {
    if (fg && VTERM_COLOR_IS_DEFAULT_FG(c)) return COLOUR_FG;
    if (!fg && VTERM_COLOR_IS_DEFAULT_BG(c)) return COLOUR_BG;
    if (VTERM_COLOR_IS_INDEXED(c)) return c->indexed.idx;
    return 16 + 36 * ((c->rgb.red * 5 + 127) / 255) + 6 * ((c->rgb.green * 5 + 127) / 255)
           + (c->rgb.blue * 5 + 127) / 255;
}

static void order_selection(session *s, int *sx, int *sy, int *ex, int *ey) {
    if (s->sy < s->ey || (s->sy == s->ey && s->sx <= s->ex)) {
        *sx = s->sx; *sy = s->sy; *ex = s->ex; *ey = s->ey;
    } else {
        *sx = s->ex; *sy = s->ey; *ex = s->sx; *ey = s->sy;
    }
}

static int selected(session *s, int x, int abs) {
    int sx, sy, ex, ey;
    if (!s->sel) return 0;
    order_selection(s, &sx, &sy, &ex, &ey);
    if (abs < sy || abs > ey) return 0;
    if (abs == sy && x < sx) return 0;
    if (abs == ey && x > ex) return 0;
    return 1;
}

/* Sends each changed row as runs of cells with the same colours, wide characters on their own. */
static void render(session *s) {
    JNIEnv *env = env_get();
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->thiz), "nativeCallbackDoText",
                                      "(Ljava/lang/String;IIZIIIIZ)V");
    jchar *text = malloc(sizeof(jchar) * (s->cols + 1));
    for (int y = 0; y < s->rows; y++) {
        if (!s->dirty[y]) continue;
        s->dirty[y] = 0;
        int abs = s->sb_count - s->scroll + y;
        int x = 0;
        while (x < s->cols) {
            int start = x, len = 0, fg0 = 0, bg0 = 0, bold0 = 0, wide = 1;
            while (x < s->cols) {
                VTermScreenCell cell;
                int fg = COLOUR_FG, bg = COLOUR_BG, bold = 0, w = 1;
                uint32_t ch = ' ';
                if (get_cell(s, abs, x, &cell)) {
                    ch = cell.chars[0] && cell.chars[0] != (uint32_t) -1 ? cell.chars[0] : ' ';
                    w = cell.width == 2 ? 2 : 1;
                    fg = colour_index(&cell.fg, 1);
                    bg = colour_index(&cell.bg, 0);
                    bold = cell.attrs.bold;
                    if (bold && s->boldcolors) {
                        if (fg < 8) fg += 8;
                        else if (fg == COLOUR_FG) fg = COLOUR_BOLD_FG;
                        if (bg == COLOUR_BG) bg = COLOUR_BOLD_BG;
                    }
                    if (cell.attrs.reverse) { int t = fg; fg = bg; bg = t; }
                }
                if (selected(s, x, abs)) { int t = fg; fg = bg; bg = t; }
                if (s->scroll == 0 && s->cursor_visible && s->cursor.row == y && s->cursor.col == x) {
                    fg = COLOUR_CURSOR_FG;
                    bg = COLOUR_CURSOR_BG;
                }
                if (ch > 0xFFFF) ch = '?';
                if (len > 0 && (fg != fg0 || bg != bg0 || bold != bold0 || w != 1 || wide != 1)) break;
                fg0 = fg; bg0 = bg; bold0 = bold; wide = w;
                text[len++] = (jchar) ch;
                x += w;
                if (w != 1) break;
            }
            jstring js = jstr_utf16(env, text, len);
            (*env)->CallVoidMethod(env, s->thiz, m, js, start, y, bold0 ? JNI_TRUE : JNI_FALSE, fg0, bg0, wide, len,
                                   JNI_FALSE);
            (*env)->DeleteLocalRef(env, js);
        }
    }
    free(text);
}

/* Keeps the cursor-key and keypad modes that the remote side sets, for the key mapping. */
static void scan_modes(session *s, const unsigned char *data, size_t len) {
    static const char *patterns[] = {"\033[?1h", "\033[?1l", "\033=", "\033>"};
    for (size_t i = 0; i < len; i++) {
        if (data[i] == 0x1b) s->esclen = 0;
        else if (s->esclen == 0) continue;
        s->esc[s->esclen++] = data[i];
        int prefix = 0;
        for (int p = 0; p < 4; p++) {
            size_t pl = strlen(patterns[p]);
            if ((size_t) s->esclen <= pl && memcmp(patterns[p], s->esc, s->esclen) == 0) {
                prefix = 1;
                if ((size_t) s->esclen == pl) {
                    if (p < 2) s->app_cursor = p == 0;
                    else s->app_keypad = p == 2;
                    s->esclen = 0;
                }
            }
        }
        if (!prefix) s->esclen = 0;
    }
}

static void feed(session *s, const char *data, size_t len) {
    if (s->log) {
        fwrite(data, 1, len, s->log);
        fflush(s->log);
    }
    scan_modes(s, (const unsigned char *) data, len);
    if (s->to_utf8 != (iconv_t) -1) {
        char out[16384];
        char *in = (char *) data, *op = out;
        size_t inl = len, outl = sizeof out;
        iconv(s->to_utf8, &in, &inl, &op, &outl);
        vterm_input_write(s->vt, out, op - out);
    } else {
        vterm_input_write(s->vt, data, len);
    }
    if (s->scroll) {
        s->scroll = 0;
        mark_all(s);
    }
}

/* Telnet: IAC sequences are stripped; every option offered is refused. */
static size_t telnet_filter(session *s, unsigned char *buf, size_t len) {
    size_t o = 0;
    for (size_t i = 0; i < len; i++) {
        unsigned char c = buf[i];
        switch (s->tn_state) {
        case 0:
            if (c == 255) s->tn_state = 1;
            else buf[o++] = c;
            break;
        case 1:
            if (c == 255) { buf[o++] = c; s->tn_state = 0; }
            else if (c >= 251 && c <= 254) s->tn_state = c;
            else if (c == 250) s->tn_state = 2;
            else s->tn_state = 0;
            break;
        case 2:
            if (c == 255) s->tn_state = 3;
            break;
        case 3:
            s->tn_state = c == 240 ? 0 : 2;
            break;
        default: {
            unsigned char reply[3] = {255, 0, c};
            if (s->tn_state == 251) reply[1] = 254;      /* WILL -> DONT */
            else if (s->tn_state == 253) reply[1] = 252; /* DO -> WONT */
            if (reply[1]) write_all(s->fd, reply, 3);
            s->tn_state = 0;
        }
        }
    }
    return o;
}

static void send_bytes(session *s, const char *data, size_t len) {
    if (!s->connected) return;
    if (s->type == PROTOCOL_SSH) {
        if (s->ch) ssh_channel_write(s->ch, data, len);
    } else if (s->fd >= 0) {
        for (size_t i = 0; i < len; i++) {
            unsigned char c = data[i];
            if (c == 255) write_all(s->fd, "\377\377", 2);
            else if (c == '\r' && (i + 1 == len || data[i + 1] != '\n')) write_all(s->fd, "\r\0", 2);
            else write_all(s->fd, &c, 1);
        }
    }
}

/* Encodes UTF-16 text in the session's charset and sends it. */
static void send_text(session *s, const jchar *text, int count) {
    char *utf8 = malloc(count * 4 + 1), *p = utf8;
    for (int i = 0; i < count; i++) {
        uint32_t c = text[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < count) c = 0x10000 + ((c - 0xD800) << 10) + (text[++i] - 0xDC00);
        if (c < 0x80) *p++ = c;
        else if (c < 0x800) { *p++ = 0xC0 | (c >> 6); *p++ = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { *p++ = 0xE0 | (c >> 12); *p++ = 0x80 | ((c >> 6) & 0x3F); *p++ = 0x80 | (c & 0x3F); }
        else { *p++ = 0xF0 | (c >> 18); *p++ = 0x80 | ((c >> 12) & 0x3F); *p++ = 0x80 | ((c >> 6) & 0x3F); *p++ = 0x80 | (c & 0x3F); }
    }
    if (s->from_utf8 != (iconv_t) -1) {
        char *out = malloc(count * 4 + 16), *in = utf8, *op = out;
        size_t inl = p - utf8, outl = count * 4 + 16;
        iconv(s->from_utf8, &in, &inl, &op, &outl);
        send_bytes(s, out, op - out);
        free(out);
    } else {
        send_bytes(s, utf8, p - utf8);
    }
    free(utf8);
}

/* ---- Forwardings ---- */

static fwd *fwd_add(session *s, int kind, int fd, ssh_channel ch) {
    fwd *f = calloc(1, sizeof(fwd));
    f->kind = kind;
    f->fd = fd;
    f->ch = ch;
    pthread_mutex_lock(&core.mu);
    f->next = s->fwds;
    s->fwds = f;
    pthread_mutex_unlock(&core.mu);
    wake();
    return f;
}

static void fwd_close(fwd *f) {
    pthread_mutex_lock(&core.mu);
    if (f->fd >= 0) close(f->fd);
    f->fd = -1;
    pthread_mutex_unlock(&core.mu);
    if (f->ch) {
        ssh_channel_close(f->ch);
        ssh_channel_free(f->ch);
        f->ch = NULL;
    }
}

/* Frees the ended connections, or with all set every forwarding. */
static void fwd_free_closed(session *s, int all) {
    pthread_mutex_lock(&core.mu);
    for (fwd **pp = &s->fwds; *pp;) {
        fwd *f = *pp;
        if (all || (f->fd < 0 && !f->ch && f->kind != FWD_REMOTE)) {
            *pp = f->next;
            free(f);
        } else {
            pp = &f->next;
        }
    }
    pthread_mutex_unlock(&core.mu);
}

/* Pumps both directions of a forwarded connection; either side's end closes both. */
static void pump_pair(fwd *f) {
    char buf[16384];
    int n;
    while ((n = read(f->fd, buf, sizeof buf)) > 0) ssh_channel_write(f->ch, buf, n);
    if (n == 0 || (n < 0 && errno != EAGAIN)) {
        fwd_close(f);
        return;
    }
    while ((n = ssh_channel_read_nonblocking(f->ch, buf, sizeof buf, 0)) > 0) write_all(f->fd, buf, n);
    if (n == SSH_ERROR || ssh_channel_is_eof(f->ch) || ssh_channel_is_closed(f->ch)) fwd_close(f);
}

/* SOCKS 4, 4a and 5 CONNECT; on success the connection becomes a forwarded pair. */
static void pump_socks(session *s, fwd *f) {
    int n = read(f->fd, f->buf + f->len, sizeof f->buf - f->len);
    if (n == 0 || (n < 0 && errno != EAGAIN)) { fwd_close(f); return; }
    if (n > 0) f->len += n;
    unsigned char *b = f->buf;
    char host[256] = "";
    int port = 0, v4 = b[0] == 4;
    if (f->len < 2) return;
    if (v4) {
        unsigned char *user_end = memchr(b + 8, 0, f->len > 8 ? f->len - 8 : 0);
        if (f->len < 9 || !user_end) return;
        port = b[2] << 8 | b[3];
        if (b[4] == 0 && b[5] == 0 && b[6] == 0 && b[7] != 0) {
            unsigned char *host_end = memchr(user_end + 1, 0, f->buf + f->len - user_end - 1);
            if (!host_end) return;
            snprintf(host, sizeof host, "%s", (char *) user_end + 1);
        } else {
            snprintf(host, sizeof host, "%d.%d.%d.%d", b[4], b[5], b[6], b[7]);
        }
    } else if (b[0] == 5) {
        int methods = 2 + b[1];
        if (f->len < methods) return;
        if (!f->greeted) {
            write_all(f->fd, "\5\0", 2);
            f->greeted = 1;
        }
        unsigned char *r = b + methods;
        int rl = f->len - methods;
        if (rl < 5) return;
        if (r[3] == 1 && rl >= 10) {
            snprintf(host, sizeof host, "%d.%d.%d.%d", r[4], r[5], r[6], r[7]);
            port = r[8] << 8 | r[9];
        } else if (r[3] == 3 && rl >= 7 + r[4]) {
            snprintf(host, sizeof host, "%.*s", r[4], (char *) r + 5);
            port = r[5 + r[4]] << 8 | r[6 + r[4]];
        } else if (r[3] == 4 && rl >= 22) {
            inet_ntop(AF_INET6, r + 4, host, sizeof host);
            port = r[20] << 8 | r[21];
        } else {
            return;
        }
    } else {
        fwd_close(f);
        return;
    }
    f->ch = ssh_channel_new(s->ssh);
    int ok = ssh_channel_open_forward(f->ch, host, port, "127.0.0.1", 0) == SSH_OK;
    if (v4) write_all(f->fd, ok ? "\0\x5a\0\0\0\0\0\0" : "\0\x5b\0\0\0\0\0\0", 8);
    else write_all(f->fd, ok ? "\5\0\0\1\0\0\0\0\0\0" : "\5\5\0\1\0\0\0\0\0\0", 10);
    if (!ok) {
        fwd_close(f);
        return;
    }
    f->kind = FWD_PAIR;
    f->len = 0;
}

static void pump_agent(session *s, fwd *f);

static void pump_forwards(session *s) {
    for (fwd *f = s->fwds; f; f = f->next) {
        if (f->kind == FWD_LISTEN || f->kind == FWD_SOCKS_LISTEN) {
            int c;
            while (f->fd >= 0 && (c = accept(f->fd, NULL, NULL)) >= 0) {
                set_nonblocking(c, 1);
                if (f->kind == FWD_SOCKS_LISTEN) {
                    fwd_add(s, FWD_SOCKS, c, NULL);
                    continue;
                }
                ssh_channel ch = ssh_channel_new(s->ssh);
                if (ssh_channel_open_forward(ch, f->host, f->tport, "127.0.0.1", 0) == SSH_OK) {
                    fwd_add(s, FWD_PAIR, c, ch);
                } else {
                    ssh_channel_free(ch);
                    close(c);
                }
            }
        } else if (f->kind == FWD_SOCKS && f->fd >= 0) {
            pump_socks(s, f);
        } else if (f->kind == FWD_PAIR && f->fd >= 0) {
            pump_pair(f);
        } else if (f->kind == FWD_AGENT && f->ch) {
            pump_agent(s, f);
        }
    }
    /* Connections the server opens to a remote forwarding's port. */
    int port = 0, remote = 0;
    ssh_channel ch;
    for (fwd *f = s->fwds; f; f = f->next) remote |= f->kind == FWD_REMOTE;
    while (remote && s->ssh && (ch = ssh_channel_accept_forward(s->ssh, 0, &port)) != NULL) {
        fwd *target = NULL;
        for (fwd *f = s->fwds; f; f = f->next)
            if (f->kind == FWD_REMOTE && (f->port == port || !target)) target = f;
        char err[256];
        int c = target ? tcp_connect(target->host, target->tport, 0, err, sizeof err) : -1;
        if (c < 0) {
            ssh_channel_free(ch);
            continue;
        }
        set_nonblocking(c, 1);
        fwd_add(s, FWD_PAIR, c, ch);
    }
    fwd_free_closed(s, 0);
}

static void set_target(fwd *f, const char *val) {
    const char *colon = strrchr(val, ':');
    if (colon) {
        snprintf(f->host, sizeof f->host, "%.*s", (int) (colon - val), val);
        f->tport = atoi(colon + 1);
    }
}

/* Forwardings come as pairs: "L[host:]port" or "R[host:]port" (with "\t1" to accept all hosts),
 * then "host:port", or "D" for a SOCKS forward on the local port. */
static void setup_forwards(session *s) {
    for (int i = 0; i + 1 < s->nspecs; i += 2) {
        char key[300], *bind = NULL, *tab, *colon;
        const char *val = s->specs[i + 1];
        int all = 0, port;
        snprintf(key, sizeof key, "%s", s->specs[i]);
        if ((tab = strchr(key, '\t'))) { all = atoi(tab + 1); *tab = 0; }
        if ((colon = strrchr(key + 1, ':'))) { *colon = 0; bind = key + 1; port = atoi(colon + 1); }
        else port = atoi(key + 1);
        if (key[0] == 'L') {
            int fd = tcp_listen(bind, port, all);
            if (fd < 0) {
                call_string(s, "nativeCallbackLogEvent", "Cannot listen for a port forwarding");
                continue;
            }
            set_target(fwd_add(s, strcmp(val, "D") == 0 ? FWD_SOCKS_LISTEN : FWD_LISTEN, fd, NULL), val);
        } else if (key[0] == 'R') {
            if (ssh_channel_listen_forward(s->ssh, all ? "0.0.0.0" : (bind ? bind : "localhost"), port, NULL) != SSH_OK) {
                call_string(s, "nativeCallbackLogEvent", ssh_get_error(s->ssh));
                continue;
            }
            fwd *f = fwd_add(s, FWD_REMOTE, -1, NULL);
            f->port = port;
            set_target(f, val);
        }
    }
}

/* ---- Agent forwarding: answers the list and sign requests with the app's keys ---- */

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static int b64_decode(const char *in, unsigned char *out) {
    static const char *tab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int n = 0, bits = 0, acc = 0;
    for (; *in && *in != '='; in++) {
        const char *p = strchr(tab, *in);
        if (!p) continue;
        acc = acc << 6 | (p - tab);
        if ((bits += 6) >= 8) { bits -= 8; out[n++] = acc >> bits; }
    }
    return n;
}

static ssh_channel cb_agent_channel(ssh_session ssh, void *user) {
    session *s = user;
    ssh_channel ch = ssh_channel_new(ssh);
    fwd_add(s, FWD_AGENT, -1, ch);
    return ch;
}

typedef struct reader {
    const unsigned char *p, *end;
} reader;

static int read_string(reader *r, const unsigned char **data, uint32_t *len) {
    if (r->end - r->p < 4) return -1;
    *len = (uint32_t) r->p[0] << 24 | r->p[1] << 16 | r->p[2] << 8 | r->p[3];
    if ((uint32_t) (r->end - r->p - 4) < *len) return -1;
    *data = r->p + 4;
    r->p += 4 + *len;
    return 0;
}

static unsigned char *put_string(unsigned char *p, const void *data, uint32_t len) {
    put32(p, len);
    memcpy(p + 4, data, len);
    return p + 4 + len;
}

static unsigned char *put_mpint(unsigned char *p, const BIGNUM *bn) {
    unsigned char buf[80];
    int n = BN_bn2bin(bn, buf + 1);
    buf[0] = 0;
    return (buf[1] & 0x80) ? put_string(p, buf, n + 1) : put_string(p, buf + 1, n);
}

/* The key from an unencrypted OpenSSH private key (what libssh exports for Ed25519). */
static EVP_PKEY *openssh_key(const char *text) {
    const char *b = strstr(text, "KEY-----"), *e = b ? strstr(b, "-----END") : NULL;
    if (!e) return NULL;
    char *b64 = strndup(b + 8, e - b - 8);
    unsigned char *raw = malloc(strlen(b64) + 1);
    reader r = {raw, raw + b64_decode(b64, raw)};
    const unsigned char *f[8], *type;
    uint32_t l[8], tl, count = 0;
    EVP_PKEY *pkey = NULL;
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    free(b64);
    r.p += 15; /* "openssh-key-v1\0" */
    for (int i = 0; i < 3; i++) read_string(&r, &f[0], &l[0]);
    r.p += 4;
    read_string(&r, &f[0], &l[0]);
    if (read_string(&r, &f[0], &l[0]) == 0) {
        r = (reader) {f[0] + 8, f[0] + l[0]};
        if (read_string(&r, &type, &tl) == 0) {
            while (count < 6 && read_string(&r, &f[count], &l[count]) == 0) count++;
        }
        if (count >= 2 && tl == 11 && !memcmp(type, "ssh-ed25519", 11) && l[1] >= 32) {
            pkey = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, f[1], 32);
        } else if (count >= 6 && tl == 7 && !memcmp(type, "ssh-rsa", 7)) {
            const char *names[] = {OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D, NULL,
                                   OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2};
            BIGNUM *n[6] = {NULL};
            for (int i = 0; i < 6; i++)
                if (names[i]) OSSL_PARAM_BLD_push_BN(bld, names[i], n[i] = BN_bin2bn(f[i], l[i], NULL));
            params = OSSL_PARAM_BLD_to_param(bld);
            EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
            EVP_PKEY_fromdata_init(ctx);
            EVP_PKEY_fromdata(ctx, &pkey, EVP_PKEY_KEYPAIR, params);
            EVP_PKEY_CTX_free(ctx);
            for (int i = 0; i < 6; i++) BN_free(n[i]);
        }
    }
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    free(raw);
    return pkey;
}

/* Signs data with an unencrypted private key (PEM, or OpenSSH's format); writes the SSH
 * signature: its type and blob. */
static int agent_sign(const char *text, const unsigned char *data, uint32_t dlen, uint32_t flags,
                      unsigned char *out) {
    BIO *bio = BIO_new_mem_buf(text, -1);
    EVP_PKEY *pkey = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
    const EVP_MD *md = NULL;
    char sigtype[32] = "ssh-ed25519";
    unsigned char sig[1024], *o = out;
    size_t sl = sizeof sig;
    int result = -1;
    BIO_free(bio);
    if (!pkey && !(pkey = openssh_key(text))) return -1;
    int id = EVP_PKEY_get_base_id(pkey);
    if (id == EVP_PKEY_EC) {
        int bits = EVP_PKEY_get_bits(pkey);
        snprintf(sigtype, sizeof sigtype, "ecdsa-sha2-nistp%d", bits);
        md = bits <= 256 ? EVP_sha256() : bits <= 384 ? EVP_sha384() : EVP_sha512();
    } else if (id == EVP_PKEY_RSA) {
        md = (flags & 4) ? EVP_sha512() : (flags & 2) ? EVP_sha256() : EVP_sha1();
        strcpy(sigtype, (flags & 4) ? "rsa-sha2-512" : (flags & 2) ? "rsa-sha2-256" : "ssh-rsa");
    }
    EVP_MD_CTX *mctx = EVP_MD_CTX_new();
    if (EVP_DigestSignInit(mctx, NULL, md, NULL, pkey) == 1 && EVP_DigestSign(mctx, sig, &sl, data, dlen) == 1) {
        o = put_string(o, sigtype, strlen(sigtype));
        if (id == EVP_PKEY_EC) {
            const unsigned char *sp = sig;
            ECDSA_SIG *es = d2i_ECDSA_SIG(NULL, &sp, sl);
            unsigned char blob[200], *bp = put_mpint(put_mpint(blob, ECDSA_SIG_get0_r(es)), ECDSA_SIG_get0_s(es));
            o = put_string(o, blob, bp - blob);
            ECDSA_SIG_free(es);
        } else {
            o = put_string(o, sig, sl);
        }
        result = o - out;
    }
    EVP_MD_CTX_free(mctx);
    EVP_PKEY_free(pkey);
    return result;
}

/* Handles one agent request: 11 lists the keys, 13 signs with the key whose blob it names. */
static unsigned char *agent_answer(session *s, const unsigned char *req, uint32_t rlen, unsigned char *reply) {
    JNIEnv *env = env_get();
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->thiz),
                                      "nativeCallbackGetKeysForForwarding", "()[[Ljava/lang/Object;");
    jobjectArray keys = (*env)->CallObjectMethod(env, s->thiz, m);
    int nkeys = keys ? (*env)->GetArrayLength(env, keys) : 0;
    reader r = {req + 1, req + rlen};
    const unsigned char *want = NULL, *data = NULL;
    uint32_t wl = 0, dl = 0, count = 0;
    unsigned char *p = reply + 5;
    reply[4] = 5; /* FAILURE */
    if (req[0] == 13 && (read_string(&r, &want, &wl) < 0 || read_string(&r, &data, &dl) < 0 || r.end - r.p < 4)) {
        return p;
    }
    if (req[0] == 11) {
        reply[4] = 12; /* IDENTITIES_ANSWER */
        p += 4;
    }
    for (int i = 0; i < nkeys && reply[4] != 14; i++) {
        jobjectArray pair = (*env)->GetObjectArrayElement(env, keys, i);
        jbyteArray bytes = (*env)->GetObjectArrayElement(env, pair, 1);
        char *name = jdup(env, (*env)->GetObjectArrayElement(env, pair, 0));
        int tl = (*env)->GetArrayLength(env, bytes);
        char *text = calloc(1, tl + 1), *b64 = NULL;
        unsigned char blob[4096];
        ssh_key key = NULL;
        (*env)->GetByteArrayRegion(env, bytes, 0, tl, (jbyte *) text);
        if (ssh_pki_import_privkey_base64(text, NULL, NULL, NULL, &key) == SSH_OK
            && ssh_pki_export_pubkey_base64(key, &b64) == SSH_OK) {
            uint32_t bl = b64_decode(b64, blob);
            if (req[0] == 11) {
                p = put_string(put_string(p, blob, bl), name, strlen(name));
                count++;
            } else if (req[0] == 13 && bl == wl && !memcmp(blob, want, wl)) {
                int n = agent_sign(text, data, dl, (uint32_t) r.p[0] << 24 | r.p[1] << 16 | r.p[2] << 8 | r.p[3], p + 4);
                if (n > 0) {
                    put32(p, n);
                    p += 4 + n;
                    reply[4] = 14; /* SIGN_RESPONSE */
                }
            }
        }
        ssh_string_free_char(b64);
        ssh_key_free(key);
        free(text);
        free(name);
    }
    if (req[0] == 11) put32(reply + 5, count);
    return p;
}

static void pump_agent(session *s, fwd *f) {
    int n = ssh_channel_read_nonblocking(f->ch, f->buf + f->len, sizeof f->buf - f->len, 0);
    if (n == SSH_ERROR || ssh_channel_is_eof(f->ch)) { fwd_close(f); return; }
    f->len += n > 0 ? n : 0;
    while (f->len >= 5) {
        uint32_t mlen = (uint32_t) f->buf[0] << 24 | f->buf[1] << 16 | f->buf[2] << 8 | f->buf[3];
        if (f->len < (int) mlen + 4) break;
        unsigned char *reply = malloc(65536);
        unsigned char *end = agent_answer(s, f->buf + 4, mlen, reply);
        put32(reply, end - reply - 4);
        ssh_channel_write(f->ch, reply, end - reply);
        free(reply);
        memmove(f->buf, f->buf + mlen + 4, f->len - mlen - 4);
        f->len -= mlen + 4;
    }
}

/* ---- Session life ---- */

static void close_connection(session *s) {
    pthread_mutex_lock(&core.mu);
    s->connected = 0;
    s->verifying = 0;
    pthread_mutex_unlock(&core.mu);
    for (fwd *f = s->fwds; f; f = f->next) fwd_close(f);
    fwd_free_closed(s, 1);
    if (s->ch) {
        ssh_channel_close(s->ch);
        ssh_channel_free(s->ch);
        s->ch = NULL;
    }
    if (s->ssh) {
        ssh_disconnect(s->ssh);
        ssh_free(s->ssh);
        s->ssh = NULL;
    }
    pthread_mutex_lock(&core.mu);
    if (s->fd >= 0 && s->type == PROTOCOL_TELNET) close(s->fd);
    s->fd = -1;
    pthread_mutex_unlock(&core.mu);
    if (s->log) fclose(s->log);
    s->log = NULL;
    wake();
}

/* A failure after nativeConnect has returned: the error, then the session ends. */
static void fatal(session *s, const char *message) {
    char copy[512];
    snprintf(copy, sizeof copy, "%s", message);
    close_connection(s);
    call_string(s, "nativeCallbackConnectionFatal", copy);
    call(s, "nativeCallbackNotifyRemoteExit", "(I)V", 0);
}

static int authenticate(session *s, char *err, size_t errlen) {
    int rc = SSH_AUTH_DENIED;
    ssh_userauth_none(s->ssh, NULL);
    if (s->key && *s->key) {
        ssh_key key = NULL;
        if (ssh_pki_import_privkey_base64(s->key, NULL, NULL, NULL, &key) == SSH_OK) {
            rc = ssh_userauth_publickey(s->ssh, NULL, key);
            ssh_key_free(key);
        }
    }
    if (rc != SSH_AUTH_SUCCESS && s->password && *s->password)
        rc = ssh_userauth_password(s->ssh, NULL, s->password);
    if (rc != SSH_AUTH_SUCCESS) {
        snprintf(err, errlen, "Authentication failed: %s", ssh_get_error(s->ssh));
        return -1;
    }
    return 0;
}

/* Authenticates, opens the shell and the forwardings. */
static int finish_connect(session *s, char *err, size_t errlen) {
    if (authenticate(s, err, errlen) < 0) return -1;
    if (!s->noshell) {
        s->ch = ssh_channel_new(s->ssh);
        if (ssh_channel_open_session(s->ch) != SSH_OK) {
            snprintf(err, errlen, "Cannot open a session: %s", ssh_get_error(s->ssh));
            return -1;
        }
        if (s->agent) ssh_channel_request_auth_agent(s->ch);
        if (ssh_channel_request_pty_size(s->ch, s->term, s->cols, s->rows) != SSH_OK
            || ssh_channel_request_shell(s->ch) != SSH_OK) {
            snprintf(err, errlen, "Cannot start a shell: %s", ssh_get_error(s->ssh));
            return -1;
        }
    }
    setup_forwards(s);
    pthread_mutex_lock(&core.mu);
    s->connected = 1;
    pthread_mutex_unlock(&core.mu);
    wake();
    call(s, "nativeCallbackSessionInitialized", "()V");
    return 0;
}

static void pump(session *s) {
    char buf[16384];
    int n;
    if (!s->connected && !s->verifying) return;
    if (s->verifying) {
        if (s->ssh && ssh_is_connected(s->ssh) == 0) fatal(s, "Connection closed");
        return;
    }
    if (s->type == PROTOCOL_TELNET) {
        while ((n = recv(s->fd, buf, sizeof buf, MSG_DONTWAIT)) > 0) {
            size_t m = telnet_filter(s, (unsigned char *) buf, n);
            if (m) feed(s, buf, m);
        }
        render(s);
        if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK)) {
            close_connection(s);
            call(s, "nativeCallbackNotifyRemoteExit", "(I)V", 0);
        }
        return;
    }
    if (s->ch) {
        for (int err = 0; err < 2; err++)
            while ((n = ssh_channel_read_nonblocking(s->ch, buf, sizeof buf, err)) > 0) feed(s, buf, n);
        render(s);
        if (n == SSH_ERROR) {
            fatal(s, ssh_get_error(s->ssh));
            return;
        }
        if (ssh_channel_is_eof(s->ch) || ssh_channel_is_closed(s->ch)) {
            int status = ssh_channel_get_exit_status(s->ch);
            close_connection(s);
            call(s, "nativeCallbackNotifyRemoteExit", "(I)V", status < 0 ? 0 : status);
            return;
        }
    }
    pump_forwards(s);
    if (s->ssh && !ssh_is_connected(s->ssh)) fatal(s, "Connection closed");
}

/* ---- JNI: SSHNativeCore ---- */

JNIEXPORT void JNICALL Java_com_obletec_vssh_core_jni_SSHNativeCore_nativeInitialize(
    JNIEnv *env, jclass cls, jobject thiz, jstring log, jstring root, jstring sessionsDir, jstring hostKeys,
    jstring random) {
    char *l = jdup(env, log), *h = jdup(env, hostKeys);
    pthread_mutex_lock(&core.mu);
    if (core.obj) (*env)->DeleteGlobalRef(env, core.obj);
    core.obj = (*env)->NewGlobalRef(env, thiz);
    snprintf(core.log_pattern, sizeof core.log_pattern, "%s", l);
    snprintf(core.host_keys, sizeof core.host_keys, "%s", h);
    if (core.wake[0] < 0) {
        if (pipe(core.wake) == 0) {
            set_nonblocking(core.wake[0], 1);
            set_nonblocking(core.wake[1], 1);
        }
    }
    core.quit = 0;
    core.waiting = 0;
    core.gen++;
    pthread_mutex_unlock(&core.mu);
    free(l);
    free(h);
    ssh_init();
}

JNIEXPORT void JNICALL Java_com_obletec_vssh_core_jni_SSHNativeCore_nativeDeinitialize(JNIEnv *env, jclass cls) {
    for (session *s = sessions; s; s = s->next) close_connection(s);
    pthread_mutex_lock(&core.mu);
    core.quit = 1;
    pthread_cond_broadcast(&core.cond);
    pthread_mutex_unlock(&core.mu);
    wake();
}

JNIEXPORT void JNICALL Java_com_obletec_vssh_core_jni_SSHNativeCore_nativeSelect(JNIEnv *env, jclass cls,
                                                                                  jobject thiz) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "nativeCallbackProcessResults", "()V");
    pthread_mutex_lock(&core.mu);
    int gen = core.gen;
    while (!core.quit && gen == core.gen) {
        struct pollfd fds[256];
        int n = 0, open = 0;
        fds[n++] = (struct pollfd) {core.wake[0], POLLIN, 0};
        for (session *s = sessions; s; s = s->next) {
            open |= s->connected || s->verifying;
            /* While the host key is asked about, the socket waits unread; the timeout checks it. */
            if (s->fd >= 0 && s->connected && n < 256) fds[n++] = (struct pollfd) {s->fd, POLLIN, 0};
            for (fwd *f = s->fwds; f; f = f->next)
                if (f->fd >= 0 && n < 256) fds[n++] = (struct pollfd) {f->fd, POLLIN, 0};
        }
        pthread_mutex_unlock(&core.mu);
        int r = poll(fds, n, 1000), ready = r == 0 && open;
        char drain[64];
        while (read(core.wake[0], drain, sizeof drain) > 0) {}
        for (int i = 1; i < n; i++) ready |= fds[i].revents != 0;
        pthread_mutex_lock(&core.mu);
        if (ready && !core.quit && gen == core.gen) {
            core.waiting = 1;
            pthread_mutex_unlock(&core.mu);
            (*env)->CallVoidMethod(env, thiz, m);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            pthread_mutex_lock(&core.mu);
            while (core.waiting && !core.quit && gen == core.gen) pthread_cond_wait(&core.cond, &core.mu);
        }
    }
    pthread_mutex_unlock(&core.mu);
}

JNIEXPORT void JNICALL Java_com_obletec_vssh_core_jni_SSHNativeCore_nativeProcessResults(JNIEnv *env, jclass cls) {
    for (session *s = sessions; s; s = s->next) pump(s);
    pthread_mutex_lock(&core.mu);
    core.waiting = 0;
    pthread_cond_broadcast(&core.cond);
    pthread_mutex_unlock(&core.mu);
}

JNIEXPORT jlong JNICALL Java_com_obletec_vssh_core_jni_SSHNativeCore_nativeRunTimers(JNIEnv *env, jclass cls,
                                                                                      jlong now) {
    return 0;
}

/* ---- JNI: SSHNativeSession ---- */

#define SESSION_FN(ret, name) JNIEXPORT ret JNICALL Java_com_obletec_vssh_core_jni_SSHNativeSession_##name

SESSION_FN(jbyteArray, nativePathToPrivateKey)(JNIEnv *env, jclass cls, jstring name, jbyteArray keystore,
                                               jstring passphrase, jobjectArray errMsg, jbooleanArray wrong) {
    int len = (*env)->GetArrayLength(env, keystore);
    char *text = calloc(1, len + 1), *pass = jdup(env, passphrase), *out = NULL;
    ssh_key key = NULL;
    jbyteArray result = NULL;
    (*env)->GetByteArrayRegion(env, keystore, 0, len, (jbyte *) text);
    if (ssh_pki_import_privkey_base64(text, pass, NULL, NULL, &key) == SSH_OK) {
        if (ssh_pki_export_privkey_base64(key, NULL, NULL, NULL, &out) == SSH_OK) {
            result = (*env)->NewByteArray(env, strlen(out));
            (*env)->SetByteArrayRegion(env, result, 0, strlen(out), (jbyte *) out);
            ssh_string_free_char(out);
        } else {
            set_out(env, errMsg, "Cannot convert the private key");
        }
        ssh_key_free(key);
    } else {
        /* An encrypted key that the passphrase doesn't open; any other key would import without it. */
        int encrypted = strstr(text, "ENCRYPTED") != NULL
                        || (ssh_pki_import_privkey_base64(text, NULL, NULL, NULL, &key) != SSH_OK
                            && strstr(text, "OPENSSH PRIVATE KEY") != NULL);
        ssh_key_free(key);
        set_out_bool(env, wrong, encrypted);
        set_out(env, errMsg, encrypted ? "Wrong passphrase" : "Unsupported or invalid private key");
    }
    free(text);
    free(pass);
    return result;
}

SESSION_FN(jobject, nativeInitializeSession)(JNIEnv *env, jclass cls, jobject thiz) {
    session *s = calloc(1, sizeof(session));
    s->thiz = (*env)->NewGlobalRef(env, thiz);
    s->fd = -1;
    s->rows = 24;
    s->cols = 80;
    s->cursor_visible = 1;
    s->to_utf8 = s->from_utf8 = (iconv_t) -1;
    s->vt = vterm_new(s->rows, s->cols);
    vterm_set_utf8(s->vt, 1);
    vterm_output_set_callback(s->vt, cb_output, s);
    s->dirty = calloc(1, s->rows);
    s->screen = vterm_obtain_screen(s->vt);
    vterm_screen_set_callbacks(s->screen, &screen_callbacks, s);
    vterm_screen_enable_altscreen(s->screen, 1);
    vterm_screen_reset(s->screen, 1);
    pthread_mutex_lock(&core.mu);
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&core.mu);
    return (*env)->NewDirectByteBuffer(env, s, sizeof(session));
}

SESSION_FN(void, nativeReleaseSession)(JNIEnv *env, jclass cls, jobject buffer) {
    session *s = session_of(env, buffer);
    if (!s) return;
    close_connection(s);
    pthread_mutex_lock(&core.mu);
    for (session **pp = &sessions; *pp; pp = &(*pp)->next)
        if (*pp == s) { *pp = s->next; break; }
    pthread_mutex_unlock(&core.mu);
    for (int i = 0; i < s->sb_count; i++) free(s->sb[i].cells);
    for (int i = 0; i < s->nspecs; i++) free(s->specs[i]);
    free(s->specs);
    free(s->sb);
    free(s->dirty);
    free(s->password);
    free(s->key);
    if (s->to_utf8 != (iconv_t) -1) iconv_close(s->to_utf8);
    if (s->from_utf8 != (iconv_t) -1) iconv_close(s->from_utf8);
    vterm_free(s->vt);
    (*env)->DeleteGlobalRef(env, s->thiz);
    free(s);
}

static jobject new_buffer(JNIEnv *env, void *p) {
    return (*env)->NewDirectByteBuffer(env, p, 1);
}

SESSION_FN(jboolean, nativeConnect)(JNIEnv *env, jclass cls, jobject buffer, jint type, jstring jhost, jint port,
                                    jstring juser, jstring jpassword, jstring keyName, jbyteArray keyBytes,
                                    jboolean agent, jobjectArray forwards, jint savelines, jboolean logtofile,
                                    jboolean boldcolors, jboolean noshell, jint ipversion, jint bksp, jint homeend,
                                    jint funky, jboolean backSpaceCode, jstring jterm, jstring jcharset,
                                    jobjectArray realhost, jobjectArray loghost, jintArray logport,
                                    jobjectArray rhost, jintArray rport, jobjectArray errMsg) {
    session *s = session_of(env, buffer);
    char err[512] = "", *host = jdup(env, jhost), *user = jdup(env, juser), *term = jdup(env, jterm);
    char *charset = jdup(env, jcharset);
    int ok = 0;
    close_connection(s);
    snprintf(s->host, sizeof s->host, "%s", host);
    snprintf(s->user, sizeof s->user, "%s", user);
    snprintf(s->term, sizeof s->term, "%s", *term ? term : "xterm");
    free(s->password);
    s->password = jdup(env, jpassword);
    free(s->key);
    int kl = keyBytes ? (*env)->GetArrayLength(env, keyBytes) : 0;
    s->key = calloc(1, kl + 1);
    if (kl) (*env)->GetByteArrayRegion(env, keyBytes, 0, kl, (jbyte *) s->key);
    s->type = type;
    s->agent = agent;
    s->noshell = noshell;
    s->boldcolors = boldcolors;
    s->bksp = bksp;
    s->homeend = homeend;
    s->funky = funky;
    s->app_cursor = s->app_keypad = 0;
    s->tn_state = 0;
    for (int i = 0; i < s->nspecs; i++) free(s->specs[i]);
    free(s->specs);
    s->nspecs = forwards ? (*env)->GetArrayLength(env, forwards) : 0;
    s->specs = calloc(s->nspecs + 1, sizeof(char *));
    for (int i = 0; i < s->nspecs; i++) s->specs[i] = jdup(env, (*env)->GetObjectArrayElement(env, forwards, i));
    for (int i = 0; i < s->sb_count; i++) free(s->sb[i].cells);
    free(s->sb);
    s->sb_max = savelines > 0 ? savelines : 0;
    s->sb = calloc(s->sb_max + 1, sizeof(line));
    s->sb_count = s->scroll = s->sel = 0;
    vterm_screen_reset(s->screen, 1);
    if (s->to_utf8 != (iconv_t) -1) iconv_close(s->to_utf8);
    if (s->from_utf8 != (iconv_t) -1) iconv_close(s->from_utf8);
    s->to_utf8 = s->from_utf8 = (iconv_t) -1;
    if (*charset && strcasecmp(charset, "UTF-8") && strcasecmp(charset, "UTF8")) {
        s->to_utf8 = iconv_open("UTF-8", charset);
        s->from_utf8 = iconv_open(charset, "UTF-8");
        if (s->to_utf8 == (iconv_t) -1 || s->from_utf8 == (iconv_t) -1) {
            snprintf(err, sizeof err, "Unknown character set %s", charset);
            goto done;
        }
    }

    int fd = tcp_connect(host, port, ipversion, err, sizeof err);
    if (fd < 0) goto done;
    if (type == PROTOCOL_TELNET) {
        set_nonblocking(fd, 1);
        pthread_mutex_lock(&core.mu);
        s->fd = fd;
        s->connected = 1;
        pthread_mutex_unlock(&core.mu);
        wake();
        ok = 1;
    } else {
        long timeout = 15;
        int no = 0;
        s->ssh = ssh_new();
        ssh_options_set(s->ssh, SSH_OPTIONS_FD, &fd);
        ssh_options_set(s->ssh, SSH_OPTIONS_HOST, host);
        ssh_options_set(s->ssh, SSH_OPTIONS_PORT, &port);
        if (*user) ssh_options_set(s->ssh, SSH_OPTIONS_USER, user);
        ssh_options_set(s->ssh, SSH_OPTIONS_KNOWNHOSTS, core.host_keys);
        ssh_options_set(s->ssh, SSH_OPTIONS_GLOBAL_KNOWNHOSTS, "/dev/null");
        ssh_options_set(s->ssh, SSH_OPTIONS_PROCESS_CONFIG, &no);
        ssh_options_set(s->ssh, SSH_OPTIONS_TIMEOUT, &timeout);
        memset(&s->cb, 0, sizeof s->cb);
        s->cb.userdata = s;
        s->cb.channel_open_request_auth_agent_function = cb_agent_channel;
        ssh_callbacks_init(&s->cb);
        ssh_set_callbacks(s->ssh, &s->cb);
        if (ssh_connect(s->ssh) != SSH_OK) {
            snprintf(err, sizeof err, "%s", ssh_get_error(s->ssh));
            close(fd);
            goto done;
        }
        s->fd = fd;
        call_string(s, "nativeCallbackSetClientVersion", ssh_get_clientbanner(s->ssh));
        call_string(s, "nativeCallbackSetServerVersion", ssh_get_serverbanner(s->ssh));
        enum ssh_known_hosts_e known = ssh_session_is_known_server(s->ssh);
        if (known == SSH_KNOWN_HOSTS_OK) {
            ok = finish_connect(s, err, sizeof err) == 0;
        } else {
            ssh_key key = NULL;
            unsigned char *hash = NULL;
            size_t hlen = 0;
            char *fp = NULL, msg[1024];
            ssh_get_server_publickey(s->ssh, &key);
            ssh_get_publickey_hash(key, SSH_PUBLICKEY_HASH_SHA256, &hash, &hlen);
            fp = ssh_get_fingerprint_hash(SSH_PUBLICKEY_HASH_SHA256, hash, hlen);
            snprintf(msg, sizeof msg,
                     known == SSH_KNOWN_HOSTS_CHANGED
                         ? "WARNING: the host key of %s:%d has changed! It may be an attack. %s key fingerprint: %s. Connect anyway?"
                         : "The host key of %s:%d is not known. %s key fingerprint: %s. Connect?",
                     host, port, ssh_key_type_to_char(ssh_key_type(key)), fp ? fp : "");
            ssh_string_free_char(fp);
            ssh_clean_pubkey_hash(&hash);
            ssh_key_free(key);
            pthread_mutex_lock(&core.mu);
            s->verifying = 1;
            pthread_mutex_unlock(&core.mu);
            jstring jmsg = jstr(env, msg);
            call(s, "nativeCallbackAskVerifyHost", "(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V",
                 jmsg, new_buffer(env, &verify_tag), new_buffer(env, s));
            ok = 1;
        }
    }
    if (ok && logtofile) {
        char path[2048], *p = path;
        for (const char *c = core.log_pattern; *c && p < path + sizeof path - 260; c++) {
            if (c[0] == '&' && c[1] == 'h') { p += sprintf(p, "%s", host); c++; }
            else *p++ = *c;
        }
        *p = 0;
        char *slash = strrchr(path, '/');
        if (slash) { *slash = 0; mkdir(path, 0700); *slash = '/'; }
        s->log = fopen(path, "ab");
    }
done:
    if (!ok) {
        close_connection(s);
        set_out(env, errMsg, err);
    } else {
        struct sockaddr_storage sa;
        socklen_t sl = sizeof sa;
        char addr[INET6_ADDRSTRLEN] = "";
        int lp = 0;
        if (getsockname(s->fd, (struct sockaddr *) &sa, &sl) == 0) {
            if (sa.ss_family == AF_INET) {
                inet_ntop(AF_INET, &((struct sockaddr_in *) &sa)->sin_addr, addr, sizeof addr);
                lp = ntohs(((struct sockaddr_in *) &sa)->sin_port);
            } else {
                inet_ntop(AF_INET6, &((struct sockaddr_in6 *) &sa)->sin6_addr, addr, sizeof addr);
                lp = ntohs(((struct sockaddr_in6 *) &sa)->sin6_port);
            }
        }
        set_out(env, realhost, host);
        set_out(env, rhost, host);
        set_out_int(env, rport, port);
        set_out(env, loghost, addr);
        set_out_int(env, logport, lp);
    }
    free(host);
    free(user);
    free(term);
    free(charset);
    return ok ? JNI_TRUE : JNI_FALSE;
}

SESSION_FN(void, nativeCallback)(JNIEnv *env, jclass cls, jobject buffer, jobject callback, jobject ctx, jint retval) {
    session *s = session_of(env, ctx);
    char err[512] = "";
    if (!s || !s->verifying || session_of(env, callback) != (session *) &verify_tag) return;
    pthread_mutex_lock(&core.mu);
    s->verifying = 0;
    pthread_mutex_unlock(&core.mu);
    if (retval == 1) {
        fatal(s, "Host key verification was cancelled");
        return;
    }
    if (retval == 2) ssh_session_update_known_hosts(s->ssh);
    if (finish_connect(s, err, sizeof err) < 0) fatal(s, err);
}

SESSION_FN(void, nativeDisconnect)(JNIEnv *env, jclass cls, jobject buffer) {
    session *s = session_of(env, buffer);
    if (s) close_connection(s);
}

SESSION_FN(void, nativeResize)(JNIEnv *env, jclass cls, jobject buffer, jint w, jint h) {
    session *s = session_of(env, buffer);
    if (!s || w <= 0 || h <= 0) return;
    if (w != s->cols || h != s->rows) {
        free(s->dirty);
        s->dirty = calloc(1, h);
        s->rows = h;
        s->cols = w;
        vterm_set_size(s->vt, h, w);
        if (s->ch && s->connected) ssh_channel_change_pty_size(s->ch, w, h);
    }
    mark_all(s);
    render(s);
}

SESSION_FN(void, nativePaletteReset)(JNIEnv *env, jclass cls, jobject buffer, jintArray table) {
    session *s = session_of(env, buffer);
    jint c[22] = {0};
    int n = (*env)->GetArrayLength(env, table);
    (*env)->GetIntArrayRegion(env, table, 0, n < 22 ? n : 22, c);
    static const int levels[6] = {0, 95, 135, 175, 215, 255};
    for (int i = 0; i < 262; i++) {
        int rgb;
        if (i < 8) rgb = c[6 + 2 * i];
        else if (i < 16) rgb = c[7 + 2 * (i - 8)];
        else if (i < 232) rgb = levels[(i - 16) / 36] << 16 | levels[(i - 16) / 6 % 6] << 8 | levels[(i - 16) % 6];
        else if (i < 256) rgb = (8 + 10 * (i - 232)) * 0x010101;
        else rgb = c[i - 256];
        call(s, "nativeCallbackSetColour", "(IIII)V", i, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }
    mark_all(s);
}

SESSION_FN(void, nativeScrollBy)(JNIEnv *env, jclass cls, jobject buffer, jint lines) {
    session *s = session_of(env, buffer);
    s->scroll -= lines;
    if (s->scroll < 0) s->scroll = 0;
    if (s->scroll > s->sb_count) s->scroll = s->sb_count;
    mark_all(s);
    render(s);
}

SESSION_FN(void, nativeSendText)(JNIEnv *env, jclass cls, jobject buffer, jcharArray text, jint start, jint count,
                                 jboolean noBracketedPaste, jboolean crnToCr, jboolean tilda) {
    session *s = session_of(env, buffer);
    jchar *chars = malloc(sizeof(jchar) * (count + 1));
    int n = 0;
    (*env)->GetCharArrayRegion(env, text, start, count, chars);
    for (int i = 0; i < count; i++) {
        chars[n++] = chars[i];
        if (crnToCr && chars[i] == '\r' && i + 1 < count && chars[i + 1] == '\n') i++;
    }
    send_text(s, chars, n);
    free(chars);
}

static void copy_text(session *s, int sx, int sy, int ex, int ey) {
    size_t cap = 1024, len = 0;
    jchar *out = malloc(sizeof(jchar) * cap);
    for (int l = sy; l <= ey; l++) {
        int from = l == sy ? sx : 0, to = l == ey ? ex : s->cols - 1;
        size_t line_start = len, last = len;
        for (int x = from; x <= to; x++) {
            VTermScreenCell cell;
            uint32_t ch = ' ';
            cell.width = 1;
            if (get_cell(s, l, x, &cell) && cell.chars[0] && cell.chars[0] != (uint32_t) -1) ch = cell.chars[0];
            if (cell.width == 2) x++;
            if (len + 2 >= cap) out = realloc(out, sizeof(jchar) * (cap *= 2));
            out[len++] = ch > 0xFFFF ? '?' : ch;
            if (ch != ' ') last = len;
        }
        len = last > line_start ? last : line_start;
        if (l < ey) out[len++] = '\n';
    }
    while (len > 0 && out[len - 1] == '\n') len--;
    JNIEnv *env = env_get();
    jstring js = jstr_utf16(env, out, len);
    call(s, "nativeCallbackSetClipboard", "(Ljava/lang/String;)V", js);
    (*env)->DeleteLocalRef(env, js);
    free(out);
}

SESSION_FN(void, nativeCopyAll)(JNIEnv *env, jclass cls, jobject buffer) {
    session *s = session_of(env, buffer);
    copy_text(s, 0, 0, s->cols - 1, s->sb_count + s->rows - 1);
}

SESSION_FN(void, nativeDoPaste)(JNIEnv *env, jclass cls, jobject buffer) {
    session *s = session_of(env, buffer);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->thiz), "nativeCallbackGetClipboard",
                                      "()Ljava/lang/String;");
    jstring text = (*env)->CallObjectMethod(env, s->thiz, m);
    if (!text) return;
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    send_text(s, chars, (*env)->GetStringLength(env, text));
    (*env)->ReleaseStringChars(env, text, chars);
}

static int is_word(session *s, int abs, int x) {
    VTermScreenCell cell;
    return x >= 0 && x < s->cols && get_cell(s, abs, x, &cell) && cell.chars[0] > ' ';
}

SESSION_FN(void, nativeTouchAction)(JNIEnv *env, jclass cls, jobject buffer, jint x, jint y, jint action) {
    session *s = session_of(env, buffer);
    int abs = s->sb_count - s->scroll + y;
    if (x < 0) x = 0;
    if (x >= s->cols) x = s->cols - 1;
    switch (action) {
    case 1: /* click */
        s->sel = 1;
        s->sx = s->ex = x;
        s->sy = s->ey = abs;
        break;
    case 2: /* word */
        s->sel = 1;
        s->sy = s->ey = abs;
        for (s->sx = x; is_word(s, abs, s->sx - 1); s->sx--) {}
        for (s->ex = x; is_word(s, abs, s->ex + 1); s->ex++) {}
        break;
    case 3: /* line */
        s->sel = 1;
        s->sy = s->ey = abs;
        s->sx = 0;
        s->ex = s->cols - 1;
        break;
    case 4: /* drag */
        if (s->sel) {
            s->ex = x;
            s->ey = abs;
        }
        break;
    case 5: /* release */
        if (s->sel) {
            int sx, sy, ex, ey;
            order_selection(s, &sx, &sy, &ex, &ey);
            copy_text(s, sx, sy, ex, ey);
        }
        break;
    }
    mark_all(s);
    render(s);
}

SESSION_FN(void, nativeGetSelection)(JNIEnv *env, jclass cls, jobject buffer, jintArray start, jintArray end) {
    session *s = session_of(env, buffer);
    jint a[2] = {s->sx, s->sy - s->sb_count + s->scroll}, b[2] = {s->ex, s->ey - s->sb_count + s->scroll};
    (*env)->SetIntArrayRegion(env, start, 0, 2, a);
    (*env)->SetIntArrayRegion(env, end, 0, 2, b);
}

SESSION_FN(void, nativeDeselect)(JNIEnv *env, jclass cls, jobject buffer) {
    session *s = session_of(env, buffer);
    if (s && s->sel) {
        s->sel = 0;
        mark_all(s);
        render(s);
    }
}

SESSION_FN(void, nativeGetKeyboardConfiguration)(JNIEnv *env, jclass cls, jobject buffer, jbooleanArray bksp,
                                                 jbooleanArray nethack, jbooleanArray appKeypad,
                                                 jbooleanArray noApplicK, jbooleanArray vt52,
                                                 jbooleanArray rxvt, jbooleanArray appCursor,
                                                 jbooleanArray noApplicC, jintArray funky) {
    session *s = session_of(env, buffer);
    set_out_bool(env, bksp, s->bksp);
    set_out_bool(env, nethack, 0);
    set_out_bool(env, appKeypad, s->app_keypad);
    set_out_bool(env, noApplicK, 0);
    set_out_bool(env, vt52, 0);
    set_out_bool(env, rxvt, s->homeend);
    set_out_bool(env, appCursor, s->app_cursor);
    set_out_bool(env, noApplicC, 0);
    set_out_int(env, funky, s->funky);
}
