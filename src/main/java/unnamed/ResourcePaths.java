/*
 * Maps a resource number to the path of a file packaged with the application, so other code can
 * refer to resources by number. Lookup is a plain array index, so a number outside 0..282 throws
 * ArrayIndexOutOfBoundsException. For the /img entries the file number always equals the index,
 * while the .bin entries sit under /data or /font at whatever index they are listed. The table
 * holds only paths; opening and parsing the files happens elsewhere.
 */
package unnamed;

// 资源路径表, 按编号 (ResourcePaths.paths[n]); 图片是 .dat (去掉 8 字节文件头的 PNG, 见 GameData.pngSignature)
public final class ResourcePaths {

    /**
     * Entries are found only by position, so inserting or removing one shifts every later index
     * and breaks any stored number. The final modifier fixes only the array reference: any code
     * can still overwrite an element at run time. Entry 0 is the indexed animation archive whose
     * records SpriteData.load parses.
     */
    public static final String[] paths = {
            "/data/anim.bin", // 0
            "/img/1.dat", // 1
            "/img/2.dat", // 2
            "/img/3.dat", // 3
            "/img/4.dat", // 4
            "/img/5.dat", // 5
            "/img/6.dat", // 6
            "/img/7.dat", // 7
            "/img/8.dat", // 8
            "/img/9.dat", // 9
            "/img/10.dat", // 10
            "/img/11.dat", // 11
            "/img/12.dat", // 12
            "/img/13.dat", // 13
            "/img/14.dat", // 14
            "/img/15.dat", // 15
            "/img/16.dat", // 16
            "/img/17.dat", // 17
            "/img/18.dat", // 18
            "/img/19.dat", // 19
            "/img/20.dat", // 20
            "/img/21.dat", // 21
            "/img/22.dat", // 22
            "/img/23.dat", // 23
            "/img/24.dat", // 24
            "/img/25.dat", // 25
            "/img/26.dat", // 26
            "/img/27.dat", // 27
            "/img/28.dat", // 28
            "/img/29.dat", // 29
            "/data/tiles.bin", // 30
            "/data/scenes.bin", // 31
            "/img/32.dat", // 32 unused
            "/img/33.dat", // 33 unused
            "/img/34.dat", // 34
            "/img/35.dat", // 35
            "/data/droprules.bin", // 36
            "/data/fighters.bin", // 37
            "/data/equips.bin", // 38
            "/font/font12.bin", // 39
            "/font/font16.bin", // 40
            "/img/41.dat", // 41
            "/data/items.bin", // 42
            "/img/43.dat", // 43
            "/img/44.dat", // 44
            "/img/45.dat", // 45
            "/img/46.dat", // 46
            "/img/47.dat", // 47
            "/img/48.dat", // 48
            "/img/49.dat", // 49 unused
            "/img/50.dat", // 50
            "/img/51.dat", // 51
            "/img/52.dat", // 52
            "/img/53.dat", // 53
            "/img/54.dat", // 54
            "/img/55.dat", // 55 unused
            "/img/56.dat", // 56
            "/img/57.dat", // 57
            "/img/58.dat", // 58 unused
            "/img/59.dat", // 59
            "/img/60.dat", // 60
            "/img/61.dat", // 61
            "/img/62.dat", // 62
            "/img/63.dat", // 63 unused
            "/img/64.dat", // 64
            "/img/65.dat", // 65 unused
            "/img/66.dat", // 66 unused
            "/img/67.dat", // 67 unused
            "/img/68.dat", // 68 unused
            "/img/69.dat", // 69 unused
            "/img/70.dat", // 70 unused
            "/img/71.dat", // 71 unused
            "/img/72.dat", // 72 unused
            "/img/73.dat", // 73 unused
            "/img/74.dat", // 74 unused
            "/img/75.dat", // 75
            "/img/76.dat", // 76
            "/img/77.dat", // 77
            "/img/78.dat", // 78 unused
            "/img/79.dat", // 79
            "/data/treasures.bin", // 80
            "/data/npcnames.bin", // 81
            "/data/layers.bin", // 82
            "/data/buffs.bin", // 83
            "/data/levels.bin", // 84
            "/data/strings.bin", // 85
            "/data/scenenames.bin", // 86
            "/data/midi.bin", // 87
            "/data/skills.bin", // 88
            "/img/89.dat", // 89 unused
            "/data/tasks.bin", // 90
            "/img/91.dat", // 91 unused
            "/data/shops.bin", // 92
            "/img/93.dat", // 93 unused
            "/img/94.dat", // 94
            "/img/95.dat", // 95 unused
            "/img/96.dat", // 96 unused
            "/img/97.dat", // 97 unused
            "/img/98.dat", // 98
            "/img/99.dat", // 99 unused
            "/img/100.dat", // 100 unused
            "/img/101.dat", // 101 unused
            "/img/102.dat", // 102 unused
            "/img/103.dat", // 103 unused
            "/img/104.dat", // 104 unused
            "/img/105.dat", // 105 unused
            "/img/106.dat", // 106 unused
            "/img/107.dat", // 107 unused
            "/img/108.dat", // 108 unused
            "/img/109.dat", // 109 unused
            "/img/110.dat", // 110 unused
            "/img/111.dat", // 111 unused
            "/img/112.dat", // 112 unused
            "/img/113.dat", // 113 unused
            "/img/114.dat", // 114 unused
            "/img/115.dat", // 115 unused
            "/img/116.dat", // 116 unused
            "/img/117.dat", // 117 unused
            "/img/118.dat", // 118 unused
            "/img/119.dat", // 119 unused
            "/img/120.dat", // 120 unused
            "/img/121.dat", // 121 unused
            "/img/122.dat", // 122 unused
            "/img/123.dat", // 123 unused
            "/img/124.dat", // 124 unused
            "/img/125.dat", // 125 unused
            "/img/126.dat", // 126 unused
            "/img/127.dat", // 127 unused
            "/img/128.dat", // 128 unused
            "/img/129.dat", // 129 unused
            "/img/130.dat", // 130 unused
            "/img/131.dat", // 131 unused
            "/img/132.dat", // 132 unused
            "/img/133.dat", // 133 unused
            "/img/134.dat", // 134 unused
            "/img/135.dat", // 135 unused
            "/img/136.dat", // 136 unused
            "/img/137.dat", // 137 unused
            "/img/138.dat", // 138 unused
            "/img/139.dat", // 139 unused
            "/img/140.dat", // 140 unused
            "/img/141.dat", // 141 unused
            "/img/142.dat", // 142 unused
            "/img/143.dat", // 143 unused
            "/img/144.dat", // 144 unused
            "/img/145.dat", // 145 unused
            "/img/146.dat", // 146 unused
            "/img/147.dat", // 147 unused
            "/img/148.dat", // 148 unused
            "/img/149.dat", // 149 unused
            "/img/150.dat", // 150
            "/img/151.dat", // 151
            "/img/152.dat", // 152 unused
            "/img/153.dat", // 153
            "/img/154.dat", // 154
            "/img/155.dat", // 155
            "/img/156.dat", // 156
            "/img/157.dat", // 157
            "/img/158.dat", // 158
            "/img/159.dat", // 159
            "/img/160.dat", // 160
            "/img/161.dat", // 161
            "/img/162.dat", // 162
            "/img/163.dat", // 163
            "/img/164.dat", // 164
            "/img/165.dat", // 165
            "/img/166.dat", // 166
            "/img/167.dat", // 167
            "/img/168.dat", // 168
            "/img/169.dat", // 169
            "/img/170.dat", // 170
            "/img/171.dat", // 171
            "/img/172.dat", // 172
            "/img/173.dat", // 173
            "/img/174.dat", // 174
            "/img/175.dat", // 175
            "/img/176.dat", // 176
            "/img/177.dat", // 177
            "/img/178.dat", // 178
            "/img/179.dat", // 179
            "/img/180.dat", // 180
            "/img/181.dat", // 181
            "/img/182.dat", // 182
            "/img/183.dat", // 183
            "/img/184.dat", // 184
            "/img/185.dat", // 185
            "/img/186.dat", // 186
            "/img/187.dat", // 187
            "/img/188.dat", // 188
            "/img/189.dat", // 189
            "/img/190.dat", // 190
            "/img/191.dat", // 191
            "/img/192.dat", // 192
            "/img/193.dat", // 193
            "/img/194.dat", // 194
            "/img/195.dat", // 195
            "/img/196.dat", // 196
            "/img/197.dat", // 197
            "/img/198.dat", // 198
            "/img/199.dat", // 199
            "/img/200.dat", // 200
            "/img/201.dat", // 201
            "/img/202.dat", // 202
            "/img/203.dat", // 203
            "/img/204.dat", // 204
            "/img/205.dat", // 205
            "/img/206.dat", // 206
            "/img/207.dat", // 207
            "/img/208.dat", // 208
            "/img/209.dat", // 209
            "/img/210.dat", // 210
            "/img/211.dat", // 211
            "/img/212.dat", // 212
            "/img/213.dat", // 213
            "/img/214.dat", // 214
            "/img/215.dat", // 215
            "/img/216.dat", // 216
            "/img/217.dat", // 217
            "/img/218.dat", // 218
            "/img/219.dat", // 219
            "/img/220.dat", // 220
            "/img/221.dat", // 221
            "/img/222.dat", // 222
            "/img/223.dat", // 223
            "/img/224.dat", // 224
            "/img/225.dat", // 225
            "/img/226.dat", // 226
            "/img/227.dat", // 227
            "/img/228.dat", // 228
            "/img/229.dat", // 229
            "/img/230.dat", // 230
            "/img/231.dat", // 231
            "/img/232.dat", // 232
            "/img/233.dat", // 233
            "/img/234.dat", // 234
            "/img/235.dat", // 235
            "/img/236.dat", // 236
            "/img/237.dat", // 237
            "/img/238.dat", // 238
            "/img/239.dat", // 239
            "/img/240.dat", // 240
            "/img/241.dat", // 241
            "/img/242.dat", // 242
            "/img/243.dat", // 243
            "/img/244.dat", // 244
            "/img/245.dat", // 245
            "/img/246.dat", // 246
            "/img/247.dat", // 247
            "/img/248.dat", // 248
            "/img/249.dat", // 249
            "/img/250.dat", // 250
            "/img/251.dat", // 251
            "/img/252.dat", // 252
            "/img/253.dat", // 253
            "/img/254.dat", // 254
            "/img/255.dat", // 255
            "/img/256.dat", // 256
            "/img/257.dat", // 257
            "/img/258.dat", // 258
            "/img/259.dat", // 259
            "/img/260.dat", // 260
            "/img/261.dat", // 261
            "/img/262.dat", // 262
            "/img/263.dat", // 263
            "/img/264.dat", // 264
            "/img/265.dat", // 265
            "/img/266.dat", // 266
            "/img/267.dat", // 267
            "/img/268.dat", // 268
            "/img/269.dat", // 269
            "/img/270.dat", // 270
            "/img/271.dat", // 271
            "/img/272.dat", // 272
            "/img/273.dat", // 273
            "/img/274.dat", // 274
            "/img/275.dat", // 275
            "/img/276.dat", // 276
            "/img/277.dat", // 277
            "/img/278.dat", // 278
            "/img/279.dat", // 279
            "/img/280.dat", // 280
            "/img/281.dat", // 281
            "/img/282.dat" // 282
    };
}
