#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the formats its loaders read.

Art is placeholder: flat coloured rectangles of the sizes the code expects (digits for the two
sprite fonts). Music is a short MIDI tune per track. Text is English, written for this project.
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG (paletted, so Sprite2.rewritePng finds PLTE)
def png(name, pixels, palette):
    h, w = len(pixels), len(pixels[0])

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('BBB', *c) for c in palette))
            + chunk(b'tRNS', bytes([0] + [255] * (len(palette) - 1)))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    put(name + '.png', data)


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '000010111010000', '000000111000000', '000101010101000']


def box(w, h, colour, frames=1, glyphs=None):
    """A sheet of frames side by side: index 0 transparent, 1 border, 2 fill (lighter each frame)."""
    palette = [(0, 0, 0), (255, 255, 255)] + [tuple(min(255, c + 24 * f) for c in colour) for f in range(frames)]
    rows = []
    for y in range(h):
        row = []
        for f in range(frames):
            for x in range(w):
                if glyphs is not None:
                    g = DIGITS[glyphs[f]]
                    gx, gy = x * 3 // w, y * 5 // h
                    row.append(1 if g[gy * 3 + gx] == '1' else 0)
                else:
                    row.append(1 if x in (0, w - 1) or y in (0, h - 1) else 2 + f)
        rows.append(row)
    return rows, palette


def image(name, w, h, colour):
    png(name, *box(w, h, colour))


def sprite(name, w, h, colour, frames=1, layers=1, anims=None, anchors=None, hitbox=None, glyphs=None):
    """Writes name.sprite and its sheet name.png; frame i is cell i with no transform."""
    png(name, *box(w, h, colour, frames, glyphs))
    d = bytes([layers - 1, frames, w, h]) + b''.join(bytes([i, 0]) for i in range(frames)) + b'\0'
    anims = anims or []
    d += bytes([len(anims)]) + b''.join(bytes([0, len(a)] + a) for a in anims)
    anchors = anchors or []
    d += bytes([len(anchors)]) + b''.join(struct.pack('bbb', *a) * frames for a in anchors)
    if hitbox:
        d += struct.pack('bbbb', *hitbox) * frames
    put(name + '.sprite', d)


# ---------------------------------------------------------------- Command2 records
def vel(x, y, tx=0, ty=0):
    return struct.pack('>bhhBB', 0, x, y, tx, ty)


def life(frames, delay, die):
    return struct.pack('>bbbb?b', 2, -1, frames, delay, die, -1)


def volley(angle, spacing, count, speed, shot, repeat, pause, interval=0, param=255):
    return struct.pack('>bhhhhbhbbhB', 3, angle, spacing, count, interval, shot, speed, repeat, pause, 0, param)


def wave(scale_x, step, turns):
    return struct.pack('>bhhhhh', 5, scale_x, 0, 0, step, turns)


def wait(ticks):
    return struct.pack('>bh', 6, ticks)


def goto(x, y, limit=0, div=0):
    return struct.pack('>bhhhB', 8, x, y, limit, div)


def template(sprite_name, team=0, layer=0, hp=1, attack=1, edges=0, drops=0, sub=-1, anchor=-1, anchored=0,
             scripts=(), children=(), together=()):
    """One GameScreen.loadMap template; scripts run in a chain, and indexes in together also start the next."""
    d = struct.pack('>H', len(sprite_name.encode())) + sprite_name.encode()
    d += struct.pack('>bbbhbbbbbb?b', team, layer, 0, hp, attack, edges, drops, sub, anchor, anchored, True,
                     0 if scripts else -1)
    d += bytes([len(scripts)])
    for i, s in enumerate(scripts):
        d += struct.pack('>bbB', i + 1 if i + 1 < len(scripts) else -1, 1 if i in together else 0, len(s)) + s
    return d + bytes([len(children)] + list(children))


def templates(items):
    return bytes([len(items)]) + b''.join(items)


SHOT = dict(team=2, layer=1, edges=15)
WRECK = dict(hp=-100, attack=0)


# ---------------------------------------------------------------- text
TEXT = {
    0: 'Play', 1: 'Settings', 2: 'Highscores', 3: 'Help', 4: 'About', 5: 'Exit', 6: 'Continue',
    7: 'Start level', 8: 'Quit to menu', 9: 'Sound and music', 10: 'Vibration', 11: 'Auto fire', 12: 'Paused',
    13: 'Steer your ship with %KM. Fire with %K5. Press %K0 for a shield once its energy is full. '
        'Shoot a whole wing of fighters for a bonus, and pick up the glowing pods to power up your guns. '
        'The soft keys pause the game.',
    14: 'A space shooter for MIDP phones. Free the nine planets of three systems from the invaders.',
    15: 'Level complete! Score: %U', 16: 'Game over. Score: %U', 17: 'All nine planets are free! Final score: %U',
    19: 'Best pilots', 23: '%U %U %U %U', 26: '%U',
    33: 'Nova flies a light ship with a fast main gun.',
    34: 'Rook flies a sturdy ship whose side guns alternate their aim.',
    35: 'Vega flies a heavy ship with twin shots at full power.',
    39: 'The Earth system: green worlds under attack.', 40: 'The Lava system: fire and ash.',
    41: 'The Tech system: the invaders home.', 46: 'ON', 47: 'OFF', 51: '>', 63: 'Loading', 69: 'Loading...',
    118: 'Paused. Press * to go on.',
}
NAMES = ['Terra', 'Gaia', 'Verdis', 'Ignis', 'Magma', 'Cinder', 'Circuit', 'Forge', 'Core']
for i, n in enumerate(NAMES):
    TEXT[80 + i] = n
    TEXT[90 + i] = ('\\d1Pilot, the invaders hold %s. Clear the sky.\\d0Understood, going in.' % n
                    if i else '\\d1Welcome, pilot. This is a training flight over Terra.\\d0Ready when you are.')
    TEXT[100 + i] = 'Move with %KM' if i == 0 else 'Incoming fighters over ' + n
TEXT[110], TEXT[111] = 'Fire with %K5', 'Shield with %K0'


def text_table(locale):
    names = {'lang': 'English', 'fr': 'Francais', 'de': 'Deutsch', 'it': 'Italiano', 'es': 'Espanol',
             'pt': 'Portugues'}
    table = dict(TEXT)
    table[4] = 'About (' + names[locale] + ')'
    d = struct.pack('>i', 120)
    for i in range(120):
        s = table.get(i, '').encode()
        d += struct.pack('>H', len(s)) + s
    put(locale + '.dat', d)


# ---------------------------------------------------------------- MIDI
def midi(name, base):
    events = b''
    for i, step in enumerate([0, 4, 7, 12, 7, 4]):
        events += bytes([0, 0x90, base + step, 80, 48, 0x80, base + step, 0])
    track = bytes([0, 0xC0, 80]) + events + bytes([0, 0xFF, 0x2F, 0])
    put(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    # an empty archive: Game.loadBytes and openStream then read the class resources
    put('1.pak', struct.pack('>hh', 0, 0))
    for code in ['lang', 'fr', 'de', 'it', 'es', 'pt']:
        text_table(code)
    for i, n in enumerate(['intro', 'theme', 'earth', 'lava', 'tech', 'earth_boss', 'lava_boss', 'tech_boss',
                           'endgame', 'gameover', 'planetselect', 'planetselected', 'charselected',
                           'levelcomplete']):
        midi(n, 48 + i)

    # fonts and menu art
    sprite('schars', 6, 8, (255, 255, 255), 10, glyphs=list(range(10)))
    sprite('lchars', 8, 10, (255, 255, 255), 13, glyphs=list(range(13)))
    sprite('tooltips', 30, 12, (59, 227, 255), 3)
    sprite('tooltips_panel', 34, 14, (0, 116, 138), 2)
    sprite('panel_border', 6, 6, (0, 152, 179), 8)
    sprite('arrows', 9, 5, (255, 255, 255), 2)
    sprite('ui', 9, 14, (59, 227, 255), 2)
    sprite('ui2', 50, 30, (59, 227, 255), 2)
    sprite('char_panel', 50, 30, (200, 120, 40), 3)
    sprite('planet_cursor', 6, 6, (255, 255, 0), 4)
    sprite('planets', 20, 20, (60, 140, 220), 11)
    sprite('hs_icons', 12, 12, (200, 120, 40), 3)
    image('logo', 120, 36, (0, 152, 179))
    image('intro_bg', 176, 208, (3, 1, 40))
    image('intro_planet', 100, 50, (40, 120, 60))
    image('locked', 16, 16, (120, 120, 120))
    image('shadow_satellite', 8, 4, (30, 30, 30))
    for i in range(5):
        image('dialog%d' % i, 56, 100, (80 + 30 * i, 60, 140))
    for i in range(3):
        image('shadow%d' % i, 24, 10, (30, 30, 30))
        image('player_name%d' % i, 50, 12, (255, 200, 0))

    # level art
    for i in range(1, 4):
        image('e%d_bg' % i, 32, 32, [(10, 40, 20), (60, 15, 5), (15, 15, 40)][i - 1])
        sprite('tiles_e%d' % i, 24, 24, [(40, 100, 50), (120, 40, 10), (60, 60, 90)][i - 1], 2)
    sprite('island0', 40, 28, (70, 90, 60))
    sprite('island1', 28, 20, (90, 110, 80))
    sprite('spark', 10, 10, (255, 255, 160), 3)
    sprite('shoot_flash', 8, 8, (255, 160, 60), 2)
    sprite('pickup_spark', 12, 12, (160, 255, 160), 3)
    for n, size in [('explosion_s', 16), ('explosion_m', 24), ('explosion_l', 32)]:
        sprite(n, size, size, (255, 120, 0), 4)
    sprite('shield', 36, 36, (60, 160, 255))
    sprite('label', 16, 8, (255, 255, 0))
    sprite('drop_p', 12, 12, (0, 255, 120), 2)
    sprite('drop_s', 10, 10, (255, 220, 0))
    for i in range(3):
        sprite('ship%d' % i, 24, 24, [(200, 200, 255), (255, 200, 120), (200, 255, 200)][i], layers=2,
               anchors=[(12, 12, 3), (-6, 14, 3), (30, 14, 3), (12, 0, 33)], hitbox=(4, 4, 16, 16))
    sprite('turret', 8, 8, (120, 120, 200))
    sprite('gun', 10, 10, (160, 160, 220))
    for i in range(4):
        sprite('shot%d' % i, 4 + 2 * i, 10, (120, 255, 255))
    sprite('side_shot', 4, 8, (200, 255, 255))
    sprite('muzzle', 8, 6, (255, 255, 200))
    sprite('puff', 4, 4, (160, 160, 160), 3)
    sprite('enemy_a', 20, 20, (220, 60, 60), layers=2)
    sprite('enemy_b', 24, 18, (220, 60, 160), layers=2)
    sprite('enemy_shot', 6, 6, (255, 80, 80))
    sprite('boss_core', 48, 32, (160, 40, 40), layers=2,
           anchors=[(-12, 16, 3), (60, 16, 3), (24, 40, 3), (24, 16, 3)])
    sprite('boss_arm', 24, 24, (200, 80, 40), layers=2)
    sprite('boss_head', 18, 18, (240, 140, 40), layers=2)
    sprite('boss_body', 26, 26, (200, 60, 90), layers=2)
    sprite('boss_wreck', 24, 24, (90, 90, 90))
    sprite('boss_shot', 8, 8, (255, 60, 200))

    # shared effects, indexed as GameObject, Player2 and Boss read cachedLevelSprites
    boom = [life(1, 2, True)]
    put('effects.map', templates([
        template('drop_s', team=2, layer=2, attack=0, edges=2, scripts=[vel(0, 2048)]),
        template('explosion_m', scripts=boom),
        template('spark', scripts=boom),
        template('shield', team=1, layer=3, hp=-100, attack=2),
        template('label', scripts=[vel(0, -1024), life(1, 20, True)]),
        template('explosion_l', scripts=boom),
        template('explosion_s', scripts=boom),
        template('explosion_s', scripts=boom),
        template('explosion_s', scripts=boom),
        template('drop_p', team=2, layer=2, attack=0, edges=15),
    ]))

    # the three ships, indexed as Player2 reads its templates
    fly_in = [vel(0, -3072), wait(12), vel(0, 0)]
    for i in range(3):
        ship = 'ship%d' % i
        put('player%d.map' % i, templates([
            template(ship, team=1, attack=20, scripts=fly_in),
            template(ship, team=1, attack=20, scripts=fly_in),
            template(ship, team=1, attack=20, scripts=[vel(0, -6144)]),
            template('gun'), template('gun'),
        ] + [template('shot%d' % n, team=1, layer=1, attack=1 + n, edges=1, scripts=[vel(0, -10240)])
             for n in range(4)] + [
            template('side_shot', team=1, layer=1, attack=1, edges=15, scripts=[vel(-1024 * d, -8192)])
            for d in (1, -1, 2, -2)] + [
            template('muzzle', scripts=[life(1, 1, True)]),
            template('turret', anchor=0),
            template('puff'),
        ]))

    # levels: enemy templates, one wing of four as spawn group 0, then timed events
    for level in range(9):
        enemies = templates([
            template('enemy_a', team=2, hp=3, attack=2, edges=14, drops=1,
                     scripts=[vel(0, 2048), wait(20), volley(-1000, 0, 1, 3072, 2, 3, 25)]),
            template('enemy_b', team=2, hp=5, attack=3, edges=14,
                     scripts=[vel(0, 1536), wave(12, 6, 5), volley(150, 30, 3, 2560, 2, 2, 30)], together=[1]),
            template('enemy_shot', **SHOT),
        ])
        events = [(1, 1, 90 + level), (2, 2, 100 + level, 60)]
        if level == 0:
            events += [(70, 2, 110, 60), (140, 2, 111, 60)]
        for n in range(4):
            events.append((30 + 8 * n, 0, 0, 30 + 38 * n, -10, 0))
        for t in range(90, 360, 45):
            events.append((t, 0, 1, 40 + (t * 7) % 100, -10, -1))
            events.append((t + 20, 0, 0, 20 + (t * 3) % 140, -10, -1))
        events.append((420, 3, level // 3))
        events.sort(key=lambda e: e[0])
        d = enemies + bytes([1, 4, 2, 0]) + struct.pack('>H', len(events))
        for e in events:
            p = list(e[2:]) + [0] * (4 - len(e[2:]))
            d += struct.pack('>hbhhhh', e[0], e[1], *p)
        put('level%d.map' % level, d)
        rows = 30
        tiles = bytes((x * 7 + y * 3) % 2 if (x + y) % 5 == 0 else 255 for x in range(8) for y in range(rows))
        spawns = [(level % 2, 20 + 37 * k % 120, 100 + 90 * k) for k in range(6)]
        put('bg%d.map' % level, struct.pack('>ii', 8, rows) + tiles + struct.pack('>ii', 0, len(spawns))
            + b''.join(struct.pack('>bhh', *s) for s in spawns))

    # bosses, indexed as Boss reads its templates; the shot is template 31 in each
    aim = volley(-1000, 0, 1, 3072, 31, 100, 15)
    spread = volley(150, 15, 5, 2560, 31, 2, 20)
    filler = template('boss_shot', **SHOT)

    def boss_file(items):
        full = [items.get(i, filler) for i in range(32)]
        return templates(full)
    stages = [(30, 512), (146, -512), (88, 0), (60, 1024), (116, -1024), (88, 0)]
    kind0 = {0: template('boss_core', team=2, hp=-100, attack=0, children=[27]),
             27: template('boss_arm', team=2, hp=-100, attack=0, anchor=0),
             1: template('boss_head', team=2, hp=-100, attack=0, children=[28]),
             28: template('boss_body', team=2, hp=-100, attack=0, anchor=0),
             2: template('boss_head', team=2, hp=-100, attack=0, children=[29]),
             29: template('boss_body', team=2, hp=3, attack=2, anchor=0),
             3: template('boss_wreck', **WRECK)}
    for s, (x, dx) in enumerate(stages):
        kind0[4 + s] = template('boss_head', scripts=[goto(x, -20), vel(dx, 3072)])
        kind0[13 + s] = template('boss_arm', scripts=[volley(-1000, 0, 1, 3072, 31, 3, 15)])
        kind0[19 + s] = template('boss_body', scripts=[wait(20), volley(160, 20, 3, 2560, 31, 1, 0)])
    put('boss0.map', boss_file(kind0))
    approach = [goto(88, 50, 3072, 8), wave(20, 4, 100)]
    put('boss1.map', boss_file({
        0: template('boss_core', team=2, hp=-100, attack=0, scripts=approach, children=[27, 28, 29, 30]),
        27: template('boss_arm', team=2, hp=3, attack=2, anchor=0, scripts=[aim]),
        28: template('boss_arm', team=2, hp=3, attack=2, anchor=1, scripts=[aim]),
        29: template('boss_body', team=2, hp=-100, attack=0, anchor=2),
        30: template('boss_head', team=2, hp=4, attack=2, anchor=3, scripts=[spread]),
        11: template('boss_body', team=2, hp=4, attack=2, anchor=2, scripts=[spread]),
        12: template('boss_wreck', team=2, **WRECK), 13: template('boss_wreck', team=2, **WRECK)}))
    kind2 = {0: template('boss_core', team=2, hp=-100, attack=0, scripts=[goto(88, 60, 3072, 8)], children=[27, 28]),
             27: template('boss_arm', team=2, hp=3, attack=2, anchor=0),
             28: template('boss_arm', team=2, hp=3, attack=2, anchor=1),
             3: template('boss_wreck', **WRECK), 4: template('boss_wreck', **WRECK),
             5: template('boss_core', team=2, hp=-100, attack=0, children=[29]),
             7: template('boss_core', team=2, hp=-100, attack=0, children=[30]),
             29: template('boss_head', team=2, hp=4, attack=2, anchor=3),
             30: template('boss_head', team=2, hp=5, attack=2, anchor=3),
             14: template('boss_arm', scripts=[aim]), 15: template('boss_arm', scripts=[aim]),
             16: template('boss_core', scripts=[wait(30)])}
    for i in range(17, 27):
        kind2[i] = template('boss_core', scripts=[spread if i % 2 else volley(-1000, 0, 1, 3072, 31, 2, 10), wait(30)])
    put('boss2.map', boss_file(kind2))


main()
