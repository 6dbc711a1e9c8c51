#!/usr/bin/env python3
"""Writes data.png, the stage data that StrategyGame.loadStageData reads, from the maps below.

Run by hand from this folder (python3 stages.py); the build only packs the data.png it writes.

A map is a row of tokens per line, one token a cell:
  .  land            ~  water
  T  tree            t  tree (second kind)   R  rock   ^  hill   s  stump
  M  马  G  金  I  铁  Y  中药  U  铜   (specials)
  C<nation><strength>  a Han-style city     N<nation><strength>  a city of the steppe
  F A K W E<nation><veterans in tenths>  an army: 步兵, 弓兵, 骑兵, 民工, 移民;
                                         it belongs to the nearest city of its nation
Nations: 0 汉朝 (the player), 1 匈奴, 2 大月氏, 3 楼兰, 4 大宛.
The names name the map's cities row by row, then the cities that settlers found.
"""
import struct

OBJECTS = {'.': 0, 'T': 1, 't': 2, 'R': 3, '^': 4, 's': 5, 'M': 6, 'G': 7, 'I': 8, 'Y': 9, 'U': 10}
CITIES = {'C': 12, 'N': 13}
ARMIES = {'F': 28, 'A': 29, 'K': 30, 'W': 31, 'E': 32}
WATER = 9

STAGES = [
    (["龙城", "长安", "陇西", "北地", "上郡", "云中", "雁门", "代郡"],
     "汉朝初立，国力空虚，匈奴屡犯边境。陛下当修养生息，发展人口，训练军队，以待时机。",
     "任务目标:人口达到100万，拥有5支军队(民工和移民不计)。攻占所有敌国城市亦可获胜。",
     """
     ~   ~   .   .   .   T   .   .   .   .   ^   ^
     ~   .   .   T   .   .   .   .   R   .   .   ^
     .   .   .   .   .   .   .   .   .   N13 .   .
     .   T   .   .   .   .   .   .   F12 .   K12 .
     .   .   .   ^   .   .   .   .   .   W10 .   .
     .   .   .   .   .   .   .   G   .   .   .   T
     T   .   .   .   .   ~   ~   .   .   .   .   .
     .   .   Y   ^   R   ~   ~   .   .   R   .   .
     .   s   T   C02 W00 .   .   .   .   .   .   .
     .   ~   .   F02 A02 .   T   .   .   .   .   .
     .   R   .   .   I   .   .   .   ^   .   .   ~
     .   .   .   .   T   .   .   .   .   .   ~   ~
     """),
    (["龙城", "长安", "北地", "上郡", "朔方", "五原", "云中", "雁门"],
     "匈奴骑兵来去如风，汉军步卒难以追击。陛下当寻找良马，组建自己的骑兵。",
     "任务目标:拥有3处马匹特产，组建5支骑兵。攻占所有敌国城市亦可获胜。",
     """
     ^   ^   .   .   .   .   .   .   .   T   .   .
     ^   .   .   .   T   .   .   .   .   .   N14 .
     .   .   R   .   .   .   .   .   K12 .   .   .
     .   .   .   .   .   .   .   .   .   K12 W10 .
     .   .   M   .   .   .   ~   ~   .   .   .   .
     .   T   .   .   .   .   ~   ~   .   .   .   R
     .   .   .   .   .   .   .   .   .   .   .   .
     .   .   .   .   .   M   .   .   T   .   .   .
     .   .   .   C02 W00 .   .   .   .   .   .   .
     T   .   .   F02 A02 .   .   .   .   ^   .   .
     .   .   .   M   .   .   R   .   .   .   .   .
     ~   ~   .   .   .   .   .   .   T   .   .   .
     """),
    (["妫水", "龙城", "长安", "敦煌", "酒泉", "张掖", "武威", "玉门"],
     "大月氏与匈奴世代为仇。陛下派使者出使西域，与大月氏结盟，共击匈奴。",
     "任务目标:与大月氏结盟，并保证大月氏不被消灭。攻占所有敌国城市亦可获胜。",
     """
     .   .   .   .   .   .   .   .   .   .   T   .   .
     .   .   T   .   .   .   .   .   .   .   .   .   .
     .   .   .   .   .   .   .   .   .   N23 F23 .   .
     .   ^   .   .   .   .   ~   .   .   A22 .   .   .
     .   .   .   .   .   ~   ~   .   .   .   .   U   .
     .   .   .   .   .   .   .   .   .   .   .   .   .
     .   .   N13 K12 .   .   .   .   R   .   .   .   .
     .   .   F12 W10 .   .   .   .   .   .   .   .   .
     .   .   .   .   .   .   .   .   .   .   .   .   ^
     .   G   .   .   .   .   .   .   C02 W00 .   .   .
     .   .   .   .   T   .   .   .   F02 A02 .   .   .
     ~   .   .   .   .   .   .   R   .   .   .   .   .
     ~   ~   .   .   .   .   .   .   .   .   .   T   .
     """),
    (["龙城", "北地", "长安", "朔方", "五原", "云中", "定襄", "雁门"],
     "匈奴大举进犯，陛下命大军反击，并派移民到边地建造新的城镇。",
     "任务目标:拥有4座城市。攻占所有敌国城市亦可获胜。",
     """
     .   .   .   .   .   .   .   .   .   .   T   .   .
     .   N14 K13 .   .   .   ^   .   .   .   .   .   .
     .   F13 W10 .   .   .   .   .   .   .   .   R   .
     .   .   .   .   .   .   .   .   .   .   .   .   .
     T   .   .   .   .   .   ~   ~   .   .   .   .   .
     .   .   .   .   .   .   ~   .   .   .   .   .   .
     .   .   .   .   .   .   .   .   .   .   C02 F02 .
     .   .   R   .   .   .   .   .   .   .   W00 .   .
     .   .   .   .   .   .   .   .   .   .   .   .   .
     .   .   .   .   E00 .   .   .   T   .   .   .   .
     .   .   C02 A02 .   .   .   .   .   .   .   .   .
     .   .   F02 W00 .   .   .   .   .   .   ^   .   .
     .   ^   .   .   .   .   .   .   .   .   .   .   .
     """),
    (["龙城", "妫水", "敦煌", "酒泉", "楼兰", "车师", "轮台", "渠犁"],
     "西域诸国摇摆于汉匈之间。陛下当联合大月氏，移民西进，在西域建立城镇。",
     "任务目标:拥有5座城市。攻占所有敌国城市亦可获胜。",
     """
     .   .   .   .   .   .   .   .   .   .   .   .   .   .
     .   N14 K13 .   .   .   .   .   .   .   N23 .   .   .
     .   F13 W10 .   .   ^   .   .   .   .   F22 W20 .   .
     .   .   .   .   .   .   .   .   .   .   .   .   .   .
     .   .   .   T   .   .   .   .   U   .   .   .   .   .
     .   .   .   .   .   .   ~   ~   .   .   .   .   .   .
     .   .   .   .   .   .   ~   .   .   .   .   .   T   .
     .   R   .   .   .   .   .   .   .   .   .   .   .   .
     .   .   .   .   .   .   .   .   .   .   E00 .   .   .
     .   .   .   .   .   .   .   .   .   .   .   .   .   .
     .   .   C02 F02 .   .   .   .   .   .   C02 A02 .   .
     .   .   E00 W00 .   .   T   .   .   .   W00 .   .   .
     .   .   .   .   .   .   .   .   .   .   .   .   R   .
     .   ^   .   .   .   .   .   .   .   .   .   .   .   .
     """),
    (["龙城", "楼兰", "单于庭", "贵山", "妫水", "敦煌", "酒泉", "阳关"],
     "匈奴单于残暴，西域诸国各怀异心。明犯强汉者，虽远必诛！陛下当扫平西域。",
     "任务目标:攻占所有敌国的城市。",
     """
     .   .   .   .   .   .   .   .   .   .   .   .   .   .   .
     .   N14 K13 .   .   .   .   .   .   .   N33 F32 .   .   .
     .   F13 W10 .   .   ^   .   .   .   .   W30 .   .   .   .
     .   .   .   .   .   .   .   .   .   .   .   .   .   T   .
     .   .   .   .   .   .   ~   ~   .   .   .   .   .   .   .
     .   .   .   .   .   .   ~   ~   .   .   .   .   .   .   .
     .   .   N14 A13 .   .   .   .   .   .   .   .   N43 K42 .
     .   .   F13 .   .   .   .   .   .   .   .   .   W40 .   .
     .   .   .   .   .   R   .   .   .   .   .   .   .   .   .
     .   T   .   .   .   .   .   .   .   .   .   .   .   .   .
     .   .   .   .   .   .   .   N23 F22 .   .   .   .   .   .
     .   .   .   .   .   .   .   W20 .   .   .   .   .   .   .
     .   .   .   .   .   .   .   .   .   .   .   .   ^   .   .
     .   .   C03 F03 A03 .   .   .   .   .   .   C02 F02 .   .
     .   .   W00 K02 .   .   .   .   .   .   .   W00 .   .   .
     """),
]


def cell_codes(rows):
    cities = [(r, c, t) for r, row in enumerate(rows) for c, t in enumerate(row) if t[0] in CITIES]
    codes = []
    for r, row in enumerate(rows):
        line = []
        for c, t in enumerate(row):
            if t == '~':
                line.append(WATER)
            elif t in OBJECTS:
                line.append(OBJECTS[t] << 8)
            elif t[0] in CITIES:
                line.append(CITIES[t[0]] << 8 | int(t[2]) << 16 | int(t[1]) << 20)
            else:
                nation = t[1]
                home = min((abs(r - cr) + abs(c - cc), i + 1)
                           for i, (cr, cc, ct) in enumerate(cities) if ct[1] == nation)[1]
                line.append(ARMIES[t[0]] << 8 | int(nation) << 16 | int(t[2]) << 20 | home << 24)
        codes.append(line)
    return codes


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def record(names, mission, goal, text):
    rows = [line.split() for line in text.strip().splitlines()]
    out = struct.pack('>i', len(names)) + b''.join(utf(n) for n in names) + utf(mission) + utf(goal)
    out += struct.pack('>ii', len(rows[0]), len(rows))
    for line in cell_codes(rows):
        out += struct.pack('>%di' % len(line), *line)
    return out


records = [record(*stage) for stage in STAGES]
data = struct.pack('>i', len(records))
offset = 4 * len(records)
for i, rec in enumerate(records):
    # the distance from the end of this int to the stage's record
    data += struct.pack('>i', offset - 4 * (i + 1))
    offset += len(rec)
with open('data.png', 'wb') as f:
    f.write(data + b''.join(records))
