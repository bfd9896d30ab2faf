#!/usr/bin/env python3
"""Writes every binary resource into src/main/resources/. Run from the repo root:
    python3 res/make_resources.py
Archives (r, b, s, p, e): one byte N, N big-endian int offsets into the data that follows,
then the data; entry i is data[off[i]:off[i+1]] (see ImageCache.java)."""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def png(w, h, rgb=None):
    """Flat opaque RGB image, or fully transparent RGBA when rgb is None."""
    px = bytes(rgb) if rgb else b'\0\0\0\0'
    raw = (b'\0' + px * w) * h
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2 if rgb else 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def archive(entries):
    offs, pos = [], 0
    for e in entries:
        assert e, 'empty entry would load as null'
        offs.append(pos)
        pos += len(e)
    offs.append(pos)  # end marker
    assert len(offs) < 256
    return bytes([len(offs)]) + b''.join(struct.pack('>i', o) for o in offs) + b''.join(entries)


def pstr(s):
    b = s.encode('utf-8')
    assert len(b) < 256, s
    return bytes([len(b)]) + b


def roles():
    """roles.txt: '#' lines and blank lines ignored; '[name]' starts a role, then 17 lines
    'NN text' with NN = 00..16 (the DialogText.phrases index)."""
    recs = []
    for line in open(os.path.join(HERE, 'roles.txt'), encoding='utf-8'):
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        if line.startswith('['):
            recs.append((line[1:-1], []))
            continue
        m = re.match(r'(\d\d) (.+)$', line)
        assert m and int(m.group(1)) == len(recs[-1][1]), line
        recs[-1][1].append(m.group(2))
    assert len(recs) == 9 and all(len(r[1]) == 17 for r in recs)
    return bytes([9]) + b''.join(pstr(n) + b''.join(pstr(x) for x in msgs) for n, msgs in recs)


def help_text():
    """help.txt: one screen line per text line (TextLines format)."""
    lines = open(os.path.join(HERE, 'help.txt'), encoding='utf-8').read().rstrip('\n').split('\n')
    for l in lines:  # 200 px at x=20: 12 CJK chars, ASCII counting half
        assert sum(1 if ord(c) < 128 else 2 for c in l) <= 24, l
        assert all(ord(c) < 0x10000 for c in l)  # one Java char each
    text = ''.join(lines).encode('utf-8')
    return (struct.pack('>H', len(lines)) + bytes(len(l) for l in lines)
            + struct.pack('>i', len(text)) + text)


def midi():
    """Format 0 SMF, one track: tempo 500000 us/quarter, ~100 ms rest, end of track."""
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x13\xff\x2f\x00'  # 19 ticks of 96 = 99 ms
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)


def wav(n=800):
    """8000 Hz, 8-bit unsigned mono PCM, n samples of silence (0x80)."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', n) + b'\x80' * n
    return b'RIFF' + struct.pack('<I', len(body)) + body


def main():
    os.makedirs(os.path.join(OUT, 'logo'), exist_ok=True)
    def put(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

    blue, green, bar, cell = (0x10, 0x30, 0x4a), (0x0b, 0x4a, 0x2a), (0x23, 0x45, 0x6a), (0x3a, 0x6e, 0xa5)
    put('r', archive([png(240, 320, blue)] * 3 + [png(100, 30), roles(), help_text()]))
    put('b', archive([png(240, 320, green)] * 3))
    s = [png(16, 16)] * 98
    s[10] = png(200, 150)
    s[32:46] = [png(72, 19)] * 14
    s[64] = s[65] = png(8, 25, bar)
    s[66] = png(4, 25, bar)
    s[67], s[68] = png(240, 50, bar), png(320, 50, bar)
    s[72:77] = [png(22, 23, cell)] * 5
    s[77] = png(8, 12, (0xd0, 0xd0, 0xd0))
    put('s', archive(s))
    put('p', archive([png(16, 16)] * 96))
    put('e', archive([png(16, 16)] * 8))
    for i in (0, 11, 12, 13):
        put('a%d' % i, midi())
    for i in range(101, 108):
        put('a%d' % i, wav())
    put('logo/moreGame.png', png(72, 19))
    put('logo/last.png', png(240, 320, (0, 0, 0)))


if __name__ == '__main__':
    main()
