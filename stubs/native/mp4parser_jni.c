/*
 * Stand-in for the native library "ubnt_mp4parser_jni", which com.alvavia.mp4parser.MP4Parser
 * loads and whose natives MP4Parser and MP4Utils declare. That library is not to be had here.
 *
 * It parses ISO base media files (MP4) and fragmented MP4 for real:
 *   - moov: mvhd, trak (tkhd, mdia/mdhd, stsd with avc1/avc3 -> avcC and mp4a -> esds,
 *     stbl sample tables stts/ctts/stss/stsz/stsc/stco/co64), mvex/trex defaults;
 *   - moof: mfhd, traf (tfhd, tfdt, trun).
 * It fills Track (_id, _type 0 = AAC / 1 = H264 / -1 other, _framesCount, _codecData = the
 * AVCDecoderConfigurationRecord or the AAC AudioSpecificConfig, _maxFrameSize, _frames), Frame
 * (_dts, _cts, _dataOffset, _dataLength, _logicalDuration, _flags: bit 0 = sync sample,
 * _clockRate = the mdhd timescale, _track) and Info (header/payload bounds, the bounds of the
 * mvhd/tkhd/mdhd times, mfhd sequence numbers and tfdt base times that MP4Utils rewrites).
 * Data offsets are byte offsets into the fed file (or the fed data).
 * Status codes: 0 = OK, others listed in error_text().
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PARSER_VERSION "1.0"

enum {
    MP4_OK = 0,
    MP4_ERR_IO = 1,
    MP4_ERR_FORMAT = 2,
    MP4_ERR_NO_MOOV = 3,
    MP4_ERR_NO_MEMORY = 4,
    MP4_ERR_NO_DATA = 5,
    MP4_ERR_JAVA = 6
};

static const char *error_text(long code)
{
    switch (code) {
    case MP4_OK: return "No error";
    case MP4_ERR_IO: return "Unable to read the input file";
    case MP4_ERR_FORMAT: return "Invalid or corrupted MP4 data";
    case MP4_ERR_NO_MOOV: return "No movie box (moov) found";
    case MP4_ERR_NO_MEMORY: return "Out of memory";
    case MP4_ERR_NO_DATA: return "No data fed";
    case MP4_ERR_JAVA: return "Generic Java error";
    default: return "Unknown error";
    }
}

static int logging;

static void log_msg(const char *fmt, ...)
{
    va_list ap;
    if (!logging)
        return;
    va_start(ap, fmt);
    fputs("mp4parser: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

#define FCC(a, b, c, d) ((uint32_t)(a) << 24 | (uint32_t)(b) << 16 | (uint32_t)(c) << 8 | (uint32_t)(d))

typedef struct { uint64_t off, size; } bounds_t;
typedef struct { bounds_t creation, modification, timescale, duration; } cmtd_t;

typedef struct {
    int64_t dts, cts;
    uint64_t offset;
    uint32_t size, duration, flags;
} sample_t;

typedef struct {
    uint32_t id;
    int type;
    uint32_t timescale;
    uint64_t duration;
    const uint8_t *codec;
    uint32_t codec_len;
    cmtd_t tkhd, mdhd;
    sample_t *samples;
    size_t count, cap;
    int64_t next_dts;
} track_t;

typedef struct { uint32_t id, duration, size, flags; } trex_t;
typedef struct { uint32_t track_id; uint64_t duration; bounds_t tfdt; } traf_t;
typedef struct { bounds_t sequence; traf_t *trafs; size_t count; } moof_t;

typedef struct {
    uint8_t *data;
    size_t len, cap;
    int parsed;
    cmtd_t mvhd;
    track_t *tracks;
    size_t track_count;
    trex_t *trex;
    size_t trex_count;
    moof_t *moofs;
    size_t moof_count;
    bounds_t header, payload;
} parser_t;

/* ---- bounded reading ---- */

typedef struct { const uint8_t *d; uint64_t pos, end; int bad; } cur_t;

static int need(cur_t *c, uint64_t n)
{
    if (c->bad || c->end - c->pos < n) {
        c->bad = 1;
        return 0;
    }
    return 1;
}

static uint32_t rd_u8(cur_t *c)
{
    if (!need(c, 1)) return 0;
    return c->d[c->pos++];
}

static uint32_t rd_u16(cur_t *c)
{
    const uint8_t *p;
    if (!need(c, 2)) return 0;
    p = c->d + c->pos;
    c->pos += 2;
    return (uint32_t)p[0] << 8 | p[1];
}

static uint32_t rd_u32(cur_t *c)
{
    const uint8_t *p;
    if (!need(c, 4)) return 0;
    p = c->d + c->pos;
    c->pos += 4;
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static uint64_t rd_u64(cur_t *c)
{
    uint64_t hi = rd_u32(c);
    return hi << 32 | rd_u32(c);
}

static void skip(cur_t *c, uint64_t n)
{
    if (need(c, n)) c->pos += n;
}

static cur_t cursor(const parser_t *p, uint64_t from, uint64_t to)
{
    cur_t c = { p->data, from, to, 0 };
    return c;
}

typedef struct { uint64_t start, body, end; uint32_t type; } box_t;

/* Reads the box header at pos; the box must lie within [pos, limit). */
static int read_box(const parser_t *p, uint64_t pos, uint64_t limit, box_t *b)
{
    cur_t c = cursor(p, pos, limit);
    uint64_t size = rd_u32(&c);
    b->type = rd_u32(&c);
    if (size == 1)
        size = rd_u64(&c);
    else if (size == 0)
        size = limit - pos;
    if (c.bad || size < c.pos - pos || size > limit - pos)
        return -1;
    b->start = pos;
    b->body = c.pos;
    b->end = pos + size;
    return 0;
}

/* Finds the first child box of the given type in [from, to). */
static int find_box(const parser_t *p, uint64_t from, uint64_t to, uint32_t type, box_t *out)
{
    box_t b;
    for (; from < to; from = b.end) {
        if (read_box(p, from, to, &b))
            return -1;
        if (b.type == type) {
            *out = b;
            return 0;
        }
    }
    return -1;
}

/* ---- moov ---- */

static track_t *find_track(parser_t *p, uint32_t id)
{
    size_t i;
    for (i = 0; i < p->track_count; i++)
        if (p->tracks[i].id == id)
            return &p->tracks[i];
    return NULL;
}

static int add_samples(track_t *t, size_t n)
{
    if (t->count + n > t->cap) {
        size_t cap = t->cap ? t->cap : 64;
        sample_t *s;
        while (cap < t->count + n)
            cap *= 2;
        s = realloc(t->samples, cap * sizeof(sample_t));
        if (!s)
            return MP4_ERR_NO_MEMORY;
        t->samples = s;
        t->cap = cap;
    }
    return MP4_OK;
}

/*
 * Bounds of creation, modification, timescale and duration in mvhd/mdhd; tkhd has the track id
 * where the others have the timescale, so its timescale bounds stay empty.
 */
static int parse_cmtd(const parser_t *p, const box_t *b, cmtd_t *m, int is_tkhd, uint32_t *id_or_scale, uint64_t *duration)
{
    cur_t c = cursor(p, b->body, b->end);
    uint32_t version = rd_u8(&c);
    uint64_t w = version == 1 ? 8 : 4;
    skip(&c, 3);
    m->creation.off = c.pos; m->creation.size = w; skip(&c, w);
    m->modification.off = c.pos; m->modification.size = w; skip(&c, w);
    memset(&m->timescale, 0, sizeof(bounds_t));
    if (!is_tkhd) {
        m->timescale.off = c.pos;
        m->timescale.size = 4;
    }
    *id_or_scale = rd_u32(&c);
    if (is_tkhd)
        skip(&c, 4);
    m->duration.off = c.pos; m->duration.size = w;
    *duration = w == 8 ? rd_u64(&c) : rd_u32(&c);
    return c.bad ? MP4_ERR_FORMAT : MP4_OK;
}

/* Reads the length of an MPEG-4 descriptor (1 to 4 bytes of 7 bits). */
static uint32_t desc_len(cur_t *c)
{
    uint32_t len = 0, b, i;
    for (i = 0; i < 4; i++) {
        b = rd_u8(c);
        len = len << 7 | (b & 0x7f);
        if (!(b & 0x80))
            break;
    }
    return len;
}

/* esds: ES_Descriptor > DecoderConfigDescriptor (AAC object types) > DecoderSpecificInfo. */
static void parse_esds(parser_t *p, const box_t *b, track_t *t)
{
    cur_t c = cursor(p, b->body + 4, b->end);
    while (!c.bad && c.pos < c.end) {
        uint32_t tag = rd_u8(&c), len = desc_len(&c);
        if (c.bad)
            return;
        if (tag == 0x03) {
            uint32_t flags;
            skip(&c, 2);
            flags = rd_u8(&c);
            if (flags & 0x80) skip(&c, 2);
            if (flags & 0x40) skip(&c, rd_u8(&c));
            if (flags & 0x20) skip(&c, 2);
        } else if (tag == 0x04) {
            uint32_t oti = rd_u8(&c);
            if (oti == 0x40 || (oti >= 0x66 && oti <= 0x68))
                t->type = 0;
            skip(&c, 12);
        } else if (tag == 0x05) {
            if (need(&c, len)) {
                t->codec = p->data + c.pos;
                t->codec_len = len;
            }
            return;
        } else {
            skip(&c, len);
        }
    }
}

static int parse_stsd(parser_t *p, const box_t *stsd, track_t *t)
{
    box_t entry, child;
    cur_t c = cursor(p, stsd->body, stsd->end);
    skip(&c, 4);
    if (rd_u32(&c) == 0 || c.bad)
        return c.bad ? MP4_ERR_FORMAT : MP4_OK;
    if (read_box(p, c.pos, stsd->end, &entry))
        return MP4_ERR_FORMAT;
    if (entry.type == FCC('a', 'v', 'c', '1') || entry.type == FCC('a', 'v', 'c', '3')) {
        t->type = 1;
        if (find_box(p, entry.body + 78, entry.end, FCC('a', 'v', 'c', 'C'), &child) == 0) {
            t->codec = p->data + child.body;
            t->codec_len = (uint32_t)(child.end - child.body);
        }
    } else if (entry.type == FCC('m', 'p', '4', 'a')) {
        /* sound sample entry: 28 bytes, 16 more for version 1, 36 more for version 2 */
        cur_t e = cursor(p, entry.body + 8, entry.end);
        uint32_t version = rd_u16(&e);
        uint64_t body = entry.body + 28 + (version == 1 ? 16 : version == 2 ? 36 : 0);
        if (e.bad || body > entry.end)
            return MP4_ERR_FORMAT;
        if (find_box(p, body, entry.end, FCC('e', 's', 'd', 's'), &child) == 0
                || (find_box(p, body, entry.end, FCC('w', 'a', 'v', 'e'), &child) == 0
                    && find_box(p, child.body, child.end, FCC('e', 's', 'd', 's'), &child) == 0))
            parse_esds(p, &child, t);
    }
    return MP4_OK;
}

typedef struct { box_t stsd, stts, ctts, stss, stsz, stsc, stco; int has_stsd, has_stts, has_ctts, has_stss, has_stsz, has_stsc, has_stco, co64; } stbl_t;

/* Builds the sample list of a non-fragmented track from its sample tables. */
static int build_samples(parser_t *p, const stbl_t *st, track_t *t)
{
    cur_t sz, co, sc, c;
    uint32_t fixed_size, n, chunks, entries, e, i, j;
    int64_t dts = 0;
    if (!st->has_stsz || !st->has_stco || !st->has_stsc || !st->has_stts)
        return MP4_OK;
    sz = cursor(p, st->stsz.body + 4, st->stsz.end);
    fixed_size = rd_u32(&sz);
    n = rd_u32(&sz);
    /* every sample takes a table entry, or at least a byte of the data */
    if (sz.bad || (fixed_size == 0 && (uint64_t)n * 4 > sz.end - sz.pos) || n > p->len)
        return MP4_ERR_FORMAT;
    if (n == 0)
        return MP4_OK;
    if (add_samples(t, n))
        return MP4_ERR_NO_MEMORY;
    memset(t->samples, 0, (size_t)n * sizeof(sample_t));
    for (i = 0; i < n; i++)
        t->samples[i].size = fixed_size ? fixed_size : rd_u32(&sz);

    co = cursor(p, st->stco.body + 4, st->stco.end);
    chunks = rd_u32(&co);
    if (co.bad || (uint64_t)chunks * (st->co64 ? 8 : 4) > co.end - co.pos)
        return MP4_ERR_FORMAT;
    sc = cursor(p, st->stsc.body + 4, st->stsc.end);
    entries = rd_u32(&sc);
    if (sc.bad || (uint64_t)entries * 12 > sc.end - sc.pos)
        return MP4_ERR_FORMAT;
    i = 0;
    for (e = 0; e < entries && i < n; e++) {
        uint32_t first = rd_u32(&sc), per_chunk = rd_u32(&sc), last, chunk;
        cur_t next;
        skip(&sc, 4);
        next = sc;
        last = e + 1 < entries ? rd_u32(&next) : chunks + 1;
        if (first < 1 || last > chunks + 1)
            return MP4_ERR_FORMAT;
        for (chunk = first; chunk < last && i < n; chunk++) {
            cur_t at = cursor(p, co.pos + (uint64_t)(chunk - 1) * (st->co64 ? 8 : 4), co.end);
            uint64_t off = st->co64 ? rd_u64(&at) : rd_u32(&at);
            for (j = 0; j < per_chunk && i < n; j++, i++) {
                t->samples[i].offset = off;
                off += t->samples[i].size;
            }
        }
    }
    if (i < n)
        return MP4_ERR_FORMAT;

    c = cursor(p, st->stts.body + 4, st->stts.end);
    entries = rd_u32(&c);
    for (e = 0, i = 0; e < entries && i < n && !c.bad; e++) {
        uint32_t count = rd_u32(&c), delta = rd_u32(&c);
        for (j = 0; j < count && i < n; j++, i++) {
            t->samples[i].dts = dts;
            t->samples[i].duration = delta;
            dts += delta;
        }
    }
    for (; i < n; i++)
        t->samples[i].dts = dts;
    if (st->has_ctts) {
        c = cursor(p, st->ctts.body + 4, st->ctts.end);
        entries = rd_u32(&c);
        for (e = 0, i = 0; e < entries && i < n && !c.bad; e++) {
            uint32_t count = rd_u32(&c);
            int32_t offset = (int32_t)rd_u32(&c);
            for (j = 0; j < count && i < n; j++, i++)
                t->samples[i].cts = offset;
        }
    }
    if (st->has_stss) {
        c = cursor(p, st->stss.body + 4, st->stss.end);
        entries = rd_u32(&c);
        for (e = 0; e < entries && !c.bad; e++) {
            uint32_t number = rd_u32(&c);
            if (!c.bad && number >= 1 && number <= n)
                t->samples[number - 1].flags |= 1;
        }
    } else {
        for (i = 0; i < n; i++)
            t->samples[i].flags = 1;
    }
    if (c.bad)
        return MP4_ERR_FORMAT;
    t->count = n;
    t->next_dts = dts;
    return MP4_OK;
}

static int parse_trak(parser_t *p, const box_t *trak)
{
    box_t b, mdia, minf, stbl;
    stbl_t st;
    track_t t, *tracks;
    uint64_t pos;
    uint64_t ignored;
    int rc;

    memset(&t, 0, sizeof t);
    memset(&st, 0, sizeof st);
    t.type = -1;
    if (find_box(p, trak->body, trak->end, FCC('t', 'k', 'h', 'd'), &b)
            || parse_cmtd(p, &b, &t.tkhd, 1, &t.id, &ignored)
            || find_box(p, trak->body, trak->end, FCC('m', 'd', 'i', 'a'), &mdia)
            || find_box(p, mdia.body, mdia.end, FCC('m', 'd', 'h', 'd'), &b)
            || parse_cmtd(p, &b, &t.mdhd, 0, &t.timescale, &t.duration))
        return MP4_ERR_FORMAT;
    if (find_box(p, mdia.body, mdia.end, FCC('m', 'i', 'n', 'f'), &minf) == 0
            && find_box(p, minf.body, minf.end, FCC('s', 't', 'b', 'l'), &stbl) == 0) {
        for (pos = stbl.body; pos < stbl.end; pos = b.end) {
            if (read_box(p, pos, stbl.end, &b))
                return MP4_ERR_FORMAT;
            switch (b.type) {
            case FCC('s', 't', 's', 'd'): st.stsd = b; st.has_stsd = 1; break;
            case FCC('s', 't', 't', 's'): st.stts = b; st.has_stts = 1; break;
            case FCC('c', 't', 't', 's'): st.ctts = b; st.has_ctts = 1; break;
            case FCC('s', 't', 's', 's'): st.stss = b; st.has_stss = 1; break;
            case FCC('s', 't', 's', 'z'): st.stsz = b; st.has_stsz = 1; break;
            case FCC('s', 't', 's', 'c'): st.stsc = b; st.has_stsc = 1; break;
            case FCC('s', 't', 'c', 'o'): st.stco = b; st.has_stco = 1; break;
            case FCC('c', 'o', '6', '4'): st.stco = b; st.has_stco = 1; st.co64 = 1; break;
            }
        }
    }
    if ((st.has_stsd && (rc = parse_stsd(p, &st.stsd, &t))) || (rc = build_samples(p, &st, &t))) {
        free(t.samples);
        return rc;
    }
    tracks = realloc(p->tracks, (p->track_count + 1) * sizeof(track_t));
    if (!tracks) {
        free(t.samples);
        return MP4_ERR_NO_MEMORY;
    }
    p->tracks = tracks;
    p->tracks[p->track_count++] = t;
    log_msg("track %u: type %d, timescale %u, %zu samples in moov", t.id, t.type, t.timescale, t.count);
    return MP4_OK;
}

static int parse_moov(parser_t *p, const box_t *moov)
{
    box_t b, trex;
    uint64_t pos, tpos, ignored;
    uint32_t scale;
    int rc;
    for (pos = moov->body; pos < moov->end; pos = b.end) {
        if (read_box(p, pos, moov->end, &b))
            return MP4_ERR_FORMAT;
        if (b.type == FCC('m', 'v', 'h', 'd')) {
            if (parse_cmtd(p, &b, &p->mvhd, 0, &scale, &ignored))
                return MP4_ERR_FORMAT;
        } else if (b.type == FCC('t', 'r', 'a', 'k')) {
            if ((rc = parse_trak(p, &b)))
                return rc;
        } else if (b.type == FCC('m', 'v', 'e', 'x')) {
            for (tpos = b.body; tpos < b.end; tpos = trex.end) {
                trex_t *list;
                cur_t c;
                if (read_box(p, tpos, b.end, &trex))
                    return MP4_ERR_FORMAT;
                if (trex.type != FCC('t', 'r', 'e', 'x'))
                    continue;
                list = realloc(p->trex, (p->trex_count + 1) * sizeof(trex_t));
                if (!list)
                    return MP4_ERR_NO_MEMORY;
                p->trex = list;
                c = cursor(p, trex.body + 4, trex.end);
                list[p->trex_count].id = rd_u32(&c);
                skip(&c, 4);
                list[p->trex_count].duration = rd_u32(&c);
                list[p->trex_count].size = rd_u32(&c);
                list[p->trex_count].flags = rd_u32(&c);
                if (c.bad)
                    return MP4_ERR_FORMAT;
                p->trex_count++;
            }
        }
    }
    return MP4_OK;
}

/* ---- moof ---- */

static int parse_traf(parser_t *p, const box_t *traf, uint64_t moof_start, uint64_t *data_end, int first, traf_t *out)
{
    box_t b;
    uint64_t pos, base = 0, next_data = 0;
    uint32_t def_duration = 0, def_size = 0, def_flags = 0;
    track_t *t = NULL;
    int64_t dts = 0;
    int truns = 0;
    size_t k;

    memset(out, 0, sizeof *out);
    for (pos = traf->body; pos < traf->end; pos = b.end) {
        cur_t c;
        uint32_t vf;
        if (read_box(p, pos, traf->end, &b))
            return MP4_ERR_FORMAT;
        c = cursor(p, b.body, b.end);
        vf = rd_u32(&c);
        if (b.type == FCC('t', 'f', 'h', 'd')) {
            out->track_id = rd_u32(&c);
            t = find_track(p, out->track_id);
            if (!t)
                return MP4_ERR_FORMAT;
            for (k = 0; k < p->trex_count; k++) {
                if (p->trex[k].id == out->track_id) {
                    def_duration = p->trex[k].duration;
                    def_size = p->trex[k].size;
                    def_flags = p->trex[k].flags;
                }
            }
            base = first ? moof_start : *data_end;
            if (vf & 0x000001) base = rd_u64(&c);
            else if (vf & 0x020000) base = moof_start;
            if (vf & 0x000002) skip(&c, 4);
            if (vf & 0x000008) def_duration = rd_u32(&c);
            if (vf & 0x000010) def_size = rd_u32(&c);
            if (vf & 0x000020) def_flags = rd_u32(&c);
            dts = t->next_dts;
            next_data = base;
        } else if (b.type == FCC('t', 'f', 'd', 't')) {
            out->tfdt.off = c.pos;
            out->tfdt.size = (vf >> 24) == 1 ? 8 : 4;
            dts = (int64_t)(out->tfdt.size == 8 ? rd_u64(&c) : rd_u32(&c));
        } else if (b.type == FCC('t', 'r', 'u', 'n')) {
            uint32_t n, i, first_flags = 0, entry = 4 * (!!(vf & 0x100) + !!(vf & 0x200) + !!(vf & 0x400) + !!(vf & 0x800));
            if (!t)
                return MP4_ERR_FORMAT;
            n = rd_u32(&c);
            if (vf & 0x001) next_data = base + (int64_t)(int32_t)rd_u32(&c);
            if (vf & 0x004) first_flags = rd_u32(&c);
            /* every sample takes a table entry, or at least a byte of the data */
            if (n > p->len || (uint64_t)n * entry > c.end - c.pos)
                return MP4_ERR_FORMAT;
            if (c.bad || add_samples(t, n))
                return c.bad ? MP4_ERR_FORMAT : MP4_ERR_NO_MEMORY;
            for (i = 0; i < n; i++) {
                sample_t *s = &t->samples[t->count];
                uint32_t flags;
                s->duration = (vf & 0x100) ? rd_u32(&c) : def_duration;
                s->size = (vf & 0x200) ? rd_u32(&c) : def_size;
                flags = (vf & 0x400) ? rd_u32(&c) : (i == 0 && (vf & 0x004)) ? first_flags : def_flags;
                s->cts = (vf & 0x800) ? (int32_t)rd_u32(&c) : 0;
                if (c.bad)
                    return MP4_ERR_FORMAT;
                s->flags = (flags & 0x10000) ? 0 : 1; /* sample_is_non_sync_sample */
                s->dts = dts;
                s->offset = next_data;
                dts += s->duration;
                next_data += s->size;
                out->duration += s->duration;
                t->count++;
            }
            truns++;
        }
        if (c.bad)
            return MP4_ERR_FORMAT;
    }
    if (!t)
        return MP4_ERR_FORMAT;
    t->next_dts = dts;
    *data_end = next_data;
    log_msg("traf track %u: %d trun(s), duration %llu", out->track_id, truns, (unsigned long long)out->duration);
    return MP4_OK;
}

static int parse_moof(parser_t *p, const box_t *moof)
{
    box_t b;
    moof_t m, *moofs;
    uint64_t pos, data_end = moof->start;
    int rc;

    memset(&m, 0, sizeof m);
    for (pos = moof->body; pos < moof->end; pos = b.end) {
        if (read_box(p, pos, moof->end, &b)) {
            rc = MP4_ERR_FORMAT;
            goto fail;
        }
        if (b.type == FCC('m', 'f', 'h', 'd')) {
            m.sequence.off = b.body + 4;
            m.sequence.size = 4;
        } else if (b.type == FCC('t', 'r', 'a', 'f')) {
            traf_t *trafs = realloc(m.trafs, (m.count + 1) * sizeof(traf_t));
            if (!trafs) {
                rc = MP4_ERR_NO_MEMORY;
                goto fail;
            }
            m.trafs = trafs;
            if ((rc = parse_traf(p, &b, moof->start, &data_end, m.count == 0, &m.trafs[m.count])))
                goto fail;
            m.count++;
        }
    }
    moofs = realloc(p->moofs, (p->moof_count + 1) * sizeof(moof_t));
    if (!moofs) {
        rc = MP4_ERR_NO_MEMORY;
        goto fail;
    }
    p->moofs = moofs;
    p->moofs[p->moof_count++] = m;
    return MP4_OK;
fail:
    free(m.trafs);
    return rc;
}

/* ---- feeding ---- */

static void reset(parser_t *p)
{
    size_t i;
    for (i = 0; i < p->track_count; i++)
        free(p->tracks[i].samples);
    for (i = 0; i < p->moof_count; i++)
        free(p->moofs[i].trafs);
    free(p->tracks);
    free(p->trex);
    free(p->moofs);
    free(p->data);
    memset(p, 0, sizeof *p);
}

/* Clears what a failed parse left behind, keeping the fed data. */
static void clear_parse(parser_t *p)
{
    uint8_t *data = p->data;
    size_t len = p->len, cap = p->cap;
    p->data = NULL;
    reset(p);
    p->data = data;
    p->len = len;
    p->cap = cap;
}

static int reserve(parser_t *p, size_t n)
{
    if (p->len + n > p->cap) {
        size_t cap = p->cap ? p->cap : 65536;
        uint8_t *d;
        while (cap < p->len + n)
            cap *= 2;
        d = realloc(p->data, cap);
        if (!d)
            return MP4_ERR_NO_MEMORY;
        p->data = d;
        p->cap = cap;
    }
    return MP4_OK;
}

static int parse(parser_t *p)
{
    box_t b;
    uint64_t pos, len = p->len, first_moof = 0, frag_end = 0;
    int rc, have_moov = 0;

    if (len == 0)
        return MP4_ERR_NO_DATA;
    for (pos = 0; pos < len; pos = b.end) {
        if (read_box(p, pos, len, &b)) {
            log_msg("bad box at %llu", (unsigned long long)pos);
            rc = MP4_ERR_FORMAT;
            goto fail;
        }
        if (b.type == FCC('m', 'o', 'o', 'v') && !have_moov) {
            if ((rc = parse_moov(p, &b)))
                goto fail;
            have_moov = 1;
        }
    }
    if (!have_moov) {
        rc = MP4_ERR_NO_MOOV;
        goto fail;
    }
    for (pos = 0; pos < len; pos = b.end) {
        read_box(p, pos, len, &b);
        if (b.type == FCC('m', 'o', 'o', 'f')) {
            if ((rc = parse_moof(p, &b)))
                goto fail;
            if (p->moof_count == 1)
                first_moof = b.start;
            frag_end = b.end;
        } else if (b.type == FCC('m', 'd', 'a', 't') && p->moof_count > 0) {
            frag_end = b.end;
        }
    }
    p->header.off = 0;
    p->header.size = p->moof_count ? first_moof : len;
    p->payload.off = p->moof_count ? first_moof : len;
    p->payload.size = p->moof_count ? frag_end - first_moof : 0;
    p->parsed = 1;
    return MP4_OK;
fail:
    log_msg("parse failed: %s", error_text(rc));
    clear_parse(p);
    return rc;
}

static int read_file(parser_t *p, const char *path)
{
    char buf[65536];
    size_t n;
    FILE *f = fopen(path, "rb");
    if (!f) {
        log_msg("cannot open %s", path);
        return MP4_ERR_IO;
    }
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) {
        if (reserve(p, n)) {
            fclose(f);
            return MP4_ERR_NO_MEMORY;
        }
        memcpy(p->data + p->len, buf, n);
        p->len += n;
    }
    n = ferror(f);
    fclose(f);
    return n ? MP4_ERR_IO : MP4_OK;
}

/* ---- Java objects ---- */

#define PARSER(ptr) ((parser_t *)(intptr_t)(ptr))

static void set_long(JNIEnv *env, jobject o, const char *name, jlong v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"), v);
    (*env)->DeleteLocalRef(env, c);
}

/* Sets an object field and drops the local reference to the value. */
static void set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig), v);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, v);
}

static jobject new_object(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, name);
    jobject o;
    if (!c)
        return NULL;
    o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, c);
    return o;
}

#define INFO_PKG "com/alvavia/mp4parser/info/"

static jobject new_bounds(JNIEnv *env, bounds_t b)
{
    jobject o = new_object(env, INFO_PKG "Bounds");
    if (o) {
        set_long(env, o, "_offset", (jlong)b.off);
        set_long(env, o, "_size", (jlong)b.size);
    }
    return o;
}

static jobject new_cmtd(JNIEnv *env, const cmtd_t *m)
{
    static const char *sig = "L" INFO_PKG "Bounds;";
    jobject o = new_object(env, INFO_PKG "CMTD");
    if (o) {
        set_obj(env, o, "_creation", sig, new_bounds(env, m->creation));
        set_obj(env, o, "_modification", sig, new_bounds(env, m->modification));
        set_obj(env, o, "_timescale", sig, new_bounds(env, m->timescale));
        set_obj(env, o, "_duration", sig, new_bounds(env, m->duration));
    }
    return o;
}

static void map_put(JNIEnv *env, jobject map, jlong key, jobject value)
{
    jclass lc = (*env)->FindClass(env, "java/lang/Long");
    jclass mc = (*env)->GetObjectClass(env, map);
    jobject k = (*env)->CallStaticObjectMethod(env, lc, (*env)->GetStaticMethodID(env, lc, "valueOf", "(J)Ljava/lang/Long;"), key);
    jobject old = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), k, value);
    (*env)->DeleteLocalRef(env, old);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, mc);
    (*env)->DeleteLocalRef(env, lc);
}

static void fill_frame(JNIEnv *env, jobject f, const track_t *t, const sample_t *s, jobject track)
{
    jclass c = (*env)->GetObjectClass(env, f);
    (*env)->SetLongField(env, f, (*env)->GetFieldID(env, c, "_dts", "J"), s->dts);
    (*env)->SetLongField(env, f, (*env)->GetFieldID(env, c, "_cts", "J"), s->cts);
    (*env)->SetLongField(env, f, (*env)->GetFieldID(env, c, "_dataOffset", "J"), (jlong)s->offset);
    (*env)->SetIntField(env, f, (*env)->GetFieldID(env, c, "_dataLength", "I"), (jint)s->size);
    (*env)->SetLongField(env, f, (*env)->GetFieldID(env, c, "_logicalDuration", "J"), s->duration);
    (*env)->SetLongField(env, f, (*env)->GetFieldID(env, c, "_flags", "J"), s->flags);
    (*env)->SetLongField(env, f, (*env)->GetFieldID(env, c, "_clockRate", "J"), t->timescale);
    (*env)->SetObjectField(env, f, (*env)->GetFieldID(env, c, "_track", "Lcom/alvavia/mp4parser/Track;"), track);
    (*env)->DeleteLocalRef(env, c);
}

static jboolean fill_frames(JNIEnv *env, const track_t *t, jobject track)
{
    jclass fc = (*env)->FindClass(env, "com/alvavia/mp4parser/Frame");
    jmethodID init;
    jobjectArray frames;
    size_t i;
    if (!fc)
        return JNI_FALSE;
    init = (*env)->GetMethodID(env, fc, "<init>", "()V");
    frames = (*env)->NewObjectArray(env, (jsize)t->count, fc, NULL);
    if (!frames)
        return JNI_FALSE;
    for (i = 0; i < t->count; i++) {
        jobject f = (*env)->NewObject(env, fc, init);
        if (!f)
            return JNI_FALSE;
        fill_frame(env, f, t, &t->samples[i], track);
        (*env)->SetObjectArrayElement(env, frames, (jsize)i, f);
        (*env)->DeleteLocalRef(env, f);
    }
    set_obj(env, track, "_frames", "[Lcom/alvavia/mp4parser/Frame;", frames);
    (*env)->DeleteLocalRef(env, fc);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

static track_t *parsed_track(jlong ptr, jint id)
{
    parser_t *p = PARSER(ptr);
    return p && p->parsed ? find_track(p, (uint32_t)id) : NULL;
}

/* ---- natives of com.alvavia.mp4parser.MP4Parser ---- */

JNIEXPORT jstring JNICALL Java_com_alvavia_mp4parser_MP4Parser_version(JNIEnv *env, jclass cls, jboolean detailed)
{
    return (*env)->NewStringUTF(env, detailed
            ? PARSER_VERSION " (MP4 and fragmented MP4: moov/trak/stbl, moof/traf/tfdt/trun; H.264 and AAC)"
            : PARSER_VERSION);
}

JNIEXPORT void JNICALL Java_com_alvavia_mp4parser_MP4Parser_activateInternalLogging(JNIEnv *env, jclass cls, jboolean enable)
{
    logging = enable == JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_alvavia_mp4parser_MP4Parser_MP4ParserInit(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(parser_t));
}

JNIEXPORT void JNICALL Java_com_alvavia_mp4parser_MP4Parser_MP4ParserFree(JNIEnv *env, jclass cls, jlong ptr)
{
    if (ptr) {
        reset(PARSER(ptr));
        free(PARSER(ptr));
    }
}

JNIEXPORT jint JNICALL Java_com_alvavia_mp4parser_MP4Parser_FeedFile(JNIEnv *env, jclass cls, jlong ptr, jstring path)
{
    parser_t *p = PARSER(ptr);
    const char *file;
    int rc;
    reset(p);
    if (!path)
        return MP4_ERR_IO;
    file = (*env)->GetStringUTFChars(env, path, NULL);
    if (!file)
        return MP4_ERR_NO_MEMORY;
    rc = read_file(p, file);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (rc == MP4_OK)
        rc = parse(p);
    return rc;
}

JNIEXPORT void JNICALL Java_com_alvavia_mp4parser_MP4Parser_FeedDataBegin(JNIEnv *env, jclass cls, jlong ptr)
{
    reset(PARSER(ptr));
}

JNIEXPORT jint JNICALL Java_com_alvavia_mp4parser_MP4Parser_FeedDataChunk(JNIEnv *env, jclass cls, jlong ptr, jbyteArray chunk, jint offset, jint length)
{
    parser_t *p = PARSER(ptr);
    if (length <= 0)
        return MP4_OK;
    if (reserve(p, (size_t)length))
        return MP4_ERR_NO_MEMORY;
    /* a range outside the array throws ArrayIndexOutOfBoundsException */
    (*env)->GetByteArrayRegion(env, chunk, offset, length, (jbyte *)p->data + p->len);
    if ((*env)->ExceptionCheck(env))
        return MP4_ERR_JAVA;
    p->len += (size_t)length;
    return MP4_OK;
}

JNIEXPORT jint JNICALL Java_com_alvavia_mp4parser_MP4Parser_FeedDataEnd(JNIEnv *env, jclass cls, jlong ptr)
{
    return parse(PARSER(ptr));
}

JNIEXPORT jint JNICALL Java_com_alvavia_mp4parser_MP4Parser_FeedCompleteData(JNIEnv *env, jclass cls, jlong ptr, jbyteArray chunk, jint offset, jint length)
{
    int rc;
    reset(PARSER(ptr));
    rc = Java_com_alvavia_mp4parser_MP4Parser_FeedDataChunk(env, cls, ptr, chunk, offset, length);
    return rc ? rc : parse(PARSER(ptr));
}

JNIEXPORT jobject JNICALL Java_com_alvavia_mp4parser_MP4Parser_GetJNIBuffer(JNIEnv *env, jclass cls, jlong ptr)
{
    parser_t *p = PARSER(ptr);
    return p->len ? (*env)->NewDirectByteBuffer(env, p->data, (jlong)p->len) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_alvavia_mp4parser_MP4Parser_GetInfo(JNIEnv *env, jclass cls, jlong ptr)
{
    static const char *bsig = "L" INFO_PKG "Bounds;", *csig = "L" INFO_PKG "CMTD;";
    parser_t *p = PARSER(ptr);
    jobject info, moov, tracks, moofs;
    jclass list_class;
    jmethodID add;
    size_t i, k;

    if (!p->parsed)
        return NULL;
    info = new_object(env, INFO_PKG "Info");
    moov = new_object(env, INFO_PKG "MOOV");
    tracks = new_object(env, "java/util/TreeMap");
    moofs = new_object(env, "java/util/ArrayList");
    if (!info || !moov || !tracks || !moofs)
        return NULL;
    set_obj(env, info, "_header", bsig, new_bounds(env, p->header));
    set_obj(env, info, "_payload", bsig, new_bounds(env, p->payload));
    set_obj(env, moov, "_mvhd", csig, new_cmtd(env, &p->mvhd));
    for (i = 0; i < p->track_count; i++) {
        jobject trak = new_object(env, INFO_PKG "TRAK");
        if (!trak)
            return NULL;
        set_long(env, trak, "_trackID", p->tracks[i].id);
        set_long(env, trak, "_duration", (jlong)p->tracks[i].duration);
        set_obj(env, trak, "_tkhd", csig, new_cmtd(env, &p->tracks[i].tkhd));
        set_obj(env, trak, "_mdhd", csig, new_cmtd(env, &p->tracks[i].mdhd));
        map_put(env, tracks, p->tracks[i].id, trak);
    }
    set_obj(env, moov, "_tracks", "Ljava/util/TreeMap;", tracks);
    set_obj(env, info, "_moov", "L" INFO_PKG "MOOV;", moov);

    list_class = (*env)->GetObjectClass(env, moofs);
    add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    for (i = 0; i < p->moof_count && !(*env)->ExceptionCheck(env); i++) {
        jobject moof = new_object(env, INFO_PKG "MOOF");
        jobject trafs = new_object(env, "java/util/TreeMap");
        if (!moof || !trafs)
            return NULL;
        set_obj(env, moof, "_mfhd_sequence_number", bsig, new_bounds(env, p->moofs[i].sequence));
        for (k = 0; k < p->moofs[i].count; k++) {
            const traf_t *tf = &p->moofs[i].trafs[k];
            jobject traf = new_object(env, INFO_PKG "TRAF");
            if (!traf)
                return NULL;
            set_long(env, traf, "_trackID", tf->track_id);
            set_long(env, traf, "_duration", (jlong)tf->duration);
            set_obj(env, traf, "_tfdt_baseMediaDecodeTime", bsig, new_bounds(env, tf->tfdt));
            map_put(env, trafs, tf->track_id, traf);
        }
        set_obj(env, moof, "_trafs", "Ljava/util/TreeMap;", trafs);
        (*env)->CallBooleanMethod(env, moofs, add, moof);
        (*env)->DeleteLocalRef(env, moof);
    }
    (*env)->DeleteLocalRef(env, list_class);
    set_obj(env, info, "_moofs", "Ljava/util/ArrayList;", moofs);
    return (*env)->ExceptionCheck(env) ? NULL : info;
}

JNIEXPORT jintArray JNICALL Java_com_alvavia_mp4parser_MP4Parser_GetTrackIds(JNIEnv *env, jclass cls, jlong ptr)
{
    parser_t *p = PARSER(ptr);
    jintArray ids;
    size_t i;
    if (!p->parsed)
        return NULL;
    ids = (*env)->NewIntArray(env, (jsize)p->track_count);
    for (i = 0; ids && i < p->track_count; i++) {
        jint id = (jint)p->tracks[i].id;
        (*env)->SetIntArrayRegion(env, ids, (jsize)i, 1, &id);
    }
    return ids;
}

JNIEXPORT jboolean JNICALL Java_com_alvavia_mp4parser_MP4Parser_GetTrack(JNIEnv *env, jclass cls, jlong ptr, jint id, jboolean withFrames, jobject track)
{
    track_t *t = parsed_track(ptr, id);
    jclass c;
    jbyteArray codec = NULL;
    uint32_t max = 0;
    size_t i;
    if (!t)
        return JNI_FALSE;
    for (i = 0; i < t->count; i++)
        if (t->samples[i].size > max)
            max = t->samples[i].size;
    c = (*env)->GetObjectClass(env, track);
    (*env)->SetIntField(env, track, (*env)->GetFieldID(env, c, "_id", "I"), (jint)t->id);
    (*env)->SetIntField(env, track, (*env)->GetFieldID(env, c, "_type", "I"), t->type);
    (*env)->SetLongField(env, track, (*env)->GetFieldID(env, c, "_framesCount", "J"), (jlong)t->count);
    (*env)->SetLongField(env, track, (*env)->GetFieldID(env, c, "_maxFrameSize", "J"), max);
    (*env)->DeleteLocalRef(env, c);
    if (t->codec) {
        codec = (*env)->NewByteArray(env, (jsize)t->codec_len);
        if (!codec)
            return JNI_FALSE;
        (*env)->SetByteArrayRegion(env, codec, 0, (jsize)t->codec_len, (const jbyte *)t->codec);
    }
    set_obj(env, track, "_codecData", "[B", codec);
    if (withFrames)
        return fill_frames(env, t, track);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alvavia_mp4parser_MP4Parser_GetFrame(JNIEnv *env, jclass cls, jlong ptr, jint id, jint index, jobject track, jobject frame)
{
    track_t *t = parsed_track(ptr, id);
    if (!t || index < 0 || (size_t)index >= t->count)
        return JNI_FALSE;
    fill_frame(env, frame, t, &t->samples[index], track);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alvavia_mp4parser_MP4Parser_GetFrames(JNIEnv *env, jclass cls, jlong ptr, jint id, jobject track)
{
    track_t *t = parsed_track(ptr, id);
    return t ? fill_frames(env, t, track) : JNI_FALSE;
}

/* ---- natives of com.alvavia.mp4parser.MP4Utils ---- */

JNIEXPORT jlong JNICALL Java_com_alvavia_mp4parser_MP4Utils_getGenericJavaErrorCode(JNIEnv *env, jclass cls)
{
    return MP4_ERR_JAVA;
}

JNIEXPORT jstring JNICALL Java_com_alvavia_mp4parser_MP4Utils_getErrorDescription(JNIEnv *env, jclass cls, jlong code)
{
    return (*env)->NewStringUTF(env, error_text((long)code));
}
