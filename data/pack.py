#!/usr/bin/env python3
"""Packs the plain sources in this folder into the game's binary resources in src/main/resources.

Run from anywhere: python3 data/pack.py. Each source's first lines give its format; the binaries are
big-endian, as DataInputStream reads them. The text, the maps (map0, map1) and the placeholder music
are read by the game as they are and are not packed here, except the music, which this writes too.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def sections(name):
    """The lines of a source by [section], comments and blanks left out, each a list of ints."""
    parts, current = {}, None
    for line in open(os.path.join(HERE, name)):
        line = line.split('#')[0].strip()
        if not line:
            continue
        if line.startswith('['):
            current = parts.setdefault(line.strip('[]'), [])
            continue
        if current is None:
            current = parts.setdefault(None, [])
        current.append([0 if t == '-' else int(t, 0) for t in line.split()])
    return parts


def b(*values):
    return b''.join(struct.pack('>B', v & 0xFF) for v in values)


def s(*values):
    return b''.join(struct.pack('>H', v & 0xFFFF) for v in values)


def units(rows):
    out = s(len(rows))
    for (sprite, name, cost, atype, mtype, rng, melee, ranged, mdef, rdef, size, moves, low, high, missile, *abilities) in rows:
        bits = 0
        for a in abilities:
            bits |= 1 << a
        out += s(sprite, 0, 0, 0, name, cost << 8 | atype << 4 | mtype, rng << 8 | melee, ranged << 8 | mdef,
                 rdef << 8 | size << 4 | moves, low << 7 | high // 2, bits >> 16, bits, missile)
    return out


def records(rows):
    skip = rows[0][0]
    out = b(skip, len(rows) - 1)
    for (name, sprite, slot, tier, icon, *rest) in rows[1:]:
        stats, mask = rest[:8], rest[8]
        flags = sum(1 << i for i, v in enumerate(stats) if v)
        out += s(name, sprite) + b(slot << 4 | tier, 0, icon) + b(flags)
        out += b(*[v for v in stats if v]) + b(mask >> 8, mask & 0xFF)
    return out


def spells(rows):
    out = b(len(rows))
    for (name, sprite, cost, stars, duration, kind, scale, attack, defence, speed, heal, stun) in rows:
        out += s(name, sprite, cost << 8 | stars << 4 | (duration if duration >= 0 else 15),
                 kind << 12 | (scale if scale >= 0 else 15) << 8 | attack << 4 | defence, speed << 8 | heal, stun)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    d = sections('defData.txt')
    side = d['side']
    write('defData.sav', units(d['units']) + records(d['records']) + spells(d['spells'])
          + b(len(d['groups'][0]), *d['groups'][0]) + b(len(side)) + b''.join(s(*r) for r in side))

    lv = sections('lvlUp.txt')
    growth = lambda r: r[0] << 6 | r[1] << 4 | r[2] << 2 | r[3]
    data = bytes([len(lv['levels'])] + [growth(r) for r in lv['levels']] + [0] + [growth(r) for r in lv['skills']])
    write('lvlUp', data)

    quests = sections('quest.txt')[None]
    out = b(len(quests))
    for (col, row, world, moves, utype, sprite, event) in quests:
        out += b(col, row, world) + s(moves | utype << 4, sprite, event)
    write('quest', out)

    write('regions', b(*sum(sections('regions.txt')[None], [])))

    # the script: the event lines hold "n:" first
    events = {}
    for line in open(os.path.join(HERE, 'q.txt')):
        line = line.split('#')[0].strip()
        if line:
            number, rest = line.split(':')
            events[int(number)] = [int(t) for t in rest.split()]
    data, offsets = [], [0] * (max(events) + 1)
    for number in sorted(events):
        offsets[number] = len(data)
        data += events[number]
    write('q', s(len(offsets), *offsets) + s(len(data), *data))

    # placeholder music: a MIDI file of one silent track, one a track number
    silent = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    for track in range(4):
        write('t%d.mid' % track, silent)


if __name__ == '__main__':
    main()
