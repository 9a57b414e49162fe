#!/usr/bin/env python3
"""Builds the placeholder art into src/main/resources: sprite packs s sc f m l w i, font.bin,
the sounds 0..16 and NEW.png; then reads the packs back and checks every index the game reads.
Sprite entry (read by Sprite.load): u8 frames; per frame u8 parts, per part s16 x,y,w,h + u32 argb
(alpha 0: layout part, not drawn); u8 anims, per anim u8 length + frame bytes; u8 palettes, u32 rgb.
PACK: u16 N = entries+1, N u32 offsets counted from the end of the table (last = end), then data.
Parts are relative to the point the caller passes. Run from the project root:
python3 tools/pack_sprites.py"""
import struct, zlib

OUT = 'src/main/resources/'
TEXT = [0xFFFFFF, 0xE02000, 0x10B010, 0xFFE040]  # palettes 0 normal, 1, 2 selected, 3 highlight


def R(x, y, w, h, c):  # visible filled part
    return (x, y, w, h, 0xFF000000 | c)


def P(x, y, w=0, h=0):  # layout part (position only)
    return (x, y, w, h, 0)


def O(x, y, w, h, c):  # outline
    return [R(x, y, w, 1, c), R(x, y + h - 1, w, 1, c), R(x, y, 1, h, c), R(x + w - 1, y, 1, h, c)]


def T(w, h, c):  # tile: filled, dark edge (tiles are laid out w-1 apart)
    return [R(0, 0, w, h, c)] + O(0, 0, w, h, 0x101828)


def S(frames, anims=(), n=None, text=TEXT):  # frames: {index: [parts]}; missing indices are empty frames
    n = max(frames) + 1 if n is None else n
    return [[frames.get(i, []) for i in range(n)], [list(a) for a in anims], text]


def digit(d):  # 5x7 seven-segment digit on a cell in the box's colour, so it hides a digit drawn before
    seg = {'a': (0, 0, 5, 1), 'b': (4, 0, 1, 4), 'c': (4, 3, 1, 4), 'd': (0, 6, 5, 1),
           'e': (0, 3, 1, 4), 'f': (0, 0, 1, 4), 'g': (0, 3, 5, 1)}
    on = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg'][d]
    return [R(0, 0, 5, 7, 0x000000)] + [R(*seg[s], c=0xFFFFFF) for s in on]


FULL = (-64, -80, 128, 160)  # a frame drawn at (64, 80) covering the screen
CHAR = [0xC04040, 0x40A040, 0x4060C0, 0xC0A040, 0xA040C0, 0x40B0B0, 0xE08040, 0x808080]
SKIN = 0xF0C8A0


def character(c):  # /l0../l7: frame 0 body (origin at the feet), 3 same size, anims 0, 1
    body = [R(-12, -24, 24, 24, c), R(-7, -36, 14, 12, SKIN)]
    return S({0: body, 1: body + [R(-3, -29, 6, 2, 0x800000)], 2: body + [R(-5, -33, 10, 1, 0)],
              3: body}, [[1, 0, 1, 0, 1, 0], [2, 0, 2, 0, 2, 0]] + [[0]] * 8)


def host():  # /i0: presenter at (64, 90); frame 0 part 0 is also read as a position
    body = [R(-20, -30, 40, 50, 0x6A4A8A), R(-8, -26, 16, 14, SKIN)]
    f = {0: body, 7: body + [R(-3, -17, 6, 1, 0x800000)]}
    for k in range(1, 7):
        f[k] = body + [R(-3, -17, 6, k, 0x800000)]
    return S(f, [[1, 2, 3, 2, 1, 7], [2, 4, 6, 4, 2, 7], [3, 5, 3, 5, 7]])


PACKS = {
    # /s: 0 title (frame 4 at 64,80), 1 unused, 2 splash (anim 0 at 64,160 paces boot; frame 29 = progress tile)
    's': [S({4: [R(*FULL, c=0x401010), R(-50, -50, 100, 40, 0xA03030)]}),
          S({0: []}),
          S(dict([(k, [R(-64, -12, 128, 12, 0x303030), R(-64, -10, (k + 1) * 128 // 24, 8, 0x80C0FF)])
                  for k in range(24)] + [(29, [R(1, 0, 14, 8, 0xC0C0C0)])]), [range(24)])],
    # /sc layouts, positions relative to (64, 80)
    'sc': [S({0: [P(0, 0), P(-60, -56, 120, 12)] + [P(-60, -34 + 14 * k, 120, 12) for k in range(7)]
              + [P(0, 0)] * 3 + [P(48, 8, 16, 8)]}),          # menu: 1 title y, 2..8 rows, 12 NEW box
           S({0: [P(0, 0), P(-62, -76), P(-48, -76), P(-4, -76), P(36, -76),
                  P(-64, -63, 128, 1), P(-62, -60), P(-62, -48)]}),  # high scores: x1..x4, title, rule, rows
           S({0: [P(0, 0), P(0, 0), P(-52, 46, 40, 36), P(-60, 55, 56, 12), P(12, -50, 40, 36),
                  P(4, -62, 56, 12), P(0, -4)]}),              # versus: 2/3 player+name, 4/5 opponent+name, 6 VS
           S({0: [P(0, 0), P(0, -74), P(0, -50), P(0, -28), P(0, -6), P(-50, -52, 100, 16),
                  P(-50, -30, 100, 16), P(-50, -8, 100, 16)] + [P(0, 0)] * 8
              + [P(-58, 20), P(6, 18, 48, 16), P(10, 20)],   # map page 1: 1 title, 2..4 text, 5..7 rows, 16..18
              1: [P(0, 0), P(0, -74)] + [P(0, 0)] * 9 + [P(-58 + 24 * k, -40, 20, 20) for k in range(5)]})],
    # /f fonts: no frames, palettes only
    # /f3 (equation log, solution) is drawn on dark panels and on the white ruled box
    'f': [S({}, n=0, text=[0xE08000] + TEXT[1:] if k == 3 else TEXT) for k in range(6)],
    # /m: 0 menu background (frame 0) + versus pieces (3 VS, 4 base, 5 blinking base); 1 character-select anims
    'm': [S({0: [R(*FULL, c=0x1A2A4A)], 1: [R(-14, -38, 28, 38, 0x2A4A7A)], 2: [R(-14, -38, 28, 38, 0x3A6AAA)],
             3: [R(-10, -6, 20, 12, 0xC03030)], 4: [R(-20, 0, 40, 4, 0x808080)],
             5: [R(-20, 0, 40, 4, 0xFFD000)]}, [[1, 2, 1, 2]] * 9),
          S({0: [R(-14, -38, 28, 38, 0x2A4A7A)], 1: [R(-14, -38, 28, 38, 0x3A6AAA)]}, [[0, 1, 0, 1, 0, 1]] * 9)],
    # /l: 0..7 characters, 8 host's two choices, 9 portrait sheet (24x20, top-left), 10 UI
    'l': [character(c) for c in CHAR] + [
        S({0: [R(-34, -20, 30, 20, 0x2060A0)], 1: [R(4, -20, 30, 20, 0xA04020)],
           2: [R(-34, -20, 30, 20, 0x60A0E0)], 3: [R(4, -20, 30, 20, 0xE08060)]},
          [[0], [2, 0, 2, 0], [2, 2, 2, 0], [0], [0], [0], [1], [3, 1, 3, 1], [1], [3, 3, 3, 1]]),
        S(dict([(0, O(0, 0, 24, 20, 0x000000)), (1, O(0, 0, 24, 20, 0xFFD000)),
                (2, [R(0, 0, 20, 20, 0x806020)]), (3, [R(0, 0, 24, 20, 0x808080)]),
                (15, [R(-2, -2, 28, 24, 0xFFD000)]), (16, [R(0, 0, 24, 20, 0x505050)]),
                (17, [R(0, 0, 24, 20, 0x505050)]), (18, [R(0, 0, 24, 20, 0x202020)])]
               + [(5 + k, [R(0, 0, 24, 20, c), R(8, 3, 8, 8, SKIN)]) for k, c in enumerate(CHAR)])),
        S(dict([(0, [R(6, 4, 12, 12, 0x404040)]), (3, [R(-64, 0, 128, 40, 0x2A3A5A)]),
                (5, [R(-40, -3, 80, 6, 0xC0A040)]), (6, O(-64, -80, 128, 160, 0xC0A040)),
                (11, [R(-60, -6, 120, 12, 0x203860)]), (12, [R(0, -13, 44, 13, 0x202840)]),
                (13, [R(-44, -13, 44, 13, 0x202840)])]
               + [(7 + k, [R(d - 2, -10, 4, 4, 0xFFFFFF if d == 6 * k - 9 else 0x606060) for d in (-9, -3, 3, 9)])
                  for k in range(4)]), [[7, 8, 9, 10], [11, 11, 11]])],
    # /w: 0 timer digits (5 box, 6..15 digits 0..9) and frame 0 lower panel variant
    'w': [S(dict([(0, [R(-64, 0, 128, 69, 0x3A2A2A)]), (5, [R(-33, 4, 26, 17, 0x000000)])]
                 + [(6 + d, digit(d)) for d in range(10)]))],
    # /i: 0 host, 1 panels, 2 tiles, 3 small icons, 4 boxes and badges
    'i': [host(),
          S({0: [P(-64, 0, 128, 28)], 1: [R(*FULL, c=0x102030)], 2: [R(-64, -30, 128, 91, 0x5A7A9A)],
             4: [R(-60, -64, 120, 140, 0x34466A)], 15: [R(0, 0, 20, 20, 0x204060)],
             16: [R(-50, 0, 100, 16, 0xF0F0E0)], 17: O(0, 0, 20, 20, 0x40E040), 18: [R(-5, -5, 10, 10, 0xA0A0A0)],
             19: [R(0, 0, 48, 16, 0x204060)], 21: [R(-64, -2, 128, 4, 0x0067FE)], 22: [R(-12, 2, 12, 12, 0x40C040)]}),
          S({0: T(28, 13, 0x203060), 1: T(16, 16, 0x204080), 2: T(16, 16, 0x4070C0),
             6: T(28, 16, 0x802020), 7: T(28, 16, 0xC04040), 10: T(13, 14, 0x4A6AA0),
             14: T(13, 13, 0x4A6AA0), 18: [R(-50, 0, 100, 14, 0x4A6AA0)],
             19: [R(-50, 0, 100, 14, 0x80A8E0)], 30: O(0, 0, 13, 14, 0x80A8E0), 31: O(0, 0, 13, 13, 0x80A8E0),
             36: [R(-17, 8, 50, 18, 0x2060A0), R(41, 8, 52, 18, 0xA04020)],
             37: [R(-17, 8, 50, 18, 0x60A0E0), R(41, 8, 52, 18, 0xA04020)],
             38: [R(-17, 8, 50, 18, 0x2060A0), R(41, 8, 52, 18, 0xE08060)],
             49: T(13, 14, 0x905060), 53: T(20, 16, 0x206020)},
            [[2, 1, 2, 1], [7, 6, 7, 6], [30, 10, 30, 10], [31, 14, 31], [19, 18, 19, 18], [7, 6, 7, 6], [0],
             [36], [37, 37, 36], [38, 38, 36], [30, 49, 30, 49]]),
          S({1: [R(2 * k - 64, 0, 1, 1, 0x000000) for k in range(64)], 4: [R(0, 0, 1, 3, 0x40C040)],
             5: [R(-r - 1, r - 4, 2 * r + 2, 1, 0xFFFFFF) for r in range(4)],
             6: [R(r - 4, r, 8 - 2 * r, 1, 0xFFFFFF) for r in range(4)], 10: [R(-6, 6, 12, 1, 0xFFD000)]}),
          S({0: [R(-64, 0, 128, 69, 0x2A3A5A)], 2: [R(-30, -9, 60, 22, 0x3A3A6A)], 3: O(-36, -30, 72, 32, 0xFFD000),
             4: [R(-24, 0, 48, 18, 0xC08040)], 5: [R(-24, 0, 48, 18, 0xC0C0C0)], 6: [R(-24, 0, 48, 18, 0xE0C040)],
             7: [R(-24, 0, 48, 18, 0xB06030)], 8: [R(-30, -9, 60, 22, 0xC0C0C0)], 9: [R(-30, -9, 60, 22, 0xE0C040)],
             10: [R(-40, -12, 80, 24, 0xC03030)], 11: [R(-40, -12, 80, 24, 0xE06060)]},
            [[10, 11] * 4, [10, 11]])],
}

# What the code reads: pack -> entry -> (frames drawn or measured, anims, {frame: parts read})
ALL = range(11)
NEED = {
    's': {0: ([4], [], {}), 2: ([0, 29], [0], {})},
    'sc': {0: ([], [], {0: list(range(1, 9)) + [12]}), 1: ([], [], {0: range(1, 8)}),
           2: ([], [], {0: range(2, 7)}), 3: ([], [], {0: list(range(1, 8)) + [16, 17, 18], 1: [1] + list(range(11, 16))})},
    'f': dict((k, ([], [], {})) for k in range(6)),
    'm': {0: ([0, 3, 4, 5], range(9), {}), 1: ([], range(9), {})},
    'l': dict([(k, ([0, 3], [0, 1], {})) for k in range(8)] + [
        (8, ([0, 1], [0, 1, 2, 3, 6, 7, 9], {})),
        (9, ([0, 1, 2, 3, 15, 16, 17, 18] + list(range(5, 13)), [], {})),
        (10, ([0, 3, 5, 6, 11, 12, 13], [0, 1], {}))]),
    'w': {0: ([0, 5] + list(range(6, 16)), [], {})},
    'i': {0: ([0, 7], [0, 1, 2], {0: [0]}), 1: ([0, 1, 2, 4, 15, 16, 17, 18, 19, 21, 22], [], {}),
          2: ([0, 1, 6, 10, 14, 18, 30, 31, 36, 49, 53], ALL, {}), 3: ([1, 4, 5, 6, 10], [], {}),
          4: ([0, 2, 3, 4, 5, 6, 7, 8, 9], [0, 1], {})},
}


def sprite_bytes(spr):
    frames, anims, text = spr
    b = bytearray([len(frames)])
    for parts in frames:
        b.append(len(parts))
        for x, y, w, h, c in parts:
            b += struct.pack('<hhhhI', x, y, w, h, c)
    b.append(len(anims))
    for a in anims:
        b += bytes([len(a)] + a)
    b.append(len(text))
    for c in text:
        b += struct.pack('<I', c)
    return bytes(b)


def pack_bytes(entries):
    offs, data = [0], b''
    for e in entries:
        data += e
        offs.append(len(data))
    return struct.pack('<H%dI' % len(offs), len(offs), *offs) + data


def read_pack(b):
    n = struct.unpack_from('<H', b)[0]
    offs = struct.unpack_from('<%dI' % n, b, 2)
    base = 2 + 4 * n
    assert base + offs[-1] == len(b)
    return [b[base + offs[k]:base + offs[k + 1]] for k in range(n - 1)]


def read_sprite(b):  # same walk as Sprite.load
    p, frames, anims = 1, [], []
    for _ in range(b[0]):
        frames.append([struct.unpack_from('<hhhhI', b, p + 1 + 12 * i) for i in range(b[p])])
        p += 1 + 12 * b[p]
    p += 1
    for _ in range(b[p - 1]):
        anims.append(list(b[p + 1:p + 1 + b[p]]))
        p += 1 + b[p]
    assert b[p] >= 4 and p + 1 + 4 * b[p] == len(b), 'palettes'
    return frames, anims


def midi():  # format 0, one track: end of track after 96 ticks
    trk = b'\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    rows = b''.join(b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def write(name, data):
    with open(OUT + name, 'wb') as f:
        f.write(data)


for name, sprites in PACKS.items():
    write(name, pack_bytes([sprite_bytes(s) for s in sprites]))
write('font.bin', bytes(range(256)))
for k in range(17):
    write(str(k), midi())
write('NEW.png', png(16, 8, 0xE02020))

# Read everything back and check each index the game reads.
for name, need in NEED.items():
    entries = read_pack(open(OUT + name, 'rb').read())
    assert len(entries) == max(need) + 1 and all(entries), name
    for k, (frames_used, anims_used, parts_used) in need.items():
        frames, anims = read_sprite(entries[k])
        where = '/%s entry %d' % (name, k)
        for f in frames_used:
            assert f < len(frames) and frames[f], '%s frame %d' % (where, f)
        for a in anims_used:
            assert a < len(anims) and anims[a], '%s anim %d' % (where, a)
        for f, parts in parts_used.items():
            assert max(parts) < len(frames[f]), '%s frame %d parts' % (where, f)
        for a in anims:
            assert all(i < len(frames) for i in a), '%s anim frames' % where
assert len(read_sprite(read_pack(open(OUT + 's', 'rb').read())[2])[1][0]) >= 8  # boot needs 8 steps
assert read_sprite(read_pack(open(OUT + 'l', 'rb').read())[8])[1][0] == [0]  # coin toss shows at once
assert zlib.decompress(open(OUT + 'NEW.png', 'rb').read()[41:-16])[:1] == b'\0'
print('packs s sc f m l w i, font.bin, 0..16, NEW.png: ok')
