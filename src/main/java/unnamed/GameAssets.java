package unnamed;

// 资源文件名常量
public final class GameAssets {

    /** 图片文件 */
    public static final String[] imageFiles = {
            "battle_skill10.png",      // 0
            "scene0_fangzi0.png",      // 1
            "logic_fly_h.png",         // 2
            "guihuo.png",              // 3
            "player00_yingzi.png",     // 4
            "logic_lubiao1.png",       // 5
            "logic_lubiao0.png",       // 6
            "logic_baoxiang.png",      // 7
            "guangxiao_feng.png",      // 8
            "guangxiao_huo.png",       // 9
            "guangxiao_shui.png",      //10
            "guangxiao_di.png",        //11
            "battle_skill13.png",      //12
            "battle_skill12.png",      //13
            "battle_skill11.png",      //14
            "battle_skill09.png",      //15
            "battle_skill00.png",      //16
            "battle_skill06.png",      //17
            "battle_skill04.png",      //18
            "shitou.png",              //19
            "battle_skill01.png",      //20
            "battle_texiao_1.png",     //21
            "battle_texiao.png",       //22
            "npc_yingzi.png",          // 23
            "npc01.png",               // 24
            "player00_ditu.png",       // 25
            "npc23.png",               // 26
            "npc22.png",               // 27
            "npc21.png",               // 28
            "npc18.png",               // 29
            "npc16.png",               // 30
            "npc14.png",               // 31
            "npc13.png",               // 32
            "npc12.png",               // 33
            "npc11.png",               // 34
            "npc10.png",               // 35
            "npc09_1.png",             // 36
            "npc09.png",               // 37
            "npc08.png",               // 38
            "npc07.png",               // 39
            "npc06.png",               // 40
            "npc05.png",               // 41
            "scene1_shu1.png",         // 42
            "enemy12.png",             // 43
            "enemy11.png",             // 44
            "enemy06.png",             // 45
            "enemy09.png",
            "enemy08.png",
            "enemy07.png",
            "enemy05.png",
            "enemy04.png",
            "enemy03.png",
            "enemy02.png",
            "enemy01.png",
            "enemy00.png",
            "battle_yanwu.png",
            "player00.png",
            "scene3_yanshi.png",
            "scene0_shu.png",
            "scene0_paizi.png",
            "scene0_diaoxiang.png",
            "logic_biaoqing.png",
            "waker.gif",

    };

    /** 地图文件 */
    public static final String[] mapFiles = {
            "map2_yanjiang.png",
            "map4_shinei.png",
            "map1_bingshan.png",
            "map3_huangyuan.png",
            "daditu.png",
            "map0_shulin.png",
    };

    /** 每项为一对整数参数 */
    public static final int[][] gridSizes = {
            {2, 2},{2, 2},{2, 2},{1, 1},{5, 5},{5, 5},{5, 5},{2, 2},{1, 1},{3, 3},{3, 3},{2, 2},{2, 2},{2, 2},{2, 2},{1, 1},{3, 3},{3, 3},{3, 3},new int[2],new int[2],
            new int[2],{5, 5},{5, 5},{5, 5},{2, 2},{1, 1},
            new int[2],{1, 1},{1, 1},{5, 5},{5, 5},{4, 4},{2, 2},{3, 3},{2, 2},{1, 1},
            new int[2],new int[2],
    };
}
