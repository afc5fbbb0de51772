/*
 * Produces a horizontal wave distortion of an image. init splits the image into rows of rowStep
 * pixels and seeds each row's phase with its index; update advances every phase by speed and turns
 * it into an x offset through a shared 1024-entry sine table; draw paints each row shifted by its
 * offset. The table is filled once by the static initializer, and speedDivisor, also static,
 * scales the offsets of every instance, so setSpeedDivisor must have set a nonzero value before
 * the first update or the division throws ArithmeticException. A frame typically calls update and
 * then draw with the image given to the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveEffect {
    private int rowHeight; // wave height of a row
    /**
     * offsets and phases always have the same length, one entry per row band; offsets holds the
     * pixel shift that draw applies.
     */
    private int[] offsets; // x offsets of each row
    private int[] phases; // phase of each row

    // for width and height
    public int width;
    public int height;
    /**
     * Added to every phase on each update; it starts at 0, so the wave stands still until a caller
     * sets it.
     */
    public int speed;

    // Sine function table
    private static short sineTable[];

    // divisor applied to the sampled sine value
    private static int speedDivisor;

    // wave height of a row
    private int rowStep = 1;

    // static initializer
    static {
        // Runs once when the class loads, so the table exists before any instance samples it.
        buildTable();
    }

    public WaveEffect(Image src) throws Exception {
        // rowStep already holds 1 from its field initializer when this runs, so the check passes
        // and the self-assignment below keeps it at 1; every row band is therefore one pixel tall.
        if (rowStep < 0 || rowStep > 100)
            throw new Exception();

        this.rowStep = rowStep;
        // init copies rowStep into rowHeight and sizes both arrays from the image height.
        init(src);
    }

    // Draw each row of src shifted by its offset
    public final void draw(Graphics g, Image src, int x, int y) {
        int rh = this.rowHeight;
        int w = this.width;

        for (int i = offsets.length - 1; i >= 0; i--) {
            // Copies a one-pixel-high strip from source row i*rh to y + i*rh, moved right by
            // offsets[i] or left when negative; strips do not overlap, so looping from the bottom
            // up does not change the result.
            g.drawRegion(src, 0, i * rh, w, 1, 0, x + offsets[i], y + i * rh,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void update() {
        for (int i = offsets.length - 1; i >= 0; i--) {
            // Every row advances by the same speed, so the gap of 1 between neighbouring phases
            // set in init is kept, and row i now shows the offset row i+speed had before: the
            // pattern travels up by speed rows per call.
            phases[i] += speed;
            offsets[i] = sample(phases[i]);
        }
    }

    public static void setSpeedDivisor(int speedDivisor) {
        // Shared by all instances, so it changes every wave at once; a larger divisor gives
        // smaller offsets.
        WaveEffect.speedDivisor = speedDivisor;
    }

    // Init
    private void init(Image src) {
        width = src.getWidth();
        height = src.getHeight();

        rowHeight = this.rowStep;
        // Integer division drops a partial band at the bottom, which draw then never paints; with
        // rowHeight 1 there is one entry per pixel row.
        offsets = new int[src.getHeight() / rowHeight];
        phases = new int[offsets.length];

        for (int i = 0; i < phases.length; i++) {
            // Phase i for row i puts neighbouring rows 16 table steps apart after sampling, so the
            // wave repeats every 64 rows down the image.
            phases[i] = i;
        }
    }

    // Sample at index
    private static int sample(int index) {
        // Multiplying by 16 and masking with 0x3ff wraps the phase into 0..1023, also for negative
        // or overflowed products, giving one full period every 64 phase units. Example with
        // speedDivisor 512: phase 4 gives index 64 and 1567 / 512 = 3 pixels; phase 16 gives index
        // 256 and 4095 / 512 = 7; division truncates toward zero, so negative values shrink the
        // same way.
        return sineTable[(index * 16) & 0x3ff] / speedDivisor;
    }

    // Build sine table
    private static void buildTable() {
        // Only the first quarter wave, entries 0 to 255 rising from 0 to 4095, is written out; the
        // two loops below derive the other three quarters from it.
        sineTable = new short[1024];

        sineTable[0] = 0;
        sineTable[1] = 25;
        sineTable[2] = 50;
        sineTable[3] = 75;
        sineTable[4] = 100;
        sineTable[5] = 125;
        sineTable[6] = 150;
        sineTable[7] = 175;
        sineTable[8] = 200;
        sineTable[9] = 226;
        sineTable[10] = 251;
        sineTable[11] = 276;
        sineTable[12] = 301;
        sineTable[13] = 326;
        sineTable[14] = 351;
        sineTable[15] = 376;
        sineTable[16] = 401;
        sineTable[17] = 426;
        sineTable[18] = 451;
        sineTable[19] = 476;
        sineTable[20] = 501;
        sineTable[21] = 526;
        sineTable[22] = 551;
        sineTable[23] = 576;
        sineTable[24] = 601;
        sineTable[25] = 625;
        sineTable[26] = 650;
        sineTable[27] = 675;
        sineTable[28] = 700;
        sineTable[29] = 725;
        sineTable[30] = 749;
        sineTable[31] = 774;
        sineTable[32] = 799;
        sineTable[33] = 823;
        sineTable[34] = 848;
        sineTable[35] = 872;
        sineTable[36] = 897;
        sineTable[37] = 921;
        sineTable[38] = 946;
        sineTable[39] = 970;
        sineTable[40] = 995;
        sineTable[41] = 1019;
        sineTable[42] = 1043;
        sineTable[43] = 1068;
        sineTable[44] = 1092;
        sineTable[45] = 1116;
        sineTable[46] = 1140;
        sineTable[47] = 1164;
        sineTable[48] = 1189;
        sineTable[49] = 1213;
        sineTable[50] = 1237;
        sineTable[51] = 1260;
        sineTable[52] = 1284;
        sineTable[53] = 1308;
        sineTable[54] = 1332;
        sineTable[55] = 1356;
        sineTable[56] = 1379;
        sineTable[57] = 1403;
        sineTable[58] = 1427;
        sineTable[59] = 1450;
        sineTable[60] = 1474;
        sineTable[61] = 1497;
        sineTable[62] = 1520;
        sineTable[63] = 1544;
        sineTable[64] = 1567;
        sineTable[65] = 1590;
        sineTable[66] = 1613;
        sineTable[67] = 1636;
        sineTable[68] = 1659;
        sineTable[69] = 1682;
        sineTable[70] = 1705;
        sineTable[71] = 1728;
        sineTable[72] = 1751;
        sineTable[73] = 1773;
        sineTable[74] = 1796;
        sineTable[75] = 1819;
        sineTable[76] = 1841;
        sineTable[77] = 1864;
        sineTable[78] = 1886;
        sineTable[79] = 1908;
        sineTable[80] = 1930;
        sineTable[81] = 1952;
        sineTable[82] = 1975;
        sineTable[83] = 1997;
        sineTable[84] = 2018;
        sineTable[85] = 2040;
        sineTable[86] = 2062;
        sineTable[87] = 2084;
        sineTable[88] = 2105;
        sineTable[89] = 2127;
        sineTable[90] = 2148;
        sineTable[91] = 2170;
        sineTable[92] = 2191;
        sineTable[93] = 2212;
        sineTable[94] = 2233;
        sineTable[95] = 2254;
        sineTable[96] = 2275;
        sineTable[97] = 2296;
        sineTable[98] = 2317;
        sineTable[99] = 2337;
        sineTable[100] = 2358;
        sineTable[101] = 2379;
        sineTable[102] = 2399;
        sineTable[103] = 2419;
        sineTable[104] = 2439;
        sineTable[105] = 2460;
        sineTable[106] = 2480;
        sineTable[107] = 2500;
        sineTable[108] = 2519;
        sineTable[109] = 2539;
        sineTable[110] = 2559;
        sineTable[111] = 2578;
        sineTable[112] = 2598;
        sineTable[113] = 2617;
        sineTable[114] = 2637;
        sineTable[115] = 2656;
        sineTable[116] = 2675;
        sineTable[117] = 2694;
        sineTable[118] = 2713;
        sineTable[119] = 2732;
        sineTable[120] = 2750;
        sineTable[121] = 2769;
        sineTable[122] = 2787;
        sineTable[123] = 2806;
        sineTable[124] = 2824;
        sineTable[125] = 2842;
        sineTable[126] = 2860;
        sineTable[127] = 2878;
        sineTable[128] = 2896;
        sineTable[129] = 2914;
        sineTable[130] = 2931;
        sineTable[131] = 2949;
        sineTable[132] = 2966;
        sineTable[133] = 2983;
        sineTable[134] = 3000;
        sineTable[135] = 3018;
        sineTable[136] = 3034;
        sineTable[137] = 3051;
        sineTable[138] = 3068;
        sineTable[139] = 3085;
        sineTable[140] = 3101;
        sineTable[141] = 3117;
        sineTable[142] = 3134;
        sineTable[143] = 3150;
        sineTable[144] = 3166;
        sineTable[145] = 3182;
        sineTable[146] = 3197;
        sineTable[147] = 3213;
        sineTable[148] = 3229;
        sineTable[149] = 3244;
        sineTable[150] = 3259;
        sineTable[151] = 3274;
        sineTable[152] = 3289;
        sineTable[153] = 3304;
        sineTable[154] = 3319;
        sineTable[155] = 3334;
        sineTable[156] = 3348;
        sineTable[157] = 3363;
        sineTable[158] = 3377;
        sineTable[159] = 3391;
        sineTable[160] = 3405;
        sineTable[161] = 3419;
        sineTable[162] = 3433;
        sineTable[163] = 3447;
        sineTable[164] = 3460;
        sineTable[165] = 3473;
        sineTable[166] = 3487;
        sineTable[167] = 3500;
        sineTable[168] = 3513;
        sineTable[169] = 3526;
        sineTable[170] = 3538;
        sineTable[171] = 3551;
        sineTable[172] = 3563;
        sineTable[173] = 3576;
        sineTable[174] = 3588;
        sineTable[175] = 3600;
        sineTable[176] = 3612;
        sineTable[177] = 3624;
        sineTable[178] = 3635;
        sineTable[179] = 3647;
        sineTable[180] = 3658;
        sineTable[181] = 3669;
        sineTable[182] = 3680;
        sineTable[183] = 3691;
        sineTable[184] = 3702;
        sineTable[185] = 3713;
        sineTable[186] = 3723;
        sineTable[187] = 3734;
        sineTable[188] = 3744;
        sineTable[189] = 3754;
        sineTable[190] = 3764;
        sineTable[191] = 3774;
        sineTable[192] = 3784;
        sineTable[193] = 3793;
        sineTable[194] = 3803;
        sineTable[195] = 3812;
        sineTable[196] = 3821;
        sineTable[197] = 3830;
        sineTable[198] = 3839;
        sineTable[199] = 3848;
        sineTable[200] = 3856;
        sineTable[201] = 3864;
        sineTable[202] = 3873;
        sineTable[203] = 3881;
        sineTable[204] = 3889;
        sineTable[205] = 3897;
        sineTable[206] = 3904;
        sineTable[207] = 3912;
        sineTable[208] = 3919;
        sineTable[209] = 3926;
        sineTable[210] = 3933;
        sineTable[211] = 3940;
        sineTable[212] = 3947;
        sineTable[213] = 3954;
        sineTable[214] = 3960;
        sineTable[215] = 3967;
        sineTable[216] = 3973;
        sineTable[217] = 3979;
        sineTable[218] = 3985;
        sineTable[219] = 3990;
        sineTable[220] = 3996;
        sineTable[221] = 4001;
        sineTable[222] = 4007;
        sineTable[223] = 4012;
        sineTable[224] = 4017;
        sineTable[225] = 4022;
        sineTable[226] = 4026;
        sineTable[227] = 4031;
        sineTable[228] = 4035;
        sineTable[229] = 4039;
        sineTable[230] = 4043;
        sineTable[231] = 4047;
        sineTable[232] = 4051;
        sineTable[233] = 4055;
        sineTable[234] = 4058;
        sineTable[235] = 4062;
        sineTable[236] = 4065;
        sineTable[237] = 4068;
        sineTable[238] = 4071;
        sineTable[239] = 4073;
        sineTable[240] = 4076;
        sineTable[241] = 4078;
        sineTable[242] = 4080;
        sineTable[243] = 4082;
        sineTable[244] = 4084;
        sineTable[245] = 4086;
        sineTable[246] = 4088;
        sineTable[247] = 4089;
        sineTable[248] = 4091;
        sineTable[249] = 4092;
        sineTable[250] = 4093;
        sineTable[251] = 4094;
        sineTable[252] = 4094;
        sineTable[253] = 4095;
        sineTable[254] = 4095;
        sineTable[255] = 4095;

        for (int i = 256; i < 512; i++) {
            // Mirrors the first quarter: index 256 copies 255 and 511 copies 0, so values fall
            // from the peak back to 0.
            sineTable[i] = sineTable[511 - i];
        }
        for (int i = 512; i < 1024; i++) {
            // The second half is the negated first half, so index 768 holds -4095; the cast is
            // needed because unary minus yields an int.
            sineTable[i] = (short) (-sineTable[i - 512]);
        }
    }
}
