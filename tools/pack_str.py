#!/usr/bin/env python3
"""Packs res/NAME.txt into src/main/resources/NAME.str (the STR format readStringTable reads).
Source: one string per line, line i = id i; spaces are kept as written; a literal \\n is a newline.
STR: u16 LE count, then per string u16 LE length + bytes (ASCII). Run from the project root:
python3 tools/pack_str.py [NAME ...]  (default: the three tables below)."""
import struct, sys

names = sys.argv[1:] or ['strings01', 'aboutmaster01', 'Questions_Hard01']
for name in names:
    with open('res/%s.txt' % name, encoding='ascii', newline='') as f:
        lines = f.read().split('\n')
    if lines[-1] == '':
        lines.pop()
    out = [struct.pack('<H', len(lines))]
    for line in lines:
        b = line.rstrip('\r').replace('\\n', '\n').encode('ascii')
        out.append(struct.pack('<H', len(b)) + b)
    with open('src/main/resources/%s.str' % name, 'wb') as f:
        f.write(b''.join(out))
    print('%s.str: %d strings' % (name, len(lines)))
