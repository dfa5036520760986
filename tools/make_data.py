#!/usr/bin/env python3
"""Writes every game resource under src/main/resources (the jar root).

Run from anywhere:  python3 tools/make_data.py
Python 3 standard library only. Layouts follow the loaders in src/main/java
(see ../shared/RESOURCES.md). Art is placeholder: flat-colour PNGs.
Text drawn from glyph codes stays glyph codes (small numbers); strings drawn
with the phone font are short neutral marks.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- layouts
def u8(*v): return bytes(x & 0xFF for x in v)          # bytes, signed or unsigned
def s16(*v): return b''.join(struct.pack('>h', x) for x in v)
def s32(v): return struct.pack('>i', v)
def boolean(v): return u8(1 if v else 0)


def utf(s):
    b = s.encode('utf-8')                                   # same as modified UTF-8 without NUL
    return struct.pack('>H', len(b)) + b


def strings(items): return s16(len(items)) + b''.join(utf(s) for s in items)
def short_matrix(rows): return s16(len(rows)) + b''.join(u8(len(r)) + s16(*r) for r in rows)
def byte_matrix(rows): return s16(len(rows)) + b''.join(u8(len(r)) + u8(*r) for r in rows)


def short_cube(items):
    return s16(len(items)) + b''.join(u8(len(m)) + b''.join(u8(len(r)) + s16(*r) for r in m) for m in items)


def byte_cube(items):
    return s16(len(items)) + b''.join(u8(len(m)) + b''.join(u8(len(r)) + u8(*r) for r in m) for m in items)


def runs(*pairs):
    """Run-length animation: runs((count, id), ...) -> counts then ids."""
    return [c for c, _ in pairs] + [i for _, i in pairs]


def byte_bank(rects, sets, anims):
    """ResourceCache / unit-file head: rect = (h, w, srcX, srcY), entry = (part, transform, dx, dy)."""
    out = u8(len(rects)) + b''.join(u8(*r) for r in rects)
    out += u8(len(sets)) + b''.join(u8(len(s)) + b''.join(u8(*e) for e in s) for s in sets)
    return out + u8(len(anims)) + b''.join(u8(len(a)) + u8(*a) for a in anims)


def unit_file(rects, sets, anims, boxes):
    """/n/<id>.hy: byte bank + box rows indexed by part-set id (top, bottom, left, right) x2."""
    return byte_bank(rects, sets, anims) + s16(len(boxes)) + b''.join(s16(len(b)) + s16(*b) for b in boxes)


def sprite_bank(rects, sets, seqs):
    """SpriteBank (/u/ui, /u/ut, /f/<id>): everything as s16."""
    out = s16(len(rects)) + b''.join(s16(*r) for r in rects)
    out += s16(len(sets)) + b''.join(s16(len(s)) + b''.join(s16(*e) for e in s) for s in sets)
    return out + s16(len(seqs)) + b''.join(s16(len(q)) + s16(*q) for q in seqs)


def sprite(rects, frames):
    """Sprite (/c/<name>.hy): u8 counts, s16 values."""
    out = u8(len(rects)) + b''.join(s16(*r) for r in rects)
    return out + u8(len(frames)) + b''.join(u8(len(f)) + b''.join(s16(*e) for e in f) for f in frames)


def part_sprite(frames, anims, boxes):
    """/n/hero.hy: frame entry = (slot, frame of that slot's Sprite, dx, dy)."""
    out = s16(len(frames)) + b''.join(u8(len(f)) + b''.join(u8(*e) for e in f) for f in frames)
    out += s16(len(anims)) + b''.join(s16(len(a)) + s16(*a) for a in anims)
    return out + s16(len(boxes)) + b''.join(s16(len(b)) + s16(*b) for b in boxes)


def W(v):
    """A 16-bit script operand as (hi, lo) bytes."""
    return [(v >> 8) & 0xFF, v & 0xFF]


def row(*parts):
    out = []
    for p in parts:
        out += p if isinstance(p, list) else [p]
    return out


def ai_file(rows):
    """/ai/<n>.hy: s32 rows, per row s8 length + bytes."""
    return s32(len(rows)) + b''.join(u8(len(r)) + u8(*r) for r in rows)


def png(w, h, colours):
    """PNG, 8-bit RGB. colours: one 0xRRGGBB, or a list of colours for 16-px cells left to right."""
    if isinstance(colours, int):
        colours = [colours]
    raw = b''
    for _ in range(h):
        line = b'\0'
        for x in range(w):
            c = colours[min(x // 16, len(colours) - 1)]
            line += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
        raw += line

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes):
    """Format 0, one track, 96 ticks per beat: each note a quarter long."""
    track = b''
    for n in notes:
        track += u8(0, 0x90, n, 0x60) + u8(0x60, 0x80, n, 0)
    track += u8(0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


written = []


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
    written.append(path)


# ---------------------------------------------------------------- colours
GREEN, GREY, BROWN, BLUE, RED, PURPLE = 0x3C8C3C, 0x808080, 0x8B5A2B, 0x3050E0, 0xD03030, 0x9030C0
YELLOW, WHITE, CYAN, ORANGE, PINK, BLACK = 0xE0C020, 0xF0F0F0, 0x30C0C0, 0xF08020, 0xF080C0, 0x000000

# ---------------------------------------------------------------- start
# /config.hy: gameCode, (unused), channel name, channel id, splash-0 colour, show /l/l1,
# (unused byte), SMS sending off (so no number/text follow).
write('/config.hy', utf('0000') + utf('') + utf('0') + utf('0') + s32(0xFFFFFF) + boolean(True)
      + u8(0) + boolean(False))
# /u/font.hy: blank glyphs 0..255 (18 bytes each); built-in tables reach code 172.
write('/u/font.hy', s32(256 * 18) + bytes(256 * 18))
for name, colour, (w, h) in (('l1', BLUE, (120, 60)), ('l', GREEN, (120, 60)), ('c', GREY, (160, 20)),
                             ('cv', ORANGE, (320, 240))):
    write('/l/%s.png' % name, png(w, h, colour))
for n in (1, 2):                                            # splash asks 1; levels' mapType 1 and 2
    write('/u/%dm.mid' % n, midi([60, 64, 67, 72] if n == 1 else [57, 60, 64, 69]))

# ---------------------------------------------------------------- loading screen, menus
# /u/n0..n6 digit strips: (cell w, cell h, cells) -> width = cells * w (digits 0-9 then icons).
for i, (w, h, cells) in enumerate(((18, 22, 13), (6, 8, 14), (6, 7, 11), (12, 17, 10), (9, 12, 10),
                                   (5, 7, 10), (24, 31, 10))):
    write('/u/n%d.png' % i, png(w * cells, h, WHITE if i != 3 else ORANGE))
write('/u/heroPic.png', png(16, 16, BLUE))
# /u/ut: menu sprite bank, 64 parts and 64 part-sets (indices up to 58 are drawn). All are empty but
# the menu rows and buttons: part-sets 35 and 7 (a row, a button) and 36 and 34 (the same,
# highlighted) are bars of two sizes, so the cursor shows.
ut_sets = [[] for _ in range(64)]
ut_sets[35] = ut_sets[7] = [(0, 0, -50, -6)]
ut_sets[36] = ut_sets[34] = [(1, 0, -60, -8)]
write('/u/ut.hy', sprite_bank([(12, 100, 0, 0), (16, 120, 0, 0)] + [(0, 0, 0, 0)] * 62, ut_sets, []))
write('/u/ut.png', png(120, 16, GREY))
# /u/p: item icons. Part-set k = icon k (menus), animation k = icon k dropped (0 heal orb, 1 money).
P_ICONS = 12
write('/u/p.hy', byte_bank([(12, 12, 0, 0)], [[(0, 0, -6, -6)]] * P_ICONS, [runs((1, k)) for k in range(P_ICONS)]))
write('/u/p.png', png(12, 12, YELLOW))
# /u/mon: animation 0 drawn at (308,237) in play.
write('/u/mon.hy', byte_bank([(8, 8, 0, 0)], [[(0, 0, -8, -8)]], [runs((1, 0))]))
write('/u/mon.png', png(8, 8, CYAN))
# /u/ui: HUD. Part 0 = HP/exp fill (clipped by the code), part 1 = energy column.
ui_sets = [[] for _ in range(33)]
ui_sets[2] = [(0, 0, -44, 4)]                               # HP fill at x 52..166, y 4..12
ui_sets[32] = [(1, 0, -44, 14)]                             # exp fill, y 14..18
for k in (5, 6, 7, 8):
    ui_sets[k] = [(2, 0, -150, -42)]                        # energy column, panelY-42..-17
write('/u/ui.hy', sprite_bank([(8, 114, 0, 0), (4, 114, 0, 0), (25, 6, 0, 0)], ui_sets,
                              [runs((2, 0)), runs((2, 0))]))
write('/u/ui.png', png(114, 25, RED))
# /n/effect: 7 animations (2 stun, 3 level up, 6 chest opened), one flash square each.
write('/n/effect.hy', byte_bank([(10, 10, 0, 0)], [[(0, 0, -5, -26)]], [runs((6, 0))] * 7))
write('/n/effect.png', png(10, 10, YELLOW))
# /n/face: 9 emote animations (op 20 uses 8), drawn 63 px above the unit.
write('/n/face.hy', byte_bank([(8, 8, 0, 0)], [[(0, 0, -4, -4)]], [runs((6, 0))] * 9))
write('/n/face.png', png(8, 8, PINK))

# ---------------------------------------------------------------- tables
write('/s/arg.hy', u8(1))                                   # new game starts on level 1
# /d/init.hy: player level 1, money 500, equipped weapon 0, bag, quick bar of the 5 skills.
BAG = [(1, 1, 1), (1, 2, 1), (2, 0, 1), (3, 0, 1), (4, 0, 1), (5, 0, 1), (6, 0, 3)]
write('/d/init.hy', s16(1) + s32(500) + u8(1) + s16(1, 0)
      + u8(len(BAG)) + b''.join(s16(*b) for b in BAG)
      + u8(5) + b''.join(s16(8, k) for k in range(5)))
# /d/i.hy: per item type 1..6: names (glyph rows), info rows
# [icon, level, price unit, name colour, extra slots, n, (stat, value) x n].
ITEMS = {
    1: [[2, 1, 5, 0, 0, 2, 8, 10, 2, 0], [3, 1, 10, 1, 0, 2, 8, 20, 2, 5],  # weapons: attack, crit
        [3, 5, 10, 1, 0, 2, 8, 40, 2, 10]],     # id 2 needs level 5; a type's rows list the same stats
    2: [[4, 1, 6, 0, 0, 1, 11, 5]],                                     # defence
    3: [[5, 1, 6, 0, 0, 1, 7, 20]],                                     # max HP
    4: [[6, 1, 6, 2, 0, 1, 1, 5]],                                      # dodge
    5: [[7, 1, 6, 3, 0, 1, 9, 10]],                                     # effect attack
    6: [[8, 1, 2, 0, 0, 1, 16, 50]],                                    # heals when used
}
data = b''
for t in range(1, 7):
    data += short_matrix([[t, k + 1] for k in range(len(ITEMS[t]))]) + short_matrix(ITEMS[t])
write('/d/i.hy', data)
# /d/we.hy: per weapon id: /c/w<c>, /c/e<c>, hero attack script /ai/<n>.
write('/d/we.hy', byte_matrix([[0, 0, 1], [1, 1, 1], [1, 1, 1]]))
# /d/hs.hy: 5 skill names, 5 descriptions (glyph rows), 5 skill rows
# [label in /ai/10, unlock level, stat, % per level, energy cost, icon, cooldown, price per level].
write('/d/hs.hy', short_matrix([[9, k + 1] for k in range(5)]) + short_matrix([[10, 11, k + 1] for k in range(5)])
      + short_matrix([[k, 1, 9, 10, 20 + 5 * k, 9 + k % 3, 50 + 10 * k, 100] for k in range(5)]))
# /d/bs.hy: 10 strengthening texts (glyph rows), then shopItems for equipment slots 2..6:
# per level L (shown level v, multiplier in tenths, next price; <= 0 = max).
write('/d/bs.hy', short_matrix([[12, k] for k in range(10)])
      + short_matrix([[1, 10, 100, 2, 12, 200, 3, 15, 0]] * 5))
# /d/bf.hy: status rows (chance %, duration, n, (effect, power) x n): 0 poison, 1 stun.
write('/d/bf.hy', short_matrix([[100, 75, 1, 3, 5], [50, 40, 1, 5, 0]]))
# /d/hero.hy: names (dialog captions), heroTable per form, heroExtra (base anim, group) per action:
# 0 stand, 1 walk, 2 attack, 3 skill.
write('/d/hero.hy', strings(['0'])
      + short_matrix([[100, 5, 3, 5, 10, 20, 0, 0, 0, 100, 15, 10, 0, 5, 0, 0, 0, 0]])
      + short_matrix([[0, 0, 1, 0, 2, 0, 2, 0]]))
# /d/enemy.hy: names, enemyTable rows [level, exp factor, stats 1-6, (HP, attack, effect attack,
# stat 10, defence) x level, resists 12-15], enemyBytes (anim, group) per action 0 stun, 1 walk, 2 attack.
write('/d/enemy.hy', strings(['1', '2'])
      + short_matrix([[1, 3, 5, 5, 0, 0, 0, 0, 60, 8, 0, 0, 5, 0, 0, 0, 0],
                      [3, 5, 5, 5, 0, 0, 0, 0, 100, 15, 0, 0, 5, 0, 0, 0, 0]])
      + byte_matrix([[0, 0, 1, 0, 2, 0], [0, 0, 1, 0, 2, 0]]))
# /s/t.hy: quest titles and texts (glyph rows) by flag number (flags 1 and 5 are set in play).
write('/s/t.hy', short_matrix([[13, k] for k in range(8)]) + short_matrix([[14, 15, k] for k in range(8)]))
# /s/n.hy: sign/NPC notices and speaker-5 captions, by NPC id.
write('/s/n.hy', strings([str(k) for k in range(8)]))
# /d/shop.hy: shop 0 = tab-menu shop, shop 1 = NPC shop; entries (type, id).
write('/d/shop.hy', byte_cube([[[1, 1], [2, 0], [3, 0], [6, 0]], [[4, 0], [5, 0], [6, 0]]]))
# /d/es.hy: equipment sets for SMS items 5..9.
write('/d/es.hy', byte_cube([[[1, 1]], [[2, 0]], [[3, 0]], [[4, 0]], [[5, 0], [6, 0]]]))
# /s/wm.hy: warp points (level, x, y); /w/wn.hy: level names (glyph rows) by level number;
# /s/h.hy: local-map rectangles (mapX, mapY, w, h, flag) by level number.
write('/s/wm.hy', short_matrix([[1, 160, 128], [2, 40, 144]]))
write('/w/wn.hy', short_matrix([[16], [16, 1], [16, 2]]))
write('/s/h.hy', short_matrix([[0, 0, 0, 0, 0], [40, 40, 80, 60, 0], [160, 40, 60, 40, 0]]))
# /s/nh.hy: portraits (speaker type, speaker id, /f/<id>, side 0 left).
write('/s/nh.hy', byte_matrix([[5, 0, 1, 0], [5, 1, 1, 0]]))
write('/f/1.hy', sprite_bank([(64, 48, 0, 0)], [[(0, 0, 4, -64)]], [runs((1, 0))]))
write('/f/1.png', png(48, 64, CYAN))
# /u/re: SMS list window (36x49); /s/tt0.hy: one story page line of glyphs, backdrop /u/tt0.
write('/u/re.png', png(36, 49, GREY))
write('/s/tt0.hy', short_matrix([[17, 18, 19, 20]]))
write('/u/tt0.png', png(200, 120, BROWN))

# ---------------------------------------------------------------- hero
# /n/hero.hy frames: 0 stand, 1 walk (bob), 2 attack (weapon frame 1); slot 0 /c/h, 2 /c/w<c>.
HERO_BOX = [-36, 20, -28, 28, -16, 0, -8, 8]              # reach: foes stop within 32 px (/ai/2.hy)
write('/n/hero.hy', part_sprite([[(0, 0, 0, 0), (2, 0, 0, 0)], [(0, 0, 0, -1), (2, 0, 0, -1)],
                                 [(0, 0, 0, 0), (2, 1, 0, 0)]],
                                [runs((1, 0)), runs((4, 0), (4, 1)), runs((6, 2))], [HERO_BOX] * 3))
write('/c/h.hy', sprite([(16, 16, 0, 0)], [[(0, 0, -8, -16)]]))
write('/c/h.png', png(16, 16, BLUE))
write('/c/s.hy', sprite([], [[]]))
for c, colour in ((0, WHITE), (1, ORANGE)):                 # weapon c: upright, then swung
    write('/c/w%d.hy' % c, sprite([(12, 4, 0, 0), (4, 12, 0, 0)], [[(0, 0, 8, -14)], [(1, 0, 8, -10)]]))
    write('/c/w%d.png' % c, png(12, 12, colour))
    write('/c/e%d.hy' % c, sprite([], [[]]))


# ---------------------------------------------------------------- units on the maps
def unit_16(colour_box=None):
    """A 16x16 unit: part-set 0 standing, 1 bobbing; animations 0 stand, 1 walk, 2 attack."""
    box = colour_box or [-28, 12, -28, 28, -16, 0, -8, 8]
    return unit_file([(16, 16, 0, 0)], [[(0, 0, -8, -16)], [(0, 0, -8, -18)]],
                     [runs((1, 0)), runs((4, 0), (4, 1)), runs((3, 0), (3, 1))], [box, box])


write('/n/20.hy', unit_16())                                # enemy
write('/n/2.png', png(16, 16, RED))
write('/n/40.hy', unit_16([-32, 16, -32, 32, -16, 0, -8, 8]))   # boss
write('/n/4.png', png(16, 16, PURPLE))
write('/n/30.hy', unit_16([-24, 12, -20, 20, -16, 0, -8, 8]))   # NPCs / signs: touch box > body
write('/n/3.png', png(16, 16, CYAN))
# chests: animation 0 closed (part-set 0), 1 opened (part-set 1, lid moved up)
CHEST_BOX = [-24, 12, -20, 20, -12, 0, -8, 8]
write('/n/50.hy', unit_file([(12, 16, 0, 0)], [[(0, 0, -8, -12)], [(0, 0, -8, -16)]],
                            [runs((1, 0)), runs((1, 1))], [CHEST_BOX, CHEST_BOX]))
write('/n/5.png', png(16, 12, YELLOW))


def rec(flags, ident=0, bounds=(0, 0, 0, 0), tail=()):
    """Unit record: [0] animation 0, [1] type bit (| 1 = starts disabled), [2-9] bounds top, bottom,
    left, right, [10-11] logical id, then [12..] (chest: loot table, price mode; enemy: AI, drops, solid)."""
    return row(0, flags, W(bounds[0]), W(bounds[1]), W(bounds[2]), W(bounds[3]), W(ident), list(tail))


def unit(file_id, x, y, record):
    return s16(file_id, x, y) + u8(len(record)) + u8(*record)


def world(name, map_type, map_id, t1, t2, units):
    return utf(name) + u8(map_type, map_id, t1, t2, len(units)) + b''.join(units)


def tile_map(cols, rows, walls, doors):
    """Tile 0 floor (walkable type -1), 1 wall (type 0), 2 door (its tile type). No overlay (63)."""
    cells, types = b'', b''
    for y in range(rows):
        for x in range(cols):
            door = doors.get((x, y))
            wall = x in (0, cols - 1) or y in (0, rows - 1) or (x, y) in walls
            tile, kind = (2, door) if door else ((1, 0) if wall else (0, -1))
            cells += u8(tile, 63)
            types += u8(kind)
    return u8(cols, rows) + cells + types


def wall_line(x0, y0, x1, y1, gaps=()):
    return {(x, y) for x in range(x0, x1 + 1) for y in range(y0, y1 + 1)} - set(gaps)


for t in (1, 2):                                            # tilesets: cells floor, wall, door
    write('/m/%dm.png' % t, png(48, 16, [GREEN if t == 1 else 0x6C7C3C, GREY, BROWN]))
    write('/m/%dc.png' % t, png(16, 16, BLACK))

# Level 1: 40x30 tiles. North-west room (hero, NPCs, chests); a wall at column 22 with a gap
# (rows 6-8) holding event zone 1; the door at (39, 7-8) to level 2; a wall along row 16 with a
# gap (columns 12-14) to the south with three enemies; a wall at column 28 (gap rows 23-25)
# holding boss zone 2, the boss beyond it.
walls1 = (wall_line(22, 1, 22, 15, [(22, y) for y in (6, 7, 8)])
          | wall_line(1, 16, 30, 16, [(x, 16) for x in (12, 13, 14)])
          | wall_line(28, 17, 28, 28, [(28, y) for y in (23, 24, 25)]))
write('/m/1.hy', tile_map(40, 30, walls1, {(39, 7): 10, (39, 8): 10}))
HERO = unit(100, 0, 0, rec(0x20))
NPC_IDS = [0, 2, 3, 4, 5, 6, 7]
units1 = [HERO]
units1 += [unit(30, 40 + 48 * i, 64, rec(0x10, k)) for i, k in enumerate(NPC_IDS)]
units1 += [unit(30, 424, 96, rec(0x10, 1))]                          # cut-scene actor
units1 += [unit(50, 72 + 64 * i, 208, rec(0x08, i, tail=(loot, mode)))
           for i, (loot, mode) in enumerate(((1, 0), (2, 1), (1, 2)))]        # free, priced, locked
units1 += [unit(90, 360, 128, rec(0x02, 1, (-16, 16, -16, 16)))]           # event zone 1
units1 += [unit(91, 456, 400, rec(0x02, 2, (-24, 24, -24, 24)))]           # boss zone 2
units1 += [unit(20, x, y, rec(0x40, 0, tail=(2, 0, 0))) for x, y in ((136, 368), (232, 416), (328, 352))]
units1 += [unit(40, 536, 416, rec(0x80, 1, tail=(3, 3, 0)))]             # boss: AI 3, drops 3
write('/w/1.hy', world('1', 1, 1, 1, 1, units1))

# Level 2: 30x20 tiles, the door back at (0, 8-9), one enemy.
write('/m/2.hy', tile_map(30, 20, wall_line(15, 1, 15, 12), {(0, 8): 11, (0, 9): 11}))
write('/w/2.hy', world('2', 2, 2, 2, 2, [HERO, unit(20, 320, 240, rec(0x40, 0, tail=(2, 0, 0)))]))

# /d/s<N>.hy: enemy level range, then loot tables {type, id, base, chance per mille}:
# 0 enemy drops, 1 free chest, 2 priced chest (items only), 3 boss drops.
loot = [[[7, 0, 10, 1000], [2, 0, 1, 300]], [[7, 0, 10, 1000], [6, 0, 1, 1000]], [[1, 1, 1, 1000]],
        [[7, 0, 50, 1000], [5, 0, 1, 1000]]]
write('/d/s1.hy', s16(1, 5) + short_cube(loot))
write('/d/s2.hy', s16(1, 5) + short_cube(loot))

# ---------------------------------------------------------------- map scripts (MapScript)
# Level 1 dialog lines: 0 opening, 1 NPC talk, 2 with colour codes, 3 hero reply.
write('/s/d1.hy', strings(['...', '...', '\\1...\\0...', '...']))
e1 = [
    row(10, 1, W(1), 0),                                    # new game (flag 1 = 0)
    row(2, 0, 6, 0, W(160), W(128), W(0), -1, 0),           # place the hero
    row(26, W(1), 0, 1),                                    # flag 1 = 1
    row(20, 0, 3, 0, 0, W(0)),                              # opening dialog line
    row(12),
    row(10, 0),                                             # any later load: hero keeps its place
    row(12),
    row(16, 10, 2, 0, W(40), W(144), 3),                    # door -> level 2 at (40,144), facing right
    row(18, 5, 0, 0),                                       # NPC 0: talk (portrait /f/1)
    row(20, 5, 0, 0, 0, W(1)),
    row(12),
    row(18, 5, 2, 0), row(8, 2, 0, 1), row(12),             # NPC 2: shop 1 for money
    row(18, 5, 3, 0), row(8, 3, 0, 0), row(12),             # NPC 3: story page 0, backdrop /u/tt0
    row(18, 5, 4, 0), row(28, 0), row(28, 1), row(8, 4), row(12),   # NPC 4: warp list
    row(18, 5, 5, 0), row(8, 5, 6), row(12),                # NPC 5: tab page 6, the local map (page 0 has no input: screen 1)
    row(18, 5, 6, 0), row(8, 6, 0), row(12),                # NPC 6: status fill panel
    row(18, 5, 7, 0), row(8, 1, 5), row(12),                # NPC 7: SMS offer, item 5
    row(19, 1, 1, W(5), 0),                                 # zone 1 while flag 5 = 0: cut-scene
    row(26, W(5), 0, 1),
    row(1, 0, W(424), W(120), W(20)),                       # camera glides to NPC 1
    row(2, 1, 5, 1, W(0), W(1), W(16), -1, 0),              # NPC 1 steps 16 px down
    row(20, 5, 1, 0, 0, W(2)),                              # caption, colour codes, portrait
    row(20, 6, 0, 0, 0, W(3)),                              # the hero answers
    row(1, 2, W(6), W(0), W(0)),                            # camera back on the hero
    row(12),
    row(19, 2, 1, W(6), 0),                                 # boss zone: fight starts once
    row(26, W(6), 0, 1),
    row(3, 4, 8, 1, 1),                                     # activate boss (kind 8, id 1)
    row(42, 1),
    row(12),
    row(24, 3),                                             # boss AI jumps here when it dies
    row(42, 0),
    row(12),
]
write('/s/e1.hy', byte_matrix(e1))
write('/s/d2.hy', strings(['...']))
write('/s/e2.hy', byte_matrix([row(10, 0), row(12), row(16, 11, 1, 0, W(600), W(144), 2), row(12)]))

# ---------------------------------------------------------------- AI (AiScript) and actions
L, WAIT, ACT, STOP = 23, 28, 31, 32
ALWAYS = lambda label: row(24, -1, 0, W(0), W(0), label)
# /ai/1.hy hero weapon: FIRE -> action 2.  /ai/10.hy: skills 0..4 -> action 3.
write('/ai/1.hy', ai_file([row(L, 0), row(ACT, W(2)), row(STOP)]))
write('/ai/10.hy', ai_file([r for k in range(5) for r in (row(L, k), row(ACT, W(3)), row(STOP))]))


def enemy_ai(reach, sight, on_death):
    """Label 1 loop: chase the hero within sight, attack (action 1) within reach. Label 0 = stun/death handler."""
    return ai_file([
        row(L, 1),
        row(24, 10, -1, W(reach), W(0), 2),                 # hero within reach -> label 2
        row(24, 10, 1, W(sight), W(0), 3),                  # hero out of sight -> label 3
        row(20, 4, 2, W(10)),                               # walk toward the hero 2 px, 10 ticks
        ALWAYS(1),
        row(L, 3),
        row(WAIT, W(10)),                                   # idle
        ALWAYS(1),
        row(L, 2),
        row(ACT, W(1)),
        row(WAIT, W(25)),
        ALWAYS(1),
        row(L, 0),
        row(24, 2, 1, W(0), W(0), 1),                       # HP % > 0: back to the loop
        row(35),                                            # exp + drops
        row(34, 0),                                         # hide
    ] + on_death + [row(STOP)])


write('/ai/2.hy', enemy_ai(32, 120, []))
write('/ai/3.hy', enemy_ai(40, 200, [row(33, 3)]))               # boss: map script label 3 ends the fight

# /ai/ac.hy actions: 1 enemy melee, 2 hero attack (+ knock-back), 3 hero skill (all foes, poison).
HIT = lambda tgt, atk, pct: row(25, tgt, atk, 0, W(pct), W(0), W(-40), 2, W(270), W(20))
write('/ai/ac.hy', ai_file([
    row(20, W(1)), row(21, 2), HIT(0, 0, 100), row(23, 10), row(31),
    row(20, W(2)), row(21, 2), HIT(0, 0, 100), row(30, 0, 0, 100, W(3), W(4)), row(23, 6), row(31),
    row(20, W(3)), row(21, 3), row(27, 1, W(8)), HIT(1, 1, 150), row(33, 1, 0), row(23, 10), row(31),
]))

print('%d files under %s' % (len(written), os.path.normpath(ROOT)))
