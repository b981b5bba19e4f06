/*
 * Works out a day's stem and branch numbers and turns them into two almanac texts: what the day
 * suits and what it should avoid. getGoodBadOfDay gets the month's two term days from Solar24Terms
 * and passes the sectional one to GZYMD, which returns six numbers. From these it either labels a
 * special day or picks a row shared by the two twelve-row tables. getShortenGoodBadOfDay trims
 * that result.
 */
package com.rallenex.mcalendar;

import android.content.Context;

import java.util.Calendar;

public class GoodBadDay {
    private Context mainThreadContext = null;
    /**
     * Rows are joined by "、" and row i pairs with row i of jeeText, so the two arrays must keep
     * the same order and length.
     */
    private final String yeeText[] = {  "赴任、祈福、求嗣、破土、安葬、修造、上樑、求財、置業、入學、考試、嫁娶、動土、簽約、交涉、出行",
            "祭祀、祈福、嫁娶、出行、入伙、搬遷、出貨、動土、求醫、交易",
            "嫁娶、祈福、移徙、開市、交易、求財、立契、祭祀、出行、牧養",
            "嫁娶、修造、破土、安葬、牧養、開市、安床、動土、求嗣",
            "祭祀、祈福、嫁娶、造屋、裝修、修路、開市、入學、上任、入伙",
            "造屋、裝修、嫁娶、收購、立契、祭祀",
            "破土、拆卸、求醫",
            "祭祀、祈福、安床、拆卸、破土",
            "嫁娶、開市、修造、動土、安床、破土、安葬、搬遷、交易、求財、出行、立契、豎柱、裁種、牧養",
            "祈福、求嗣、赴任、嫁娶、安床、修造、動土、求學、開市、交易、買賣、立契",
            "祭祀、祈福、入學、上任、修造、動土、開市、安床、交易、出行、豎柱",
            "祭祀、祈福、築堤、埋池、埋穴、造葬、填補、修屋" };
    private final String jeeText[] = {  "動土、開倉、掘井、乘船、新船下水、新車下地、維修水電",
            "嫁娶、赴任、遠行、簽約",
            "造葬、赴任、求醫",
            "祈福、求嗣、赴任、嫁娶、開市、安葬",
            "訴訟、出行、交涉",
            "開市、求財、出行、搬遷",
            "嫁娶、簽約、交涉、出行、搬遷",
            "登山、乘船、出行、嫁娶、造葬、遷徙",
            "訴訟",
            "放債、新船下水、新車下地、破土、安葬",
            "放債、訴訟、安葬",
            "開市、出行、求醫、手術、嫁娶" };

    /**
     * Indexed by year stem gzymd[0] (0..9). Each entry is a day "stem branch" pair, in the same
     * format as dayStemBranch in getGoodBadOfDay.
     */
    private final  String shangShuoDay[] = {"9 11", "5 5", "1 11", "7 5", "3 11", "9 5", "5 11", "1 5", "7 11", "3 5"};
    /**
     * Builds Lunar dates for the given day, for day e of its month and for the 1st of its month.
     * It returns stems (mod 10) at even indexes and branches (mod 12) at odd indexes, for year,
     * month and day.
     */
    private int[] GZYMD(Calendar cTerm, int e) {    // to determine y/m/d by term and days
        Lunar lunarTerm = new Lunar(cTerm);
        Calendar tTerm = Calendar.getInstance();
        tTerm.setTime(cTerm.getTime());
            tTerm.set(Calendar.DATE, e);
        Lunar lunarTermDate = new Lunar(tTerm);

        Calendar sTerm = Calendar.getInstance();
        sTerm.setTime(cTerm.getTime());
            sTerm.set(Calendar.DATE, 1);
        Lunar lunarStartDate = new Lunar(sTerm);

        int cnt = 0;
        int gzymd[] = {0,0,0,0,0,0};
        // 1 when the 1st and the term day fall in the same lunar month, else 0.
        int m = (lunarStartDate.getLunarMonth() == lunarTermDate.getLunarMonth()) ? 1 : 0;

        // Y
        gzymd[0] = lunarTerm.getLunarYear()-1900+37;
        // With lunar year 2024 the sum is 161, so the branch is 161 % 12 = 5 and the stem 161 % 10
        // = 1. The branch must be taken first because the next line overwrites gzymd[0].
        gzymd[1] = gzymd[0] % 12; // 地支
        gzymd[0] = gzymd[0] % 10; // 天干

        // M
        cnt = (gzymd[0] != 0) ? ((gzymd[0] - 1) % 5) : 4;
        // cnt runs 0..4, giving 3, 5, 7, 9 or 11, and 11 wraps to 1. For example, stem 1 gives
        // base 3, and lunar month 2 then makes 5.
        gzymd[2] = 2*cnt+3;
        gzymd[2] = (gzymd[2] > 10)?1:gzymd[2];
        gzymd[2] += lunarTerm.getLunarMonth();
        gzymd[3] = lunarTerm.getLunarMonth()+3;
        // Steps the month on when the day is on or after the term day and the day, the 1st and the
        // term day all share one lunar month.
        if ((cTerm.get(Calendar.DATE) >= e)&&(lunarTerm.getLunarMonth() == lunarStartDate.getLunarMonth())) {
            gzymd[2] += m;
            gzymd[3] += m;
        }
        gzymd[2] = gzymd[2] % 10; // 天干
        gzymd[3] = gzymd[3] % 12; // 地支
        // D
        int Y = cTerm.get(Calendar.YEAR);
        int C = Y / 100;
        int y = Y % 100;
        int M = cTerm.get(Calendar.MONTH)+1;
        int D = cTerm.get(Calendar.DAY_OF_MONTH);
        // January and February count as months 13 and 14 of the year before.
        if (M < 3) { M += 12; C = (Y - 1) / 100; y = (Y - 1) % 100; }
        // C is the century and y the year within it. The stem and branch formulas share every term
        // except the century factor and the branch's extra 10, plus 6 in even months.
        gzymd[4] = ((C / 4) + (5 * y) + (y / 4) + ((3 * (M + 1)) / 5) + D - 3 + (4 * C))  % 10; // 天干
        gzymd[5] = ((C / 4) + (5 * y) + (y / 4) + ((3 * (M + 1)) / 5) + D - 3 + (8 * C) + 10 +(6*((M+1)%2)))  % 12; // 地支

        return gzymd;
    }
    public String[] getGoodBadOfDay(Calendar cCal){
        String goodWords = "";
        String rval[] = {goodWords, ""};
        int e = Solar24Terms.sectionalTerm(cCal.get(Calendar.YEAR), cCal.get(Calendar.MONTH)+1);
        int f = Solar24Terms.principleTerm(cCal.get(Calendar.YEAR), cCal.get(Calendar.MONTH)+1);
        int cm = cCal.get(Calendar.MONTH)+1;
        int cd = cCal.get(Calendar.DAY_OF_MONTH);
        int[] gzymd = GZYMD(cCal, e); // 取得日期的干支, gzymd[0~1]-年, gzymd[2~3]-月, gzymd[4~5]-日
        String dayStemBranch = gzymd[4]+" "+gzymd[5];

        // Branches run 0..11, so a difference of 6 puts the day branch opposite the year branch.
        // Only the first matching check below applies.
        if (Math.abs(gzymd[1]-gzymd[5]) == 6) {
            rval[0] = "日值\n歲破";
        }
        else if (Math.abs(gzymd[3]-gzymd[5]) == 6) {
            rval[0] = "日值\n月破";
        }
        else if (shangShuoDay[gzymd[0]].equalsIgnoreCase(dayStemBranch)){
            rval[0] = "日值\n上朔";
        }
        else if (((cm == 2)||(cm == 5)||(cm == 8)||(cm == 11)) && (cd == e)) { // 分節氣日
            rval[0] = "日值\n四離";
        }
        else if (((cm == 3)||(cm == 6)||(cm == 9)||(cm == 12)) && (cd == f)) { // 中氣日
            rval[0] = "日值\n四絕";
        }
        else {
            // 由月支及日支求宜忌表索引
            int monthBranch = gzymd[3];
            if (monthBranch == 0) {monthBranch = 12;}
            // Month branch 1 gives 0, 2 gives 11, and 3 to 12 give 13 minus the branch, so 3 gives
            // 10 and 12 gives 1.
            int monthAdd = ((monthBranch < 3)?((monthBranch==2)?11:0):(10-(monthBranch-3)));
            int dayAdd = ((gzymd[5]==0)?12:gzymd[5])-1;
            // Month branch 3 with day branch 5 gives (10 + 4) % 12 = 2.
            int YeeIndex = (monthAdd + dayAdd)%12;
            String list[] = yeeText[YeeIndex].split("、");
            String delimiter = "";
            for (int k = 0;k < list.length; k++){
                // indexOf is a substring test, so an item also counts as avoided when it appears
                // inside a longer avoided item.
                if (jeeText[YeeIndex].indexOf(list[k]) == -1){
                    goodWords += delimiter+list[k];
                    delimiter = "\n";
                }
            }
            if (goodWords.length() > 0) {
                rval[0] = "[宜]\n"+goodWords;
            }
            else {
                rval[0] = "諸事\n不宜";
            }
            rval[1] = "[忌]\n"+jeeText[YeeIndex].replace("、","\n");
            return rval;
        }
        // Special days return their label paired with the all-avoid text.
        return new String[]{rval[0],"諸事\n不宜"};
    }
    /**
     * Keeps at most five lines of each text that has a line break, ending each kept line with
     * "\n". Texts without a break come back unchanged.
     */
    public String[] getShortenGoodBadOfDay(Calendar cCal){
        String []gbOfDay = getGoodBadOfDay(cCal);
        for(int i=0;i<gbOfDay.length;i++){
            if(gbOfDay[i].contains("\n")){
                String [] dayText = gbOfDay[i].split("\n");
                gbOfDay[i] = "";
                for(int j=0;j<=4 && j<dayText.length;j++){
                    gbOfDay[i] += dayText[j]+"\n";
                }
            }
        }
        return gbOfDay;
    }
}
