/*
 * Stand-in for liboctopus_core, the native pinyin engine behind
 * dev.octopus.ime.engine.NativeBridge, which this project cannot obtain.
 * A small working engine that speaks NativeBridge's protocol (replies are UTF-8
 * JSON, errors are IllegalStateException codes) over the files of the installed
 * resource pack: <schema>.schema.yaml names the dictionary <name>.dict.txt
 * (word TAB syllables TAB weight) and the continuation table <name>.next.txt
 * (previous TAB next TAB weight). Learned words go to <user>/octopus_user.txt.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAGIC 0x6f637470
#define MAXR 64  /* raw keys in one composition */
#define MAXC 400 /* candidates kept for one composition */
#define MAXP 16  /* pinned syllables and syllable options */
#define MAXN 8   /* continuations offered after a commit */
#define TF(x) ((x) ? "true" : "false")

typedef long long ll;
typedef struct { char *w, *py; ll wt, cnt; } Ent;
typedef struct { char t[256], py[256], cm[256]; int used, q; ll sc, cnt; } Cand;
typedef struct { ll id; char t[8]; int st, n; } Pin;
typedef struct { char t[8]; int n; ll f; } Opt;
typedef struct { char *p, *n; ll wt; } Next;

typedef struct {
    int magic, t9, near, ps;
    char user[4096];
    Ent *e; int ne, ce;
    Opt *syl; int nsyl, csyl;    /* syllables seen in the dictionary */
    Next *x; int nx, cx;
    ll gen, rev, ack, tok, wtok, pinid;
    int learn, cont, sens, handled, cjk, page, woff, wcnt;
    char raw[MAXR + 1]; int len, pos; /* keys typed; pos = keys already turned into sel */
    char sel[512], commit[1024], last[1024];
    Pin pin[MAXP]; int npin;
    Opt opt[MAXP]; int nopt;
    Cand *c; int nc;
    char cl[MAXN][128]; int ncl;
} S;

static const char *KP = "22233344455566677778889999";
static const char *ROWS[] = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};

static int isl(int c) { return c >= 'a' && c <= 'z'; }
static int eqc(char in, char sy) { return in == sy || (in >= '2' && in <= '9' && isl(sy) && KP[sy - 'a'] == in); }

/* ---- text buffers and JSON ---- */
typedef struct { char *p; size_t n, cap; } B;
static void put(B *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2; b->p = realloc(b->p, b->cap); }
    memcpy(b->p + b->n, s, n); b->n += n; b->p[b->n] = 0;
}
static void ps(B *b, const char *s) { put(b, s, strlen(s)); }
static void pf(B *b, const char *fmt, ...) {
    char t[256]; va_list a; va_start(a, fmt); vsnprintf(t, sizeof t, fmt, a); va_end(a); ps(b, t);
}
static void pq(B *b, const char *s) {
    put(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { put(b, "\\", 1); put(b, s, 1); }
        else if (c < 0x20) pf(b, "\\u%04x", c);
        else put(b, s, 1);
    }
    put(b, "\"", 1);
}

/* ---- files ---- */
static char *slurp(const char *path) {
    FILE *f = fopen(path, "rb"); long n; char *p;
    if (!f) return 0;
    if (fseek(f, 0, SEEK_END) || (n = ftell(f)) < 0 || n > (8 << 20) || fseek(f, 0, SEEK_SET)) { fclose(f); return 0; }
    p = malloc(n + 1);
    if (p && fread(p, 1, n, f) != (size_t)n) { free(p); p = 0; }
    if (p) p[n] = 0;
    fclose(f);
    return p;
}

static int lines(S *s, const char *path, void (*fn)(S *, char **, int)) {
    char *buf = slurp(path), *l, *sv, *f[4];
    if (!buf) return 0;
    for (l = strtok_r(buf, "\n", &sv); l; l = strtok_r(0, "\n", &sv)) {
        size_t k = strlen(l); int n = 1;
        if (k && l[k - 1] == '\r') l[--k] = 0;
        if (!*l || *l == '#') continue;
        f[0] = l;
        while (n < 4 && (l = strchr(l, '\t'))) { *l++ = 0; f[n++] = l; }
        fn(s, f, n);
    }
    free(buf);
    return 1;
}

/* Reads "key: value" from a schema file; quotes and comments are dropped. */
static int yget(const char *y, const char *key, char *out, int size) {
    size_t k = strlen(key);
    for (const char *l = y; l && *l; l = strchr(l, '\n') ? strchr(l, '\n') + 1 : 0) {
        while (*l == ' ' || *l == '\t') l++;
        if (strncmp(l, key, k) || l[k] != ':') continue;
        const char *v = l + k + 1; int n = 0;
        while (*v == ' ' || *v == '"' || *v == '\'') v++;
        while (v[n] && v[n] != '\n' && v[n] != '\r' && v[n] != '#' && n < size - 1) n++;
        while (n && (v[n - 1] == ' ' || v[n - 1] == '"' || v[n - 1] == '\'')) n--;
        memcpy(out, v, n); out[n] = 0;
        return 1;
    }
    return 0;
}

static int okname(const char *s) {
    if (!*s) return 0;
    for (; *s; s++) if (!isl(*s) && !(*s >= '0' && *s <= '9') && *s != '_') return 0;
    return 1;
}

/* Syllables: lowercase letters separated by single spaces. */
static int pyok(const char *p) {
    int run = 0;
    for (; *p; p++) {
        if (isl(*p)) { if (++run > 7) return 0; }
        else if (*p == ' ' && run) run = 0;
        else return 0;
    }
    return run > 0;
}

/* ---- dictionary ---- */
static Ent *find(S *s, const char *w, const char *py) {
    for (int i = 0; i < s->ne; i++) if (!strcmp(s->e[i].w, w) && !strcmp(s->e[i].py, py)) return &s->e[i];
    return 0;
}

static Ent *addent(S *s, const char *w, const char *py, ll wt) {
    if (!*w || strlen(w) > 200 || !pyok(py)) return 0;
    if (s->ne == s->ce) { s->ce = s->ce ? s->ce * 2 : 256; s->e = realloc(s->e, s->ce * sizeof(Ent)); }
    Ent *e = &s->e[s->ne++];
    e->w = strdup(w); e->py = strdup(py); e->wt = wt; e->cnt = 0;
    return e;
}

static void addsyl(S *s, const char *y, int L, ll wt) {
    int i;
    if (L >= 8) return;
    for (i = 0; i < s->nsyl; i++) if ((int)strlen(s->syl[i].t) == L && !memcmp(s->syl[i].t, y, L)) break;
    if (i == s->nsyl) {
        if (s->nsyl == s->csyl) { s->csyl = s->csyl ? s->csyl * 2 : 128; s->syl = realloc(s->syl, s->csyl * sizeof(Opt)); }
        memcpy(s->syl[i].t, y, L); s->syl[i].t[L] = 0; s->syl[i].n = L; s->syl[i].f = 0; s->nsyl++;
    }
    s->syl[i].f += wt;
}

static void ondict(S *s, char **f, int n) {
    ll wt = n >= 3 ? atoll(f[2]) : 0;
    if (n < 3 || wt <= 0 || !addent(s, f[0], f[1], wt)) return;
    for (const char *p = f[1]; *p;) {
        const char *q = strchr(p, ' '); int L = q ? (int)(q - p) : (int)strlen(p);
        addsyl(s, p, L, wt);
        p += L + (q != 0);
    }
}

static void onuser(S *s, char **f, int n) {
    ll cnt = n >= 3 ? atoll(f[2]) : 0; Ent *e;
    if (cnt <= 0 || !pyok(f[1])) return;
    if ((e = find(s, f[0], f[1])) || (e = addent(s, f[0], f[1], 0))) e->cnt = cnt;
}

static void onnext(S *s, char **f, int n) {
    if (n < 2 || !*f[0] || !*f[1] || strlen(f[1]) >= 128) return;
    if (s->nx == s->cx) { s->cx = s->cx ? s->cx * 2 : 64; s->x = realloc(s->x, s->cx * sizeof(Next)); }
    Next *x = &s->x[s->nx++];
    x->p = strdup(f[0]); x->n = strdup(f[1]); x->wt = n > 2 ? atoll(f[2]) : 1;
}

static void freenext(S *s) {
    for (int i = 0; i < s->nx; i++) { free(s->x[i].p); free(s->x[i].n); }
    free(s->x); s->x = 0; s->nx = s->cx = 0;
}

static void saveuser(S *s) {
    char path[4200], tmp[4300]; FILE *f;
    snprintf(path, sizeof path, "%s/octopus_user.txt", s->user);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    if (!(f = fopen(tmp, "w"))) return;
    fputs("# learned words: word TAB syllables TAB count\n", f);
    for (int i = 0; i < s->ne; i++) if (s->e[i].cnt > 0) fprintf(f, "%s\t%s\t%lld\n", s->e[i].w, s->e[i].py, s->e[i].cnt);
    if (fclose(f) == 0) rename(tmp, path); else remove(tmp);
}

/* Raises a word (or resets it when forgetting) and writes the learned-word file. */
static void learnw(S *s, const char *w, const char *py, int forget) {
    Ent *e = find(s, w, py);
    if (!e && (forget || !(e = addent(s, w, py, 0)))) return;
    e->cnt = forget ? 0 : e->cnt + 1;
    saveuser(s);
}

static ll score(const Ent *e) { return e->wt + 100000LL * e->cnt; }

/* ---- matching ---- */
static int ilen(const char *y, int L) { int i = 0; while (i < L && !strchr("aeiouv", y[i])) i++; return i; }

/* Matches the syllables of py ("ni hao") against the start of v[0..n): letters match
 * themselves, digits their keypad letters, ' is a boundary. Returns the characters
 * used or -1; *q is 0 for a full spelling, 1 for an unfinished last syllable and 2
 * when an initial stands for a syllable. */
static int match(const char *py, const char *v, int n, int *q) {
    int i = 0, multi = strchr(py, ' ') != 0;
    *q = 0;
    for (const char *p = py; *p;) {
        const char *nx = strchr(p, ' '); int L = nx ? (int)(nx - p) : (int)strlen(p), k = 0;
        while (i < n && v[i] == '\'') i++;
        if (i >= n) return -1;
        while (k < L && i + k < n && eqc(v[i + k], p[k])) k++;
        if (k < L) {
            int end = i + k == n, brk = end || v[i + k] == '\'';
            if (k && end && !nx) { if (*q < 1) *q = 1; }
            else if (k && k <= ilen(p, L) && isl(v[i]) && isl(v[i + k - 1]) &&
                     (brk || (multi && !strchr("aeiouv", v[i + k])))) *q = 2;
            else return -1;
        }
        i += k;
        p = nx ? nx + 1 : p + L;
    }
    if (i < n && v[i] == '\'') i++;
    return i;
}

static int pinend(S *s) { return s->npin ? s->pin[s->npin - 1].st + s->pin[s->npin - 1].n : s->pos; }

/* What candidates are matched against: pinned syllables, then the remaining keys.
 * map[k] is the raw position reached after k characters, -1 inside a pinned syllable. */
static int view(S *s, char *v, int *map) {
    int n = 0, st = s->pos;
    map[0] = s->pos;
    for (int i = 0; i < s->npin; i++) {
        for (const char *t = s->pin[i].t; *t; t++) { v[n++] = *t; map[n] = -1; }
        st = s->pin[i].st + s->pin[i].n;
        map[n] = st;
        v[n++] = '\'';
        map[n] = st;
    }
    for (int i = st; i < s->len; i++) { v[n++] = s->raw[i]; map[n] = i + 1; }
    v[n] = 0;
    return n;
}

static Cand *addc(S *s, const char *t, const char *py, int used, int q, ll sc, ll cnt) {
    if (s->nc >= MAXC || strlen(t) >= 256 || strlen(py) >= 256) return 0;
    Cand *c = &s->c[s->nc++];
    strcpy(c->t, t); strcpy(c->py, py);
    snprintf(c->cm, sizeof c->cm, "%s", s->t9 ? py : "");
    c->used = used; c->q = q; c->sc = sc; c->cnt = cnt;
    return c;
}

static int cmpc(const void *a, const void *b) {
    const Cand *x = a, *y = b;
    if (x->used != y->used) return y->used - x->used;
    if (x->q != y->q) return x->q - y->q;
    if (x->sc != y->sc) return y->sc > x->sc ? 1 : -1;
    return strcmp(x->t, y->t);
}

/* When no word covers every key, offers the sentence made of the best word at each step. */
static void compose(S *s, const char *v, const int *map, int n) {
    char t[256] = "", py[256] = ""; int j = 0, parts = 0;
    while (j < n) {
        int bu = 0, bq = 9, u, q; Ent *be = 0;
        for (int i = 0; i < s->ne; i++) {
            Ent *e = &s->e[i];
            if ((!e->wt && !e->cnt) || (u = match(e->py, v + j, n - j, &q)) <= 0 || map[j + u] < 0) continue;
            if (u > bu || (u == bu && (q < bq || (q == bq && score(e) > score(be))))) { bu = u; bq = q; be = e; }
        }
        if (!be || strlen(t) + strlen(be->w) >= sizeof t || strlen(py) + strlen(be->py) + 2 >= sizeof py) return;
        strcat(t, be->w);
        if (*py) strcat(py, " ");
        strcat(py, be->py);
        j += bu; parts++;
    }
    if (parts < 2) return;
    if (s->nc == MAXC) s->nc--;
    memmove(s->c + 1, s->c, s->nc * sizeof(Cand));
    s->nc++;
    Cand *c = &s->c[0];
    strcpy(c->t, t); strcpy(c->py, py);
    snprintf(c->cm, sizeof c->cm, "%s", s->t9 ? py : "");
    c->used = s->len; c->q = 0; c->sc = 0; c->cnt = 0;
}

static char nearby(char c, int d) {
    for (int r = 0; r < 3; r++) {
        const char *p = strchr(ROWS[r], c);
        if (p && c) { int i = (int)(p - ROWS[r]) + d; return i >= 0 && ROWS[r][i] ? ROWS[r][i] : 0; }
    }
    return 0;
}

/* Near-key help: one swapped pair, one doubled letter or one neighbouring key. The
 * corrected spelling is the comment; these come after every plain candidate. */
static void correct(S *s, const char *v, int n) {
    char w[MAXR + 2]; int added = 0, u, q;
    for (int i = 0; i < n && added < 12; i++)
        for (int t = 0; t < 4 && added < 12; t++) {
            int m = n;
            memcpy(w, v, n + 1);
            if (t == 0) { if (i + 1 >= n || w[i] == w[i + 1] || !isl(w[i]) || !isl(w[i + 1])) continue; w[i] = v[i + 1]; w[i + 1] = v[i]; }
            else if (t == 1) { if (!i || w[i] != w[i - 1]) continue; memmove(w + i, w + i + 1, n - i); m--; }
            else { if (!(w[i] = nearby(v[i], t == 2 ? -1 : 1))) continue; }
            for (int k = 0; k < s->ne && added < 12; k++) {
                Ent *e = &s->e[k]; Cand *c;
                if ((!e->wt && !e->cnt) || (u = match(e->py, w, m, &q)) != m || q > 1) continue;
                if ((c = addc(s, e->w, e->py, s->len, q, score(e), e->cnt))) { snprintf(c->cm, sizeof c->cm, "%s", w); added++; }
            }
        }
}

static int starts(S *s, int ch) {
    for (int i = 0; i < s->nsyl; i++) if (eqc((char)ch, s->syl[i].t[0])) return 1;
    return 0;
}

/* Nine-key: syllables whose keys open the digits after the pinned ones, longest first,
 * then the single letters of the first key. */
static void options(S *s) {
    int st = pinend(s), m = 0, k, L;
    const char *d = s->raw + st;
    s->nopt = 0;
    if (!s->t9) return;
    while (st + m < s->len && d[m] >= '2' && d[m] <= '9') m++;
    if (!m) return;
    for (int i = 0; i < s->nsyl; i++) {
        const Opt *y = &s->syl[i];
        L = y->n;
        for (k = 0; k < L && k < m && KP[y->t[k] - 'a'] == d[k]; k++);
        if (k < L || L < 2) continue;
        /* Insertion into the sorted list; MAXP - 3 kept so that letters still fit. */
        for (k = s->nopt; k > 0 && (s->opt[k - 1].n < L || (s->opt[k - 1].n == L && s->opt[k - 1].f < y->f)); k--)
            if (k < MAXP - 3) s->opt[k] = s->opt[k - 1];
        if (k < MAXP - 3) { s->opt[k] = *y; if (s->nopt < MAXP - 3) s->nopt++; }
    }
    for (int c = 'a'; c <= 'z' && s->nopt < MAXP; c++) {
        if (KP[c - 'a'] != d[0]) continue;
        for (k = 0; k < s->nsyl && s->syl[k].t[0] != c; k++);
        if (k == s->nsyl) continue;
        s->opt[s->nopt].t[0] = (char)c; s->opt[s->nopt].t[1] = 0; s->opt[s->nopt].n = 1; s->opt[s->nopt++].f = 0;
    }
}

/* Recomputes candidates and syllable options for the current keys. */
static void refresh(S *s) {
    char v[MAXP * 9 + MAXR + 2]; int map[sizeof v + 1], n, u, q, i, j, k;
    s->nc = 0; s->nopt = 0;
    if (!s->len) { s->page = 0; return; }
    n = view(s, v, map);
    for (i = 0; i < s->ne; i++) {
        Ent *e = &s->e[i];
        if ((e->wt || e->cnt) && (u = match(e->py, v, n, &q)) > 0 && map[u] >= 0) addc(s, e->w, e->py, map[u], q, score(e), e->cnt);
    }
    qsort(s->c, s->nc, sizeof(Cand), cmpc);
    if (!s->nc || s->c[0].used < s->len) compose(s, v, map, n);
    if (s->near && !s->t9 && !s->npin && n > 1 && (!s->nc || s->c[0].used < s->len)) correct(s, v, n);
    for (i = k = 0; i < s->nc; i++) {
        for (j = 0; j < k && strcmp(s->c[j].t, s->c[i].t); j++);
        if (j == k) { if (k != i) s->c[k] = s->c[i]; k++; }
    }
    s->nc = k;
    options(s);
    if (s->page * s->ps >= s->nc) s->page = 0;
}

/* ---- session state ---- */
static void reset(S *s) { s->len = s->pos = s->npin = s->page = 0; s->raw[0] = s->sel[0] = 0; }
static void clearcl(S *s) { s->ncl = 0; s->ack = 0; }

static void emit(S *s, const char *t, int cjk) {
    snprintf(s->commit, sizeof s->commit, "%s", t);
    snprintf(s->last, sizeof s->last, "%s", t);
    s->cjk = cjk;
}

/* Every change moves the revision; a commit is acknowledged at that revision. */
static void finish(S *s) {
    s->rev++;
    refresh(s);
    if (s->commit[0] && s->cjk && s->cont && !s->sens && s->nx) s->ack = s->rev;
}

/* Text of the composition: selected words, pinned syllables (joined by sep), keys left. */
static void text(S *s, char *o, size_t sz, const char *sep) {
    int st = pinend(s);
    snprintf(o, sz, "%s", s->sel);
    for (int i = 0; i < s->npin; i++) {
        strncat(o, s->pin[i].t, sz - strlen(o) - 1);
        if (st < s->len || i + 1 < s->npin) strncat(o, sep, sz - strlen(o) - 1);
    }
    strncat(o, s->raw + st, sz - strlen(o) - 1);
}

static void flush(S *s) { char t[1024]; text(s, t, sizeof t, ""); emit(s, t, 0); reset(s); }

static int pick(S *s, int i, int learn) {
    if (i < 0 || i >= s->nc) return 0;
    Cand *c = &s->c[i];
    int k = 0;
    if (learn && s->learn) learnw(s, c->t, c->py, 0);
    if (strlen(s->sel) + strlen(c->t) < sizeof s->sel) strcat(s->sel, c->t);
    s->pos = c->used;
    while (k < s->npin && s->pin[k].st < s->pos) k++;
    memmove(s->pin, s->pin + k, (s->npin - k) * sizeof(Pin));
    s->npin -= k; s->page = 0;
    clearcl(s);
    if (s->pos >= s->len) { emit(s, s->sel, 1); reset(s); }
    return 1;
}

static int forgetc(S *s, int i) {
    if (i < 0 || i >= s->nc || !s->learn || s->c[i].cnt <= 0) return 0;
    learnw(s, s->c[i].t, s->c[i].py, 1);
    return 1;
}

static void back(S *s) {
    if (s->npin && pinend(s) >= s->len) s->npin--;
    else s->raw[--s->len] = 0;
    if (s->len <= s->pos) { s->pos = s->npin = 0; s->sel[0] = 0; }
    s->page = 0;
    clearcl(s);
}

static int rawlit(S *s) {
    int letter = 0;
    if (s->npin || s->len <= s->pos) return 0;
    for (int i = s->pos; i < s->len; i++) { if (isl(s->raw[i])) letter = 1; else if (s->raw[i] != '\'') return 0; }
    return letter;
}

static int cansep(S *s) { return !s->t9 && s->len > s->pos && s->len < MAXR && s->raw[s->len - 1] != '\''; }

/* Continuations for the last commit: the longest matching ending first. */
static int follow(S *s) {
    ll sc[MAXN]; size_t L = strlen(s->last);
    s->ncl = 0;
    for (int i = 0; i < s->nx; i++) {
        const Next *x = &s->x[i]; size_t l = strlen(x->p); int j, k;
        if (l > L || strcmp(s->last + L - l, x->p)) continue;
        ll v = (ll)l * 1000000 + x->wt;
        for (j = 0; j < s->ncl && strcmp(s->cl[j], x->n); j++);
        if (j < s->ncl) continue;
        for (k = s->ncl; k > 0 && sc[k - 1] < v; k--)
            if (k < MAXN) { sc[k] = sc[k - 1]; strcpy(s->cl[k], s->cl[k - 1]); }
        if (k < MAXN) { sc[k] = v; strcpy(s->cl[k], x->n); if (s->ncl < MAXN) s->ncl++; }
    }
    return s->ncl;
}

/* ---- replies ---- */
static jbyteArray jout(JNIEnv *env, B *b) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)b->n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)b->n, (const jbyte *)b->p);
    free(b->p);
    return a;
}

static void cands(B *b, S *s, int from, int to) {
    ps(b, "[");
    for (int i = from; i < to; i++) {
        ps(b, i > from ? ",{\"text\":" : "{\"text\":"); pq(b, s->c[i].t);
        ps(b, ",\"comment\":"); pq(b, s->c[i].cm);
        pf(b, ",\"canForget\":%s}", TF(s->learn && s->c[i].cnt > 0));
    }
    ps(b, "]");
}

static jbyteArray snap(JNIEnv *env, S *s) {
    B b = {0}; char pre[1024]; int i, from = s->page * s->ps, to = from + s->ps < s->nc ? from + s->ps : s->nc;
    text(s, pre, sizeof pre, "'");
    pf(&b, "{\"editorGeneration\":%lld,\"revision\":%lld,\"preedit\":", s->gen, s->rev); pq(&b, pre);
    ps(&b, ",\"commit\":"); pq(&b, s->commit);
    pf(&b, ",\"handled\":%s,\"page\":%d,\"lastPage\":%s,\"learningEnabled\":%s,\"candidates\":",
       TF(s->handled), s->page, TF(to >= s->nc), TF(s->learn));
    cands(&b, s, from, to);
    ps(&b, ",\"syllableOptions\":[");
    for (i = 0; i < s->nopt; i++) {
        ps(&b, i ? ",{\"text\":" : "{\"text\":"); pq(&b, s->opt[i].t);
        pf(&b, ",\"rawStart\":%d,\"digitCount\":%d}", pinend(s) - s->pos, s->opt[i].n);
    }
    ps(&b, "],\"fixedSyllables\":[");
    for (i = 0; i < s->npin; i++) { pf(&b, "%s{\"id\":%lld,\"text\":", i ? "," : "", s->pin[i].id); pq(&b, s->pin[i].t); ps(&b, "}"); }
    ps(&b, "],\"continuations\":[");
    for (i = 0; i < s->ncl; i++) { ps(&b, i ? ",{\"text\":" : "{\"text\":"); pq(&b, s->cl[i]); ps(&b, "}"); }
    pf(&b, "],\"continuationAvailable\":%s,\"continuationEnabled\":%s,\"continuationAckRevision\":%lld",
       TF(s->nx > 0), TF(s->cont && !s->sens), s->ack);
    if (rawlit(s)) { ps(&b, ",\"rawLiteral\":"); pq(&b, s->raw + s->pos); }
    if (cansep(s)) ps(&b, ",\"canInsertSeparator\":true");
    if (s->nopt) {
        char d[MAXR + 1]; int st = pinend(s), m = 0;
        while (st + m < s->len && s->raw[st + m] >= '2' && s->raw[st + m] <= '9') { d[m] = s->raw[st + m]; m++; }
        d[m] = 0;
        ps(&b, ",\"syllableTargetDigits\":"); pq(&b, d);
    }
    ps(&b, "}");
    s->commit[0] = 0; s->cjk = 0;
    return jout(env, &b);
}

static void *thr(JNIEnv *env, const char *m) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c) (*env)->ThrowNew(env, c, m);
    return 0;
}

static S *H(jlong h) { S *s = (S *)(intptr_t)h; return s && s->magic == MAGIC ? s : 0; }

/* The handle, the session's editor generation and, where given, its revision. */
static S *ses(JNIEnv *env, jlong h, jlong g, jlong r, int hasr) {
    S *s = H(h);
    const char *m = !s ? "ENGINE_NOT_READY" : !s->gen ? "NO_SESSION" : g != s->gen ? "STALE_EDITOR"
        : hasr && r != s->rev ? "STALE_REVISION" : 0;
    if (m) return thr(env, m);
    s->handled = 0;
    return s;
}

static int bytes(JNIEnv *env, jbyteArray a, char *o, int size) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : -1;
    if (n < 1 || n >= size) return 0;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)o);
    o[n] = 0;
    return (jsize)strlen(o) == n;
}

static void freeS(S *s) {
    for (int i = 0; i < s->ne; i++) { free(s->e[i].w); free(s->e[i].py); }
    freenext(s);
    free(s->e); free(s->syl); free(s->c);
    s->magic = 0;
    free(s);
}

/* ---- JNI ---- */
#define JF(ret, name) JNIEXPORT ret JNICALL Java_dev_octopus_ime_engine_NativeBridge_##name
#define SES(r, hasr) S *s = ses(env, h, g, r, hasr); if (!s) return 0

JF(jlong, create)(JNIEnv *env, jobject o, jbyteArray sh, jbyteArray us, jbyteArray ca, jbyteArray sc) {
    char shared[4096], user[4096], schema[128], path[4400], v[128], *y;
    int ok;
    (void)o; (void)ca;
    if (!bytes(env, sh, shared, sizeof shared) || !bytes(env, us, user, sizeof user) ||
        !bytes(env, sc, schema, sizeof schema) || !okname(schema)) return 0;
    snprintf(path, sizeof path, "%s/%s.schema.yaml", shared, schema);
    if (!(y = slurp(path))) return 0;
    S *s = calloc(1, sizeof *s);
    s->c = calloc(MAXC, sizeof(Cand));
    s->magic = MAGIC;
    snprintf(s->user, sizeof s->user, "%s", user);
    s->t9 = yget(y, "layout", v, sizeof v) && !strcmp(v, "t9");
    s->near = !s->t9 && yget(y, "near_key", v, sizeof v) && !strcmp(v, "true");
    s->ps = yget(y, "page_size", v, sizeof v) ? atoi(v) : 5;
    if (s->ps < 1 || s->ps > 16) s->ps = 5;
    ok = yget(y, "dictionary", v, sizeof v) && okname(v);
    if (ok) { snprintf(path, sizeof path, "%s/%s.dict.txt", shared, v); ok = lines(s, path, ondict) && s->ne > 0; }
    if (ok && yget(y, "continuations", v, sizeof v) && okname(v)) {
        snprintf(path, sizeof path, "%s/%s.next.txt", shared, v);
        lines(s, path, onnext);
    }
    free(y);
    if (!ok) { freeS(s); return 0; }
    snprintf(path, sizeof path, "%s/octopus_user.txt", user);
    lines(s, path, onuser);
    return (jlong)(intptr_t)s;
}

JF(void, destroy)(JNIEnv *env, jobject o, jlong h) { S *s = H(h); (void)env; (void)o; if (s) freeS(s); }

JF(jint, loadContinuations)(JNIEnv *env, jobject o, jlong h, jbyteArray lease) {
    char path[4096]; S *s = H(h);
    (void)o;
    if (!s) return -1;
    freenext(s);
    if (!lease) return 0;
    return bytes(env, lease, path, sizeof path) && lines(s, path, onnext) ? 0 : -1;
}

JF(jint, start)(JNIEnv *env, jobject o, jlong h, jlong g, jboolean learn) {
    S *s = H(h);
    (void)env; (void)o;
    if (!s || g <= 0) return -1;
    s->gen = g; s->learn = learn; s->cont = s->sens = 0; s->wtok = 0; s->commit[0] = 0;
    reset(s); clearcl(s);
    s->rev++; refresh(s);
    return 0;
}

JF(jint, end)(JNIEnv *env, jobject o, jlong h, jlong g) {
    S *s = H(h);
    (void)env; (void)o;
    if (!s || !s->gen || g != s->gen) return -1;
    s->gen = 0; s->wtok = 0;
    reset(s); clearcl(s);
    s->rev++; refresh(s);
    return 0;
}

JF(jbyteArray, snapshot)(JNIEnv *env, jobject o, jlong h, jlong g) { SES(0, 0); (void)o; return snap(env, s); }

JF(jbyteArray, clear)(JNIEnv *env, jobject o, jlong h, jlong g) {
    SES(0, 0); (void)o;
    if (s->len || s->ncl) { reset(s); clearcl(s); s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jbyteArray, nearKey)(JNIEnv *env, jobject o, jlong h, jlong g, jboolean on) {
    SES(0, 0); (void)o;
    s->near = on && !s->t9; s->handled = 1; finish(s);
    return snap(env, s);
}

JF(jbyteArray, continuationMode)(JNIEnv *env, jobject o, jlong h, jlong g, jboolean on, jboolean sensitive) {
    SES(0, 0); (void)o;
    s->cont = on; s->sens = sensitive;
    if (!on || sensitive) clearcl(s);
    s->handled = 1; finish(s);
    return snap(env, s);
}

JF(jbyteArray, commitComposition)(JNIEnv *env, jobject o, jlong h, jlong g) {
    SES(0, 0); (void)o;
    if (!s->len) return snap(env, s);
    while (s->len && s->nc) { pick(s, 0, 0); refresh(s); }
    if (s->len) flush(s);
    s->handled = 1; finish(s);
    return snap(env, s);
}

JF(jbyteArray, select)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jint i) {
    SES(r, 1); (void)o;
    if (i >= 0 && i < s->ps && pick(s, s->page * s->ps + i, 1)) { s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jbyteArray, forget)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jint i) {
    SES(r, 1); (void)o;
    if (i >= 0 && i < s->ps && forgetc(s, s->page * s->ps + i)) { s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jbyteArray, commitRawLiteral)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r) {
    SES(r, 1); (void)o;
    if (rawlit(s)) { flush(s); s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jbyteArray, insertPinyinSeparator)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r) {
    SES(r, 1); (void)o;
    if (cansep(s)) { s->raw[s->len++] = '\''; s->raw[s->len] = 0; s->page = 0; clearcl(s); s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jbyteArray, pinSyllable)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jint i) {
    SES(r, 1); (void)o;
    if (s->t9 && i >= 0 && i < s->nopt && s->npin < MAXP) {
        Pin *p = &s->pin[s->npin];
        p->st = pinend(s); p->n = s->opt[i].n; p->id = ++s->pinid;
        strcpy(p->t, s->opt[i].t);
        s->npin++; s->page = 0; s->handled = 1; finish(s);
    }
    return snap(env, s);
}

JF(jbyteArray, unpinSyllable)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jlong id) {
    SES(r, 1); (void)o;
    for (int k = 0; k < s->npin; k++)
        if (s->pin[k].id == id) { s->npin = k; s->page = 0; s->handled = 1; finish(s); break; }
    return snap(env, s);
}

JF(jbyteArray, candidateWindow)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jint off, jint lim) {
    SES(r, 1); (void)o;
    if (off < 0 || lim < 1 || lim > 16) return thr(env, "INVALID_CANDIDATE_WINDOW");
    int to = (ll)off + lim < s->nc ? off + lim : s->nc;
    if (to < off) to = off;
    s->wtok = ++s->tok; s->woff = off; s->wcnt = to - off;
    B b = {0};
    pf(&b, "{\"editorGeneration\":%lld,\"revision\":%lld,\"windowToken\":%lld,\"offset\":%d,\"limit\":%d,\"candidates\":",
       s->gen, s->rev, s->wtok, off, lim);
    cands(&b, s, off, to);
    pf(&b, ",\"hasMore\":%s,\"queryEndLimit\":%d}", TF(to < s->nc), s->nc > to ? s->nc : to);
    return jout(env, &b);
}

/* Window indexes may be given from the window's start or as the candidate's rank. */
static int wabs(JNIEnv *env, S *s, jlong tok, int i) {
    if (!tok || tok != s->wtok) { thr(env, "STALE_WINDOW"); return -1; }
    s->wtok = 0;
    if (s->woff > 0 && i >= s->woff && i < s->woff + s->wcnt) return i;
    if (i >= 0 && i < s->wcnt) return s->woff + i;
    thr(env, "INVALID_CANDIDATE_INDEX");
    return -1;
}

JF(jbyteArray, selectWindowCandidate)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jlong tok, jint i) {
    SES(r, 1); (void)o;
    int a = wabs(env, s, tok, i);
    if (a < 0) return 0;
    if (pick(s, a, 1)) { s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jbyteArray, forgetWindowCandidate)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jlong tok, jint i) {
    SES(r, 1); (void)o;
    int a = wabs(env, s, tok, i);
    if (a < 0) return 0;
    if (forgetc(s, a)) { s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jint, closeCandidateWindow)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jlong tok) {
    S *s = H(h);
    (void)env; (void)o; (void)r;
    if (!s || g != s->gen || !tok || tok != s->wtok) return -1;
    s->wtok = 0;
    return 0;
}

JF(jbyteArray, acknowledgeCommit)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jboolean accepted) {
    SES(0, 0); (void)o;
    if (!s->ack || r != s->ack) return thr(env, "STALE_REVISION");
    s->ack = 0;
    if (accepted && s->cont && !s->sens && !s->len && follow(s)) { s->handled = 1; finish(s); }
    return snap(env, s);
}

JF(jint, editorWriteAck)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jboolean accepted) {
    S *s = H(h);
    (void)env; (void)o;
    if (!s || !s->gen || g != s->gen) return -1;
    if (!accepted && r == s->ack) s->ack = 0;
    return 0;
}

JF(jbyteArray, key)(JNIEnv *env, jobject o, jlong h, jlong g, jint c, jint mods) {
    SES(0, 0); (void)o;
    int comp = s->len > 0;
    if (mods) return snap(env, s);
    if (isl(c) || (s->t9 && c >= '2' && c <= '9') || (c == '\'' && comp)) {
        if (!comp && !starts(s, c)) return snap(env, s);
        s->handled = 1;
        if (s->len < MAXR && !(c == '\'' && s->raw[s->len - 1] == '\'')) {
            clearcl(s);
            s->raw[s->len++] = (char)c; s->raw[s->len] = 0; s->page = 0;
            finish(s);
        }
        return snap(env, s);
    }
    if (!comp) return snap(env, s);
    s->handled = 1;
    if (c == ' ') { if (!pick(s, s->page * s->ps, 1)) flush(s); }
    else if (c == 0xff0d) flush(s);
    else if (c == 0xff08) back(s);
    else if (c == 0xff1b) { reset(s); clearcl(s); }
    else if (c == 0xff55 || c == 0xff56) {
        int p = s->page + (c == 0xff56 ? 1 : -1);
        if (p < 0 || p * s->ps >= s->nc) return snap(env, s);
        s->page = p;
    } else { s->handled = 0; return snap(env, s); }
    finish(s);
    return snap(env, s);
}

JF(jbyteArray, rebind)(JNIEnv *env, jobject o, jlong h, jlong old, jlong last, jlong g2) {
    jlong g = old;
    SES(last, 1); (void)o;
    if (g2 <= 0) return thr(env, "INVALID_EDITOR");
    /* The composition moves to the new editor unchanged, at the same revision. */
    s->gen = g2; s->wtok = 0; s->handled = 1;
    return snap(env, s);
}

JF(jbyteArray, selectContinuation)(JNIEnv *env, jobject o, jlong h, jlong g, jlong r, jint i) {
    SES(r, 1); (void)o;
    if (!s->len && i >= 0 && i < s->ncl) {
        char t[128];
        strcpy(t, s->cl[i]);
        clearcl(s); emit(s, t, 1); s->handled = 1; finish(s);
    }
    return snap(env, s);
}

JF(jbyteArray, invalidateContinuation)(JNIEnv *env, jobject o, jlong h, jlong g) {
    SES(0, 0); (void)o;
    if (s->ncl || s->ack) { clearcl(s); s->handled = 1; finish(s); }
    return snap(env, s);
}
