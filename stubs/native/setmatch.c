/*
 * Stand-in for the native setmatch engine that RuleDBNative binds (libsetmatch.so). The real
 * engine is not in the repository; this replacement implements the same native methods with a
 * plain rule tree and a linear scan over the rules. Rule JSON is read with cJSON.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>

#define ERRLEN 256

/* Node types, in the order of their JSON keys. */
enum { PHRASE, AND, OR, NOT, RANGE };
static const char *NODE_KEYS[] = { "phrase", "and", "or", "not", "range" };
/* Interval kinds, in the order of the Java enum. */
enum { INCLUSIVE, MIN_INCLUSIVE, MAX_INCLUSIVE, EXCLUSIVE };
static const char *KINDS[] = { "INCLUSIVE", "MIN_INCLUSIVE", "MAX_INCLUSIVE", "EXCLUSIVE" };

typedef struct node {
    int type;
    int n;                  /* terms of a phrase, children of AND/OR; 1 for NOT and RANGE */
    char **terms;           /* PHRASE: n terms; RANGE: its term */
    struct node **kids;     /* AND, OR, NOT */
    int kind, has_min, has_max;
    double min, max;
} node;

typedef struct { jlong id; node *rule; } entry;

/* Rules are kept sorted by ID, so a scan yields matching IDs in ascending order. */
typedef struct {
    entry *rules;
    size_t count, cap;
    double match_calls;
} ruledb;

/* Counters reported by pollMetrics, in this order. */
static const char *METRICS[] = { "rules", "matchCalls" };
#define NMETRICS ((int) (sizeof METRICS / sizeof *METRICS))

/* A growing byte buffer, used for compiled blobs and debug text. */
typedef struct { char *p; size_t n, cap; } buf;

static void put(buf *b, const void *data, size_t len) {
    if (b->n + len > b->cap) {
        b->cap = (b->n + len) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, data, len);
    b->n += len;
}

static void put_text(buf *b, const char *s) { put(b, s, strlen(s)); }

static node *new_node(int type, int n) {
    node *nd = calloc(1, sizeof *nd);
    nd->type = type;
    nd->n = n;
    if (type == PHRASE || type == RANGE) nd->terms = calloc(n + 1, sizeof *nd->terms);
    else nd->kids = calloc(n + 1, sizeof *nd->kids);
    return nd;
}

static void free_node(node *nd) {
    if (!nd) return;
    for (int i = 0; i < nd->n; i++) {
        if (nd->terms) free(nd->terms[i]);
        if (nd->kids) free_node(nd->kids[i]);
    }
    free(nd->terms);
    free(nd->kids);
    free(nd);
}

/* Checks what both the JSON and the blob form may get wrong; returns 0 and fills err if bad. */
static int check_node(const node *nd, char *err) {
    if (nd->n < 1) {
        snprintf(err, ERRLEN, "3002 %s node is empty", NODE_KEYS[nd->type]);
        return 0;
    }
    for (int i = 0; i < nd->n; i++) {
        if (nd->terms && !nd->terms[i][0]) {
            snprintf(err, ERRLEN, "3002 %s node has an empty term", NODE_KEYS[nd->type]);
            return 0;
        }
        if (nd->kids && !check_node(nd->kids[i], err)) return 0;
    }
    if (nd->type != RANGE) return 1;
    if (nd->kind < INCLUSIVE || nd->kind > EXCLUSIVE)
        snprintf(err, ERRLEN, "3002 range %s has an unknown kind", nd->terms[0]);
    else if (!nd->has_min && !nd->has_max)
        snprintf(err, ERRLEN, "3002 range %s has no bound", nd->terms[0]);
    else if (nd->has_min && nd->has_max && nd->min > nd->max)
        snprintf(err, ERRLEN, "3002 range %s has min %g larger than max %g", nd->terms[0], nd->min, nd->max);
    else return 1;
    return 0;
}

/* Returns nd if check_node accepts it; otherwise frees it and returns NULL with err filled. */
static node *checked(node *nd, char *err) {
    if (check_node(nd, err)) return nd;
    free_node(nd);
    return NULL;
}

/* ==== JSON form ==== */

static node *from_json(const cJSON *j, char *err) {
    const cJSON *v = cJSON_IsObject(j) ? j->child : NULL;
    node *nd = NULL;
    int type = -1;
    if (!v || v->next) {
        snprintf(err, ERRLEN, "3002 a rule node must be an object with one key");
        return NULL;
    }
    for (int t = PHRASE; t <= RANGE; t++) if (!strcmp(v->string, NODE_KEYS[t])) type = t;
    if ((type == PHRASE || type == AND || type == OR) && cJSON_IsArray(v)) {
        nd = new_node(type, cJSON_GetArraySize(v));
        int i = 0;
        const cJSON *e;
        cJSON_ArrayForEach(e, v) {
            if (type != PHRASE) {
                if (!(nd->kids[i++] = from_json(e, err))) goto fail;
            } else if (cJSON_IsString(e)) {
                nd->terms[i++] = strdup(e->valuestring);
            } else goto bad;
        }
    } else if (type == NOT) {
        nd = new_node(NOT, 1);
        if (!(nd->kids[0] = from_json(v, err))) goto fail;
    } else if (type == RANGE && cJSON_IsObject(v)) {
        const cJSON *term = cJSON_GetObjectItemCaseSensitive(v, "term");
        const cJSON *kind = cJSON_GetObjectItemCaseSensitive(v, "kind");
        const cJSON *min = cJSON_GetObjectItemCaseSensitive(v, "min");
        const cJSON *max = cJSON_GetObjectItemCaseSensitive(v, "max");
        if (!cJSON_IsString(term) || !cJSON_IsString(kind)) goto bad;
        if ((min && !cJSON_IsNumber(min)) || (max && !cJSON_IsNumber(max))) goto bad;
        nd = new_node(RANGE, 1);
        nd->terms[0] = strdup(term->valuestring);
        nd->kind = -1;
        for (int k = INCLUSIVE; k <= EXCLUSIVE; k++) if (!strcmp(kind->valuestring, KINDS[k])) nd->kind = k;
        if ((nd->has_min = min != NULL)) nd->min = min->valuedouble;
        if ((nd->has_max = max != NULL)) nd->max = max->valuedouble;
    } else goto bad;
    return nd;
bad:
    snprintf(err, ERRLEN, "3002 rule node '%s' is of no known kind or shape", v->string);
fail:
    free_node(nd);
    return NULL;
}

/* Parses and checks {"rule": NODE}; returns NULL with err filled when it is not a valid rule. */
static node *parse_json(const char *text, char *err) {
    cJSON *root = cJSON_Parse(text);
    if (!root) {
        snprintf(err, ERRLEN, "3001 rule JSON does not parse");
        return NULL;
    }
    node *nd = from_json(cJSON_GetObjectItemCaseSensitive(root, "rule"), err);
    cJSON_Delete(root);
    return nd ? checked(nd, err) : NULL;
}

/* ==== Compiled form: "SMR1", then each node as its type byte followed by its data ==== */

static const char MAGIC[4] = { 'S', 'M', 'R', '1' };

static void put_u32(buf *b, uint32_t v) { put(b, &v, 4); }

static void put_str(buf *b, const char *s) {
    put_u32(b, (uint32_t) strlen(s));
    put_text(b, s);
}

static void encode(buf *b, const node *nd) {
    unsigned char t = (unsigned char) nd->type;
    put(b, &t, 1);
    if (nd->type == PHRASE || nd->type == AND || nd->type == OR) put_u32(b, (uint32_t) nd->n);
    for (int i = 0; i < nd->n; i++) {
        if (nd->terms) put_str(b, nd->terms[i]);
        if (nd->kids) encode(b, nd->kids[i]);
    }
    if (nd->type == RANGE) {
        unsigned char k[2] = { (unsigned char) nd->kind, (unsigned char) (nd->has_min | nd->has_max << 1) };
        put(b, k, 2);
        if (nd->has_min) put(b, &nd->min, 8);
        if (nd->has_max) put(b, &nd->max, 8);
    }
}

typedef struct { const unsigned char *p; size_t left; } reader;

/* Returns the next len bytes, or NULL when the blob is too short. */
static const unsigned char *take(reader *r, size_t len) {
    if (len > r->left) return NULL;
    r->p += len;
    r->left -= len;
    return r->p - len;
}

static int take_u32(reader *r, uint32_t *v) {
    const unsigned char *p = take(r, 4);
    if (p) memcpy(v, p, 4);
    return p != NULL;
}

static char *take_str(reader *r) {
    uint32_t len;
    const unsigned char *p = take_u32(r, &len) ? take(r, len) : NULL;
    if (!p) return NULL;
    char *s = malloc(len + 1);
    memcpy(s, p, len);
    s[len] = 0;
    return s;
}

static node *decode(reader *r) {
    const unsigned char *t = take(r, 1);
    uint32_t n = 1;
    if (!t || *t > RANGE) return NULL;
    /* Each element takes at least one byte, so a count beyond the bytes left is unreadable. */
    if (*t == PHRASE || *t == AND || *t == OR) {
        if (!take_u32(r, &n) || n > r->left) return NULL;
    }
    node *nd = new_node(*t, (int) n);
    for (uint32_t i = 0; i < n; i++) {
        if (nd->terms && !(nd->terms[i] = take_str(r))) goto fail;
        if (nd->kids && !(nd->kids[i] = decode(r))) goto fail;
    }
    if (nd->type == RANGE) {
        const unsigned char *k = take(r, 2), *p;
        if (!k) goto fail;
        nd->kind = k[0];
        nd->has_min = k[1] & 1;
        nd->has_max = (k[1] >> 1) & 1;
        if (nd->has_min) {
            if (!(p = take(r, 8))) goto fail;
            memcpy(&nd->min, p, 8);
        }
        if (nd->has_max) {
            if (!(p = take(r, 8))) goto fail;
            memcpy(&nd->max, p, 8);
        }
    }
    return nd;
fail:
    free_node(nd);
    return NULL;
}

/* Reads and checks a blob; returns NULL with err filled when it cannot be read. */
static node *parse_blob(const unsigned char *data, size_t len, char *err) {
    reader r = { data, len };
    const unsigned char *m = take(&r, 4);
    node *nd = m && !memcmp(m, MAGIC, 4) ? decode(&r) : NULL;
    if (nd && r.left) {
        free_node(nd);
        nd = NULL;
    }
    if (!nd) {
        snprintf(err, ERRLEN, "3003 compiled rule is unreadable");
        return NULL;
    }
    return checked(nd, err);
}

/* Whether a range includes its min and its max edge, as the Interval kinds say. */
static int min_closed(const node *nd) { return nd->kind == INCLUSIVE || nd->kind == MIN_INCLUSIVE; }
static int max_closed(const node *nd) { return nd->kind == INCLUSIVE || nd->kind == MAX_INCLUSIVE; }

/* ==== Debug text ==== */

static void show(buf *b, const node *nd) {
    char num[40];
    switch (nd->type) {
    case PHRASE:
        put_text(b, "\"");
        for (int i = 0; i < nd->n; i++) {
            if (i) put_text(b, " ");
            put_text(b, nd->terms[i]);
        }
        put_text(b, "\"");
        break;
    case AND:
    case OR:
        put_text(b, "(");
        for (int i = 0; i < nd->n; i++) {
            if (i) put_text(b, nd->type == AND ? " AND " : " OR ");
            show(b, nd->kids[i]);
        }
        put_text(b, ")");
        break;
    case NOT:
        put_text(b, "NOT ");
        show(b, nd->kids[0]);
        break;
    case RANGE:
        put_text(b, nd->terms[0]);
        put_text(b, min_closed(nd) ? " in [" : " in (");
        if (nd->has_min) snprintf(num, sizeof num, "%g", nd->min);
        put_text(b, nd->has_min ? num : "-inf");
        put_text(b, ", ");
        if (nd->has_max) snprintf(num, sizeof num, "%g", nd->max);
        put_text(b, nd->has_max ? num : "inf");
        put_text(b, max_closed(nd) ? "]" : ")");
        break;
    }
}

/* ==== Matching ==== */

/* A token as RuleDB writes it: a literal, or (lit == NULL) a number with its name. */
typedef struct { const char *lit, *name; double value; } token;

static void read_token(const char *s, token *t) {
    t->lit = t->name = NULL;
    if (!strncmp(s, "{n=", 3)) {
        char *end;
        t->value = strtod(s + 3, &end);
        if (*end == '}') {
            t->name = end + 1 + (end[1] == '{' && end[2] == '{');
            return;
        }
    }
    t->lit = s + (s[0] == '{' && s[1] == '{');
}

static int in_range(const node *nd, double x) {
    if (nd->has_min && (min_closed(nd) ? x < nd->min : x <= nd->min)) return 0;
    if (nd->has_max && (max_closed(nd) ? x > nd->max : x >= nd->max)) return 0;
    return 1;
}

static int eval(const node *nd, const token *toks, int count) {
    int i, k;
    switch (nd->type) {
    case PHRASE:
        for (i = 0; i + nd->n <= count; i++) {
            for (k = 0; k < nd->n && toks[i + k].lit && !strcmp(toks[i + k].lit, nd->terms[k]); k++);
            if (k == nd->n) return 1;
        }
        return 0;
    case AND:
        for (i = 0; i < nd->n; i++) if (!eval(nd->kids[i], toks, count)) return 0;
        return 1;
    case OR:
        for (i = 0; i < nd->n; i++) if (eval(nd->kids[i], toks, count)) return 1;
        return 0;
    case NOT:
        return !eval(nd->kids[0], toks, count);
    default:
        for (i = 0; i < count; i++) {
            if (!toks[i].lit && !strcmp(toks[i].name, nd->terms[0]) && in_range(nd, toks[i].value)) return 1;
        }
        return 0;
    }
}

/* ==== Rule table ==== */

/* Returns the index of id, or of where it would be inserted; *found tells which. */
static size_t find(const ruledb *db, jlong id, int *found) {
    size_t lo = 0, hi = db->count;
    while (lo < hi) {
        size_t mid = (lo + hi) / 2;
        if (db->rules[mid].id < id) lo = mid + 1;
        else hi = mid;
    }
    *found = lo < db->count && db->rules[lo].id == id;
    return lo;
}

static void log_warn(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "com/aldelio/setmatch/RuleDB");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "log", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, 2, (*env)->NewStringUTF(env, msg));
}

static void throw_error(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "com/aldelio/setmatch/RuleDB");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "newException", "(Ljava/lang/String;)Ljava/lang/Throwable;");
    jobject ex = (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, msg));
    if (ex) (*env)->Throw(env, (jthrowable) ex);
}

/* Stores rule under id, replacing any rule already there; returns whether the ID was new. */
static jboolean insert(JNIEnv *env, ruledb *db, jlong id, node *rule) {
    int found;
    size_t i = find(db, id, &found);
    if (found) {
        char msg[96];
        free_node(db->rules[i].rule);
        db->rules[i].rule = rule;
        snprintf(msg, sizeof msg, "Rule %lld was already present and has been replaced", (long long) id);
        log_warn(env, msg);
        return JNI_FALSE;
    }
    if (db->count == db->cap) {
        db->cap = db->cap * 2 + 16;
        db->rules = realloc(db->rules, db->cap * sizeof *db->rules);
    }
    memmove(db->rules + i + 1, db->rules + i, (db->count - i) * sizeof *db->rules);
    db->rules[i].id = id;
    db->rules[i].rule = rule;
    db->count++;
    return JNI_TRUE;
}

static node *json_rule(JNIEnv *env, jstring json) {
    char err[ERRLEN];
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    node *nd = parse_json(text, err);
    (*env)->ReleaseStringUTFChars(env, json, text);
    if (!nd) throw_error(env, err);
    return nd;
}

#define DB(h) ((ruledb *) (intptr_t) (h))
#define FN(name) JNICALL Java_com_aldelio_setmatch_RuleDBNative_##name

/* ==== Native methods of RuleDBNative ==== */

JNIEXPORT jbyteArray FN(compileRuleJson)(JNIEnv *env, jclass cls, jstring json) {
    node *nd = json_rule(env, json);
    if (!nd) return NULL;
    buf b = { 0 };
    put(&b, MAGIC, 4);
    encode(&b, nd);
    free_node(nd);
    jbyteArray out = (*env)->NewByteArray(env, (jsize) b.n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) b.n, (const jbyte *) b.p);
    free(b.p);
    return out;
}

JNIEXPORT jlong FN(newRuleDB)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(ruledb));
}

JNIEXPORT jboolean FN(addRuleJson)(JNIEnv *env, jclass cls, jlong h, jlong id, jstring json) {
    node *nd = json_rule(env, json);
    return nd ? insert(env, DB(h), id, nd) : JNI_FALSE;
}

JNIEXPORT jboolean FN(addRuleCompiled)(JNIEnv *env, jclass cls, jlong h, jlong id, jbyteArray blob) {
    char err[ERRLEN];
    jsize len = (*env)->GetArrayLength(env, blob);
    jbyte *data = (*env)->GetByteArrayElements(env, blob, NULL);
    node *nd = parse_blob((const unsigned char *) data, (size_t) len, err);
    (*env)->ReleaseByteArrayElements(env, blob, data, JNI_ABORT);
    if (!nd) {
        throw_error(env, err);
        return JNI_FALSE;
    }
    return insert(env, DB(h), id, nd);
}

JNIEXPORT jboolean FN(removeRule)(JNIEnv *env, jclass cls, jlong h, jlong id) {
    ruledb *db = DB(h);
    int found;
    size_t i = find(db, id, &found);
    if (!found) return JNI_FALSE;
    free_node(db->rules[i].rule);
    memmove(db->rules + i, db->rules + i + 1, (db->count - i - 1) * sizeof *db->rules);
    db->count--;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(containsRule)(JNIEnv *env, jclass cls, jlong h, jlong id) {
    int found;
    find(DB(h), id, &found);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray FN(match)(JNIEnv *env, jclass cls, jlong h, jobjectArray tokens, jint length) {
    ruledb *db = DB(h);
    jstring *strs = calloc(length + 1, sizeof *strs);
    const char **texts = calloc(length + 1, sizeof *texts);
    token *toks = calloc(length + 1, sizeof *toks);
    jlong *ids = malloc((db->count + 1) * sizeof *ids);
    jsize hits = 0;
    for (jint i = 0; i < length; i++) {
        strs[i] = (jstring) (*env)->GetObjectArrayElement(env, tokens, i);
        texts[i] = (*env)->GetStringUTFChars(env, strs[i], NULL);
        read_token(texts[i], &toks[i]);
    }
    for (size_t r = 0; r < db->count; r++) {
        if (eval(db->rules[r].rule, toks, length)) ids[hits++] = db->rules[r].id;
    }
    db->match_calls++;
    for (jint i = 0; i < length; i++) {
        (*env)->ReleaseStringUTFChars(env, strs[i], texts[i]);
        (*env)->DeleteLocalRef(env, strs[i]);
    }
    jlongArray out = (*env)->NewLongArray(env, hits);
    (*env)->SetLongArrayRegion(env, out, 0, hits, ids);
    free(strs);
    free(texts);
    free(toks);
    free(ids);
    return out;
}

static void metric_values(const ruledb *db, double *v) {
    v[0] = (double) db->count;
    v[1] = db->match_calls;
}

JNIEXPORT jobjectArray FN(pollMetrics)(JNIEnv *env, jclass cls, jlong h) {
    double v[NMETRICS];
    jclass mc = (*env)->FindClass(env, "com/aldelio/setmatch/Metric");
    jmethodID ctor = (*env)->GetMethodID(env, mc, "<init>", "(Ljava/lang/String;D)V");
    jobjectArray out = (*env)->NewObjectArray(env, NMETRICS, mc, NULL);
    metric_values(DB(h), v);
    for (int i = 0; i < NMETRICS; i++) {
        jobject m = (*env)->NewObject(env, mc, ctor, (*env)->NewStringUTF(env, METRICS[i]), v[i]);
        (*env)->SetObjectArrayElement(env, out, i, m);
    }
    return out;
}

JNIEXPORT void FN(pollMetricsNoAlloc)(JNIEnv *env, jclass cls, jlong h, jdoubleArray out) {
    double v[NMETRICS];
    jsize len = (*env)->GetArrayLength(env, out);
    metric_values(DB(h), v);
    (*env)->SetDoubleArrayRegion(env, out, 0, len < NMETRICS ? len : NMETRICS, v);
}

JNIEXPORT jstring FN(debugGetRuleAsString)(JNIEnv *env, jclass cls, jlong h, jlong id) {
    ruledb *db = DB(h);
    int found;
    size_t i = find(db, id, &found);
    if (!found) return NULL;
    buf b = { 0 };
    show(&b, db->rules[i].rule);
    put(&b, "", 1);
    jstring s = (*env)->NewStringUTF(env, b.p);
    free(b.p);
    return s;
}

JNIEXPORT void FN(deleteRuleDB)(JNIEnv *env, jclass cls, jlong h) {
    ruledb *db = DB(h);
    for (size_t i = 0; i < db->count; i++) free_node(db->rules[i].rule);
    free(db->rules);
    free(db);
}
