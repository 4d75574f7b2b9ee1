/*
 * durak_nat: the rules of the game and the bot's search, behind MainActivity's native methods.
 * The state is the int[116] that DurakCore describes; a move is act0 | act1 << 16.
 */
#include <jni.h>
#include <string.h>

#define NC 52
#define POS_USR 65
#define POS_BOT 66
#define POS_BITO 67
#define POS_NONE 68
#define ACT_NULL 53
#define ACT_BERU 54
#define ACT_OK 55
#define ACT_PEREVOD 54
#define RES_GOES_ON 68
#define RES_DRAW 69
#define PH 299            /* a card the bot can't know (DurakCore.CRD_AVG_VALUE) */
#define WIN_SCORE 10000
#define POGON_SCORE 500
#define MAX_MOVES 64
#define MAX_PLY 40
#define MAX_NODES 1500000L

typedef struct {
    int pos[NC];          /* each card's place, as ds[0..51] */
    int tbl[12];          /* the card on each table slot, -1 none, PH an unknown card */
    int ph[2];            /* unknown cards in the user's [0] and the bot's [1] hand */
    int deck, trump, trump_card, in_play;
    int attacker, turn, beru, tg0, tg1, moves;
    int search;           /* a search's copy: draws give unknown cards, nothing is logged */
} St;

typedef struct {
    int pts[NC];
    int avg;
    long nodes;
    int pv[MAX_PLY][MAX_PLY];
    int pv_len[MAX_PLY];
} Ctx;

/* ---- the move log: entries of [length, type, values...] ---- */

static int log_buf[4096];
static int log_len = 0;

static void log_entry(St *s, int n, const int *v) {
    if (s->search || log_len + n + 1 > (int) (sizeof(log_buf) / sizeof(log_buf[0]))) return;
    log_buf[log_len++] = n;
    for (int i = 0; i < n; i++) log_buf[log_len++] = v[i];
}

/* ---- the state ---- */

static int other(int p) { return p == POS_USR ? POS_BOT : POS_USR; }

static int side(int p) { return p == POS_BOT; }

static int hand_n(const St *s, int p) {
    int n = s->ph[side(p)];
    for (int c = 0; c < NC; c++) if (s->pos[c] == p) n++;
    return n;
}

static int attack_n(const St *s) {
    int n = 0;
    for (int i = 0; i < 12; i += 2) if (s->tbl[i] != -1) n++;
    return n;
}

static int uncovered_n(const St *s) {
    int n = 0;
    for (int i = 0; i < 12; i += 2) if (s->tbl[i] != -1 && s->tbl[i + 1] == -1) n++;
    return n;
}

static int table_n(const St *s) {
    int n = 0;
    for (int i = 0; i < 12; i++) if (s->tbl[i] != -1) n++;
    return n;
}

static void load(St *s, const int *ds) {
    memset(s, 0, sizeof(*s));
    for (int i = 0; i < 12; i++) s->tbl[i] = -1;
    for (int c = 0; c < NC; c++) {
        s->pos[c] = ds[c];
        if (ds[c] >= 0 && ds[c] < 12) s->tbl[ds[c]] = c;
    }
    s->deck = ds[104];
    s->in_play = ds[109];
    s->trump = ds[110];
    s->trump_card = ds[NC];
    s->attacker = ds[111];
    s->turn = ds[112];
    s->beru = ds[113];
    s->tg0 = ds[114] & 0xFFFF;
    s->tg1 = (unsigned) ds[114] >> 16;
    s->moves = ds[115];
}

/* Writes the places back and recounts ds[104..110] as DurakCore.update_indexs does. */
static void store(const St *s, int *ds) {
    int deck_pos[NC], n_deck = 0, usr = 0, bot = 0, on_table = 0, attack = 0, all = 0;
    for (int c = 0; c < NC; c++) {
        int p = s->pos[c];
        ds[c] = p;
        if (p != POS_NONE) all++;
        if (p == POS_USR) usr++;
        if (p == POS_BOT) bot++;
        if (p >= 0 && p < 12) {
            on_table++;
            if (p % 2 == 0) attack++;
        }
        if (p > 11 && p < 64) {
            ds[NC + n_deck] = c;
            deck_pos[n_deck++] = p;
        }
    }
    for (int i = 1; i < n_deck; i++)
        for (int j = i; j > 0 && deck_pos[j - 1] > deck_pos[j]; j--) {
            int t = deck_pos[j]; deck_pos[j] = deck_pos[j - 1]; deck_pos[j - 1] = t;
            t = ds[NC + j]; ds[NC + j] = ds[NC + j - 1]; ds[NC + j - 1] = t;
        }
    ds[104] = n_deck;
    ds[105] = usr;
    ds[106] = bot;
    ds[107] = on_table;
    ds[108] = attack;
    ds[109] = all;
    ds[110] = ds[NC] / 13;
    ds[111] = s->attacker;
    ds[112] = s->turn;
    ds[113] = s->beru;
    ds[115] = s->moves;
}

/* c beats a: same suit and higher, or a trump on a non-trump; unknown cards by their worth. */
static int beats(const St *s, const Ctx *x, int c, int a) {
    if (c == PH && a == PH) return 0;
    if (a == PH) return x->pts[c] > x->avg;
    if (c == PH) return x->pts[a] < x->avg;
    return (c / 13 == a / 13 && c % 13 > a % 13) || (c / 13 == s->trump && a / 13 != s->trump);
}

/* ---- moves ---- */

static int gen(const St *s, const Ctx *x, int *out) {
    int n = 0, p = s->turn, a = s->attacker, d = other(a);
    int na = attack_n(s), unc = uncovered_n(s), ph = s->ph[side(p)];
    if (p != POS_USR && p != POS_BOT) return 0;
    if (p == a) {
        if (na == 0) {
            for (int c = 0; c < NC; c++) if (s->pos[c] == p) out[n++] = c | ACT_NULL << 16;
            if (ph > 0) out[n++] = PH | ACT_NULL << 16;
        } else {
            if (na < 6 && unc < hand_n(s, d)) {
                for (int c = 0; c < NC; c++) {
                    if (s->pos[c] != p) continue;
                    for (int i = 0; i < 12; i++)
                        if (s->tbl[i] != -1 && s->tbl[i] != PH && s->tbl[i] % 13 == c % 13) {
                            out[n++] = c | ACT_NULL << 16;
                            break;
                        }
                }
            }
            if (s->beru || unc == 0) out[n++] = ACT_OK | ACT_NULL << 16;
        }
        return n;
    }
    if (unc == 0) return 0;
    int ph_done = 0;
    for (int i = 0; i < 12; i += 2) {
        int t = s->tbl[i];
        if (t == -1 || s->tbl[i + 1] != -1) continue;
        if (t == PH) {
            if (ph_done) continue;
            ph_done = 1;
        }
        for (int c = 0; c < NC; c++) if (s->pos[c] == p && beats(s, x, c, t)) out[n++] = c | t << 16;
        if (ph > 0 && beats(s, x, PH, t)) out[n++] = PH | t << 16;
    }
    if (s->tg0 == 2 && table_n(s) == na && na < 6 && na + 1 <= hand_n(s, a)) {
        int rank = -1, known = 1;
        for (int i = 0; i < 12; i += 2) {
            if (s->tbl[i] == PH) known = 0;
            else if (s->tbl[i] != -1) rank = s->tbl[i] % 13;
        }
        if (known && rank >= 0)
            for (int c = 0; c < NC; c++)
                if (s->pos[c] == p && c % 13 == rank) out[n++] = c | ACT_PEREVOD << 16;
    }
    out[n++] = ACT_BERU | ACT_NULL << 16;
    return n;
}

static void draw_card(St *s, int p) {
    if (s->search) {
        if (s->deck == 1) s->pos[s->trump_card] = p;
        else s->ph[side(p)]++;
    } else {
        int best = -1;
        for (int c = 0; c < NC; c++)
            if (s->pos[c] > 11 && s->pos[c] < 64 && (best < 0 || s->pos[c] > s->pos[best])) best = c;
        if (best < 0) return;
        s->pos[best] = p;
    }
    s->deck--;
}

/* Fills the hands up to six from the deck, first first; tg1 1 shares the last cards evenly. */
static void refill(St *s, int first) {
    int second = other(first), before = s->deck;
    int need1 = 6 - hand_n(s, first), need2 = 6 - hand_n(s, second), got1 = 0, got2 = 0;
    if (need1 < 0) need1 = 0;
    if (need2 < 0) need2 = 0;
    if (s->tg1 == 0 || s->deck >= need1 + need2) {
        while (got1 < need1 && s->deck > 0) { draw_card(s, first); got1++; }
        while (got2 < need2 && s->deck > 0) { draw_card(s, second); got2++; }
    } else {
        while (s->deck > 0 && (got1 < need1 || got2 < need2)) {
            if (got1 < need1) { draw_card(s, first); got1++; }
            if (got2 < need2 && s->deck > 0) { draw_card(s, second); got2++; }
        }
    }
    if (got1 > 0) { int v[] = {1, first, got1, before - got1}; log_entry(s, 4, v); }
    if (got2 > 0) { int v[] = {1, second, got2, before - got1 - got2}; log_entry(s, 4, v); }
    if (before > 0 && s->deck == 0) { int v[] = {5}; log_entry(s, 1, v); }
}

static void put(St *s, int p, int card, int slot, int covered) {
    if (card == PH) s->ph[side(p)]--;
    else s->pos[card] = slot;
    s->tbl[slot] = card;
    int v[] = {3, p, card, slot, hand_n(s, p), covered};
    log_entry(s, 6, v);
}

/* The table goes to `to`: a hand, or the discard. */
static void clear_table(St *s, int to) {
    int v[2 + 12 + 1], n = 0;
    for (int i = 0; i < 12; i++) {
        int c = s->tbl[i];
        if (c == -1) continue;
        if (c == PH) {
            if (to != POS_BITO) s->ph[side(to)]++;
        } else {
            s->pos[c] = to;
            v[3 + n] = c;
        }
        n++;
        s->tbl[i] = -1;
    }
    v[0] = 2;
    v[1] = to;
    v[2] = n;
    log_entry(s, 3 + n, v);
}

static void play(St *s, int mv) {
    int act0 = mv & 0xFFFF, act1 = (unsigned) mv >> 16, p = s->turn, a = s->attacker;
    if (act0 == ACT_BERU) {
        s->beru = 1;
        s->turn = a;
    } else if (act0 == ACT_OK) {
        int d = other(a);
        if (s->beru) {
            clear_table(s, d);
            s->beru = 0;
            refill(s, a);
            s->turn = a;
        } else {
            clear_table(s, POS_BITO);
            refill(s, a);
            s->attacker = s->turn = d;
        }
    } else if (act1 == ACT_NULL) {
        put(s, p, act0, 2 * attack_n(s), -1);
        s->turn = s->beru ? a : other(a);
    } else if (act1 == ACT_PEREVOD) {
        put(s, p, act0, 2 * attack_n(s), -1);
        int v[] = {4};
        log_entry(s, 1, v);
        s->attacker = p;
        s->turn = other(p);
    } else {
        for (int i = 0; i < 12; i += 2)
            if (s->tbl[i] == act1 && s->tbl[i + 1] == -1) {
                put(s, p, act0, i + 1, act1);
                break;
            }
        s->turn = uncovered_n(s) > 0 ? p : a;
    }
    s->moves++;
}

/* The lowest rank's non-trump cards that the winner put on the table in its last round. */
static int pogony(const St *s, int winner) {
    int low = s->in_play == 36 ? 4 : 0, n = 0;
    for (int i = winner == s->attacker ? 0 : 1; i < 12; i += 2) {
        int c = s->tbl[i];
        if (c >= 0 && c < NC && c % 13 == low && c / 13 != s->trump) n++;
    }
    return n;
}

/* RES_GOES_ON while the game goes on, else the result | pogony << 16. */
static int result(const St *s) {
    if (s->deck > 0) return RES_GOES_ON;
    int nu = hand_n(s, POS_USR), nb = hand_n(s, POS_BOT);
    if (nu == 0 && nb == 0) return RES_DRAW;
    if (nu > 0 && nb > 0) return RES_GOES_ON;
    int e = nu == 0 ? POS_USR : POS_BOT;
    if (table_n(s) > 0 && uncovered_n(s) > 0 && !(e == s->attacker && s->beru)) return RES_GOES_ON;
    return e | pogony(s, e) << 16;
}

/* ---- the bot's search ---- */

static int worth(const Ctx *x, int c) { return c == PH ? x->avg : x->pts[c]; }

static int evaluate(const St *s, const Ctx *x) {
    int r = result(s);
    if (r != RES_GOES_ON) {
        int res = r & 0xFFFF, pog = (unsigned) r >> 16;
        if (res == RES_DRAW) return 0;
        return res == POS_BOT ? WIN_SCORE + POGON_SCORE * pog : -WIN_SCORE - POGON_SCORE * pog;
    }
    int sum[2] = {0, 0}, n[2] = {0, 0};
    for (int c = 0; c < NC; c++) {
        if (s->pos[c] == POS_USR || s->pos[c] == POS_BOT) {
            sum[side(s->pos[c])] += x->pts[c];
            n[side(s->pos[c])]++;
        }
    }
    for (int i = 0; i < 2; i++) {
        sum[i] += s->ph[i] * x->avg;
        n[i] += s->ph[i];
    }
    if (s->beru) {
        int d = side(other(s->attacker));
        for (int i = 0; i < 12; i++)
            if (s->tbl[i] != -1) { sum[d] += worth(x, s->tbl[i]); n[d]++; }
    }
    int score = 100 * (n[0] - n[1]);
    if (n[1] > 0) score += sum[1] * 100 / n[1];
    if (n[0] > 0) score -= sum[0] * 100 / n[0];
    return score;
}

/* Minimax with alpha-beta; the line it expects is left in x->pv[ply]. */
static int search(const St *s, int depth, int alpha, int beta, int ply, Ctx *x) {
    x->pv_len[ply] = 0;
    if (depth <= 0 || ply >= MAX_PLY - 1 || result(s) != RES_GOES_ON) return evaluate(s, x);
    int mv[MAX_MOVES], n = gen(s, x, mv);
    if (n == 0) return evaluate(s, x);
    x->nodes++;
    int maxing = s->turn == POS_BOT, best = maxing ? -1000000 : 1000000;
    for (int i = 0; i < n && x->nodes < MAX_NODES; i++) {
        St t = *s;
        play(&t, mv[i]);
        int v = search(&t, depth - 1, alpha, beta, ply + 1, x);
        if (maxing ? v > best : v < best) {
            best = v;
            x->pv[ply][0] = maxing ? mv[i] : -mv[i];
            memcpy(&x->pv[ply][1], x->pv[ply + 1], x->pv_len[ply + 1] * sizeof(int));
            x->pv_len[ply] = x->pv_len[ply + 1] + 1;
        }
        if (maxing) { if (v > alpha) alpha = v; }
        else if (v < beta) beta = v;
        if (alpha >= beta) break;
    }
    return best;
}

/* ---- JNI ---- */

/* ds keeps the array's values for put_state, which writes them back changed by the state. */
static void get_state(JNIEnv *env, jintArray arr, St *s, int *ds) {
    (*env)->GetIntArrayRegion(env, arr, 0, 116, ds);
    load(s, ds);
}

static void put_state(JNIEnv *env, jintArray arr, const St *s, int *ds) {
    store(s, ds);
    (*env)->SetIntArrayRegion(env, arr, 0, 116, ds);
}

static jintArray new_array(JNIEnv *env, const int *v, int n) {
    jintArray res = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, res, 0, n, v);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_syteren_syteren_MainActivity_native_1init(JNIEnv *env, jobject self) {
    log_len = 0;
    return (*env)->NewStringUTF(env, "durak_nat: rules and bot search");
}

JNIEXPORT void JNICALL Java_com_syteren_syteren_MainActivity_take_1cards(JNIEnv *env, jobject self,
        jintArray arr, jint first) {
    int ds[116];
    St s;
    get_state(env, arr, &s, ds);
    refill(&s, first);
    put_state(env, arr, &s, ds);
}

JNIEXPORT jintArray JNICALL Java_com_syteren_syteren_MainActivity_nat_1get_1mass_1hodov(JNIEnv *env,
        jobject self, jintArray arr) {
    int ds[116], mv[MAX_MOVES];
    St s;
    static const Ctx x;  /* real play has no unknown cards, so no worths are read */
    get_state(env, arr, &s, ds);
    int n = gen(&s, &x, mv);
    return n == 0 ? NULL : new_array(env, mv, n);
}

JNIEXPORT jint JNICALL Java_com_syteren_syteren_MainActivity_nat_1do_1move(JNIEnv *env, jobject self,
        jintArray arr, jint move) {
    int ds[116];
    St s;
    get_state(env, arr, &s, ds);
    play(&s, move);
    put_state(env, arr, &s, ds);
    return result(&s);
}

JNIEXPORT void JNICALL Java_com_syteren_syteren_MainActivity_nat_1reset_1main_1log(JNIEnv *env, jobject self) {
    log_len = 0;
}

/* The entries since the last call, flat; they are taken out of the log. */
JNIEXPORT jintArray JNICALL Java_com_syteren_syteren_MainActivity_nat_1get_1main_1log(JNIEnv *env, jobject self) {
    if (log_len == 0) return NULL;
    jintArray res = new_array(env, log_buf, log_len);
    log_len = 0;
    return res;
}

/*
 * [score, move, the line expected after it...]: the user's moves negated, the user's cards that
 * the bot can't know written as PH. Every user card outside known[] is unknown to the bot, and so
 * is every deck card but the trump card at the bottom.
 */
JNIEXPORT jintArray JNICALL Java_com_syteren_syteren_MainActivity_nat_1get_1bot_1hod(JNIEnv *env,
        jobject self, jintArray arr, jint level, jintArray card_pts, jint avg, jbooleanArray known_arr) {
    static __thread Ctx x;
    int ds[116], mv[MAX_MOVES], res[2 + MAX_PLY];
    jboolean known[NC];
    St s;
    get_state(env, arr, &s, ds);
    (*env)->GetIntArrayRegion(env, card_pts, 0, NC, x.pts);
    (*env)->GetBooleanArrayRegion(env, known_arr, 0, NC, known);
    x.avg = avg;
    s.search = 1;
    for (int c = 0; c < NC; c++)
        if (s.pos[c] == POS_USR && !known[c]) {
            s.pos[c] = POS_NONE;
            s.ph[0]++;
        }
    int n = gen(&s, &x, mv);
    if (n == 0) return NULL;
    int depth = level < 1 ? 1 : level, best_move = mv[0], best = 0, len = 0;
    /* deepening one half-move at a time; a depth that runs out of nodes doesn't count */
    for (int d = 1; d <= depth; d++) {
        int b = -1000000, m = mv[0], l = 0, line[MAX_PLY];
        x.nodes = 0;
        for (int i = 0; i < n; i++) {
            St t = s;
            play(&t, mv[i]);
            int v = search(&t, d - 1, b, 1000000, 1, &x);
            if (v > b) {
                b = v;
                m = mv[i];
                l = x.pv_len[1];
                memcpy(line, x.pv[1], l * sizeof(int));
            }
        }
        if (x.nodes >= MAX_NODES && d > 1) break;
        best = b;
        best_move = m;
        len = l;
        memcpy(res + 2, line, l * sizeof(int));
        if (best >= WIN_SCORE || best <= -WIN_SCORE) break;
    }
    res[0] = best;
    res[1] = best_move;
    return new_array(env, res, 2 + len);
}
